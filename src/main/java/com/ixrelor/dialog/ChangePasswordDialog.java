/*
 * Modal dialog that asks for the current, new and repeated password of one DeviceEntry and reports
 * the outcome through a DialogListener. Confirm runs validateInput. A non-empty message is shown
 * in a MessageDialog and this dialog then closes, while a pass sends index 0 with the trimmed new
 * password. Cancel sends index 1 with a null tag and closes. Back presses and outside touches
 * cannot dismiss it, so the user leaves through the two buttons.
 */
package com.ixrelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.net.DeviceEntry;
import com.selnovo.totokan.R;

/*
 * 更改密码对话框
 */
public class ChangePasswordDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private LayoutInflater inflater = null;
    private LinearLayout rootLayout = null;
    private WindowManager.LayoutParams layoutParams = null;
    private DialogListener listener = null;

    private TextView confirmButton;
    private TextView cancelButton = null;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private DeviceEntry camera = null;

    public ChangePasswordDialog(Context context, DeviceEntry camera, DialogListener listener) {
        super(context, R.style.dialogNobackground);

        this.context = context;
        this.listener = listener;
        this.camera = camera;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Views are inflated and wired first. The window attributes are then reset to a zero x/y
        // offset and pushed back with onWindowAttributesChanged.
        initViews();
        layoutParams = this.getWindow().getAttributes();
        layoutParams.x = 0;// 设置x坐标
        layoutParams.y = 0;// 设置y坐标
        onWindowAttributesChanged(layoutParams);
    }

    private void initViews() {
        inflater = LayoutInflater.from(context);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.dialog_changepw, null);
        setContentView(rootLayout);

        oldPasswordField = rootLayout.findViewById(R.id.editText_old);
        newPasswordField = rootLayout.findViewById(R.id.editText_new);
        confirmPasswordField = rootLayout.findViewById(R.id.editText_check);
        // In dialog_changepw, textView3 is the cancel control and textView4 the confirm control.
        cancelButton = rootLayout.findViewById(R.id.textView3);
        cancelButton.setOnClickListener(this);
        confirmButton = rootLayout.findViewById(R.id.textView4);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Returns an empty string when input passes. Otherwise it returns the message for the first
     * failed check, in this order: no camera, old entry differs from camera.password, new value
     * empty or under 8 characters, confirmation differs.
     */
    private String validateInput() {
        String result = "";

        if (camera == null) {
            result = context.getString(R.string.dia_changepw_err1);
        } else if (!camera.password.trim().equals(oldPasswordField.getText().toString().trim())) {
            result = context.getString(R.string.dia_changepw_err2);
        } else if (newPasswordField.getText().toString().trim().isEmpty()) {
            result = context.getString(R.string.dia_changepw_err3);
        } else if (newPasswordField.getText().toString().trim().length() < 8) {
            result = context.getString(R.string.dia_changepw_err3);
        } else if (!newPasswordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
            result = context.getString(R.string.dia_changepw_err4);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == confirmButton.getId()) {
            // With a null listener the confirm button does nothing: no validation, no message and
            // no dismiss.
            if (listener != null) {
                String errMsg = validateInput();
                if (!errMsg.trim().equals("")) {
                    // The message dialog gets no listener, and this dialog is dismissed right
                    // after the message is shown.
                    new MessageDialog(context, context.getString(R.string.dia_notice), errMsg, context.getString(R.string.dia_ok), null, null)
                            .show();
                    this.dismiss();
                } else {
                    // This success branch does not dismiss the dialog.
                    listener.onResult(0, newPasswordField.getText().toString().trim());
                }
            }
        } else if (id == cancelButton.getId()) {
            if (listener != null) {
                // Cancel dismisses the dialog even when the listener is null.
                listener.onResult(1, null);
            }
            this.dismiss();
        }
    }
}
