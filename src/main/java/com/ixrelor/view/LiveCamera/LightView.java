/*
 * Control panel for a camera light, with a power button, a 0–100% seek bar for manual mode, and
 * low, mid and high labels for level mode. The fields status, value and manualMode hold the state.
 * refreshUi repaints every widget from them, while sendValue and sendMode encode them as IO
 * command 1301 and send it through the camera manager to the stored uid. User actions (power
 * toggle, seek bar release, level tap) change state and send at once. setStatus and setValue only
 * repaint, so state read from the camera can be shown without echoing it back.
 */
package com.ixrelor.view.LiveCamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.selnovo.totokan.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LightView extends RelativeLayout {
    private LayoutInflater inflater = null;
    private Button powerButton;
    private TextView statusText;
    private TextView valueText;
    private SeekBar seekBar;
    private boolean status = false;
    /**
     * Holds a percentage in manual mode or a level from 0 to 2 in level mode. Switching modes
     * leaves the number unchanged.
     */
    private int value = 0;
    
    private LinearLayout levelLayout;
    private TextView lowText;
    private TextView midText;
    private TextView highText;
    
    private String uid = "";
    
    private boolean manualMode = true;
    
	private IpCamManager camManager = null;
	

    /**
     * Maps the tapped label to level 0, 1 or 2, highlights it and sends it right away.
     */
    private OnClickListener levelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == lowText.getId()) {
                value = 0;
            } else if(id == midText.getId()) {
                value = 1;
            } else if(id == highText.getId()) {
            	value = 2;
            }
            highlightLevel(value);
            sendValue();
        }

    };

    public LightView(Context context) {
        super(context);
        init();
    }

    public LightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public LightView(Context context, String uid) {
        super(context);
        this.uid = uid;
        init();
    }
    
    /**
     * Mode 0 is manual and anything else is level mode. The given uid is kept for later sends.
     * The view is refreshed, so with the light on the level listeners are attached at once.
     */
    public void setMode(int mode, String uid) {
        if(mode == 0) {
        	manualMode = true;
        	valueText.setVisibility(View.VISIBLE);
        	seekBar.setVisibility(View.VISIBLE);
        	levelLayout.setVisibility(View.GONE);
        } else {
            manualMode = false;
            valueText.setVisibility(View.GONE);
    	    seekBar.setVisibility(View.GONE);
    	    levelLayout.setVisibility(View.VISIBLE);
        }
        refreshUi();
        
        // Sent after the repaint. sendMode also stores the uid that later sendValue calls use.
        sendMode(uid);
    }

    private void init() {
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_light, this);
        powerButton = findViewById(R.id.button1);
        powerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current value is sent together with the new on/off flag.
                setStatus(!status);
                sendValue();
            }
            
        });
        statusText = findViewById(R.id.textView1);
        valueText = findViewById(R.id.textView_value);
        
        seekBar = findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Also runs for the setProgress call in refreshUi, which keeps value and its label
                // in step.
                value = progress;
                valueText.setText(value + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release sends, so one drag produces one command with the final value.
                sendValue();
            }
            
        });
        
        levelLayout = findViewById(R.id.linearLayout_level);
        lowText = findViewById(R.id.textView_low);
        
        midText = findViewById(R.id.textView_mid);
        midText.setOnClickListener(levelClickListener);
        highText = findViewById(R.id.textView_high);
        highText.setOnClickListener(levelClickListener);
        
        // Runs with status false, so it disables the seek bar and removes the label listeners just
        // set. They come back only when the light is on in level mode.
        refreshUi();
        camManager = IpCamManager.getInstance();

    }
    
    /**
     * The payload is a little-endian short, 1 for manual mode or 7 for level mode. The rest of the
     * 4-byte buffer stays zero.
     */
    private void sendMode(String uid) {
        this.uid = uid;
        ByteBuffer b;
        b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        if(manualMode) {
            b.putShort((short)1);
        } else {
            b.putShort((short)7);
        }
        CMD_Head head = new CMD_Head(uid, new Normal_CMD(1301, b));
        camManager.sendIOCmd(head);
    }
    
    /**
     * The payload is a little-endian short, 2 for manual or 8 for level, then an on/off byte and a
     * value byte, filling all 4 bytes. For example, manual, on and 75% gives 02 00 01 4B.
     */
    private void sendValue() {
        ByteBuffer b;
        b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        if(manualMode) {
            b.putShort((short)2);
        } else {
            b.putShort((short)8);
        }
        b.put((byte) (status ? 1 : 0));
        // value is cast to a single byte, and both the 0..100 and 0..2 ranges fit.
        b.put((byte)value);
        CMD_Head head = new CMD_Head(uid, new Normal_CMD(1301, b));
        camManager.sendIOCmd(head);
    }
    
    private void refreshUi() {
        // When off, the panel uses grey styling, a disabled seek bar and inert level labels, but
        // the current level stays highlighted.
        if(!status) {
            powerButton.setBackgroundResource(R.drawable.icon_led_off);
            statusText.setTextColor(getResources().getColor(R.color.gray_word));
            statusText.setText("OFF");
            valueText.setTextColor(getResources().getColor(R.color.gray_word));
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_off));
            seekBar.setEnabled(false);
            lowText.setOnClickListener(null);
            midText.setOnClickListener(null);
            highText.setOnClickListener(null);
            highlightLevel(value);
        } else {
        	if(status) {
        		powerButton.setBackgroundResource(R.drawable.icon_led_on);
                statusText.setTextColor(getResources().getColor(R.color.orange_word));
                statusText.setText("ON");
                valueText.setTextColor(getResources().getColor(R.color.orange_word));
                seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_on));
                seekBar.setEnabled(true);
                
                // Level labels get listeners only when the light is on and in level mode.
                if(!manualMode) {
                    lowText.setOnClickListener(levelClickListener);
                    midText.setOnClickListener(levelClickListener);
                    highText.setOnClickListener(levelClickListener);
                    highlightLevel(value);
                }
        	}
        }
        
        // Applied in every state, so the seek bar and its label follow value even while disabled.
        valueText.setText(value + "%");
        seekBar.setProgress(value);
    }
    
    /**
     * Resets all three labels to grey, then colours the one matching 0, 1 or 2. Any other value
     * leaves all three grey.
     */
    private void highlightLevel(int level) {
        lowText.setTextColor(getResources().getColor(R.color.gray_word));
        midText.setTextColor(getResources().getColor(R.color.gray_word));
        highText.setTextColor(getResources().getColor(R.color.gray_word));
        if(level == 0){
            lowText.setTextColor(getResources().getColor(R.color.orange_word));
        } else if(level == 1) {
            midText.setTextColor(getResources().getColor(R.color.orange_word));
        } else if(level == 2) {
            highText.setTextColor(getResources().getColor(R.color.orange_word));
        }
    }
    
    public void setStatus(boolean status) {
    	this.status = status;
        refreshUi();
    }
    
    public void setValue(int value) {
        this.value = value;
        refreshUi();
    }
    
    public int getValue() {
        return this.value;
    }
    
    public boolean getStatus() {
    	return this.status;
    }
}
