/*
 * Turns a camera movie URL into interleaved audio and video AVFrames. Downloaded bytes are parsed
 * into tagged buffers. Video buffers become H.264 frames using the fixed 1280x720 60 fps profile.
 * Audio buffers are treated as 16-bit PCM, cut into chunks, timestamped by sample count and
 * encoded to AAC, and buffers of any other type are released and dropped.
 */
package io.live4.pilotcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.squareup.okhttp.OkHttpClient;
import com.vg.android.RxCodec;
import com.vg.android.Usec;
import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;
import com.vg.util.TimeUtil;

import io.live4.camera.pilot.PilotAutoParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableLong;

import rx.Observable;
import rx.schedulers.Schedulers;

public class DownloadFrames {
	static Observable<AVFrame> downloadFrames(String movieUrl, OkHttpClient http, Allocator allocator) {
		PilotAutoFrames.Profile profile = PilotAutoFrames.profile_1280x720_60();

		Observable<ByteBuffer> movie = CameraDownloader.progressiveDownload(http, movieUrl, allocator)
				.unsubscribeOn(Schedulers.newThread());

		// share() keeps a single upstream parse and download behind the groupBy.
		Observable<ByteBuffer> bufs = PilotAutoParser.parseBufs(movie, allocator).share();
		Observable<AVFrame> av = bufs.groupBy(bb -> PilotAutoParser.frameType(bb)).flatMap(t -> {
			String type = t.getKey();
			if ("V".equals(type)) {
				return PilotAutoFrames.h264frames(t, profile.ppsHex, profile.spsHex, profile.fps)
						.subscribeOn(Schedulers.newThread());
			} else if ("A".equals(type)) {
				int channelConfig = profile.audioChannels == 1 ? AudioFormat.CHANNEL_IN_MONO
						: AudioFormat.CHANNEL_IN_STEREO;
				// At least 4096 bytes, or twice the platform's minimum record buffer size if that
				// is larger.
				final int chunkSize = Math.max(4096, AudioRecord.getMinBufferSize(profile.audioSampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT) * 2);
				MutableLong sampleCount = new MutableLong();

				// split large PCM buffers into chunks of at most 'chunkSize' bytes
				Observable<ByteBuffer> pcm = t.concatMap(bb -> {
					if (bb.remaining() <= chunkSize)
						return Observable.just(bb);

					// Example with chunkSize 4096 and 10000 bytes remaining: slices of 4096, 4096
					// and 1808 bytes are copied, then the original buffer is released.
					List<ByteBuffer> list = new ArrayList<>();
					int limit = bb.limit(), position = bb.position();
					while (position < limit) {
						int blockEnd = position + chunkSize;
						bb.limit(Math.min(blockEnd, limit));
						bb.position(position);
						ByteBuffer slice = allocator.copy(bb.slice());
						list.add(slice);
						position = blockEnd;
					}
					allocator.release(bb);
					return Observable.from(list);
				});

				Observable<Usec<ByteBuffer>> pcmTs = pcm.map(bb -> {
					// getAndAdd returns the count before this chunk, so the first chunk gets pts
					// 0, and after a 4096-byte chunk (2048 two-byte samples) the next one gets
					// 2048 before conversion to the RxCodec.MICROSEC_TV timescale.
					long pts = sampleCount.getAndAdd(bb.remaining() / 2);
					return new Usec<>(TimeUtil.convertTimescale(pts, profile.audioSampleRate, RxCodec.MICROSEC_TV), bb);
				});
				return RxCodec.audioAsAAC(pcmTs, profile.audioSampleRate, profile.audioChannels, allocator)
						.subscribeOn(Schedulers.newThread());
			} else {
				return t.doOnNext(allocator::release).ignoreElements().cast(AVFrame.class);
			}
		});
		return RxCodec.interleaveAV(av);
	}
}
