package com.vg.live;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.Dimension;
import com.vg.live.video.MP4MuxerUtils;
import com.vg.live.worker.Allocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.mpeg4.mp4.EsdsBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Live streaming to the Live4 server: frames as fragmented MP4 (DASH) buffers, pushed over a
 * WebSocket, one binary message per buffer.
 */
public class SuperLive {
	private static final Logger log = LoggerFactory.getLogger(SuperLive.class);
	static final int CHUNK_SIZE = 64 * 1024;
	static final int VIDEO_TRACK = 1, AUDIO_TRACK = 2;
	// sample flags: a sync sample depends on no other; other video samples depend on others and are not sync
	static final int SYNC_SAMPLE = 0x02000000, NON_SYNC_SAMPLE = 0x01010000;

	/**
	 * Buffers over 64 KiB are copied into 64 KiB pieces (the last one shorter) and released;
	 * smaller ones pass unchanged. For example 150,000 bytes give 65,536, 65,536 and 18,928.
	 */
	public static Observable<ByteBuffer> split64k(Observable<ByteBuffer> in, Allocator allocator) {
		return in.concatMap(bb -> {
			if (bb.remaining() <= CHUNK_SIZE) {
				return Observable.just(bb);
			}
			List<ByteBuffer> pieces = new ArrayList<>();
			ByteBuffer src = bb.duplicate();
			while (src.hasRemaining()) {
				ByteBuffer piece = src.duplicate();
				piece.limit(src.position() + Math.min(CHUNK_SIZE, src.remaining()));
				pieces.add(allocator.copy(piece));
				src.position(piece.limit());
			}
			allocator.release(bb);
			return Observable.from(pieces);
		});
	}

	/**
	 * Each batch of frames becomes one media segment (moof + mdat), preceded once by the
	 * initialization segment (ftyp + moov with mvex). The init segment is made from the first
	 * batch holding a video frame with its SPS/PPS, with an AAC track when that batch also holds
	 * audio; batches before it, and audio when there is no audio track, are dropped. Frame data is
	 * released once written; the emitted buffers come from the allocator.
	 */
	public static Observable<ByteBuffer> dashBuffers(Observable<List<AVFrame>> batches, Allocator allocator) {
		return Observable.defer(() -> {
			DashMuxer muxer = new DashMuxer(allocator);
			return batches.concatMapIterable(muxer::segments);
		});
	}

	/**
	 * Opens a WebSocket to wsUrl (ws:// or wss://), then sends each buffer as one binary message
	 * in order and emits it once sent, for the caller to release. Fails when the socket cannot
	 * open or a send fails; completes when the server closes the socket; unsubscribing closes it.
	 */
	public static Observable<ByteBuffer> sendSuperLive(OkHttpClient http, String wsUrl, Observable<ByteBuffer> buffers,
			Allocator allocator) {
		return Observable.create((Emitter<ByteBuffer> emitter) -> {
			CompositeSubscription subs = new CompositeSubscription();
			emitter.setSubscription(subs);
			Request request = new Request.Builder().url(wsUrl.replaceFirst("^ws", "http")).build();
			WebSocketCall call = WebSocketCall.create(http, request);
			call.enqueue(new WebSocketListener() {
				@Override
				public void onOpen(WebSocket webSocket, Response response) {
					log.debug("websocket open {}", wsUrl);
					subs.add(buffers.subscribe(bb -> {
						byte[] bytes = new byte[bb.remaining()];
						bb.duplicate().get(bytes);
						try {
							webSocket.sendMessage(RequestBody.create(WebSocket.BINARY, bytes));
							emitter.onNext(bb);
						} catch (IOException e) {
							allocator.release(bb);
							emitter.onError(e);
						}
					}, emitter::onError, () -> close(webSocket, "done")));
					subs.add(Subscriptions.create(() -> close(webSocket, "unsubscribed")));
				}

				@Override
				public void onFailure(IOException e, Response response) {
					emitter.onError(e);
				}

				@Override
				public void onMessage(ResponseBody message) throws IOException {
					message.close();
				}

				@Override
				public void onPong(Buffer payload) {
				}

				@Override
				public void onClose(int code, String reason) {
					log.debug("websocket closed {} {}", code, reason);
					emitter.onCompleted();
				}
			});
			subs.add(Subscriptions.create(call::cancel));
		}, Emitter.BackpressureMode.BUFFER);
	}

