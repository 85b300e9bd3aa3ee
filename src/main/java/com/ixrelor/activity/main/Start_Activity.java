package com.ixrelor.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixrelor.activity.Ipcam.ListCamera.ListCamera_Activity;
import com.ixrelor.service.MyService;

/**
 * The launcher's screen: starts the service, opens the camera list, handing on the camera id
 * of an opened push ("device_data"), and closes.
 */
public class Start_Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MyService.class));
        Intent intent = new Intent(this, ListCamera_Activity.class);
        String device = getIntent().getStringExtra("device_data");
        if (device != null)
            intent.putExtra("device_data", device);
        startActivity(intent);
        finish();
    }
}
