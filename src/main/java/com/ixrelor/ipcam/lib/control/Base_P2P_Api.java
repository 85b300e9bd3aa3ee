/*
 * Holds the shared state of one camera connection: a pool of frame buffers, three bounded frame
 * queues, a command queue, frame-rate and decode counters, recording flags and an audio track.
 * Each call to baseDecFrameData takes one frame from the undecoded queue. It may append H264 data
 * to an MP4 file, then decodes the frame to YUV. The result goes to the decoded queue, or is
 * copied to the custom queue with a Handler message. Frames that yield no picture go back to the
 * pool through unLockFrame. startRec, stopRec and forceStopRec only change flags, which the
 * decoding call reads to open, write and close the file. baseDecMediaDec is a separate MediaCodec
 * path that fills the same decoded queue.
 */
package com.ixrelor.ipcam.lib.control;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrevio.util.DecADPCM;
import com.syrevio.util.DecG726;
import com.syrevio.util.H264Decoder;
import com.syrevio.util.JpgDecoder;
import com.encoder.util.MP4;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.IFrameTimer;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;

public class Base_P2P_Api {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    private static final int IFRAME_INTERVAL = 10;
    private static final int BIT_RATE = 2000000;
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    /**
     * Static, so setAEC and setG711 on any instance change the value seen by every instance.
     */
    public static boolean base_isAEC = false;
    public static boolean base_isG711 = false;

    /**
     * Minimum recording length in milliseconds before stopRec may end a recording; static, so one
     * value is shared by all instances. setRecDelay changes it.
     */
    private static volatile int REC_Delay = 5000;

    /**
     * Capacity shared by the frame pool and both frame queues, so at most 25 frames wait in either
     * queue.
     */
    protected final int				FrameQueueSize				= 25;
    private final int				MaxCustomSize				= 10;	//自定义数据缓冲最大值
    protected	IFrameTimer			_iFrameTimer;
    protected	IpCamManager		m_IpCamManager				= null;
    protected	Handler				base_Handler				= null;
    public		String				base_did					= "";
    public		String				base_pw						= "";
    /**
     * Volatile because the status is written by one thread and read through getConnectStatus on
     * another.
     */
    protected	volatile int		base_connect				= IpCamManager.DEV_DISCONNECT;
    protected	final int			CMDQueueSize				= 20;
    /**
     * Bounded at CMDQueueSize; sendCmd offers without blocking, so the 21st pending command is
     * refused.
     */
    protected ArrayBlockingQueue<CMD_Head>	base_Queue_CmdOut		= new ArrayBlockingQueue<CMD_Head>(CMDQueueSize);
    protected volatile FrameBufferPool								base_FramePool				= new FrameBufferPool(FrameQueueSize);
    protected volatile ArrayBlockingQueue<FrameBuffer>				base_Queue_FrameDataNotDec	= new ArrayBlockingQueue<FrameBuffer>(FrameQueueSize);
    protected volatile ArrayBlockingQueue<FrameBuffer>				base_Queue_FrameDataDec		= new ArrayBlockingQueue<FrameBuffer>(FrameQueueSize);
    /**
     * Created lazily by baseDecFrameData on the first frame sent through the custom decoding
     * interface; null until then.
     */
    protected volatile ArrayBlockingQueue<YUVData>					base_Queue_FrameDataCustom	= null;

    private H264Decoder			base_H264Decoder			= new H264Decoder(0);
    private JpgDecoder			jpgDec						= new JpgDecoder(1);
    private int					base_framenumber			= 0;
    /**
     * Start of the current frame-rate window in milliseconds; zero at first, so the first countFPS
     * call always closes a window.
     */
    private long				base_fpsT1					= 0;
    private long				base_fpsT2					= 0;
    private long				base_fpsTD					= 0;
    public float				base_fps					= 0;
    /**
     * Counts frames handed on after decoding; read and reset through the synchronized getDecCount
     * and clearDecCount.
     */
    private volatile long		base_Decframenumber			= 0;
    private volatile long 		base_VideoByte				= 0;
    public int 					base_FrameWidth				= 0;
    public int 					base_FrameHeight			= 0;
    public boolean				base_InitAudio				= false;
    protected AudioTrack		base_AudioTrack				= null;

