/*
 * Robolectric tests of the app's entry screen and the camera list. They cover launching through
 * Start_Activity, how a stored camera's row shows its connection and lamp state, deleting a
 * camera, and refusing live view while a camera is still connecting. Cameras are stored through
 * MyApplication's DAOs before openList starts ListCamera_Activity. tearDown releases every session
 * and restores the StandInCamera's online and lampOn fields.
 */
package com.ixrelor.activity.Ipcam.ListCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixrelor.Await;
import com.ixrelor.activity.main.Start_Activity;
import com.ixrelor.application.MyApplication;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.service.MyService;
import com.selnovo.totokan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ListCameraTest {
    static final String CAMERA = "SKYN-0000001-3f136";

    private MyApplication app;
    private ActivityController<ListCamera_Activity> controller;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // controller stays null in the launcher test, which never opens the list.
        if (controller != null)
            controller.pause().stop().destroy();
        IpCamManager.getInstance().unInitAll();
        StandInCamera.find(CAMERA).online = true;
        StandInCamera.find(CAMERA).lampOn = false;
    }

    private ListCamera_Activity openList() {
        controller = Robolectric.buildActivity(ListCamera_Activity.class).setup();
        return controller.get();
    }

    private View row(ListCamera_Activity list) {
        ListView listView = (ListView) list.findViewById(R.id.listView1);
        // A fresh row is built through the adapter with no convertView and a throwaway parent, so
        // it does not depend on the ListView having laid out children. Clicks on it still run the
        // adapter's listeners.
        return listView.getAdapter().getView(0, null, new FrameLayout(list));
    }

    @Test
    public void theLauncherStartsTheServiceAndOpensTheList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher intent is resolved through the package manager, so this checks the
        // manifest's launcher entry rather than assuming it.
        android.content.pm.ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        assertEquals(Start_Activity.class.getName(), info.name);
        Start_Activity start = Robolectric.buildActivity(Start_Activity.class, launch).setup().get();

        assertEquals(MyService.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());
        assertEquals(ListCamera_Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Start_Activity must both queue the service and the list and finish itself, so it does
        // not stay on the back stack.
        assertTrue(start.isFinishing());
    }

    @Test
    public void aStoredCameraShowsConnectedWithItsLampState() {
        // lampOn is set before the row is saved and the list opened, so the first lamp query
        // already gets the on state.
        StandInCamera.find(CAMERA).lampOn = true;
        app.getCameraDao().save(CAMERA, "12345678", "Hall", 0);
        ListCamera_Activity list = openList();
        ListView listView = (ListView) list.findViewById(R.id.listView1);
        CameraListData data = (CameraListData) listView.getAdapter().getItem(0);
        // gotResp turns true once the camera has answered the lamp query. Only after that is ledOn
        // meaningful.
        Await.until("the lamp state", 5000, () -> data.gotResp);

        assertTrue(data.ledOn);
        View row = listView.getChildAt(0); // drawn while connecting, then again on the answer
        Await.until("the connected row", 5000, () -> shadowOf(row.findViewById(R.id.view_status).getBackground()).getCreatedFromResId() == R.drawable.icon_connect_yes);
        assertEquals("Hall", ((android.widget.TextView) row.findViewById(R.id.textView1)).getText().toString());
        // The test expects the record icon's orange circle background for a connected camera whose
        // lamp is on.
        assertEquals(R.drawable.bg_orange_circle, shadowOf(row.findViewById(R.id.view_record).getBackground()).getCreatedFromResId());
    }

    @Test
    public void deleteAfterConfirmingEmptiesBothTables() {
        app.getCameraDao().save(CAMERA, "12345678", "Hall", 0);
        // A settings row is saved as well, so the delete must clear the camera table and the
        // settings table.
        app.getSettingDao().save(CAMERA, "", "24", "C", 0);
        ListCamera_Activity list = openList();

        row(list).findViewById(R.id.view_del).performClick();
        // textView4 is the confirm button in the app's dialogs. Without this click nothing is
        // deleted.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView4).performClick();

        assertNull(app.getCameraDao().find(CAMERA));
        assertNull(app.getSettingDao().find(CAMERA));
        assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    @Test
    public void aCameraStillConnectingShowsTheMessageInsteadOfLiveView() {
        // Taking the camera offline keeps the connection in DEV_CONNECTING, so the click below
        // hits the connecting branch.
        StandInCamera.find(CAMERA).online = false;
        app.getCameraDao().save(CAMERA, "12345678", "Hall", 0);
        ListCamera_Activity list = openList();
        Await.until("connecting", 5000, () -> IpCamManager.getInstance().getConnectStatus(CAMERA) == IpCamManager.DEV_CONNECTING);

        row(list).findViewById(R.id.asynicimageview1).performClick();

        assertEquals(list.getString(R.string.list_camera_msg_connecting), ShadowToast.getTextOfLatestToast());
        // No activity may be queued, so the image click must only show the toast and not open live
        // view.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
