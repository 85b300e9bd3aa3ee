/*
 * Shows a recorded playback in landscape: a video view, a control bar that starts hidden, and a
 * seek bar with current and total time labels. PlayBack_Activity drives it by calling startVideo
 * and stopVideo as orientation and play state change, and by pushing times through setTotalTime
 * and setCurrentTime. A finished drag on the seek bar goes back to the activity's seekTo. While a
 * drag is in progress, updateProgress is false, so incoming times change the label but not the
 * thumb.
 */
package com.ixrelor.activity.Ipcam.CameraPlayBack;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.util.AppEnvironment;
import com.selnovo.totokan.R;

public class HorizontalPlayBackFragment extends Fragment {
    private OpenGLCameraView	cameraView		= null;

    private RelativeLayout		controlView;
    private TextView			currentTimeText;
    private TextView			totalTimeText;
    private SeekBar				timeSeekBar;

    private boolean				updateProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_playback_horizontal, container, false);

        cameraView = v.findViewById(R.id.glCameraView);

        // The view gets the screen height and the screen width less 10 dp; for example, a width of
        // 1080 at density 3 gives 1080 - 30 = 1050.
        int dimension = AppEnvironment.getScreenWidth() - (int) (10 * AppEnvironment.getScreenDensity());
        cameraView.setAutoSize(AppEnvironment.getScreenHeight(), dimension, true, OpenGLCameraView.AutoSize_Auto);

        controlView = v.findViewById(R.id.ctrl_view);
        // Stays hidden until the activity calls showControls, which happens only after a start
        // response with a nonzero total time.
        controlView.setVisibility(View.INVISIBLE);

        currentTimeText = v.findViewById(R.id.cur_time);
        totalTimeText = v.findViewById(R.id.toto_time);
        timeSeekBar = v.findViewById(R.id.sb1);

        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Thumb updates are turned back on, and the dropped position in seconds is passed
                // on; the activity ignores it while an earlier seek is still pending.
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

    // this layout has no play buttons to update
    public void updatePlayButtons() {
    }

    public void startVideo(String did) {
        cameraView.startVideo(IpCamManager.getInstance().getP2pApi(did), true);

        // The activity's fecMode is read on each start, so a mode picked in portrait carries over:
        // 1 gives touch type 0 with zoom, and any other value gives touch type 1 without zoom.
        if (((PlayBack_Activity) getActivity()).fecMode == 1) {
            cameraView.setTouchType(0);
            cameraView.setZoom(true);
        } else {
            cameraView.setTouchType(1);
            cameraView.setZoom(false);
        }
    }

    public void stopVideo(String did) {
        cameraView.startVideo(IpCamManager.getInstance().getP2pApi(did), false);
    }

    public void showControls() {
        controlView.setVisibility(View.VISIBLE);
    }

    public void setCurrentTime(int time) {
        // Seconds are shown as m:ss, so 125 becomes 2:05.
        currentTimeText.setText(String.format("%d:%02d", time / 60, time % 60));
        if (updateProgress) {
            timeSeekBar.setProgress(time);
        }
    }

    public void setTotalTime(int time) {
        totalTimeText.setText(String.format("%d:%02d", time / 60, time % 60));
        // The seek bar range is 0 to the total, so its progress is in seconds.
        timeSeekBar.setMax(time);
    }
}
