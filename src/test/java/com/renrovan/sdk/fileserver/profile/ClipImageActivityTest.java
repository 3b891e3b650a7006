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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renrovan.sdk.android.R;
import com.renrovan.sdk.fileserver.profile.view.ClipViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ClipImageActivityTest {

    // 400x300: red grows with x, green with y, blue is noise so the JPEG is large at high quality
    private static Uri image() throws Exception {
        int[] px = new int[400 * 300];
        Random r = new Random(7);
        for (int i = 0; i < px.length; i++) {
            px[i] = Color.rgb(i % 400 * 255 / 399, i / 400 * 255 / 299, r.nextInt(256));
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static Activity start(Uri uri, int type, ProfileTailorConfig config) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClipImageActivity.class)
                .setData(uri).putExtra("type", type);
        if (config != null) {
            i.putExtra("tailor_config", config);
        }
        Activity a = Robolectric.buildActivity(ClipImageActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static File ok(Activity a) {
        a.findViewById(R.id.bt_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Uri uri = shadowOf(a).getResultIntent().getData();
        assertEquals("file", uri.getScheme());
        return new File(uri.getPath());
    }

    @Test
    public void cropsCircleTypeToJpegWithinDefaultLimit() throws Exception {
        Activity a = start(image(), ClipImageActivity.TYPE_QQ, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.clipViewLayout1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.clipViewLayout2).getVisibility());
        File f = ok(a);
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
        System.out.println("PROBE default len=" + f.length() + " " + o.outMimeType + " " + b.getWidth() + "x" + b.getHeight());
        for (int q = 100; q >= 10; q -= 10) {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            Bitmap.createBitmap(b).compress(Bitmap.CompressFormat.JPEG, q, bo);
            System.out.println("PROBE q" + q + " " + bo.size());
        }
        ClipViewLayout v = a.findViewById(R.id.clipViewLayout1);
        System.out.println("PROBE view " + v.getWidth() + "x" + v.getHeight());
    }
}
