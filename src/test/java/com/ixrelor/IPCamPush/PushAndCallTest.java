/*
 * Robolectric tests of push and calls. The first checks that the push registration id is stored.
 * The second checks that an opened notification leads to the live view of the camera named in its
 * text when no task runs, when the launcher is on top, and when the app itself is on top. The
 * third answers an incoming call, checks that the peer's PCM is played as sent, and checks that
 * microphone audio comes back encoded. Calls use the two ends from PPCS_APIs.openPair, and Await
 * pumps the main looper. tearDown resets the recorded audio source and uninitialises every camera,
 * so no state carries into the next test.
 */
package com.ixrelor.IPCamPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.ixrelor.Await;
import com.ixrelor.activity.Ipcam.CameraLive.CameraLive_Fragment_Activity;
import com.ixrelor.activity.Ipcam.ListCamera.ListCamera_Activity;
import com.ixrelor.activity.Ipcam.PPCS_Server.PPCS_Becalling_Activity;
import com.ixrelor.activity.main.Start_Activity;
import com.ixrelor.application.MyApplication;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.util.AppPrefs;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.selnovo.totokan.R;
import com.syrevio.util.DecG726;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class PushAndCallTest {
    /**
     * Camera ids used for the saved cameras and for the notification texts.
     */
    static final String SKYNET = "SKYN-0000001-3f136", PPCS = "PPCS-000001-5b3c0";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        IpCamManager.getInstance().unInitAll();
    }

    @Test
    public void theRegistrationIdIsStored() {
        // Registration completes on the looper, so it runs briefly before the comparison with the
        // value stored under JpushRegID.
        Await.idleFor(100);
        assertEquals(JPushInterface.getRegistrationID(app), AppPrefs.getInstance().getString("JpushRegID", ""));
    }

    /**
     * Fakes the running-task list so that the app sees an activity of pkg on top; the notification
     * test uses this to choose between the launch path and the running app.
     */
    private void topActivity(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Broadcasts the opened-notification action limited to this app, with an alert text that
     * begins with the camera id, then lets the receiver run.
     */
    private void openNotification(String camera) {
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_ALERT, camera + " saw motion");
        app.sendBroadcast(opened);
        Await.idleFor(100);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each poll looks at a newer start;
     * the check holds only for the live view of that exact id.
     */
    private static boolean opensLiveViewOf(ListCamera_Activity list, String camera) {
        Intent next = shadowOf(list).getNextStartedActivity();
        return next != null && CameraLive_Fragment_Activity.class.getName().equals(next.getComponent().getClassName())
                && camera.equals(next.getStringExtra("did"));
    }

    @Test
    public void anOpenedNotificationOpensTheCamerasLiveViewThroughTheLauncherOrInTheRunningApp() {
        ((MyApplication) app).getCameraDao().save(SKYNET, "12345678", "Hall", 0);
        ((MyApplication) app).getCameraDao().save(PPCS, "ppcspass1", "Porch", 0);
        // With no running task, the tap must start Start_Activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        openNotification(SKYNET);
        assertEquals(Start_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With the launcher on top, the tap also goes through Start_Activity, and this time the
        // chain is followed: Start_Activity starts the list, and the list must open the pushed
        // camera.
        topActivity("com.android.launcher");
        openNotification(SKYNET);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Start_Activity.class.getName(), started.getComponent().getClassName());
        Start_Activity start = Robolectric.buildActivity(Start_Activity.class, started).setup().get();
        ActivityController<ListCamera_Activity> list = Robolectric.buildActivity(ListCamera_Activity.class, shadowOf(start).getNextStartedActivity()).setup();
        Await.until("the pushed camera's live view", 8000, () -> opensLiveViewOf(list.get(), SKYNET));

        // With the app itself on top, the notification reaches the list that is already open, and
        // the list must open the second camera.
        topActivity(app.getPackageName());
        openNotification(PPCS);
        Await.until("the other camera's live view", 8000, () -> opensLiveViewOf(list.get(), PPCS));
        list.pause().stop().destroy();
    }

    @Test
    public void answeringACallPlaysTheCallersAudioAndSendsTheMicrophone() {
        // played gathers every byte written to any AudioTrack, and player keeps the last track so
        // its release can be checked at the end.
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AtomicReference<AudioTrack> player = new AtomicReference<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            player.set(track);
            played.write(data, 0, data.length);
        });
        // Each microphone read waits 40 ms and fills little-endian 16-bit samples of 0x1000 (bytes
        // 00 10), the level checked after decoding.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(40);
                for (int i = 0; i < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i] = 0x00;
                    audioData[offsetInBytes + i + 1] = 0x10;
                }
                return sizeInBytes;
            }
        });
        // session[0] is handed to the call screen as its handle, and session[1] acts as the
        // caller.
        PPCS_APIs.End[] session = PPCS_APIs.openPair();
        int caller = session[1].handle;
        ActivityController<PPCS_Becalling_Activity> controller = Robolectric.buildActivity(PPCS_Becalling_Activity.class,
                new Intent().putExtra("SessionHandle", session[0].handle)).setup();
        // Clicking button2 starts audio in both directions; button1 later ends the call.
        controller.get().findViewById(R.id.button2).performClick();

        // 160 little-endian samples of 0x1234 (bytes 34 12).
        byte[] pcm = new byte[320];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (i % 2 == 0 ? 0x34 : 0x12);
        // The frame for channel 3 is a 4-byte stream head of type 2, a 16-byte frame head with
        // codec 1279, and then the 320 PCM bytes.
        byte[] frame = new byte[4 + 16 + pcm.length];
        System.arraycopy(AVStreamIOHead.newHead(16 + pcm.length, 2), 0, frame, 0, 4);
        System.arraycopy(AVFrameHead.newHead(1279, pcm.length, 2, 0), 0, frame, 4, 16);
        System.arraycopy(pcm, 0, frame, 20, pcm.length);
        PPCS_APIs.PPCS_Write(caller, (byte) 3, frame, frame.length);
        // Waits until at least one frame's worth has been played; the first two bytes, read
        // little-endian, must give 0x1234 unchanged.
        Await.until("the caller's audio", 5000, () -> played.size() >= pcm.length);
        assertEquals(0x1234, (played.toByteArray()[0] & 0xFF) | played.toByteArray()[1] << 8);

        // The reply on channel 1 is read in two steps: first the 4-byte stream head, whose data
        // size sets the length of the second read.
        byte[] head = new byte[20];
        int[] size = {4};
        assertEquals(0, PPCS_APIs.PPCS_Read(caller, (byte) 1, head, size, 5000));
        AVStreamIOHead streamHead = new AVStreamIOHead();
        streamHead.setData(head);
        assertEquals(2, streamHead.getStreamIOType());
        byte[] payload = new byte[streamHead.getDataSize()];
        size[0] = payload.length;
        assertEquals(0, PPCS_APIs.PPCS_Read(caller, (byte) 1, payload, size, 5000));
        AVFrameHead frameHead = new AVFrameHead();
        frameHead.setData(payload);
        // The reply uses codec 1280; its data after the 16-byte frame head goes to g711_decode,
        // which yields two output bytes for each input byte.
        assertEquals(1280, frameHead.getCodecID());
        byte[] heard = new byte[2 * ((int) frameHead.getDataSize())];
        DecG726.g711_decode(heard, java.util.Arrays.copyOfRange(payload, 16, payload.length), (int) frameHead.getDataSize(), 0);
        int sample = (heard[0] & 0xFF) | heard[1] << 8;
        // The tolerance of 0x100 around the microphone's 0x1000 allows for the lossy encoding.
        assertTrue("sample " + sample, Math.abs(sample - 0x1000) < 0x100);

        // Closing the caller's end must make the screen release its player, which shows as the
        // track becoming uninitialised.
        PPCS_APIs.PPCS_Close(caller);
        Await.until("the call's player released", 5000, () -> player.get().getState() == AudioTrack.STATE_UNINITIALIZED);

        // button1 finishes the screen.
        controller.get().findViewById(R.id.button1).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