	private static void close(WebSocket webSocket, String reason) {
		try {
			webSocket.close(1000, reason);
		} catch (IOException | IllegalStateException e) {
			log.debug("websocket close {}", e.toString());
		}
	}

	/** Writes the fragmented MP4 of one stream, batch by batch. */
	static class DashMuxer {
		final Allocator allocator;
		boolean started;
		boolean audio;
		int sequence;

		DashMuxer(Allocator allocator) {
			this.allocator = allocator;
		}

		List<ByteBuffer> segments(List<AVFrame> batch) {
			List<ByteBuffer> out = new ArrayList<>();
			AVFrame firstVideo = first(batch, true);
			if (!started && firstVideo != null) {
				AVFrame firstAudio = first(batch, false);
				audio = firstAudio != null;
				out.add(initSegment(firstVideo, firstAudio));
				started = true;
			}
			if (started) {
				List<AVFrame> video = new ArrayList<>(), aac = new ArrayList<>();
				for (AVFrame f : batch) {
					if (f.isVideo()) {
						video.add(f);
					} else if (f.isAudio() && audio) {
						aac.add(f);
					}
				}
				if (!video.isEmpty() || !aac.isEmpty()) {
					out.add(mediaSegment(video, aac));
				}
			}
			for (AVFrame f : batch) {
				allocator.releaseData(f);
			}
			return out;
		}

		private static AVFrame first(List<AVFrame> batch, boolean video) {
			for (AVFrame f : batch) {
				if (video ? f.isVideo() && f.spsBuf != null : f.isAudio() && f.adtsHeader != null) {
					return f;
				}
			}
			return null;
		}

		ByteBuffer initSegment(AVFrame video, AVFrame aac) {
			ByteBuffer b = ByteBuffer.allocate(4096);
			int ftyp = open(b, "ftyp");
			b.put(ascii("iso5")).putInt(512).put(ascii("iso5")).put(ascii("iso6")).put(ascii("mp41")).put(ascii("avc1"));
			close(b, ftyp);
			int moov = open(b, "moov");
			int p = full(b, "mvhd", 0);
			b.putInt(0).putInt(0).putInt(1000).putInt(0).putInt(0x00010000).putShort((short) 0x0100).putShort((short) 0)
					.putLong(0);
			matrix(b);
			b.put(new byte[24]).putInt(aac != null ? 3 : 2);
			close(b, p);

			Dimension size = video.getVideoDimension();
			trak(b, VIDEO_TRACK, video.timescale, size.width, size.height,
					() -> H264Utils.createMOVSampleEntryFromAvcC(MP4MuxerUtils.avccFromFrame(video)).write(b));
			if (aac != null) {
				ByteBuffer asc = ADTSHeader.decoderSpecific(aac.adtsHeader);
				int channels = (asc.getShort(0) >> 3) & 0xf;
				trak(b, AUDIO_TRACK, aac.timescale, 0, 0, () -> {
					int mp4a = open(b, "mp4a");
					b.put(new byte[6]).putShort((short) 1).putLong(0).putShort((short) channels).putShort((short) 16)
							.putInt(0).putInt((int) aac.timescale << 16);
					EsdsBox.createEsdsBox(asc, 0x40, 0, 64000, 64000, AUDIO_TRACK).write(b);
					close(b, mp4a);
				});
			}
			int mvex = open(b, "mvex");
			for (int id = VIDEO_TRACK; id <= (aac != null ? AUDIO_TRACK : VIDEO_TRACK); id++) {
				p = full(b, "trex", 0);
				b.putInt(id).putInt(1).putInt(0).putInt(0).putInt(0);
				close(b, p);
			}
			close(b, mvex);
			close(b, moov);
			b.flip();
			return allocator.copy(b);
		}

