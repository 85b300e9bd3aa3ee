/*
 * A RelativeLayout holding a mode button, a shutter and a hint text for one camera id, switching
 * between photo mode (0) and record mode (1). Each button handler changes state, then calls
 * setType, which redraws the icons and hint text and starts or stops the elapsed-time ticker.
 * Photos go through the shared OpenGLCameraView, while recording is started, stopped and timed
 * through the IpCamManager singleton under the camera id. The context must be a
 * CameraLive_Fragment_Activity, because the handlers cast it to set its toolMode, defaultToolMode
 * and zoomMode fields.
 */
package com.ixrelor.view.LiveCamera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrelor.activity.Ipcam.CameraLive.CameraLive_Fragment_Activity;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.selnovo.totokan.R;

import java.io.File;
import java.util.Calendar;

public class CameraRecordView extends RelativeLayout {
    private LayoutInflater inflater = null;
    private Button modeButton = null;
    private ImageView shutterView = null;
    private TextView hintText = null;
    private TextView timeText = null;

    private int mode = 0;//0:Photo;1:Record
    /**
     * Full path of the file being recorded, set when recording starts. It stays non-null until
     * finishRecording hands it to the media scanner and clears it.
     */
    private String recordPath = null;
    private OpenGLCameraView cameraView;

    private String cameraId = "";

    /**
     * The id and camera view are stored before initViews, because the listeners and the first
     * setType call read them.
     */
    public CameraRecordView(Context context, String _id, OpenGLCameraView openGLCameraView) {
        super(context);

        cameraId = _id;
        cameraView = openGLCameraView;

        initViews();
    }

