/*
 * Converts the camera's tagged audio and video buffers into timestamped AVFrames. Video buffers
 * are H.264 NAL data that get fixed SPS/PPS parameter sets from a Profile and a timestamp from a
 * frame counter. Audio buffers hold ADTS data that is located, numbered in 1024-sample steps and
 * split into one frame per ADTS header. Profile bundles those parameters with the audio rate and
 * channel count, and profile_1280x720_60 is the one preset built here.
 */
package io.live4.pilotcamera;

import com.google.common.base.Preconditions;
import com.vg.cloud.model.Rational;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.H264Utils;
import com.vg.live.video.NAL;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.SimpleAllocator;

import io.live4.camera.pilot.PilotAutoParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.io.NIOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class PilotAutoFrames {
	private static final Logger log = LoggerFactory.getLogger(PilotAutoFrames.class);

	/**
	 * Samples per AAC frame, used as both the pts step and the duration in sample-rate units.
	 */
	public static final int AAC_FRAME = 1024;

	static class Profile {
		String ppsHex, spsHex;
		Rational fps;
		int audioSampleRate;
		int audioChannels;
	}

	// V 640x480@30fps
	static final String spsHex_640x480_30 = "4D001F8DA50501ED0800001F400007530020";
	static final String ppsHex_640x480_30 = "EE3C80";

	// V 848x480@30fps
	static final String spsHex_848x480_30 = "4D001F8DA506A1ED0800001F400007530020";
	static final String ppsHex_848x480_30 = "EE3C80";

	// V 848x480@60fps
	static final String ppsHex_848x480_60 = "EE3C80";
	static final String spsHex_848x480_60 = "4D001F8DA506A1ED0800001F40000EA60020";

	// V 1280x720@30fps
	static final String spsHex_1280x720_30 = "4D001F8DA502802DD0800001F40000753002";
	static final String ppsHex_1280x720_30 = "EE3C80";

	// V 1280x720@60fps
	static final String ppsHex_1280x720_60 = "EE3C80";
	static final String spsHex_1280x720_60 = "4D001F8DA502802DD0800001F40000EA6002";

	// V 1920x1080@30fps
	static final String ppsHex_1920x1080_30 = "EE3CB0";
	static final String spsHex_1920x1080_30 = "640029AC1B4A0780227E58400000FA00003A9801";

	/**
	 * Used as a timescale and duration pair: a timescale of 60000 with 1000 ticks per frame.
	 */
	static final Rational _60fps = new Rational(60000, 1000);
	static final Rational _30fps = new Rational(30000, 1000);

	public static Observable<AVFrame> avFrames(Observable<ByteBuffer> data, Profile profile) {
		Observable<ByteBuffer> bufs = PilotAutoParser.parseBufs(data, SimpleAllocator.DEFAULT_ALLOCATOR);
		Observable<AVFrame> av = bufs.groupBy(bb -> PilotAutoParser.frameType(bb)).flatMap(t -> {
			String type = t.getKey();
			if ("A".equals(type)) {
				Observable<ByteBuffer> adts = PilotAutoParser.findADTS(t);
				return adts.compose(adts2frames(profile.audioSampleRate));
			}
			if ("V".equals(type)) {
				return h264frames(t, profile.ppsHex, profile.spsHex, profile.fps);
			}
			// Buffers of other types are dropped without producing frames.
			return t.ignoreElements().cast(AVFrame.class);
		});
		return av;
	}

	static Observable.Transformer<ByteBuffer, AVFrame> adts2frames(int sampleRate) {
		return obs -> {
			// Pairs each ADTS buffer with its index: buffer 3 gets pts 3072 and duration 1024 in
			// sampleRate units before adts2asc splits it.
			Observable<AVFrame> afr = obs.zipWith(Observable.range(0, Integer.MAX_VALUE), (adts, i) -> {
				AVFrame frame = AVFrame.audio(0, adts.remaining());
				frame.timescale = sampleRate;
				frame._data = adts.duplicate();
				frame.pts = AAC_FRAME * (long) i;
				frame.duration = AAC_FRAME;
				return frame;
			});
			return afr.concatMapIterable(frame -> {
				return adts2asc(frame, SimpleAllocator.DEFAULT_ALLOCATOR);
			});
		};
	}

	/**
	 * Splits one frame holding consecutive ADTS packets into one frame per packet, each with its
	 * own copied payload, then releases the source data and spreads its pts and duration across
	 * the results. Parsing stops at the end of the data or at the first header that cannot be
	 * read.
	 */
	public static List<AVFrame> adts2asc(AVFrame frame, Allocator allocator) {
		Preconditions.checkArgument(frame.timescale > 0, "frame timescale <= 0 %s", frame);
		final ByteBuffer adts = frame.data();
		List<AVFrame> res = new ArrayList<>();
		while (adts.hasRemaining()) {
			ADTSHeader hdr = ADTSHeader.read(adts);
			if (hdr == null) {
				break;
			}
			// Skips two bytes after the header when crc_abs is 0, before the payload start is
			// recorded.
			NIOUtils.skip(adts, (hdr.crc_abs == 0) ? 2 : 0);
			int start = adts.position();
			int oldlimit = adts.limit();
			int end = adts.position() + hdr.getDataSize();
			// A declared size that runs past the buffer's limit is logged and clamped to the bytes
			// actually present.
			if (adts.limit() < end) {
				log.error("adts data size mismatch expected {} actual {}", adts.limit(), end);
				end = adts.limit();
			}
			// The limit is narrowed so that exactly this packet is copied, then the position moves
			// past it and the limit is restored for the next header.
			adts.limit(end);
			ByteBuffer copy = allocator.copy(adts);
			adts.position(end);
			adts.limit(oldlimit);

			// streamOffset + start locates the payload within the source stream.
			AVFrame sframe = AVFrame.audio(frame.streamOffset + start, copy.remaining());
			sframe.timescale = frame.timescale;
			sframe.adtsHeader = hdr;
			sframe._data = copy;
			sframe.dataOffset = 0;
			sframe.dataSize = copy.limit();
			sframe.pts = -1;
			sframe.duration = -1;

			res.add(sframe);
		}
		allocator.releaseData(frame);
		// Example: duration 1024 over 2 packets gives 512 each, at pts p and p+512; with 3 packets
		// each gets 341 and the 1 leftover tick is dropped.
		if (!res.isEmpty()) {
			// spread the source frame duration evenly over the split frames
			long durationPer = frame.duration / res.size();
			long nextPts = frame.pts;
			for (int i = 0; i < res.size(); i++) {
				AVFrame afr = res.get(i);
				afr.pts = nextPts;
				afr.duration = durationPer;
				nextPts += durationPer;
			}
		}
		return res;
	}

	static Observable<AVFrame> h264frames(Observable<ByteBuffer> t, String ppsHex, String spsHex, Rational fps) {
		ByteBuffer ppsData = ByteBuffer.wrap(ByteString.decodeHex(ppsHex).toByteArray()).asReadOnlyBuffer();
		ByteBuffer spsData = ByteBuffer.wrap(ByteString.decodeHex(spsHex).toByteArray()).asReadOnlyBuffer();

		// The parameter sets are parsed once, and the same read-only buffers and parsed objects
		// are attached to every frame.
		SeqParameterSet sps = H264Utils.readSps(spsData.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);
		PictureParameterSet pps = H264Utils.readPps(ppsData.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);

		long num = fps.num, den = fps.den;

		return t.zipWith(Observable.range(0, Integer.MAX_VALUE), (nalus, i) -> {
			// Reads the byte after the first four bytes of the buffer as the NAL header; only IDR
			// slices are marked as key frames.
			int header = nalus.get(nalus.position() + 4) & 0xff;
			NALUnitType type = NAL.readNal(header);
			boolean keyFrame = NALUnitType.IDR_SLICE.equals(type);
			AVFrame frame = AVFrame.video(0, nalus.remaining(), keyFrame);
			frame._data = nalus;

			frame.pps = pps;
			frame.ppsBuf = ppsData;
			frame.sps = sps;
			frame.spsBuf = spsData;

			// Frame i gets pts den*i in a timescale of num: at 60000/1000, frame 60 has pts 60000,
			// which is one second.
			frame.timescale = num;
			frame.pts = den * i;
			frame.duration = den;
			return frame;
		});
	}

	static Profile profile_1280x720_60() {
		Profile profile = new Profile();
		profile.ppsHex = ppsHex_1280x720_60;
		profile.spsHex = spsHex_1280x720_60;
		profile.fps = _60fps;
		profile.audioSampleRate = 32000;
		profile.audioChannels = 1;
		return profile;
	}

}
