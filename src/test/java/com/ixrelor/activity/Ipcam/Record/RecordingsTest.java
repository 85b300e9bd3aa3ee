/*
 * Robolectric tests of recording lists, downloads, playback and the event list across three camera
 * ids, each talking to its StandInCamera. recordList() connects the SKYNET camera through
 * IpCamManager, opens RecordList_Activity and switches it to yesterday through the date picker.
 * Downloads and playback then start from the rows of that list. Every screen opened through open()
 * is added to screens and torn down in order after each test, before all sessions are released.
 */
package com.ixrelor.activity.Ipcam.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelor.Await;
import com.ixrelor.activity.Ipcam.CameraEvent.EventList_Activity;
import com.ixrelor.activity.Ipcam.CameraPlayBack.PlayBack_Activity;
import com.ixrelor.activity.Ipcam.ListCamera.ListCamera_Activity;
import com.ixrelor.application.MyApplication;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.selnovo.totokan.R;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    static final String SKYNET = "SKYN-0000001-3f136", TUTK = "TUTKSTANDINCAMERA001-9fe22", PPCS = "PPCS-000001-5b3c0";
    /**
     * YESTERDAY is computed once, at class load, in the default time zone, and used by every test
     * for both the picker and the expected row text.
     */
    static final Calendar YESTERDAY = Calendar.getInstance();
    static {
        YESTERDAY.add(Calendar.DAY_OF_YEAR, -1);
    }

    /**
     * Activity controllers in the order opened. Tests reach a screen by its index, such as
     * screens.get(1) for playback.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        IpCamManager.getInstance().unInitAll();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private RecordList_Activity recordList() {
        IpCamManager manager = IpCamManager.getInstance();
        manager.initP2PApi(SKYNET, "12345678");
        manager.connect(SKYNET, "12345678");
        Await.until("the camera", 5000, () -> manager.getConnectStatus(SKYNET) == IpCamManager.DEV_CONNECTED);
        // The list is opened only after the connection is up, so its first query goes to a
        // connected camera.
        return yesterday(open(RecordList_Activity.class, new Intent().putExtra("did", SKYNET)));
    }

    private static RecordList_Activity yesterday(RecordList_Activity list) {
        list.findViewById(R.id.button_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and DatePickerDialog both count months from 0, so the value passes
        // through unchanged.
        picker.updateDate(YESTERDAY.get(Calendar.YEAR), YESTERDAY.get(Calendar.MONTH), YESTERDAY.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs rows whose first text starts with yesterday's prefix. Rows left over from
        // the default day would not count.
        Await.until("yesterday's recordings", 5000, () -> rows(list).getAdapter().getCount() > 0
                && ((TextView) row(list, 0).findViewById(R.id.textView1)).getText().toString().startsWith(day(YESTERDAY)));
        return list;
    }

    private static String day(Calendar day) {
        // Calendar.MONTH counts from 0, hence the +1: month index 0 prints as "01". The trailing
        // dash matches the separator in the row text before the time.
        return String.format("%04d%02d%02d-", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    private static ListView rows(android.app.Activity screen) {
        return (ListView) screen.findViewById(R.id.listView1);
    }

    private static View row(android.app.Activity screen, int position) {
        return rows(screen).getAdapter().getView(position, null, new FrameLayout(screen));
    }

    private static int frames(File file) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        int frames = 0;
        // getNativeFrame returns null after the last frame, so this returns the file's frame
        // count.
        while (grab.getNativeFrame() != null)
            frames++;
        return frames;
    }

    @Test
    public void theDaysListShowsTheCamerasRecordings() {
        RecordList_Activity list = recordList();
        String day = day(YESTERDAY);

        // The test expects yesterday to hold three recordings, starting at 090000, 133000 and
        // 201500.
        assertEquals(3, rows(list).getAdapter().getCount());
        assertEquals(day + "090000", ((TextView) row(list, 0).findViewById(R.id.textView1)).getText().toString());
        assertEquals(day + "133000", ((TextView) row(list, 1).findViewById(R.id.textView1)).getText().toString());
        assertEquals(day + "201500", ((TextView) row(list, 2).findViewById(R.id.textView1)).getText().toString());
        View edit = list.findViewById(R.id.textView_skip);
        // A layout check: the edit control's left edge must lie in the right half of its parent.
        assertTrue("the edit icon at the right", edit.getLeft() > ((View) edit.getParent()).getWidth() / 2);
    }

    @Test
    public void aDownloadLeavesAnMp4WithTheRecordingsFrames() throws Exception {
        RecordList_Activity list = recordList();
        list.findViewById(R.id.textView_skip).performClick();
        // Row 1 is the second recording. Its checkbox is clicked after textView_skip, and only
        // then does the download button have a selection.
        row(list, 1).findViewById(R.id.chkbox).performClick();
        list.findViewById(R.id.button_download).performClick();
        // get_dlFile is read right after the click, so the path must already be set when the
        // download starts.
        File file = new File(IpCamManager.getInstance().get_dlFile());
        // The media scanner receiving this path marks the end of the download.
        Await.until("the download's end", 10000, () -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));

        assertTrue(file.getPath(), file.getPath().startsWith(Environment.getExternalStorageDirectory() + "/DCIM/Totokan/" + SKYNET + "/"));
        int frames = frames(file);
        // One second's worth of frames, FPS, is allowed to be missing here. The PPCS test below
        // requires every frame.
        assertTrue("frames: " + frames, frames >= (StandInCamera.RECORDING_SECONDS - 1) * StandInCamera.FPS);
    }

    @Test
    public void aPpcsCamerasRecordIconListsDownloadsAndPlaysItsRecordings() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).getCameraDao().save(PPCS, "ppcspass1", "Door", 0);
        ListCamera_Activity cameras = open(ListCamera_Activity.class, new Intent());
        // the icon opens the list once the camera is connected and has answered
        Await.until("the record list", 5000, () -> row(cameras, 0).findViewById(R.id.view_record).performClick()
                && shadowOf(cameras).peekNextStartedActivity() != null);
        RecordList_Activity list = yesterday(open(RecordList_Activity.class, shadowOf(cameras).getNextStartedActivity()));
        assertEquals(3, rows(list).getAdapter().getCount());

        list.findViewById(R.id.textView_skip).performClick();
        row(list, 1).findViewById(R.id.chkbox).performClick();
        list.findViewById(R.id.button_download).performClick();
        File file = new File(IpCamManager.getInstance().get_dlFile());
        Await.until("the download's end", 10000, () -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // All RECORDING_SECONDS × FPS frames must be in the file.
        assertEquals("every frame", StandInCamera.RECORDING_SECONDS * StandInCamera.FPS, frames(file));

        // textView_skip is clicked a second time, before the row click that opens playback.
        list.findViewById(R.id.textView_skip).performClick();
        row(list, 0).findViewById(R.id.linearLayout1).performClick();
        PlayBack_Activity playback = open(PlayBack_Activity.class, shadowOf(list).getNextStartedActivity());
        TextView current = (TextView) playback.findViewById(R.id.cur_time);
        // The clock text has the form "m:ss", so comparing the strings in order works as a time
        // comparison while the minute is a single digit.
        Await.until("the time to move", 5000, () -> current.getText().toString().compareTo("0:01") >= 0);
    }

    @Test
    public void playbackStartsPausesSeeksResumesAndRestartsAtTheCamera() {
        RecordList_Activity list = recordList();
        row(list, 0).findViewById(R.id.linearLayout1).performClick();
        PlayBack_Activity playback = open(PlayBack_Activity.class, shadowOf(list).getNextStartedActivity());
        TextView current = (TextView) playback.findViewById(R.id.cur_time);
        // toto_time shows the recording's length. The test expects "0:06" for this recording.
        Await.until("the total time", 5000, () -> "0:06".equals(((TextView) playback.findViewById(R.id.toto_time)).getText().toString()));
        Await.until("the time to move", 5000, () -> current.getText().toString().compareTo("0:02") >= 0);
        // screens.get(1) is the playback screen, since index 0 holds the record list. After it is
        // paused and resumed, the test expects the clock to read "0:01".
        screens.get(1).pause().resume();
        Await.until("the time to move after a pause", 5000, () -> "0:01".equals(current.getText().toString()));

        playback.findViewById(R.id.button2).performClick();
        // The test uses the play states as 0 stopped, 1 playing and 2 paused.
        Await.until("the pause", 5000, () -> playback.getPlayState() == 2);
        playback.seekTo(1);
        Await.until("the seek", 5000, () -> "0:01".equals(current.getText().toString()));
        playback.findViewById(R.id.button1).performClick();
        Await.until("playing again", 5000, () -> playback.getPlayState() == 1 && current.getText().toString().compareTo("0:02") >= 0);
        playback.findViewById(R.id.button3).performClick();
        Await.until("the stop", 5000, () -> playback.getPlayState() == 0);
        playback.findViewById(R.id.button1).performClick();
        Await.until("started again", 5000, () -> playback.getPlayState() == 1);
        // With no further clicks, playback must reach state 0 on its own, within 10 seconds, when
        // the recording ends.
        Await.until("the end", 10000, () -> playback.getPlayState() == 0);
    }

    @Test
    public void theEventListShowsTheCamerasEventsAndOpensOneForPlayback() {
        IpCamManager.getInstance().initP2PApi(TUTK, "tutkpass1");
        EventList_Activity events = open(EventList_Activity.class, new Intent().putExtra("did", TUTK).putExtra("pw", "tutkpass1"));
        // The events must load before connect is called here, since only initP2PApi has run.
        Await.until("the events", 8000, () -> rows(events).getAdapter().getCount() > 0);
        IpCamManager.getInstance().connect(TUTK, "tutkpass1");
        Await.idleFor(500);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The expected count and dates are worked out in UTC, the same zone passed to
        // recordingsOf, so day boundaries match.
        Calendar today = Calendar.getInstance(utc);
        // the two days before today in full, and today's recordings so far
        int count = 6 + StandInCamera.recordingsOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), utc).length;
        assertEquals(count, rows(events).getAdapter().getCount());

        // The last row is clicked. The started intent carries it as a RecordItem under "event".
        rows(events).performItemClick(row(events, count - 1), count - 1, 0);
        RecordItem event = (RecordItem) shadowOf(events).getNextStartedActivity().getSerializableExtra("event");
        today.add(Calendar.DAY_OF_YEAR, -2);
        assertEquals(today.get(Calendar.YEAR), event.year);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), event.day);
        // The test expects the last event to be from two days before today, at hour 20.
        assertEquals(20, event.hour);
    }
}
