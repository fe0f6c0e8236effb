package com.vg.live.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vg.live.worker.FramePoolAllocator;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

// Robolectric only because RxJava 1 probes android.os.Build, which needs the sandbox here.
@RunWith(RobolectricTestRunner.class)
public class TSDemuxerTest {

	/**
	 * small.ts: 0.5 s of 64x48 15 fps H.264 baseline (IDR every 4 frames, no SEI) and 44.1 kHz mono
	 * ADTS AAC, made with ffmpeg -t 0.5 ... -g 4 -crf 40 -bsf:v filter_units=remove_types=6 -f mpegts.
	 */
	public static List<AVFrame> demuxSmallTs() throws Exception {
		return TSDemuxer.demuxFrames(smallTs(), new FramePoolAllocator()).toList().toBlocking().single();
	}

	private static Observable<ByteBuffer> smallTs() throws Exception {
		byte[] ts;
		try (InputStream in = TSDemuxerTest.class.getResourceAsStream("/small.ts")) {
			ts = IOUtils.toByteArray(in);
		}
		// fed in chunks that do not line up with 188-byte packets, as UDP payloads arrive
		List<ByteBuffer> chunks = new ArrayList<>();
		for (int i = 0; i < ts.length; i += 1000) {
			chunks.add(ByteBuffer.wrap(ts, i, Math.min(1000, ts.length - i)));
		}
		return Observable.from(chunks);
	}

	@Test
	public void demuxesH264AndAdtsAacIntoFramesWithSpsPpsAndTimestamps() throws Exception {
		List<AVFrame> video = new ArrayList<>();
		List<AVFrame> audio = new ArrayList<>();
		for (AVFrame f : demuxSmallTs()) {
			(f.isVideo() ? video : audio).add(f);
		}

		assertEquals(8, video.size());
		AVFrame idr = null;
		for (int i = 0; i < video.size(); i++) {
			AVFrame f = video.get(i);
			assertEquals(i % 4 == 0, f.isIFrame());
			assertEquals(90000, f.timescale);
			assertEquals(128090 + 6000 * i, f.pts);
			assertNull(f.dts);
			assertEquals(6000, f.duration);
			// 4-byte lengths before each NAL unit: AUD, SPS, PPS, IDR slice; or AUD, non-IDR slice
			assertArrayEquals(f.isIFrame() ? new int[] { 9, 7, 8, 5 } : new int[] { 9, 1 }, nalTypes(f));
			if (f.isIFrame()) {
				idr = f;
				assertEquals(66, f.sps.profileIdc);
				assertEquals(64, f.getVideoDimension().width);
				assertEquals(48, f.getVideoDimension().height);
			} else {
				// frames between key frames carry the SPS/PPS of the key frame before them
				assertSame(idr.sps, f.sps);
				assertSame(idr.spsBuf, f.spsBuf);
				assertSame(idr.ppsBuf, f.ppsBuf);
			}
		}

		assertEquals(23, audio.size());
		for (int i = 0; i < audio.size(); i++) {
			AVFrame f = audio.get(i);
			assertEquals(44100, f.adtsHeader.getSampleRate());
			// raw AAC only: the ADTS header is parsed off
			assertEquals(f.adtsHeader.getDataSize(), f.data().remaining());
			assertEquals(90000, f.timescale);
		}
		// the first PES packet holds 16 ADTS frames; they share its duration up to the next PES packet
		assertEquals(126000, audio.get(0).pts);
		assertEquals(2089, audio.get(0).duration);
		assertEquals(126000 + 15 * 2089, audio.get(15).pts);
		assertEquals(159437, audio.get(16).pts);
	}

	@Test
	public void ptsJumpThresholdIsInMilliseconds() throws Exception {
		// small.ts PES packets start at most a few hundred ms apart, video frames 66 ms apart
		assertEquals(0, ptsJumps(1000));
		assertTrue(ptsJumps(50) > 0);
	}

	private static int ptsJumps(long maxJumpMillis) throws Exception {
		List<Pair<Long, Long>> jumps = new ArrayList<>();
		TSDemuxer.detectPtsJump(TSDemuxer.tsPackets(smallTs(), new FramePoolAllocator()), maxJumpMillis, jumps::add)
				.toBlocking().subscribe();
		return jumps.size();
	}

	private static int[] nalTypes(AVFrame f) {
		ByteBuffer data = f.data();
		List<Integer> types = new ArrayList<>();
		while (data.hasRemaining()) {
			int len = data.getInt();
			types.add(data.get(data.position()) & 0x1f);
			data.position(data.position() + len);
		}
		assertEquals(f.dataSize, data.position());
		int[] a = new int[types.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = types.get(i);
		}
		return a;
	}
}