    /**
     * True while an MP4 file is open; both the decoding call and forceStopRec read and clear it.
     */
    protected boolean			m_isMP4Create				= false;
    protected boolean			m_isStartRec				= false;					//是否开始录像
    protected String			m_RecFile					= "";						//MP4文件全路径
    protected Calendar			m_RecStartTime				= null;						//本地录像开始时间
    protected boolean 			m_isFec						= false;					//是否进行鱼眼处理
    protected boolean 			m_isMediaDec				= false;					//是否使用硬解码

    private MediaFormat			m_OutputFormat;

    /**
     * Direct buffer rebuilt for every frame in baseDecFrameData, sized to that frame's data
     * length, because the native decoders and MP4 writer read from it.
     */
    private ByteBuffer			outbytBuffer;
    private int					out_width					= 0;
    private int					out_height					= 0;

    /**
     * m_initMediaDec marks that the encoder and decoder exist; m_isStartDec marks that the decoder
     * has been configured with its first frame.
     */
    private boolean m_initMediaDec = false;
    private boolean m_isStartDec = false;
    private MediaCodec m_MediaEncoder = null;
    private MediaCodec m_MediaDecoder = null;
    private ByteBuffer[] m_DecInputBuffers = null;
    private ByteBuffer[] m_DecoutputBuffers = null;
    private int nCodecId;

    public Base_P2P_Api(String did, String pw, Handler h)
    {
        base_did = did;
        base_pw = pw;
        base_Handler = h;
        m_IpCamManager = IpCamManager.getInstance();
    }

    public void setFrameTimerListener(IFrameTimer _iFrameTimer) {
        this._iFrameTimer = _iFrameTimer;
    }

    public synchronized void connect() {

    }

    public void disConnect() {
        base_connect = IpCamManager.DEV_DISCONNECT;
    }

    /**
     * Non-blocking: returns null when no decoded frame is waiting.
     */
    public FrameBuffer getFrameDataDec() {
        FrameBuffer fb = null;
        try {
            fb = base_Queue_FrameDataDec.poll();
        } catch (Exception e) {
            fb = null;
        }
        return fb;
    }

    public FrameBuffer getFrameDataNotDec() {
        FrameBuffer fb = null;
        try {
            fb = base_Queue_FrameDataNotDec.poll();
        } catch (Exception e) {
            fb = null;
        }
        return fb;
    }

    public int getConnectStatus()
    {
        return base_connect;
    }

    public float getFPS()
    {
        return base_fps;
    }

    /**
     * Adds the byte count and counts frames; once more than 1000 ms have passed since the window
     * start, the frame count becomes base_fps and the window restarts. Example: 18 frames in a
     * 1040 ms window give 18.0; 32 frames give 32, capped to 29.9.
     */
    protected synchronized void countFPS(long videobyte)
    {
        base_VideoByte += videobyte;
        base_framenumber++;
        base_fpsT2 = System.currentTimeMillis();
        base_fpsTD = base_fpsT2 - base_fpsT1;
        if (base_fpsTD > 1000) {
            base_fpsT1 = base_fpsT2;
            // Divides by 1 rather than by the elapsed seconds, so the value is the raw frame count
            // of a window a little longer than one second.
            base_fps = base_framenumber / 1f;
            if(base_fps >= 30){
                base_fps = 29.9f;
            }
            base_framenumber = 0;
        }
    }

    public synchronized long getDecCount()
    {
        return base_Decframenumber;
    }

    public synchronized void clearDecCount()
    {
        base_Decframenumber = 0;
    }

    private synchronized void countDec()
    {
        base_Decframenumber += 1;
    }

    public long getReadVideoByte()
    {
        return base_VideoByte;
    }

    public void cleanVideoCount()
    {
        base_VideoByte = 0;
    }

