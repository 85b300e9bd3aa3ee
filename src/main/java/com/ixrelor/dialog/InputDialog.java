/*
 * Modal single-line text input dialog with a title, a preset text and two buttons, reporting
 * through a DialogListener. Confirm sends index 0 with the trimmed input. Cancel sends index 1
 * with the caller's tag. Both dismiss the dialog whether or not a listener is set, and back
 * presses or outside touches do not close it.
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

import com.selnovo.totokan.R;

/**
 * 输入框对话框
 */
public class InputDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private LayoutInflater inflater = null;
    private LinearLayout rootLayout = null;
    private WindowManager.LayoutParams layoutParams = null;
    private DialogListener listener = null;

    private TextView titleView;
    private EditText inputField;
    private TextView confirmButton;
    private TextView cancelButton = null;

    private Object tag = null;
    private String title;
    private String defaultText;
    private String cancelText;
    private String confirmText;

    public InputDialog(Context context, String title, String defaultText, String cancelText, String confirmText,
            DialogListener listener, Object tag) {
        super(context, R.style.dialogNobackground);

        this.context = context;
        this.listener = listener;
        // The texts are stored before initViews runs, because initViews reads these fields to fill
        // the title, the input and the button labels.
        this.title = title;
        this.defaultText = defaultText;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.tag = tag;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        initViews();
        layoutParams = this.getWindow().getAttributes();
        layoutParams.x = 0;// 设置x坐标
        layoutParams.y = 0;// 设置y坐标
        onWindowAttributesChanged(layoutParams);
    }

    private void initViews() {
        inflater = LayoutInflater.from(context);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.dialog_input, null);
        setContentView(rootLayout);

        titleView = rootLayout.findViewById(R.id.textView1);
        titleView.setText(title);
        inputField = rootLayout.findViewById(R.id.editText1);
        inputField.setText(defaultText);
        cancelButton = rootLayout.findViewById(R.id.textView3);
        // A null or empty label leaves the button text that the dialog_input layout defines.
        if (cancelText != null && !cancelText.equals("")) {
            cancelButton.setText(cancelText);
        }
        cancelButton.setOnClickListener(this);
        confirmButton = rootLayout.findViewById(R.id.textView4);
        if (confirmText != null && !confirmText.equals("")) {
            confirmButton.setText(confirmText);
        }
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == confirmButton.getId()) {
            if (listener != null) {
                // The tag is not sent on confirm. The payload is the trimmed text, so "  cam1 "
                // arrives as "cam1".
                listener.onResult(0, inputField.getText().toString().trim());
            }
            this.dismiss();
        } else if (id == cancelButton.getId()) {
            if (listener != null) {
                // Cancel returns the caller's tag instead of the input, and the typed text is
                // dropped.
                listener.onResult(1, tag);
            }
            this.dismiss();
        }
    }
}
