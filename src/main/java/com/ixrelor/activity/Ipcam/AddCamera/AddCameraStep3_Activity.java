/*
 * Lists nearby Wi-Fi networks whose SSID contains a fixed name fragment, and lets the user pick
 * one as the camera to set up. onCreate reads the home network's SSID and password from the intent
 * and starts a scan. 350 ms later it copies the matching results into scanResults, which the
 * adapter reads directly for its row count and row contents. Tapping a row forwards the home
 * network details, together with the chosen SSID, to AddCameraStep4_Activity.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.WifiAdminLite;
import com.selnovo.totokan.R;

import java.util.ArrayList;
import java.util.List;

public class AddCameraStep3_Activity extends Base_Activity {

    /** wifi ssid */
    private String wifiSsid = "";

    /** wifi password */
    private String wifiPassword = "";

    /** wifi connector */
    private WifiAdminLite wifiConnector = null;

    private List<ScanResult> scanResults = new ArrayList<ScanResult>();

    /* view's */
    private ListView listView = null;
    private ScanResultAdapter adapter = null;

    private Handler handler = new Handler();

    public AddCameraStep3_Activity() { }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If there are no extras, the exception is caught and ignored, and both fields keep
            // their empty-string defaults. A missing key yields null instead.
            // AddCameraStep4_Activity reads these same keys.
            wifiSsid = getIntent().getExtras().getString("wifisid");
            wifiPassword = getIntent().getExtras().getString("wifipw");
        } catch (Exception e) { }

        wifiConnector = new WifiAdminLite(context);
        // The scan is requested before the views exist, so it can run during the 350 ms wait
        // below.
        wifiConnector.startScan();

        initViews();

        // Scan results are read once, 350 ms after startScan. Nothing rescans or refreshes the
        // list, so the user sees whatever the system holds at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<ScanResult> results = wifiConnector.getScanResults();

                for (int i = 0; i < results.size(); i++) {
                    ScanResult res = results.get(i);
                    // Only networks whose SSID contains the fixed fragment are kept. The runnable
                    // runs once per onCreate, so each result is added at most once.
                    if (res.SSID.contains("Totokan")){
                        scanResults.add(res);
                    }
                }

                // The adapter is attached only after filtering. getCount reads scanResults
                // directly, so the list shows exactly the matches collected above.
                adapter = new ScanResultAdapter(context);
                listView.setAdapter(adapter);

                // The notice is shown only when no SSID matched, and the list stays empty.
                if (scanResults.size() == 0)
                    showToast(getString(R.string.addc3_toast_notfoundssid));
            }
        }, 350);
    }

    private void initViews()
    {
        setRightButtonVisible(false);
        setTitleText(getString(R.string.addsc_title));

        setContentLayout(R.layout.activity_ipcam_addcamera_step3);

        listView = contentView.findViewById(R.id.listView1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /** wifi listview adapter */
    private class ScanResultAdapter extends BaseAdapter {

        private class ViewHolder
        {
            LinearLayout itemLayout;
            View iconView;
            TextView nameView;
        }

        private ViewHolder holder = null;
        private LayoutInflater inflater = null;

        public ScanResultAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the ScanResult. Rows take their data from
            // scanResults in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Rows are recycled. A new row is inflated, and its ViewHolder stored in the view tag,
            // only when no view is passed in; otherwise the stored holder is reused.
            if (view == null) {

                view = inflater.inflate(R.layout.adapter_addcamearstep3, null);

                holder = new ViewHolder();

                holder.itemLayout = view.findViewById(R.id.linearLayout_main);
                // One shared listener serves every row. It finds the row's network through the tag
                // set on the item layout below.
                holder.itemLayout.setOnClickListener(itemClickListener);
                holder.iconView = view.findViewById(R.id.view_icon);
                holder.nameView = view.findViewById(R.id.textView_name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ScanResult result = scanResults.get(position);
            // The tag is refreshed on every bind, because a recycled row may still carry the
            // ScanResult of an earlier position. itemClickListener reads it back.
            holder.itemLayout.setTag(result);
            holder.nameView.setText(result.SSID);

            return view;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ScanResult result = (ScanResult) v.getTag();

            Intent intent = new Intent();
            intent.setClass(context, AddCameraStep4_Activity.class);

            Bundle bundle = new Bundle();
            // The home network SSID and password are passed on unchanged under the keys this
            // activity received, and the picked camera SSID goes under ssid.
            bundle.putString("wifisid", wifiSsid);
            bundle.putString("wifipw", wifiPassword);
            bundle.putString("ssid", result.SSID);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    };
}