    /**
     * Builds a sortable file name of the form yyyyMMdd_HHmmss_SSS from the current local time.
     * Calendar.MONTH counts from zero, hence the +1, and a time of 9:05:07.042 ends in
     * _090507_042.
     */
    private static String getFileNameWithTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        String date = String.format("%4d%02d%02d_%02d%02d%02d_%03d", year, month, day, hour, minute, second, millisecond);
        return date;
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_pic, this);

        modeButton = findViewById(R.id.button1);
        // Flips between photo and record mode and copies the choice to the activity's tool mode
        // fields: 3 for record, 2 for photo.
        modeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mode == 0) {
                    mode = 1;

                    ((CameraLive_Fragment_Activity) getContext()).toolMode = 3;
                    ((CameraLive_Fragment_Activity) getContext()).defaultToolMode  = 3;

                } else if (mode == 1) {
                    mode = 0;

                    ((CameraLive_Fragment_Activity) getContext()).toolMode = 2;
                    ((CameraLive_Fragment_Activity) getContext()).defaultToolMode = 2;

                }
                setType(mode);
            }
        });

        shutterView = findViewById(R.id.imageView1);
        shutterView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The shutter sound is played inside a try whose exceptions are ignored, so a
                // failing notifier never blocks the snapshot.
                if (mode == 0) { //Photo Mode
                       //Take a picture
                    stopTimer();
                    try {
                        ((Base_Activity)getContext()).getMainApp().getNotifier().playShutterSound();
                    } catch (Exception e) {

                    }
                    cameraView.takeSnapshot();

                } else {
                    ((CameraLive_Fragment_Activity)getContext()).zoomMode = 1;
                    // Record mode sets the activity zoomMode to 1 and turns fec off for this
                    // camera before either starting or stopping a recording.
                    IpCamManager.getInstance().setFec(cameraId, false);

                    // When no recording is running a new one is started; otherwise the running one
                    // is finished.
                    if(!IpCamManager.getInstance().isStartRec(cameraId)) {

                        IpCamManager.getInstance().stopRec(cameraId);



                            String rootPath =  Environment.getExternalStorageDirectory() + "/"
                                    + Environment.DIRECTORY_DCIM + "/Totokan/";


                            File file = new File(rootPath);
                            File recFile = new File(file.getAbsolutePath() + "/" + cameraId);
                        // File.mkdir creates only the last path element, so the Totokan folder is
                        // made before the per-camera folder inside it.
                        if(!file.exists()) {
                            try
                            {
                                file.mkdir();
                            }
                            catch (SecurityException e)
                            {

                            }
                        }
                        if(!recFile.exists()) {
                            try
                            {
                                recFile.mkdir();
                            }
                            catch (SecurityException e)
                            {

                            }
                        }



                        // The time-stamped name keeps each recording a separate .mp4 under
                        // DCIM/Totokan/<cameraId>/.
                        String path = recFile.getAbsoluteFile() + "/" + getFileNameWithTime() + ".mp4";
                        IpCamManager.getInstance().startRec(cameraId, path);

                        // Keeping the path lets finishRecording register the finished file with
                        // the media scanner.
                        recordPath = path;


                    } else {
                        finishRecording();
                    }

                    // Redraws the shutter as STOP or REC according to the recording state just
                    // changed, and starts or stops the ticker to match.
                    setType(mode);
                }
            }
        });

        hintText = findViewById(R.id.textView1);

        timeText = findViewById(R.id.textView2);


        // Shows the initial photo state and hides the timer.
        setType(mode);
    }

    /**
     * Sets the mode and redraws for it. In record mode the running state comes from IpCamManager,
     * so the view shows the same STOP or REC state whoever started the recording.
     */
    public void setType(int newType) {
        mode = newType;

        if (mode == 0) {
            modeButton.setBackgroundResource(R.drawable.icon_camera1);
            shutterView.setImageResource(R.drawable.icon_takepic1);
            hintText.setText("Take picture");
            timeText.setVisibility(GONE);
            stopTimer();
        } else if (mode == 1) { //Record Mode
            timeText.setVisibility(VISIBLE);

            modeButton.setBackgroundResource(R.drawable.icon_camera2);
            if (IpCamManager.getInstance().isStartRec(cameraId)) {
                shutterView.setImageResource(R.drawable.icon_rec2);
                hintText.setText("STOP");
                // Starts the one-second ticker. The handler removes pending ticks first, so
                // calling this again does not start a second chain.
                timerHandler.sendEmptyMessage(100);
            } else if(!IpCamManager.getInstance().isStartRec(cameraId)){
                shutterView.setImageResource(R.drawable.icon_rec1);
                hintText.setText("REC");
                stopTimer();
                timeText.setText("00:00:00");
            }
        }
    }

    /**
     * Stops recording at once and, when a path is known, asks the media scanner to index it as
     * video/mp4 so it appears in the gallery.
     */
    public void finishRecording() {
        IpCamManager.getInstance().stopRecNow(cameraId);

        if (recordPath != null) {
            String[] typeFilterString = new String[]{"video/mp4"};

            MediaScannerConnection.scanFile(getContext(),
                    new String[] { recordPath }, typeFilterString,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            ((CameraLive_Fragment_Activity)getContext()).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), getContext().getString(R.string.toast_rec_finish), Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    });

            // The path is cleared as soon as the scan is requested, so a second call only stops
            // the recorder.
            recordPath = null;
        }
    }


    /**
     * Ticker driven by message 100: each tick updates the time text and schedules the next tick
     * 1000 ms later, until stopTimer removes it.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                removeMessages(100);
                updateTimer();

                sendEmptyMessageDelayed(100, 1000);
            }
        }
    };

    public void stopTimer() {
        timerHandler.removeMessages(100);

    }

    /**
     * Shows the time since IpCamManager's recording start as hh:mm:ss, or 00:00:00 when no start
     * time is known. For example, 3725000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05". Hours are
     * not wrapped, so 100 hours or more take three digits.
     */
    private void updateTimer() {

        if (mode == 1) {
            Calendar startCalendar = IpCamManager.getInstance().getRecStartTime(cameraId);

            if (startCalendar == null) {
                timeText.setText("00:00:00");
            } else {
                Calendar calendar = Calendar.getInstance();
                long time = calendar.getTimeInMillis()-startCalendar.getTimeInMillis();
                int seconds = (int) (time / 1000 % 60);
                int minute = (int) (time / 1000 / 60 % 60);
                int hour = (int) (time / 1000 / 60 / 60 );

                String str = String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", seconds);
                timeText.setText(str);
            }
        }
    }
}
