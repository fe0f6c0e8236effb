package io.live4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.live4.stubs.Phone;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the screen tests share: waiting on the main looper, joining the camera, asking the camera. */
public final class ScreenTests {
    private ScreenTests() {
    }

    /** Idles the main looper with short sleeps until the condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 10, condition);
    }

    /** Idles the main looper with short sleeps until the condition holds, for at most the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    /**
     * Joins the camera as a user does: "Let's do this" on the connect screen, then the camera's Wi-Fi. Gives the
     * intent that starts the live stream screen.
     */
    public static Intent connectCamera() throws Exception {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.lets_do_this_btn).performClick();
        Phone.joinWifi(RuntimeEnvironment.getApplication(), "\"PILOT\"", "aa:bb:cc:dd:ee:ff", "127.0.0.1");
        Intent[] started = new Intent[1];
        await("camera connected", () -> (started[0] = shadowOf(connect).getNextStartedActivity()) != null);
        assertEquals(LiveStreamActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** A camera command's reply, asked over HTTP as the app does. */
    public static String cameraReply(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/?custom=1&" + query).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
