/*
 * Modal message box with a title, a message and one button. Tapping the button sends index 0 with
 * the caller's tag to the listener, if one is set, and dismisses the dialog. Back presses and
 * outside touches do not close it.
 */
package com.ixrelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnovo.totokan.R;

/**
 * 只有一个按钮的消息框
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private LayoutInflater inflater = null;
    private LinearLayout rootLayout = null;
    private WindowManager.LayoutParams layoutParams = null;
    private DialogListener listener = null;

    private TextView titleView;
    private TextView messageView;
    private TextView okButton;

    private Object tag = null;
    private String title;
    private String message;
    private String okText;

    public MessageDialog(Context context, String title, String message, String okText, DialogListener listener, Object tag) {
        super(context, R.style.dialogNobackground);

        // The fields are set before initViews, which copies them into the views.
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.okText = okText;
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
        rootLayout = (LinearLayout) inflater.inflate(R.layout.dialog_message, null);
        setContentView(rootLayout);

        titleView = rootLayout.findViewById(R.id.textView1);
        titleView.setText(title);
        messageView = rootLayout.findViewById(R.id.textView2);
        messageView.setText(message);
        okButton = rootLayout.findViewById(R.id.textView3);
        // A null or empty okText keeps the label defined in dialog_message.
        if (okText != null && !okText.equals("")) {
            okButton.setText(okText);
        }
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == okButton.getId()) {
            if (listener != null) {
                // Index 0 is the only result this dialog ever sends, and the tag is passed back
                // unchanged.
                listener.onResult(0, tag);
            }
            this.dismiss();
        }
    }
}
