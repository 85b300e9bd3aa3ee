/*
 * Robolectric tests of the settings screens against StandInCamera objects: renaming, stored and
 * camera passwords, the detail screen, notify, lamp and resolution levels, general switches,
 * do-not-disturb, and the lullaby song picker. connect() stores the camera and its settings rows
 * and waits for IpCamManager to report DEV_CONNECTED. Each screen is then opened with the camera
 * id as the "did" extra. Selected options are read through text color, compared with the
 * orange_word color. tearDown destroys every screen, releases all sessions, and restores each
 * camera field a test changes.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelor.Await;
import com.ixrelor.activity.Ipcam.ListCamera.ListCamera_Activity;
import com.ixrelor.activity.main.Web_Activity;
import com.ixrelor.application.MyApplication;
import com.ixrelor.dialog.Mp3SelectDialog;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.util.AppPrefs;
import com.ixrelor.view.CircleControlView.CircleRedView;
import com.selnovo.totokan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String SKYNET = "SKYN-0000001-3f136", TUTK = "TUTKSTANDINCAMERA001-9fe22";

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final StandInCamera camera = StandInCamera.find(SKYNET);
    /**
     * Screens in the order opened, so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        IpCamManager.getInstance().unInitAll();
        // These are the values the tests assume on entry, put back after any test that changed
        // them.
        camera.password = "12345678";
        camera.recordMode = 1;
        camera.resolution = 2;
        camera.notifyOn = true;
        camera.notifyLevel = 1;
        camera.lampLevelOn = false;
        camera.lampLevel = 1;
        StandInCamera.find(TUTK).disturbOn = false;
        StandInCamera.find(TUTK).disturbSeconds = 0;
    }

    /**
     * did may be null for screens that pick a camera themselves or need none.
     */
    private <T extends Activity> T open(Class<T> type, String did) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent().putExtra("did", did)).setup();
        screens.add(controller);
        return controller.get();
    }

    private void connect(String did, String password) {
        app.getCameraDao().save(did, password, "Hall", 0);
        // A settings row is saved next to the camera, so screens that read the setting DAO find
        // one.
        app.getSettingDao().save(did, "", "24", "C", 0);
        IpCamManager manager = IpCamManager.getInstance();
        manager.initP2PApi(did, password);
        manager.connect(did, password);
        Await.until("the camera", 5000, () -> manager.getConnectStatus(did) == IpCamManager.DEV_CONNECTED);
    }

    private static void answerInput(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        // textView4 is the dialog's confirm button. The text is set first, so the confirm handler
        // reads it.
        dialog.findViewById(R.id.textView4).performClick();
    }

    private static int color(Activity screen, int id) {
        // Option screens mark the chosen value by text color, so the color tells which option is
        // selected.
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void renameAndTheStoredPasswordPersist() {
        connect(SKYNET, "12345678");
        SettingCamera_Activity hub = open(SettingCamera_Activity.class, SKYNET);

        hub.findViewById(R.id.textView_name).performClick();
        answerInput("Nursery");
        assertEquals("Nursery", app.getCameraDao().find(SKYNET).name);
        assertEquals("Nursery", ((TextView) hub.findViewById(R.id.textView_name)).getText().toString());

        hub.findViewById(R.id.textView_pwd).performClick();
        // "short" must be refused with setcamera_toast_nopw, so the stored password stays
        // unchanged until the next attempt.
        answerInput("short");
        assertEquals(hub.getString(R.string.setcamera_toast_nopw), ShadowToast.getTextOfLatestToast());
        hub.findViewById(R.id.textView_pwd).performClick();
        answerInput("other-pass");
        assertEquals("other-pass", app.getCameraDao().find(SKYNET).password);
        // Only the stored password changed. The camera still has "12345678", so the reconnect must
        // end in DEV_INVALID_PWD.
        Await.until("the camera's refusal", 5000, () -> IpCamManager.getInstance().getConnectStatus(SKYNET) == IpCamManager.DEV_INVALID_PWD);

        hub.findViewById(R.id.linearLayout4).performClick();
        Intent shop = shadowOf(hub).getNextStartedActivity();
        assertEquals(Web_Activity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getStringExtra("url").startsWith("https://"));
    }

    @Test
    public void theCamerasPasswordChangeReachesItAndTheAppReconnects() {
        connect(SKYNET, "12345678");
        SettingCamera_Activity hub = open(SettingCamera_Activity.class, SKYNET);

        hub.findViewById(R.id.button_pw).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_old)).setText("12345678");
        ((EditText) dialog.findViewById(R.id.editText_new)).setText("new-pass-9");
        ((EditText) dialog.findViewById(R.id.editText_check)).setText("new-pass-9");
        dialog.findViewById(R.id.textView4).performClick();

        // The three waits show that the change reached the camera, then the DAO, then a reconnect
        // with the new password. Only after that is the success toast checked.
        Await.until("the camera's new password", 5000, () -> "new-pass-9".equals(camera.password));
        Await.until("the stored password", 5000, () -> "new-pass-9".equals(app.getCameraDao().find(SKYNET).password));
        Await.until("the reconnect", 5000, () -> IpCamManager.getInstance().getConnectStatus(SKYNET) == IpCamManager.DEV_CONNECTED);
        assertEquals(hub.getString(R.string.dia_changepw_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDetailShowsTheCamerasStateAndChangesIt() throws Exception {
        // Set before connecting so the first read shows record mode 2 and resolution 1. The test
        // expects those to be highlighted as record_even in orange and mid in red.
        camera.recordMode = 2;
        camera.resolution = 1;
        connect(SKYNET, "12345678");
        CameraDetail_Activity detail = open(CameraDetail_Activity.class, SKYNET);
        int orange = detail.getResources().getColor(R.color.orange_word);
        TextView firmware = (TextView) detail.findViewById(R.id.textView_firmver);
        Await.until("the firmware", 5000, () -> "1.0.0-standin".equals(firmware.getText().toString()));
        assertEquals(orange, color(detail, R.id.textView_record_even));
        assertEquals(android.graphics.Color.RED, color(detail, R.id.textView_mid));
        detail.findViewById(R.id.textView_high).performClick();
        Await.until("the new quality", 5000, () -> camera.resolution == 2);

        detail.findViewById(R.id.textView_record_off).performClick();
        Await.until("record mode off", 5000, () -> camera.recordMode == 0);

        // The path the test expects the app to use for a camera's photo.
        File photo = new File(app.getExternalFilesDir(null) + "/File/" + SKYNET + ".jpg");
        detail.findViewById(R.id.textView_photo).performClick();
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small JPEG is written to that path before RESULT_OK is delivered, as a camera app
            // would do, so the activity finds the file when handling the result.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), app.getSettingDao().find(SKYNET).imagePath);

        int formats = camera.formats;
        detail.findViewById(R.id.textView_formatsd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView4).performClick();
        // formats is a counter on the camera. One more means exactly one format request arrived.
        Await.until("the format", 5000, () -> camera.formats == formats + 1);
        Await.idleFor(300);
        // The main looper's clock is moved 31 seconds ahead, so main-thread messages posted with
        // delays inside that window run. format_msg0 must be the toast that results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(detail.getString(R.string.format_msg0), ShadowToast.getTextOfLatestToast());

        int resets = camera.resets;
        detail.findViewById(R.id.textView_rest).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView4).performClick();
        Await.until("the reset", 5000, () -> camera.resets == resets + 1);
        // After a confirmed reset, the app must go back to ListCamera_Activity.
        assertEquals(ListCamera_Activity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notifyLampAndResolutionScreensShowAndSetTheCamerasState() {
        // Preset so each screen starts on a known choice. The test maps level 0 to low and 2 to
        // high: notify reads high, the lamp and resolution read low.
        camera.notifyLevel = 2;
        camera.resolution = 0;
        camera.lampLevelOn = true;
        camera.lampLevel = 0;
        connect(SKYNET, "12345678");
        int orange = app.getResources().getColor(R.color.orange_word);

        SettingNotify_Activity notify = open(SettingNotify_Activity.class, SKYNET);
        Await.until("the notify level", 5000, () -> color(notify, R.id.textView_high) == orange);
        notify.findViewById(R.id.textView_low).performClick();
        Await.until("the new level", 5000, () -> camera.notifyLevel == 0);
        // The switch turns notify off on the camera. The level set just before is not checked
        // again.
        notify.findViewById(R.id.linearLayout_switch).performClick();
        Await.until("notify off", 5000, () -> !camera.notifyOn);

        SettingLight_Activity light = open(SettingLight_Activity.class, SKYNET);
        Await.until("the lamp level", 5000, () -> color(light, R.id.textView_low) == orange);
        light.findViewById(R.id.textView_high).performClick();
        Await.until("the new lamp level", 5000, () -> camera.lampLevel == 2);

        SettingResoultion_Activity resolution = open(SettingResoultion_Activity.class, SKYNET);
        Await.until("the resolution", 5000, () -> color(resolution, R.id.textView_low) == orange);
        resolution.findViewById(R.id.textView_high).performClick();
        Await.until("the new resolution", 5000, () -> camera.resolution == 2);
    }

    @Test
    public void theGeneralSwitchesPersist() {
        SettingMain_Activity main = open(SettingMain_Activity.class, null);
        main.findViewById(R.id.linearLayout1).performClick();
        assertEquals(SettingGeneral_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        boolean twelveHours = AppPrefs.getInstance().is12Hour();
        boolean celsius = AppPrefs.getInstance().isTemperatureCelsius();
        SettingGeneral_Activity general = open(SettingGeneral_Activity.class, null);
        general.findViewById(R.id.mySwitchView1).performClick();
        general.findViewById(R.id.mySwitchView2).performClick();
        // The general screen is removed from screens before it is destroyed, so tearDown does not
        // destroy it a second time. The prefs are then checked after the screen is gone.
        screens.remove(screens.size() - 1).pause().stop().destroy();

        assertEquals(!twelveHours, AppPrefs.getInstance().is12Hour());
        assertEquals(!celsius, AppPrefs.getInstance().isTemperatureCelsius());
    }

    @Test
    public void doNotDisturbShowsTheFirstConnectedCamerasTimerAndKeepsIt() {
        StandInCamera tutk = StandInCamera.find(TUTK);
        tutk.disturbOn = true;
        tutk.disturbSeconds = 90;
        connect(TUTK, "tutkpass1");

        // No did is passed. By the test's expectations, the screen reads the timer from the
        // connected TUTK camera.
        SettingDisturb_Activity disturb = open(SettingDisturb_Activity.class, null);
        TextView time = (TextView) disturb.findViewById(R.id.textView1);
        // The test expects 90 shown as "1H30" (90 = 60 + 30) and 135 as "2H15" (135 = 2 × 60 +
        // 15).
        Await.until("the timer", 5000, () -> "1H30".equals(time.getText().toString()));
        Await.idleFor(500);
        // After a 500 ms idle the camera must be unchanged, so opening the screen does not write
        // the timer back.
        assertTrue(tutk.disturbOn);
        assertEquals(90, tutk.disturbSeconds);

        disturb.findViewById(R.id.mySwitchView1).performClick();
        Await.until("the timer off", 5000, () -> !tutk.disturbOn);
        // Turning the switch off must leave the stored timer value at 90.
        assertEquals(90, tutk.disturbSeconds);

        CircleRedView dial = (CircleRedView) disturb.findViewById(R.id.circleRedView1);
        dial.setDegree(270);
        // The new value is sent on ACTION_UP. The test expects degree 270 to be stored as 135.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Await.until("the new timer", 5000, () -> tutk.disturbSeconds == 135);
        // A second screen must read 135 back from the camera and show "2H15".
        SettingDisturb_Activity again = open(SettingDisturb_Activity.class, null);
        Await.until("the timer read back", 5000, () -> "2H15".equals(((TextView) again.findViewById(R.id.textView1)).getText().toString()));
    }

    @Test
    public void theLullabysSongPickerListsThePhonesMp3Files() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // An empty file is enough, since the picker is expected to list it by its .mp3 name.
        new FileOutputStream(new File(music, "sleep.mp3")).close();
        SettingLullaby_Activity lullaby = open(SettingLullaby_Activity.class, TUTK);

        lullaby.findViewById(R.id.textView2).performClick();
        Mp3SelectDialog songs = (Mp3SelectDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) songs.findViewById(R.id.listView1);
        Await.until("the songs", 5000, () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Once the list is filled, the progress bar must be hidden.
        assertFalse(songs.findViewById(R.id.progressBar1).isShown());
    }
}
