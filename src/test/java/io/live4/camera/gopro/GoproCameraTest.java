package io.live4.camera.gopro;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.OkHttpClient;
import com.vg.live.video.AVFrame;
import com.vg.live.worker.FramePoolAllocator;

import io.live4.camera.ICamera;
import io.live4.camera.ICameraStatus;
import io.live4.stubs.GoproStandIn;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's GoPro example, step by step, for each model against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoproCameraTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final GoproStandIn standIn = new GoproStandIn();

	@Before
	public void start() throws Exception {
		standIn.start();
	}

	@After
	public void stop() {
		standIn.stop();
	}

	@Test
	public void hero3ConnectsShowsStatusRecordsAndPreviews() throws Exception {
		File cacheDir = folder.newFolder();
		readmeExample(new H3Camera(new OkHttpClient(), cacheDir));
	}

	@Test
	public void hero4ConnectsShowsStatusRecordsAndPreviews() throws Exception {
		File cacheDir = folder.newFolder();
		readmeExample(new H4Camera(new OkHttpClient(), cacheDir));
	}

	private static void readmeExample(ICamera camera) {
		assertSame(camera, camera.connect().toBlocking().first());
		ICameraStatus status = camera.getStatus().toBlocking().first();
		System.out.println(status);
		assertFalse(status.isRecording());
		assertEquals(2, status.getVideos());

		ICameraStatus recording = camera.startRecord().toBlocking().first();
		assertTrue(recording.isRecording());
		assertEquals(3, recording.getVideos());
		assertFalse(camera.stopRecord().toBlocking().first().isRecording());

		List<AVFrame> preview = camera.getPreviewFrames(new FramePoolAllocator()).take(10).toList()
				.timeout(30, SECONDS).toBlocking().single();
		System.out.println(preview.size() + " preview frames, first " + preview.get(0));
		assertEquals(10, preview.size());
		assertTrue(preview.get(0).iframe);
		assertNotNull(preview.get(0).sps);
		assertEquals(320, (preview.get(0).sps.picWidthInMbsMinus1 + 1) * 16);
		// taking no more frames turns the camera's preview off
		camera.getSharedStatusUpdates().filter(s -> !s.hasLivePreview()).timeout(10, SECONDS).toBlocking().first();
	}
}
