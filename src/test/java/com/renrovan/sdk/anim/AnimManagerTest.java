/*
 * Drives the process-wide AnimManager against a Robolectric UnityPlayerActivity whose content
 * frame already holds one other view. setUp packs an MP4 and a GIF into a zip and adds it as an
 * extra asset path, so the manager's asset lookups for "anim/intro.mp4" and "anim/a.gif" succeed.
 * Each test injects or swaps media and then reads the results back in three ways: the view tagged
 * "AnimManager_AnimView", the play state recorded by Robolectric's ShadowVideoView, and the JSON
 * from getAnimStatus.
 */
package com.renrovan.sdk.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowVideoView.PAUSE;
import static org.robolectric.shadows.ShadowVideoView.START;
import static org.robolectric.shadows.ShadowVideoView.STOP;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renrovan.sdk.anim.view.CenterCropVideoView;
import com.renrovan.sdk.anim.view.GifImageView;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AnimManagerTest {
    private static final String VIDEO = "anim/intro.mp4";
    /**
     * This is the status expected before any media is loaded, after a video loads and after
     * removal; only a failed load turns hasError true.
     */
    private static final String DEFAULT_STATUS = "{\"hasError\":false}";
    // A 1x1 GIF, and an MP4 "ftyp" box: enough for the asset copy; the host decodes neither.
    private static final byte[] GIF = android.util.Base64.decode(
            "R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=", 0);
    private static final byte[] MP4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

    private final AnimManager manager = AnimManager.getInstance();
    private ActivityController<UnityPlayerActivity> controller;
    private Activity activity;
    private FrameLayout content;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        content = activity.findViewById(android.R.id.content);
        // This extra child lets the tests prove that the anim view goes in at index 0, behind
        // existing content, and that injection leaves exactly two children.
        content.addView(new View(activity));
        // The game's assets, served next to the app's own as an asset-only package.
        File apk = new File(activity.getCacheDir(), "game-assets.apk");
        // Entries are written uncompressed, which is why store must set size and CRC before each
        // entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            store(out, "assets/" + VIDEO, MP4);
            store(out, "assets/anim/a.gif", GIF);
        }
        activity.getAssets().addAssetPath(apk.getPath());
    }

    /**
     * Writes one STORED zip entry. ZipOutputStream rejects a STORED entry whose size or CRC is
     * unset, so both are computed from data first. For example, the 16-byte MP4 gets size 16 and
     * the CRC32 of those bytes.
     */
    private static void store(ZipOutputStream out, String name, byte[] data) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
    }

    @After
    public void tearDown() {
        // The manager is one per process: drop its callbacks on this test's application.
        manager.removeAnimView(activity);
    }

    /**
     * Finds the anim view by its tag and returns null once removeAnimView has taken it out of the
     * content frame.
     */
    private View animView() {
        return content.findViewWithTag("AnimManager_AnimView");
    }

    /**
     * Casts the current anim view to VideoView, so it throws ClassCastException while a GIF view
     * is in place; call it only after a video load.
     */
    private ShadowVideoView video() {
        return shadowOf((VideoView) animView());
    }

    @Test
    public void injectVideoPutsOneViewBehindContent() throws Exception {
        // Injecting twice must not stack views: the assertions below expect only the original
        // child plus one anim view at index 0.
        manager.injectVideo(activity, VIDEO);
        manager.injectVideo(activity, VIDEO);

        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof CenterCropVideoView);
        assertSame(animView(), content.getChildAt(0));
        // The asset is copied byte for byte into the cache dir as "asset_" plus its file name, and
        // that copy's absolute path is what the VideoView plays.
        File copy = new File(activity.getCacheDir(), "asset_intro.mp4");
        assertArrayEquals(MP4, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), video().getVideoPath());
        assertEquals(DEFAULT_STATUS, manager.getAnimStatus(activity));

        AtomicReference<String> status = new AtomicReference<>();
        // The async status query runs on a worker thread. The callback stores the JSON only if it
        // runs on the main looper and stores "off main" otherwise, so the assertion also checks
        // the thread hop.
        Thread worker = new Thread(() -> manager.getAnimStatusAsync(activity,
                json -> status.set(Looper.myLooper() == Looper.getMainLooper() ? json : "off main")));
        worker.start();
        worker.join(5000);
        // The worker only posts to the main looper; idling the main looper runs that posted
        // callback before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DEFAULT_STATUS, status.get());
    }

    @Test
    public void blankPathAddsNothing() {
        // A whitespace-only path counts as no path: nothing is added and the status stays
        // error-free.
        manager.injectVideo(activity, " ");

        assertEquals(1, content.getChildCount());
        assertEquals(DEFAULT_STATUS, manager.getAnimStatus(activity));
    }

    @Test
    public void setMediaSwapsViewType() {
        manager.injectVideo(activity, VIDEO);
        ShadowVideoView oldVideo = video();

        manager.setGifImage(activity, "anim/a.gif");
        // Switching to a GIF stops the old video rather than leaving it playing.
        assertEquals(STOP, oldVideo.getCurrentVideoState());
        assertTrue(content.getChildAt(0) instanceof GifImageView);
        assertSame(animView(), content.getChildAt(0));
        assertEquals(2, content.getChildCount());
        // The host cannot decode GIFs, so the load fails and the status says so.
        assertEquals("{\"hasError\":true}", manager.getAnimStatus(activity));

        manager.setVideo(activity, VIDEO);
        assertTrue(content.getChildAt(0) instanceof CenterCropVideoView);
        assertEquals(2, content.getChildCount());
        // The recreated view plays at once, not first-frame only.
        assertEquals(START, video().getCurrentVideoState());
    }

    @Test
    public void activityLifecycleDrivesView() {
        manager.injectVideo(activity, VIDEO);
        ShadowVideoView view = video();
        // This records the state right after injection, before any play call; a pause and resume
        // must leave it unchanged.
        int firstFrame = view.getCurrentVideoState();

        // First-frame mode: resuming does not start playback until playAnim.
        controller.pause().resume();
        assertEquals(firstFrame, view.getCurrentVideoState());

        manager.playAnim(activity);
        assertEquals(START, view.getCurrentVideoState());
        controller.pause();
        assertEquals(PAUSE, view.getCurrentVideoState());
        controller.resume();
        assertEquals(START, view.getCurrentVideoState());
        // Destroying the activity stops the video through the activity lifecycle alone, with no
        // explicit manager call.
        controller.pause().stop().destroy();
        assertEquals(STOP, view.getCurrentVideoState());
    }

    @Test
    public void newMediaOnAFirstFrameViewPlaysAgainAfterResume() {
        manager.injectVideo(activity, VIDEO);
        // setVideo on a view injected in first-frame mode makes it play, so the later resume
        // restarts playback (START) instead of holding the first frame.
        manager.setVideo(activity, VIDEO);
        controller.pause().resume();
        assertEquals(START, video().getCurrentVideoState());
    }

    @Test
    public void removingOneActivitysViewKeepsAnotherInStep() {
        ActivityController<UnityPlayerActivity> other = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        manager.injectVideo(other.get(), VIDEO, false);
        manager.injectVideo(activity, VIDEO, false);
        ShadowVideoView otherVideo = shadowOf((VideoView) manager.findAnimView(other.get()));

        // Removing one activity's view must leave the other activity's view still under control:
        // pauseAnim on the other activity still pauses its own video.
        manager.removeAnimView(activity);
        manager.pauseAnim(other.get());
        assertEquals(PAUSE, otherVideo.getCurrentVideoState());
        manager.removeAnimView(other.get());
    }

    @Test
    public void removeAnimViewReleasesIt() {
        manager.injectVideo(activity, VIDEO);
        manager.playAnim(activity);
        ShadowVideoView view = video();
        manager.pauseAnim(activity);
        assertEquals(PAUSE, view.getCurrentVideoState());

        // After removal the view is detached and stopped and the status is back to default. A
        // later pauseAnim on the same activity no longer reaches the released view, which stays
        // STOP.
        manager.removeAnimView(activity);
        assertNull(animView());
        assertEquals(STOP, view.getCurrentVideoState());
        assertEquals(DEFAULT_STATUS, manager.getAnimStatus(activity));
        manager.pauseAnim(activity);
        assertEquals(STOP, view.getCurrentVideoState());
    }
}
