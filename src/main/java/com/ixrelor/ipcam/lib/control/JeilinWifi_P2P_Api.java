/*
 * Talks to a camera over Wi-Fi at the fixed address 192.168.1.1. A client thread connects out to
 * port 5001, sends a short handshake of 32-byte commands, and then writes each command queued in
 * base_Queue_CmdOut. A server thread accepts one incoming connection on the same port and parses
 * length-prefixed replies. The static _rxState is shared by these threads and steers that parsing:
 * 1 reads a reply block, and 2 reads the payload the block announced. Preview JPEGs that end
 * correctly are queued for a decode thread, and connection changes are posted to base_Handler as
 * Action_Connect messages.
 */
package com.ixrelor.ipcam.lib.control;

import android.os.Handler;
import android.os.Message;

import com.ihome.ihomecare.echoutil.EchoTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JeilinWifi_P2P_Api extends Base_P2P_Api {
	public static final String LOGTAG = "JeilinWifi_P2P_Api";
	public static final String DID = "JeilinWifi";
	final static String HOST_IP = "192.168.1.1";

	final static int SERVER_PORT = 5001;
	
	public static final int MAX_SIZE_BUF = 393216;
	public static final int MAX_IO_BUF = 1024 * 4;
	
	/**
	 * Milliseconds to wait between partial socket reads while more bytes are still due.
	 */
	static int SLEEP_INTERVAL = 10;

	// WIFI_CMD_
	public static byte WIFI_CMD_MENU_SUPPORT_LIST = 0x40;		// Request menu item which is support by system
	public static byte WIFI_CMD_MENU_GET_ITEMS = 0x41;			// Request menu items value of one type
	public static byte WIFI_CMD_MENU_SET_ITEM = 0x42;			// Set menu item value by type and index
	public static byte WIFI_CMD_READ_SETTING_FORM = 0x44;		// Get system setting values with one form
	public static byte WIFI_CMD_WRITE_SETTING_FORM = 0x45;		// Set system setting values by ID
	
	/**
	 * Kept as int because 0xFE is above the signed byte maximum of 127.
	 */
	public static int WIFI_CMD_CANCEL = 0xFE;
	
	/**
	 * Byte 3 of a "JLD" command frame uses one of these values.
	 */
	public static byte DIRECT_CMD = 0;
	public static byte INSERT_CMD = 1;
	public static byte INT_CMD = 3;
	
	public static byte WIFI_CMD_CLOCK_SYNC		= 0x01;
	public static byte WIFI_CMD_POLLING			= 0x02;

	public static byte WIFI_CMD_SET_MODE		= 0x03;		// Set mode
	
	public static byte WIFI_CMD_GET_PREVIEW		= 0x04;
	public static byte WIFI_CMD_CAPTURE			= 0x05;

	public static byte WIFI_CMD_AVI_REC_START	= 0x06;
	public static byte WIFI_CMD_AVI_REC_STOP	= 0x07;
	public static byte WIFI_CMD_ZOOM_IN 		= 0x09;
	public static byte WIFI_CMD_ZOOM_OUT 		= 0x0a;
	public static byte WIFI_CMD_SET_ZOOM_LEVEL 	= 0x0b;
	
	public static byte WIFI_CMD_CLUSTER_READ	= 0x20;		// Read one cluster
	public static byte WIFI_CMD_SECTOR_READ		= 0x21;		// Read one sector
	public static byte WIFI_CMD_SECTOR_WRITE	= 0x22;		// Write one sector
	public static byte WIFI_CMD_DELETE_FILE		= 0x23;		// Delete one file
	public static byte WIFI_CMD_BOOT_SECTOR		= 0x24;		// Read boot sector
	public static byte WIFI_CMD_ROOT_DIR		= 0x25;		// Read root dir sector
	public static byte WIFI_CMD_GETTHUMBNAIL	= 0x30; 	// Get thumbnails	 
	public static byte WIFI_CMD_READ_DIR_FILE	= 0x32;

	// AVI record state
	public static int AVI_REC_STATE_RECORD							             = (0);	
	public static int AVI_REC_STATE_PAUSE						                 = (1);		 
	public static int AVI_REC_STATE_RESUME							             = (2);
	public static int AVI_REC_STATE_STOP_REQ						             = (3);
	public static int AVI_REC_STATE_STOP_TIME_LIMIT				             = (4);
	public static int AVI_REC_STATE_STOP_SIZE_LIMIT				             = (5);
	public static int AVI_REC_STATE_STOP_QUEUE_OVERFLOW			             = (6);
	public static int AVI_REC_STATE_STOP_CARD_FULL				             = (7);
	public static int AVI_REC_STATE_STOP_PROC						             = (8);
	public static int AVI_REC_STATE_SEAMLESS_STOP					             = (9);
	public static int AVI_REC_STATE_STOP							             = (10);
	public static int AVI_REC_STATE_QUICK_STOP						             = (11);
	public static int AVI_REC_STATE_PRELOAD_START_RECORD_REQ_DONE	             = (12);
	public static int AVI_REC_STATE_PRELOAD_STOP_RECORD_REQ_PROCESSING           = (13);
	public static int AVI_REC_STATE_PRELOAD_STOP_RECORD_REQ_DONE	             = (14);
	public static int AVI_REC_STATE_PRELOAD_BUFFERING				             = (15);
	public static int AVI_REC_STATE_PRELOAD_RECORDING				             = (16);
	public static int AVI_REC_STATE_PRELOAD_ABORT					             = (17);
	public static int AVI_REC_STATE_RESTART_TO_UNLOCK_REQ			             = (18);
		
	
	/**
	 * Offset in a 'D' reply of the echoed command byte; the next 4 bytes are a little-endian
	 * payload length.
	 */
	public static int     WIFI_RESPOND_POS  = 56;
	
	/**
	 * Static, so it is shared by every instance and thread; written by the sender threads and read
	 * by the server thread.
	 */
	static volatile int _rxState = 0;
	static int _cnt = 0;
	static int _fpsCnt = 0;
	static long _t1, _t2;

	private ClientThread m_Thread_Client = null;

	private Socket m_client = null;
	
	private ServerThread m_Thread_Server = null;
	
	private ServerSocket m_ServerSocket = null;
	
	private Socket m_server = null;
	
	private StartVideoThread m_Thread_StartVideo = null;
	private DecodeThread m_Thread_DecVideo = null;
	
	
	/**
	 * Starts both socket threads on construction, so connect() only restarts threads that have
	 * died.
	 */
	public JeilinWifi_P2P_Api(String did, Handler h) {
		
		super(did, "", h);	
		
		if (m_Thread_Server == null || !m_Thread_Server.isAlive()) {
			m_Thread_Server = new ServerThread(base_Handler);
			m_Thread_Server.start();
		}	
		
		if (m_Thread_Client == null || !m_Thread_Client.isAlive()) {
			m_Thread_Client = new ClientThread(base_Handler);
			m_Thread_Client.start();
		}
		
	}
	

	@Override
	public void connect() {
		if (m_Thread_Server == null || !m_Thread_Server.isAlive()) {
			m_Thread_Server = new ServerThread(base_Handler);
			m_Thread_Server.start();
		}	
		
		if (m_Thread_Client == null || !m_Thread_Client.isAlive()) {
			m_Thread_Client = new ClientThread(base_Handler);
			m_Thread_Client.start();
		}
		
		// The server thread posts its own Action_Connect once a connection is accepted; here it is
		// repeated only when already connected.
		if (base_connect == IpCamManager.DEV_CONNECTED) {

			P2p_Action_Response action = new P2p_Action_Response(IpCamManager.Action_Connect,
					base_did, base_connect, 0, false, null, null);

			Message msg = new Message();
			msg.what = action.action_Type;
			msg.obj = action;
			base_Handler.sendMessage(msg);
		}		
		
	}

	@Override
	public void disConnect() {
		if (m_Thread_Client != null) {
			m_Thread_Client.shutdown();
			m_Thread_Client = null;
		}
		
		
		if (m_Thread_Server != null) {
			m_Thread_Server.shutdown();
			m_Thread_Server = null;
		}	
		
		if (base_connect == IpCamManager.DEV_DISCONNECT) {

			P2p_Action_Response action = new P2p_Action_Response(IpCamManager.Action_Connect,
					base_did, base_connect, 0, false, null, null);

			Message msg = new Message();
			msg.what = action.action_Type;
			msg.obj = action;
			base_Handler.sendMessage(msg);
		}
		
	}
	
	@Override
	public boolean sendCmd(CMD_Head cmd) {
		// offer does not block; false means no queue exists or the queue refused the command.
		if (base_Queue_CmdOut == null) return false;
		
		return base_Queue_CmdOut.offer(cmd);
	}


	/**
	 * On stop, the decoder is shut down before the thread that requests preview.
	 */
	public void startReadVideo(boolean start,Handler handler) {
		if (start) {
			if (m_Thread_StartVideo==null || !m_Thread_StartVideo.isAlive()) {
				m_Thread_StartVideo = new StartVideoThread();
				m_Thread_StartVideo.start();
			}
			if (m_Thread_DecVideo==null || !m_Thread_DecVideo.isAlive()) {
				m_Thread_DecVideo = new DecodeThread();
				m_Thread_DecVideo.start();
			}
		} else {
			if (m_Thread_DecVideo!=null) {
				m_Thread_DecVideo.shutdown();
				m_Thread_DecVideo=null;
			} 			
			if (m_Thread_StartVideo!=null){
				m_Thread_StartVideo.shutdown();
				m_Thread_StartVideo=null;
			}
		}
	}

	public void startReadAudio(boolean start) {
	}

	public void startSpeak(boolean start) {
	}
	
	@Override
	public void uninit() {
		super.uninit();
		if (m_Thread_Client != null) {
			m_Thread_Client.shutdown();
			m_Thread_Client = null;
		}
		
		
		if (m_Thread_Server != null) {
			m_Thread_Server.shutdown();
			m_Thread_Server = null;
		}
		
		if (m_Thread_StartVideo != null) {
			m_Thread_StartVideo.shutdown();
			m_Thread_StartVideo = null;
		}
		
		if (m_Thread_DecVideo != null) {
			m_Thread_DecVideo.shutdown();
			m_Thread_DecVideo = null;
		}
	}

	/**
	 * Returns the bytes from start up to the first NUL or end, whichever comes first, in the
	 * default charset; for bytes "AB\0C" with start 0 and end 4 it returns "AB".
	 */
	private static String getString(byte[] buffer, final int start, final int end) {

		int i = start;
		while (i < end) {
			if (buffer[i] == '\0') {
				break;
			}
			i++;
		}
		return new String(buffer, start, i - start);
	}
	
	class StartVideoThread extends Thread{
		private boolean running = true;		
		
		public void shutdown(){
			running = false;
			interrupt();
			if (base_isAEC){
				EchoTool.end();
			}
		}
		
		public void run(){
			super.run();
			try {
				// Frame layout: "JLD", byte 3 insert mode, byte 4 length, byte 5 command; _rxState
				// is set to 1 before sending so the reply is read as a command block.
				byte[] cmd = new byte[32];
				final ByteBuffer buf = ByteBuffer.wrap(cmd);				
				cmd[0] = 'J';
				cmd[1] = 'L';
				cmd[2] = 'D';
	
				cmd[3] = DIRECT_CMD; // 0:Direct insert, 1:Insert Cmd
				cmd[4] = 2; //cmd len
				cmd[5] = WIFI_CMD_GET_PREVIEW;
				_rxState = 1; //wait preview len, jpg
				
				// Create command item
				CMD_Head cmdHead = new CMD_Head(base_did, new JeilinWifi_CMD(3, cmd));
				sendCmd(cmdHead);
				
				LogManager.log(LOGTAG, "WIFI_CMD_GET_PREVIEW");
				
			} catch (Exception e){				
			}
			
			// Resends SET_MODE every 8 seconds; an interrupt from shutdown ends the sleep, is
			// swallowed, and the loop then sees running is false.
			while (running) {
				try {
					byte[] cmd = new byte[32];
					final ByteBuffer buf = ByteBuffer.wrap(cmd);
					
					CMD_Head cmdHead;
					cmd[0] = 'J';
					cmd[1] = 'L';
					cmd[2] = 'D'; 
					cmd[3] = INSERT_CMD; // 0:Direct insert, 1:Insert Cmd
					cmd[4] = 0; //cmd len
					cmd[5] = WIFI_CMD_SET_MODE;
	
					cmdHead = new CMD_Head(base_did, new JeilinWifi_CMD(3, cmd));
					sendCmd(cmdHead);	
					
					Thread.sleep(8000);
				} catch (Exception e) {

				}
			}
			
		}
	}
	
	class DecodeThread extends Thread {	
		
		private boolean running = true;
		/**
		 * Clears both frame queues and resets the pool, so frames left from an earlier stream are
		 * not decoded.
		 */
		public DecodeThread(){
			super.setPriority(5);
			
			base_Queue_FrameDataDec.clear();
			base_Queue_FrameDataNotDec.clear();
			base_FramePool.reset();
		}
		
		public void shutdown(){
			running = false;
		}
		
		public void run() {
			// The loop also stops once m_isMediaDec becomes true.
			while (running && !m_isMediaDec) { 	
				try{
					baseDecFrameData();				
				}catch (Exception ex){					

				}
			}//while
		}// function end
		
	}	
	
	class ServerThread extends Thread {
		
		private boolean running = true;
		private Handler handler = null;
		FrameBuffer frame = null;
		
		public ServerThread(final Handler h) {
			handler = h;
		}
		
		/**
		 * base_connect is set before the message is built so that the message carries
		 * DEV_DISCONNECT; closing the sockets unblocks a pending accept or read in run.
		 */
		public void shutdown() {	
			base_connect = IpCamManager.DEV_DISCONNECT;
			running = false;

			interrupt();
			
			if (m_server != null){
				try {
					m_server.close();
					m_server = null;
				} catch (Exception e){
					
				}
			}
			if (m_ServerSocket != null){
				try {
					m_ServerSocket.close();
					m_ServerSocket = null;
				} catch (Exception e){
					
				}
			}
			
			if (handler != null){
				P2p_Action_Response action = new P2p_Action_Response(
						IpCamManager.Action_Connect,
						base_did, base_connect, 0, false, null, null);

				final Message msg = new Message();
				msg.what = action.action_Type; 
				msg.obj = action;

				base_Handler.sendMessage(msg);								
			}
			
		}

		@Override
		public void run() {

			Thread.currentThread().setPriority(10);

			// 256 KiB receive buffer, read as little-endian so that getInt matches the wire
			// lengths.
			byte[] buf = new byte[1024 * 1024 / 4];
			final ByteBuffer tempBuf = ByteBuffer.wrap(buf);
			tempBuf.order(ByteOrder.LITTLE_ENDIAN);

			byte[] buf_header = new byte[4];
			final ByteBuffer recviveHeader = ByteBuffer.wrap(buf_header);
			recviveHeader.order(ByteOrder.LITTLE_ENDIAN);

			InputStream server_in = null;
			
			int recviveLength;
			int expect = 0;
			int remainData = 0;
			int read;

			try {
				// Blocks until one peer connects; a thread serves only that single connection.
				m_ServerSocket = new ServerSocket(SERVER_PORT);
				m_server = m_ServerSocket.accept();
				m_server.setKeepAlive(true);

				server_in = m_server.getInputStream();
				
				base_connect = IpCamManager.DEV_CONNECTED;
				if (handler != null){
					P2p_Action_Response action = new P2p_Action_Response(
							IpCamManager.Action_Connect,
							base_did, base_connect, 0, false, null, null);

					final Message msg = new Message();
					msg.what = action.action_Type; 
					msg.obj = action;

					base_Handler.sendMessage(msg);								
				}
			} catch (Exception e) {
				// No camera came in: there is nothing to read.
				return;
			}
			
			while (running) {
				
				try {
					// Every pass, in either state, first consumes a 4-byte little-endian length;
					// for example, bytes 38 00 00 00 give 56. A short or failed read ends the
					// thread.
					recviveLength = server_in.read(buf_header);
					if (recviveLength == -1 || recviveLength != 4) {
						LogManager.error(LOGTAG, "r :" + recviveLength);
						return;
					}
					int commandLen = recviveHeader.getInt(0);

					LogManager.debug(LOGTAG, "dataLen:" + commandLen + " state:" + _rxState);

					// Lengths outside 1..1600 skip this pass without reading a body, and _rxState
					// is left as it was.
					if (commandLen > 1600 || commandLen <= 0) continue;
					if (_rxState  == 1) {	// Read return command					
						expect = commandLen;
						remainData = expect;

						// Fills buf from offset 0 until commandLen bytes have arrived, since a
						// single read may return fewer.
						do {
							read = server_in.read(buf, expect - remainData,	remainData);
							if (read == -1) {
								LogManager.debug(LOGTAG, "recviveLength == -1 ");
								return;
							}
							
							remainData -= read;							
							if (remainData != 0) {
								LogManager.error(LOGTAG, "read resp1:" + remainData + " read:" + read);
								Thread.sleep(SLEEP_INTERVAL);
							} else {
								break;
							}
							
							
						} while (true);
						
						

						/************************** Receive data **************************/
						if (commandLen > 0 ) {
							// An "NI" reply holds two NUL-terminated strings, at offsets 2 and 10.
							if (buf[0] == 'N') {

								if (buf[1] == 'I') {

									
									LogManager.debug(LOGTAG, "DSP Rev:" + getString(buf, 2, commandLen)
											+ " Ameba Rev:" + getString(buf, 10, commandLen) );
									
								}
							} else if (buf[0] == 'D') {

								int frame_int  = buf[1];
								// Splits byte 1 into nibbles; for 0x1E, time_int is 1 and
								// scale_int is 14. The mask drops the sign extension from the
								// byte.
								int time_int = (frame_int >>> 4) & 0x0f; 
								int scale_int = frame_int & 0x0f;
								
								String.format("%d/%d", scale_int, time_int);
								
								
								int bit_int = buf[2];
								int mic_int = buf[3];
								if (mic_int == 1) {
									int audioCCbps = tempBuf.getInt(4) * (buf[8] & 0xff) / 2 / 1024;
								}
								int record_int = buf[9];
								{
									if (record_int == AVI_REC_STATE_RECORD) {
										LogManager.log(LOGTAG, "Recording...");
									} else {
										LogManager.log(LOGTAG, "Stop record.");
									}
								}

								// Audio data
								int tt = tempBuf.getInt(12);
								
								// video data
								int ff = tempBuf.getInt(16);
								

								// A preview reply announces the JPEG length at offset 57 and moves
								// to state 2; a length below 0 or above buf.length (262144) keeps
								// state 1.
								if (buf[WIFI_RESPOND_POS] == WIFI_CMD_GET_PREVIEW) {
									
									// 1 byte command + 4 bytes lengh 
									 expect = tempBuf.getInt(WIFI_RESPOND_POS + 1);
									
									_rxState = 2;	// Read Jpg
									
									// Check invalid length
									if (expect > buf.length || expect < 0) {
										_rxState = 1;
									}
									
									if (buf[WIFI_RESPOND_POS - 2] == WIFI_CMD_CAPTURE) {
										LogManager.log(LOGTAG, "Capture done!");
									}
									remainData = expect;

								} else if (buf[WIFI_RESPOND_POS] == WIFI_CMD_CAPTURE) {
									LogManager.log(LOGTAG, "Capture done! DSP message");

								} else if (buf[WIFI_RESPOND_POS] == (WIFI_CMD_CLUSTER_READ) || buf[WIFI_RESPOND_POS] == (WIFI_CMD_DELETE_FILE)
										|| buf[WIFI_RESPOND_POS] == (WIFI_CMD_SECTOR_READ)  || buf[WIFI_RESPOND_POS] == (WIFI_CMD_BOOT_SECTOR)
										|| buf[WIFI_RESPOND_POS] == (WIFI_CMD_MENU_SUPPORT_LIST) || buf[WIFI_RESPOND_POS] == (WIFI_CMD_MENU_GET_ITEMS)
										|| buf[WIFI_RESPOND_POS] == (WIFI_CMD_READ_SETTING_FORM) || buf[WIFI_RESPOND_POS] == (WIFI_CMD_ROOT_DIR)) {
									// These replies switch to state 2 as well, but state 2 reads a
									// payload only when buf[56] is GET_PREVIEW.
									_rxState = 2;	// Read data

									expect = tempBuf.getInt(WIFI_RESPOND_POS + 1);
									int sector = tempBuf.getShort(WIFI_RESPOND_POS + 5);

								} else if (buf[WIFI_RESPOND_POS] == (WIFI_CMD_WRITE_SETTING_FORM) || buf[WIFI_RESPOND_POS] == ((WIFI_CMD_MENU_SET_ITEM))) {
									// Just continue
									_rxState = 1;	// Read return command

								} 
							}
						}
					} else if (_rxState == 2) {	// Read JPG data
						
						// buf[56] still holds the command byte from the last reply block, because
						// that block was read into buf from offset 0.
						if (buf[WIFI_RESPOND_POS] == WIFI_CMD_GET_PREVIEW) {	// read jpeg
							int count = 0;
							
							LogManager.debug(LOGTAG, "state=2 PREVIEW expect:" + expect);					
							
							do {
								
								// Read until all expected bytes have arrived
								read = server_in.read(buf, count, expect);
								if (read == -1) {
									LogManager.error(LOGTAG, "read jpg expect:" + remainData + " read:" + read);
									return;
								}
								
								count += read; //total have read
								expect -= read;
								if (expect != 0) {
									LogManager.error(LOGTAG, "read jpg remainData:" + expect + " read:" + read);
									Thread.sleep(SLEEP_INTERVAL);
								}
								
							} while (expect != 0);
							
							// Check LAST BYTE OF JPG: FFD9
							int f = buf[count - 2] & 0xFF;
							int d = buf[count - 1] & 0xFF;
							if (f != 0xff || d != 0xd9) {
								LogManager.log(LOGTAG, "JPG fail !!!:");
								_rxState = 1;	// Read return command
								continue;
							}
							
							_rxState = 1;	// Read return command																					
						
							// Takes a frame from the pool; when none is available, this image is
							// skipped.
							frame = getlockFrame();
							if (frame != null){
								
								System.arraycopy(buf, 0, frame.data, 0, count);
								frame.header.setAudioFrame(frame.data);
								frame.frameNo = 3;
								frame.dataLength = count;
								base_Queue_FrameDataNotDec.offer(frame);
							}
							
							countFPS(0);
						}
						
						
						
						// Every pass through state 2 returns to state 1, including non-preview
						// payloads, which are not read here.
						_rxState = 1;	// Read return command


					}
						
				
				} catch (IOException e) {
					// The link to the camera is lost or closed.
					return;
				} catch (Exception e) {
				}
			}
		
		}
	}
	
	class ClientThread extends Thread {
		private boolean running = true;
		private Handler handler = null;
		
		public ClientThread(final Handler h) {
			handler = h;
		}
		
		public void shutdown() {
			running = false;

			if (m_client != null) {
				try {
					m_client.close();
					m_client = null;
				} catch (Exception e) {

				}
			}

			interrupt();
		}
		
		@Override
		public void run() {
			
			try {
				// Outgoing socket to the camera's fixed address, on the same port the server
				// thread listens on.
				m_client = new Socket();
				
			
				InetSocketAddress remoteAddr = new InetSocketAddress(HOST_IP, SERVER_PORT);
				
				
				m_client.setKeepAlive(true);
				
				m_client.connect(remoteAddr);
				String myip = m_client.getLocalAddress().getHostAddress();

				byte[] cmd = new byte[32];
				ByteBuffer buf = ByteBuffer.wrap(cmd);

				CMD_Head cmdHead;
				
				cmd[0] = 'J';
				cmd[1] = 'L';
				cmd[2] = 'N';
				// "JLN3" followed by this device's local IP in ASCII from byte 4; the 32-byte
				// frame leaves 28 bytes for the address.
				cmd[3] = '3';	//Send ip address						
				((Buffer) buf).position(4);
				buf.put(myip.getBytes());
				
				OutputStream oos = m_client.getOutputStream();
				_rxState = 1;
				oos.write(cmd);
				
				// Waits 500 ms between handshake commands.
				Thread.sleep(500);
				
				byte[] cmd1 = new byte[32];
				cmd1[0] = 'J';
				cmd1[1] = 'L';
				cmd1[2] = 'N';
				cmd1[3] = 'I';	//Request DSP info						
				_rxState = 1;
				oos.write(cmd1);
				
				LogManager.log(LOGTAG, "Get DSP Info");				
				
				Thread.sleep(500);
				
				byte[] cmd2 = new byte[32];
				cmd2[0] = 'J';
				cmd2[1] = 'L';
				cmd2[2] = 'D';
				cmd2[3] = INSERT_CMD; // 1:Insert Cmd
				cmd2[4] = 0; //cmd len
				cmd2[5] = WIFI_CMD_SET_MODE;

				_rxState = 1;
				oos.write(cmd2);
				
				LogManager.log(LOGTAG, "WIFI_CMD_SET_MODE");

				
				
				Thread.sleep(500);
				cmd2 = new byte[32];
				cmd2[0] = 'J';
				cmd2[1] = 'L';
				cmd2[2] = 'D';
				cmd2[3] = INSERT_CMD; // 1:Insert Cmd
				cmd2[4] = 0; //cmd len
				cmd2[5] = WIFI_CMD_AVI_REC_STOP;

				_rxState = 1;
				oos.write(cmd2);
				
				LogManager.log(LOGTAG, "WIFI_CMD_AVI_REC_STOP");
				
				
				Thread.sleep(500);				
				
				// take() blocks until a command is queued; an interrupt or a closed socket raises
				// an exception that is swallowed, and running is checked again.
				while (running) {
					try {
						cmdHead = base_Queue_CmdOut.take();						
	
						oos.write(cmdHead.getJeilinWifi_CMD().iocmd);						
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Closes the socket and marks the thread stopped after a connect or handshake failure,
			// or after the loop ends.
			shutdown();
		}
	}
}
