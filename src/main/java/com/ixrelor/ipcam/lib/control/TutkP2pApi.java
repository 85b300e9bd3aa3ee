/*
 * Keeps one peer-to-peer camera connection alive through the IOTC and AV native libraries, and
 * moves commands, video and two-way audio over it. The constructor initializes the shared
 * libraries once and starts three long-lived threads. ConnectThread opens, checks and reopens the
 * session, and writes sessionId and avIndex. The command sender drains base_Queue_CmdOut, and the
 * control receiver polls incoming control messages; both act only while those two ids are
 * non-negative, and both post results to base_Handler. Video, decode, audio receive, microphone
 * and file-sending threads are started and stopped on demand by the set*Enabled and playFileAudio
 * methods. uninit stops the connection, command and streaming threads.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;

import com.syrevio.util.DecADPCM;
import com.syrevio.util.DecG726;
import com.encoder.util.EncADPCM;
import com.encoder.util.EncG726;
import com.ihome.ihomecare.echoutil.EchoTool;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Relies on state inherited from Base_P2P_Api: the base_* queues, handler, frame pool and
 * connection state are shared by all the inner threads below.
 */
public class TutkP2pApi extends Base_P2P_Api{

	/**
	 * Static, so it is shared by every instance: the libraries are initialized at most once per
	 * process until deinitLibrary clears it.
	 */
	private static boolean sInitialized = false;
	/**
	 * IOTC session id; -1 means no session. Only ConnectThread assigns it, and every sender and
	 * receiver checks that it is non-negative before use.
	 */
	private int sessionId=-1;
	/**
	 * Id reserved before a parallel connect; at shutdown it is used to stop a connect that never
	 * produced a session.
	 */
	private int iotcSessionId=-1;
	public int channelId=0;
    /**
     * AV client index returned by avClientStart2; -1 means no client. Control messages are sent
     * and received through it.
     */
    private int	 avIndex = -1;
	/**
	 * Service-type array passed to avClientStart2 on every client start.
	 */
	private int[] serviceTypes ={-1};
    private ConnectThread connectThread = null;
    protected boolean cmdRunning=false;
    protected Thread cmdThread=null;
    protected boolean ioctrlRunning=false;
    protected Thread ioctrlThread=null;
    private VideoReceiveThread videoThread	 = null;
    private FrameDecodeThread decodeThread	= null;
    private AudioReceiveThread audioThread	 = null;
    /**
     * Stays -1 until a 0x32b control reply is parsed. AudioRecordThread reads it once at start to
     * choose its encoder.
     */
    private int audioCodecId			= -1;
    private AudioRecordThread recordThread		= null;
    private FileAudioSender fileSendThread		= null;
	
	public TutkP2pApi(String did, String pw, Handler handler){
		super(did, pw, handler);
		
		// Returns at once when an earlier instance has already initialized the libraries.
		initLibrary();
		
		IOTCAPIs.IOTC_Get_Version(new int[]{1});
		AVAPIs.avGetAVApiVer();
		// Logs both library versions as dotted strings; see getIotcVersion for the byte layout.
		LogManager.debug("TUTK_P2P_Api", "iotc:"+getIotcVersion()+" avapi:"+getAvApiVersion());     
        
		// connectThread is still null during construction, so a ConnectThread is started here, and
		// connecting begins immediately.
		if(connectThread == null || !connectThread.isAlive()){
			connectThread = new ConnectThread(base_Handler);
			connectThread.start();
		}
	
		//	指令发送线程
		cmdRunning=true;
		// Takes each queued command, sends it, and posts an Action_CmdOut response carrying the io
		// type and the send result. Exceptions are swallowed, so one failed send does not end the
		// loop.
		cmdThread = new Thread(){
	        public void run() {
	        	while(cmdRunning){
	        		try {
						// Blocks until a command is queued. uninit clears cmdRunning before
						// interrupting, so the interrupt ends the loop instead of letting it wait
						// again.
						CMD_Head head = base_Queue_CmdOut.take();
						boolean result = sendIoCtrlCmd(head);
						if(base_Handler != null){
							P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_CmdOut, base_did, 0, head.getTutk_CMD().getIoType(),result,null,null);
							Message message = new Message();
							message.what = response.action_Type;
							message.obj = response;
							base_Handler.sendMessage(message);	
						}
	            	} catch (Exception e) {
	            	}
	        	}
	        }
		};
		cmdThread.start();
	
