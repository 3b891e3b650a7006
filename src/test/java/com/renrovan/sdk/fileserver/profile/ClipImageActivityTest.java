/*
 * Drives ClipImageActivity through Robolectric with a generated 400x300 image whose red channel
 * encodes x and green encodes y, so crop positions can be read back from pixel colours. start
 * launches the activity with the image, a frame type and an optional ProfileTailorConfig, and ok
 * presses OK and returns the JPEG written. The tests cover the size limit, the cancel paths, the
 * error results and the frame shape per type. They also cover how drag and pinch gestures move and
 * scale the image under the fixed frame.
 */
package com.renrovan.sdk.fileserver.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.renrovan.sdk.android.R;
import com.renrovan.sdk.fileserver.profile.utils.FileUtil;
import com.renrovan.sdk.fileserver.profile.view.ClipViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ClipImageActivityTest {

    // 400x300: red grows with x, green with y, blue is noise (a JPEG of 94 KB at quality 100)
    static Uri image() throws Exception {
        int[] px = new int[400 * 300];
        Random r = new Random(7);
        for (int i = 0; i < px.length; i++) {
            // The index is row-major: x is i % 400 and y is i / 400, scaled so x 399 gives red 255
            // and y 299 gives green 255. The seeded Random makes blue identical on every run.
            px[i] = Color.rgb(i % 400 * 255 / 399, i / 400 * 255 / 299, r.nextInt(256));
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static Activity start(Uri uri, int type, ProfileTailorConfig config) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClipImageActivity.class)
                .setData(uri).putExtra("type", type).putExtra("tailor_config", config);
        Activity a = Robolectric.buildActivity(ClipImageActivity.class, i).setup().get();
        // Idling runs whatever the activity posted during setup, so the clip views are laid out
        // and loaded before a test touches them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static File ok(Activity a) throws Exception {
        a.findViewById(R.id.bt_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Uri uri = shadowOf(a).getResultIntent().getData();
        assertEquals("file", uri.getScheme());
        File f = new File(uri.getPath());
        try (FileInputStream in = new FileInputStream(f)) {
            // A JPEG starts with the bytes FF D8; the two reads are joined big-endian for
            // comparison.
            assertEquals(0xFFD8, in.read() << 8 | in.read()); // JPEG
        }
        return f;
    }

    @Test
    public void okReturnsCroppedJpegWithinDefaultLimit() throws Exception {
        Activity a = start(image(), ClipImageActivity.TYPE_QQ, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.clipViewLayout1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.clipViewLayout2).getVisibility());
        File f = ok(a);
        assertTrue(a.isFinishing());
        assertTrue(f.length() <= ClipImageActivity.DEFAULT_MAX_IMAGE_SIZE);
        // the square frame covers the image's full height, centred
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        // The crop is 300x300 source pixels: the frame spans the full 300 px height of the image.
        assertEquals(300, b.getWidth());
        assertEquals(300, b.getHeight());
    }

    @Test
    public void tailorConfigSizeLimitsTheJpeg() throws Exception {
        // A ProfileTailorConfig of 8000 replaces the default limit, and the saved JPEG must fit
        // within those bytes.
        assertTrue(ok(start(image(), ClipImageActivity.TYPE_QQ, new ProfileTailorConfig(8000))).length() <= 8000);
    }

    @Test
    public void backAndCancelReturnCanceled() throws Exception {
        for (int id : new int[] {R.id.iv_back, R.id.btn_cancel}) {
            Activity a = start(image(), ClipImageActivity.TYPE_WECHAT, null);
            a.findViewById(id).performClick();
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        }
    }

    private static void okFails(Activity a) {
        a.findViewById(R.id.bt_ok).performClick();
        assertEquals(ClipImageActivity.RESULT_ERROR_CROP_PHOTO, shadowOf(a).getResultCode());
        assertNotNull(shadowOf(a).getResultIntent().getStringExtra(ClipImageActivity.EXTRA_ERROR_CROP_PHOTO_KEY));
    }

    @Test
    public void unreadableImageOrUnwritableFolderReturnsError() throws Exception {
        // A missing input file fails at OK with RESULT_ERROR_CROP_PHOTO and a message in the error
        // extra.
        okFails(start(Uri.fromFile(new File("/nonexistent/x.png")), ClipImageActivity.TYPE_QQ, null));
        Activity a = start(image(), ClipImageActivity.TYPE_QQ, null);
        // Emptying the output folder and putting a plain file in its place makes the save fail.
        // This takes the second error path with a readable image.
        File dir = new File(FileUtil.getSDCardPath(a));
        for (File f : dir.listFiles()) {
            f.delete();
        }
        assertTrue(dir.delete() && dir.createNewFile()); // a file where the folder was
        okFails(a);
    }

    // circles drawn by the shown clip view: its frame, over the image (LEGACY graphics records draws)
    private static int circles(int type, int visible, int gone) throws Exception {
        Activity a = start(image(), type, null);
        assertEquals(View.GONE, a.findViewById(gone).getVisibility());
        View v = a.findViewById(visible);
        // The canvas matches the view's laid-out size; Robolectric's legacy shadow canvas counts
        // drawCircle calls instead of rendering them.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        return ((ShadowLegacyCanvas) Shadow.extract(c)).getCirclePaintHistoryCount();
    }

    @Test
    public void frameShapeFollowsType() throws Exception {
        // TYPE_QQ shows clipViewLayout1 and draws one circle for its frame. TYPE_WECHAT shows
        // clipViewLayout2 and draws no circles.
        assertEquals(1, circles(ClipImageActivity.TYPE_QQ, R.id.clipViewLayout1, R.id.clipViewLayout2));
        assertEquals(0, circles(ClipImageActivity.TYPE_WECHAT, R.id.clipViewLayout2, R.id.clipViewLayout1));
    }

    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // n is the number of coordinate pairs, so two pairs make a two-finger event. The times,
        // meta and button state are 0, both precisions are 1, and device, edge flags, source and
        // flags are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void pinch(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at pointer index 1, which is shifted into the action. The
        // finger gap goes from "from" to "to" on the move, so the scale factor is to / from.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 100 + from, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100, 100 + to, 100);
        touch(v, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 100 + to, 100);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
    }

    private static Bitmap drag(ClipViewLayout v, float d) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100 + d, 100 + d);
        touch(v, MotionEvent.ACTION_UP, 100 + d, 100 + d);
        return v.clip();
    }

    @Test
    public void dragAndPinchMoveAndScaleButKeepFrameCovered() throws Exception {
        ClipViewLayout v = start(image(), ClipImageActivity.TYPE_QQ, null).findViewById(R.id.clipViewLayout1);
        // The 300 px frame starts centred on the 400 px width, so its left edge is at x 50 and red
        // there is 50 * 255 / 399 = 31.
        assertEquals(Color.red(v.clip().getPixel(0, 0)), 50 * 255 / 399, 2);
        // A 1000 px drag would uncover the frame. The image stops with its left edge at the frame,
        // so the top-left pixel is x 0 with red 0.
        assertEquals(0, Color.red(drag(v, 1000).getPixel(0, 0)), 2);
        // Spreading the fingers from 50 to 100 px doubles the scale, so the frame now covers 150
        // source pixels.
        pinch(v, 50, 100);
        Bitmap b = v.clip();
        assertEquals(150, b.getWidth(), 1);
        // Zoomed in, the image can move vertically too. A drag down and right pins its top edge to
        // the frame, so green at the top-left is 0.
        assertEquals(0, Color.green(drag(v, 1000).getPixel(0, 0)), 2);
        // Dragging up and left pins the bottom-right corner, so the last crop pixel has y 299 and
        // green 255.
        b = drag(v, -1000);
        assertEquals(255, Color.green(b.getPixel(b.getWidth() - 1, b.getHeight() - 1)), 2);
        // Spreading from 10 to 1000 px asks for 100x, but the crop stops at about 75 pixels, a
        // quarter of the starting 300.
        pinch(v, 10, 1000);
        assertEquals(75, v.clip().getWidth(), 1);
        // Pinching in by a factor of 100 cannot shrink the image below the frame: the crop returns
        // to exactly 300 px, where the image height fills the frame.
        pinch(v, 1000, 10);
        assertEquals(300, v.clip().getWidth());
    }
}
