/*
 * Keeps a PPCS_APIs session open to the device named by base_did and moves commands, video and
 * audio over it on background threads. A SessionMonitor, started by the constructor or by
 * connect(), checks the session every getCheckConnectTime() interval, reconnects when it is down,
 * and starts the command send, command read and stream read threads once PPCS_Connect returns a
 * session id. Outgoing commands are taken from base_Queue_CmdOut and written by the synchronized
 * writeCmd on channel 2, while incoming commands and connection states are posted to base_Handler
 * as Messages. The stream reader feeds video frames to base_Queue_FrameDataNotDec for the decode
 * threads, or to the MP4 writer while recording, and feeds audio to audioQueue for the listen or
 * playback thread, while AudioRecordThread sends captured audio on channel 3. The threads share
 * base_connect, sessionId and audioQueue, and uninit() stops every one of them.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.syrevio.util.AudioCodec;
import com.encoder.util.EncG726;
import com.encoder.util.MP4;
import com.ihome.ihomecare.echoutil.EchoTool;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SessionConnector extends Base_P2P_Api
{
	/**
	 * Log tag passed to every LogManager call in this class.
	 */
	private static final String TAG = "PPCS_P2P_Api";
	
	/**
	 * Static, so it is shared by every SessionConnector: the library is initialized by the first
	 * initPpcs call and stays up until deinitPpcs, whatever the number of instances.
	 */
	private static boolean initialized = false;
	
    /**
     * Holds the raw PPCS_Connect result; it stays -1 until the first attempt and keeps a negative
     * value after a failed attempt, which the monitor reads as "not connected".
     */
    private int sessionId = -1;
    /**
     * Filled in by PPCS_Check on each session check; the monitor only looks at the return code,
     * not at these fields.
     */
    private st_PPCS_Session session = new st_PPCS_Session();
    
    /**
     * Scratch buffer for outgoing commands: 8 header bytes followed by the command data. It is
     * only touched inside the synchronized writeCmd, so two threads sending commands cannot
     * interleave their bytes.
     */
    private byte[] sendBuf = new byte[4096];
    
    /**
     * Written as the first payload byte of the start and stop commands that DecodeThread sends;
     * guarded by the synchronized accessors because it is read from that thread.
     */
    private int ioMode;
    
    
    private SessionMonitor sessionMonitor = null;
    private CmdSendThread cmdSendThread = null;
    private CmdReadThread cmdReadThread = null;
    private StreamReadThread streamReadThread = null;
    private DecodeThread decodeThread = null;
    private AudioListenThread audioListenThread = null;
    /**
     * Hand-off from StreamReadThread to the audio listen or playback thread. With room for 5
     * buffers and offer() used on the producer side, audio that arrives while the queue is full is
     * dropped instead of stalling the stream reader.
     */
    private ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<byte[]>(5);
    private AudioRecordThread audioRecordThread = null;
    private FrameDecodeThread frameDecodeThread = null;
    private AudioPlaybackThread audioPlaybackThread = null;
    boolean recording = false;                              //set by IpCamManager while a download is written
    
    
    
    /**
     * Returns the PPCS_Initialize result on the first call and 0 on every later call until
     * deinitPpcs. The flag is set before the library call, so a failed initialization is not
     * retried by later calls.
     */
    public static int initPpcs()
    {
        if(!initialized)
        {
            initialized = true;
            
            // The byte string is handed to PPCS_Initialize unchanged.
            byte[] initString = "EFGBFFBMKGICGDJJFDHFFLEDGLNIHOMIHHFJBNDCANIFKKKFDBBJDGPGHCKDILLNBFNAKBDDPPNDBECBIJ".getBytes();
            return PPCS_APIs.PPCS_Initialize(initString);
        }
        else
            return 0;
    }
    
    /**
     * Mirror of initPpcs: only the first call after a successful flag set reaches
     * PPCS_DeInitialize; otherwise 0 is returned and nothing happens.
     */
    public static int deinitPpcs()
    {
        if(initialized)
        {
            initialized = false;
            return PPCS_APIs.PPCS_DeInitialize();
        }
        else
            return 0;
    }
    
    /**
     * Initializes the library and starts the session monitor straight away, so connecting begins
     * as soon as the object is built and no connect() call is needed for the first attempt.
     */
    public SessionConnector(String did, Handler handler)
    {
        super(did, "", handler);
        
        initPpcs();
        
        // Field initializers run after super(), so sessionMonitor is always null here and a
        // monitor is always started.
        if(sessionMonitor == null || !sessionMonitor.isAlive())
        {
            sessionMonitor = new SessionMonitor(base_Handler);
            sessionMonitor.start();
        }
    }
    
    /**
     * Restarts the monitor if it was stopped or has died. If it is still running and the device is
     * connected, an Action_Connect response with the current state is posted at once, because the
     * monitor would only report on its next cycle; if it is running but not connected, nothing is
     * posted here and the monitor's own messages carry the state.
     */
    @Override
    public void connect()
    {
        if(sessionMonitor == null || !sessionMonitor.isAlive())
        {
            sessionMonitor = new SessionMonitor(base_Handler);
            sessionMonitor.start();
        }
        else
        {
            // A running monitor that is still connecting is left alone; its next cycle posts the
            // state.
            if(base_connect == IpCamManager.DEV_CONNECTED)
            {
                P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                Message msg = new Message();
                msg.what = action_Response.action_Type;
                msg.obj = action_Response;
                base_Handler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Posts Action_DisConnect right away only when there is no live connection to tear down.
     * Stopping the monitor makes its run() close an open session and post DEV_DISCONNECT on the
     * way out, so a connected caller hears about the disconnect from that thread instead.
     */
    @Override
    public void disConnect()
    {
        if(base_connect != IpCamManager.DEV_CONNECTED)
        {
            P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_DisConnect, base_did, 0, 0, false, null, null);
            Message msg = new Message();
            msg.what = action_Response.action_Type;
            msg.obj = action_Response;
            base_Handler.sendMessage(msg);
        }
        
        if(sessionMonitor != null)
        {
            sessionMonitor.stopThread();
            sessionMonitor = null;
        }
    }
    
    /**
     * Returns the PPCS_Check code for the current sessionId; the monitor treats 0 as alive and
     * anything else as lost.
     */
    public int checkSession()
    {
        return PPCS_APIs.PPCS_Check(sessionId,session);
    }
    
    /**
     * Frames one command and writes it on channel 2. Synchronized on this object, so CmdSendThread
     * and the threads that call writeCmd directly (DecodeThread, AudioListenThread,
     * AudioRecordThread) share sendBuf safely. Nothing is written unless base_connect is
     * DEV_CONNECTED; the result is true only when connected and PPCS_Write returned a non-negative
     * value.
     */
    private synchronized boolean writeCmd(CMD_Head cmdHead)
    {
        boolean res = false;
        int result = -1;
        if(base_connect == IpCamManager.DEV_CONNECTED)
        {
            PPCS_CMD ppcsCmd = cmdHead.getPPCS_CMD();
            
            // The command buffer is switched to little-endian and rewound, so the copy below
            // always starts from its first byte whatever position the caller left.
            ByteBuffer buf_cmd = ppcsCmd.getIoCtrlBuf();
            buf_cmd.order(ByteOrder.LITTLE_ENDIAN);
            buf_cmd.position(0);
            // The length is the buffer's capacity, not its remaining bytes, so the whole backing
            // buffer is sent regardless of how much the caller filled.
            int cmdDataLen = ppcsCmd.getIoCtrlBuf().capacity();
            int sndDataLen = cmdDataLen + 8;
            
            if(sndDataLen > sendBuf.length)
            {
                LogManager.error(TAG, "ppcs cmd --Out of send IO buf size");
            }
            
            int ioCtrlType = ppcsCmd.getIoType();
            
            /* Header: little-endian length whose top byte is replaced by 3, io type, data length */
            System.arraycopy(intToBytes(cmdDataLen + 4), 0, sendBuf, 0, 4);
            // Worked example for 4 data bytes: intToBytes(8) gives 08 00 00 00, byte 3 then
            // becomes 03, bytes 4..5 carry the io type low byte first, bytes 6..7 carry 04 00, and
            // sndDataLen is 12.
            sendBuf[3] = 3;
            sendBuf[4] = (byte)ioCtrlType;
            sendBuf[5] = (byte)(ioCtrlType>>>8);
            sendBuf[6] = (byte)cmdDataLen;
            sendBuf[7] = (byte)(cmdDataLen>>>8);
            // Zero-length commands, such as the audio start and stop commands built from
            // ByteBuffer.allocate(0), go out as the bare 8-byte header.
            if(cmdDataLen > 0)
            {
                buf_cmd.get(sendBuf,8,cmdDataLen);
            }
            
            // A negative result here turns the return value into false even though res is set
            // below.
            result = PPCS_APIs.PPCS_Write(sessionId,(byte)2, sendBuf, sndDataLen);
            
            // The hex dump of every sent byte is built only when logging is enabled, since
            // formatting each byte is costly on the command path.
            if(IpCamManager.m_showLog)
            {
                StringBuilder sb = new StringBuilder(sndDataLen);
                sb.append(String.format("ppcs cmd send:[0x%s, size:%d, ", Integer.toHexString(ioCtrlType), sndDataLen));
                for(int i=0;i<sndDataLen;i++)
                {
                    sb.append(String.format("0x%s ", Integer.toHexString(sendBuf[i]&0xFF)));
                }
                LogManager.log(TAG, sb.append(" ]").toString());
            }
            
            res = true;
        }
        
        return (result >= 0) ? res : false;
    }
    
    /**
     * Little-endian split of an int, lowest byte first; for example 0x0108 becomes 08 01 00 00.
     */
    private final byte[] intToBytes(int value)
    {
        return new byte[]{(byte)value, (byte)(value>>>8), (byte)(value>>>16), (byte)(value>>>24)};
    }
    
    
    public int getSessionId()
    {
        return sessionId;
    }
    
    
    /**
     * Synchronized so the value written by setIoMode on a caller thread is seen by DecodeThread
     * when it builds its start and stop commands.
     */
    public synchronized int getIoMode()
    {
        return ioMode;
    }
    
    public synchronized void setIoMode(int _ioMode)
    {
        this.ioMode = _ioMode;
    }
    
    /**
     * Starting DecodeThread clears the frame queues and sends the start command from its run();
     * disabling calls stopThread, which queues the stop command and ends recording. The old thread
     * object is dropped without a join, so it may finish its current pass after this returns.
     */
    public void setDecodeEnabled(boolean enabled, Handler h)
    {
        if(enabled)
        {
            // A new thread is made only when there is none or the old one has ended, so repeated
            // enable calls do not start a second decoder.
            if(decodeThread == null || !decodeThread.isAlive())
            {
                decodeThread = new DecodeThread();
                decodeThread.start();
            }
        }
        else
        {
            if(decodeThread != null)
            {
                decodeThread.stopThread();
                decodeThread = null;
            }
        }
    }
    
    /**
     * Enabling starts a thread that sends the audio start command and plays audioQueue; disabling
     * queues the stop command. Only one listen thread is kept alive at a time.
     */
    public void setAudioListenEnabled(boolean enabled)
    {
        if(enabled)
        {
            if(audioListenThread == null || !audioListenThread.isAlive())
            {
                audioListenThread = new AudioListenThread();
                audioListenThread.start();
            }
        }
        else
        {
            if(audioListenThread != null)
            {
                audioListenThread.stopThread();
                audioListenThread = null;
            }
        }
    }
    
    /**
     * Enabling starts microphone capture and upload on channel 3; disabling queues the stop
     * command and releases the recorder through AudioRecordManager.
     */
    public void setAudioRecordEnabled(boolean enabled)
    {
        if(enabled)
        {
            if(audioRecordThread == null || !audioRecordThread.isAlive())
            {
                audioRecordThread = new AudioRecordThread();
                audioRecordThread.start();
            }
        }
        else
        {
            if(audioRecordThread != null)
            {
                audioRecordThread.stopThread();
                audioRecordThread = null;
            }
        }
    }
    
    /**
     * Like setDecodeEnabled but without the start and stop commands: the thread only drains frames
     * through baseDecFrameData, and stopping it ends recording.
     */
    public void setFrameDecodeEnabled(boolean enabled, Handler h)
    {
        if(enabled)
        {
            if(frameDecodeThread == null || !frameDecodeThread.isAlive())
            {
                frameDecodeThread = new FrameDecodeThread();
                frameDecodeThread.start();
            }
        }
        else
        {
            if(frameDecodeThread != null)
            {
                frameDecodeThread.stopThread();
                frameDecodeThread = null;
            }
        }
    }
    
    /**
     * Plays audioQueue without sending any command to the device. It shares audioQueue and
     * base_AudioTrack with the listen thread, so enabling both makes them compete for the same
     * audio buffers.
     */
    public void setAudioPlaybackEnabled(boolean enabled)
    {
        if(enabled)
        {
            if(audioPlaybackThread == null || !audioPlaybackThread.isAlive())
            {
                audioPlaybackThread = new AudioPlaybackThread();
                audioPlaybackThread.start();
            }
        }
        else
        {
            if(audioPlaybackThread != null)
            {
                audioPlaybackThread.stopThread();
                audioPlaybackThread = null;
            }
        }
    }
    
    /**
     * The monitor is stopped first, so its loop cannot start fresh command or stream threads on a
     * reconnect while the threads below are being stopped.
     */
    @Override
    public void uninit()
    {
        super.uninit();
        
        if(sessionMonitor != null)
        {
            sessionMonitor.stopThread();
            sessionMonitor = null;
        }
        
        if(cmdSendThread != null)
        {
            cmdSendThread.stopThread();
            cmdSendThread = null;
        }
        
        if(cmdReadThread != null)
        {
            cmdReadThread.stopThread();
            cmdReadThread = null;
        }
        
        if(streamReadThread != null)
        {
            streamReadThread.stopThread();
            streamReadThread = null;
        }
        
        if(decodeThread != null)
        {
            decodeThread.stopThread();
            decodeThread = null;
        }
        
        if(audioListenThread != null)
        {
            audioListenThread.stopThread();
            audioListenThread = null;
        }
        
        if(audioRecordThread != null)
        {
            audioRecordThread.stopThread();
            audioRecordThread = null;
        }
        
        if(frameDecodeThread != null)
        {
            frameDecodeThread.stopThread();
            frameDecodeThread = null;
        }
        
        if(audioPlaybackThread != null)
        {
            audioPlaybackThread.stopThread();
            audioPlaybackThread = null;
        }
    }
    
    
    
    
    /**
     * Connection loop for this session. Each cycle checks a connected session and tears it down on
     * failure, or tries PPCS_Connect when not connected and starts the I/O threads on success,
     * then posts the current state and sleeps. Once running is cleared, the loop exits, closes a
     * connected session and posts DEV_DISCONNECT.
     */
    class SessionMonitor extends Thread
    {
        private boolean running = true;
        private Handler handler = null;
        public SessionMonitor(Handler _handler)
        {
            handler = _handler;
        }
        
        public void stopThread()
        {
            // Cleared first so the loop ends on its next check; interrupt() then breaks the sleep
            // so that check comes at once instead of after a full interval.
            running = false;
            interrupt();
        }
        
        @Override
        public void run()
        {
            while(running)
            {
                try
                {
                    /* Check session status */
                    if(base_connect == IpCamManager.DEV_CONNECTED)
                    {
                        // A return of 0 keeps the connected state; any other value closes the
                        // session and stops the I/O threads before the state change is posted.
                        int ret = checkSession();
                        if(ret == 0)
                        {
                            base_connect = IpCamManager.DEV_CONNECTED;
                        }
                        else
                        {
                            base_connect = IpCamManager.DEV_DISCONNECT;
                            // The session is closed before the threads are stopped, so any read or
                            // write they are blocked in ends against a closed session.
                            PPCS_APIs.PPCS_Close(sessionId);
                            
                            if(cmdSendThread != null)
                            {
                                cmdSendThread.stopThread();
                                cmdSendThread = null;
                            }
                            if(cmdReadThread != null)
                            {
                                cmdReadThread.stopThread();
                                cmdReadThread = null;
                            }
                            if(streamReadThread != null)
                            {
                                streamReadThread.stopThread();
                                streamReadThread = null;
                            }
                            
                            // The DEV_DISCONNECT state is posted here, and the block below then
                            // marks the state connecting and tries to reconnect in the same cycle.
                            if(handler != null)
                            {
                                P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                                Message msg = new Message();
                                msg.what = action_Response.action_Type;
                                msg.obj = action_Response;
                                handler.sendMessage(msg);
                            }
                        }
                        
                        LogManager.debug(TAG, "session check did:"+base_did+" state is "+base_connect);
                    }
                    
                    /* Connection need to connect */
                    if(base_connect != IpCamManager.DEV_CONNECTED)
                    {
                        // DEV_CONNECTING is posted before PPCS_Connect because that call can take
                        // a while, so the handler can show progress during it.
                        base_connect = IpCamManager.DEV_CONNECTING;
                        if(handler != null)
                        {
                            P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                            Message msg = new Message();
                            msg.what = action_Response.action_Type;
                            msg.obj = action_Response;
                            handler.sendMessage(msg);
                        }
                        
                        // The return value goes straight into sessionId, which the I/O threads
                        // read; a negative value marks the failure and leaves them with an invalid
                        // id until the next attempt.
                        sessionId = PPCS_APIs.PPCS_Connect(base_did,(byte)1, 0);
                        if(sessionId < 0)
                        {
                            base_connect = IpCamManager.DEV_DISCONNECT;
                            
                            // Only the stream thread is stopped on a failed attempt; command
                            // threads started by an earlier session stay alive and idle because
                            // they only read or write while base_connect is DEV_CONNECTED.
                            if(streamReadThread != null)
                            {
                                streamReadThread.stopThread();
                                streamReadThread = null;
                            }
                        }
                        else
                        {
                            base_connect = IpCamManager.DEV_CONNECTED;
                            
                            // Threads are created only if missing or ended, so a reconnect reuses
                            // threads that survived the last failure and they pick up the new
                            // sessionId.
                            if(cmdSendThread == null || !cmdSendThread.isAlive())
                            {
                                cmdSendThread = new CmdSendThread();
                                cmdSendThread.start();
                            }
                            if(cmdReadThread == null || !cmdReadThread.isAlive())
                            {
                                cmdReadThread = new CmdReadThread();
                                cmdReadThread.start();
                            }
                            if(streamReadThread == null || !streamReadThread.isAlive())
                            {
                                streamReadThread = new StreamReadThread();
                                streamReadThread.start();
                            }
                        }
                        
                        LogManager.debug(TAG, "do connect did:"+base_did+" state is "+base_connect);
                    }
                    
                    // The state is posted every cycle, even when unchanged, so the handler
                    // receives a steady Action_Connect report at each check interval.
                    if(handler != null)
                    {
                        P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                        Message msg = new Message();
                        msg.what = action_Response.action_Type;
                        msg.obj = action_Response;
                        handler.sendMessage(msg);
                    }
                    
                    // Interruption from stopThread throws out of this sleep; the empty catch
                    // swallows it and the while condition ends the loop.
                    sleep(m_IpCamManager.getCheckConnectTime());
                }
                catch(Exception e){}
            }
            
            // Leaving the loop closes only a session that is still marked connected; a failed or
            // lost one was already closed or never opened.
            if(base_connect == IpCamManager.DEV_CONNECTED)
            {
                PPCS_APIs.PPCS_Close(sessionId);
            }
            base_connect = IpCamManager.DEV_DISCONNECT;
            if(handler != null)
            {
                P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                Message msg = new Message();
                msg.what = action_Response.action_Type;
                msg.obj = action_Response;
                handler.sendMessage(msg);
            }
            // The handler is dropped so no more messages can be posted from this finished monitor.
            handler = null;
        }
    }
    
    /* Command send thread  */
    class CmdSendThread extends Thread
    {
        /**
         * Cleared by stopThread; interrupt() wakes take() so the thread sees the flag without
         * waiting for another command.
         */
        private boolean running = true;
        
        public CmdSendThread()
        {
            setPriority(Thread.NORM_PRIORITY);
        }
        
        public void stopThread()
        {
            running = false;
            interrupt();
        }
        
        /**
         * Takes commands one at a time from base_Queue_CmdOut, writes each with writeCmd, and
         * posts an Action_CmdOut response carrying the io type and whether the write succeeded.
         * Commands taken while disconnected are reported as failed and are not retried.
         */
        @Override
        public void run()
        {
            // The thread was built without a Runnable, so Thread.run() does nothing here.
            super.run();
            boolean result = false;
            while(running)
            {
                try
                {
                    // Blocks until a command is queued; an interrupt throws, is swallowed below,
                    // and the loop checks running again.
                    CMD_Head cmdHeader = base_Queue_CmdOut.take();
                    if(cmdHeader != null)
                    {
                        result = writeCmd(cmdHeader);
                        if(base_Handler != null)
                        {
                            P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_CmdOut, base_did, 0, cmdHeader.getPPCS_CMD().getIoType(), result, null, null);
                            Message msg = new Message();
                            msg.what = action_Response.action_Type;
                            msg.obj = action_Response;
                            base_Handler.sendMessage(msg);
                        }
                    }
                }catch(Exception e){}
            }
        }
    }
    
    /* Command receive thread  */
    class CmdReadThread extends Thread
    {
        /**
         * Cleared by stopThread; interrupt() is also sent so a blocking wait can end sooner.
         */
        private boolean running = true;
        int[] lenRef = new int[1];
        /**
         * 393216 bytes, that is 384 KiB, reused for every command header and payload read on this
         * thread.
         */
        byte[] readBuf = new byte[393216];
        AVIOCtrlHead ioCtrlHead = new AVIOCtrlHead();
        int[] cmdRef = new int[1];
        Ret_Cmd retCmd = null;
        
        public CmdReadThread()
        {
            setPriority(Thread.NORM_PRIORITY);
        }
        
        public void stopThread()
        {
            running = false;
            interrupt();
        }
        
        /**
         * Reads commands from channel 2 as a 4-byte header followed by a payload of the size the
         * header gives. Each payload is copied into its own array and posted to base_Handler,
         * either as Action_ETC for io type 1536 or as an Action_CmdIn response with a Ret_Cmd for
         * any other type.
         */
        @Override
        public void run()
        {
            while(running)
            {
                try
                {
                    if(base_connect == IpCamManager.DEV_CONNECTED)
                    {
                        // Asks for exactly the 4 header bytes, so the next read starts at the
                        // payload.
                        lenRef[0] = 4;
                        int result = PPCS_APIs.PPCS_Read(sessionId, (byte)2,readBuf,lenRef,-1);
                        
                        if(result == 0 && lenRef[0] > 0)
                        {
                            ioCtrlHead.setData(readBuf);
                            
                            int ioCtrlType = ioCtrlHead.getStreamIOType();
                            // The header's data size becomes the length of the second read, so the
                            // payload is read in one call into the start of readBuf.
                            lenRef[0] = ioCtrlHead.getDataSize();
                            
                            result = PPCS_APIs.PPCS_Read(sessionId, (byte)2,readBuf,lenRef,-1);
                            
                            if(IpCamManager.m_showLog)
                            {
                                int cmdDataLen = lenRef[0];
                                StringBuilder sb = new StringBuilder(cmdDataLen);
                                sb.append(String.format("ppcs cmd recv[0x%s, size:%d, ", Integer.toHexString(ioCtrlType), cmdDataLen));
                                for(int i=0;i<cmdDataLen;i++)
                                {
                                    sb.append(String.format("0x%s ", Integer.toHexString(readBuf[i]&0xFF)));
                                }
                                LogManager.log(TAG, sb.append(" ]").toString());
                            }
                            
                            // The type and payload are packed into one little-endian buffer and
                            // then read back out; the int recovered at position 0 is the same
                            // ioCtrlType, and cmdData becomes a copy of the payload of lenRef[0]
                            // bytes.
                            ByteBuffer cmdBuffer = ByteBuffer.allocate(lenRef[0] + 4);
                            cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            cmdBuffer.putInt(ioCtrlType);
                            cmdBuffer.put(readBuf, 0, lenRef[0]);
                            cmdBuffer.position(0);
                            
                            cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            cmdBuffer.position(0);
                            // A new array is made for each message, so each Ret_Cmd receives its
                            // own array rather than one that the next command overwrites.
                            cmdRef = new int[1];
                            cmdRef[0] = cmdBuffer.getInt();
                            
                            byte[] cmdData = new byte[cmdBuffer.capacity()-4];
                            cmdBuffer.get(cmdData);
                            
                            if(base_Handler != null)
                            {
                                // io type 1536 goes to the handler as Action_ETC with the
                                // "sendHTTPCmd" label; every other type goes as an Action_CmdIn
                                // response.
                                if(cmdRef[0] == 1536)
                                {
                                    P2p_Action_ETC mP2p_ETC = new P2p_Action_ETC(base_did, "sendHTTPCmd", cmdData);
                                    
                                    Message msg = new Message();
                                    msg.what = IpCamManager.Action_ETC;
                                    msg.obj = mP2p_ETC;
                                    base_Handler.sendMessage(msg);
                                }
                                else
                                {
                                    retCmd = new Ret_Cmd(cmdRef, cmdData);
                                    
                                    P2p_Action_Response action_Response = new P2p_Action_Response(IpCamManager.Action_CmdIn, base_did, 0, 0, false, retCmd, null);
                                    Message msg = new Message();
                                    msg.what = action_Response.action_Type;
                                    msg.obj = action_Response;
                                    base_Handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                    else
                    {
                        // While not connected the thread polls the state every 150 ms instead of
                        // reading.
                        sleep(150L);
                    }
                }catch(Exception e)
                {
                    // Exceptions are printed and the loop goes on with the next read.
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads channel 1 as a 4-byte stream header followed by a payload of the size it gives. Type 1
     * payloads, each a 16-byte frame header plus frame data, go either to the MP4 writer while
     * recording or into base_Queue_FrameDataNotDec through buffers locked from the frame pool.
     * Type 2 payloads are copied whole into audioQueue, and any other type is read and thrown away
     * so the next header lines up.
     */
    class StreamReadThread extends Thread
    {
        private boolean running = true;
        int[] lenRef = new int[1];
        int streamType = 0;
        int result = 0;
        byte[] readBuf = new byte[393216];
        AVStreamIOHead streamHead = new AVStreamIOHead();
        /**
         * Pool buffer being filled for the current frame; it is locked by getlockFrame and either
         * handed to the decode queue or released with unLockFrame.
         */
        FrameBuffer _fBuf = null;
        AVFrameHead aVFrameHead = new AVFrameHead();
        FrameHeader _frameHeader = new FrameHeader();
        /**
         * True after a key frame was queued; while set, every following type 1 frame is taken into
         * a locked buffer. It is cleared when the pool runs dry or when a frame goes the key-frame
         * path, so queued runs always restart on a key frame.
         */
        boolean readLockedFrame = false;
        /**
         * Last whole second reported to _iFrameTimer; -1 makes the first frame always report.
         */
        int lastSec = -1;
        
        /**
         * The queue is cleared and the pool reset, so a new reader never starts with frames left
         * from an earlier one.
         */
        public StreamReadThread()
        {
            setPriority(Thread.MAX_PRIORITY);
            base_Queue_FrameDataNotDec.clear();
            base_FramePool.reset();
        }
        
        /**
         * No interrupt is sent: the loop only ends once the current PPCS_Read returns and running
         * is checked again.
         */
        public void stopThread()
        {
            running = false;
            base_Queue_FrameDataNotDec.clear();
        }
        
        @Override
        public void run()
        {
            while(running)
            {
                try
                {
                    if(base_connect == IpCamManager.DEV_CONNECTED)
                    {
                        lenRef[0] = 4;
                        result = PPCS_APIs.PPCS_Read(sessionId, (byte)1, readBuf, lenRef, -1);
                        
                        if(result == 0 && lenRef[0] > 0)
                        {
                            streamHead.setData(readBuf);
                            
                            streamType = streamHead.getStreamIOType();
                            int dataSize = streamHead.getDataSize(); 
                            lenRef[0] = dataSize;
                            
                            // Worked example of the discard loop: with dataSize 400000 and a
                            // 393216-byte buffer, the first read takes 393216 bytes, dataSize
                            // drops to 6784 and lenRef becomes 6784; the second read takes the
                            // rest, dataSize goes negative and the loop ends.
                            if(dataSize > readBuf.length)
                            {
                                lenRef[0] = readBuf.length;
                                
                                /* Too large for the buffer: read and discard it in chunks */
                                while(dataSize > 0)
                                {
                                    result = PPCS_APIs.PPCS_Read(sessionId, (byte)1, readBuf,lenRef,-1);
                                    
                                    dataSize -= readBuf.length;
                                    lenRef[0] = (dataSize > readBuf.length) ? readBuf.length : dataSize;
                                }
                            }
                            else
                            {
                                if(streamType == 1)
                                {
                                    // The locked path is used only after a key frame was queued
                                    // and never while recording, since recording frames go to the
                                    // MP4 writer instead.
                                    if(readLockedFrame && !recording)
                                    {
                                        _fBuf = getlockFrame();
                                        
                                        if(_fBuf == null)
                                        {
                                            // The pool has no free buffer, so every locked buffer
                                            // is released; with _fBuf null the frame then goes the
                                            // key-frame path below, which drops non-key frames
                                            // until the next key frame.
                                            unLockAllFrame();
                                        }
                                    }
                                    else
                                    {
                                        _fBuf = null;
                                    }
                                    
                                    if(_fBuf != null)
                                    {
                                        // lenRef still holds the payload size from the stream
                                        // header, so this one read takes the frame header and data
                                        // together.
                                        result = PPCS_APIs.PPCS_Read(sessionId, (byte)1,readBuf,lenRef,-1);
                                        
                                        if(result == 0 && lenRef[0] > 0)
                                        {
                                            aVFrameHead.setData(readBuf);
                                            long frameLen = aVFrameHead.getDataSize();
                                            
                                            // The frame is kept only if its declared size fits
                                            // both in what was read after the 16-byte frame header
                                            // and in the pool buffer; otherwise the buffer is
                                            // released and the frame dropped.
                                            if(frameLen >= 0 && frameLen <= lenRef[0] - 16 && frameLen <= _fBuf.data.length)
                                            {
                                                _fBuf.header.setFromAvFrameHead(aVFrameHead);
                                                _fBuf.frameNo = 1;
                                                _fBuf.dataLength = (int)aVFrameHead.getDataSize();
                                                System.arraycopy(readBuf, 16, _fBuf.data, 0, _fBuf.dataLength);
                                                
                                                // Unlike the key-frame path, this offer does not
                                                // wait, so it returns at once when the queue is
                                                // full.
                                                base_Queue_FrameDataNotDec.offer(_fBuf);
                                                
                                                countFPS(aVFrameHead.getDataSize());
                                                
                                                LogManager.debug(TAG, "read video did:"+base_did+" size:"+_fBuf.dataLength+" data:["+_fBuf.data+"]");
                                            }
                                            else
                                            {
                                                unLockFrame(_fBuf);
                                            }
                                        }
                                        else
                                        {
                                            unLockFrame(_fBuf);
                                        }
                                    }
                                    else
                                    {
                                        // Cleared here so that after any break in the locked run,
                                        // only a key frame can restart queued delivery.
                                        readLockedFrame = false;
                                        
                                        result = PPCS_APIs.PPCS_Read(sessionId, (byte)1,readBuf,lenRef,-1);
                                        
                                        if(result == 0 && lenRef[0] > 0)
                                        {
                                            aVFrameHead.setData(readBuf);
                                            _frameHeader.setFromAvFrameHead(aVFrameHead);
                                            
                                            /* While recording, video frames go only to the MP4 writer and never to the decode queue */
                                            if(recording)
                                            {
                                                int frameLen = (int)aVFrameHead.getDataSize();
                                                // Only frames with codec id 78 or 3, arriving after
                                                // m_isStartRec is set and whose size fits in the
                                                // bytes read, are written to the file.
                                                if(m_isStartRec && (_frameHeader.codecId == 78 || _frameHeader.codecId == 3) && frameLen >= 0 && frameLen <= lenRef[0] - 16)
                                                {
                                                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(frameLen);
                                                    byteBuffer.put(readBuf, 16, frameLen);
                                                    
                                                    /* The file opens on a key frame */
                                                    if(!m_isMP4Create && _frameHeader.keyFrame && MP4.mp4WriteInit(m_RecFile, byteBuffer, frameLen, 20, base_FrameWidth, base_FrameHeight) == 0)
                                                    {
                                                        m_isMP4Create = true;
                                                    }
                                                    
                                                    if(m_isMP4Create)
                                                    {
                                                        // Each frame is written with the current measured
                                                        // frame rate.
                                                        MP4.mp4WriteData(byteBuffer, frameLen, (int)getFPS());
                                                    }
                                                }
                                            }
                                            else if(_frameHeader.keyFrame)
                                            {
                                                _fBuf = getlockFrame();
                                                
                                                if(_fBuf != null)
                                                {
                                                    long frameLen = aVFrameHead.getDataSize();
                                                    if(frameLen >= 0 && frameLen <= lenRef[0] - 16 && frameLen <= _fBuf.data.length)
                                                    {
                                                        _fBuf.header.setFromAvFrameHead(aVFrameHead);
                                                        _fBuf.frameNo = 1;
                                                        _fBuf.dataLength = (int)aVFrameHead.getDataSize();
                                                        System.arraycopy(readBuf, 16, _fBuf.data, 0, _fBuf.dataLength);
                                                        
                                                        // The offer waits up to 30 ms for space; success
                                                        // switches on the locked path for the next frames,
                                                        // and on failure the buffer is returned to the pool.
                                                        readLockedFrame = base_Queue_FrameDataNotDec.offer(_fBuf,30,TimeUnit.MILLISECONDS);
                                                        if(!readLockedFrame) unLockFrame(_fBuf);
                                                    }
                                                    else
                                                    {
                                                        unLockFrame(_fBuf);
                                                    }
                                                }
                                            }
                                        }
                                        
                                        // The frame is counted toward the rate whether or not it
                                        // was queued or written.
                                        countFPS(aVFrameHead.getDataSize());
                                    }
                                    
                                    /* The frame's time stamp is in ms; the frame timer gets each new second */
                                    int sec = (int)(aVFrameHead.getTimeStamp() / 1000);
                                    // Example: frames stamped 1999 ms and 2000 ms give seconds 1
                                    // and 2, so the timer fires again only when the 2000 ms frame
                                    // arrives.
                                    if(sec != lastSec)
                                    {
                                        lastSec = sec;
                                        if(_iFrameTimer != null) _iFrameTimer.frameTimer(sec);
                                    }
                                }
                                else
                                {
                                    if(streamType == 2)
                                    {
                                        // The whole payload, frame header included, is copied into
                                        // a fresh array of exactly lenRef[0] bytes, because
                                        // readBuf is reused on the next read.
                                        result = PPCS_APIs.PPCS_Read(sessionId, (byte)1,readBuf,lenRef,-1);
                                        
                                        byte[] audioBuf = new byte[lenRef[0]];
                                        System.arraycopy(readBuf, 0, audioBuf, 0, lenRef[0]);
                                        // offer() drops this audio when audioQueue already holds 5
                                        // buffers.
                                        audioQueue.offer(audioBuf);
                                        
                                        LogManager.debug(TAG, "read audio did:"+base_did+" size:"+lenRef[0]+" data:["+audioBuf+"]");
                                    }
                                    else
                                    {
                                        // Payloads of other types are read only to consume them,
                                        // keeping the next 4-byte read aligned on a stream header.
                                        result = PPCS_APIs.PPCS_Read(sessionId, (byte)1,readBuf,lenRef,-1);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Polls the connection state every 100 ms while not connected.
                        sleep(100L);
                    }
                }catch(Exception e){}
            }
        }
    }
    
    /**
     * run() first writes command io type 2's counterpart, io type 1, with a 4-byte payload whose
     * first byte is the io mode, and then decodes in a loop through baseDecFrameData, or through
     * baseDecMediaDec(true) while m_isMediaDec is set. stopThread queues the same payload with io
     * type 2 and ends recording.
     */
    class DecodeThread extends Thread
    {
        private boolean running = true;
        
        /**
         * Both frame queues, the frame pool and the decode and video counters are reset, so
         * decoding starts from empty state.
         */
        public DecodeThread()
        {
            setPriority(Thread.NORM_PRIORITY);
            base_Queue_FrameDataDec.clear();
            base_Queue_FrameDataNotDec.clear();
            base_FramePool.reset();
            clearDecCount();
            cleanVideoCount();
        }
        
        public void stopThread()
        {
            running = false;
            
            // When the media decoder is in use it is told to stop with a false argument before the
            // stop command is queued.
            if(m_isMediaDec)
            {
                baseDecMediaDec(false);
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Payload example: with ioMode 1 the four bytes are 01 00 00 00.
            byteBuffer.put((byte)getIoMode());
            byteBuffer.put((byte)0);
            byteBuffer.put((byte)0);
            byteBuffer.put((byte)0);
            byteBuffer.position(0);
            
            CMD_Head pCMD = new CMD_Head(base_did, new PPCS_CMD(2, byteBuffer));
            // sendCmd is used here rather than writeCmd, so the stop command goes through the
            // command queue and its result is posted as Action_CmdOut.
            sendCmd(pCMD);
            stopRec();
        }
        
        @Override
        public void run()
        {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte)getIoMode());
            byteBuffer.put((byte)0);
            byteBuffer.put((byte)0);
            byteBuffer.put((byte)0);
            byteBuffer.position(0);
            
            CMD_Head pCMD = new CMD_Head(base_did, new PPCS_CMD(1, byteBuffer));
            // Written directly rather than queued, so the start command goes out before decoding
            // begins; if the session is not connected, writeCmd returns false and the command is
            // not resent.
            writeCmd(pCMD);
            while(running)
            {
                // m_isMediaDec is checked on every pass, so the loop switches between the two
                // decoders when the flag changes while running.
                if(!m_isMediaDec)
                {
                    try
                    {
                        baseDecFrameData();
                    }catch(Exception e){}
                }
                else
                {
                    if(m_isMediaDec)
                    {
                        try
                        {
                            baseDecMediaDec(true);
                        }
                        catch(Exception e){}
                    }
                }
            }
        }
    }
    
    /**
     * Sends the audio start command, io type 3 with an empty payload, when it runs and the stop
     * command, io type 4, when stopped. In between it plays each audioQueue buffer through
     * base_AudioTrack, writing codec 1279 payloads as they are and decoding codec 1280 and 1281
     * payloads with AudioCodec first, and copies the played audio into EchoTool's queue when
     * base_isAEC is set.
     */
    class AudioListenThread extends Thread
    {
        private boolean running = true;
        /**
         * Sample rate in Hz used to create the playback track.
         */
        private final int sampleRate = 8000;
        private int minBufSize;
        private AVFrameHead frameHead = null;
        
        public AudioListenThread()
        {
            setPriority(Thread.NORM_PRIORITY);
            
            // EchoTool is switched on when base_isAEC is set, so played audio can be fed to it
            // below.
            if(base_isAEC)
            {
                EchoTool.state(1);
            }
            // The queue is cleared so audio received before listening started is not played.
            audioQueue.clear();
            frameHead = new AVFrameHead();
        }
        
        public void stopThread()
        {
            running = false;
            if(base_isAEC)
            {
            }
            
            ByteBuffer byteBuffer = ByteBuffer.allocate(0);
            CMD_Head pCMD = new CMD_Head(base_did, new PPCS_CMD(4, byteBuffer));
            sendCmd(pCMD);
        }
        
        @Override
        public void run()
        {
            // With channelCnt 0 and bitsPerSample 1 the track is created mono and 16-bit at 8000
            // Hz. If base_InitAudio is already set, the existing base_AudioTrack is kept and used.
            initAudioTrack(sampleRate,0,1);
            
            ByteBuffer byteBuffer = ByteBuffer.allocate(0);
            CMD_Head pCMD = new CMD_Head(base_did, new PPCS_CMD(3, byteBuffer));
            writeCmd(pCMD);
            
            byte[] buf;
            while(running)
            {
                try
                {
                    // poll() returns null at once when the queue is empty, and the loop simply
                    // tries again.
                    buf = audioQueue.poll();
                    if(buf != null)
                    {
                        // Each queued buffer begins with the 16-byte frame header written by the
                        // device, followed by the encoded or raw audio.
                        frameHead.setData(buf);
                        
                        int dataSize = (int)frameHead.getDataSize();
                        
                        // Buffers whose declared size is 16 bytes or less are skipped.
                        if(dataSize > 16)
                        {
                            if(base_AudioTrack != null)
                            {
                                // The payload length is taken from the buffer actually received,
                                // minus the 16-byte frame header.
                                int payloadSize = buf.length - 16;
                                
                                switch (frameHead.getCodecID())
                                {
                                    // Codec 1279 payloads are written to the track from offset 16
                                    // as they are; the EchoTool copy is given the whole buffer
                                    // with the payload length.
                                    case 1279:
                                    {
                                        base_AudioTrack.write(buf, 16, payloadSize);
                                        if(base_isAEC)
                                            EchoTool.addqueue(buf, payloadSize);
                                        
                                        break;
                                    }
                                    case 1280: 
                                        
                                    case 1281: 
                                    {
                                        // The declared size must fit in the received payload, or
                                        // the frame is dropped rather than read past the buffer.
                                        if(dataSize > payloadSize)
                                            break;
                                        
                                        ByteBuffer inBuffer = ByteBuffer.allocateDirect(dataSize);
                                        // The output buffer is twice the input; for example, 160
                                        // encoded bytes get 320 bytes of room for the decoded
                                        // samples.
                                        ByteBuffer outBuffer = ByteBuffer.allocateDirect(dataSize << 1);
                                        
                                        inBuffer.put(buf,16,dataSize);
                                        inBuffer.rewind();
                                        int size = AudioCodec.decode(frameHead.getCodecID(), inBuffer, outBuffer);
                                        
                                        outBuffer.rewind();
                                        // Only the size bytes that AudioCodec.decode reports are
                                        // written to the track.
                                        base_AudioTrack.write(bufferToArray(outBuffer), 0, size);
                                        
                                        if(base_isAEC)
                                            EchoTool.addqueue(bufferToArray(outBuffer), size);
                                        
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        }
        
        /**
         * Creates the shared base_AudioTrack once: base_InitAudio makes later calls return false
         * and keep the existing track. channelCnt 1 selects CHANNEL_OUT_STEREO and any other value
         * CHANNEL_OUT_MONO; bitsPerSample 1 selects 16-bit PCM and any other value 8-bit. It
         * returns false without a track when the minimum buffer size is an error code or the
         * constructor rejects the arguments.
         */
        private synchronized boolean initAudioTrack(int samplesPerSec, int channelCnt, int bitsPerSample)
        {
            if(base_InitAudio)
            {
                return false;
            }
            
            int nChannerConfig = (channelCnt == 1) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int nAudioFormat = (bitsPerSample == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT; 
            
            minBufSize = AudioTrack.getMinBufferSize(samplesPerSec, nChannerConfig, nAudioFormat);
            if(minBufSize == AudioTrack.ERROR_BAD_VALUE ||minBufSize == AudioTrack.ERROR) 
            {
                return false;
            }
            
            try
            {
                base_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                    samplesPerSec,
                                                    nChannerConfig,
                                                    nAudioFormat,
                                                    minBufSize,
                                                    AudioTrack.MODE_STREAM);
            }
            catch(IllegalArgumentException e1)
            {
                e1.printStackTrace();
                return false;
            }
            
            // Playback is started before any write, since stream-mode tracks only sound once
            // play() has been called.
            base_AudioTrack.setStereoVolume(1.0F, 1.0F);
            base_AudioTrack.play();
            
            base_InitAudio = true;
            return true;
        }
    }
    
    /**
     * Captures 8000 Hz mono 16-bit audio and sends it on channel 3 after sending io type 5, and
     * sends io type 6 when stopped. Without base_isG711 each 640-byte read is sent as one codec
     * 1279 frame. With base_isG711, two 320-byte reads are joined into 640 bytes, split again and
     * each half encoded with g711_encode into 160 bytes, then sent as two codec 1280 frames. When
     * base_isAEC is set, the samples pass through EchoTool.work first.
     */
    class AudioRecordThread extends Thread
    {
        private boolean running = true;
        final int sampleRate = 8000;
        /**
         * 640 bytes are 320 16-bit samples, which is 40 ms at 8000 Hz.
         */
        final int frameSize = 640;
        final int halfFrameSize = 320;
        byte[] pcmFrame;
        byte[] echoOutput;
        byte[] pcmPair;
        byte[] pcmHalfA;
        byte[] pcmHalfB;
        byte[] g711HalfA;
        byte[] g711HalfB;
        /**
         * Bytes still missing from pcmPair in the G711 path; it counts down from 640 by each
         * 320-byte read and is reset once a pair is complete.
         */
        int pendingBytes = 640;
        /**
         * Output arguments for PPCS_Check_Buffer; only pendingLen is looked at.
         */
        int[] pendingOut = new int[1];
        int[] pendingLen = new int[1];
        /**
         * Separate from the outer sendBuf, so audio packets are built without taking the writeCmd
         * lock.
         */
        byte[] sendBuf = new byte[2048];
        AudioRecord audioRecord = null;
        
        
        public AudioRecordThread()
        {
            setPriority(Thread.MAX_PRIORITY);
            int minBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            
            // The recorder comes from the AudioRecordManager singleton, and stopThread releases it
            // through the same manager.
            audioRecord = AudioRecordManager.getInstance().getAudioRecord(sampleRate,minBufSize);
            
            // EchoTool is switched on and begun at 8000 Hz before any captured frame reaches
            // EchoTool.work.
            if(base_isAEC)
            {
                EchoTool.state(1);
                EchoTool.begin(sampleRate, 1);
            }
        }
        
        /**
         * The stop command is queued through sendCmd. Setting audioRecord to null makes any
         * further pass of the loop sleep 100 ms until it sees running cleared.
         */
        public void stopThread()
        {
            running = false;
            ByteBuffer mCmdBuffer = ByteBuffer.allocate(0);
            CMD_Head pCMD = new CMD_Head(base_did, new PPCS_CMD(6, mCmdBuffer));
            sendCmd(pCMD);
            
            AudioRecordManager.getInstance().uninitAudioRecord();
            audioRecord = null;
            if(base_isAEC)
                EchoTool.end();
        }
        
        @Override
        public void run()
        {
            ByteBuffer mCmdBuffer = ByteBuffer.allocate(0);
            CMD_Head pCMD = new CMD_Head(base_did, new PPCS_CMD(5, mCmdBuffer));
            // Written directly, so the start command goes out before the first audio packet; it is
            // not resent if the session was not connected.
            writeCmd(pCMD);
            
            // The non-G711 path reads whole 640-byte frames; the G711 path reads 320-byte halves
            // and needs the pair and encode buffers as well.
            if(!base_isG711)
            {
                pcmFrame = new byte[frameSize];
                echoOutput = new byte[frameSize];
            }
            else if(base_isG711)
            {
                pcmFrame = new byte[frameSize/2];
                echoOutput = new byte[frameSize];
                pcmPair = new byte[frameSize];
                pcmHalfA = new byte[frameSize/2];
                pcmHalfB = new byte[frameSize/2];
                g711HalfA = new byte[frameSize/4];
                g711HalfB = new byte[frameSize/4];
            }
            
            int ret = 0;
            
            while(running)
            {
                try
                {
                    if(audioRecord !=null)
                    {
                        if(!base_isG711)
                        {
                            ret = audioRecord.read(pcmFrame, 0, frameSize);
                        }
                        else if(base_isG711)
                        {
                            ret = audioRecord.read(pcmFrame, 0, frameSize/2);
                        }
                        
                        // Only a read that filled the whole 640 bytes is sent; shorter reads fall
                        // through to the 100 ms sleep.
                        if(!base_isG711 && ret == frameSize)
                        {
                            if(base_isAEC)
                            {
                                // A result of -1 from EchoTool.work skips this frame, and nothing
                                // is sent for it.
                                int count = EchoTool.work(pcmFrame, echoOutput, pcmFrame.length);
                                if(count != -1)
                                {
                                    // The frame is written when PPCS_Check_Buffer returns 0, or
                                    // when it reports more than 2 MiB (2097152 bytes) pending.
                                    ret = PPCS_APIs.PPCS_Check_Buffer(sessionId, (byte)3, pendingLen, pendingOut);
                                    if(ret == 0 || pendingLen[0] > 1024 * 1024 * 2)
                                    {
                                        int dataSize = echoOutput.length;
                                        
                                        /* Add stream header and frame header */
                                        byte[] streamHead = AVStreamIOHead.newHead(dataSize + 16, 2);
                                        // The frame header carries codec 1279, the data size, 2,
                                        // and the current time in milliseconds truncated to an
                                        // int.
                                        byte[] frameHead = AVFrameHead.newHead(1279,dataSize,2,(int)System.currentTimeMillis());
                                        
                                        // The packet is laid out as stream header, then frame
                                        // header, then samples, and index ends up as the total
                                        // length passed to PPCS_Write.
                                        int index = 0;
                                        System.arraycopy(streamHead, 0, sendBuf, index, streamHead.length);
                                        index += streamHead.length;
                                        System.arraycopy(frameHead, 0, sendBuf, index, frameHead.length);
                                        index += frameHead.length;
                                        System.arraycopy(echoOutput, 0, sendBuf, index, echoOutput.length);
                                        index += echoOutput.length;
                                        
                                        PPCS_APIs.PPCS_Write(sessionId,(byte)3,sendBuf,index);
                                    }
                                }
                            }
                            else
                            {
                                if(!base_isAEC)
                                {
                                    ret = PPCS_APIs.PPCS_Check_Buffer(sessionId, (byte)3, pendingLen, pendingOut);
                                    if(ret == 0 || pendingLen[0]>(1024 * 1024 * 2))
                                    {
                                        int dataSize = pcmFrame.length;
                                        
                                        /* Add stream header and frame header */
                                        byte[] streamHead = AVStreamIOHead.newHead(dataSize + 16, 2);
                                        byte[] frameHead = AVFrameHead.newHead(1279,dataSize,2,(int)System.currentTimeMillis());
                                        
                                        int index = 0;
                                        System.arraycopy(streamHead, 0, sendBuf, index, streamHead.length);
                                        index += streamHead.length;
                                        System.arraycopy(frameHead, 0, sendBuf, index, frameHead.length);
                                        index += frameHead.length;
                                        System.arraycopy(pcmFrame, 0, sendBuf, index, pcmFrame.length);
                                        index += pcmFrame.length;
                                        
                                        PPCS_APIs.PPCS_Write(sessionId,(byte)3,sendBuf,index);
                                    }
                                }
                            }
                        }
                        else if(base_isG711 && ret == frameSize/2)
                        {
                            // Example: pendingBytes starts at 640; the first 320-byte read leaves
                            // 320, fills the first half of pcmPair and loops; the second leaves 0,
                            // fills the second half, resets the count to 640 and sends the pair.
                            pendingBytes -= ret;
                            if(pendingBytes > 0)
                            {
                                System.arraycopy(pcmFrame, 0, pcmPair, 0, pcmFrame.length);
                                continue;
                            }
                            else if(pendingBytes == 0)
                            {
                                pendingBytes = frameSize;
                                System.arraycopy(pcmFrame, 0, pcmPair, frameSize/2, pcmFrame.length);
                                
                                if(base_isAEC)
                                {
                                    int count = EchoTool.work(pcmPair, echoOutput, pcmPair.length);
                                    if(count != -1)
                                    {
                                        System.arraycopy(echoOutput, 0, pcmHalfA, 0, frameSize/2);
                                        System.arraycopy(echoOutput, frameSize/2, pcmHalfB, 0, frameSize/2);
                                        // Each 320-byte half, that is 160 samples, encodes into
                                        // the 160-byte g711 buffer, one byte per sample.
                                        EncG726.g711_encode(g711HalfA, pcmHalfA, pcmHalfA.length, 0);
                                        EncG726.g711_encode(g711HalfB, pcmHalfB, pcmHalfB.length, 0);
                                    }
                                }
                                else
                                {
                                    if(!base_isAEC)
                                    {
                                        System.arraycopy(pcmPair, 0, pcmHalfA, 0, frameSize/2);
                                        System.arraycopy(pcmPair, frameSize/2, pcmHalfB, 0, frameSize/2);
                                        EncG726.g711_encode(g711HalfA, pcmHalfA, pcmHalfA.length, 0);
                                        EncG726.g711_encode(g711HalfB, pcmHalfB, pcmHalfB.length, 0);
                                    }
                                }
                                
                                // Each encoded half goes through its own buffer check and
                                // PPCS_Write as a separate codec 1280 frame of 160 bytes.
                                ret = PPCS_APIs.PPCS_Check_Buffer(sessionId, (byte)3, pendingLen, pendingOut);
                                if(ret == 0 || pendingLen[0] > 1024 * 1024 * 2)
                                {
                                    int dataSize = g711HalfA.length;
                                    
                                    /* Add stream header and frame header */
                                    byte[] streamHead = AVStreamIOHead.newHead(dataSize + 16, 2);
                                    byte[] frameHead = AVFrameHead.newHead(1280,dataSize,2,(int)System.currentTimeMillis());
                                    
                                    int index = 0;
                                    System.arraycopy(streamHead, 0, sendBuf, index, streamHead.length);
                                    index += streamHead.length;
                                    System.arraycopy(frameHead, 0, sendBuf, index, frameHead.length);
                                    index += frameHead.length;
                                    System.arraycopy(g711HalfA, 0, sendBuf, index, g711HalfA.length);
                                    index += g711HalfA.length;
                                    
                                    PPCS_APIs.PPCS_Write(sessionId,(byte)3,sendBuf,index);
                                }
                                
                                ret = PPCS_APIs.PPCS_Check_Buffer(sessionId, (byte)3, pendingLen, pendingOut);
                                if(ret == 0 || pendingLen[0]>(1024 * 1024 * 2))
                                {
                                    int dataSize = g711HalfB.length;
                                    
                                    /* Add stream header and frame header */
                                    byte[] streamHead = AVStreamIOHead.newHead(dataSize + 16, 2);
                                    byte[] frameHead = AVFrameHead.newHead(1280,dataSize,2,(int)System.currentTimeMillis());
                                    
                                    int index = 0;
                                    System.arraycopy(streamHead, 0, sendBuf, index, streamHead.length);
                                    index += streamHead.length;
                                    System.arraycopy(frameHead, 0, sendBuf, index, frameHead.length);
                                    index += frameHead.length;
                                    System.arraycopy(g711HalfB, 0, sendBuf, index, g711HalfB.length);
                                    index += g711HalfB.length;
                                    
                                    PPCS_APIs.PPCS_Write(sessionId,(byte)3,sendBuf,index);
                                }
                                // The pair is complete and sent, so the loop goes straight to the
                                // next read without the sleep below.
                                continue;
                            }
                        }
                        else
                        {
                            // A read shorter than expected, or one that failed, waits 100 ms
                            // before trying again.
                            sleep(100);
                        }
                        
                    }
                    else
                    {
                        // No recorder is available, so the loop waits 100 ms instead of reading.
                        sleep(100);
                    }
                    
                }catch(Exception e)
                {
                }
            }
        }
    }
    
    /**
     * Decodes queued frames through baseDecFrameData without sending any start or stop command to
     * the device. The loop ends when stopped or as soon as m_isMediaDec becomes true, and
     * stopThread also ends recording.
     */
    class FrameDecodeThread extends Thread
    {
        private boolean running = true;
        public FrameDecodeThread()
        {
            setPriority(Thread.NORM_PRIORITY);
            // Both frame queues and the pool are reset, so decoding starts from empty state.
            base_Queue_FrameDataDec.clear();
            base_Queue_FrameDataNotDec.clear();
            base_FramePool.reset();
        }
        
        public void stopThread()
        {
            running = false;
            stopRec();
        }
        
        @Override
        public void run()
        {
            while(running && !m_isMediaDec)
            {
                try
                {
                    baseDecFrameData();
                }
                catch(Exception e) {}
            }
        }
    }
    
    /**
     * Plays audioQueue like AudioListenThread but sends no start or stop command. Decoded codec
     * 1280 and 1281 audio is not copied into EchoTool, while raw codec 1279 audio is copied when
     * base_isAEC is set.
     */
    class AudioPlaybackThread extends Thread
    {
        private boolean running = true;
        private final int sampleRate = 8000;
        private AVFrameHead frameHead = null;
        
        public AudioPlaybackThread()
        {
            setPriority(Thread.NORM_PRIORITY);
            // Clearing the queue drops audio that arrived before playback was enabled.
            audioQueue.clear();
            frameHead = new AVFrameHead();
        }
        
        /**
         * No interrupt is needed, since the loop polls without blocking and sees the flag on its
         * next pass.
         */
        public void stopThread()
        {
            running = false;
        }
        
        @Override
        public void run()
        {
            // The same arguments as the listen thread give a mono 16-bit track at 8000 Hz, and an
            // already-created shared track is reused.
            initAudioTrack(sampleRate,0,1);
            
            byte[] buf;
            while(running)
            {
                try
                {
                    buf = audioQueue.poll();
                    if(buf != null)
                    {
                        frameHead.setData(buf);
                        
                        int dataSize = (int)frameHead.getDataSize();
                        
                        if(dataSize > 16)
                        {
                            if(base_AudioTrack != null)
                            {
                                int payloadSize = buf.length - 16;
                                
                                switch (frameHead.getCodecID())
                                {
                                    case 1279:
                                    {
                                        base_AudioTrack.write(buf, 16, payloadSize);
                                        if(base_isAEC)
                                            EchoTool.addqueue(buf, payloadSize);
                                        
                                        break;
                                    }
                                    case 1280:
                                    case 1281:
                                    {
                                        // Frames whose declared size is larger than the received
                                        // payload are dropped.
                                        if(dataSize > payloadSize)
                                            break;
                                        
                                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(dataSize);
                                        ByteBuffer outBuffer = ByteBuffer.allocateDirect(dataSize << 1);
                                        
                                        byteBuffer.put(buf,16,dataSize);
                                        byteBuffer.rewind();
                                        int size = AudioCodec.decode(frameHead.getCodecID(), byteBuffer, outBuffer);
                                        
                                        outBuffer.rewind();
                                        // Only the size bytes reported by the decoder are written
                                        // to the track.
                                        base_AudioTrack.write(bufferToArray(outBuffer), 0, size);
                                        
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        }
        
        /**
         * Creates the shared base_AudioTrack once: base_InitAudio makes later calls return false
         * and keep the existing track. channelCnt 1 selects stereo and any other value mono, and
         * bitsPerSample 1 selects 16-bit and any other value 8-bit. It returns false without a
         * track when the minimum buffer size is an error code or the constructor throws
         * IllegalArgumentException.
         */
        private synchronized boolean initAudioTrack(int samplesPerSec, int channelCnt, int bitsPerSample)
        {
            if(base_InitAudio)
            {
                return false;
            }
            
            int nChannerConfig = (channelCnt == 1) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int nAudioFormat = (bitsPerSample == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT; 
            
            int minBufSize = AudioTrack.getMinBufferSize(samplesPerSec, nChannerConfig, nAudioFormat);
            
            if(minBufSize == AudioTrack.ERROR_BAD_VALUE ||minBufSize == AudioTrack.ERROR) 
            {
                return false;
            }
            
            try
            {
                base_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                    samplesPerSec,
                                                    nChannerConfig,
                                                    nAudioFormat,
                                                    minBufSize,
                                                    AudioTrack.MODE_STREAM);
            }
            catch(IllegalArgumentException e1)
            {
                e1.printStackTrace();
                return false;
            }
            
            // Full volume on both channels, and play() before the first write so streamed data is
            // heard.
            base_AudioTrack.setStereoVolume(1.0F, 1.0F);
            base_AudioTrack.play();
            
            base_InitAudio = true;
            return true;
        }
    }
}