		//	后台命令接收线程
		ioctrlRunning=true;
		// Polls for incoming control messages every 150 ms on a reused 1024-byte buffer, and
		// routes them by io type.
		ioctrlThread = new Thread(){
	        public void run() {
	        	int ret=-1;
	        	byte[] recData 			= new byte[1024];
	        	int[] ioType		= new int[1];
				while(ioctrlRunning){
					try {
						// While there is no session or AV client, nothing is read and the thread
						// only sleeps.
						if(sessionId >=0 && avIndex >=0){
							Arrays.fill(ioType, 0);
							Arrays.fill(recData, (byte) 0);
							// A timeout of 0 makes the call return without waiting; a non-negative
							// ret is the number of payload bytes received.
							ret = AVAPIs.avRecvIOCtrl(avIndex, ioType, recData, recData.length, 0);
							if (ret >= 0){
				        		if(IpCamManager.m_showLog){
				        			int size = recData.length;
				        			StringBuilder sb = new StringBuilder(size);
				        			sb.append(String.format("tutk cmd recv[0x%s, size:%d, ", Integer.toHexString(ioType[0]), size));
				        			for(int i=0;i<size;i++){
				        				sb.append(String.format("0x%s ", Integer.toHexString(recData[i]&0xFF)));
				        			}
				        			sb.append(" ]");
				        			LogManager.log("TUTK_P2P_Api", sb.toString());
				        		}
								// Only the ret bytes actually received are copied out, so
								// listeners get the exact payload length.
								byte[] temp = new byte[ret];
								System.arraycopy(recData, 0, temp, 0, ret);
								// For a 0x32b reply, the first little-endian int is skipped and
								// the second is taken as the audio codec id. A payload shorter
								// than 8 bytes throws, the exception is caught, and audioCodecId
								// keeps its old value.
								if(ioType[0] == 0x32b){
									try {
										ByteBuffer buffer = ByteBuffer.wrap(temp);
										buffer.order(ByteOrder.LITTLE_ENDIAN);
										buffer.getInt();
										audioCodecId = buffer.getInt();
										LogManager.log("TUTK_P2P_Api", "tutk did="+base_did+" audio code="+audioCodecId);
									} catch (Exception e) {
									}
								}
								else if(ioType[0] != 0x329 && base_Handler != null){
									Ret_Cmd ret_Cmd = new Ret_Cmd(ioType, temp);
									P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_CmdIn, base_did, 0, 0,false,ret_Cmd,null);
									Message message = new Message();
									message.what = response.action_Type;
									message.obj = response;
									base_Handler.sendMessage(message);
								}
							}
						}
						// Sleeps even after a successful read. An interrupt from uninit lands
						// here, and the loop then sees ioctrlRunning false.
						sleep(150);
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	        	}
	        }
		};
		ioctrlThread.start();
	}
   
    /**--------------------------------------<TUTK 库函数>------------------------------------------------**/   
    private static long generateSeed() {
        // Adds the current second times 1000 to the epoch time in seconds. For example, at second
        // 25 of a minute, epoch seconds E give E + 25000.
        Calendar cal = Calendar.getInstance();            
        int sec = cal.get(Calendar.SECOND);
        int offset = sec * 1000;
        return offset + cal.getTimeInMillis()/1000L;
	 }
    
	/**
	 * <TUTK> 初始化API资源
	 * @return IOTC初始化结果
	 */
    public static int initLibrary() {   
		// Returns 0 when the libraries are already initialized, otherwise the IOTC_Initialize2
		// result. The flag is set before the call, so a failed initialization is not retried.
		int ret = 0;
        if( sInitialized == false ) {
			sInitialized = true;
			long seed = generateSeed();
	        // Reduces the seed to the range 10000..19999; for example, a seed ending in 4321
	        // becomes 14321.
	        seed = seed % 10000 + 10000;
			ret = IOTCAPIs.IOTC_Initialize2((int)seed);
			AVAPIs.avInitialize(4);
        }
        return ret;
    }
    
    public static int deinitLibrary() {
    	// Returns 1 only when it actually tears the libraries down, and 0 when nothing was
    	// initialized. AV is released before IOTC, the reverse of the order in initLibrary.
    	int ret = 0;
    	if( sInitialized == true ) {
    		sInitialized = false;
    		AVAPIs.avDeInitialize();
    		IOTCAPIs.IOTC_DeInitialize();
    		ret = 1;
    	}
    	return ret;
    }
    
	/**
	 * <TUTK> 开始与对方设备建立点对点链接
	 */
	@Override
	public void connect() {
		// Starts a new ConnectThread when none is running. Otherwise it re-posts Action_Connect
		// only when already connected, so nothing is posted while a connect attempt is in
		// progress.
		if(connectThread == null || !connectThread.isAlive()){
			connectThread = new ConnectThread(base_Handler);
			connectThread.start();
		}
		else{
			if(base_connect == IpCamManager.DEV_CONNECTED ){			
	            P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false,null,null);
				Message message = new Message();
				message.what = response.action_Type;
				message.obj = response;
				base_Handler.sendMessage(message);
			}
		}
	}
	/**
	 * <TUTK> 获取当前服务索引值
	 * @return
	 */
	public int getAvIndex(){
		return avIndex;
	}
	/**
	 * <TUTK> 开始指定通道的视频流连接
	 * @param channel
	 * @return
	 */
    public int startAvClient(int channel){		
		// Starts an extra AV client on the current session and returns its index, or a negative
		// error code. The result is not stored in avIndex.
		return AVAPIs.avClientStart2(sessionId, "admin", base_pw, 30, serviceTypes, channel, new int[1]);
	}
   /**
     * 检测连接状态。
	 * @return 2为成功其他为失败
     */
	public int checkSession(){
		// Returns 2 when IOTC_Session_Check succeeds and 0 otherwise. ConnectThread writes this
		// value straight into base_connect and compares it with DEV_CONNECTED.
		St_SInfo st_SInfo = new St_SInfo();
		int ret =IOTCAPIs.IOTC_Session_Check(sessionId, st_SInfo );
		// Mode 0 is logged as P2P, 1 as Relay, and any other value as LAN.
		LogManager.debug("TUTK_P2P_Api", "Session_Check("+sessionId+") "+((st_SInfo.Mode==0)?"P2P":st_SInfo.Mode==1?"Relay":"LAN"));
		return (ret >= 0)?2:0;
	}
	/**
	 * <TUTK> 断开与对方设备建立点对点链接
	 */
	@Override
	public void disConnect() {        
		// When not connected, the disconnect is reported at once. When connected, the stopping
		// ConnectThread reports DEV_DISCONNECT after it has closed the session.
		if(base_connect != IpCamManager.DEV_CONNECTED){			
            P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_DisConnect, base_did, 0, 0, false,null,null);
			Message message = new Message();
			message.what = response.action_Type;
			message.obj = response;
			base_Handler.sendMessage(message);
		}
		if(connectThread != null){
			connectThread.stopConnect();
			connectThread = null;
		}
	}
	/**
	 * <TUTK> 发送数据
	 * @param head	数据原型
	 * @return
	 */
    synchronized private boolean sendIoCtrlCmd(CMD_Head head) {
		// Synchronized so that the command thread and the media threads that send directly cannot
		// interleave sends. The result is true only when both ids are valid and avSendIOCtrl
		// returns a non-negative value; otherwise ret stays -1 and false is returned.
		boolean result =false;	
		int ret = -1;
		if( sessionId >=0 && avIndex >=0 ){
			TUTK_CMD tutk_CMD = head.getTutk_CMD();
			int type =tutk_CMD.getIoType();
			byte[] sb = tutk_CMD.getIoCtrlBuf();
			result = true;
			int size = sb.length;
			ret = AVAPIs.avSendIOCtrl(avIndex, type, sb, size);
    		if(IpCamManager.m_showLog){
    			StringBuilder sb1 = new StringBuilder(size);
    			sb1.append(String.format("tutk cmd send (%d,%d)[0x%s, size:%d, ", avIndex,ret,Integer.toHexString(type), size));
    			for(int i=0;i<size;i++){
    				sb1.append(String.format("0x%s ", Integer.toHexString(sb[i]&0xFF)));
    			}
    			sb1.append(" ]");
    			LogManager.log("TUTK_P2P_Api", sb1.toString());
    		}
		}
		return (ret >=0)?result:false;
	}
	
	/**
	 *<TUTK> 设置视频启动状态
	 * @param channel	通道
	 * @param enable	视频是否启动
	 * @param handler	回调
	 */
	public void setVideoEnabled(int channel,boolean enable, Handler handler) {
		// The receive thread starts only while connected, and enabling while disconnected stops
		// any existing one. The decode thread, however, is started whenever enable is true.
		if(enable){
			if(base_connect == IpCamManager.DEV_CONNECTED){
    			if(videoThread == null || !videoThread.isAlive()){
    				videoThread = new VideoReceiveThread(channel);
    				videoThread.start();					
    			}	
			}
			else{
				if(videoThread!=null){
					videoThread.stopVideo();
					videoThread=null;
				}
			}
		}
		else{
			if(videoThread!=null){
				videoThread.stopVideo();
				videoThread=null;
			}
		}
		if(enable){
			 if(decodeThread == null || !decodeThread.isAlive()){
				decodeThread = new FrameDecodeThread();
				decodeThread.start();
			 }
		}
		else{
			if(decodeThread!=null){
				decodeThread.stopDecoding();
				decodeThread=null;
			}
		}
		
	}
	/**
	 *<TUTK> 设置音频启动状态
	 * @param channel	通道
	 * @param enable	音频是否启动
	 */
	public void setAudioEnabled(int channel,boolean enable) {
		if(enable){
			 // A second enable while the thread is alive is ignored, so only one receiver runs per
			 // instance.
			 if(audioThread == null || !audioThread.isAlive()){
				 audioThread = new AudioReceiveThread(channel);
				 audioThread.start();
			 }
		}
		else{
			if(audioThread!=null){
				audioThread.stopAudio();
				audioThread=null;
			}
		}
	}
	/**
	 * <TUTK> 设置录制声音启动状态
	 * @param enable	启动状态
	 */
	public void setRecordEnabled(boolean enable) {
		if(enable){
			 // At most one microphone thread runs; disabling releases the recorder and closes the
			 // upstream audio channel.
			 if(recordThread == null || !recordThread.isAlive()){
				 recordThread = new AudioRecordThread();
				 recordThread.start();
			 }
		}
		else{
			if(recordThread!=null){
				recordThread.stopRecording();
				recordThread=null;
			}
		}
	}
	/**
	 * <TUTK> 播放音频
	 * @param name	文件名称
	 * @param path 	文件路径
	 */
	public void playFileAudio(String name, String path) {
		// A request made while an earlier file is still being sent is ignored; the sender ends on
		// its own after the file, reporting OK or ERROR.
		if(fileSendThread == null || !fileSendThread.isAlive()){
			fileSendThread = new FileAudioSender(name,path);
			fileSendThread.start();
		}
	}
	
	public String getIotcVersion(){
		byte[] bb = new byte[4];
		int[] version =new int[1];
		IOTCAPIs.IOTC_Get_Version(version);
		int ver = version[0];
		StringBuffer sb=new StringBuffer(); 
		bb[3]=(byte)(ver);
		bb[2]=(byte)(ver>>>8);
		bb[1]=(byte)(ver>>>16);
		bb[0]=(byte)(ver>>>24);
		sb.append(bb[0]&0xFF);
		sb.append('.');
		sb.append(bb[1]&0xFF);
		sb.append('.');
		sb.append(bb[2]&0xFF);
		sb.append('.');
		sb.append(bb[3]&0xFF);
		return sb.toString();
	}
	
	public String getAvApiVersion(){
		byte[] bb = new byte[4];
		// Same byte-to-dotted conversion as getIotcVersion, applied to the AV API version.
		int ver = AVAPIs.avGetAVApiVer();
		StringBuffer sb=new StringBuffer(); 
		bb[3]=(byte)(ver);
		bb[2]=(byte)(ver>>>8);
		bb[1]=(byte)(ver>>>16);
		bb[0]=(byte)(ver>>>24);
		sb.append(bb[0]&0xFF);
		sb.append('.');
		sb.append(bb[1]&0xFF);
		sb.append('.');
		sb.append(bb[2]&0xFF);
		sb.append('.');
		sb.append(bb[3]&0xFF);
		return sb.toString();
	}

	/**
	 * 释放连接、指令及音视频线程。
	 */
	@Override
	public void uninit() {
		super.uninit();
		if(connectThread != null){
			connectThread.stopConnect();
			connectThread = null;
		}
		// Each running flag is cleared before its thread is interrupted, so the wake-up ends the
		// loop instead of starting another pass.
		cmdRunning=false;
		if(cmdThread != null){
			cmdThread.interrupt();
		}
		ioctrlRunning=false;
		if(ioctrlThread != null){
			ioctrlThread.interrupt();
		}
		if(videoThread!=null){
			videoThread.stopVideo();
			videoThread=null;
		}
		if(decodeThread!=null){
			decodeThread.stopDecoding();
			decodeThread=null;
		}
		if(audioThread!=null){
			audioThread.stopAudio();
			audioThread=null;
		}
		if(recordThread!=null){
			recordThread.stopRecording();
			recordThread=null;
		}
	}

		/**--------------------------------------<内部线程>------------------------------------------------**/  
	/**
	 * 建立连接线程。
	 */
	class ConnectThread extends Thread{
		/**
		 * Cleared by stopConnect; after the loop exits, run() closes the client and the session.
		 */
		private boolean 	running = true;		//	状态标志
		private Handler 	handler 	= null;
		
		public ConnectThread(Handler handler){
			this.handler = handler;
		}
		
		/**
		 * The interrupt cuts short the sleep between checks, so teardown does not wait a full
		 * check period.
		 */
		public void stopConnect(){
			this.running = false;
			interrupt();	
		}
		
		/**
		 * Runs one pass per getCheckConnectTime() interval. When connected, it verifies the
		 * session; when not, it closes leftovers, connects by UID, starts the AV client and queues
		 * two startup commands. It posts the state on every pass.
		 */
		public void run() {
			while(running){
		  		try {
		  			if(base_connect == IpCamManager.DEV_CONNECTED){
		  				// A failed check turns DEV_CONNECTED into 0, which is reported here and
		  				// then falls into the reconnect branch below in the same pass.
		  				base_connect = checkSession(); 
		  				if(base_connect != IpCamManager.DEV_CONNECTED){
		  					if (handler != null){
		  	  		            P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false,null,null);
		  	  					Message message = new Message();
		  	  					message.what = response.action_Type;
		  	  					message.obj = response;
		  	  					handler.sendMessage(message);
		  	  				} 
		  				}
		  				LogManager.debug("TUTK_P2P_Api", "session check did:" + base_did + " state is " + base_connect);
		  			}
		  			if(base_connect != IpCamManager.DEV_CONNECTED ){
			  			// CONNECTING is posted before the blocking connect, so the UI can show
			  			// progress.
			  			base_connect = IpCamManager.DEV_CONNECTING;
		  				if (handler != null){
  		  		            P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false,null,null);
  		  					Message message = new Message();
  		  					message.what = response.action_Type;
  		  					message.obj = response;
  		  					handler.sendMessage(message);
  		  				} 
			  			// A session or AV client left from a lost connection is closed first.
			  			if(avIndex >=0) AVAPIs.avClientStop(avIndex);
			  			if(sessionId >=0) IOTCAPIs.IOTC_Session_Close(sessionId);
			  			sessionId = -1;
			  			avIndex = -1;
			  			// A fresh id is reserved on every attempt and passed to the parallel
			  			// connect.
			  			iotcSessionId = IOTCAPIs.IOTC_Get_SessionID();
			  			sessionId=IOTCAPIs.IOTC_Connect_ByUID_Parallel(base_did, iotcSessionId);
			  			LogManager.debug("TUTK_P2P_Api", "====================================");
			  			LogManager.debug("TUTK_P2P_Api", "Connect:"+base_did+" sid:"+sessionId);
			  			LogManager.debug("TUTK_P2P_Api", "====================================");
			  			// avIndex was just reset to -1, so an AV client is started whenever the
			  			// connect produced a session.
			  			if (sessionId >= 0 && avIndex < 0) {
			  				avIndex = AVAPIs.avClientStart2(sessionId, "admin", base_pw, 30, serviceTypes, channelId, new int[1]);
			  				LogManager.debug("TUTK_P2P_Api", "====================================");
			  				LogManager.debug("TUTK_P2P_Api", " ClientStart:"+base_did + " sid:" + sessionId + " avIdx:" + avIndex);
			  				LogManager.debug("TUTK_P2P_Api", "====================================");
			  			}
			  			if( sessionId >=0 && avIndex >=0 ){
			  				base_connect = IpCamManager.DEV_CONNECTED;
			  				// Clears stale audio and video buffers before the new connection is
			  				// used.
			  				AVAPIs.avClientCleanVideoBuf(avIndex);
			  				AVAPIs.avClientCleanAudioBuf(avIndex);
			  				// Queues two 32-byte all-zero commands, 0x32A and then 0x328, through
			  				// sendCmd, so the command thread sends them after the state above
			  				// became CONNECTED.
			  				ByteBuffer buffer0 = ByteBuffer.allocate(32);
			  				buffer0.order(ByteOrder.LITTLE_ENDIAN);
			  				CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x32A, buffer0.array()));
			  				sendCmd(head);
			  				
			  				ByteBuffer buffer = ByteBuffer.allocate(32);
			  				buffer.order(ByteOrder.LITTLE_ENDIAN);
			  				CMD_Head head1 = new CMD_Head(base_did, new TUTK_CMD(0x328, buffer.array()));
			  				sendCmd(head1);
			  			}
			  			else{
			  				base_connect = IpCamManager.DEV_DISCONNECT;
			  			}
			  			LogManager.debug("TUTK_P2P_Api", "do connect did:" + base_did + " state is " + base_connect);
		  			}
		  			// The state is posted on every pass, even when it has not changed.
		  			if (handler != null){
			            P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false,null,null);
						Message message = new Message();
						message.what = response.action_Type;
						message.obj = response;
						handler.sendMessage(message);
					}
		  			// An interrupt during this sleep is swallowed, and the loop condition then
		  			// ends the thread.
		  			sleep(m_IpCamManager.getCheckConnectTime());
		  		} catch (Exception e) {  				
		  		}
			}
			// Teardown after the loop: it stops the AV client if one exists, and otherwise calls
			// avClientExit with sessionId.
			if(avIndex >=0){
				AVAPIs.avClientStop(avIndex);
				avIndex=-1;
			}
			else{
				AVAPIs.avClientExit(sessionId, 0);
			}
			// Closes an open session; if there is none, it stops the pending connect by the
			// reserved id instead.
			if(sessionId >=0){
				IOTCAPIs.IOTC_Session_Close(sessionId);
				sessionId=-1;
			}
			else{
				IOTCAPIs.IOTC_Connect_Stop_BySID(iotcSessionId);
				sessionId=-1;
			}
	  		base_connect = IpCamManager.DEV_DISCONNECT;
	  		if (handler != null){
	            P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false,null,null);
				Message message = new Message();
				message.what = response.action_Type;
				message.obj = response;
				handler.sendMessage(message);
			} 
	  		// Clears the handler reference once the final DEV_DISCONNECT has been posted.
	  		handler = null;
	  	}
	}
	/**
	 * 视频接收线程。
	 */
	class VideoReceiveThread extends Thread{	
		private boolean 			running = true;		//	状态标志
		FrameBuffer frame = null; 	//	临时视频帧对象		
		int channel=0;

        /**
         * Output parameters for avRecvFrameData2; the 24-byte frmInfoBuf receives the frame info
         * that parseHeader reads.
         */
        int[]	frameCount		= new int[1];
        int[]	frameIndex		= new int[1];
        byte[]  frmInfoBuf 	= new byte[24];
        int[]	outBufSize 	= new int[1];
        int[]	outFrmSize 	= new int[1];
        int 	frameSize =0;
	  	/**
		 * 构造函数，传入通道。
		 * @param channel	通道
		 */
		public VideoReceiveThread(int channel){
			// Maximum priority and an emptied undecoded queue, so no frames are left over from an
			// earlier stream.
			setPriority(MAX_PRIORITY);
			base_Queue_FrameDataNotDec.clear();
			this.channel=channel;
		}
	  	/**
		 * 停止视频交互
		 */
	  	public void stopVideo() {  		
	  		// Called from the controlling thread: the loop flag is cleared, queued frames are
	  		// dropped, and command 0x2FF is queued for the command thread.
	  		this.running = false;	  		
	  		base_Queue_FrameDataNotDec.clear();					
	  		stopRec();
			CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x2FF, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(0)));
			sendCmd(head);
	  	}
	  	/**
		 * <视频接收线程> 运行函数。
		 */
	  	public void run() {
	  		// Resets both frame queues and the frame pool, then sends 0x1FF directly and
	  		// synchronously before the first read.
	  		base_Queue_FrameDataNotDec.clear();					//	清空视频帧缓存队列
	  		base_Queue_FrameDataDec.clear();					//	清空视频帧缓存队列
	  		base_FramePool.reset();		        	
            CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x1FF, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(0)));
            sendIoCtrlCmd(head);
	  		while(running){
	  			try {
					// Takes a free buffer from the shared pool; it returns null when every buffer
					// is in use.
					frame = getlockFrame();		//	获取空闲的帧缓存对象
					if (frame != null) {
						frameSize = AVAPIs.avRecvFrameData2(channel, frame.data, frame.data.length, outBufSize, outFrmSize, frmInfoBuf, frmInfoBuf.length, frameCount, frameIndex);	  				  				
						if(frameSize >= 0){				//	读取视频帧数据成功
							frame.header.parseHeader(frmInfoBuf, frameSize);
							frame.frameNo=0;
							frame.dataLength = frameSize;
							// Ownership passes to the undecoded queue on success. On a failed read
							// the frame is handed back with unLockFrame so the pool does not run
							// dry.
							base_Queue_FrameDataNotDec.offer(frame);	
			    			LogManager.debug("TUTK_P2P_Api", "read vedio did:"+base_did+" size:"+frame.dataLength+" data:["+frame.data+"]");
							countFPS(frameSize);
						}
						else{
							unLockFrame(frame);
						}
					}
					else{
						// With no free buffer, a frame is still read into a throwaway 384 KiB
						// array, so the stream keeps draining and the FPS count stays current.
						byte[] temp = new byte[384*1024];
						frameSize = AVAPIs.avRecvFrameData2(channel, temp, temp.length, outBufSize, outFrmSize, frmInfoBuf, frmInfoBuf.length, frameCount, frameIndex);
						if(frameSize >= 0){				//	无空闲帧缓存，仅统计帧率
							countFPS(frameSize);
						}
					}
				} catch (Exception e) {	  				
				}
			}
	  	}
	}
	
	class AudioReceiveThread extends Thread{
	  	private boolean running = true;		//	状态标志
	  	private int		channel	= 0;		//	通道
		boolean firstFrame = true;
		boolean audioReady = false;
	    /**
	     * Receives one encoded audio frame of up to 1280 bytes; outBuf receives the 24-byte frame
	     * info.
	     */
	    byte[] 			buf 	 = new byte[1280]; 	//	临时缓冲区
		byte[] 			outBuf = new byte[24];		//	帧信息缓冲区
        int[] 			outFrmInfoSize = new int[1];
        byte[] adpcmDecoded = new byte[640];		// PCM解码数据
        byte[] decoded = new byte[2048];		// PCM解码数据
        long[] pcmSize=new long[1];
        /**
         * Defaults that are kept until the first recognized frame replaces them from its flags.
         */
        int sampleRate =  44100;
		int numChannels = 1;
		int cgs = 1;
		int codec=0;
		int bitrate = 0;
		int readSize = 0;
		int code =-1;
  		
  	    /**
		 * 构造函数
		 */
		public AudioReceiveThread(int channel){
    	    setPriority(NORM_PRIORITY);	
    	    this.channel = channel;

    	    // With echo cancellation on, EchoTool is put into state 1 before any audio is played.
    	    if(base_isAEC){
				EchoTool.state(1);
    	    }
    	    
		}
	  	/**
		 * 停止音频
		 */
	  	public void stopAudio() { 	
	  		// Playback is marked uninitialized at once. AudioTrack release runs on a helper
	  		// thread, and 0x301 with this channel is queued for the command thread.
	  		running = false;
	  		code=-1;
	  		base_InitAudio=false;
	  		
	  		if(base_isAEC){

	  		}
	  		
	  		new Thread(){
				public void run(){
					
	  				if( base_AudioTrack!= null){
	  					base_AudioTrack.stop();
	  					base_AudioTrack.release();
	  					base_AudioTrack = null;
	  				}
	  				
	  				if(code==0x08f)
					{
	  					DecG726.g726_dec_state_destroy();
	  				}
					else if(code==0x08a)
					{
						
					}
	  				
				}
			}.start();
	  		
			CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x301, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.channel)));
	  		sendCmd(head);
	  		
	  	}
	  	/**
		 * 音频接收线程运行函数
		 */
	  	public void run() {	  	
		  	// Clears buffered audio and then sends 0x300 directly, before the receive loop starts.
		  	AVAPIs.avClientCleanAudioBuf(channel);
		  	CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x300, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.channel)));
            sendIoCtrlCmd(head);
            
			while(running){			
				try {
					
	  				// Returns the frame length, or 0 or a negative value when nothing was read; in
	  				// that case the thread sleeps 100 ms.
	  				readSize = AVAPIs.avRecvAudioData(channel, buf, buf.length, outBuf, outBuf.length, outFrmInfoSize);
	  		
	  				if(readSize > 0)
	  				{
		  				byte[] data = new byte[readSize]; 
		  				System.arraycopy(buf, 0, data, 0, readSize); 
		  				// Wraps a copy of the frame only to read its codec id and flags.
		  				AVFrame aVFrame =new AVFrame(outFrmInfoSize[0], (byte) 0,outBuf,data,readSize );
						codec=aVFrame.getCodecId();
						code=codec;
						LogManager.debug("TUTK_P2P_Api", "read audio did:"+base_did+" size:"+readSize+" data:["+data+"]");
						// Setup runs once per thread, on the first frame whose codec is in the
						// listed set and only while playback is not yet initialized.
						if( firstFrame == true && base_InitAudio==false && (codec ==0x08e || codec ==0x08d|| codec ==0x08b|| codec ==0x08c|| codec ==0x08f || codec ==0x08a || codec ==0x089)){
				    		firstFrame = false;
				    		sampleRate = AVFrame.getSamplerate(aVFrame.getFlags());
				    		// Flag bit 0x02 sets numChannels to 1, and bit 0x01 sets cgs. In the
				    		// bitrate formula, numChannels chooses 8 or 16 bits and cgs chooses a
				    		// factor of 1 or 2.
				    		numChannels = 	aVFrame.getFlags() & 0x02;
				    		numChannels = (numChannels == 2)?1:0;
				    		cgs = 	aVFrame.getFlags() & 0x01;
				    		if(codec==0x08d)
							{
								// Worked example: 8000 Hz, cgs 0 and numChannels 1 give
								// 8000*1*16/8/160 = 100.
								bitrate = (sampleRate * (cgs == 0?1:2) * (numChannels==0?8:16)) / 8 / 160;
							}else if(codec==0x08b){
								bitrate = (sampleRate * (cgs == 0?1:2) * (numChannels==0?8:16)) / 8 / 640;
							}else if(codec==0x08c){
								bitrate = (sampleRate * (cgs == 0?1:2) * (numChannels==0?8:16)) / 8 / aVFrame.getFrmSize();
							}
				    		// If device setup fails, firstFrame is already false, so setup is not
				    		// tried again on later frames.
				    		audioReady = audioDev_init(sampleRate, cgs, numChannels,codec);
						    if(!audioReady){
						    	continue;
						    }			    
						}
					if(base_AudioTrack != null && base_InitAudio==true){	    			    		
						if (codec==0x08b) {
 
							// ADPCM input expands into the 640-byte buffer, and all 640 bytes are
							// written every time.
							DecADPCM.Decode(buf, readSize, adpcmDecoded);
							base_AudioTrack.write(adpcmDecoded, 0, 640);
							continue;
						}
						else if (codec==0x08c) {
							base_AudioTrack.write(buf, 0, readSize);
							continue;
						}
						else if (codec==0x08f) {

				    		// pcmSize receives the decoded length, which is written and also used
				    		// as the divisor for bitrate.
				    		DecG726.g726_decode(buf, readSize, decoded,pcmSize);
				    		base_AudioTrack.write(decoded,0,(int)pcmSize[0]);
				    		int j = (int)pcmSize[0];
				            bitrate = (sampleRate * (cgs == 0?1:2) * (numChannels==0?8:16)) / 8 / j;
				    		continue;
				    		
						}
						else if (codec==0x08a) {

							// G.711 decode with flag 0 here and 1 for codec 0x089, matching the
							// encoder flags used in AudioRecordThread. With AEC on, the played PCM
							// is also passed to EchoTool.addqueue.
							int size = DecG726.g711_decode(decoded, buf, readSize,0);
				    		base_AudioTrack.write(decoded,0,size);
				            if(base_isAEC){
				    	    	EchoTool.addqueue(decoded,size);
				            }
				            
				            // Example: a 320-byte frame at 8000 Hz with cgs 0 and numChannels 1
				            // gives 8000*16/8/320 = 50.
				            bitrate = (sampleRate * (cgs == 0?1:2) * (numChannels==0?8:16)) / 8 / readSize;
				            continue;
						}
						else if (codec==0x089) {
							
							int size = DecG726.g711_decode(decoded, buf, readSize,1);
				    		base_AudioTrack.write(decoded,0,size);
				            if(base_isAEC){
				    	    	EchoTool.addqueue(decoded,size);
				            }
				            bitrate = (sampleRate * (cgs == 0?1:2) * (numChannels==0?8:16)) / 8 / readSize;
						}
	  				}
	  				}else{
	  					sleep(100);
	  				}

	            } catch (Exception e) {	  				
	            }
			}
	  	}
	}
	class AudioRecordThread extends Thread{
	
	  	private boolean running = true;		//	状态标志
		/**
		 * The microphone is always opened at 8000 Hz mono 16-bit, whatever the playback rate is.
		 */
		final int sampleRate = 8000;
		private int			streamType		= -1;
		private int 		serverIndex		= -1;
	  	
    	byte[] adpcmInput = new byte[640];		// 录音PCM数据
    	byte[] pcmHalf = new byte[320];		// 录音PCM数据
    	byte[] adpcmOutput = new byte[160];		// ADPCM编码数据 
    	byte[] encoded = new byte[2048];		// 编码数据
    	byte[] pcmInput = new byte[640];		// 录音PCM数据
    	long[] encodedSize=new long[1];
    	
    	int write_index = 640;
    	/**
    	 * Two 320-byte reads fill these 640-byte echo-cancellation buffers; each half then encodes
    	 * to a 160-byte G.711 packet.
    	 */
    	byte[] aecInput = new byte[write_index];
    	byte[] aecOutput = new byte[write_index];	
    	byte[] aecFirstHalf = new byte[320];		// 回声消除后的PCM数据
    	byte[] aecSecondHalf = new byte[320];		// 回声消除后的PCM数据 
    	byte[] g711FirstHalf = new byte[160];		// G711编码数据
    	byte[] g711SecondHalf = new byte[160];		// G711编码数据
		AudioRecord audioRecord=null;
		
  	    /**
		 * 构造函数
		 */
		public AudioRecordThread(){
    	    setPriority(NORM_PRIORITY);	
		}
	  	/**
		 * 停止录音
		 */
	  	public void stopRecording() {  
	  		// Releases the recorder and ends AEC at once. If a stream was started, a helper thread
	  		// stops the AV server and sends 0x351 with the stream type.
	  		this.running = false;

			AudioRecordManager.getInstance().uninitAudioRecord();
			audioRecord=null;
			if(base_isAEC){
	    		EchoTool.end();
	    	}
			if(sessionId >=0 && streamType >=0 ){
		  		new Thread(){
					public void run(){
				  		try{
			    			AVAPIs.avServStop(serverIndex);
				  			CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x351, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(streamType)));
				    		sendIoCtrlCmd(head);
				  		}
				  		catch(Exception ex){																			
				  		}
					}
		  		}.start();
			}
	  	}
	  	/**
		 * 音频录制线程运行函数
		 */
	  	public void run() {
	  	    // Announces stream type 5 with 0x350, then tries avServStart up to 5 times, 100 ms
	  	    // apart. If every try fails, serverIndex stays negative and the loop only sleeps.
	  	    streamType = 5;
		  	CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x350, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(streamType)));
			sendIoCtrlCmd(head);	
			
			for(int i=0; i<5; i++){
				serverIndex = AVAPIs.avServStart(sessionId, null, null, 30, 0, streamType);
				if( serverIndex >= 0 ){
					break;
				}
				else{
					try {sleep(100);} catch (Exception e) {}
				}
			}
			int bufferSize=0;
			boolean audioReady=false;
			// audioCodecId is read only once, here. A value other than the four listed leaves
			// audioReady false, and no recorder is opened.
			if(audioCodecId==0x08b)
			{	
				EncADPCM.ResetEncoder();
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);							
				audioReady=true;
			}
			else if(audioCodecId==0x08a)//g711a
			{
				EncG726.g726_enc_state_create((byte)0, (byte)2);
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);							
				audioReady=true;
			}else if(audioCodecId==0x089)//g711u
			{
				EncG726.g726_enc_state_create((byte)0, (byte)2);
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);							
				audioReady=true;
			}else if(audioCodecId==0x08c) //PCM
			{
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);							
				audioReady=true;
			}else
			{
				audioReady=false;
			}

			if(audioReady==true)
			{

				// The recorder comes from AudioRecordManager, and stopRecording releases it
				// through the same manager.
				audioRecord =AudioRecordManager.getInstance().getAudioRecord(sampleRate,bufferSize);
				
		    	if(base_isAEC)
		    	{
		    		EchoTool.state(1);
					EchoTool.begin(sampleRate,1);
		    	}
			}

			while(running){					
				try {	
					if(serverIndex >=0)
					{
						
						if(audioCodecId==0x08b && audioRecord!=null){
							
			  				int readcount = audioRecord.read(adpcmInput,0,adpcmInput.length);								
			  				if(readcount>0){
				  				EncADPCM.Encode(adpcmInput,readcount, adpcmOutput);								
								// Builds the 16-byte frame info header with the codec id and the
								// current millisecond time cast to int; it is sent with every
								// packet.
								byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)0x08b, (byte)2, (byte)0, (byte)0, (int)System.currentTimeMillis());
				  				// Compression is 4:1: 640 PCM bytes read give 640/4 = 160 encoded
				  				// bytes, which is the size of adpcmOutput.
				  				AVAPIs.avSendAudioData(serverIndex, adpcmOutput, readcount/4, b, 16);
			  				}
			  				else{
			  					sleep(100);
			  				}
						}
						else if(audioCodecId==0x08f && audioRecord!=null){
			  				// G.726 encodes a read of up to 320 bytes, and encodedSize receives
			  				// the encoded length to send.
			  				int readcount = audioRecord.read(pcmHalf,0,pcmHalf.length);								
			  				if(readcount>0){
								EncG726.g726_encode(pcmHalf, readcount, encoded, encodedSize);								
								byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)0x08f, (byte)2, (byte)0, (byte)0, (int)System.currentTimeMillis());
				  				AVAPIs.avSendAudioData(serverIndex, encoded, (int)encodedSize[0], b, 16);
			  				}
			  				else{
			  					sleep(100);
			  				}
						}else if(audioCodecId==0x08a && audioRecord!=null){
				    		if(base_isAEC){
				    			int recordsize = audioRecord.read(pcmHalf,0,pcmHalf.length);
				    			if(recordsize>0)
				    			{								
				    				// Two 320-byte reads fill the 640-byte aecInput. write_index goes
				    				// 640, 320, 0; the first copy lands at offset 0 and the second
				    				// at 320. Reads of another size move write_index off this
				    				// pattern, and a negative value resets it and drops the data.
				    				write_index -= recordsize;		
				    				if(write_index>0)
				    				{
					    				System.arraycopy(pcmHalf, 0, aecInput, 0, pcmHalf.length);	
				    				}else if(write_index==0)
				    				{
				    					System.arraycopy(pcmHalf, 0, aecInput, 320, pcmHalf.length);	
				    					// If EchoTool.work returns -1, this 640-byte block is
				    					// dropped and nothing is sent for it.
				    					int result = EchoTool.work(aecInput, aecOutput, aecInput.length);
					  					write_index = 640;
					  					if(result!=-1){
						    				System.arraycopy(aecOutput, 0, aecFirstHalf, 0, 320);
						    				System.arraycopy(aecOutput, 320, aecSecondHalf, 0, 320);
						    				//分为两个160字节的数据包发送
						    				EncG726.g711_encode(g711FirstHalf,aecFirstHalf,320,0);
						    				EncG726.g711_encode(g711SecondHalf,aecSecondHalf,320,0);
								    	  	byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)0x08a, (byte)2, (byte)0, (byte)0, (int)System.currentTimeMillis());
								    	  	// Both halves are sent with the same header and
								    	  	// timestamp.
								    	  	AVAPIs.avSendAudioData(serverIndex, g711FirstHalf, 160, b, 16);
								    	  	AVAPIs.avSendAudioData(serverIndex, g711SecondHalf, 160, b, 16);
					  					}
				    				}else
				    				{
				    					write_index = 640;
				    				}
				    			}else{
				    				sleep(30);
				    			}
				    		}else{
				    			int recordsize = audioRecord.read(pcmHalf,0,pcmHalf.length);
				    			if(recordsize>0)
				    			{
				    				// Without AEC, each read is encoded directly; 320 PCM bytes
				    				// (160 samples) give 160 G.711 bytes.
				    				int size = EncG726.g711_encode(encoded,pcmHalf,recordsize,0);
									byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)0x08a, (byte)2, (byte)0, (byte)0, (int)System.currentTimeMillis());
									AVAPIs.avSendAudioData(serverIndex, encoded, size, b, 16);
				    			}
				    			else
				    			{
				    				sleep(30);
				    			}
								
							
				    		}

						}else if(audioCodecId==0x089 && audioRecord!=null){
							
			  				int readcount = audioRecord.read(pcmHalf,0,pcmHalf.length);								
			  				if(readcount>0){
								// Flag 1 selects the G.711 variant used for codec 0x089; the
								// encoder's return value is the byte count sent.
								int res = EncG726.g711_encode(encoded,pcmHalf,readcount,1);
								byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)0x089, (byte)2, (byte)0, (byte)0, (int)System.currentTimeMillis());
				  				AVAPIs.avSendAudioData(serverIndex, encoded, res, b, 16);
			  				}
			  				else{
			  					sleep(100);
			  				}
						}else if(audioCodecId==0x08c && audioRecord!=null){
			  				int readcount = audioRecord.read(pcmInput,0,pcmInput.length);								
			  				if(readcount>0){
			  					
								byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)0x08c, (byte)2, (byte)0, (byte)0, (int)System.currentTimeMillis());
				  				// Raw PCM is sent as read, up to 640 bytes per packet.
				  				AVAPIs.avSendAudioData(serverIndex, pcmInput, readcount, b, 16);
			  				}
			  				else{
			  					sleep(100);
			  				}
						}
					}
					else{
						sleep(100);
					}
	            } catch (Exception e) {
	            }
			}
	  	}
	}	
	/**
	 * 视频帧解码线程。
	 */
	class FrameDecodeThread extends Thread{
	  	private boolean running = true;				//状态标志
  		/**
		 * 构造函数，清空解码队列与计数。
		 */
		public FrameDecodeThread(){
	  	    // Empties the decode queue and resets the decode and video counters, so statistics
	  	    // start from zero for each decode thread.
	  	    setPriority(NORM_PRIORITY);	
  			base_Queue_FrameDataDec.clear();	//	清空视频帧缓存队列
  			clearDecCount();
  			cleanVideoCount();
	    }
		public void stopDecoding(){
			running = false;
			// When media decoding is active, it is switched off through baseDecMediaDec(false)
			// before the queue is cleared.
			if(m_isMediaDec){
				baseDecMediaDec(false);
			}
			base_Queue_FrameDataDec.clear();
		}
  		//	解码线程运行函数
		public void run() {			
  			// Runs until stopped or until m_isMediaDec becomes true, calling baseDecFrameData on
  			// each pass. An exception from a pass does not end the thread.
  			while(running && !m_isMediaDec){
  				if(!m_isMediaDec){
  	  				try{
  	  					baseDecFrameData();
  	  				}
  	  				catch(Exception ex){
  	  				}
  				}
  				else{  
  	  				try{
  	  	  				if(m_isMediaDec){
  	  	  					baseDecMediaDec(true);
  	  	  				}
  	  				}
  	  				catch(Exception ex){
  	  				}
  				}
			}
		}		
	}
	/**
	 * 音频文件发送线程。
	 */
	class FileAudioSender extends Thread{
		private boolean running = true;		//	状态标志
		private String	name	= "";		//	文件名称
		private int		streamType	= -1;
		private int		serverIndex	= -1;
		private String	path	= "";		//	文件路径
		/**
		 * Each read sends at most 1024 bytes of the file per packet.
		 */
		private final int bufferSize;
		/**
		 * Set only after the whole file has been read and sent without an exception; it decides
		 * whether OK or ERROR is reported.
		 */
		private boolean finished;			//	文件是否发送完成

		public FileAudioSender(String name, String path){
			bufferSize = 1024;
			finished = false;
			setPriority(NORM_PRIORITY);
			this.name = name;
			this.path = path;
		}
		/**
		 * 停止发送，并回调发送结果
		 */
		public void stopSending(){
			// Posts Action_ETC with the file name and OK or ERROR, then, if a stream was started,
			// stops the server and sends 0x351 on a helper thread.
			running = false;
			P2p_Action_ETC etc = finished ? new P2p_Action_ETC(base_did, name, "OK")
					: new P2p_Action_ETC(base_did, name, "ERROR");
			Message message = new Message();
			message.what = IpCamManager.Action_ETC;
			message.obj = etc;
			base_Handler.sendMessage(message);
			if(sessionId >=0 && streamType >=0){
				new Thread(){
					public void run(){
						try{
							AVAPIs.avServStop(serverIndex);
							CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x351, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(streamType)));
							sendIoCtrlCmd(head);
						}
						catch(Exception ex){
						}
					}
				}.start();
			}
		}
		/**
		 * 文件发送线程运行函数
		 */
		public void run() {
			InputStream stream = null;
			streamType = 5;
			// Announces stream type 5 with 0x511, then retries avServStart up to 5 times, 100 ms
			// apart.
			CMD_Head head = new CMD_Head(base_did, new TUTK_CMD(0x511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(streamType)));
			sendIoCtrlCmd(head);

			for(int i=0; i<5; i++){
				serverIndex = AVAPIs.avServStart(sessionId, null, null, 30, 0, streamType);
				if( serverIndex >= 0 ){
					break;
				}
				try {sleep(100);} catch (Exception e) {}
			}
			byte[] buffer = new byte[bufferSize];
			File file = new File(path);
			// If the path is not a regular file or no server started, sending is skipped and ERROR
			// is reported.
			if(file.isFile() && serverIndex >= 0){
				try {
					stream = new FileInputStream(file);
					int readcount;
					// Sends 1024-byte chunks 40 ms apart; for example, a 10240-byte file goes out
					// as 10 chunks over at least 400 ms.
					while((readcount = stream.read(buffer)) != -1){
						byte[] b=AVIOCTRLDEFs.SFrameInfo.parseContent((short)153, (byte)0, (byte)0, (byte)0, (int)System.currentTimeMillis());
						AVAPIs.avSendAudioData(serverIndex, buffer, readcount, b, 16);
						Thread.sleep(40);
					}
					finished = true;
				} catch (Exception e) {
				} finally {
					if(stream != null){
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
				}
			}
			// Always reached, so a result is reported whether the send succeeded, failed or never
			// started.
			stopSending();
		}
	}
}
