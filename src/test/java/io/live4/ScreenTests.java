package io.live4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import io.live4.stubs.Phone;
import io.live4.stubs.PilotCameraStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the camera stand-in around each test (the app lets go of it before it stops), waiting
 * on the main looper, joining the camera, asking the camera.
 */
public abstract class ScreenTests {
    protected final PilotCameraStandIn camera = new PilotCameraStandIn();

    @Before
    public void startCamera() throws Exception {
        forgetFileProviderRoots();
        camera.start();
    }

    @After
    public void stopCamera() throws Exception {
        AppState.appState(RuntimeEnvironment.getApplication()).pilotConnect().disconnect();
        camera.stop();
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps its roots in a static map, which outlives the test that made them, while each test gets its
     * own external cache dir: cleared so every test's share finds its own.
     */
    private static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void confirmLatestDialog() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        Intent started = nextStartedActivity(connect, 10);
        assertEquals(LiveStreamActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Idles the main looper in short steps until the activity starts another one, for at most the given seconds. */
    public static Intent nextStartedActivity(Activity activity, int seconds) throws InterruptedException {
        Intent[] next = new Intent[1];
        await("an activity started", seconds, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A camera command's reply, asked over HTTP as the app does. */
    public static String cameraReply(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/?custom=1&" + query).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Whether this process still holds the file open (Linux lists a process's open files in /proc/self/fd). */
    public static boolean isOpen(File file) {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            Path target = file.toPath().toRealPath();
            for (Path fd : fds) {
                try {
                    if (target.equals(Files.readSymbolicLink(fd))) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
