/*
 * Inflates a panel of text fields that show connection and stream statistics for one camera uid,
 * and refreshes them every 3 seconds while the panel is visible. One Handler drives both jobs:
 * message 100 is the repeating refresh, and message 200 toggles visibility after a 5-second hold
 * on the view passed to setTouchViewForDebug. Showing the panel turns on the camera manager's
 * debug and log flags and starts the refresh loop. Hiding the panel or calling reset removes the
 * pending refresh and turns debug off. setTarget supplies the uid and the optional camera view
 * that the refresh reads from.
 */
package com.ixrelor.view.DebugView;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.selnovo.totokan.R;

/**
 * DebugView is a view to show some information while OpenGLCameraView is playing
 *
 */
public class DebugView extends LinearLayout {
    private IpCamManager  camManager = null;
    private TextView viewWidthView;
    private TextView viewHeightView;
    private TextView connectView;
    private TextView connectTypeView;
    private TextView readView;
    private TextView fpsView;
    private TextView readByteView;
    private TextView didView;
    private TextView decView;
    private Button emailButton;
    private String uid = "";
    private OpenGLCameraView cameraView = null;

    public DebugView(Context context) {
        super(context);
        init(context);
    }

    public DebugView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    /**
     * initialize the parameters
     *
     */
    private void init(Context context){
        camManager = IpCamManager.getInstance();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_debug, this);
        didView = findViewById(R.id.textView_did);
        connectView = findViewById(R.id.textView_connect);
        connectTypeView = findViewById(R.id.textView_connecttype);
        viewWidthView = findViewById(R.id.textView_viewwidth);
        viewHeightView = findViewById(R.id.textView_viewheight);
        readView = findViewById(R.id.textView_read);
        fpsView = findViewById(R.id.textView_fps);
        readByteView = findViewById(R.id.textView_readbyte);
        decView = findViewById(R.id.textView_dec);
        emailButton = findViewById(R.id.button_sendemail);
        emailButton.setVisibility(View.GONE);
        emailButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds an ACTION_SEND intent with a fixed recipient and subject and starts it
                // directly from the view's context.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@camera-support.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Ipcam Error Log");
                i.setType("message/rfc882");
                Intent.createChooser(i, "select email client");
                getContext().startActivity(i);
            }

        });

    }

    public void setTarget(String uid, OpenGLCameraView cameraView){
        this.uid = uid;
        this.cameraView = cameraView;
    }

    /**
     * Stops polling and clears the target before hiding, so a later toggle polls with an empty uid
     * until setTarget is called again.
     */
    public void reset(){
        stopDebug();
        this.uid = "";
        this.cameraView = null;
        setVisibility(View.GONE);
    }

    private void startDebug(){
        // Posts the first refresh at once, and the handler reschedules itself from there.
        handler.sendEmptyMessage(100);
        camManager.setDebug(true);
        camManager.setShowLog(true);
    }

    private void stopDebug(){
        handler.removeMessages(100);
        camManager.setDebug(false);
    }

    /**
     * Built without a Looper argument, so it handles messages on the looper of the thread that
     * constructs the view, and all widget updates run there.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 100:
                    // Dropping any queued refresh before reposting keeps exactly one pending 100
                    // message, even after repeated startDebug calls.
                    handler.removeMessages(100);
                    refreshInfo();
                    handler.sendEmptyMessageDelayed(100, 3000);
                    break;
                case 200:
                    // Drops any duplicate pending toggle, then flips between shown with polling
                    // and hidden without.
                    clearHandMsg();
                    if(getVisibility() == View.GONE){
                        setVisibility(View.VISIBLE);
                        startDebug();
                    }else{
                        setVisibility(View.GONE);
                        stopDebug();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private void refreshInfo(){
        // An exception skips the remaining updates for this pass only, because the handler reposts
        // the next refresh after this method returns.
        try{
            didView.setText(uid);

            // Status codes 0 to 3 map to labels, and any other value blanks the field.
            switch(camManager.getConnectStatus(uid)){
                case 0:
                    connectView.setText("Disconnect");
                    break;
                case 1:
                    connectView.setText("Connecting");
                    break;
                case 2:
                    connectView.setText("Connected");
                    break;
                case 3:
                    connectView.setText("Invalid PWD");
                    break;
                default:
                    connectView.setText("");
                    break;
            }

            connectTypeView.setText("ConType:");

            if(cameraView != null){
                // Index 0 is shown as width and index 1 as height. Without a camera view, the size
                // and FPS fields keep their last text.
                int[] sizes = cameraView.getFrameSize();
                viewWidthView.setText("W:" + sizes[0]);
                viewHeightView.setText("H:" + sizes[1]);
            }

            // The read FPS, byte and decode counters all come from the P2P API for the same uid.
            readView.setText("ReadFPS:" + camManager.getP2pApi(uid).getFPS());
            if(cameraView != null) {
                fpsView.setText("FPS:" + cameraView.getFPS());
            }
            readByteView.setText("ReadByte:" + camManager.getP2pApi(uid).getReadVideoByte());
            decView.setText("Dec:" + camManager.getP2pApi(uid).getDecCount());
        }catch (Exception e){}
    }

    private void clearHandMsg(){
        handler.removeMessages(200);
    }

    /**
     * Down arms the 5-second toggle and up or cancel cancels it. Returning true on down keeps the following
     * events coming.
     */
    public void setTouchViewForDebug(View view){
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        ret = true;
                        // Clearing first means a second finger-down restarts the 5-second
                        // countdown instead of queuing another toggle.
                        clearHandMsg();
                        // a long press of 5 seconds toggles the debug view
                        handler.sendEmptyMessageDelayed(200, 5000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ret = true;
                        clearHandMsg();
                        break;
                    // Move events are not consumed, but the pending toggle stays, so a hold that
                    // drifts still counts.
                    case MotionEvent.ACTION_MOVE:
                        ret = false;
                        break;
                    default:
                        ret = false;
                        break;
                }
                return ret;
            }

        });
    }

}
