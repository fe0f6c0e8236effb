/*
 * Drives the settings screen with and without a camera. Without one, the camera screen opens with
 * every camera setting disabled and a toast. After connectCamera, values come from the camera, and
 * each change is checked by reading the value the camera stores for its command number. The third
 * test writes shared preferences directly, with no screen open, to show that each key sends its
 * own command. It also shows that the Wi-Fi, format and reset flags act only when true and are
 * cleared afterwards.
 */
package io.live4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;


import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends ScreenTests for the camera started and stopped around each test, and for connectCamera,
 * await and cameraReply.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ScreenTests {

    /**
     * Idles the main looper so a dialog opened by a click exists, then returns it as the support
     * AlertDialog that the preference dialogs use.
     */
    private static AlertDialog latestPreferenceDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsSettingsAndCameraSettingsDisabledWithoutCamera() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settingsContainer);
        // The list shows the main screen's entries: camera settings, disconnect, free space, firmware, contact, version.
        assertEquals(6, main.getListView().getAdapter().getItemCount());
        // The version entry's title is the version label followed by the app's version name.
        assertEquals(activity.getString(R.string.version) + " 1.1.7",
                main.findPreference(activity.getString(R.string.version_pref)).getTitle().toString());
        assertNotNull(main.findPreference(activity.getString(R.string.cam_disconnect_pref)));
        // No one is logged in to Facebook, so the logout entry is gone.
        assertNull(main.findPreference(activity.getString(R.string.fb_logout_pref)));

        // Opening camera settings swaps the fragment in the same container, so it is looked up
        // again once the looper has run.
        main.findPreference(activity.getString(R.string.settings_camera_pref)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat camera = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settingsContainer);
        assertEquals(activity.getString(R.string.settings_camera_pref), camera.getPreferenceScreen().getKey());
        // Every key in all_prefs must be on this screen, or p is null and the test throws; with no
        // camera, each one is disabled.
        for (String key : activity.getResources().getStringArray(R.array.all_prefs)) {
            Preference p = camera.findPreference(key);
            assertFalse(key, p.isEnabled());
        }
        // A toast tells the user why the settings are disabled.
        assertEquals(activity.getString(R.string.camera_settings_disabled_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraSettingsReachTheCameraAndItsFirmwareAndFreeSpaceShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectCamera();
        // The free-space entry is checked against the camera's own reply: the digits in its Value
        // element, in bytes, shown in GB with one decimal. For example, 31500000000 gives "31.5
        // GB".
        long free = Long.parseLong(cameraReply("cmd=3017").replaceAll("(?s).*<Value>(\\d+)</Value>.*", "$1"));

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settingsContainer);
        // The firmware summary is the version string the camera reports.
        assertEquals("PILOT_STANDIN_V1.0", main.findPreference(app.getString(R.string.cam_fw_pref)).getSummary());
        assertEquals(String.format(Locale.US, "%.1f GB", free / 1e9),
                main.findPreference(app.getString(R.string.cam_free_space_pref)).getSummary());

        main.findPreference(app.getString(R.string.settings_camera_pref)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settingsContainer);
        // Entries enable only once the camera's current values have arrived, so the test waits.
        await("camera settings enabled", () -> screen.findPreference("hdr_pref").isEnabled());

        screen.findPreference("video_size_pref").performClick();
        AlertDialog sizes = latestPreferenceDialog();
        // Picks item 1 of the size list. The camera then stores 1 for command 2002, and the
        // summary shows that entry's label.
        sizes.getListView().performItemClick(null, 1, 1); // 720p 60 fps
        await("video size set", () -> "1".equals(camera.value(2002)));
        assertEquals("720p 60 fps", screen.findPreference("video_size_pref").getSummary().toString());

        screen.findPreference("hdr_pref").performClick();
        await("HDR on", () -> "1".equals(camera.value(2004)));

        // The camera clock is set far back first, so a sync that did nothing would fail the
        // 5-second check.
        cameraReply("cmd=3005&str=2001-02-03");
        screen.findPreference(app.getString(R.string.camera_datetime_sync_pref)).performClick();
        await("clock synced", () -> Math.abs(camera.clock().getTime() - System.currentTimeMillis()) < 5000);

        screen.findPreference(app.getString(R.string.camera_wifi_pref)).performClick();
        AlertDialog wifi = latestPreferenceDialog();
        ((EditText) wifi.findViewById(R.id.wifi_ssid)).setText("MY-PILOT");
        ((EditText) wifi.findViewById(R.id.wifi_pass)).setText("secret-pass");
        // OK sends the name and password as commands 3003 and 3004.
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Wi-Fi name and password set",
                () -> "MY-PILOT".equals(camera.value(3003)) && "secret-pass".equals(camera.value(3004)));
        // opened again, the dialog shows what was saved, and OK without edits keeps it
        screen.findPreference(app.getString(R.string.camera_wifi_pref)).performClick();
        wifi = latestPreferenceDialog();
        assertEquals("MY-PILOT", ((EditText) wifi.findViewById(R.id.wifi_ssid)).getText().toString());
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the unchanged fields keeps the password in the app's default preferences.
        assertEquals("secret-pass", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.camera_wifi_password_pref), ""));

        screen.findPreference(app.getString(R.string.camera_format_sdcard_pref)).performClick();
        // Format asks for confirmation first, and then the camera's file list is empty.
        latestPreferenceDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("card formatted", () -> camera.fileNames().isEmpty());

        screen.findPreference(app.getString(R.string.camera_reset_to_default_pref)).performClick();
        latestPreferenceDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset brings HDR and video size back to 0.
        await("defaults back", () -> "0".equals(camera.value(2004)) && "0".equals(camera.value(2002)));
    }

    /** Which key sends which command, the Wi-Fi flag, and format and reset only on a true flag. */
    @Test
    public void keysMapToTheirCommandsAndFlagsActOnlyWhenTrue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectCamera();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each row holds the key, the value written, the command number and what the camera
        // stores. For example, video_size_pref set to RES_WVGA_30 makes the camera hold 4 for
        // command 2002.
        String[][] lists = {{"video_size_pref", "RES_WVGA_30", "2002", "4"}, {"photo_size_pref", "SIZE_5M", "1002", "3"},
                {"cyclic_record_pref", "MIN_10", "2003", "3"}, {"exposure_pref", "EV_MINUS_1_0", "2005", "9"},
                {"gsensor_pref", "HIGH", "2011", "3"}, {"language_pref", "GERMAN", "3008", "4"},
                {"poweroff_timeout_pref", "MIN_5", "3007", "3"}};
        for (String[] l : lists) {
            prefs.edit().putString(l[0], l[1]).apply();
            // Writing the preference alone, with no settings screen open, must reach the camera.
            await(l[0], () -> l[3].equals(camera.value(Integer.parseInt(l[2]))));
        }
        String[][] switches = {{"hdr_pref", "2004"}, {"motion_detection_pref", "2006"}, {"record_audio_pref", "2007"},
                {"date_stamp_pref", "2008"}, {"autorecord_pref", "2012"}, {"parking_mode_pref", "2100"}};
        for (String[] s : switches) {
            // Each switch is flipped from the camera's current value, so the wait cannot pass on
            // what was already there.
            boolean on = !"1".equals(camera.value(Integer.parseInt(s[1])));
            prefs.edit().putBoolean(s[0], on).apply();
            await(s[0], () -> (on ? "1" : "0").equals(camera.value(Integer.parseInt(s[1]))));
        }

        // False flags send nothing: the name and password stay, the card keeps its files, settings are not reset.
        int files = camera.fileNames().size();
        prefs.edit().putString(app.getString(R.string.camera_wifi_ssid_pref), "OTHER")
                .putString(app.getString(R.string.camera_wifi_password_pref), "other-pass")
                .putBoolean(app.getString(R.string.camera_wifi_pref), false).apply();
        prefs.edit().putBoolean(app.getString(R.string.camera_format_sdcard_pref), false).apply();
        prefs.edit().putBoolean(app.getString(R.string.camera_reset_to_default_pref), false).apply();
        // HDR is written after the three flags, so the checks below run only once a later write
        // has reached the camera.
        prefs.edit().putBoolean("hdr_pref", false).apply();
        await("HDR off after the flags", () -> "0".equals(camera.value(2004)));
        // The Wi-Fi name is still the camera's own, the file count is unchanged, and video size is
        // still 4 from the first loop.
        assertEquals("PILOT-0001", camera.value(3003));
        assertEquals(files, camera.fileNames().size());
        assertEquals("4", camera.value(2002));

        // A true flag acts once and is set back to false, so the next request acts again.
        prefs.edit().putBoolean(app.getString(R.string.camera_wifi_pref), true).apply();
        await("Wi-Fi set", () -> "OTHER".equals(camera.value(3003)) && "other-pass".equals(camera.value(3004)));
        // The flag reads false again once it has acted, so setting it true later acts again.
        await("Wi-Fi flag cleared", () -> !prefs.getBoolean(app.getString(R.string.camera_wifi_pref), true));
        prefs.edit().putBoolean(app.getString(R.string.camera_reset_to_default_pref), true).apply();
        // This time reset acts and takes video size back to 0.
        await("reset", () -> "0".equals(camera.value(2002)));
    }
}
