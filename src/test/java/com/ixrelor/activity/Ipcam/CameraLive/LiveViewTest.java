/*
 * Robolectric tests that drive the live camera screen end to end against the StandInCamera found
 * for CAMERA: video reaching the OpenGL view, fish-eye modes and rotation, snapshots, MP4
 * recording, the lamp panel, and two-way audio. setUp opens CameraLive_Fragment_Activity with the
 * camera id and password as intent extras, and each test first waits for decoded video before
 * clicking controls. tearDown destroys the activity, releases every camera session through
 * IpCamManager, and restores the shared camera fields the tests change, so tests do not depend on
 * each other's order.
 */
package com.ixrelor.activity.Ipcam.CameraLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrelor.Await;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.view.LiveCamera.LightView;
import com.selnovo.totokan.R;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    static final String CAMERA = "SKYN-0000001-3f136";

    private ActivityController<CameraLive_Fragment_Activity> controller;
    private CameraLive_Fragment_Activity live;
    /**
     * The test changes this object's fields to set what the camera reports, and reads them back to
     * check what the app sent it.
     */
    private final StandInCamera camera = StandInCamera.find(CAMERA);

    @Before
    public void setUp() {
        // The DCIM folder is created before the activity starts; snapshots and recordings are
        // looked up under DCIM/Totokan/<camera> by files().
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        Intent intent = new Intent().putExtra("did", CAMERA).putExtra("pw", "12345678");
        // setup() runs create, start and resume, so the camera connection the activity starts is
        // already under way when a test begins.
        controller = Robolectric.buildActivity(CameraLive_Fragment_Activity.class, intent).setup();
        live = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is torn down before unInitAll so it is no longer using the sessions that
        // are being released.
        controller.pause().stop().destroy();
        IpCamManager.getInstance().unInitAll();
        ShadowAudioRecord.clearSource();
        // lampOn and flip are changed by tests and put back here for the next one.
        camera.lampOn = false;
        camera.flip = 0;
    }

    private OpenGLCameraView video() {
        return (OpenGLCameraView) live.findViewById(R.id.glCameraView);
    }

    private void awaitVideo() {
        // The view is looked up again on every poll because a rotation replaces the fragment that
        // holds it. The wait ends only once a frame of the camera's full width has been laid out,
        // not just when the view exists.
        Await.until("video", 15000, () -> video() != null && video().getFrameSize()[0] == StandInCamera.WIDTH);
    }

    private static File[] files(String extension) {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Totokan/" + CAMERA);
        // listFiles returns null when the folder does not exist yet, which is the case before the
        // first snapshot or recording.
        File[] found = folder.listFiles((dir, name) -> name.endsWith(extension));
        // An empty array lets callers check the length. A test that indexes [0] on it fails with
        // an index error rather than a null pointer.
        return found == null ? new File[0] : found;
    }

    @Test
    public void theVideoReachesTheViewThroughTheFishEyeModesAndFollowsARotation() {
        awaitVideo();
        assertEquals(StandInCamera.HEIGHT, video().getFrameSize()[1]);
        live.findViewById(R.id.button3).performClick();
        live.findViewById(R.id.button_360).performClick();
        // The decoder count is read after the mode change, so the wait below needs more than five
        // new frames decoded in the dewarped mode. The frame width must stay the camera's width
        // afterwards.
        long decoded = IpCamManager.getInstance().getP2pApi(CAMERA).getDecCount();
        Await.until("dewarped frames", 5000, () -> IpCamManager.getInstance().getP2pApi(CAMERA).getDecCount() > decoded + 5);
        assertEquals(StandInCamera.WIDTH, video().getFrameSize()[0]);

        Configuration landscape = new Configuration(live.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly rather than through the controller, so the
        // activity's own handler swaps in the landscape fragment. The copy keeps every other field
        // of the current configuration.
        live.onConfigurationChanged(landscape);
        Await.idleFor(300);
        assertTrue(live.getFragmentManager().findFragmentById(R.id.frameLayout1) instanceof CameraLiveHorizontalFragment);
        // The new fragment brings a new GL view, so the wait runs again to prove video reaches it
        // too.
        awaitVideo();
    }

    @Test
    public void aSnapshotIsSavedWithThePicturesSize() {
        awaitVideo();
        live.findViewById(R.id.button2).performClick();
        live.findViewById(R.id.imageView1).performClick();
        // The saved path reaching the media scanner marks the snapshot as finished. The toast
        // check then rules out the error path having reported something else.
        Await.until("the snapshot in the gallery", 10000, () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertNotEquals(live.getString(R.string.toast_takepic_err), ShadowToast.getTextOfLatestToast());

        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read, so outWidth and outHeight are filled
        // without decoding any pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files(".jpg")[0].getPath(), size);
        assertEquals(StandInCamera.WIDTH, size.outWidth);
        assertEquals(StandInCamera.HEIGHT, size.outHeight);
    }

    @Test
    public void aRecordingIsAPlayableMp4() throws Exception {
        awaitVideo();
        live.findViewById(R.id.button2).performClick();
        live.findViewById(R.id.linearLayout_function).findViewById(R.id.button1).performClick();
        live.findViewById(R.id.imageView1).performClick();
        assertTrue(IpCamManager.getInstance().isStartRec(CAMERA));
        // Recording runs for about 2.5 seconds. At the end, at least 10 frames must be in the
        // file.
        Await.idleFor(2500);
        IpCamManager.getInstance().readVideo(CAMERA, false); // no frame comes to close the file
        live.findViewById(R.id.imageView1).performClick();
        Await.idleFor(500);

        // Exactly one MP4 may exist, so a stopped recording must not leave a second file behind.
        File[] recordings = files(".mp4");
        assertEquals(1, recordings.length);
        // ISO_8859_1 maps each byte to one char, so any binary content can be searched as text. An
        // MP4's moov box holds the track index and is written when the file is finalized, so its
        // presence shows the recording was closed.
        assertTrue("a finished MP4", new String(Files.readAllBytes(recordings[0].toPath()), StandardCharsets.ISO_8859_1).contains("moov"));
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(recordings[0]));
        int frames = 0;
        // getNativeFrame returns null past the last frame, so the loop counts every frame in the
        // file.
        while (grab.getNativeFrame() != null)
            frames++;
        assertTrue("frames: " + frames, frames >= 10);
    }

    @Test
    public void theLampPanelReadsAndSetsTheLamp() {
        // These values are set before the connection so the camera already reports a lamp level of
        // 40 with level mode off when the panel first asks.
        camera.lampValue = 40;
        camera.lampLevelOn = false;
        awaitVideo();
        live.findViewById(R.id.button1).performClick();
        TextView status = (TextView) live.findViewById(R.id.linearLayout_function).findViewById(R.id.textView1);
        Await.until("the lamp state", 5000, () -> "OFF".equals(status.getText().toString()));

        live.findViewById(R.id.linearLayout_function).findViewById(R.id.button1).performClick();
        Await.until("the lamp on", 5000, () -> camera.lampOn && "ON".equals(status.getText().toString()));

        LightView lamp = (LightView) ((ViewGroup) live.findViewById(R.id.linearLayout_function)).getChildAt(0);
        // setMode(1, CAMERA) switches the LightView to the mode whose low button is clicked next.
        // The camera must then have level mode on and level 0.
        lamp.setMode(1, CAMERA);
        lamp.findViewById(R.id.textView_low).performClick();
        Await.until("the lamp level", 5000, () -> camera.lampLevelOn && camera.lampLevel == 0);
    }

    @Test
    public void listenPlaysTheCamerasAudioAndTalkReachesTheCamera() {
        AtomicInteger played = new AtomicInteger();
        // The listener totals the bytes handed to every AudioTrack, which shows that the camera's
        // audio is being played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The 40 ms sleep paces reads like a real microphone, so the talk loop cannot spin
                // faster than audio would arrive.
                SystemClock.sleep(40);
                for (int i = 0; i < sizeInBytes; i++)
                    audioData[offsetInBytes + i] = (byte) (i % 2 == 0 ? 0x10 : 0x02);
                return sizeInBytes;
            }
        });
        awaitVideo();
        Await.until("the camera's audio", 5000, () -> played.get() > 3200);

        int before = camera.talkReceived().length;
        // flip is set before button4 is clicked, so the flip state the app reads back is 1, and
        // the horizontal button must switch to its on drawable.
        camera.flip = 1;
        live.findViewById(R.id.button4).performClick();
        Await.until("the flip state", 5000, () -> shadowOf(live.findViewById(R.id.button_horizontal).getBackground()).getCreatedFromResId() == R.drawable.icon_horizontal_on);
        View mic = live.findViewById(R.id.btn_mic);
        // talkReceived() is snapshotted into before, so only bytes sent while the mic is held down
        // count toward the 1280-byte growth.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Await.until("talk audio at the camera", 5000, () -> camera.talkReceived().length > before + 1280);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

        byte[] heard = camera.talkReceived();
        // The last sample is rebuilt low byte first: 0x10 | (0x02 << 8) = 0x0210, matching the
        // pattern the recorder source writes. The high byte is 0x02, so the sign of the shift
        // cannot affect the result.
        assertEquals(0x0210, (heard[heard.length - 2] & 0xFF) | heard[heard.length - 1] << 8);

        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A cancel after a press must end talking just as a release does.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertFalse(live.isSpeakEnabled());
    }
}
