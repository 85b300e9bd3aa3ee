/*
 * Edits two app-wide preferences held by AppPrefs, the 12-hour clock and the Celsius temperature
 * unit, with switch views. The switches are loaded from AppPrefs in initView and written back in
 * onPause, so a change is saved when the screen leaves the foreground. No camera commands are
 * involved.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.os.Bundle;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.util.AppPrefs;
import com.ixrelor.view.MySwitchView.MySwitchView;
import com.selnovo.totokan.R;

public class SettingGeneral_Activity extends Base_Activity {

    private MySwitchView clockSwitch = null;
    private MySwitchView temperatureSwitch = null;
    private MySwitchView thirdSwitch = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setTitleText("");
        setRightButtonVisible(false);
        setContentLayout(R.layout.activity_setting_general);

        clockSwitch = contentView.findViewById(R.id.mySwitchView1);
        clockSwitch.setDrawables(R.drawable.switch_clock_off, R.drawable.switch_clock_on);
        // Switch on means 12-hour time.
        clockSwitch.setSwitchStatus(AppPrefs.getInstance().is12Hour());

        temperatureSwitch = contentView.findViewById(R.id.mySwitchView2);
        temperatureSwitch.setDrawables(R.drawable.switch_temperature_off, R.drawable.switch_temperature_on);
        // Switch on means Celsius.
        temperatureSwitch.setSwitchStatus(AppPrefs.getInstance().isTemperatureCelsius());

        thirdSwitch = contentView.findViewById(R.id.mySwitchView3);
        thirdSwitch.setDrawables(R.drawable.switch_off, R.drawable.switch_on);
    }

    @Override
    protected void onPause() {
        // Both values are written on every pause, even when unchanged.
        AppPrefs.getInstance().set12Hour(clockSwitch.getSwitchStatus());
        AppPrefs.getInstance().setTemperatureCelsius(temperatureSwitch.getSwitchStatus());
        super.onPause();
    }
}
