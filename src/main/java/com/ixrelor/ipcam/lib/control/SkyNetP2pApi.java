/*
 * Runs one camera session over the SkyNetAPI peer-to-peer library. ConnectThread opens the
 * session, logs in, keeps checking the session and posts each state to the handler as an
 * Action_Connect message. Once the session is up, SendCmdThread drains the base class's outgoing
 * command queue and the speak queue. ReadDataThread splits each read by stream type: video frames
 * go to the decode queue or an MP4 file, audio frames go to audioInQueue, and control replies go
 * to the handler. The decode, audio, speak and playback threads are started and stopped on demand
 * through the set...Thread methods, and the live-view ones send a start command when they run.
 * None of the workers is joined: each stops when its running flag is cleared.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrevio.util.AudioCodec;
import com.encoder.util.EncG726;
import com.encoder.util.MP4;
import com.ihome.ihomecare.echoutil.EchoTool;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.selnovo.iot.SkyNetAPI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SkyNetP2pApi extends Base_P2P_Api {
    /**
     * Process-wide guard shared by all instances, so SkyNetAPI.init runs only once until
     * deInitSkyNet clears the flag.
     */
    private static boolean sdkInitialized = false;
    /**
     * Session id returned by SkyNetAPI.connect. It is -1 until a login reply other than -4
     * arrives, and after a disconnect it keeps its last value.
     */
    private int handle = -1;
    /**
     * Shared by writeCmd and sendCmdToHandle. Both are synchronized on this instance, so only one
     * command is assembled in it at a time.
     */
    private byte ioBuffer[] = new byte[4096];
    private ConnectThread connectThread = null;
    private SendCmdThread sendCmdThread = null;
    private ReadDataThread readDataThread = null;
    private DecVideoThread decVideoThread = null;
    private ReadAudioThread readAudioThread = null;
    /**
     * Audio frames from ReadDataThread, each holding the frame head and payload but not the 4-byte
     * stream head. With capacity 5, offer drops new frames when the queue is full. ReadAudioThread
     * and PlaybackAudioThread both poll this same queue.
     */
    private ArrayBlockingQueue<byte[]> audioInQueue = new ArrayBlockingQueue<>(5);
    private SpeakThread speakThread = null;
    /**
     * Finished talk packets that SpeakThread builds when echo cancelling is off; SendCmdThread
     * writes them on channel 0. With capacity 10, a full queue makes SpeakThread drop the packet
     * and log it.
     */
    protected ArrayBlockingQueue<byte[]> speakQueue = new ArrayBlockingQueue<>(10);
    private PlaybackThread playbackThread = null;
    private PlaybackAudioThread playbackAudioThread = null;
    private String recordPath;
    /**
     * Set while recording. ReadDataThread then sends video to the MP4 writer instead of the decode
     * queue and does not sleep after an empty read. The audio threads also stop playing decoded
     * 1280/1281 audio while it is set.
     */
    private boolean recording = false;

    /********************************************************
     *
     *  功能：初始化
     *
     ********************************************************/
    public SkyNetP2pApi(String did,String pwd,Handler handler) {
        super(did,pwd,handler);
        // The SDK is brought up before ConnectThread can call SkyNetAPI.connect. The value
        // returned by getVer is not kept.
        initSkyNet();

        SkyNetAPI.getVer();

        if((connectThread==null)||(!connectThread.isAlive())) {
            connectThread = new ConnectThread(base_Handler);
            connectThread.start();
        }
    }

    /**
     * Returns the result of SkyNetAPI.init on the first call and 0 on later calls until
     * deInitSkyNet. The flag is set before init runs, so a failed init is not retried by a later
     * call.
     */
    public static int initSkyNet() {
        int iRet=0;
        if(!sdkInitialized) {
            sdkInitialized = true;
            iRet = SkyNetAPI.init();
        }
        return iRet;
    }

    /**
     * Returns the result of SkyNetAPI.deInit only when init had been run; otherwise it returns 0
     * and does nothing.
     */
    public static int deInitSkyNet() {
        int iRet=0;
        if(sdkInitialized) {
            sdkInitialized = false;
            iRet = SkyNetAPI.deInit();
        }
        return iRet;
    }

    @Override
    public void connect() {
        // A missing or dead ConnectThread is replaced, and the new thread reports states as it
        // goes. If the thread is alive and the state is logged in, state 2 is posted at once so
        // the caller need not wait for the next check period. In any other state nothing is posted
        // here.
        if((connectThread==null)||(!connectThread.isAlive())) {
            connectThread = new ConnectThread(base_Handler);
            connectThread.start();
        }
        else {
            // 2: logged in
            if(base_connect ==IpCamManager.DEV_CONNECTED) {
                P2p_Action_Response data = new P2p_Action_Response(IpCamManager.Action_Connect,base_did, base_connect, 0, false, null,null);
                Message msg = new Message();
                msg.what = data.action_Type;
                msg.obj = data;
                base_Handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void disConnect() {
        // In any state other than 2, an Action_DisConnect response is posted at once. In state 2,
        // the only report is the state 0 that ConnectThread posts as it exits after closing the
        // session.
        if(base_connect !=IpCamManager.DEV_CONNECTED) {
            P2p_Action_Response data = new P2p_Action_Response(IpCamManager.Action_DisConnect,base_did, 0, 0, false, null, null);
            Message msg = new Message();
            msg.what = data.action_Type;
            msg.obj = data;
            base_Handler.sendMessage(msg);
        }

        // requestStop only clears the flag and interrupts the sleep. The thread closes the session
        // and reports later, after this method has returned.
        if(connectThread!=null) {
            connectThread.requestStop();
            connectThread = null;
        }
    }

    public int  checkConnection() {
        // ConnectThread treats any result other than 1 from this check as a lost session.
        int iRet = SkyNetAPI.check(handle);
        LogManager.error("SKYNET_P2P_API","handle:"+handle+" ret:"+iRet);
        return iRet;
    }

    public int getConnectMode() {
        return SkyNetAPI.getConnectMode(handle);
    }

    /**
     * startRec from the base class receives the path. The recording flag switches ReadDataThread
     * to MP4 writing, and PlaybackAudioThread is started to handle the audio. The method returns
     * true in every case.
     */
    public boolean startRecording(String name) {
        recordPath = name;
        recording = true;
        startRec(recordPath);
        setPlaybackAudioThread(true);
        return true;
    }

    /**
     * setPlaybackAudioThread(false) stops the PlaybackAudioThread that startRecording started. The
     * 50 ms pause comes before mp4WriteDeInit, giving a write already under way on a reader thread
     * time to end.
     */
    public void stopRecording() {
        forceStopRec();
        recording = false;
        setPlaybackAudioThread(false);
        try {
            Thread.sleep(50);
        }
        catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        MP4.mp4WriteDeInit();
    }

    /********************************************************
     *
     *  功能：发送控制命令
     *
     ********************************************************/
    private synchronized boolean writeCmd(CMD_Head head)
    {
        // Builds the packet in the shared ioBuffer and writes it on channel 0 of handle. Only
        // states 2 and 3 send; in any other state the command is dropped and false is returned.
        // Example: a 4-byte payload gives a length field of 8, type bytes at offsets 4 and 5,
        // length bytes 04 00 at offsets 6 and 7, the payload at offsets 8 to 11, and a 12-byte
        // write.
        boolean ret = true;

        // 2: logged in, 3: bad password
        if((base_connect==IpCamManager.DEV_CONNECTED)||(base_connect==IpCamManager.DEV_INVALID_PWD)) {
            SkyNet_CMD skyNet_CMD = head.getSkyNet_CMD();

            // Order and position are set on the command's own buffer so the payload is copied from
            // its start. The length taken is the capacity, not what was put into the buffer, so
            // the whole buffer is sent including any unwritten zero bytes.
            skyNet_CMD.getIoCtrlBuf().order(ByteOrder.LITTLE_ENDIAN);
            skyNet_CMD.getIoCtrlBuf().position(0);
            int iBufLen = skyNet_CMD.getIoCtrlBuf().capacity();
            int iStreamIOType = skyNet_CMD.getIoType();
            // Negative io types are refused. Payloads over 4088 bytes are refused too, because the
            // 8-byte header and the payload must fit the 4096-byte ioBuffer.
            if(iStreamIOType<0) return false;
            if(8+iBufLen>4096) return false;

            byte packet[] = ioBuffer;

            // The length field counts the type field, the length field and the payload, that is 4
            // plus the payload. Byte 3 is then overwritten with 3, so only the low three length
            // bytes remain; that is enough for every length the 4096 check lets through.
            byte lengthBuffer[] = toLittleEndianBytes(4 + iBufLen);
            //Packet Length
            System.arraycopy(lengthBuffer, 0, packet, 0, 4);
            //streamIOType
            packet[3] = 3;

            //ioCtrlType
            packet[4] = (byte) iStreamIOType;
            // The io type and the payload length are each stored as 16-bit little-endian values,
            // so any higher bits are cut off.
            packet[5] = (byte) (iStreamIOType >>> 8);
            packet[6] = (byte) iBufLen;
            packet[7] = (byte) (iBufLen >>> 8);
            if (iBufLen > 0) {
                skyNet_CMD.getIoCtrlBuf().get(packet, 8, iBufLen);
            }
            // Only a negative result counts as a failure; any other value is treated as sent, and
            // the byte count is not compared with the packet size.
            int wret = SkyNetAPI.write(handle,0,packet,8+iBufLen);
            if(IpCamManager.m_showLog) {
                StringBuilder b = new StringBuilder(8 + iBufLen);
                b.append(String.format("skynet (%d) cmd send:%d [0x%s, size:%d, ", handle,wret,Integer.toHexString(iStreamIOType), 8 + iBufLen));
                for (int i = 0; i < 8 + iBufLen; i++) {
                    b.append(String.format("0x%s ", Integer.toHexString(packet[i] & 0xff)));
                }
                b.append(" ]");
                LogManager.log("SKYNET_P2P_Api", b.toString());
            }
            if(wret<0) ret = false;
            else ret = true;
        }
        else ret = false;
        return ret;
    }

    /**
     * Same framing as writeCmd, but it writes to the given fd and skips the connection-state
     * check, so it can run during login before handle is set.
     */
    private synchronized boolean sendCmdToHandle(int fd,CMD_Head head)
    {
        boolean ret = false;

        SkyNet_CMD skyNet_CMD = head.getSkyNet_CMD();
        skyNet_CMD.getIoCtrlBuf().order(ByteOrder.LITTLE_ENDIAN);
        skyNet_CMD.getIoCtrlBuf().position(0);
        int iBufLen = skyNet_CMD.getIoCtrlBuf().capacity();
        int iStreamIOType = skyNet_CMD.getIoType();
        if(iStreamIOType<0) return ret;
        if(8+iBufLen>4096) return ret;

        byte packet[] = ioBuffer;

        byte lengthBuffer[] = toLittleEndianBytes(4 + iBufLen);
        //Packet Length
        System.arraycopy(lengthBuffer, 0, packet, 0, 4);
        //streamIOType
        packet[3] = 3;

        //ioCtrlType
        packet[4] = (byte) iStreamIOType;
        packet[5] = (byte) (iStreamIOType >>> 8);
        packet[6] = (byte) iBufLen;
        packet[7] = (byte) (iBufLen >>> 8);
        if (iBufLen > 0) {
            skyNet_CMD.getIoCtrlBuf().get(packet, 8, iBufLen);
        }
        // The write goes to fd rather than handle. checkAuth passes the new session id here before
        // ConnectThread stores it in handle.
        int wret = SkyNetAPI.write(fd,0,packet,8+iBufLen);
        if(IpCamManager.m_showLog) {
            StringBuilder b = new StringBuilder(8 + iBufLen);
            b.append(String.format("skynet (%d) cmd send: %d [0x%s, size:%d, ", fd,wret,Integer.toHexString(iStreamIOType), 8 + iBufLen));
            for (int i = 0; i < 8 + iBufLen; i++) {
                b.append(String.format("0x%s ", Integer.toHexString(packet[i] & 0xff)));
            }
            b.append(" ]");
            LogManager.log("SKYNET_P2P_Api", b.toString());
        }
        if(wret<0) ret = false;
        else ret = true;
        return ret;
    }

    /**
     * Lowest byte first: for example 80 becomes 0x50 0x00 0x00 0x00.
     */
    private final byte[] toLittleEndianBytes(int i) {
        return new byte[]{(byte) i, (byte) (i >>> 8), (byte) (i >>> 16), (byte) (i >>> 24)};
    }

    public int getHandle() {
        return handle;
    }

    public int getVideoMode() {
        // This mode byte is placed first in the 4-byte payload of both the video start and the
        // video stop command, and here it is always 0.
        return 0;
    }

    /**
     * A new DecVideoThread is created only when none is alive, so repeated enables do not start a
     * second one. Disabling asks the thread to stop and drops the reference without waiting for it
     * to end.
     */
    public void setDecVideoThread(boolean enable,Handler handler)
    {
        if(enable) {
            if((decVideoThread ==null)||(!decVideoThread.isAlive())) {
                decVideoThread =new DecVideoThread();
                decVideoThread.start();
            }
        }
        else {
            if(decVideoThread!=null) {
                decVideoThread.requestStop();
                decVideoThread = null;
            }
        }
    }

    /**
     * Same pattern as the video thread. The new thread sends audio start when it runs, and its
     * requestStop sends audio stop.
     */
    public void setReadAudioThread(boolean enable)
    {
        if(enable) {
            if((readAudioThread==null)||(!readAudioThread.isAlive())) {
                readAudioThread = new ReadAudioThread();
                readAudioThread.start();
            }
        }
        else {
            if(readAudioThread!=null) {
                readAudioThread.requestStop();
                readAudioThread = null;
            }
        }
    }

    /**
     * Synchronized because both audio threads call it. The track is created only while
     * base_InitAudio is false, so the first format seen wins and later calls return false without
     * changing anything. A channel value of 1 selects stereo and a bit_width of 1 selects 16-bit;
     * any other value falls back to mono or 8-bit. If getMinBufferSize or the constructor fails,
     * base_InitAudio stays false and the next frame tries again.
     */
    private synchronized boolean  initAudioTrack(int sampleRate,int channel,int bit_width) {
        boolean ret = false;
        if(!base_InitAudio) {
            int ch = AudioFormat.CHANNEL_OUT_MONO ;
            if(channel==1) ch = AudioFormat.CHANNEL_OUT_STEREO;
            int eb = AudioFormat.ENCODING_PCM_8BIT;
            if(bit_width==1) eb = AudioFormat.ENCODING_PCM_16BIT;

            int bufsize = AudioTrack.getMinBufferSize(sampleRate,
                    ch,
                    eb);
            if (bufsize == AudioTrack.ERROR_BAD_VALUE || bufsize == AudioTrack.ERROR)
                return false;
            try {
                base_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, ch, eb, bufsize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
                return false;
            }
            // Both channels are set to full volume. Playback starts before any data arrives, so
            // later stream-mode writes are played as they come in.
            base_AudioTrack.setStereoVolume(1, 1);
            base_AudioTrack.play();
            base_InitAudio = true;
            ret = true;
        }

        return ret;
    }

    /**
     * Starting a SpeakThread sends start talk and opens the recorder. Stopping it sends stop talk
     * and releases the recorder inside requestStop, on the calling thread.
     */
    public void setSpeakThread(boolean enable) {
        if(enable) {
            if((speakThread==null)||(!speakThread.isAlive())) {
                speakThread = new SpeakThread();
                speakThread.start();
            }
        }
        else {
            if(speakThread!=null) {
                speakThread.requestStop();
                speakThread = null;
            }
        }
    }

    /**
     * The handler argument is not used. Only the thread's own flag and m_isMediaDec decide how
     * long it runs.
     */
    public void setPlaybackThread(boolean enable, Handler handler) {
        if(enable) {
            if((playbackThread ==null)||(!playbackThread.isAlive())) {
                playbackThread =new PlaybackThread();
                playbackThread.start();
            }
        }
        else {
            if(playbackThread !=null) {
                playbackThread.requestStop();
                playbackThread = null;
            }
        }
    }

    /**
     * startRecording and stopRecording use this to start and stop the audio side of recording.
     */
    public void setPlaybackAudioThread(boolean enable)
    {
        if(enable) {
            if((playbackAudioThread ==null)||(!playbackAudioThread.isAlive())) {
                playbackAudioThread = new PlaybackAudioThread();
                playbackAudioThread.start();
            }
        }
        else {
            if(playbackAudioThread !=null) {
                playbackAudioThread.requestStop();
                playbackAudioThread = null;
            }
        }
    }

    /**
     * super.uninit runs first, then each worker is asked to stop and its reference is dropped.
     * Nothing is joined, so the threads may still be running when this returns. The stops for
     * video, audio and speak send their stop commands through sendCmd while the session may still
     * be open, because ConnectThread closes the session only after its sleep is interrupted.
     */
    @Override
    public void uninit() {
        LogManager.error("thread", "+++ skynet uninit");
        super.uninit();
        if(connectThread!=null) {
            connectThread.requestStop();
            connectThread = null;
        }

        if(sendCmdThread!=null) {
            sendCmdThread.requestStop();
            sendCmdThread = null;
        }

        if(readDataThread!=null) {
            readDataThread.requestStop();
            readDataThread = null;
        }

        if(decVideoThread !=null) {
            decVideoThread.requestStop();
            decVideoThread = null;
        }

        if(readAudioThread!=null) {
            readAudioThread.requestStop();
            readAudioThread = null;
        }

        if(speakThread!=null) {
            speakThread.requestStop();
            speakThread = null;
        }

        if(playbackThread!=null) {
            playbackThread.requestStop();
            playbackThread = null;
        }

        if(playbackAudioThread!=null) {
            playbackAudioThread.requestStop();
            playbackAudioThread = null;
        }

        LogManager.error("thread", "--- skynet uninit");
    }

    /**
     * Sends login command 16 on fd, reads one reply of at most 256 bytes and returns that reply's
     * result byte. It returns -1 when the write fails, the read yields no bytes, or the reply is
     * not type 16. ConnectThread maps 0 to state 2, -4 to a closed session, and any other value,
     * -1 included, to state 3.
     */
    private int checkAuth(int fd) {
        int checkret = -1;
        // The 76-byte payload is a zero int followed by the password bytes, with the rest left
        // zero. All 76 bytes are sent, so the login packet is 84 bytes with a length field of 80.
        ByteBuffer vBuf = ByteBuffer.allocate(76);
        vBuf.order(ByteOrder.LITTLE_ENDIAN);
        vBuf.putInt(0);
        vBuf.put(base_pw.getBytes());
        LogManager.error("Auth","chek");

        // 16: login request
        CMD_Head head = new CMD_Head(base_did,new SkyNet_CMD(16,vBuf));
        boolean ret = sendCmdToHandle(fd,head);
        if(ret) {
            byte packet[] = new byte[256];
            // Only this one read is made. If the login reply does not come back in it, the result
            // stays -1.
            int rret = SkyNetAPI.read(fd,0,packet,256);
            if(rret>0) {
                if(IpCamManager.m_showLog) {
                    StringBuilder b = new StringBuilder(rret);
                    b.append(String.format("skynet (%d) cmd recv row:[", fd));
                    for (int i = 0; i < rret; i++) {
                        b.append(String.format("0x%s ", Integer.toHexString(packet[i] & 0xff)));
                    }
                    b.append(" ]");
                    LogManager.log("SKYNET_P2P_Api", b.toString());
                }
                ByteBuffer recvBuffer = ByteBuffer.wrap(packet,0,rret);
                recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                AVStreamIOHead sh = new AVStreamIOHead();
                sh.setData(recvBuffer);
                // Both heads parse the same buffer, and the control head's type replaces the
                // stream head's type.
                int streamIOType=sh.getStreamIOType();
                AVIOCtrlHead ch = new AVIOCtrlHead();
                ch.setData(recvBuffer);
                streamIOType=ch.getStreamIOType();
                if(streamIOType==16) {
                    // Offset 8 skips the 4-byte stream head plus the 2-byte type and 2-byte length
                    // of the control head. This is the same layout writeCmd writes.
                    recvBuffer.position(8);
                    // The byte is read as signed, so a value above 0x7F comes back negative, for
                    // example 0xFC as -4.
                    byte authInfo = recvBuffer.get();
                    checkret = authInfo;
                    // the remaining response fields are read but not used
                    recvBuffer.get();
                    recvBuffer.get();
                    recvBuffer.get();
                    recvBuffer.getInt();
                    recvBuffer.get();
                    recvBuffer.get();
                    recvBuffer.getShort();
                    recvBuffer.getShort();
                }
            }
        }

        return checkret;
    }

    /**
     * Plays or records audio from audioInQueue during playback or recording. Unlike
     * ReadAudioThread, it sends no audio start command and asks for a fixed 8000 Hz mono 16-bit
     * track.
     */
    class PlaybackAudioThread extends Thread {
        private boolean running = true;
        AVFrameHead frameHead = null;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public PlaybackAudioThread() {
            setPriority(Thread.NORM_PRIORITY);
            // Frames left over from an earlier consumer of the shared queue are dropped.
            audioInQueue.clear();
            frameHead = new AVFrameHead();
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {
            running = false;
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_ReadPlayBackAudio: " + handle+" id:"+Thread.currentThread().getId());

            // Ignored if a track already exists, in which case the existing track's format is
            // kept.
            initAudioTrack(8000, 0, 1);

            while (running) {
                try {
                    // poll returns at once, so when no audio arrives the loop runs again without
                    // waiting.
                    byte[] data = audioInQueue.poll();
                    if ((base_AudioTrack != null) && (data != null)) {
                        frameHead.setData(data);
                        // dataSize is the payload length declared in the frame head. audioLen is
                        // what actually arrived after the 16-byte head.
                        int dataSize = (int) frameHead.getDataSize();
                        // 16: frame head size
                        if (dataSize > 16) {
                            int audioLen = data.length - 16;
                            int codec = frameHead.getCodecID();
                            switch (codec) {
                                case 1279: {
                                    // Codec 1279 frames are written to the track unchanged, using
                                    // the received length. With echo cancelling on, the same array
                                    // is also queued to EchoTool.
                                    base_AudioTrack.write(data, 16,
                                            audioLen);
                                    if (base_isAEC)
                                        EchoTool.addqueue(data, audioLen);
                                    break;
                                }
                                case 1280:
                                case 1281: {
                                    // Frames that declare more payload than arrived are skipped.
                                    // The output buffer is twice the input size: for example, 160
                                    // input bytes leave room for 320 decoded bytes.
                                    if (dataSize > audioLen) break;
                                    ByteBuffer byteInBuffer = ByteBuffer.allocateDirect(dataSize);
                                    ByteBuffer byteOutBuffer = ByteBuffer.allocateDirect(dataSize << 1);
                                    byteInBuffer.put(data, 16, dataSize);
                                    byteInBuffer.rewind();
                                    int decSize = AudioCodec.decode(codec, byteInBuffer, byteOutBuffer);
                                    byteOutBuffer.rewind();
                                    // Decoded audio is played only when not recording. While
                                    // recording, it goes to the MP4 file once the file exists and
                                    // recording has started; otherwise it is dropped.
                                    if (!recording) {
                                        base_AudioTrack.write(bufferToArray(byteOutBuffer), 0, decSize);
                                    } else if (m_isMP4Create && m_isStartRec) {
                                        byteOutBuffer.rewind();
                                        // Output larger than 2048 bytes is written in two calls.
                                        // For example, 3000 bytes become 2048 bytes from offset 0
                                        // followed by 952 bytes from offset 2048.
                                        if (decSize > 2048) {
                                            MP4.mp4WriteAudio(byteOutBuffer, 0, 2048);
                                            decSize -= 2048;
                                            MP4.mp4WriteAudio(byteOutBuffer, 2048, decSize);
                                        } else {
                                            MP4.mp4WriteAudio(byteOutBuffer, 0, decSize);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            LogManager.error("thread", "--- Thread_ReadPlayBackAudio: " + handle+" id:"+Thread.currentThread().getId());
        }
    }

    /**
     * Decodes playback video from the shared queues through baseDecFrameData. It sends no command,
     * and it ends by itself once m_isMediaDec becomes true.
     */
    class PlaybackThread extends  Thread {
        private boolean running = true;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public PlaybackThread() {
            setPriority(Thread.NORM_PRIORITY);
            // Both frame queues and the pool are reset, so frames left from an earlier stream are
            // not decoded as playback.
            base_Queue_FrameDataDec.clear();
            base_Queue_FrameDataNotDec.clear();
            base_FramePool.reset();
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop()
        {
            running = false;
            // stopRec runs right after the flag is cleared, while the loop may still finish one
            // more decode call.
            stopRec();
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_ReadPlayBack: " + handle+" id:"+Thread.currentThread().getId());

            while(running && !m_isMediaDec) {
                try {
                    baseDecFrameData();
                }
                catch (Exception e) {
                }
            }

            LogManager.error("thread","--- Thread_ReadPlayBack: "+ handle+" id:"+Thread.currentThread().getId());
        }
    }

    /**
     * Captures microphone audio and sends it to the camera. Without G711, each 640-byte read
     * becomes one codec 1279 packet. With G711, two 320-byte reads are joined into 640 bytes and
     * echo-cancelled if AEC is on; the result is split back into halves, and each half is encoded
     * and sent as its own codec 1280 packet on channel 1.
     */
    class SpeakThread extends Thread {
        byte [] pcmIn;
        byte[] echoOut;
        byte[] pcmPair;
        byte[] pcmLeft;
        byte[] pcmRight;
        byte[] g711Left;
        byte[] g711Right;
        /**
         * frameSize is the unit passed to EchoTool.work. halfFrameSize is the size of one read in
         * G711 mode.
         */
        final int sampleRate = 8000;
        final int frameSize = 640;
        final int halfFrameSize = 320;
        private boolean running;
        /**
         * Bytes still needed to fill pcmPair. It starts at 640, drops to 320 after the first
         * half-read, and returns to 640 when the second half completes the pair.
         */
        int pendingBytes = frameSize;
        int [] bytesRead = new int[1];
        int [] outHeadBytes = new int[1];
        /**
         * Reused for every outgoing packet. Packets meant for speakQueue are copied out first,
         * because this array is overwritten on the next frame.
         */
        byte[] packet = new byte[2048];

        AudioRecord audioRecord = null;
        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public SpeakThread() {
            running = true;
            setPriority(Thread.MAX_PRIORITY);
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The recorder comes from AudioRecordManager, and requestStop releases it through the
            // same manager.
            audioRecord = AudioRecordManager.getInstance().getAudioRecord(sampleRate, bufferSize);

            // Echo cancelling is begun here at the capture rate and ended in requestStop.
            if (base_isAEC) {
                EchoTool.state(1);
                EchoTool.begin(sampleRate, 1);
            }
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {
            // Clears the flag, sends stop talk through sendCmd, then releases the recorder.
            // Setting audioRecord to null sends a loop that is still running into its 100 ms sleep
            // path.
            running = false;
            ByteBuffer vBuf = ByteBuffer.allocate(0);
            // 6: stop talk
            CMD_Head head = new CMD_Head(base_did, new SkyNet_CMD(6, vBuf));
            sendCmd(head);

            AudioRecordManager.getInstance().uninitAudioRecord();
            audioRecord = null;

            if (base_isAEC)
                EchoTool.end();
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_Speak: "+ handle+" id:"+Thread.currentThread().getId());
            ByteBuffer vBuf = ByteBuffer.allocate(0);
            // 5: start talk
            CMD_Head head = new CMD_Head(base_did, new SkyNet_CMD(5, vBuf));
            // Start talk is written directly with writeCmd. Unless the state is 2 or 3 it fails,
            // and it is not retried.
            boolean ret = writeCmd(head);

            // Buffers are sized per mode. In G711 mode pcmIn holds one 320-byte read, pcmPair
            // holds two of them, and each encoded half goes into a 160-byte array.
            if(!base_isG711) {
                pcmIn = new byte[frameSize];
                echoOut = new byte[frameSize];
            }
            else if(base_isG711) {
                pcmIn = new byte[halfFrameSize];
                echoOut = new byte[frameSize];
                pcmPair = new byte[frameSize];
                pcmLeft = new byte[halfFrameSize];
                pcmRight = new byte[halfFrameSize];
                g711Left = new byte[halfFrameSize / 2];
                g711Right = new byte[halfFrameSize / 2];
            }

            while (running) {
                try {
                    if (audioRecord != null) {
                        int readSize = 0;
                        if(!base_isG711)
                            readSize = audioRecord.read(pcmIn, 0, frameSize);
                        else if(base_isG711)
                            readSize = audioRecord.read(pcmIn, 0, halfFrameSize);
                        // A read shorter than the mode's size goes to the 100 ms sleep, and that
                        // partial data is dropped.
                        if((!base_isG711)&&(readSize == frameSize)) {
                            if (base_isAEC) {
                                // With echo cancelling on, the processed echoOut is written
                                // straight to the session on channel 0, bypassing speakQueue. A
                                // result of -1 from EchoTool drops the frame.
                                int nlen = EchoTool.work(pcmIn, echoOut, pcmIn.length);
                                if (nlen != -1) {
                                    int packLen = echoOut.length;
                                    // The stream head length is the payload plus 16 for the frame
                                    // head. The frame head carries codec 1279, the payload length,
                                    // and the current time in milliseconds cut to an int.
                                    byte[] avsiohead = AVStreamIOHead.newHead(packLen + 16, 2);
                                    byte[] avframehead = AVFrameHead.newHead(1279, packLen, 2, (int) System.currentTimeMillis());
                                    int offset = 0;
                                    System.arraycopy(avsiohead, 0, packet, offset, avsiohead.length);
                                    offset = avsiohead.length;
                                    System.arraycopy(avframehead, 0, packet, offset, avframehead.length);
                                    offset += avframehead.length;
                                    System.arraycopy(echoOut, 0, packet, offset, echoOut.length);
                                    offset += echoOut.length;
                                    SkyNetAPI.write(handle, 0, packet, offset);
                                }
                            }
                            else if (base_isAEC == false) {
                                int packLen = pcmIn.length;

                                byte[] avsiohead = AVStreamIOHead.newHead(packLen + 16, 2);
                                byte[] avframehead = AVFrameHead.newHead(1279, packLen, 2, (int) System.currentTimeMillis());

                                int offset = 0;
                                System.arraycopy(avsiohead, 0, packet, offset, avsiohead.length);
                                offset = avsiohead.length;
                                System.arraycopy(avframehead, 0, packet, offset, avframehead.length);
                                offset += avframehead.length;
                                System.arraycopy(pcmIn, 0, packet, offset, pcmIn.length);
                                offset += pcmIn.length;
                                // Only the used part of packet is copied, so the queued array has
                                // the exact length that SendCmdThread writes.
                                byte[] data = new byte[offset];
                                System.arraycopy(packet, 0, data, 0, offset);

                                if(speakQueue.offer(data)==false) {
                                    LogManager.error("speak","!!! Speak queue full !!!");
                                }
                                else {
                                    LogManager.error("speak","!!! Speak:"+offset);
                                }
                            }
                        }
                        else if((base_isG711)&&(readSize==halfFrameSize)) {
                            // First half-read: 640 - 320 = 320 > 0, so the bytes are stored as the
                            // first half of pcmPair and the loop continues. Second half-read: 320
                            // - 320 = 0, so the bytes fill the second half, the counter resets to
                            // 640 and the pair is processed.
                            pendingBytes -= readSize;
                            if(pendingBytes>0) {
                                System.arraycopy(pcmIn,0,pcmPair,0,pcmIn.length);
                                continue;
                            }
                            else if(pendingBytes==0) {
                                pendingBytes = frameSize;
                                System.arraycopy(pcmIn,0,pcmPair,halfFrameSize,pcmIn.length);
                                if(base_isAEC) {
                                    // EchoTool.work sees the full 640-byte pair, and its output is
                                    // then split into two 320-byte halves for encoding.
                                    int nlen = EchoTool.work(pcmPair,echoOut,pcmPair.length);
                                    if(nlen!=-1) {
                                        System.arraycopy(echoOut,0,pcmLeft,0,halfFrameSize);
                                        System.arraycopy(echoOut,halfFrameSize,pcmRight,0,halfFrameSize);
                                        EncG726.g711_encode(g711Left,pcmLeft,pcmLeft.length,0);
                                        EncG726.g711_encode(g711Right,pcmRight,pcmRight.length,0);
                                    }
                                }
                                else if(base_isAEC==false) {
                                    System.arraycopy(pcmPair,0,pcmLeft,0,halfFrameSize);
                                    System.arraycopy(pcmPair,halfFrameSize,pcmRight,0,halfFrameSize);
                                    EncG726.g711_encode(g711Left,pcmLeft,pcmLeft.length,0);
                                    EncG726.g711_encode(g711Right,pcmRight,pcmRight.length,0);
                                }

                                byte[] avsiohead = AVStreamIOHead.newHead(g711Left.length + 16, 2);
                                byte[] avframehead = AVFrameHead.newHead(1280, g711Left.length, 2, (int) System.currentTimeMillis());

                                int offset = 0;
                                System.arraycopy(avsiohead, 0, packet, offset, avsiohead.length);
                                offset = avsiohead.length;
                                System.arraycopy(avframehead, 0, packet, offset, avframehead.length);
                                offset += avframehead.length;
                                System.arraycopy(g711Left, 0, packet, offset, g711Left.length);
                                offset += g711Left.length;
                                // Each encoded half is sent as its own packet on channel 1, left
                                // half first, each with its own timestamp. The write results are
                                // not checked.
                                int wret = SkyNetAPI.write(handle, 1, packet, offset);

                                avsiohead = AVStreamIOHead.newHead(g711Right.length + 16, 2);
                                avframehead = AVFrameHead.newHead(1280, g711Right.length, 2, (int) System.currentTimeMillis());

                                offset = 0;
                                System.arraycopy(avsiohead, 0, packet, offset, avsiohead.length);
                                offset = avsiohead.length;
                                System.arraycopy(avframehead, 0, packet, offset, avframehead.length);
                                offset += avframehead.length;
                                System.arraycopy(g711Right, 0, packet, offset, g711Right.length);
                                offset += g711Right.length;
                                wret = SkyNetAPI.write(handle, 1, packet, offset);
                            }
                        }
                        else {
                            Thread.sleep(100);
                        }
                    }
                    else {
                        Thread.sleep(100);
                    }
                }
                catch (Exception e) {
                }
            }

            LogManager.error("thread", "--- Thread_Speak: "+ handle+" id:"+Thread.currentThread().getId());
        }
    }

    /**
     * Live audio: sends audio start when it runs, then plays frames from audioInQueue on a track
     * whose format comes from the flag byte of the first frame that creates it.
     */
    class ReadAudioThread extends Thread {
        private boolean running = true;
        AVFrameHead frameHead = null;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public ReadAudioThread() {
            setPriority(Thread.NORM_PRIORITY);
            // Only the EchoTool state is set here; begin and end are left to SpeakThread.
            if(base_isAEC) {
                EchoTool.state(1);
            }
            audioInQueue.clear();
            frameHead = new AVFrameHead();
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {
            // Sends audio stop through sendCmd, and the loop exits on its next check of running.
            running = false;
            ByteBuffer vBuf = ByteBuffer.allocate(0);
            // 4: audio stop
            CMD_Head head = new CMD_Head(base_did, new SkyNet_CMD(4,vBuf));
            sendCmd(head);
        }

        /**
         * Indices 0 to 8 select a rate from the table. Any other value, negative or too large,
         * falls back to 8000.
         */
        private int sampleRateFromIndex(int index) {
            int [] rates = new int[]{8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000 };
            if(index<9 && index>=0) return rates[index];
            return 8000;
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_ReadAudio: " + handle+" id:"+Thread.currentThread().getId());
            ByteBuffer vBuf = ByteBuffer.allocate(0);
            // 3: audio start
            CMD_Head head = new CMD_Head(base_did, new SkyNet_CMD(3,vBuf));
            // Sent with writeCmd, so the start command is lost if the session is not in state 2 or
            // 3 at that moment.
            writeCmd(head);

            while(running) {
                try {
                    byte[] data = audioInQueue.poll();
                    if(data!=null) {
                        frameHead.setData(data);
                        int flag = frameHead.getFlag();
                        // Bit 0 of the flag is the channel, bit 1 the bit width, and the bits
                        // above a rate index. Example: flag 0x06 gives channel 0 (mono), bit width
                        // 1 (16-bit) and index 1, which is 11025 Hz.
                        int sRate = sampleRateFromIndex(flag>>2);
                        int channel = flag & 0x01;
                        int bit_width = (flag>>1) & 0x01;
                        // Called for every frame, but only the first successful call creates the
                        // track.
                        initAudioTrack(sRate,channel,bit_width);
                        int dataSize = (int)frameHead.getDataSize();
                        // 16: frame head size
                        if(dataSize>16&&base_AudioTrack!=null) {
                            int audioLen = data.length - 16;
                            int codec = frameHead.getCodecID();
                            switch (codec) {
                                case 1279: {
                                    base_AudioTrack.write(data,16,audioLen);
                                    if(base_isAEC) EchoTool.addqueue(data,audioLen);
                                    break;
                                }
                                case 1280:
                                case 1281: {
                                    if(dataSize > audioLen) break;
                                    ByteBuffer byteInBuffer = ByteBuffer.allocateDirect(dataSize);
                                    ByteBuffer byteOutBuffer = ByteBuffer.allocateDirect(dataSize << 1);
                                    byteInBuffer.put(data,16,dataSize);
                                    byteInBuffer.rewind();
                                    int decSize = AudioCodec.decode(codec, byteInBuffer, byteOutBuffer);
                                    byteOutBuffer.rewind();
                                    // Unlike PlaybackAudioThread, playing and MP4 writing are
                                    // independent here. Audio plays whenever not recording, and it
                                    // is also written whenever an MP4 file is open and recording
                                    // has started.
                                    if(!recording) {
                                        base_AudioTrack.write(bufferToArray(byteOutBuffer), 0, decSize);
                                        // EchoTool receives the decoded PCM, copied into a new
                                        // array.
                                        if(base_isAEC) EchoTool.addqueue(bufferToArray(byteOutBuffer),decSize);
                                    }
                                    if(m_isMP4Create&&m_isStartRec) {
                                        byteOutBuffer.rewind();
                                        if (decSize > 2048) {
                                            MP4.mp4WriteAudio(byteOutBuffer, 0, 2048);
                                            decSize -= 2048;
                                            MP4.mp4WriteAudio(byteOutBuffer, 2048, decSize);
                                        } else {
                                            MP4.mp4WriteAudio(byteOutBuffer, 0, decSize);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                }
            }

            LogManager.error("thread","--- Thread_ReadAudio: "+ handle+" id:"+Thread.currentThread().getId());
        }
    }

    /**
     * Live video decoding: sends video start, then decodes either through baseDecFrameData or
     * through the media decoder, choosing by m_isMediaDec on every pass.
     */
    class DecVideoThread extends Thread {
        private boolean running = true;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public DecVideoThread() {
            setPriority(Thread.NORM_PRIORITY);
            base_Queue_FrameDataDec.clear();
            base_Queue_FrameDataNotDec.clear();
            base_FramePool.reset();
            // The decode and video counters restart along with the queues and pool, so the counts
            // cover only this run.
            clearDecCount();
            cleanVideoCount();
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {

            running = false;

            // The media decoder is shut down before video stop is sent, and stopRec then ends any
            // recording.
            if(m_isMediaDec) {
                baseDecMediaDec(false);
            }

            // The same 4-byte payload as video start: the video mode byte followed by three zeros.
            ByteBuffer vBuf = ByteBuffer.allocate(4);
            vBuf.order(ByteOrder.LITTLE_ENDIAN);
            vBuf.put((byte)getVideoMode());
            vBuf.put((byte)0);
            vBuf.put((byte)0);
            vBuf.put((byte)0);
            vBuf.position(0);
            // 2: video stop
            CMD_Head head = new CMD_Head(base_did, new SkyNet_CMD(2,vBuf));
            sendCmd(head);

            stopRec();
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_DecVideo: " + handle+" id:"+Thread.currentThread().getId());

            ByteBuffer vBuf = ByteBuffer.allocate(4);
            vBuf.order(ByteOrder.LITTLE_ENDIAN);
            vBuf.put((byte)getVideoMode());
            vBuf.put((byte)0);
            vBuf.put((byte)0);
            vBuf.put((byte)0);
            vBuf.position(0);
            // 1: video start
            CMD_Head head = new CMD_Head(base_did, new SkyNet_CMD(1,vBuf));
            // Because this uses writeCmd, the start is sent only in state 2 or 3. Stopping goes
            // through sendCmd instead.
            writeCmd(head);

            while(running) {
                // Exceptions from either decoder are swallowed, so a failing frame does not end
                // the thread.
                if(!m_isMediaDec) {
                   try {
                       baseDecFrameData();
                   }
                   catch (Exception e) {
                   }
                }
                else if(m_isMediaDec) {
                    try {
                        baseDecMediaDec(true);
                    }
                    catch (Exception e) {
                    }
                }
            }

            LogManager.error("thread","--- Thread_DecVideo: " + handle+" id:"+Thread.currentThread().getId());
        }
    }

    /**
     * Reads packets from the session and routes them by stream IO type to the video, control and
     * audio paths. Each read is taken as one whole packet that begins with the 4-byte stream head.
     */
    class ReadDataThread extends Thread {
        private boolean running = true;
        // the stream IO head precedes the frame head
        int headerOffset = 4;
        /**
         * A video frame's payload starts at headerOffset + headerLen, which is byte 20 of the
         * read.
         */
        final int headerLen = 16;
        int streamType = 0;
        int readLen = 0;
        /**
         * 16*32*768 = 393216 bytes, which is the largest read requested from SkyNetAPI.
         */
        byte readBuffer[] = new byte[16*32*768];
        byte frameHeaderBuf[] = new byte[headerLen];
        AVStreamIOHead streamHead = new AVStreamIOHead();
        FrameBuffer frameData = null;
        AVFrameHead frameHead = new AVFrameHead();
        FrameHeader header = new FrameHeader();
        /**
         * True once a key frame has been queued. Only then are pooled frames locked for the frames
         * that follow.
         */
        boolean bFullBuffer = false;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public ReadDataThread() {
            setPriority(Thread.MAX_PRIORITY);
            base_Queue_FrameDataNotDec.clear();
            base_FramePool.reset();
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {
            // Clearing drops any frames the decoder has not yet taken.
            running = false;
            base_Queue_FrameDataNotDec.clear();
        }

        /**
         * A frame fits when its declared size is not negative, not larger than what was read after
         * the 20 header bytes, and not larger than the destination. Example: a readLen of 1020
         * allows at most 1000 bytes.
         */
        private boolean frameFits(int dataLength, byte[] dest) {
            return dataLength >= 0 && dataLength <= readLen - headerOffset - headerLen && dataLength <= dest.length;
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_ReadData: " + handle+" id:"+Thread.currentThread().getId());
            // lastSec holds the whole second of the last video timestamp. secCnt starts at 20, is
            // replaced by the packet count for each finished second, and is passed to the MP4
            // writer as the frame rate.
            int lastSec = -1;
            int secCnt = 20;
            int readCount = 0;
            while (running) {
                try {
                    // 2: logged in
                    if(base_connect==IpCamManager.DEV_CONNECTED) {
                        // Reads happen only in state 2. In state 3 the loop just sleeps 100 ms per
                        // pass, so no data is read after a bad-password login.
                        readLen = SkyNetAPI.read(handle, 0, readBuffer, 16*32*768);
                        if(readLen>0) {
                            ByteBuffer recvBuffer = ByteBuffer.wrap(readBuffer, 0, readLen);
                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            streamHead.setData(recvBuffer);
                            int streamIOType = streamHead.getStreamIOType();
                            streamType = streamIOType;

                            // 1: video
                            if (streamIOType == 1) {
                                frameHead.setData(recvBuffer);
                                readCount++;
                                // The timestamp is divided by 1,000,000. Example: at 15 packets
                                // per second, the first packet of a new second lifts readCount to
                                // 15, which becomes secCnt before the count restarts at 0.
                                int sec = (int)(frameHead.getTimeStamp() / 1000000);
                                if(sec!=lastSec) {
                                    lastSec = sec;
                                    // _iFrameTimer, when set, is told each new second as soon as
                                    // it appears.
                                    if(_iFrameTimer!=null) _iFrameTimer.frameTimer(sec);
                                    secCnt = readCount;
                                    readCount = 0;
                                }

                                if(recording) {
                                    // A new FrameBuffer is made for each frame while recording. It
                                    // shadows the pooled frameData field and never reaches the
                                    // decode queue.
                                    FrameBuffer frameData = new FrameBuffer(0L);
                                    System.arraycopy(readBuffer, headerOffset, frameHeaderBuf, 0, headerLen);
                                    frameHead.setData(frameHeaderBuf);
                                    frameData.header.setFromAvFrameHeadAlt(frameHead);
                                    frameData.frameNo = 2;
                                    frameData.dataLength =  (int) frameHead.getDataSize();
                                    // continue skips the rest of this packet, so a frame that does
                                    // not fit is dropped.
                                    if (!frameFits(frameData.dataLength, frameData.data)) continue;
                                    System.arraycopy(readBuffer, headerOffset+headerLen, frameData.data, 0,  frameData.dataLength);
                                    int id = frameData.header.codecId;
                                    // only these codec ids are written to the recording
                                    if (id == 78 || id == 3) {
                                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(frameData.dataLength);
                                        byteBuffer.put(frameData.data, 0, frameData.dataLength);
                                        // The MP4 file is created only from a key frame, at a
                                        // fixed 1280x720 and secCnt frames per second. Frames
                                        // before the first key frame are not written.
                                        if (!m_RecFile.isEmpty() && m_isStartRec) {
                                            if (!m_isMP4Create) {
                                                if (frameData.isKeyFrame()) {
                                                    if (MP4.mp4WriteInit(m_RecFile, byteBuffer, frameData.dataLength, secCnt, 1280, 720) == 0) {
                                                        m_isMP4Create = true;
                                                        m_RecStartTime = Calendar.getInstance();
                                                    }
                                                }
                                            }

                                            if (m_isMP4Create) {
                                                MP4.mp4WriteData(byteBuffer, frameData.dataLength, secCnt);
                                            }
                                        }

                                        // Once recording has been switched off, the open file is
                                        // closed here, on the next video frame with codec 78 or 3.
                                        if (m_isMP4Create && !m_isStartRec) {
                                            m_isMP4Create = false;
                                            MP4.mp4WriteDeInit();
                                            m_RecStartTime = null;
                                        }
                                    }
                                }
                                else {
                                    // Live path: once a key frame has been queued, a pooled frame
                                    // is locked for this packet. If the pool has no free frame,
                                    // every frame is unlocked and frameData stays null, so this
                                    // packet falls into the key-frame wait below.
                                    if (bFullBuffer) {
                                        frameData = getlockFrame();
                                        if (frameData == null)//all in used , discard all and search available buffer
                                        {
                                            unLockAllFrame();
                                            LogManager.error("Skynet_P2P_API", "!!! unLockAllFrame !!!");
                                        }
                                    } else {
                                        frameData = null;
                                    }
                                    if (frameData != null) {
                                        System.arraycopy(readBuffer, 0 + headerOffset, frameHeaderBuf, 0, headerLen);
                                        frameHead.setData(frameHeaderBuf);
                                        frameData.header.setFromAvFrameHeadAlt(frameHead);
                                        frameData.frameNo = 2;
                                        frameData.dataLength = (int) frameHead.getDataSize();
                                        if (!frameFits(frameData.dataLength, frameData.data)) continue;
                                        System.arraycopy(readBuffer, 0 + headerOffset + headerLen, (frameData.data), 0, frameData.dataLength);
                                        base_Queue_FrameDataNotDec.offer(frameData);
                                        countFPS(frameHead.getDataSize());
                                    } else {
                                        // Until a key frame is queued, frames other than key
                                        // frames are counted for FPS but dropped. A key frame gets
                                        // a newly allocated FrameBuffer, and offer waits up to 30
                                        // ms; its result decides whether the pooled path is used
                                        // for the next packet.
                                        bFullBuffer = false;
                                        System.arraycopy(readBuffer, 0 + headerOffset, frameHeaderBuf, 0, headerLen);
                                        frameHead.setData(frameHeaderBuf);
                                        header.setFromAvFrameHeadAlt(frameHead);
                                        if (header.keyFrame) {
                                            FrameBuffer newFrame = new FrameBuffer( Calendar.getInstance().getTimeInMillis());
                                            newFrame.header.setFromAvFrameHeadAlt(frameHead);
                                            newFrame.frameNo = 2;
                                            newFrame.dataLength = (int) frameHead.getDataSize();
                                            if (!frameFits(newFrame.dataLength, newFrame.data)) continue;
                                            System.arraycopy(readBuffer, 0 + headerOffset + headerLen, (newFrame.data), 0, newFrame.dataLength);
                                            bFullBuffer = base_Queue_FrameDataNotDec.offer(newFrame, 30, TimeUnit.MILLISECONDS);
                                        }
                                        countFPS(frameHead.getDataSize());
                                    }
                                }
                            }
                            // 3: control data
                            else if(streamType==3) {
                                ByteBuffer buffer = recvBuffer;//必须BufferOrder为LITTLE_ENDIAN
                                AVIOCtrlHead avIOCtrlHead = new AVIOCtrlHead();
                                int[] type = new int[1];
                                int dataSize = 0;
                                avIOCtrlHead.setData(buffer);
                                type[0] = avIOCtrlHead.getStreamIOType();
                                dataSize = avIOCtrlHead.getDataSize();
                                LogManager.log("SKYNET_P2P_Api", "(Data channel) dataSize:" + dataSize + " ioType:" + type[0]);
                                // The payload starts at byte 8, after the stream head and the
                                // control head. A size below 0 or one that runs past the end of
                                // the read drops the packet.
                                if (dataSize < 0 || dataSize > readLen - 8) continue;
                                byte data[] = new byte[dataSize];
                                System.arraycopy(readBuffer, 8, data, 0, dataSize);
                                if (IpCamManager.m_showLog) {
                                    StringBuilder b = new StringBuilder(dataSize);
                                    b.append(String.format("skynet cmd recv(1):[0x%s, size:%d, ", Integer.toHexString(type[0]), dataSize));
                                    for (int i = 0; i < dataSize; i++) {
                                        b.append(String.format("0x%s ", Integer.toHexString(data[i] & 0xff)));
                                    }
                                    b.append(" ]");
                                    LogManager.log("SKYNET_P2P_Api", b.toString());
                                }
                                if (base_Handler != null) {
                                    // Type 1536 payloads go to the handler as an Action_ETC named
                                    // sendHTTPCmd. Every other type is wrapped in a Ret_Cmd and
                                    // posted as Action_CmdIn.
                                    if (type[0] == 1536) {
                                        P2p_Action_ETC rcv = new P2p_Action_ETC(base_did, "sendHTTPCmd", ByteBuffer.wrap(data));
                                        Message msg = new Message();
                                        msg.what = IpCamManager.Action_ETC;
                                        msg.obj = rcv;
                                        base_Handler.sendMessage(msg);
                                    } else {
                                        Ret_Cmd cmd = new Ret_Cmd(type, data);
                                        P2p_Action_Response rcv = new P2p_Action_Response(IpCamManager.Action_CmdIn, base_did, 0, 0, false, cmd, null);
                                        Message msg = new Message();
                                        msg.what = rcv.action_Type;
                                        msg.obj = rcv;
                                        base_Handler.sendMessage(msg);
                                    }
                                }
                            }
                            // 2: audio
                            else if(streamType==2) {
                                frameHead.setData(recvBuffer);
                                // The queued audio array keeps the frame head: it holds everything
                                // after the 4-byte stream head. A full audioInQueue drops the
                                // frame.
                                byte[] audioData = new byte[readLen-headerOffset];
                                System.arraycopy(readBuffer,headerOffset,audioData,0,readLen-headerOffset);
                                audioInQueue.offer(audioData);
                                LogManager.debug("SKYNET_P2P_Api", "read audio did:"+base_did+" size:"+audioData.length
                                        +" data:["+audioData+"]");
                            }
                        }
                        else {
                            // An empty read pauses 15 ms, except while recording, when the loop
                            // reads again at once.
                            if(!recording) Thread.sleep(15);
                        }
                    }
                    else {
                        Thread.sleep(100);
                    }
                }
                catch (Exception e1) {
                }
            }

            LogManager.error("thread","--- Thread_ReadData: "+ handle);
        }
    }

    /**
     * Each pass sends one queued command with writeCmd and one queued speak packet on channel 0.
     * Both polls return at once, so the loop does not wait when the queues are empty.
     */
    class SendCmdThread extends Thread {
        private boolean running = true;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public SendCmdThread() {
            setPriority(Thread.NORM_PRIORITY);
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {
            running = false;
            // Clearing running ends the loop after the current pass.
            interrupt();
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {

            LogManager.error("thread","+++ Thread_SendCmd: " + handle+" id:"+Thread.currentThread().getId());

            while (running) {
                try {
                    CMD_Head head = base_Queue_CmdOut.poll();
                    if (head != null) {
                        int type = head.getSkyNet_CMD().getIoType();
                        // writeCmd drops the command when the state is not 2 or 3, and the command
                        // is not put back on the queue.
                        boolean ret = writeCmd(head);
                    }
                    byte[] data = speakQueue.poll();
                    if(data!=null) {
                        // Speak packets already carry their stream and frame heads, so they are
                        // written as they are.
                        int wret = SkyNetAPI.write(handle, 0, data, data.length);
                        if (IpCamManager.m_showLog) {
                            LogManager.log("SKYNET_P2P_Api", "Write speak data:" + wret);
                        }
                    }
                } catch (Exception e1) {
                }
            }

            LogManager.error("thread","--- Thread_SendCmd: " + handle);
        }
    }

    /**
     * Runs the session life cycle. Each pass checks a live session, reconnects and logs in when
     * the state is 0, posts the current state to callbackHandler, then sleeps for the manager's
     * check interval.
     */
    class ConnectThread extends Thread {
        private boolean running = true;
        private Handler callbackHandler = null;

        /********************************************************
         *
         *  功能：初始化
         *
         ********************************************************/
        public ConnectThread(Handler handler) {
            callbackHandler = handler;
        }

        /********************************************************
         *
         *  功能：反初始化
         *
         ********************************************************/
        public void requestStop() {
            // interrupt wakes the sleep. The resulting exception is caught inside the loop, which
            // then exits because running is false.
            running = false;
            interrupt();
        }

        /********************************************************
         *
         *  功能：主函数
         *
         ********************************************************/
        @Override
        public void run() {
            LogManager.error("thread", "+++ Thread_Connect: " + handle+" id:"+Thread.currentThread().getId());
            while (running) {
                try {
                    // connection states: 0 disconnected, 1 connecting, 2 logged in, 3 bad password
                    if ((base_connect == IpCamManager.DEV_CONNECTED)||(base_connect==IpCamManager.DEV_INVALID_PWD)) {
                        // On a failed check, the sender and reader threads are stopped and
                        // dropped, the handle is closed and state 0 is posted. The same pass then
                        // goes straight on to reconnect below.
                        int ret = checkConnection();
                        if (ret != 1) {
                            base_connect = IpCamManager.DEV_DISCONNECT;
                            if(sendCmdThread !=null) {
                                sendCmdThread.requestStop();
                                sendCmdThread = null;
                            }
                            if (readDataThread != null) {
                                readDataThread.requestStop();
                                readDataThread = null;
                            }
                            LogManager.error("thread","+++ disconnect K");
                            ret = SkyNetAPI.disconnect(handle);
                            LogManager.error("thread","--- disconnect K");
                            if (callbackHandler != null) {
                                P2p_Action_Response data = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                                Message msg = new Message();
                                msg.what = data.action_Type;
                                msg.obj = data;
                                callbackHandler.sendMessage(msg);
                            }
                        }
                        LogManager.debug("SKYNET_P2P_Api", "session check did:" + base_did + " state is " + base_connect);
                    }
                    // State 1 is set and posted before the connect attempt, so listeners see the
                    // connecting state while it runs.
                    if (base_connect == IpCamManager.DEV_DISCONNECT) {
                        base_connect = IpCamManager.DEV_CONNECTING;
                        if (callbackHandler != null) {
                            P2p_Action_Response data = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                            Message msg = new Message();
                            msg.what = data.action_Type;
                            msg.obj = data;
                            callbackHandler.sendMessage(msg);

                            Log.e("conn","***************");
                            Log.e("conn","****** did:" + base_did + " IpCamManager.DEV_CONNECTING  *********");
                            Log.e("conn","***************");
                        }
                        // An fd below 0 means no session was opened. The state goes back to 0, and
                        // the next pass tries again after the sleep.
                        int fd = SkyNetAPI.connect(base_did);
                        Log.e("conn","***************");
                        Log.e("conn","****** did:" + base_did + "connect:" + fd);
                        Log.e("conn","***************");
                        if (fd < 0) {
                            base_connect = IpCamManager.DEV_DISCONNECT;
                            if(readDataThread !=null) {
                                readDataThread.requestStop();
                                readDataThread = null;
                            }
                        }
                        else {
                            LogManager.debug("SKYNET_P2P_Api", "checkAuth...");
                            int authRet = checkAuth(fd);
                            // A result of -4 closes the new session and leaves state 0. Any other
                            // result keeps fd as handle: 0 means logged in, and anything else
                            // means bad password.
                            if (authRet == -4) {//DEV_DISCONNECT DEVICE
                                base_connect = IpCamManager.DEV_DISCONNECT;
                                SkyNetAPI.disconnect(fd);
                                LogManager.debug("SKYNET_P2P_Api", "**** -4 look as DEV_DISCONNECT ****");
                            } else {
                                handle = fd;
                                if (authRet == 0) {
                                    base_connect = IpCamManager.DEV_CONNECTED;
                                    LogManager.debug("SKYNET_P2P_Api", "pass");
                                } else {
                                    base_connect = IpCamManager.DEV_INVALID_PWD;
                                    LogManager.debug("SKYNET_P2P_Api", "invalid pwd");
                                }

                                // The sender and reader threads start in both state 2 and state 3,
                                // but the reader only reads in state 2.
                                if ((sendCmdThread == null) || (!sendCmdThread.isAlive())) {
                                    sendCmdThread = new SendCmdThread();
                                    sendCmdThread.start();
                                }

                                if ((readDataThread == null) || (!readDataThread.isAlive())) {
                                    readDataThread = new ReadDataThread();
                                    readDataThread.start();
                                }
                            }
                        }

                        LogManager.debug("SKYNET_P2P_Api", "do connect did:" + base_did + " state is " + base_connect);
                    }
                    // Posted on every pass, so listeners receive the state repeatedly even when it
                    // has not changed.
                    if (callbackHandler != null) {
                        P2p_Action_Response data = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                        Message msg = new Message();
                        msg.what = data.action_Type;
                        msg.obj = data;
                        callbackHandler.sendMessage(msg);
                    }
                    // Exceptions, including the interrupt from requestStop, are printed, and the
                    // loop then checks running again.
                    sleep(m_IpCamManager.getCheckConnectTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The session is closed here in state 2 or 3. The final state 0 is reported once, then
            // the handler is dropped.
            if ((base_connect == IpCamManager.DEV_CONNECTED)||(base_connect==IpCamManager.DEV_INVALID_PWD)) {
                LogManager.error("thread","+++ disconnect L");
                SkyNetAPI.disconnect(handle);
                LogManager.error("thread", "--- disconnect L");
            }
            base_connect = IpCamManager.DEV_DISCONNECT;
            if (callbackHandler != null) {
                P2p_Action_Response data = new P2p_Action_Response(IpCamManager.Action_Connect, base_did, base_connect, 0, false, null, null);
                Message msg = new Message();
                msg.what = data.action_Type;
                msg.obj = data;
                callbackHandler.sendMessage(msg);
            }
            callbackHandler = null;

            LogManager.error("thread", "--- Thread_Connect: " + handle+" id:"+Thread.currentThread().getId());
        }
    }
}