    public boolean sendCmd(CMD_Head cmd)
    {
        // offer returns false at once when the queue is full.
        return base_Queue_CmdOut == null ? false : base_Queue_CmdOut.offer(cmd);
    }

    /**
     * Only sets flags; the file is opened later by baseDecFrameData at the next H264 key frame.
     */
    public boolean startRec(String file)
    {
        m_RecFile = file;
        m_isStartRec = true;
        return  true;
    }

    /**
     * Refuses to stop while fewer than REC_Delay ms have passed since the file was opened.
     * Example: with 5000 and a start 3 s ago it returns false and recording goes on. With no file
     * opened yet, it always stops.
     */
    public boolean stopRec()
    {
        boolean b = false;
        if(m_RecStartTime == null || Calendar.getInstance().getTimeInMillis() - m_RecStartTime.getTimeInMillis() >= REC_Delay){
            b = true;
            m_RecFile = "";
            m_isStartRec = false;
        }
        return b;
    }

    /**
     * 不考虑最短录像时间要求，直接强制停止录像
     */
    public void stopRecNow()
    {
        forceStopRec();
    }

    /**
     * 强制断开MP4录像
     */
    public void forceStopRec()
    {
        // Clearing the start time means a later stopRec is never held back by the minimum length.
        m_RecFile = "";
        m_isStartRec = false;
        m_RecStartTime = null;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // When no frame came in those 100 ms to close the file on the decoding thread, it is
        // closed here; a second close does nothing.
        if(m_isMP4Create){
            m_isMP4Create = false;
            MP4.mp4WriteDeInit();
        }
    }

    /**
     * Values of 100 or below are ignored; setRecDelay(50) keeps the old delay.
     */
    public void setRecDelay(int time)
    {
        if(time > 100){
            REC_Delay = time;
        }
    }

    public boolean isStartRec()
    {
        return m_isStartRec;
    }

    public Calendar getRecStartTime()
    {
        return m_RecStartTime;
    }

    public void setFec(boolean fec) {
        m_isFec = fec;
    }

    public void setG711(boolean g711)
    {
        base_isG711 = g711;
    }
    public void setAEC(boolean aec)
    {
        base_isAEC = aec;
    }
    public void setMediaDec(boolean dec)
    {
        m_isMediaDec = dec;
    }

