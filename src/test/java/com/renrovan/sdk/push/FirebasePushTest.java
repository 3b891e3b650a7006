package com.renrovan.sdk.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.renrovan.sdk.push.firebase.FirebasePush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {
	static void waitFor(List<?> l) {
		long end = SystemClock.uptimeMillis() + 30000;
		long t0 = System.currentTimeMillis();
		while (l.isEmpty() && System.currentTimeMillis() - t0 < 30000) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		System.out.println("waited " + (System.currentTimeMillis() - t0));
		if (l.isEmpty()) for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.out.println("THREAD " + e.getKey());
			for (StackTraceElement st : e.getValue()) System.out.println("    @ " + st);
		}
	}
	@Test
	public void initialFromShippedFile() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		List<String> out = new CopyOnWriteArrayList<>();
		FirebasePush push = FirebasePush.getInstance();
		push.initial(context, (c, m, e) -> out.add(c + " " + m + " " + e));
		push.initial(context, (c, m, e) -> out.add(c + " " + m + " " + e));
		System.out.println(out);
		out.clear();
		push.requestInstanceId(context, (c, m, e) -> out.add(c + " " + m + " " + e));
		waitFor(out);
		System.out.println(out);
		out.clear();
		push.requestToken(context, (c, m, e) -> out.add(c + " " + m + " " + e));
		waitFor(out);
		System.out.println(out);
		out.clear();
		push.checkDependencyAvailable(context, (c, m, e) -> out.add(c + " " + m + " " + e));
		System.out.println(out);
	}
}
