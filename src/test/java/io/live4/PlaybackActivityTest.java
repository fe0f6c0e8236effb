/*
 * Drives the library and playback screens against the camera at 127.0.0.1. The first test opens
 * the newest file from its tile, checks that it plays, then shares, downloads and deletes it. The
 * second has the camera refuse a delete. Both register the video with the phone's player before
 * the screen opens, because the player is what reports playing and duration.
 */
package io.live4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import io.live4.stubs.Phone;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** A library tile opens the playback screen, which plays the camera video and shares, downloads and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest extends ScreenTests {

    @Test
    public void libraryTilePlaysItsVideoThenSharesDownloadsAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectCamera();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Tiles load asynchronously, so the grid is polled until it holds one child per file on
        // the camera.
        await("tiles shown", () -> library.thumbsGrid.getChildCount() == camera.fileNames().size());

        // The newest file is the first tile; the phone's player reads its length from the file.
        String name = camera.fileNames().get(camera.fileNames().size() - 1);
        String url = "http://127.0.0.1/CARDV/MOVIE/" + name;
        // The camera gives the length in seconds and the player takes milliseconds, so Length:12
        // becomes 12000 ms, which the duration check below expects back.
        int seconds = Integer.parseInt(movieLength(name));
        Phone.addVideo(app, url, seconds * 1000);
        library.thumbsGrid.getChildAt(0).performClick();
        // The tile starts the playback screen for a result; that intent is taken here and used to
        // build the screen directly.
        Intent open = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(url, open.getStringExtra(PlaybackActivity.VIDEO_FILE_URL));

        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        await("playing", () -> playback.videoElement.isPlaying());
        assertEquals(seconds * 1000, playback.videoElement.getDuration());
        // A dialog must have been shown by now, or getLatestDialog gives null and this throws;
        // once the video plays, that dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        byte[] file;
        // The file's bytes straight from the camera, to compare with the copy that sharing writes.
        try (InputStream in = new URL(url).openStream()) {
            file = IOUtils.toByteArray(in);
        }
        playback.shareBtn.performClick();
        confirmLatestDialog();
        Intent[] share = new Intent[1];
        // Each getNextStartedActivity call removes one intent, so other started activities are
        // skipped until a send appears; the array carries the intent out of the lambda.
        await("share sheet", () -> (share[0] = shadowOf(playback).getNextStartedActivity()) != null
                && Intent.ACTION_SEND.equals(share[0].getAction()));
        Uri stream = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("io.live4.io.live4.provider", stream.getAuthority());
        // Sharing copies the file byte for byte into the external cache dir under its own name.
        assertTrue(Arrays.equals(file, FileUtils.readFileToByteArray(new File(app.getExternalCacheDir(), name))));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        playback.downloadBtn.performClick();
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // One click enqueues exactly one request, which fetches the camera URL into the public
        // Downloads dir under the file's name.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertEquals(Uri.withAppendedPath(Uri.fromFile(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS)), name), shadowOf(request).getDestination());

        playback.deleteBtn.performClick();
        confirmLatestDialog();
        await("closed once deleted", playback::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
        // The result holds the path on the camera, which is the URL without scheme and host.
        assertEquals("/CARDV/MOVIE/" + name, shadowOf(playback).getResultIntent().getStringExtra(PlaybackActivity.REMOVED_FILE));
        // The camera's list is polled, since the file may still be listed when the screen closes.
        await("deleted on the camera", () -> !camera.fileNames().contains(name));
    }

    @Test
    public void aDeleteTheCameraRefusesIsNotReportedAsDone() throws Exception {
        connectCamera();
        cameraReply("cmd=2001&par=1"); // recording: the camera refuses to delete the growing file
        String name = camera.fileNames().get(camera.fileNames().size() - 1);
        // Built directly with only the URL extra, as the library tile sends it.
        Intent open = new Intent().putExtra(PlaybackActivity.VIDEO_FILE_URL, "http://127.0.0.1/CARDV/MOVIE/" + name);
        Phone.addVideo(RuntimeEnvironment.getApplication(), open.getStringExtra(PlaybackActivity.VIDEO_FILE_URL), 1000);
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        playback.deleteBtn.performClick();
        confirmLatestDialog();
        // The screen still closes when the camera refuses, but with RESULT_CANCELED and the file
        // left in place.
        await("closed once the camera answered", playback::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(playback).getResultCode());
        assertTrue(camera.fileNames().contains(name));
    }

    /**
     * Asks the camera about the file and keeps only the digits after Length:. The (?s) flag lets
     * .* cross line breaks. If the reply has no Length:, the whole body comes back and parseInt
     * fails the test.
     */
    private static String movieLength(String name) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/CARDV/MOVIE/" + name + "?custom=1&cmd=4005").openStream()) {
            return IOUtils.toString(in, "UTF-8").replaceAll("(?s).*Length:(\\d+).*", "$1");
        }
    }
}
