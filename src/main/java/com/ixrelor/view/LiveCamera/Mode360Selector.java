/*
 * A row of five buttons that picks a viewing mode, numbered 1 to 5, for a live camera view. The
 * choice is stored both in this view's type and in the host activity's zoomMode. init reads
 * zoomMode back, so a new selector opens on the previous choice, and the context must therefore be
 * a CameraLive_Fragment_Activity. setType lights one button and, for modes 1 to 3, reconfigures
 * the camera manager and the OpenGL view.
 */
package com.ixrelor.view.LiveCamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixrelor.activity.Ipcam.CameraLive.CameraLive_Fragment_Activity;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.selnovo.totokan.R;

public class Mode360Selector extends LinearLayout{
    
    private Button circleButton;
    private Button button360;
    private Button button2;
    private Button button3;
    private Button button4;
    
    private String cameraUid = "";
    private int type = 0;
    
    private LayoutInflater inflater = null;
    private OpenGLCameraView cameraView = null;
    
    private IpCamManager camManager = null;
    
    /**
     * cameraView and cameraUid are assigned before init because init calls setType, which uses
     * both.
     */
    public Mode360Selector(Context context, OpenGLCameraView cameraView, String cameraUid) {
        super(context);
        this.cameraView = cameraView;
        this.cameraUid = cameraUid;
        init();
    }
    
    private void init() {
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_360, this);
        circleButton = findViewById(R.id.button_c);
        circleButton.setOnClickListener(clickListener);
        button360 = findViewById(R.id.button_360);
        button360.setOnClickListener(clickListener);
        button2 = findViewById(R.id.button_2);
        button2.setOnClickListener(clickListener);
        button3 = findViewById(R.id.button_3);
        button3.setOnClickListener(clickListener);
        button4 = findViewById(R.id.button_4);
        button4.setOnClickListener(clickListener);
        
        camManager = IpCamManager.getInstance();
        setType(((CameraLive_Fragment_Activity)getContext()).zoomMode);
    }
    
    public int getType() {
        return this.type;
    }
    
    public void setType(int type) {
        this.type = type;
        
        // Every button goes to its off image first, so only the selected one shows as on. A value
        // outside 1..5 leaves all buttons off and changes no settings.
        circleButton.setBackgroundResource(R.drawable.icon_360_c_off);
        button360.setBackgroundResource(R.drawable.icon_360_360_off);
        button2.setBackgroundResource(R.drawable.icon_360_2_off);
        button3.setBackgroundResource(R.drawable.icon_360_3_off);
        button4.setBackgroundResource(R.drawable.icon_360_4_off);
        // Only mode 1 calls setZoom and uses touch type 0. Modes 2 and 3 switch setFec on with fec
        // mode 1 or 3 and touch type 1.
        if(type == 1) {
            circleButton.setBackgroundResource(R.drawable.icon_360_c_on);
            camManager.setFec(cameraUid, false);
            cameraView.setTouchType(0);
            cameraView.setZoom(true);
        } else if(type == 2) {
            button360.setBackgroundResource(R.drawable.icon_360_360_on);
            camManager.setFec(cameraUid, true);
            camManager.setFecMode(1);
            cameraView.setTouchType(1);
        } else if(type == 3) {
            button2.setBackgroundResource(R.drawable.icon_360_2_on);
            camManager.setFec(cameraUid, true);
            camManager.setFecMode(3);
            cameraView.setTouchType(1);
        } else if(type == 4) {
            // Modes 4 and 5 change only the button image, so the camera and view keep the settings
            // of the previous mode.
            button3.setBackgroundResource(R.drawable.icon_360_3_on);
        } else if(type == 5) {
            button4.setBackgroundResource(R.drawable.icon_360_4_on);
        }
    }
    
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Buttons map to modes in layout order, so button2 is mode 3, button3 is mode 4 and
            // button4 is mode 5. The activity is updated before setType so the choice outlives
            // this view.
            int id = v.getId();
            if(id == circleButton.getId()) {
                ((CameraLive_Fragment_Activity)getContext()).zoomMode = 1;
                setType(1);
            } else if(id == button360.getId()) {
                ((CameraLive_Fragment_Activity)getContext()).zoomMode = 2;
                setType(2);
            } else if(id == button2.getId()) {
                ((CameraLive_Fragment_Activity)getContext()).zoomMode = 3;
                setType(3);
            } else if(id == button3.getId()) {
                ((CameraLive_Fragment_Activity)getContext()).zoomMode = 4;
                setType(4);
            } else if(id == button4.getId()) {
                ((CameraLive_Fragment_Activity)getContext()).zoomMode = 5;
                setType(5);
            }
        }
        
    };
    
    
    
}
