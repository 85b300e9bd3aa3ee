/*
 * Shows a recorded playback in portrait, with a video view, play/pause/stop buttons, five
 * view-mode buttons, a back button and a seek bar with time labels. Button presses call into
 * PlayBack_Activity through sendPlayControl, seekTo and finish. The activity calls back with
 * startVideo, stopVideo, showControls, the two time setters and updatePlayButtons, which reads the
 * activity's playState. View modes set the device's fec flag and mode on IpCamManager and the
 * view's touch type and zoom. Modes 1 and 2 also store fecMode on the activity, so the landscape
 * fragment and a rebuilt portrait view start with matching touch and zoom.
 */
package com.ixrelor.activity.Ipcam.CameraPlayBack;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.MediaUtils;
import com.selnovo.totokan.R;

public class PortraitPlayBackFragment extends Fragment {
    private OpenGLCameraView	cameraView		= null;

    private Button				playButton;
    private Button				pauseButton;
    private Button				stopButton;
    private Button				normalModeButton;
    private Button				panoramaButton;
    private Button				twoViewButton;
    private Button				threeViewButton;
    private Button				fourViewButton;

    private RelativeLayout		controlView;
    private TextView			currentTimeText;
    private TextView			totalTimeText;
    private SeekBar				timeSeekBar;

    /**
     * True unless the user is dragging the seek bar; while false, time updates change the label
     * but not the thumb.
     */
    private boolean				updateProgress;

    /**
     * Play sends control 0 (resume or start again), pause 1 (pause or resume) and stop 2 to the
     * activity.
     */
    private OnClickListener		playControlListener		= new OnClickListener() {
                                             public void onClick(View v) {
                                                 int id = v.getId();

                                                 // The clicked view is matched by id against the
                                                 // three play buttons, and any other id is ignored.
                                                 if (id == playButton.getId()) {
                                                     ((PlayBack_Activity) getActivity()).sendPlayControl(0);
                                                 } else if (id == pauseButton.getId()) {
                                                     ((PlayBack_Activity) getActivity()).sendPlayControl(1);
                                                 } else if (id == stopButton.getId()) {
                                                     ((PlayBack_Activity) getActivity()).sendPlayControl(2);
                                                 }
                                             }
                                         };

