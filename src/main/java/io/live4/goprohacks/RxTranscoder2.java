/*
 * Re-encodes a stream of H.264 frames through an Android decoder, a GL surface and an encoder, and
 * returns the encoded frames. Incoming frames start at the first I-frame and are queued into the
 * decoder. Each decoded buffer is drawn on the single GL thread, with an optional watermark and
 * preview, and swapped into the encoder's input surface. Encoder output is copied out and emitted.
 * Codec-config output becomes the SPS/PPS attached to every later frame. A BehaviorSubject gates
 * decoder buffer release so only one decoded frame is in flight at a time. Unsubscribing releases
 * the surfaces, then the pipes, then the source connection.
 */
package io.live4.goprohacks;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.view.TextureView;

import com.google.common.base.Preconditions;
import com.vg.android.CodecEvent;
import com.vg.android.RxCodec;
import com.vg.live.video.AVFrame;
import com.vg.live.video.NAL;
import com.vg.live.worker.Allocator;
import com.vg.util.Buffers;
import com.vg.util.DaemonThreadFactory;
import com.vg.util.HexDump;
import com.vg.util.TimeUtil;

import io.live4.gl.OutputSurface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Completable;
import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Func2;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class RxTranscoder2 {
    /**
     * Copy of one encoder output buffer; flags holds the MediaCodec.BufferInfo bit set tested
     * below.
     */
    public static class Encoded {
        ByteBuffer data;
        long ptsUsec;
        int flags;

        public boolean isCodecConfig() {
            return (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        }

        public boolean isKeyFrame() {
            return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(RxTranscoder2.class);

    /**
     * Sentinel appended after the last input frame and compared by identity in feedDecoder to mark
     * the final frame as end of stream.
     */
    private static final AVFrame EndOfStream = new AVFrame("END", -1, -1);
    static {
        EndOfStream._data = Allocator.RELEASED;
        EndOfStream.timescale = 1;
    }

    /**
     * All EGL setup, drawing, swapping and release run on this one daemon thread, since EGL
     * contexts are bound to the thread that made them current.
     */
    private static final Scheduler glScheduler = Schedulers.from(Executors.newSingleThreadExecutor(DaemonThreadFactory.daemons("live4.gl")));

    public static Observable<AVFrame> transcode(final Observable<AVFrame> videoFrames, final Allocator allocator, final Bitmap watermark,
            final TextureView view, final Observer<AVFrame> decodedObserver, final Observable<Boolean> previewEnabled,
            final Observable<Boolean> halfFrameRate) {
        // NONE backpressure plus share(): the pipeline is built once on the first subscriber and
        // torn down, through the cancellation below, when the last subscriber leaves.
        final Observable<Encoded> encodedObservable = Observable.<Encoded>create(emitter -> {
            final Subscription subscription = transcode(emitter, videoFrames, allocator, watermark, view, decodedObserver, previewEnabled, halfFrameRate);
            log.trace("transcode emitter created");
            emitter.setCancellation(() -> {
                log.debug("cancel transcode emitter");
                // An IO thread waits for the release, as the cancelling thread may be the GL thread
                // that the release needs.
                Completable.fromAction(subscription::unsubscribe).subscribeOn(Schedulers.io())
                    .subscribe(() -> {}, e -> log.error("release error {}", e.toString()));
            });
        }, Emitter.BackpressureMode.NONE).share()
            .doOnSubscribe(() -> log.trace("encodedObservable subscribe"))
            .doOnUnsubscribe(() -> log.trace("encodedObservable unsubscribe"));

        // Turns each codec-config buffer into a frame holding parsed SPS and PPS; this stream is
        // only consumed through withLatestFrom below.
        final Observable<AVFrame> codecConfig = encodedObservable.filter(Encoded::isCodecConfig).map(encoded -> {
            final Map<NALUnitType, NAL> nalMap = StreamSupport.stream(NAL.splitNal(encoded.data))
                .map(b -> {
                    // The byte 4 past the start of each split buffer is read as the NAL header,
                    // from which the NAL type is taken.
                    int header = b.get(b.position() + 4) & 0xFF;
                    NAL nal = new NAL();
                    nal.type = NAL.readNal(header);
                    nal.nalData = b;
                    return nal;
                }).collect(Collectors.toMap(nal -> nal.type, nal -> nal));

            log.debug("SPS/PPS nals {}", nalMap);
            // A config buffer lacking either SPS or PPS throws IllegalStateException and errors
            // the whole returned stream.
            Preconditions.checkState(nalMap.size() >= 2 && nalMap.containsKey(NALUnitType.SPS) && nalMap.containsKey(NALUnitType.PPS), "SPS/PPS not found");

            final ByteBuffer spsBin = Buffers.subBuffer(nalMap.get(NALUnitType.SPS).nalData, 5);
            final ByteBuffer ppsBin = Buffers.subBuffer(nalMap.get(NALUnitType.PPS).nalData, 5);

            // Parsing from duplicates leaves the positions of spsBin and ppsBin untouched for the
            // copies made just below.
            final SeqParameterSet sps = SeqParameterSet.read(spsBin.duplicate());
            final PictureParameterSet pps = PictureParameterSet.read(ppsBin.duplicate());

            AVFrame f0 = AVFrame.video(-1, -1, false);
            f0.sps = sps;
            f0.pps = pps;
            f0.ppsBuf = allocator.copy(ppsBin);
            f0.spsBuf = allocator.copy(spsBin);
            // The config buffer's contents now live in the copied SPS/PPS buffers, so its
            // allocator buffer is returned here.
            allocator.release(encoded.data);

            return f0;
        });

        return encodedObservable.filter(encoded -> !encoded.isCodecConfig()).map(encoded -> {
            // Microseconds become milliseconds with timescale 1000, e.g. ptsUsec 33366 gives pts
            // 33.
            AVFrame f = AVFrame.video(encoded.data.position(), encoded.data.remaining(), encoded.isKeyFrame());
            f._data = encoded.data;
            f.pts = encoded.ptsUsec / 1000;
            f.timescale = 1000;
            return f;
        }).withLatestFrom(codecConfig, (f, f0) -> {
            // withLatestFrom drops any picture frame emitted before the first config frame, and
            // afterwards stamps each frame with the most recent SPS/PPS.
            f.sps = f0.sps;
            f.pps = f0.pps;
            f.spsBuf = f0.spsBuf;
            f.ppsBuf = f0.ppsBuf;
            return f;
        });
    }

    /**
     * Narrows the codec buffer to the bufferInfo window and copies it out, so the caller can hand
     * the buffer back to the codec right after; e.g. offset 0 and size 1500 select bytes 0 to
     * 1499.
     */
    public static Encoded encoded(final CodecEvent event, final Allocator allocator) {
        ByteBuffer buffer = event.codec.getOutputBuffer(event.index);

        ((Buffer) buffer).position(event.bufferInfo.offset);
        ((Buffer) buffer).limit(event.bufferInfo.offset + event.bufferInfo.size);

        final Encoded encoded = new Encoded();
        encoded.ptsUsec = event.bufferInfo.presentationTimeUs;
        encoded.data = allocator.copy(buffer);
        encoded.flags = event.bufferInfo.flags;

        return encoded;
    }

    /** Setup transcoder pipes and subscribe. */
    private static Subscription transcode(final Emitter<Encoded> emitter, final Observable<AVFrame> videoFrames, final Allocator allocator, final Bitmap watermark,
            final TextureView view, final Observer<AVFrame> decodedObserver, final Observable<Boolean> previewEnabled,
            final Observable<Boolean> halfFrameRate) {
        // subscriptions holds the release step and the pipe subscriptions; connection holds only
        // the autoConnect link to videoFrames, so the two can be unsubscribed in a fixed order.
        final CompositeSubscription subscriptions = new CompositeSubscription();
        final CompositeSubscription connection = new CompositeSubscription();

        final ConnectableObservable<AVFrame> avFrameConnectableObservable = videoFrames
            .skipWhile(frame -> {
                if (!frame.isIFrame()) {
                    log.warn("skip non-iframe {}", frame);
                    return true;
                } else {
                    return false;
                }
            })
            .publish();
        // avFrames goes to three consumers below: encoder configuration, decoder configuration and
        // the decoder feed. The source connects only when the third subscribes, so none of them
        // misses the leading I-frame. The connection ends after subscriptions, whose release waits for
        // the encoder the first frame configures.
        final Observable<AVFrame> avFrames = avFrameConnectableObservable.autoConnect(3, connection::add);

        /* We need to configure Decoder after EncoderSurface input Surface creation.
         * Here we create encoder configuration sharing it with Decoder configuration.
         */
        final Observable<Encoder> configuredEncoder = Encoder.configure(avFrames, halfFrameRate);
        // eglSetup runs on the GL thread, and replay().autoConnect() makes the encoder output,
        // surfaces, render, preview and release steps all see the same configured encoder without
        // configuring it again.
        final Observable<Encoder> configuredEncoders = configuredEncoder
            .concatMap(encoder -> Observable.fromCallable(encoder::eglSetup).subscribeOn(glScheduler))
            .doOnSubscribe(() -> log.debug("configuredEncoder subscribe"))
            .doOnUnsubscribe(() -> log.debug("configuredEncoder unsubscribe"))
            .replay()
            .autoConnect();

        /* Subscribe Encoder codec and pass encoded stream to emitter. */
        final Subscription encoderSubscription = configuredEncoders
            .concatMap(Encoder::onOutputBufferAvailable)
            .subscribe(encodedEvent -> {
                if (log.isTraceEnabled()) {
                    log.trace("encoder {}", RxCodec.str(encodedEvent.bufferInfo));
                }
                // On end of stream the buffer goes back to the codec before the emitter completes;
                // otherwise the data is copied before the release, because a released buffer may
                // be reused by the codec.
                if (encodedEvent.isEndOfStream()) {
                    log.debug("end of stream");
                    encodedEvent.codec.releaseOutputBuffer(encodedEvent.index, false);
                    emitter.onCompleted();
                } else {
                    Encoded encoded = encoded(encodedEvent, allocator);
                    encodedEvent.codec.releaseOutputBuffer(encodedEvent.index, false);
                    emitter.onNext(encoded);
                }
            }, e -> {
                log.error("encoder error {}", e.toString(), e);
                emitter.onError(e);
            }, () -> log.debug("encoder done"));

        /* Decoder output surface, sized like the encoder input surface. */
        final Observable<OutputSurface> surfaces = configuredEncoders
            .concatMap(e -> {
                // The decoder's output surface takes the encoder surface's size, so drawing needs
                // no scaling between the two.
                final int width = e.surface.getWidth();
                final int height = e.surface.getHeight();
                return Observable.fromCallable(() -> OutputSurface.setupOutputSurface(width, height, watermark)).subscribeOn(glScheduler);
            })
            .replay()
            .autoConnect();

        /* Configure decoder with frames stream and codec input Surface. */
        final Observable<MediaCodec> configuredDecoder = Decoder.configureDecoder(avFrames, surfaces);
        // share() lets the input and output filters below use one started decoder instead of
        // starting it twice.
        final Observable<CodecEvent> codecEvents = configuredDecoder.concatMap(RxCodec::startCodec).share();

        /* Feed decoder input; each frame is paired with the next one to detect the end of stream. */
        final Observable<CodecEvent> inputReady = codecEvents.filter(e -> RxCodec.onInputBufferAvailable.equals(e.action));
        // Pairing each frame with its successor lets feedDecoder flag the last real frame; frames
        // A, B, C give [A,B], [B,C], [C,End], and the trailing [End] is filtered out. zipWith then
        // matches each pair with one free input buffer.
        final Subscription feedSubscription = avFrames
            .concatWith(Observable.just(EndOfStream))
            .buffer(2, 1)
            .filter(pair -> pair.size() == 2)
            .zipWith(inputReady, Pair::of)
            .observeOn(RxCodec.codecsScheduler)
            .map(pair -> feedDecoder(pair.getLeft(), pair.getRight()))
            .subscribe(frame -> allocator.releaseData(frame), e -> {
                // Errors here reach the emitter, so a failed feed errors the whole returned
                // stream.
                log.error("feedDecoder unhandled error {}", e.toString(), e);
                emitter.onError(e);
            }, () -> log.debug("feedDecoder done"));

        /* Release decoded buffers one at a time, after the previous one has been rendered. */

        final Observable<CodecEvent> outputReady = codecEvents.filter(e -> RxCodec.onOutputBufferAvailable.equals(e.action)).doOnNext(e -> log.trace("needRelease"));
        // Starts true so the first decoded buffer is released at once; after that zip pairs each
        // output buffer with one more true, sent after a render or a drop. E.g. outputs O1 and O2:
        // O1 takes the initial true, O2 waits for the render of O1.
        final BehaviorSubject<Boolean> canRelease = BehaviorSubject.create(true);
        final Observable<CodecEvent> decoded = outputReady
            .zipWith(canRelease.observeOn(RxCodec.codecsScheduler), (t1, t2) -> t1)
            .doOnNext(t -> decodedObserver.onNext(null))
            .withLatestFrom(halfFrameRate.observeOn(RxCodec.codecsScheduler), new Func2<CodecEvent, Boolean, CodecEvent>() {
                // One counter for the life of this function; at half rate, counts 0, 2, 4 are kept
                // and 1, 3, 5 dropped.
                private int n;

                @Override
                public CodecEvent call(CodecEvent e, Boolean halfRate) {
                    // at half rate every second frame is dropped, end of stream never is
                    final boolean odd = (n++ & 1) != 0;
                    final boolean drop = halfRate && odd && !e.isEndOfStream();

                    if (log.isTraceEnabled()) {
                        log.trace("releaseDecoded {}, drop {}", RxCodec.str(e.bufferInfo), drop);
                    }
                    // The boolean renders the buffer to the decoder surface only when kept; a
                    // dropped buffer is never drawn, so the gate is reopened directly below.
                    e.codec.releaseOutputBuffer(e.index, !drop);
                    if (drop) {
                        canRelease.onNext(true);
                        return null;
                    } else {
                        return e;
                    }
                }
            })
            .filter(e -> e != null);

        // updateTexImage runs on the GL thread under the SurfaceTexture's lock; share() lets
        // rendering and preview use one latch per frame.
        final Observable<OutputSurface> availableFrames = surfaces
            .concatMap(surface -> surface.onFrameAvailable().map(s -> surface))
            .doOnNext(s -> log.trace("frameAvailable"))
            .observeOn(glScheduler)
            .doOnNext(s -> {
                synchronized (s.getSurfaceTexture()) {
                    log.trace("updateTexImage");
                    s.updateTexImage();
                }
            })
            .share()
            .doOnUnsubscribe(() -> log.debug("frameAvailable unsubscribe"))
            .doOnSubscribe(() -> log.debug("frameAvailable subscribe"));

        // zip makes a render wait until a decoded buffer, a latched texture and an encoder are all
        // present, taking one of each per render.
        final Subscription renderSubscription = Observable.zip(
            /* Decoded buffers, paced in real time. */
            Codecs.realtimeCE(decoded.onBackpressureBuffer(), "decoded"),
            /* Apply drawImage + EGL.swapBuffers on available frames. Pause rendering until
             * the next "decoded" event & texture available.
             */
            availableFrames,
            /* The replayed encoder, repeated so that every rendered frame is paired with it. */
            configuredEncoders.repeat(),
            Triple::of
        )
            .observeOn(glScheduler)
            .doOnNext(t -> {
                CodecEvent decodeEvent = t.getLeft();
                OutputSurface surface = t.getMiddle();
                Encoder encoder = t.getRight();
                if (log.isTraceEnabled()) {
                    log.trace("render decoded {}", RxCodec.str(decodeEvent.bufferInfo));
                }
                surface.drawImage();
                canRelease.onNext(true);  // release decoded buffer on next event
                // Microseconds to nanoseconds, e.g. 33366 us becomes 33366000 ns stamped on the
                // encoder frame.
                encoder.surface.setPresentationTime(decodeEvent.bufferInfo.presentationTimeUs * 1000);
                encoder.surface.swapBuffers();
                if (log.isTraceEnabled()) {
                    log.trace("render ok {}", TimeUtil.hmsms(decodeEvent.bufferInfo.presentationTimeUs / 1000));
                }

                // Signalling end of input makes the encoder emit its end-of-stream buffer, which
                // completes the emitter in the encoder subscription above.
                if (decodeEvent.isEndOfStream()) {
                    log.warn("render decoded end of stream");
                    encoder.encoder.signalEndOfInputStream();
                }
            })
            .subscribe(x -> {}, e -> {
                log.error("render error {}", e.toString(), e);
                emitter.onError(e);
            }, () -> log.debug("render done"));

        // Preview receives only frames latched while the latest previewEnabled value is true; its
        // errors are logged and not passed to the emitter.
        final Subscription previewSubscription = RxTranscoderPreview.preview(view, configuredEncoders, surfaces,
            Observable.combineLatest(availableFrames, previewEnabled, (surface, enabled) -> Pair.of(surface, enabled))
                .filter(pair -> pair.getRight())
                .map(pair -> pair.getLeft()), watermark).subscribe(x -> {
        }, e -> {
            log.error("RxTranscoderPreview.preview() " + e, e);
        });

        /* Release
         * 1. Encoder and decoder surfaces
         * 2. All pipe subscriptions
         * On error or unsubscribe.
         */
        subscriptions.addAll(Subscriptions.create(() -> {
            // Releases each replayed encoder surface and decoder surface on the GL thread. The
            // unsubscribing IO thread blocks while this runs.
            configuredEncoders
                .observeOn(glScheduler)
                .doOnNext(e -> {
                    // Runs once for each encoder the replay holds, releasing its input surface on
                    // the GL thread where it was set up.
                    log.trace("release encoder surface");
                    e.surface.release();
                    log.trace("release encoder surface ok");
                })
                .toBlocking().subscribe();
            surfaces
                .observeOn(glScheduler)
                .doOnNext(s -> {
                    log.trace("release decoder surface");
                    s.release();
                    log.trace("release decoder surface ok");
                })
                .toBlocking().subscribe();
        }), encoderSubscription, feedSubscription, renderSubscription, previewSubscription);

        // The source connection is cut in the finally block, so videoFrames is disconnected even
        // if releasing the surfaces or pipes throws.
        return Subscriptions.create(() -> {
            try {
                subscriptions.unsubscribe();
            } finally {
                connection.unsubscribe();
            }
        });
    }

    /** Queues the first frame of the pair into the decoder and returns it. */
    private static AVFrame feedDecoder(final List<AVFrame> pair, final CodecEvent event) {
        // Only the first frame of the pair is queued; the second serves just to tell whether this
        // is the last frame.
        final AVFrame frame = pair.get(0);

        final boolean endOfStream = pair.get(1) == EndOfStream;
        if (endOfStream) {
            log.debug("feedDecoder EndOfStream {}", event.index);
        }

        // The frame's pts is rescaled from its own timescale to the timescale the decoder expects.
        final long presentationTimeUs = TimeUtil.convertTimescale(frame.pts, frame.timescale, RxCodec.MICROSEC_TV);

        try {
            // A frame whose data was already released is queued as an empty buffer, flagged only
            // when it ends the stream.
            if (frame._data == Allocator.RELEASED) {
                event.codec.queueInputBuffer(event.index, 0, 0, presentationTimeUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            } else {
                final ByteBuffer decInputBuffer = event.codec.getInputBuffer(event.index);
                final ByteBuffer block = frame.data();
                int inputDataSize = block.remaining();
                // An absolute getInt leaves block's position unchanged; a 00 00 00 01 start code
                // means Annex-B, anything else is taken as length-prefixed and rewritten into the
                // input buffer.
                if (block.getInt(block.position()) != 0x00000001) {
                    // MP4 mode, need to repack
                    try {
                        Codecs.mp4toAnnexB(block, decInputBuffer);
                    } catch (Exception e) {
                        log.error("gimar {} {}\n{}", e.toString(), block, HexDump.hexdump(block));
                        // nothing of a frame that does not convert is queued, only its flags
                        inputDataSize = 0;
                    }
                } else {
                    // Annex-B mode, copy as is
                    decInputBuffer.put(block);
                }

                // Only I-frames get the key-frame flag, and the last frame also carries end of
                // stream.
                int inputFlags = frame.iframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (endOfStream) {
                    inputFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                event.codec.queueInputBuffer(event.index, 0, inputDataSize, presentationTimeUs, inputFlags);

                if (log.isTraceEnabled()) {
                    log.trace("feedDecoder queueInputBuffer {} {}", event.index, TimeUtil.hmsms(TimeUtil.convertTimescale(frame.pts, frame.timescale, 1000)));
                }
            }
        } catch (IllegalStateException e) {
            // A codec in the wrong state is logged and skipped, and the frame is still returned so
            // the subscriber frees its data.
            log.error("feedDecoder error {}", e.toString());
        }
        return frame;
    }
}
