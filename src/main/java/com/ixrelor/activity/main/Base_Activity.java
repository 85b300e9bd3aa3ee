/*
 * Gives every screen that extends it a shared frame: onCreate inflates a base layout with a title
 * bar, a content area, a bottom tab bar and a loading dialog built in code. A subclass calls
 * super.onCreate first, since every view field is null until then. It then calls setContentLayout
 * to fill the content area and the setters to show or hide parts of the frame. The RequestCallback
 * methods and onPhotoChanged are empty here, so a subclass overrides only the ones it needs. The
 * navigation helpers return to the camera list or to the start screen.
 */
package com.ixrelor.activity.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrelor.activity.Ipcam.ListCamera.ListCamera_Activity;
import com.ixrelor.activity.Ipcam.SettingCamera.SettingMain_Activity;
import com.ixrelor.application.MyApplication;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.dialog.MessageDialog;
import com.ixrelor.dialog.SelectMessageDialog;
import com.ixrelor.http.HttpResult;
import com.ixrelor.net.RequestCallback;
import com.ixrelor.net.ResultHolder;
import com.selnovo.totokan.R;

/**
 * Base of every screen: a title bar (back, title, rightButton, tvSkip), the content area that
 * setContentLayout fills, a bottom bar that switches between the camera list and the settings,
 * the loading dialog, toasts and the message dialogs.
 */
public class Base_Activity extends Activity implements RequestCallback {

    /**
     * Lets anonymous classes, such as the tab listener, reach the activity as a Context without
     * writing Base_Activity.this.
     */
    protected Activity context = this;
    /** The layout setContentLayout inflated. */
    protected View contentView = null;
    protected TextView rightButton = null;
    protected TextView tvSkip = null;
    protected Dialog loadingDialog = null;

    private View titleBar = null;
    private View backButton = null;
    private TextView titleText = null;
    private FrameLayout contentFrame = null;
    private View bottomBar = null;
    private TextView loadingText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        titleBar = findViewById(R.id.relativeLayout_title);
        backButton = findViewById(R.id.textView_back);
        titleText = findViewById(R.id.textView_title);
        // getTitle gives the activity's label by default; setTitleText replaces it later.
        titleText.setText(getTitle());
        rightButton = findViewById(R.id.textView_right);
        tvSkip = findViewById(R.id.textView_skip);
        contentFrame = findViewById(R.id.frameLayout_content);
        bottomBar = findViewById(R.id.linearLayout_bottom);
        // Finishes only this screen, so the one below it in the task comes back.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.textView_tab_camera).setOnClickListener(tabListener);
        findViewById(R.id.textView_tab_setting).setOnClickListener(tabListener);

        // The dialog is a progress bar above a text line; loadingText is kept so showLoadingDialog
        // can change the message later.
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.addView(new ProgressBar(this));
        loadingText = new TextView(this);
        loadingLayout.addView(loadingText);
        loadingDialog = new Dialog(this, R.style.dialogNobackground);
        loadingDialog.setContentView(loadingLayout);
        // Not cancelable, so the back key does not close it; only hideLoadingDialog or onDestroy
        // dismiss it.
        loadingDialog.setCancelable(false);
    }

    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any id other than the camera tab opens settings; only these two views use this
            // listener.
            Class<?> screen = v.getId() == R.id.textView_tab_camera ? ListCamera_Activity.class : SettingMain_Activity.class;
            // Tapping the tab of the screen already shown does nothing; isInstance also matches
            // subclasses of that screen.
            if (!screen.isInstance(Base_Activity.this)) {
                Intent intent = new Intent(context, screen);
                // CLEAR_TOP closes the screens above an existing instance, and SINGLE_TOP delivers
                // the intent to that instance instead of recreating it; with no instance in the
                // task, a new one starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away so the dialog's window does not outlive it.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    public MyApplication getMainApp() {
        return (MyApplication) getApplication();
    }

    /**
     * Fills the content area with the layout; its root becomes contentView.
     */
    public void setContentLayout(int layoutId) {
        // Clearing first makes a second call replace the content instead of stacking a second
        // layout.
        contentFrame.removeAllViews();
        // Inflates against the frame without attaching it; the MATCH_PARENT params given to
        // addView then make the content fill the frame.
        contentView = getLayoutInflater().inflate(layoutId, contentFrame, false);
        contentFrame.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setTitleBarVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackVisible(boolean visible) {
        // INVISIBLE keeps the button's space in the layout, while the other setters use GONE and
        // give it up.
        backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRightButtonVisible(boolean visible) {
        rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding the status bar makes the window full screen.
     */
    public void setStatusBarVisible(boolean visible) {
        if (visible)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shows the loading dialog with the message, or changes the message of the one showing.
     */
    public void showLoadingDialog(String title, String message) {
        // A null message shows blank text; a call while the dialog is already showing only
        // replaces the text.
        loadingText.setText(message == null ? "" : message);
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A two-choice dialog: firstText gives index 0, secondText index 1.
     */
    public void showConfirmDialog(String title, String message, String secondText, String firstText, DialogListener listener, Object tag) {
        new SelectMessageDialog(this, title, message, secondText, firstText, listener, tag).show();
    }

    public void showAlertDialog(String title, String message, String okText, DialogListener listener, Object tag) {
        new MessageDialog(this, title, message, okText, listener, tag).show();
    }

    /**
     * Returns to the camera list, closing the screens above it.
     */
    public void backToCameraList() {
        Intent intent = new Intent(this, ListCamera_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Also closes this screen, which CLEAR_TOP alone would not do if it were not above the
        // list.
        finish();
    }

    /**
     * Starts the app over from its first screen.
     */
    public void backToMain() {
        Intent intent = new Intent(this, Start_Activity.class);
        // NEW_TASK with CLEAR_TOP reopens the start screen, which starts the service again, opens
        // the camera list and finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Called with the path of the camera's new picture; screens that show it override this.
     */
    public void onPhotoChanged(String path) {
    }

    /**
     * Empty default for RequestCallback messages; screens that care override it.
     */
    @Override
    public void onMessage(String key) {
    }

    @Override
    public void onResult(ResultHolder ev) {
    }

    @Override
    public void onResponse(int statuscode, HttpResult hr) {
    }
}