    /**
     * Modes 3 to 5 leave the activity's fecMode unchanged, so a rebuilt view or a rotation falls
     * back to whichever of mode 1 or 2 was picked last.
     */
    private OnClickListener		viewModeListener		= new OnClickListener() {
                                             public void onClick(View v) {
                                                 int id = v.getId();

                                                 if (id == normalModeButton.getId()) {
                                                     ((PlayBack_Activity) getActivity()).fecMode = 1;
                                                     setViewMode(1);
                                                 } else if (id == panoramaButton.getId()) {
                                                     ((PlayBack_Activity) getActivity()).fecMode = 2;
                                                     setViewMode(2);
                                                 } else if (id == twoViewButton.getId()) {
                                                     setViewMode(3);
                                                 } else if (id == threeViewButton.getId()) {
                                                     setViewMode(4);
                                                 } else if (id == fourViewButton.getId()) {
                                                     setViewMode(5);
                                                 }
                                             }
                                         };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_playback_portrait, container, false);
        cameraView = v.findViewById(R.id.glCameraView);

        // size the video view once the screen and bar sizes are known
        cameraView.postDelayed(new Runnable() {
            public void run() {
                int viewHeight, viewWidth;
                try {
                    viewWidth = AppEnvironment.getScreenWidth();
                    int statusBarHeight = MediaUtils.getStatusBarHeight(getActivity());
                    int navigationBarHeight = MediaUtils.getNavigationBarHeight(getActivity());
                    int heldBack = (int) (340 * AppEnvironment.getScreenDensity());
                    viewHeight = AppEnvironment.getScreenHeight() - statusBarHeight - navigationBarHeight - heldBack;
                } catch (Exception e) {
                    viewWidth = AppEnvironment.getScreenWidth();
                    viewHeight = viewWidth;

                }
                cameraView.setAutoSize(viewWidth, viewHeight, true, OpenGLCameraView.AutoSize_Auto);
            }
        }, 200);

        Button backButton = v.findViewById(R.id.button_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply finishes the activity; its onPause then sends the stop request and
                // turns reading and video off.
                getActivity().finish();
            }
        });

        playButton = v.findViewById(R.id.button1);
        playButton.setOnClickListener(playControlListener);
        pauseButton = v.findViewById(R.id.button2);
        pauseButton.setOnClickListener(playControlListener);
        stopButton = v.findViewById(R.id.button3);
        stopButton.setOnClickListener(playControlListener);

        normalModeButton = v.findViewById(R.id.button_c);
        normalModeButton.setOnClickListener(viewModeListener);
        panoramaButton = v.findViewById(R.id.button_360);
        panoramaButton.setOnClickListener(viewModeListener);
        twoViewButton = v.findViewById(R.id.button_2);
        twoViewButton.setOnClickListener(viewModeListener);
        threeViewButton = v.findViewById(R.id.button_3);
        threeViewButton.setOnClickListener(viewModeListener);
        fourViewButton = v.findViewById(R.id.button_4);
        fourViewButton.setOnClickListener(viewModeListener);

        // Restores the mode last stored on the activity (1 at first); setViewMode uses the mode
        // buttons and cameraView, so this must come after they are looked up.
        setViewMode(((PlayBack_Activity) getActivity()).fecMode);

        controlView = v.findViewById(R.id.ctrl_view);
        // Stays hidden until the activity calls showControls once a nonzero total time is known.
        controlView.setVisibility(View.INVISIBLE);

        currentTimeText = v.findViewById(R.id.cur_time);
        totalTimeText = v.findViewById(R.id.toto_time);
        timeSeekBar = v.findViewById(R.id.sb1);

        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Thumb updates are turned back on, and the dropped position in seconds goes to
                // the activity, which ignores it while an earlier seek is pending.
                updateProgress = true;
                ((PlayBack_Activity) getActivity()).seekTo(seekBar.getProgress());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                updateProgress = false;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        updateProgress = true;

        return v;
    }

    /**
     * Turns every mode button off, then turns on the one for viewMode; an unknown value leaves all
     * off. Mode 2 maps to setFecMode(1) and mode 3 to setFecMode(3); modes 4 and 5 change only the
     * highlight and zoom, keeping earlier fec settings.
     */
    public void setViewMode(int viewMode) {
        normalModeButton.setBackgroundResource(R.drawable.icon_360_c_off);
        panoramaButton.setBackgroundResource(R.drawable.icon_360_360_off);
        twoViewButton.setBackgroundResource(R.drawable.icon_360_2_off);
        threeViewButton.setBackgroundResource(R.drawable.icon_360_3_off);
        fourViewButton.setBackgroundResource(R.drawable.icon_360_4_off);

        if (viewMode == 1) {
            normalModeButton.setBackgroundResource(R.drawable.icon_360_c_on);
            // Normal mode turns fec off for this device and pairs touch type 0 with zoom, the same
            // settings the landscape fragment uses for fecMode 1.
            IpCamManager.getInstance().setFec(((PlayBack_Activity) getActivity()).deviceId, false);
            cameraView.setTouchType(0);
            cameraView.setZoom(true);
        } else if (viewMode == 2) {
            panoramaButton.setBackgroundResource(R.drawable.icon_360_360_on);
            // Panorama turns fec on with mode 1 and uses touch type 1 without zoom, matching the
            // landscape settings for fecMode 2.
            IpCamManager.getInstance().setFec(((PlayBack_Activity) getActivity()).deviceId, true);
            IpCamManager.getInstance().setFecMode(1);
            cameraView.setTouchType(1);
            cameraView.setZoom(false);
        } else if (viewMode == 3) {
            twoViewButton.setBackgroundResource(R.drawable.icon_360_2_on);
            IpCamManager.getInstance().setFec(((PlayBack_Activity) getActivity()).deviceId, true);
            IpCamManager.getInstance().setFecMode(3);
            cameraView.setTouchType(1);
            cameraView.setZoom(false);
        } else if (viewMode == 4) {
            // Modes 4 and 5 only turn zoom off; the touch type and fec settings stay as the
            // previous mode left them.
            threeViewButton.setBackgroundResource(R.drawable.icon_360_3_on);
            cameraView.setZoom(false);
        } else if (viewMode == 5) {
            fourViewButton.setBackgroundResource(R.drawable.icon_360_4_on);
            cameraView.setZoom(false);
        }
    }

    public void updatePlayButtons() {
        // Play is lit while playing and pause while paused, and both are off when stopped; the
        // stop button's look never changes here.
        int playState = ((PlayBack_Activity) getActivity()).getPlayState();
        if (playState == 1) {
            playButton.setBackgroundResource(R.drawable.icon_play_on);
            pauseButton.setBackgroundResource(R.drawable.icon_pause_off);
        } else if (playState == 2) {
            playButton.setBackgroundResource(R.drawable.icon_play_off);
            pauseButton.setBackgroundResource(R.drawable.icon_pause_on);
        } else if (playState == 0) {
            playButton.setBackgroundResource(R.drawable.icon_play_off);
            pauseButton.setBackgroundResource(R.drawable.icon_pause_off);
        }
    }

    public void startVideo(String did) {
        // Both methods go through the view's startVideo with the device's P2P handle from
        // IpCamManager: true starts the video and false stops it.
        cameraView.startVideo(IpCamManager.getInstance().getP2pApi(did), true);
    }

    public void stopVideo(String did) {
        cameraView.startVideo(IpCamManager.getInstance().getP2pApi(did), false);
    }

    public void showControls() {
        controlView.setVisibility(View.VISIBLE);
    }

    public void setCurrentTime(int time) {
        // Seconds are shown as m:ss, so 59 becomes 0:59 and 3600 becomes 60:00.
        currentTimeText.setText(String.format("%d:%02d", time / 60, time % 60));
        if (updateProgress) {
            timeSeekBar.setProgress(time);
        }
    }

    public void setTotalTime(int time) {
        totalTimeText.setText(String.format("%d:%02d", time / 60, time % 60));
        // The seek bar range is 0 to the total, so progress values match the seconds that seekTo
        // sends.
        timeSeekBar.setMax(time);
    }
}