		/** trak with an empty sample table: the samples come in the fragments. */
		private static void trak(ByteBuffer b, int id, long timescale, int width, int height, Runnable sampleEntry) {
			boolean video = id == VIDEO_TRACK;
			int trak = open(b, "trak");
			int p = full(b, "tkhd", 7);
			b.putInt(0).putInt(0).putInt(id).putInt(0).putInt(0).putLong(0).putInt(0)
					.putShort((short) (video ? 0 : 0x0100)).putShort((short) 0);
			matrix(b);
			b.putInt(width << 16).putInt(height << 16);
			close(b, p);
			int mdia = open(b, "mdia");
			p = full(b, "mdhd", 0);
			b.putInt(0).putInt(0).putInt((int) timescale).putInt(0).putShort((short) 0x55c4).putShort((short) 0);
			close(b, p);
			p = full(b, "hdlr", 0);
			b.putInt(0).put(ascii(video ? "vide" : "soun")).put(new byte[12]).put(ascii(video ? "Video" : "Sound")).put((byte) 0);
			close(b, p);
			int minf = open(b, "minf");
			p = full(b, video ? "vmhd" : "smhd", video ? 1 : 0);
			b.put(new byte[video ? 8 : 4]);
			close(b, p);
			int dinf = open(b, "dinf");
			int dref = full(b, "dref", 0);
			b.putInt(1);
			close(b, full(b, "url ", 1));
			close(b, dref);
			close(b, dinf);
			int stbl = open(b, "stbl");
			p = full(b, "stsd", 0);
			b.putInt(1);
			sampleEntry.run();
			close(b, p);
			for (String empty : new String[] { "stts", "stsc", "stco" }) {
				p = full(b, empty, 0);
				b.putInt(0);
				close(b, p);
			}
			p = full(b, "stsz", 0);
			b.putLong(0);
			close(b, p);
			close(b, stbl);
			close(b, minf);
			close(b, mdia);
			close(b, trak);
		}

		/** moof with one traf per track that has frames (tfhd, tfdt, trun), then the mdat. */
		ByteBuffer mediaSegment(List<AVFrame> video, List<AVFrame> aac) {
			int dataSize = 0;
			for (AVFrame f : video) {
				dataSize += f.data().remaining();
			}
			for (AVFrame f : aac) {
				dataSize += f.data().remaining();
			}
			ByteBuffer b = allocator.acquire(8 + 16 + 2 * 64 + 12 * (video.size() + aac.size()) + 8 + dataSize);
			int moof = open(b, "moof");
			int p = full(b, "mfhd", 0);
			b.putInt(++sequence);
			close(b, p);
			int[] dataOffsetAt = new int[2];
			List<List<AVFrame>> tracks = new ArrayList<>();
			tracks.add(video);
			tracks.add(aac);
			for (int t = 0; t < 2; t++) {
				List<AVFrame> frames = tracks.get(t);
				if (frames.isEmpty()) {
					continue;
				}
				int traf = open(b, "traf");
				p = full(b, "tfhd", 0x020000); // default-base-is-moof
				b.putInt(t == 0 ? VIDEO_TRACK : AUDIO_TRACK);
				close(b, p);
				p = full(b, "tfdt", 1 << 24);
				b.putLong(frames.get(0).pts);
				close(b, p);
				p = full(b, "trun", 0x000701); // data offset, sample durations, sizes and flags
				b.putInt(frames.size());
				dataOffsetAt[t] = b.position();
				b.putInt(0);
				for (AVFrame f : frames) {
					b.putInt((int) f.duration).putInt(f.data().remaining())
							.putInt(f.isVideo() && !f.isIFrame() ? NON_SYNC_SAMPLE : SYNC_SAMPLE);
				}
				close(b, p);
				close(b, traf);
			}
			close(b, moof);
			int mdat = open(b, "mdat");
			for (int t = 0; t < 2; t++) {
				if (!tracks.get(t).isEmpty()) {
					b.putInt(dataOffsetAt[t], b.position() - moof);
				}
				for (AVFrame f : tracks.get(t)) {
					b.put(f.data());
				}
			}
			close(b, mdat);
			b.flip();
			return b;
		}

		private static int open(ByteBuffer b, String type) {
			int start = b.position();
			b.putInt(0).put(ascii(type));
			return start;
		}

		private static int full(ByteBuffer b, String type, int versionAndFlags) {
			int start = open(b, type);
			b.putInt(versionAndFlags);
			return start;
		}

		private static void close(ByteBuffer b, int start) {
			b.putInt(start, b.position() - start);
		}

		private static void matrix(ByteBuffer b) {
			b.putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0)
					.putInt(0x40000000);
		}

		private static byte[] ascii(String s) {
			return s.getBytes(StandardCharsets.US_ASCII);
		}
	}
}