    /**
     * Takes at most one undecoded frame per call. Codec ids 78 and 3 go to the H264 path, 79 and 1
     * to the JPEG path. Any other id returns the frame to the pool unchanged.
     */
    protected void baseDecFrameData() {
        FrameBuffer fb = base_Queue_FrameDataNotDec.poll();
        if (fb == null) {
            return;
        }
        nCodecId = fb.header.codecId;
        // 78 / 3: H264 frames, 79 / 1: JPEG frames
        if (nCodecId == 78 || nCodecId == 3) {
            outbytBuffer = ByteBuffer.allocateDirect(fb.dataLength);
            // Recording needs both a non-empty file path and the start flag; the frame is written
            // only when both hold.
            if(!m_RecFile.isEmpty() && m_isStartRec) {
                outbytBuffer.put(fb.data, 0, fb.dataLength);
                // The file is opened only on a key frame, with the size the H264 decoder last
                // reported. Frames before the first key frame are not recorded.
                if(!m_isMP4Create && fb.isKeyFrame()){
                    int w = base_H264Decoder.getWidth();
                    int h = base_H264Decoder.getHeight();
                    Log.e("playback", "mp4 w:" + w + " h:" + h);
                    // A return of 0 means the MP4 writer opened the file; only then do writing and
                    // the recording start time begin.
                    if(MP4.mp4WriteInit(m_RecFile, outbytBuffer, fb.dataLength, 20, w, h) == 0)	{
                        m_isMP4Create = true;
                        m_RecStartTime = Calendar.getInstance();
                    }
                }

                if(m_isMP4Create){
                    // The frame rate passed to the writer is the latest base_fps truncated to an
                    // int, so 14.9 becomes 14.
                    MP4.mp4WriteData(outbytBuffer, fb.dataLength, (int)getFPS());
                }
            }

            // The file is closed here, on the decoding thread, when an H264 frame arrives after the
            // recording flag has been cleared, or else by forceStopRec.
            if(m_isMP4Create && !m_isStartRec){
                m_isMP4Create = false;
                MP4.mp4WriteDeInit();
                m_RecStartTime = null;
            }

            // The buffer may already be full from the recording step. Rewinding lets the second
            // put write the same bytes from position 0 instead of overflowing a buffer whose
            // capacity equals dataLength.
            outbytBuffer.rewind();

            outbytBuffer.put(fb.data, 0, fb.dataLength);
            base_H264Decoder.consumeNalUnitsFromDirectBuffer(outbytBuffer, fb.dataLength, 0);
            // The decoder reports its size after consuming the data; 0 means no picture size is
            // known yet, and the frame is sent back to the pool.
            out_width = base_H264Decoder.getWidth();
            out_height = base_H264Decoder.getHeight();
            base_FrameWidth  = out_width;
            base_FrameHeight = out_height;
            if(out_width > 0 && out_height > 0){
                int yuvdatasize = base_H264Decoder.getOutputByteSize();
                // A frame is copied out only when the decoder has a whole picture ready and
                // reports a non-zero output size.
                if(yuvdatasize != 0 && base_H264Decoder.isFrameReady() ) {
                    if (fb.yuvData == null) {
                        fb.yuvData = new YUVData(out_width, out_height, ByteBuffer.allocateDirect(yuvdatasize));
                    }
                    // The frame's YUV buffer is reused between frames and rebuilt only when the
                    // stream's output size changes.
                    if (fb.yuvData.yuvbuffer.capacity() != yuvdatasize) {
                        fb.yuvData.yuvbuffer = ByteBuffer.allocateDirect(yuvdatasize);
                    }
                    fb.yuvData.width = out_width;
                    fb.yuvData.height = out_height;
                    fb.yuvData.yuvbuffer.clear();
                    base_H264Decoder.decodeFrameToDirectBuffer(fb.yuvData.yuvbuffer);
                    // With fisheye processing on, EPTZ writes a new picture of the configured
                    // output size into a fresh buffer. That size, not the decoded size, becomes
                    // the frame's and the reported dimensions.
                    if(m_isFec){
                        ByteBuffer outBuffer = ByteBuffer.allocateDirect(fb.yuvData.yuvbuffer.capacity());
                        IpCamManager._lib.EPTZ(IpCamManager._longitude, IpCamManager._latitude, IpCamManager._fov, IpCamManager._pmode,
                                IpCamManager._fec, fb.yuvData.yuvbuffer, outBuffer, IpCamManager._ow, IpCamManager._oh);
                        fb.yuvData.width = IpCamManager._ow;
                        fb.yuvData.height = IpCamManager._oh;
                        base_FrameWidth  = IpCamManager._ow;
                        base_FrameHeight = IpCamManager._oh;
                        fb.yuvData.yuvbuffer = outBuffer;
                    }
                    // In the default mode the frame itself is queued, so it leaves the pool's
                    // hands until a consumer returns it.
                    if(!IpCamManager.m_IsDecInterface){
                        base_Queue_FrameDataDec.offer(fb);
                        countDec();
                    }else if(IpCamManager.m_IsDecInterface) {
                        if(base_Queue_FrameDataCustom == null){
                            // The custom queue holds the smaller of 10 and the configured size; a
                            // configured 25 gives 10 and a configured 4 gives 4.
                            int size = MaxCustomSize < IpCamManager.m_CustomQueueSize ? MaxCustomSize : IpCamManager.m_CustomQueueSize;
                            base_Queue_FrameDataCustom = new ArrayBlockingQueue<YUVData>(size);
                        }
                        try {
                            // Copies the picture into a heap buffer so the pool frame can be
                            // released at once. Rewinding before and after keeps the source
                            // readable from the start; flip makes the copy readable from 0.
                            ByteBuffer outBuffer = ByteBuffer.allocate(fb.yuvData.yuvbuffer.capacity());
                            fb.yuvData.yuvbuffer.rewind();
                            outBuffer.put(fb.yuvData.yuvbuffer);
                            fb.yuvData.yuvbuffer.rewind();
                            outBuffer.flip();
                            YUVData customyuv = new YUVData(fb.yuvData.width, fb.yuvData.height, outBuffer);
                            base_Queue_FrameDataCustom.offer(customyuv);
                            countDec();
                            unLockFrame(fb);
                        /*send*/ {
                            // Tells the Handler that a custom frame is ready to fetch with
                            // getCustomYuvData.
                            Message msg = new Message();
                            P2p_Action_Response rsp = new P2p_Action_Response(IpCamManager.Action_Video, base_did,
                                    0, 0, false, null, null);
                            msg.what = rsp.action_Type;
                            msg.obj = rsp;
                            base_Handler.sendMessage(msg);
                        }
                        } catch (OutOfMemoryError e) {
                            Log.e("OOM", "exceptions" + e);
                            System.gc();
                        }
                    }
                }else {
                    unLockFrame(fb);
                }
            }else{
                unLockFrame(fb);
            }
        } else if (nCodecId == 79 || nCodecId == 1) {
            outbytBuffer = ByteBuffer.allocateDirect(fb.dataLength);
            outbytBuffer.put(fb.data , 0 ,fb.dataLength);
            outbytBuffer.position(0);
            jpgDec.consumeNalUnitsFromDirectBuffer(outbytBuffer, fb.dataLength, 0);
            int yuvdatasize = jpgDec.getOutputByteSize();
            out_width = jpgDec.getWidth();
            out_height = jpgDec.getHeight();
            // A JPEG frame is used only when size and both dimensions are positive; otherwise it
            // returns to the pool.
            if(yuvdatasize != 0 && out_width > 0 && out_height > 0 ){
                // Dimensions are updated only when the buffer is created or its size changes. A
                // new picture of the same byte size keeps the width and height stored before.
                if(fb.yuvData == null){
                    base_FrameWidth = out_width;
                    base_FrameHeight = out_height;
                    fb.yuvData = new YUVData(out_width, out_height, ByteBuffer.allocateDirect(yuvdatasize));
                }else if(fb.yuvData.yuvbuffer.capacity() != yuvdatasize){
                    fb.yuvData.width = out_width;
                    fb.yuvData.height = out_height;
                    base_FrameWidth = out_width;
                    base_FrameHeight = out_height;
                    fb.yuvData.yuvbuffer = ByteBuffer.allocateDirect(yuvdatasize);
                }
                fb.yuvData.yuvbuffer.clear();
                jpgDec.decodeFrameToDirectBuffer(fb.yuvData.yuvbuffer);
                base_Queue_FrameDataDec.offer(fb);
                countDec();
            }else{
                unLockFrame(fb);
            }
        } else {
            unLockFrame(fb);
        }
    }

