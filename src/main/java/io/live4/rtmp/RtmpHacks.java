/*
 * Converts AVFrame streams into RTMP messages and publishes them through a red5 client. Frames
 * move onto rtmpScheduler, start-code H.264 is rewritten in place to length-prefixed form, and
 * framesToFlvTags splits video and audio, copying each frame into a pooled IoBuffer behind a FLV
 * tag header and sending one codec configuration tag before each group's first frame. rtmpMessages
 * wraps those tags in VideoData or AudioData messages, createAndPublishStream chains connect,
 * createStream and publishLive before pairing each message with the stream id, and
 * publishStreamData sends and releases them. The static ioalloc and frameBytes are shared by every
 * stream in the process and are logged when a publish subscription ends.
 */
package io.live4.rtmp;

import com.google.common.primitives.Ints;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.MP4MuxerUtils;
import com.vg.live.worker.Allocator;
import com.vg.util.Buffers;
import com.vg.util.DaemonThreadFactory;
import com.vg.util.H264FastUtils;
import com.vg.util.HexDump;
import com.vg.util.TimeUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferAllocator;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.red5.client.net.rtmp.IRTMPClient;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.client.net.rtmps.RTMPSClient;
import org.red5.client.net.rtmps.RTMPTSClient;
import org.red5.client.net.rtmpt.RTMPTClient;
import org.red5.io.ITag;
import org.red5.io.flv.impl.Tag;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.IConnection;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RtmpHacks {
	static final Logger log = LoggerFactory.getLogger(RtmpHacks.class);
	/**
	 * FLV video tag headers: first byte keyframe or interframe plus AVC codec, second byte
	 * sequence header (0) or NAL data (1), then three zero bytes of composition time offset.
	 */
	static final byte[] avccHeader = { 0x17, 0, 0, 0, 0 };
	static final byte[] iframeHeader = { 0x17, 1, 0, 0, 0 };
	static final byte[] pframeHeader = new byte[] { 0x27, 1, 0, 0, 0 };
	/**
	 * FLV audio tag headers: 0xaf selects AAC, second byte 0 for decoder configuration and 1 for
	 * raw frames.
	 */
	static final byte[] aacHeader = { (byte)0xaf, 1 };
	static final byte[] aacConfigHeader = { (byte)0xaf, 0 };
	/**
	 * One pool for all streams, so its counters and frameBytes accumulate across sessions.
	 */
	public static IoBufferAllocator ioalloc = new FramePoolIoAllocator();
	public static AtomicLong frameBytes = new AtomicLong();
	/**
	 * Cached pool of daemon threads, so idle encoders don't keep the JVM alive; rtmpMessages moves
	 * frame conversion onto it.
	 */
	public static final Scheduler rtmpScheduler = Schedulers.from(Executors.newCachedThreadPool(DaemonThreadFactory.daemons("rtmp")));

	public static URI facebookURI() {
		return parseURI("rtmp://live-api-a.facebook.com:80/rtmp");
	}

	public static URI rtmpAppURI(String rtmpurl) {
		URI uri = parseURI(rtmpurl);
		URI parentURI = uri.resolve("/");
		String appkey = uri.toString().substring(parentURI.toString().length());
		int i = appkey.indexOf('/');
		appkey = appkey.substring(0, i < 0 ? appkey.length() : i );
		return parentURI.resolve(appkey);
	}

	public static String streamKey(String rtmpurl) {
		URI uri = parseURI(rtmpurl);
		URI parentURI = uri.resolve("/");
		String appkey = uri.toString().substring(parentURI.toString().length());
		int i = appkey.indexOf('/');
		return i > 0 ? appkey.substring(i + 1) : null;
	}	
	
	public static String streamId(String fileid) {
		// Drops any query part, so abc?x=1 gives abc and a string with no question mark is
		// returned unchanged.
		String[] parts = fileid.split("\\?");
		return parts[0];
	}
	
	/**
	 * The scheme must match in lower case exactly; anything else, including a null scheme, throws.
	 */
	public static IRTMPClient client(URI uri) {
		if ("rtmp".equals(uri.getScheme())) {
			return new RTMPClient();
		} else if ("rtmpt".equals(uri.getScheme())) {
			return new RTMPTClient();
		} else if ("rtmps".equals(uri.getScheme())) {
			return new RTMPSClient();
		} else if ("rtmpts".equals(uri.getScheme())) {
			return new RTMPTSClient();
		} else {
			throw new IllegalArgumentException("unknown protocol " + uri.getScheme());
		}
	}

	public static Subscription streamFramesToFacebook(Observable<AVFrame> frames, String key, Allocator allocator) {
		return streamFramesToRtmp(frames, facebookURI(), () -> key, allocator);
	}

	/**
	 * Always encodes with the shared static ioalloc; unsubscribing the returned Subscription
	 * reaches doOnUnsubscribe in createAndPublishStream, which disconnects the client.
	 */
	public static Subscription streamFramesToRtmp(Observable<AVFrame> frames, URI uri, Func0<String> streamKeyProvider, Allocator allocator) {
		IRTMPClient client = client(uri);
		return createAndPublishStream(client, rtmpMessages(frames, ioalloc, allocator), uri, streamKeyProvider)
			.subscribe(publishStreamData(client));
	}

	public static Observer<Pair<Double, RTMPMessage>> publishStreamData(IRTMPClient client) {
		return new Observer<Pair<Double, RTMPMessage>>() {
			@Override
			public void onCompleted() {
			}
			// Releasing the event after sending lets its pooled frame buffer go back to
			// FramePoolIoAllocator; the allocator's released flag absorbs red5's earlier free of
			// the same buffer.
			@Override
			public void onNext(Pair<Double, RTMPMessage> t) {
				Double streamId = t.getKey();
				RTMPMessage msg = t.getValue();
				client.publishStreamData(streamId, msg);
				msg.getBody().release();
			}
			// Errors are only logged; the client is disconnected only when the subscription is
			// unsubscribed.
			@Override
			public void onError(Throwable e) {
				log.error("unhandled error {}", e.toString(), e);
			}
		};
	}

	/**
	 * Handlers are set before connect so failures during the handshake are logged. Each concatMap
	 * waits for the previous step's value, so messages are subscribed only after publishLive
	 * succeeds, and the stream key is read only then, letting the provider compute it late.
	 */
	public static Observable<Pair<Double, RTMPMessage>> createAndPublishStream(IRTMPClient client, Observable<RTMPMessage> rtmpMessages, URI uri, Func0<String> streamKeyProvider) {
		client.setExceptionHandler(err -> log.error("rtmp unhandled error {}", err.toString(), err));
		client.setConnectionClosedHandler(() -> log.debug("connection closed"));
		client.setStreamEventDispatcher(e -> log.debug("dispatch event {}", e));
		client.setServiceProvider(new DummyServiceProvider());
		RxRtmp rtmp = new RxRtmp(client);
		return 
			rtmp.connect(uri)
				.doOnNext(b -> log.debug("connected {}", b))
				.concatMap(b -> rtmp.createStream())
				.doOnNext(streamId -> log.debug("stream created {}", streamId))
				.concatMap(streamId -> rtmp
						.publishLive(streamId, streamKeyProvider.call())
						.map(b -> streamId))
				.doOnNext(streamId -> log.debug("published: {}", streamId))
				.concatMap(streamId ->
					rtmpMessages.map(event -> Pair.of(streamId, event)))
				.doOnUnsubscribe(() -> {
					log.debug("rtmp unsubscribe");
					client.disconnect();
					allocatorStats(ioalloc);
					if (ioalloc instanceof FramePoolIoAllocator) {						
						((FramePoolIoAllocator)ioalloc).allocationSites.forEach((com.carrotsearch.hppc.procedures.ObjectIntProcedure<String>) (k, c) -> {
							log.debug("{}\n{}", c, k);
						});
					}
				});
	}
	
	/**
	 * share() lets several subscribers reuse one connect-and-publish sequence instead of opening a
	 * connection each.
	 */
	public static Observable<Double> connectAndPublishStream(RxRtmp rtmp, URI uri, String streamKey) {
		return 
			rtmp.connect(uri)
				.doOnNext(b -> log.debug("connected {}", b))
				.concatMap(b -> rtmp.createStream())
				.doOnNext(streamId -> log.debug("stream created {}", streamId))
				.concatMap(streamId -> rtmp
						.publishLive(streamId, streamKey)
						.map(b -> streamId))
				.doOnNext(streamId -> log.debug("published: {}", streamId))
				.share();
	}

	/**
	 * Unlike createAndPublishStream, unsubscribing here does not disconnect the client; it only
	 * logs allocator statistics.
	 */
	public static Observable<Integer> publishRtmpMessages(RxRtmp rtmp, 
			Observable<RTMPMessage> rtmpMessages, Double streamId) {
		return 
			rtmp.publishStreamData(
				rtmpMessages.map(event -> Pair.of(streamId, event)))
				.doOnUnsubscribe(() -> {
					log.debug("rtmp unsubscribe");
					allocatorStats(ioalloc);
					if (ioalloc instanceof FramePoolIoAllocator) {						
						((FramePoolIoAllocator)ioalloc).allocationSites.forEach((com.carrotsearch.hppc.procedures.ObjectIntProcedure<String>) (k, c) -> {
							log.debug("{}\n{}", c, k);
						});
					}
				});
	}

	public static Observable<RTMPMessage> rtmpMessages(Observable<AVFrame> frames, Allocator allocator) {
		return rtmpMessages(frames, ioalloc, allocator);
	}

	/**
	 * Only a four-byte start code of value 1 at the current position triggers the in-place
	 * rewrite; audio and already length-prefixed video pass through untouched.
	 */
	public static AVFrame annexb2mp4(AVFrame f) {
		ByteBuffer buffer = f.data();
		if (f.isVideo() && buffer.getInt(buffer.position()) == 0x1) {
			H264FastUtils.encodeMOVPacketInplace(buffer);
		}
		return f;
	}
	
	/**
	 * observeOn moves conversion off the producer's thread; the else branch cannot be reached from
	 * framesToFlvTags, which only emits audio and video tags.
	 */
	public static Observable<RTMPMessage> rtmpMessages(Observable<AVFrame> frames, IoBufferAllocator ioallocator, Allocator allocator) {
		return framesToFlvTags(frames.observeOn(rtmpScheduler).map(f -> annexb2mp4(f)), ioallocator, allocator)
			.map(t -> {
				if (t.getDataType() == Tag.TYPE_AUDIO) {
					AudioData data = new AudioData(t.getBody());
					data.setSourceType(Constants.SOURCE_TYPE_LIVE);
					data.setTimestamp(t.getTimestamp());
					return data;
				} else if (t.getDataType() == Tag.TYPE_VIDEO) {
					VideoData data = new VideoData(t.getBody());
					data.setSourceType(Constants.SOURCE_TYPE_LIVE);
					data.setTimestamp(t.getTimestamp());
					return data;
				} else {
					throw new IllegalStateException();
				}
			})
			.map(e -> RTMPMessage.build(e, e.getTimestamp()));
	}
	
	public static Observable<ITag> framesToFlvTags(Observable<AVFrame> frames, IoBufferAllocator ioalloc, Allocator allocator) {
		// Groups by frame type string; types other than V and A are consumed and dropped so their
		// groups still complete.
		return frames.groupBy(f -> f.type)
			.flatMap(g -> {
				String streamType = g.getKey();
				if ("V".equals(streamType)) {
					return g
						.skipWhile(f -> !f.isIFrame())
						.concatMap(new Func1<AVFrame, Observable<ITag>>() {
							// Per-subscription state: the decoder configuration tag is emitted
							// once, right before the first frame tag.
							AvcCBox avcC = null;
							public Observable<ITag> call(AVFrame f) {
								byte[] frameHeaderBytes = f.isIFrame() ? iframeHeader : pframeHeader;
								// For a 3000-byte frame this asks for 3005 bytes and gets a
								// 4096-capacity buffer with limit 3005; frameBytes counts the
								// 4096.
								IoBuffer data = ioalloc.allocate(frameHeaderBytes.length + f.dataSize, false);
								frameBytes.addAndGet(data.capacity());
								data.put(frameHeaderBytes);
								data.put(f.data());
								data.flip();
								// The payload is already copied, so the source frame's data goes
								// back to its allocator here.
								allocator.releaseData(f);
								// Converts pts to milliseconds, e.g. 180000 at timescale 90000
								// gives 2000; checkedCast throws once that exceeds int range.
								long timestamp = TimeUtil.convertTimescale(f.pts, f.timescale, 1000);

								ITag frameTag = new Tag(Tag.TYPE_VIDEO, 
										Ints.checkedCast(timestamp), data.remaining(), data, 0);
								if (avcC == null) {
									avcC = MP4MuxerUtils.avccFromFrame(f);
									// The avcC box is serialized into a 256-byte scratch buffer,
									// then its 8-byte box size and type header are skipped,
									// leaving only the configuration record after avccHeader.
									ByteBuffer buf = ByteBuffer.allocate(256);
									avcC.write(buf);
									((Buffer) buf).flip();
									Buffers.skip(buf, 8);
									log.debug("{}\n{}", buf, HexDump.hexdump(buf));
									IoBuffer avccData = ioalloc.allocate(avccHeader.length + buf.remaining(), false);
									frameBytes.addAndGet(avccData.capacity());
									avccData.put(avccHeader);
									avccData.put(buf);
									avccData.flip();
									
									// The configuration tag gets timestamp 0 and is emitted ahead
									// of the frame that produced it.
									ITag avccTag = new Tag(Tag.TYPE_VIDEO, 
											0, avccData.remaining(), avccData, 0);
									return Observable.just(avccTag, frameTag);
								}
								return Observable.just(frameTag);
							}
						});
				} else if ("A".equals(streamType)) {
					return g.concatMap(new Func1<AVFrame, Observable<ITag>>() {
						ByteBuffer decoderSpecific;
						
						@Override
						public Observable<ITag> call(AVFrame f) {
							IoBuffer data = ioalloc.allocate(aacHeader.length + f.dataSize, false);
							frameBytes.addAndGet(data.capacity());
							data.put(aacHeader);
							data.put(f.data());
							data.flip();
							allocator.releaseData(f);
							long timestamp = TimeUtil.convertTimescale(f.pts, f.timescale, 1000);

							ITag frameTag = new Tag(Tag.TYPE_AUDIO, 
									Ints.checkedCast(timestamp), data.remaining(), data, 0);

							
							if (decoderSpecific == null) {
								// Built once per audio group from the first frame's ADTS header
								// and sent before that frame's data.
								decoderSpecific = ADTSHeader.decoderSpecific(f.adtsHeader);
								log.debug("aac: {}", HexDump.hexdump(decoderSpecific));
								IoBuffer configData = ioalloc.allocate(
										aacConfigHeader.length + decoderSpecific.remaining(), false);
								frameBytes.addAndGet(configData.capacity());
								configData.put(aacConfigHeader);
								configData.put(decoderSpecific);
								configData.flip();
								
								ITag configTag = new Tag(Tag.TYPE_AUDIO, 
										0, configData.remaining(), configData, 0);
								return Observable.just(configTag, frameTag);
							}
							return Observable.just(frameTag);
						}
					});
				} else {
					// ignoreElements yields no items, so the cast only adjusts the type for
					// flatMap.
					return g.ignoreElements().cast(ITag.class);
				}
			});
	}

	public static URI parseURI(String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Integer division reports whole KiB, so totals under 1024 bytes show as 0.
	 */
	static void allocatorStats(IoBufferAllocator ioal) {
		if (!(ioal instanceof FramePoolIoAllocator)) {
			return;
		}
		FramePoolIoAllocator al = (FramePoolIoAllocator)ioal;
		long fra = frameBytes.get() / 1024;
		long alc = al.allocated.get() / 1024;
		long reu = al.reused.get() / 1024;
		long spi = al.spilled.get() / 1024;
		long fre = al.freed.get() / 1024;
		log.debug("frames:alloc:reuse:spill:free {}:{}:{}:{}:{}", fra, alc, reu, spi, fre);
	}

	/**
	 * Set as the client's service provider in createAndPublishStream; its onStatus only logs the
	 * connection and status map.
	 */
	public static class DummyServiceProvider {
		public void onStatus(IConnection connection, ObjectMap<String, Object> status) {
			log.debug("onStatus {} {}", connection, status);
		}
	}
}
