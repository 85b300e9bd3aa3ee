/*
 * Modal two-button message box. The first button sends index 0 and the second index 1 to the
 * listener, both with the caller's tag, and either button dismisses the dialog. Back presses and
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
 * 包含两个按钮的消息框
 */
public class SelectMessageDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private LayoutInflater inflater = null;
    private LinearLayout rootLayout = null;
    private WindowManager.LayoutParams layoutParams = null;
    private DialogListener listener = null;

    private TextView titleView;
    private TextView messageView;
    private TextView firstButton;
    private TextView secondButton = null;

    private Object tag = null;
    private String title;
    private String message;
    private String secondText;
    private String firstText;

    /**
     * secondText comes before firstText in the parameters. secondText labels textView3, the
     * index-1 button, and firstText labels textView4, the index-0 button.
     */
    public SelectMessageDialog(Context context, String title, String message, String secondText, String firstText, DialogListener listener,
            Object tag) {
        super(context, R.style.dialogNobackground);

        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.secondText = secondText;
        this.firstText = firstText;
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
        rootLayout = (LinearLayout) inflater.inflate(R.layout.dialog_selectmessage, null);
        setContentView(rootLayout);

        titleView = rootLayout.findViewById(R.id.textView1);
        titleView.setText(title);
        messageView = rootLayout.findViewById(R.id.textView2);
        messageView.setText(message);
        secondButton = rootLayout.findViewById(R.id.textView3);
        // A null or empty text keeps the label from dialog_selectmessage.
        if (secondText != null && !secondText.equals("")) {
            secondButton.setText(secondText);
        }
        secondButton.setOnClickListener(this);
        firstButton = rootLayout.findViewById(R.id.textView4);
        if (firstText != null && !firstText.equals("")) {
            firstButton.setText(firstText);
        }
        firstButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both branches pass the same tag, so only the index tells which button was pressed.
        if (id == firstButton.getId()) {
            if (listener != null) {
                listener.onResult(0, tag);
            }
            this.dismiss();
        } else if (id == secondButton.getId()) {
            if (listener != null) {
                listener.onResult(1, tag);
            }
            this.dismiss();
        }
    }
}
