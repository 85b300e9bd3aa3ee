/*
 * Robolectric tests of adding a camera. The first types the id, password and name and checks each
 * validation message in turn. The second picks a camera from the LAN list, and the third feeds a
 * QR code to the scanner as a camera preview frame. The fourth runs the three-step Wi-Fi setup,
 * which joins the camera's access point, sends the camera the home network and its password, and
 * saves the camera under a new name. Messages are read from textView2 of the latest dialog, and
 * outcomes from the camera and setting DAOs. tearDown uninitialises every camera after each test.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrelor.Await;
import com.ixrelor.activity.qrcode.ScanQR_Activity;
import com.ixrelor.application.MyApplication;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.net.DeviceEntry;
import com.selnovo.totokan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    /**
     * Camera ids used for saving, typing and QR content.
     */
    static final String SKYNET = "SKYN-0000001-3f136", PPCS = "PPCS-000001-5b3c0";

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        IpCamManager.getInstance().unInitAll();
    }

    /**
     * Each click of save shows a new dialog, so this reads the answer to the latest click.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aHandEntryIsCheckedInOrderThenSaved() {
        // Porch is saved first so that typing its id later triggers the already-in-list message.
        app.getCameraDao().save(PPCS, "ppcspass1", "Porch", 0);
        AddCamera_Activity screen = Robolectric.buildActivity(AddCamera_Activity.class).setup().get();
        TextView save = screen.findViewById(R.id.textView_right);

        // Only the id is filled and the name is empty, so the first check asks for input.
        type(screen, R.id.editText1, SKYNET);
        save.performClick();
        assertEquals(screen.getString(R.string.dia_addc_inputdev), dialogMessage());

        type(screen, R.id.editText3, "Hall");
        // With name and an 8-character password present, this id fails the id check.
        type(screen, R.id.editText1, "SKYN-0000001-00000");
        type(screen, R.id.editText2, "12345678");
        save.performClick();
        assertEquals(screen.getString(R.string.dia_addc_verifydid), dialogMessage());

        type(screen, R.id.editText1, SKYNET);
        // Seven characters fail the password check; the eight entered below pass it.
        type(screen, R.id.editText2, "1234567");
        save.performClick();
        assertEquals(screen.getString(R.string.setcamera_toast_nopw), dialogMessage());

        // All fields are valid but the id is already saved, so duplicates are checked after the id
        // and the password.
        type(screen, R.id.editText1, PPCS);
        type(screen, R.id.editText2, "12345678");
        save.performClick();
        assertEquals(screen.getString(R.string.dia_addc_devinlist), dialogMessage());

        // With the new id every check passes; textView3 of the finish dialog closes it and the
        // screen.
        type(screen, R.id.editText1, SKYNET);
        save.performClick();
        assertEquals(screen.getString(R.string.dia_addc_addfinish), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.textView3).performClick();

        // Both the camera entry and its settings row must exist after saving.
        DeviceEntry saved = app.getCameraDao().find(SKYNET);
        assertEquals("Hall", saved.name);
        assertEquals("12345678", saved.password);
        assertNotNull(app.getSettingDao().find(SKYNET));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLanListFillsTheId() {
        AddCamera_Activity screen = Robolectric.buildActivity(AddCamera_Activity.class).setup().get();
        ListView devices = screen.findViewById(R.id.listView1);
        // The LAN list fills in the background; its first row is built from the adapter and its
        // textView1 is clicked.
        Await.until("the LAN list", 8000, () -> devices.getAdapter().getCount() > 0);

        devices.getAdapter().getView(0, null, new FrameLayout(screen)).findViewById(R.id.textView1).performClick();

        assertEquals(SKYNET, ((EditText) screen.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void aQrCodeFromThePreviewFillsIdAndPassword() throws Exception {
        AddCamera_Activity screen = Robolectric.buildActivity(AddCamera_Activity.class).setup().get();
        // view_qrcoe starts the scanner with type Portrait.
        screen.findViewById(R.id.view_qrcoe).performClick();
        Intent scanIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Portrait", scanIntent.getStringExtra("type"));

        ScanQR_Activity scan = Robolectric.buildActivity(ScanQR_Activity.class, scanIntent).setup().get();
        // A 240x240 frame of 4:2:0 size: 57600 luma bytes, then 28800 chroma bytes left at 128 (no
        // colour); dark modules get luma 0 and light ones 255.
        int size = 240;
        // The code holds the id and the password joined by a comma; the add screen puts them in
        // editText1 and editText2.
        BitMatrix code = new QRCodeWriter().encode(PPCS + ",ppcspass1", BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        // The preview size on the camera passed to onPreviewFrame tells the scanner the frame is
        // 240x240.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        scan.onPreviewFrame(frame, camera);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // The scanner's result intent is delivered back to the add screen as if the scanner had
        // returned.
        shadowOf(screen).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

        assertEquals(PPCS, ((EditText) screen.findViewById(R.id.editText1)).getText().toString());
        assertEquals("ppcspass1", ((EditText) screen.findViewById(R.id.editText2)).getText().toString());
    }

    /**
     * Makes the Wi-Fi manager report a connection to ssid at ip; the later calls pass the SSID in
     * quotes, as the platform reports it.
     */
    private static void join(WifiManager wifi, String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWifiSetupGivesTheCameraTheHomeNetworkAndSavesIt() throws Exception {
        // camera records the Wi-Fi settings the device with id SKYNET receives.
        StandInCamera camera = StandInCamera.find(SKYNET);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The phone starts on the home network, and the scan shows a neighbour's network and the
        // camera's access point.
        join(wifi, "HomeNet", "192.168.1.20");
        ScanResult cameraAp = new ScanResult();
        cameraAp.SSID = "Totokan_CAM1";
        ScanResult other = new ScanResult();
        other.SSID = "Neighbour";
        shadowOf(wifi).setScanResults(Arrays.asList(other, cameraAp));

        AddCameraStep2_Activity step2 = Robolectric.buildActivity(AddCameraStep2_Activity.class).setup().get();
        // Step 2 shows the current network; passwords that differ only in the case of one letter
        // give the dia_addc2_pw message.
        assertEquals("HomeNet", ((TextView) step2.findViewById(R.id.textView1)).getText().toString());
        type(step2, R.id.editText3, "home-secret");
        type(step2, R.id.editText4, "home-secreT");
        step2.findViewById(R.id.linearLayout_next).performClick();
        assertEquals(step2.getString(R.string.dia_addc2_pw), dialogMessage());
        type(step2, R.id.editText4, "home-secret");
        step2.findViewById(R.id.linearLayout_next).performClick();

        // Of the two scanned networks, step 3 lists only the camera's access point, and clicking
        // its row picks it.
        AddCameraStep3_Activity step3 = Robolectric.buildActivity(AddCameraStep3_Activity.class, shadowOf(step2).getNextStartedActivity()).setup().get();
        ListView aps = step3.findViewById(R.id.listView1);
        Await.until("the access points", 2000, () -> aps.getAdapter() != null);
        assertEquals(1, aps.getAdapter().getCount());
        aps.getAdapter().getView(0, null, new FrameLayout(step3)).findViewById(R.id.linearLayout_main).performClick();

        // While joining, step 4 shows a loading dialog whose second child text ends with the
        // access point name.
        AddCameraStep4_Activity step4 = Robolectric.buildActivity(AddCameraStep4_Activity.class, shadowOf(step3).getNextStartedActivity()).setup().get();
        Await.idleFor(300);
        ViewGroup loading = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String joining = ((TextView) loading.getChildAt(1)).getText().toString();
        assertTrue(joining, joining.endsWith(" Totokan_CAM1"));
        // The phone moves to the camera's access point, and a connected network-state broadcast
        // tells step 4 that it may talk to the camera.
        join(wifi, "\"Totokan_CAM1\"", "10.10.10.200");
        step4.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        // The camera must receive the home network and the password confirmed in step 2.
        Await.until("the Wi-Fi settings", 15000, () -> "HomeNet".equals(camera.wifiSsid));
        assertEquals("home-secret", camera.wifiPassword);
        // Rejoining the home network lets step 4 reach its name form.
        join(wifi, "\"HomeNet\"", "192.168.1.20");
        Await.until("the name form", 15000, () -> step4.findViewById(R.id.linearLayout_pw).isShown());
        // The badge is sampled at its middle column, one eighth of the way down; green over red
        // there marks success.
        Bitmap badge = ((BitmapDrawable) step4.findViewById(R.id.view3).getBackground()).getBitmap();
        int edge = badge.getPixel(badge.getWidth() / 2, badge.getHeight() / 8);
        assertTrue("a green success badge", Color.green(edge) > Color.red(edge));

        // The name and password typed in step 4 are the ones saved for the camera.
        type(step4, R.id.editText1, "Garden");
        type(step4, R.id.editText2, "garden-pw");
        step4.findViewById(R.id.linearLayout_next).performClick();

        DeviceEntry saved = app.getCameraDao().find(SKYNET);
        assertEquals("Garden", saved.name);
        assertEquals("garden-pw", saved.password);
        assertNotNull(app.getSettingDao().find(SKYNET));
    }
}
