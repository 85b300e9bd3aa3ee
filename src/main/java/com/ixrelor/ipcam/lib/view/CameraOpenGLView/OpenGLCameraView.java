/*
 * Displays decoded camera frames with OpenGL ES 2 and turns touch gestures into either a
 * zoom-and-pan transform or fisheye view angles. A GetFrameDataThread started by startVideo polls
 * a Base_P2P_Api for decoded frames, counts them for the FPS figure, and passes each YUV buffer to
 * setFrameData. setFrameData records the frame size, may post a resize of the view to the UI
 * thread, and hands the buffer to the YuvRenderer before requesting a render. No touch listener is
 * attached until setTouchType is called. The normal listener drives setScaleSize and tap clicks,
 * while the fec listener edits longitude, latitude and fov and copies them into IpCamManager
 * statics through FEC_EPTZ.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.FrameBuffer;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LogManager;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OpenGLCameraView extends GLSurfaceView {
    /** Auto size fitting the view inside both the auto size width and height */
    public final static int AutoSize_Auto = 2;
    /** Auto size keeping the width and deriving the view height */
    public final static int AutoSize_Height = 0;
    /** Auto size keeping the height and deriving the view width */
    public final static int AutoSize_Width = 1;

    private static final String LOGCAT = "OpenGLView";
    /**
     * Length in milliseconds of the window over which countFPS counts frames before it updates
     * m_fps.
     */
    private static final int INFO_UPDATE_TIME_OUT = 3000;
    private final ScaleGestureDetector m_ScaleGestureDetector = null;
    private YuvRenderer m_OpenGLRender = null;
    private float m_Scale = 1;
    private float m_XDiff = 0.0f, m_YDiff = 0.0f;
    private OnOpenGLCameraViewClickListener m_OnOpenGLCameraViewClickListener = null;
    private GetFrameDataThread m_Thread_GetFrameData = null;
    private boolean m_isAutoChange = false;
    private int m_AutoSizeType = AutoSize_Height;
    private int m_dataWidth = 0, m_dataHeight = 0, m_viewWidth = 0, m_viewHeight = 0, m_AutoSizeWidth = 0,
                m_AutoSizeHeight = 0;
    // info
    private int m_framenumber = 0;
    /**
     * Start of the current FPS window, latest frame time, and the gap between them, all in
     * milliseconds.
     */
    private long m_fpsT1 = 0, m_fpsT2 = 0, m_fpsTD = 0;
    public float m_fps = 0.0f;

    // ptz
    private float mDownX;
    private float mDownY;
    private float mPreviousX;
    private float mPreviousY;
    public float pre_fov;
    /**
     * Latitudes that FEC_EPTZ substitutes for the touch latitude when fov is exactly 30
     * (fixed_lat1) or exactly 180 (fixed_lat2) and IpCamManager._pmode is at most 2.
     */
    private float fixed_lat1 = 50;
    private float fixed_lat2 = 0;
    private IFrameTimer _iframeTimer;
    public int times;
    public float longitude;
    public float latitude;
    public float fov;
    public double vx;
    public double vy;
    private boolean auto_ptz = false;
    private int mPointerId;
    public Lock lock = new ReentrantLock();

    /**
     * On any message, runs FEC_EPTZ while holding the monitor of the lock object, then wakes one
     * thread waiting on that same monitor.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            synchronized (lock) {
                FEC_EPTZ();
                lock.notify();
            }
        }
    };

    // touch mode, 0: drag, 1: pinch scale, 2: after a pointer is lifted
    private int scaler_mode = 0;
    /**
     * Created lazily on the first event of a gesture and recycled on ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker mVelocityTracker;
    private int mMaxVelocity;
    private float startDis;
    private PointF midPoint;
    private int pre_process_time;
    public float ms_time_cul = 0;
    public long ms_time_count = 0;

    /**
     * Fisheye mode: each event starts from the angles stored in IpCamManager, so gestures continue
     * from the last published view rather than from this view's fields.
     */
    private OnTouchListener m_OnTouchListener_fec = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            longitude = IpCamManager._longitude;
            latitude = IpCamManager._latitude;
            fov = IpCamManager._fov;

            int action = event.getActionMasked();
            // mMaxVelocity is read from IpCamManager only while it is still 0, so a later change
            // to _veloc is not picked up.
            if (mMaxVelocity == 0) {
                mMaxVelocity = IpCamManager._veloc;
            }
            float x = event.getX();
            float y = event.getY();
            acquireVelocityTracker(event);
            final VelocityTracker verTracker = mVelocityTracker;

            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                scaler_mode = 0;
                mPointerId = event.getPointerId(0);
                mDownX = x;
                mDownY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger down: the pinch base distance is recorded; the midpoint is kept
                // only when the fingers are more than 10 px apart.
                scaler_mode = 1;

                startDis = distance(event);
                if (startDis > 10f) {
                    midPoint = mid(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger re-anchors the drag start and makes the current fov the base
                // for the next pinch.
                scaler_mode = 2;
                mDownX = x;
                mDownY = y;
                pre_fov = fov;
                break;
            case MotionEvent.ACTION_MOVE:
                times = 0;

                if (scaler_mode == 0) { // one finger
                    // Velocity is in pixels per millisecond; it is tripled and clamped to ±10
                    // degrees per move event, e.g. 2 px/ms gives 6 and 5 px/ms gives 15, which is
                    // cut to 10.
                    verTracker.computeCurrentVelocity(1, mMaxVelocity);
                    float velocityX = verTracker.getXVelocity();
                    float velocityY = verTracker.getYVelocity();
                    double rx = 3 * velocityX;
                    double ry = 3 * velocityY;
                    if (rx > 10.0f)
                        rx = 10.0f;
                    if (ry > 10.0f)
                        ry = 10.0f;
                    if (rx < -10.0f)
                        rx = -10.0f;
                    if (ry < -10.0f)
                        ry = -10.0f;
                    longitude = longitude + (float) rx;
                    latitude = latitude + (float) ry;
                    vx = rx;
                    vy = ry;

                } else if (scaler_mode == 1) { // scale
                    float pre_dis = distance(event);
                    if (pre_dis > 10f) {
                        float scale = pre_dis / startDis;

                        fov = pre_fov / (scale * scale);
                        if (fov > 180.0f)
                            fov = 180.0f;
                        else if (fov < 10.0f)
                            fov = 10.0f;
                    }
                }
                // Every move event publishes the updated angles to IpCamManager right away.
                FEC_EPTZ();
                break;

            case MotionEvent.ACTION_UP:
                // For a one-finger release, vx and vy become the unit direction of the whole drag
                // and times becomes twice its length, e.g. 30 px right and 40 px down gives z 50,
                // vx 0.6, vy 0.8, times 100.
                if (scaler_mode == 0) {
                    float lx = 1 * (x - mDownX);
                    float ly = 1 * (y - mDownY);
                    float z = (float) Math.sqrt(lx * lx + ly * ly);

                    vx = lx / z;
                    vy = ly / z;
                    times = (int) (z) * 2;
                } else {
                    scaler_mode = 0;
                }
            // ACTION_UP has no break and falls through, so the velocity tracker is released on
            // both release and cancel.
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                break;
            }

            if (scaler_mode == 0) {
                mPreviousX = x;
                mPreviousY = y;
            }
            return true;
        }
    };

    private void acquireVelocityTracker(final MotionEvent event) {
        if (null == mVelocityTracker) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (null != mVelocityTracker) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1; callers must only use it while at least two
     * pointers are down.
     */
    private float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    private PointF mid(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }

    // Constructors
    public OpenGLCameraView(Context context) {
        super(context);
        initView();
    }

    public OpenGLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setOpenGLCameraViewClickListener(OnOpenGLCameraViewClickListener listener) {
        m_OnOpenGLCameraViewClickListener = listener;
    }

    public void setFrameTimerListener(IFrameTimer frameTimer) {
        _iframeTimer = frameTimer;
    }

    // Init
    private void initView() {
        // Selects OpenGL ES 2 and sets the render mode. Frames are drawn only when setFrameData
        // requests a render.
        setEGLContextClientVersion(2);
        m_OpenGLRender = new YuvRenderer();
        setRenderer(m_OpenGLRender);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Sets the bounding box used by auto sizing and also makes it the current view size, so the
     * first ratio check in setFrameData compares frames against this box.
     */
    public void setAutoSize(int width, int height, boolean isAuto, int type) {
        m_AutoSizeWidth = width;
        m_AutoSizeHeight = height;
        m_viewWidth = width;
        m_viewHeight = height;
        m_isAutoChange = isAuto;
        m_AutoSizeType = type;
    }

    /**
     * Applies the size through layout params, creating WRAP_CONTENT params first when the view has
     * none yet; it touches the view hierarchy, so it must run on the UI thread.
     */
    public void setViewSize(int width, int height) {

        m_viewWidth = width;
        m_viewHeight = height;
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        params.width = m_viewWidth;
        params.height = m_viewHeight;

        this.setLayoutParams(params);

    }

    /**
     * Type 0 installs the zoom-and-pan listener and type 1 the fisheye listener; any other value
     * leaves the current listener in place.
     */
    public void setTouchType(int type) {
        if (type == 0) {
            setOnTouchListener(m_OnTouchListener_normal);
        } else if (type == 1) {
            setOnTouchListener(m_OnTouchListener_fec);
        }
    }

    /**
     * Copies this view's angles into the IpCamManager statics, holding this object's monitor so
     * the three values are written together.
     */
    public void FEC_EPTZ() {
        synchronized (this) {
            if (IpCamManager._pmode <= 2) {
                // The exact values 180 and 30 pin the latitude to fixed_lat2 and fixed_lat1
                // respectively; any other fov keeps the touch latitude.
                if (fov == 180) {
                    IpCamManager._longitude = longitude;
                    IpCamManager._latitude = fixed_lat2;
                    IpCamManager._fov = fov;
                } else if (fov == 30) {
                    IpCamManager._longitude = longitude;
                    IpCamManager._latitude = fixed_lat1;
                    IpCamManager._fov = fov;
                } else {
                    IpCamManager._longitude = longitude;
                    IpCamManager._latitude = latitude;
                    IpCamManager._fov = fov;
                }
            } else {
                IpCamManager._longitude = longitude;
                IpCamManager._latitude = latitude;
                IpCamManager._fov = fov;
            }
        }

    }

    private boolean m_isZoom = false;

    /**
     * Turning zoom off resets the renderer to scale 1 with no offset.
     */
    public void setZoom(boolean isZoom) {
        m_isZoom = isZoom;
        if (m_isZoom == false)
            setScaleSize(1, 0, 0);
    }

    /**
     * With zoom off, the given scale and offsets are ignored and the identity transform is applied
     * instead.
     */
    public void setScaleSize(float scale, float xOff, float yOff) {

        if (m_OpenGLRender != null) {
            if (m_isZoom) {
                m_OpenGLRender.setTransform(scale, xOff, yOff);
            } else
                m_OpenGLRender.setTransform(1, 0, 0);
        }
    }

    /**
     * Called from the frame thread; view resizing is posted to the UI thread, while the renderer
     * receives the buffer from the calling thread.
     */
    public void setFrameData(ByteBuffer data, int width, int height) {

        // The resize check is skipped for the first frame, because the stored data size is still
        // 0; that frame only records its size.
        if (m_isAutoChange == true && (m_dataWidth != 0 && m_dataHeight != 0)) {

            m_dataWidth = width;
            m_dataHeight = height;

            // Resizes only when the frame and view aspect ratios differ by more than 0.05, e.g.
            // 1920x1080 (1.778) against a 640x480 view (1.333).
            if (Math.abs(((float)m_dataWidth / m_dataHeight) - (float)m_viewWidth / m_viewHeight) > 0.05) {
                if (m_AutoSizeType == AutoSize_Height) {
                    post(new Runnable() {
                        public void run() {
                            try {
                                m_viewWidth = m_AutoSizeWidth;
                                // Keeps the bounding width and derives the height, e.g. width 640
                                // with 1920x1080 frames gives 1080 * 640 / 1920 = 360.
                                m_viewHeight = (int)((float)(m_dataHeight * m_AutoSizeWidth) / (float)m_dataWidth);
                                setViewSize(m_viewWidth, m_viewHeight);
                                LogManager.log(LOGCAT, "data w:" + m_dataWidth + " data H:" + m_dataHeight
                                        + " view w:" + m_viewWidth + " view H:" + m_viewHeight);
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else if (m_AutoSizeType == AutoSize_Width) {
                    post(new Runnable() {
                        public void run() {
                            try {
                                m_viewHeight = m_AutoSizeHeight;
                                // Keeps the bounding height and derives the width, e.g. height 360
                                // with 1920x1080 frames gives 640.
                                m_viewWidth = (int)((float)(m_dataWidth * m_AutoSizeHeight) / (float)m_dataHeight);
                                setViewSize(m_viewWidth, m_viewHeight);
                                LogManager.log(LOGCAT, "data w:" + m_dataWidth + " data H:" + m_dataHeight
                                        + " view w:" + m_viewWidth + " view H:" + m_viewHeight);
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else if (m_AutoSizeType == AutoSize_Auto) {
                    post(new Runnable() {
                        public void run() {
                            try {
                                int t1, t2;
                                // t1 is the height that fits the bounding width and t2 the width
                                // that fits the bounding height; with a 640x400 box and 1920x1080
                                // frames t1 is 360, which fits, so the view becomes 640x360.
                                t1 = (int)((double) (m_AutoSizeWidth * m_dataHeight) / (double) m_dataWidth);
                                t2 = (int)((double) (m_AutoSizeHeight * m_dataWidth) / (double) m_dataHeight);

                                if (m_AutoSizeHeight >= t1) {
                                    m_viewWidth = m_AutoSizeWidth;
                                    m_viewHeight = t1;
                                } else {
                                    m_viewWidth = t2;
                                    m_viewHeight = m_AutoSizeHeight;
                                }

                                setViewSize(m_viewWidth, m_viewHeight);
                                LogManager.log(LOGCAT, "data w:" + m_dataWidth + " data H:" + m_dataHeight
                                        + " view w:" + m_viewWidth + " view H:" + m_viewHeight);
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }

        } else {

            m_dataWidth = width;
            m_dataHeight = height;
        }

        // Draws only once a nonzero size is stored; because the render mode is when-dirty,
        // requestRender is what makes the frame appear.
        if (m_dataWidth != 0 && m_dataHeight != 0) {
            m_OpenGLRender.setFrame(data, width, height);
            this.requestRender();
        }
    }

    /**
     * Enabling with the API the running thread already uses keeps that thread; a different API
     * replaces it, and disabling stops it.
     */
    public void startVideo(Base_P2P_Api api, boolean enabled) {
        if (enabled) {
            if (m_Thread_GetFrameData != null && m_Thread_GetFrameData.isAlive()) {
                if (!(api == m_Thread_GetFrameData.getApi())) {
                    m_Thread_GetFrameData.stopThread();
                    m_Thread_GetFrameData = null;
                    m_Thread_GetFrameData = this.new GetFrameDataThread(api);
                    m_Thread_GetFrameData.start();
                }
            } else {
                m_Thread_GetFrameData = this.new GetFrameDataThread(api);
                m_Thread_GetFrameData.start();
            }
        } else {
            if (m_Thread_GetFrameData != null) {
                m_Thread_GetFrameData.stopThread();
                m_Thread_GetFrameData = null;
            }
        }
    }

    /**
     * Worker that pulls decoded frames from one API until stopThread clears the volatile running
     * flag.
     */
    class GetFrameDataThread extends Thread {
        private volatile boolean running = true;
        private boolean finished = false;
        private Base_P2P_Api api = null;

        public GetFrameDataThread(Base_P2P_Api api) {
            this.api = api;
        }

        public Base_P2P_Api getApi() {
            return api;
        }

        public void stopThread() {
            running = false;
            finished = false;
            api = null;
        }

        public void run() {
            FrameBuffer frame;
            // stopThread clears the field; the frames taken are returned to the api they came from.
            Base_P2P_Api api = this.api;
            // Each frame goes to countFPS and setFrameData and is then handed back with
            // unLockFrame; when no frame is ready the loop sleeps 30 ms, and any exception is
            // ignored so the loop keeps running.
            while (running) {
                try {
                    frame = api.getFrameDataDec();
                    if (frame != null) {
                        countFPS();
                        setFrameData(frame.yuvData.yuvbuffer, frame.yuvData.width, frame.yuvData.height);
                        api.unLockFrame(frame);
                    } else
                        sleep(30);
                } catch (Exception e) {

                }
            }
        }

    }

    private float m_x = 0, m_y = 0;
    /**
     * Pan steps start only after a finger moves more than DIFF pixels from its anchor; m_dis is
     * the pinch base distance.
     */
    private final int DIFF = 100;
    private float m_dis = 300;

    /**
     * Zoom-and-pan mode: one finger pans when zoomed in, two fingers set the scale, and a short
     * tap reports a click.
     */
    private OnTouchListener m_OnTouchListener_normal = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();

            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() == 1) {
                    m_touchDownT = Calendar.getInstance();
                    m_x = event.getX();
                    m_y = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                m_x = event.getX(0);
                m_y = event.getY(0);
                // The pinch base distance is taken when the second finger lands, so later scale
                // values are relative to this spread.
                m_dis = distance(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                m_x = event.getX();
                m_y = event.getY();
                // After a finger lifts, the base becomes 100 px, so a new pinch without a fresh
                // pointer-down measures against that.
                m_dis = 100;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {

                    // The pan offset moves by the drag as a fraction of the view size, e.g. a 150
                    // px move in a 1000 px wide view adds 0.15; the anchor is moved to the new
                    // point only once the threshold is passed.
                    float diffx = event.getX() - m_x;
                    float diffy = event.getY() - m_y;
                    if (diffx > DIFF) {
                        m_XDiff = m_XDiff + (diffx / getWidth());
                        m_x = event.getX();
                    } else if (diffx < -DIFF) {

                        m_XDiff = m_XDiff + (diffx / getWidth());
                        m_x = event.getX();

                    }

                    if (diffy > DIFF) {
                        // The vertical offset is subtracted, so dragging down lowers m_YDiff.
                        m_YDiff = m_YDiff - (diffy / getHeight());
                        m_y = event.getY();
                    } else if (diffy < -DIFF) {
                        m_YDiff = m_YDiff - (diffy / getHeight());
                        m_y = event.getY();
                    }
                    // Pan offsets are sent to the renderer only while the scale is above 1.
                    if (m_Scale > 1) {
                        setScaleSize(m_Scale, m_XDiff, m_YDiff);
                    }
                } else if (event.getPointerCount() >= 2) {
                    // Scale is the current spread over the base spread, held within 1 to 3;
                    // dropping below 1 also clears the pan offsets.
                    m_Scale = distance(event) / m_dis;
                    if (m_Scale < 1) {
                        m_Scale = 1;
                        m_XDiff = 0;
                        m_YDiff = 0;
                    }

                    if (m_Scale > 3)
                        m_Scale = 3;
                    setScaleSize(m_Scale, m_XDiff, m_YDiff);

                }
                break;

            case MotionEvent.ACTION_UP:
                // A release within 500 ms of the single-finger down counts as a click.
                if (Calendar.getInstance().getTimeInMillis() - m_touchDownT.getTimeInMillis() < 500) {
                    if (m_OnOpenGLCameraViewClickListener != null)
                        m_OnOpenGLCameraViewClickListener.onClick(OpenGLCameraView.this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
            }

            return true;
        }
    };

    /**
     * Counts frames only while IpCamManager.m_showLog is set; once more than 3000 ms have passed
     * since the window start, the count is divided by 3 s, e.g. 75 frames give 25, and results of
     * 30 or more are reported as 29.9.
     */
    private void countFPS() {
        if (IpCamManager.m_showLog) {
            m_framenumber++;
            m_fpsT2 = System.currentTimeMillis();
            m_fpsTD = m_fpsT2 - m_fpsT1;

            if (m_fpsTD > INFO_UPDATE_TIME_OUT) {
                m_fpsT1 = m_fpsT2;
                m_fps = (float)m_framenumber / ((float)INFO_UPDATE_TIME_OUT / 1000);
                if (m_fps >= 30)
                    m_fps = 29.9f;

                m_framenumber = 0;
            }
        }
    }

    public float getFPS() {
        return m_fps;
    }

    /**
     * Returns the most recent frame size, or zeros before the first frame.
     */
    public int[] getFrameSize() {
        return new int[] { m_dataWidth, m_dataHeight };
    }

    /**
     * Sets the snapshot request flag on the renderer; the result reaches the listener set through
     * setSnapshotListener.
     */
    public void takeSnapshot() {
        m_OpenGLRender.snapshotRequested = true;

    }

    public void setSnapshotListener(IsSnapshotInterface snapshotInterface) {
        m_OpenGLRender.snapshotCallback = snapshotInterface;
    }

    /**
     * Set on a single-pointer down and compared against the release time to detect a tap.
     */
    private Calendar m_touchDownT = null;

}
