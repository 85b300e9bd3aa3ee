/*
 * A LinearLayout for one camera with vertical and horizontal flip indicators and a hold-to-talk
 * mic button. setType decides which indicators are lit: 1 lights horizontal, 2 lights vertical, 3
 * lights both, and any other value lights none. Speaking is switched through the
 * CameraLive_Fragment_Activity that must be the context. Building the view also sends command 805
 * for this camera through IpCamManager.
 */
package com.ixrelor.view.LiveCamera;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.activity.Ipcam.CameraLive.CameraLive_Fragment_Activity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.selnovo.totokan.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class ReflectControlView extends LinearLayout {

    private String cameraId = "";
    private int type = 0;

    private Button verticalButton = null;
    private TextView verticalText = null;
    private Button horizontalButton = null;
    private TextView horizontalText = null;
    private Button micButton = null;

    private LayoutInflater inflater = null;
    private Context context = null;

    private IpCamManager camManager = null;
    private Calendar calendar = null;

    public ReflectControlView(Context context,  String _id) {
        super(context);
        this.context = context;
        this.cameraId = _id;
        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_reflect, this);

        verticalButton = findViewById(R.id.button_vertical);
        verticalButton.setOnClickListener(flipListener);

        verticalText = findViewById(R.id.textView_vertical);

        horizontalButton = findViewById(R.id.button_horizontal);
        horizontalButton.setOnClickListener(flipListener);

        horizontalText = findViewById(R.id.textView_horizontal);

        micButton = findViewById(R.id.btn_mic);
        // The mic button uses a touch listener, so speaking lasts only while the button is
        // pressed.
        micButton.setOnTouchListener(foucsTouchListener);

        // Starts with neither flip indicator lit.
        setType(0);

        camManager = IpCamManager.getInstance();

        {
            // The eight-byte payload is sent as allocated, with nothing put into it. The
            // little-endian order would apply only to values written later.
            ByteBuffer buffer = ByteBuffer.allocate(4 * 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            CMD_Head cmdHead = new CMD_Head(cameraId, new Normal_CMD(805, buffer));
            camManager.sendIOCmd(cmdHead);

        }

    }

    /**
     * Resets both indicators to off before lighting the ones for the given type, so each call
     * fully replaces the previous display.
     */
    public void setType(int _type) {
        type = _type;

        verticalButton.setBackgroundResource(R.drawable.icon_vertical_off);
        verticalText.setTextColor(getResources().getColor(R.color.gray_word));

        horizontalButton.setBackgroundResource(R.drawable.icon_horizontal_off);
        horizontalText.setTextColor(getResources().getColor(R.color.gray_word));

        switch (type) {
            case 1:
                horizontalButton.setBackgroundResource(R.drawable.icon_horizontal_on);
                horizontalText.setTextColor(getResources().getColor(R.color.orange_word));
                break;
            case 2:
                verticalButton.setBackgroundResource(R.drawable.icon_vertical_on);
                verticalText.setTextColor(getResources().getColor(R.color.orange_word));
                break;
            case 3:
                verticalButton.setBackgroundResource(R.drawable.icon_vertical_on);
                verticalText.setTextColor(getResources().getColor(R.color.orange_word));
                horizontalButton.setBackgroundResource(R.drawable.icon_horizontal_on);
                horizontalText.setTextColor(getResources().getColor(R.color.orange_word));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the last value given to setType. Nothing here reads it from the camera.
     */
    public int getType() {
        return type;
    }

    private View.OnClickListener flipListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // This listener acts only when the clicked view has the mic button's id; then it
            // inverts the activity's speak state and sets the button image to match.
            if(v.getId() == micButton.getId()) {

                boolean enabled = false;

                if (((CameraLive_Fragment_Activity)context).isSpeakEnabled() == false)
                    enabled = true;

                ((CameraLive_Fragment_Activity)context).setSpeakEnabled(enabled);

                if (enabled == true)  micButton.setBackgroundResource(R.drawable.icon_reflect_on);
                else if (enabled == false) micButton.setBackgroundResource(R.drawable.icon_reflect_off);
            }
        }
    };

    /**
     * Hold to talk: speaking is enabled on press and disabled on release or a cancelled gesture,
     * and the button image follows.
     */
    private OnTouchListener foucsTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            // ACTION_MASK strips the pointer-index bits, so multi-touch events still match the plain
            // DOWN and UP codes.
            int masked_action =  event.getAction() & MotionEvent.ACTION_MASK;
            switch (masked_action) {
                // Returning true for DOWN consumes the gesture, which is what lets the later UP or
                // CANCEL reach this listener and switch speaking off.
                case MotionEvent.ACTION_DOWN:{
                    Log.e("tt", "speak true");
                    ((CameraLive_Fragment_Activity)context).setSpeakEnabled(true);
                    micButton.setBackgroundResource(R.drawable.icon_reflect_on);
                    ret = true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    Log.e("tt", "speak false");
                    ((CameraLive_Fragment_Activity)context).setSpeakEnabled(false);
                    micButton.setBackgroundResource(R.drawable.icon_reflect_off);
                    ret = true;
                    break;
                }

            }
            // Other actions, such as MOVE, return false.
            return ret;
        }
    };
}
