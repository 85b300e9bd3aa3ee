/*
 * Lists the MP3 files returned by MediaUtils.getMp3Files and gives the chosen path to a
 * DialogListener. The constructor sizes the window and starts a thread that fills mp3Files. That
 * thread posts loadedWhat to the handler, which hides the progress bar and only then attaches an
 * Mp3Adapter, so the list stays empty until loading ends. Tapping a row sends index 0 with that
 * row's "path" value and dismisses. The close button sends index 1 with the selection field and
 * dismisses.
 */
package com.ixrelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.MediaUtils;
import com.selnovo.totokan.R;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 选择MP3文件对话框
 */
public class Mp3SelectDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private LayoutInflater inflater = null;
    private LinearLayout rootLayout = null;
    private WindowManager.LayoutParams layoutParams = null;
    private DialogListener listener = null;

    private ListView listView;
    private TextView closeButton;

    private ArrayList<HashMap<String, String>> mp3Files = new ArrayList<HashMap<String, String>>();
    private Mp3Adapter adapter = null;

    private ProgressBar progressBar = null;
    private Object selection = null;

    public Mp3SelectDialog(Context context, DialogListener listener) {
        super(context, R.style.dialogNobackground);

        this.context = context;
        this.listener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        initViews();
        layoutParams = this.getWindow().getAttributes();
        layoutParams.x = 0;// 设置x坐标
        layoutParams.y = 0;// 设置y坐标
        // The window size is a share of the screen: on a 1080 by 1920 screen it becomes 972 by
        // 1344 pixels after the int cast.
        layoutParams.width = (int) (AppEnvironment.getScreenWidth() * 0.9);// 设置窗口宽度
        layoutParams.height = (int) (AppEnvironment.getScreenHeight() * 0.7);// 设置窗口高度
        onWindowAttributesChanged(layoutParams);

        // The scan runs off the constructing thread, and its result replaces mp3Files by
        // assignment. The adapter that reads the list is created only when the handler receives
        // the message.
        new Thread() {
            public void run() {
                mp3Files = MediaUtils.getMp3Files();
                handler.sendEmptyMessage(loadedWhat);
            }
        }.start();
    }

    /**
     * loadedWhat and handler are field initialisers, so Java runs them before the constructor
     * body, and both exist by the time the thread sends its message.
     */
    private final int loadedWhat = 100;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the dialog, so handleMessage touches the views on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == loadedWhat) {
                progressBar.setVisibility(View.GONE);
                adapter = new Mp3Adapter();
                listView.setAdapter(adapter);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    private void initViews() {
        inflater = LayoutInflater.from(context);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.dialog_mp3select, null);
        setContentView(rootLayout);

        // findViewById on the dialog searches the content view set just above, so these lookups
        // must follow setContentView.
        listView = findViewById(R.id.listView1);
        // itemClickListener is declared further down, but as a field initialiser it is already set
        // when the constructor calls initViews.
        listView.setOnItemClickListener(itemClickListener);
        closeButton = findViewById(R.id.textView1);
        closeButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == closeButton.getId()) {
            if (listener != null) {
                listener.onResult(1, selection);
            }
            this.dismiss();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Any exception from the lookup or from the listener call is swallowed, and the
                // dialog is dismissed either way.
                HashMap<String, String> item = mp3Files.get(position);
                if (listener != null) {
                    listener.onResult(0, item.get("path"));
                }
            } catch (Exception ex) {
            }

            Mp3SelectDialog.this.dismiss();
        }
    };

    private class Mp3Adapter extends BaseAdapter {
        /**
         * holder is a single field reassigned on every getView call, and it carries only the
         * current row's views within that call.
         */
        private ViewHolder holder = null;
        private LayoutInflater inflater = null;

        public Mp3Adapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mp3Files.size();
        }

        @Override
        public Object getItem(int position) {
            return mp3Files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row inflates adapter_mp3list and stores its two TextViews as the view's tag. A
            // recycled row reads them back, which avoids repeated findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_mp3list, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.textView1);
                holder.pathView = convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> item = mp3Files.get(position);
            holder.nameView.setText(item.get("name"));
            holder.pathView.setText(item.get("path"));

            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView pathView;
        }
    }
}