    /**
     * Returns null before the custom queue exists and when it is empty.
     */
    public  YUVData getCustomYuvData()
    {
        return base_Queue_FrameDataCustom == null ? null : base_Queue_FrameDataCustom.poll();
    }
    /**
     * 暂没解码成功，待优化
     */
    @SuppressLint("NewApi")
    protected void baseDecMediaDec(boolean stop) {
        // When stop is false, any existing encoder and decoder are stopped and released, with
        // errors ignored, and nothing else is done.
        if(!stop) {
            try {
                if (m_MediaEncoder != null) {
                    m_MediaEncoder.stop();
                    m_MediaEncoder.release();
                }
            } catch (Exception e) {
            }
            try {
                if (m_MediaDecoder != null) {
                    m_MediaDecoder.stop();
                    m_MediaDecoder.release();
                }
            } catch (Exception e) {
            }
            m_initMediaDec = false;
            m_isStartDec = false;
            return;
        }
        // The first call after reset only creates the codecs and returns; frames are handled from
        // the next call on.
        if (!m_initMediaDec) {
            try {
                // The lookup searches only encoders for video/avc, and the encoder is started with
                // a fixed 320x240, 2 Mbit/s, 15 fps format.
                MediaCodecInfo mediaCodecInfo = getMediaCodecInfo(MIME_TYPE);
                if (mediaCodecInfo == null) {
                    LogManager.error("P2papi", "media code dec not support video/avc");
                    return;
                }
                int colorFormat = getMediaColorFormat(mediaCodecInfo, MIME_TYPE);
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
                m_MediaEncoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                m_MediaEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                m_MediaEncoder.start();
                m_MediaDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
                m_initMediaDec = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FrameBuffer fb = getFrameDataNotDec();
            if(fb != null) {
                int nCodecId = fb.header.codecId;
                if (nCodecId == 78 || nCodecId == 3) {
                    // The first H264 frame after setup configures the decoder as codec-specific
                    // data "csd-0" and is then returned to the pool without being decoded.
                    if(!m_isStartDec){
                        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(fb.data));
                        m_MediaDecoder.configure(format, null, null, 0);
                        m_MediaDecoder.start();
                        m_DecInputBuffers = m_MediaDecoder.getInputBuffers();
                        m_DecoutputBuffers = m_MediaDecoder.getOutputBuffers();
                        m_isStartDec = true;
                        unLockFrame(fb);
                    }else {
                        //获取解码输入缓存区
                        int inputIndex = m_MediaDecoder.dequeueInputBuffer(-1);
                        if (inputIndex >= 0) {
                            //向解码输入缓存区put数据
                            ByteBuffer buffer = m_DecInputBuffers[inputIndex];
                            buffer.clear();
                            buffer.put(fb.data, 0, fb.dataLength);
                            //将数据放进解码输入缓存区 等待解码
                            m_MediaDecoder.queueInputBuffer(inputIndex, 0, fb.dataLength, 10, 0);
                        }

                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        //获取解码输出缓存区
                        int outIndex = m_MediaDecoder.dequeueOutputBuffer(bufferInfo, 10);
                        if(outIndex >= 0){
                            ByteBuffer outbuffer = m_DecoutputBuffers[outIndex];

                            //get Dec data and use
                            if (fb.yuvData == null) {
                                // Width and height come from the last output-format change; they
                                // are still 0 if none has been seen.
                                base_FrameWidth = out_width;
                                base_FrameHeight = out_height;
                                fb.yuvData = new YUVData(out_width, out_height, ByteBuffer.allocateDirect(outbuffer.capacity()));
                            }

                            fb.yuvData.yuvbuffer.clear();
                            outbuffer.rewind();
                            fb.yuvData.yuvbuffer.put(outbuffer);
                            outbuffer.rewind();
                            fb.yuvData.yuvbuffer.flip();

                            // The stored size always follows the reported frame size, even on a
                            // reused buffer.
                            fb.yuvData.width = base_FrameWidth;
                            fb.yuvData.height = base_FrameHeight;

                            //释放掉
                            m_MediaDecoder.releaseOutputBuffer(outIndex, 10L);
                            base_Queue_FrameDataDec.offer(fb);
                        }
                        else if(outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                            unLockFrame(fb);
                            //重新获取输出缓存区
                            m_DecoutputBuffers = m_MediaDecoder.getOutputBuffers();
                        }
                        else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                            unLockFrame(fb);
                            //可以获取解码的宽高和颜色格式
                            m_OutputFormat = m_MediaDecoder.getOutputFormat();
                            out_width = m_OutputFormat.getInteger("width");
                            out_height = m_OutputFormat.getInteger("height");
                            base_FrameWidth = m_OutputFormat.getInteger("width");
                            base_FrameHeight = m_OutputFormat.getInteger("height");
                        }
                        else {
                            unLockFrame(fb);
                        }
                    }

                } else {
                    unLockFrame(fb);
                }
            }
        }
    }

    /**
     * Walks the platform codec list and returns the first encoder whose supported types match the
     * name, ignoring case; null if none matches.
     */
    private MediaCodecInfo getMediaCodecInfo(String codecName) {
        int codeNums = MediaCodecList.getCodecCount();
        for (int i = 0; i < codeNums; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(codecName)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Returns the first color format the encoder lists that isRecognizedFormat accepts, or -1 when
     * there is none.
     */
    private int getMediaColorFormat(MediaCodecInfo mediaCodecInfo, String codecName) {
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(codecName);
        int colorFormat;
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            colorFormat = capabilities.colorFormats[i];
            if (isRecognizedFormat(colorFormat)) {
                return colorFormat;
            }
        }
        return -1;
    }
    /**
     * Accepts only the YUV 4:2:0 layouts named in the case comments.
     */
    private boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            case 0x13://COLOR_FormatYUV420Planar:
            case 0x14://COLOR_FormatYUV420PackedPlanar:
            case 0x15://COLOR_FormatYUV420SemiPlanar:
            case 0x27://COLOR_FormatYUV420PackedSemiPlanar:
            case 0x7f000100://COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }


    /**
     * Synchronized on this instance, as are unLockFrame and unLockAllFrame, so pool access from
     * different threads is serialised.
     */
    public synchronized FrameBuffer getlockFrame() {
        return base_FramePool.acquire();
    }

    public synchronized void unLockFrame(FrameBuffer f) {
        base_FramePool.releaseBuffer(f);
    }

    /**
     * Drops every waiting frame from both queues before calling releaseAll on the pool.
     */
    public synchronized void unLockAllFrame() {
        base_Queue_FrameDataNotDec.clear();
        base_Queue_FrameDataDec.clear();
        base_FramePool.releaseAll();
    }

    /**
     * Returns true only on the call that creates and starts the track. While base_InitAudio is
     * set, later calls return false without changing anything.
     */
    protected synchronized boolean audioDev_init(int sample, int chn, int bit, int codecid) {
        if (!base_InitAudio) {
            int channelConfiguration;
            if(chn == 1)
                channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            else
                channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

            // A bit value of 1 selects 16-bit PCM; any other value selects 8-bit.
            int bit_width = AudioFormat.ENCODING_PCM_16BIT;
            if(bit != 1)
                bit_width = AudioFormat.ENCODING_PCM_8BIT;		// 8bit

            // The track's buffer is the platform minimum for these settings; an error code from
            // that query ends setup with false.
            int BufferSize = AudioTrack.getMinBufferSize(sample, channelConfiguration, bit_width);

            if( BufferSize == AudioTrack.ERROR_BAD_VALUE
                    || BufferSize == AudioTrack.ERROR) {
                return false;
            }
            try {
                base_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample,
                        channelConfiguration, bit_width, BufferSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return  false;
            }

            // Codec ids 139 and 140 reset the ADPCM decoder. Ids 137, 138 and 143 create G726
            // decoder state with the same arguments. Other ids set up no decoder.
            if (codecid == 139
                    || codecid == 140) {
                DecADPCM.ResetDecoder();
            } else if (codecid == 143) {
                DecG726.g726_dec_state_create((byte) 0, (byte) 2);
            }else if ( codecid == 138) {
                DecG726.g726_dec_state_create((byte) 0, (byte) 2);
            }else if (codecid == 137) {
                DecG726.g726_dec_state_create((byte) 0, (byte) 2);
            }
            base_AudioTrack.setStereoVolume(1.0f, 1.0f);
            base_AudioTrack.play();
            base_InitAudio = true;
            return true;
        }
        return false;
    }

    public void uninit()
    {
        disConnect();
    }

    /**
     * Copies every byte from index 0 to the limit, leaving the position at 0 afterwards; a null
     * buffer gives null.
     */
    protected byte[] bufferToArray(ByteBuffer buffer)
    {
        byte[] bytes = null;
        if (buffer != null) {
            buffer.rewind();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            buffer.rewind();
        }
        return bytes;
    }
}
