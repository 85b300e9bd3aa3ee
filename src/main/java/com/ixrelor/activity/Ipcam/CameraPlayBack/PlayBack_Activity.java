/*
 * Plays back one recorded event from a camera by sending playback commands (794) through
 * IpCamManager and handling their replies (795) in onCmdIn. Each result is forwarded to whichever
 * of two fragments matches the current orientation. onCreate reads the device id, password and
 * RecordItem from the intent and asks for the event to start. The start reply stores the playback
 * handle and the total length. After that, pause, stop, finish, onPause and onResume switch
 * readPlayBack/listenPlayBack and the fragment's video view on and off together. playState is
 * shared with the portrait buttons, and per-frame times arrive through the frame timer listener
 * set in onResume.
 */
package com.ixrelor.activity.Ipcam.CameraPlayBack;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixrelor.activity.Ipcam.Record.RecordItem;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.IFrameTimer;
import com.ixrelor.util.MediaUtils;
import com.selnovo.totokan.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PlayBack_Activity extends Base_Activity implements IpCamInterFace {
    private byte[]			buffer			= null;

    /**
     * 0 after a stop or finish reply, 1 after a start or resume, 2 after a pause; only onCmdIn
     * changes it.
     */
    private int				playState		= 0;

    private IpCamManager	camManager		= null;
    private FragmentManager	fragmentManager	= null;

    /**
     * 0 is portrait and 1 is landscape; every forwarding method uses it to pick the fragment and
     * does nothing for any other value.
     */
    private int				orientation		= 0;

    private PortraitPlayBackFragment	portraitFragment	= null;
    private HorizontalPlayBackFragment	landscapeFragment	= null;

    /**
     * Handle from the start reply; while it is -1, resumePlayBack and pausePlayBack do nothing.
     */
    private int				playBackId		= -1;

    private Handler			handler			= new Handler();

    public String			deviceId;
    public String			password;
    private RecordItem		recordEvent;

    /**
     * Both values are in seconds; totalTime is kept so it can be pushed again to a fragment shown
     * after a rotation.
     */
    private int				totalTime;
    private int				currentTime;

    /**
     * seeking is true from seekTo until the seek reply; pendingRestore becomes true once a nonzero
     * total time arrives and tells switchFragment to reveal controls on the new fragment.
     */
    private boolean			seeking;
    private boolean			pendingRestore;

    /**
     * Set to 1 or 2 by the portrait mode buttons, and read by both fragments when building their
     * view or starting video.
     */
    public int				fecMode			= 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // A failure reading the extras is only printed, and the fields keep whatever was read
        // before the failure.
        try {
            deviceId = getIntent().getExtras().getString("did");
            password = getIntent().getExtras().getString("pw");
            recordEvent = (RecordItem) getIntent().getExtras().getSerializable("event");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        camManager = IpCamManager.getInstance();
        fragmentManager = getFragmentManager();

        setupViews();

        // 794: playback control command, 16 requests the start of the recorded event
        CMD_Head startCMD = new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toSearchCmd(0, 16)));
        camManager.sendIOCmd(startCMD);

        seeking = false;
        pendingRestore = false;
    }

    private void setupViews() {
        setTitleBarVisible(false);
        setBottomBarVisible(false);
        setContentLayout(R.layout.activity_fragment);

        DisplayMetrics dm = MediaUtils.getDisplayMetrics(this);
        // Wider than tall counts as landscape (1); anything else, including a square screen,
        // counts as portrait (0).
        if (dm.widthPixels > dm.heightPixels) {
            orientation = 1;
        } else {
            orientation = 0;
        }

        switchFragment(orientation);
    }

    /**
     * Stops video on the fragment being left and swaps in the other one; each fragment is created
     * once and reused. Because the transaction commits asynchronously, video on the new fragment
     * starts 200 ms later. At that point, if a playback was already initialised, the controls and
     * stored total time are shown there too, and the next frame tick fills in the current time.
     */
    private void switchFragment(int orientation) {
        if (orientation == 0) {
            setStatusBarVisible(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (landscapeFragment != null) {
                landscapeFragment.stopVideo(deviceId);
            }

            if (portraitFragment == null) {
                portraitFragment = new PortraitPlayBackFragment();
            }
            transaction.replace(R.id.frameLayout1, portraitFragment);
            transaction.commit();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    portraitFragment.startVideo(deviceId);
                    if (pendingRestore) {
                        showControls();
                        setTotalTime(totalTime);
                    }
                }
            }, 200);
        } else if (orientation == 1) {
            setStatusBarVisible(false);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (portraitFragment != null) {
                portraitFragment.stopVideo(deviceId);
            }

            if (landscapeFragment == null) {
                landscapeFragment = new HorizontalPlayBackFragment();
            }
            transaction.replace(R.id.frameLayout1, landscapeFragment);
            transaction.commit();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    landscapeFragment.startVideo(deviceId);
                    if (pendingRestore) {
                        showControls();
                        setTotalTime(totalTime);
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape change the stored orientation; for any other value the
        // previous one is kept, and switchFragment runs in every case.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 0;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 1;
        }
        switchFragment(orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the manager's callback target so onCmdIn gets the 795 replies;
        // onPause clears it again.
        camManager.setIpCamInterFace(PlayBack_Activity.this);

        // Frame times from the camera view go to onFrameTick, which moves the work onto the UI
        // thread.
        camManager.setFrameTimerListener(deviceId, new IFrameTimer() {
            @Override
            public void frameTimer(int time) {
                onFrameTick(time);
            }
        });

        // onPause stopped the camera's playback, so a playback that had started is asked for
        // again, as onCreate asks for it. Reading restarts only if a playback handle already
        // exists; before the first start response this does nothing.
        if (playBackId != -1) camManager.sendIOCmd(new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toSearchCmd(0, 16))));
        // resumePlayBack acts only once a handle exists, while startVideo runs on the current
        // fragment whatever the playState.
        resumePlayBack();
        startVideo();
    }

    @Override
    protected void onPause() {
        camManager.setFrameTimerListener(deviceId, null);

        // Request 1 asks the camera to stop, the same request the stop button sends, before the
        // callback is cleared and reading and video are stopped here.
        CMD_Head startCMD = new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toSearchCmd(0, 1)));
        camManager.sendIOCmd(startCMD);

        camManager.setIpCamInterFace(null);
        pausePlayBack();
        stopVideo();
        super.onPause();
    }

    public int getPlayState() {
        return playState;
    }

    private void resumePlayBack() {
        // readPlayBack and listenPlayBack are always switched together with the same flag and the
        // same handle.
        if (playBackId != -1) {
            camManager.readPlayBack(deviceId, true, playBackId);
            camManager.listenPlayBack(deviceId, true, playBackId);
        }
    }

    private void pausePlayBack() {
        if (playBackId != -1) {
            camManager.readPlayBack(deviceId, false, playBackId);
            camManager.listenPlayBack(deviceId, false, playBackId);
        }
    }

    private void updatePlayButtons() {
        if (orientation == 0) {
            portraitFragment.updatePlayButtons();
        } else if (orientation == 1) {
            landscapeFragment.updatePlayButtons();
        }
    }

    private void startVideo() {
        if (orientation == 0) {
            portraitFragment.startVideo(deviceId);
        } else if (orientation == 1) {
            landscapeFragment.startVideo(deviceId);
        }
    }

    private void stopVideo() {
        if (orientation == 0) {
            portraitFragment.stopVideo(deviceId);
        } else if (orientation == 1) {
            landscapeFragment.stopVideo(deviceId);
        }
    }

    /**
     * ctl 1, and ctl 0 while paused, send request 0, which the response handler treats as a
     * pause/resume toggle; ctl 0 while stopped sends request 16, the start that onCreate sends;
     * ctl 2 sends request 1, a stop. Anything else, such as ctl 0 while playing, sends nothing.
     */
    public void sendPlayControl(int ctl) {
        if (ctl == 1 || (ctl == 0 && playState == 2)) {
            CMD_Head startCMD = new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toSearchCmd(0, 0)));
            camManager.sendIOCmd(startCMD);
        } else if (ctl == 0 && playState == 0) {
            CMD_Head startCMD = new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toSearchCmd(0, 16)));
            camManager.sendIOCmd(startCMD);
        } else if (ctl == 2) {
            CMD_Head startCMD = new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toSearchCmd(0, 1)));
            camManager.sendIOCmd(startCMD);
        }
    }

    /**
     * Only one seek is in flight at a time: calls while seeking is true are dropped, and frame
     * ticks stop moving the time until the opt 6 reply clears it. For example, seekTo(90) sends
     * request 6 carrying 90.
     */
    public void seekTo(int time) {
        if (seeking == false) {
            seeking = true;

            CMD_Head startCMD = new CMD_Head(deviceId, new Normal_CMD(794, recordEvent.toPlayCmd(0, 6, time)));
            camManager.sendIOCmd(startCMD);
        }
    }

    /**
     * Called from the start reply with the event length in seconds. A length of 0 leaves the
     * controls hidden and pendingRestore false, so later rotations do not reveal them either.
     */
    private void initPlayBack(int totalTime) {
        setTotalTime(totalTime);
        setCurrentTime(0);

        if (totalTime > 0) {
            pendingRestore = true;
            showControls();
        }
    }

    private void showControls() {
        if (orientation == 0) {
            portraitFragment.showControls();
        } else if (orientation == 1) {
            landscapeFragment.showControls();
        }
    }

    private void setCurrentTime(int time) {
        // The value is stored before it is forwarded so onFrameTick can compare it with totalTime.
        currentTime = time;
        if (orientation == 0) {
            portraitFragment.setCurrentTime(currentTime);
        } else if (orientation == 1) {
            landscapeFragment.setCurrentTime(currentTime);
        }
    }

    private void setTotalTime(int time) {
        totalTime = time;
        if (orientation == 0) {
            portraitFragment.setTotalTime(totalTime);
        } else if (orientation == 1) {
            landscapeFragment.setTotalTime(totalTime);
        }
    }

    /**
     * Frame times may arrive off the UI thread, so the update is posted. If the last shown time is
     * past totalTime, it is clamped to totalTime and this tick is ignored; otherwise the tick is
     * shown unless a seek is pending. For example, with totalTime 60, a currentTime of 61 shows
     * 60, while a currentTime of 30 and a tick of 31 shows 31.
     */
    public void onFrameTick(final int time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentTime > totalTime) {
                    setCurrentTime(totalTime);
                } else {
                    if (!seeking) {
                        setCurrentTime(time);
                    }
                }
            }
        });
    }

    /**
     * Only onCmdIn is handled; the other callbacks here are empty.
     */
    @Override
    public void onConnect(P2p_Action_Response resp) {
    }

    @Override
    public void onCmdOut(P2p_Action_Response resp) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> result) {
    }

    @Override
    public void onActionFinish(String did, String cmd, Object result) {
    }

    @Override
    public void onVideo(P2p_Action_Response resp) {
    }

    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        // 795: response to a playback control command
        if (resp.ret_CmdIn.ioCtrlType[0] == 795) {
            // The reply is read little-endian: opt from bytes 0-3, obj from 4-7 and val from
            // 16-19, with bytes 8-15 skipped.
            ByteBuffer bb = ByteBuffer.wrap(resp.ret_CmdIn.data);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            int opt = bb.getInt();
            int obj = bb.getInt();
            ((Buffer) bb).position(16);
            int val = bb.getInt();

            // opt 16 accepts the start: obj is the playback handle and val the total length in
            // seconds, and reading, video, buttons and controls are brought up in that order.
            if (opt == 16) {
                playBackId = obj;
                playState = 1;

                resumePlayBack();
                startVideo();
                updatePlayButtons();
                initPlayBack(val);
            } else if (opt == 0) {
                // opt 0 toggles: a stopped or playing state becomes paused, and a paused state
                // goes back to playing.
                if (playState != 2) {
                    playState = 2;

                    pausePlayBack();
                    stopVideo();
                } else {
                    playState = 1;

                    resumePlayBack();
                    startVideo();
                }
                updatePlayButtons();
            } else if (opt == 1) {
                playState = 0;

                pausePlayBack();
                stopVideo();
                updatePlayButtons();
            } else if (opt == 7) {
                playState = 0;

                pausePlayBack();
                stopVideo();
                updatePlayButtons();

                Toast.makeText(context, "play finished", Toast.LENGTH_SHORT).show();
            } else if (opt == 6) {
                // opt 6 is the seek reply: val is the position reached and is shown at once, and
                // clearing seeking lets ticks and new seeks through again.
                setCurrentTime(val);
                seeking = false;
                Log.w("playback", "seek resp:" + val);
            }
        }
    }
}
