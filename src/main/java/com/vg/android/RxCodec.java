/*
 * Wraps Android MediaCodec in RxJava 1 observables for AAC audio encoding, H.264 preview decoding
 * to a surface, and choosing codecs and formats. For encoding, encode pairs each source buffer
 * with a free codec input buffer and merges that with a polling loop that copies each output
 * buffer out through an Allocator. audioAsAAC builds on encode and attaches an ADTS header derived
 * from the codec's csd-0. renderFrames uses the callback-driven startCodec: one shared event
 * stream feeds compressed frames into input buffers and renders each output buffer. Blocking polls
 * and event handling run on the shared codecsScheduler; codec start and release run on the Android
 * main thread.
 */
package com.vg.android;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.github.davidmoten.rx.Checked;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;
import com.vg.util.Buffers;
import com.vg.util.TimeUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.stream.StreamSupport;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jcodec.codecs.aac.ObjectType;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.common.io.BitReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.observables.SyncOnSubscribe;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import static android.media.AudioFormat.CHANNEL_IN_MONO;
import static android.media.AudioFormat.CHANNEL_IN_STEREO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.getRootCause;
import static com.vg.live.video.ADTSHeader.createADTS;
import static com.vg.live.video.ADTSHeader.readObjectType;
import static com.vg.live.video.AVFrameUtil.interleaveAudioVideo;
import static com.vg.util.Buffers.advance;
import static com.vg.util.Buffers.firstBytes;
import static com.vg.util.DaemonThreadFactory.daemons;
import static com.vg.util.HexDump.hexdump;
import static com.vg.util.TimeUtil.convertTimescale;
import static io.live4.goprohacks.Codecs.mp4toAnnexB;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java8.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.join;
import static rx.Observable.combineLatest;
import static rx.Observable.empty;
import static rx.Observable.from;
import static rx.Observable.fromCallable;
import static rx.Observable.just;
import static rx.Observable.merge;
import static rx.Observable.using;

/**
 * Static helpers only; the two AtomicReference fields are the only shared mutable state, and only
 * AUDIO_CODEC is written in this class.
 */
public class RxCodec {

    /**
     * These four names tag CodecEvent.action and are compared both by equals and in a switch, so
     * they must stay compile-time constants.
     */
    public static final String onInputBufferAvailable = "onInputBufferAvailable";
    public static final String onOutputFormatChanged = "onOutputFormatChanged";
    public static final String onOutputBufferAvailable = "onOutputBufferAvailable";
    public static final String onError = "onError";
    /**
     * Samples per AAC frame; audioAsAAC sets every output frame's duration to this in the
     * sampleRate timescale.
     */
    public static final int AAC_FRAME_DURATION = 1024;
    public static final int MICROSEC_TV = 1_000_000;
    public static final int MPEGTS_TIMESCALE = 90000;
    private static final String KEY_ROTATION_DEGREES = "rotation-degrees";

    private static final Logger log = LoggerFactory.getLogger(RxCodec.class);

    public static final AtomicReference<MediaCodec> VIDEO_ENCODER = new AtomicReference<>();
    /**
     * Holds the running AAC encoder between its creation in audioAsAAC and its release; it is null
     * while no encoder is active.
     */
    public static final AtomicReference<MediaCodec> AUDIO_CODEC = new AtomicReference<>();

    /**
     * Sorted ascending so Arrays.binarySearch works; each index lines up with the same index in
     * _levels and _levelNames, so all three arrays must keep equal length and order.
     */
    private static final int[] _mbs = new int[] { 1485, 3000, 6000, 11880, 19800, 20250, 40500, 108000, 216000, 245760,
            522240, 589824, 983040, 2073600 };
    private static final int[] _levels = new int[] { 2, 4, 8, 32, 64, 128, 256, 512, 1024, 4096, 8192, 16384, 32768,
            65536 };
    private static final String[] _levelNames = new String[] { "AVCLevel1b", "AVCLevel11", "AVCLevel12", "AVCLevel2",
            "AVCLevel21", "AVCLevel22", "AVCLevel3", "AVCLevel31", "AVCLevel32", "AVCLevel41", "AVCLevel42",
            "AVCLevel5", "AVCLevel51", "AVCLevel52" };
    /**
     * Cached pool of daemon threads; the blocking 10 ms dequeue polls and all CodecEvent delivery
     * run here so they never block the main thread.
     */
    public static final Scheduler codecsScheduler = Schedulers.from(Executors.newCachedThreadPool(daemons("Codecs")));
    /**
     * Written in place of a leading delimiter that renderFrames skips, before it inserts SPS and
     * PPS.
     */
    private static final byte[] AccessUnitDelimiter = { 0x00, 0x00, 0x00, 0x01, 0x09, 0x10 };
    /**
     * Four-byte Annex B start code that renderFrames writes before each inserted SPS and PPS NAL
     * unit.
     */
    private static final byte[] NalUnitMarker = new byte[] { 0x00, 0x00, 0x00, 0x01 };

    /**
     * Copy of one encoder output buffer: presentation time in microseconds, BufferInfo flags,
     * bytes copied through the Allocator, and the latest output format, which is null until the
     * codec reports one.
     */
    static public class FrameWrapper {
        public long ptsUs;
        public int flags;
        ByteBuffer data;
        MediaFormat format;

        @Override
        public String toString() {
            return "FrameWrapper{" +
                    "ptsUs=" + ptsUs +
                    ", flags=" + flags +
                    ", data=" + data +
                    ", format=" + format +
                    '}';
        }
    }

    /**
     * Emits the index and buffer of a free codec input buffer on each request. The buffer array is
     * read once, which suits codecs whose input buffer set does not change.
     */
    static Observable<Pair<Integer, ByteBuffer>> dequeueInputBuffer(MediaCodec codec) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();

        return Observable.create(SyncOnSubscribe.<Pair<Integer, ByteBuffer>>createStateless(observer -> {
            // Waits up to 10 ms; a negative index means no buffer was ready, so this call emits
            // nothing.
            int index = codec.dequeueInputBuffer(10_000);
            if (index >= 0) {
                // Clears the buffer so the caller's put starts at position 0, which matches the
                // offset 0 that encode passes to queueInputBuffer.
                inputBuffers[index].clear();
                observer.onNext(Pair.create(index, inputBuffers[index]));
            }
        }));
    }

    /**
     * Polls the codec for output and turns each ready buffer into a FrameWrapper. The anonymous
     * Action1 keeps the buffer array, BufferInfo and last format across calls, so one instance
     * serves one subscription.
     */
    static Observable<FrameWrapper> dequeueOutputBuffer(MediaCodec codec, Allocator allocator) {


        return Observable.create(SyncOnSubscribe.<FrameWrapper>createStateless(new Action1<Observer<? super FrameWrapper>>() {
            ByteBuffer[] mBuffers = codec.getOutputBuffers();
            final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
            // Stays null until INFO_OUTPUT_FORMAT_CHANGED arrives; frames dequeued before that
            // carry a null format, and audioAsAAC drops them.
            MediaFormat format = null;

            @Override
            public void call(final Observer<? super FrameWrapper> observer) {

                int index = codec.dequeueOutputBuffer(mBufferInfo, 10_000);
                if (index >= 0) {
                    ByteBuffer buffer = mBuffers[index];
                    // mark and reset bracket the copy so the codec buffer's position is unchanged
                    // when it goes back to the codec.
                    buffer.mark();
                    // The bytes must be copied before releaseOutputBuffer, because the codec
                    // reuses that buffer for later output.
                    ByteBuffer dest = allocator.copy(buffer);
                    buffer.reset();
                    codec.releaseOutputBuffer(index, false);

                    FrameWrapper frameWrapper = new FrameWrapper();
                    frameWrapper.data = dest;
                    frameWrapper.flags = mBufferInfo.flags;
                    frameWrapper.ptsUs = mBufferInfo.presentationTimeUs;
                    frameWrapper.format = format;
                    observer.onNext(frameWrapper);
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The old array is stale after this signal; later indexes refer to the
                    // refreshed array.
                    mBuffers = codec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.getOutputFormat();
                    log.info("format {}", format.toString());
                } else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    log.error("Message: " + index);
                }
            }
        }));
    }

    /**
     * Converts each PCM frame's pts to microseconds and splits buffers larger than the encoder
     * input size, then hands the result to audioAsAAC. bufferSize is computed exactly as in
     * audioAsAAC, so no piece exceeds that method's overflow check.
     */
    public static Observable<AVFrame> pcmAudioAsAAC(Observable<AVFrame> pcmAudio, int sampleRate, int channelCount, Allocator allocator) {
        final int bufferSize = max(4096, 2 * AudioRecord.getMinBufferSize(sampleRate, channelCount == 1 ? CHANNEL_IN_MONO : CHANNEL_IN_STEREO, ENCODING_PCM_16BIT));

        return audioAsAAC(pcmAudio
                        .concatMap(frame -> {
                            // Small frames pass their original buffer through; ownership moves
                            // with it, and encode releases it after copying.
                            if (frame.data().remaining() <= bufferSize) {
                                return just(new Usec<>(convertTimescale(frame.pts, frame.timescale, MICROSEC_TV), frame._data));
                            } else {
                                // Running timestamp for the pieces: each piece starts where the
                                // previous one ended. For example, 8192 bytes of 16-bit stereo is
                                // 8192/2/2 = 2048 samples, and that count is converted from
                                // sampleRate to microseconds.
                                MutableLong timingUs = new MutableLong(convertTimescale(frame.pts, frame.timescale, MICROSEC_TV));
                                List<Usec<ByteBuffer>> pieces = StreamSupport.stream(Buffers.split(frame.data(), bufferSize))
                                        .map(bb -> {
                                            Usec<ByteBuffer> ret = new Usec<>(timingUs.longValue(), allocator.copy(bb));
                                            timingUs.add(convertTimescale(bb.remaining() / 2 / channelCount, sampleRate, MICROSEC_TV));
                                            return ret;
                                        })
                                        .collect(toList());
                                // Each piece was copied out, so the original frame is released
                                // here; the copies are released later in encode.
                                allocator.releaseData(frame);
                                return from(pieces);
                            }
                        })
                , sampleRate, channelCount, allocator);
    }

    /**
     * Encodes timestamped PCM buffers to AAC. The codec is created when the result is subscribed
     * and released when that subscription ends. Each output frame has its pts in the sampleRate
     * timescale and the ADTS header for the current output format.
     */
    public static Observable<AVFrame> audioAsAAC(Observable<Usec<ByteBuffer>> pcmAudio, int sampleRate, int channelCount, Allocator allocator) {
        // At least 4096 bytes, or twice the platform's minimum AudioRecord buffer for 16-bit PCM,
        // whichever is larger; it is also set as KEY_MAX_INPUT_SIZE.
        final int bufferSize = max(4096, 2 * AudioRecord.getMinBufferSize(sampleRate, channelCount == 1 ? CHANNEL_IN_MONO : CHANNEL_IN_STEREO, ENCODING_PCM_16BIT));

        return using(
                Checked.f0(() -> {
                    MediaCodec codec;
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    MediaFormat format = new MediaFormat();
                    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000);
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                    // Published only after start, so readers of AUDIO_CODEC see a started codec.
                    AUDIO_CODEC.set(codec);
                    return codec;
                }),
                codec -> {
                    // The overflow check runs before encode copies the buffer into a codec input
                    // buffer, which is sized from KEY_MAX_INPUT_SIZE. share() lets the header
                    // stream and the frame stream below drive a single encode subscription and a
                    // single codec.
                    Observable<FrameWrapper> rawAudio = encode(pcmAudio.doOnNext(abU -> checkArgument(abU.value.remaining() <= bufferSize,
                                    "audio buffer overflow @%s expected %s actual %s", abU.uSec, bufferSize, abU.value.remaining())),
                            codec, allocator).share();

                    // Builds a new ADTS header only when the output format object changes.
                    // combineLatest emits nothing until the first header exists.
                    Observable<ADTSHeader> adts = rawAudio
                            .map(aw -> aw.format)
                            .filter(format -> format != null)
                            .distinctUntilChanged()
                            .map(format -> {
                                log.debug("media format {}", format);
                                BitReader br = BitReader.createBitReader(format.getByteBuffer("csd-0"));

                                // AudioSpecificConfig: object type, sampling frequency index, channel configuration
                                int objectType = readObjectType(br);
                                int sampleIndex = br.readNBit(4);
                                int channelConfig = br.readNBit(4);

                                // The object type read from csd-0 is used directly as an index
                                // into ObjectType.values().
                                return createADTS(ObjectType.values()[objectType], sampleIndex, channelConfig);
                            });

                    // Codec-config buffers and frames dequeued before any format are dropped.
                    // Frames are then sorted by pts in batches of 10; order across batch
                    // boundaries is not changed, and a final short batch is emitted when the
                    // source completes.
                    return combineLatest(rawAudio.filter(aw -> (aw.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && aw.format != null)
                                            .buffer(10)
                                            .concatMap(l -> {
                                                Collections.sort(l, (o1, o2) -> Long.compare(o1.ptsUs, o2.ptsUs));
                                                return from(l);
                                            })
                            , adts,
                            (fw, adtsHeader) -> {
                                AVFrame out = AVFrame.audio(0, fw.data.remaining());
                                out._data = fw.data;
                                // The pts goes from microseconds to the sampleRate timescale, so
                                // frame timing can be counted in samples, in the same units as
                                // AAC_FRAME_DURATION.
                                out.pts = convertTimescale(fw.ptsUs, MICROSEC_TV, sampleRate);
                                out.duration = AAC_FRAME_DURATION;
                                out.timescale = sampleRate;
                                out.adtsHeader = adtsHeader;
                                return out;
                            });
                },
                (MediaCodec codec) -> {
                    // Cleared before release so AUDIO_CODEC never exposes a released codec.
                    AUDIO_CODEC.set(null);
                    log.debug("closing aac codec");
                    codec.release();
                }
        );
    }

    /**
     * Runs a started codec on a stream of buffers. The input side zips each buffer with a free
     * input buffer and emits nothing itself. The output side polls output buffers, and merge
     * subscribes to both, so a single subscription drives input and output at once.
     */
    public static Observable<FrameWrapper> encode(Observable<Usec<ByteBuffer>> source, MediaCodec codec, Allocator allocator) {
        // zipWith requests input buffers as source items arrive, so a slow codec holds back the
        // source instead of dropping data.
        Observable<Pair<Integer, ByteBuffer>> sourceNull = source.zipWith(
                dequeueInputBuffer(codec).subscribeOn(codecsScheduler)
                , (frame, p) -> {
                    ByteBuffer input = frame.value;
                    long pts = frame.uSec;
                    int remaining = input.remaining();
                    int inputBufferIndex = p.first;
                    ByteBuffer inputBuffer = p.second;

                    // Copies the whole buffer; it must fit in the codec buffer, which audioAsAAC
                    // checks against KEY_MAX_INPUT_SIZE. The source buffer is returned to the
                    // allocator straight after the copy.
                    inputBuffer.put(input);
                    allocator.release(input);
                    // Queued with the original remaining byte count, the caller's microsecond pts
                    // and no flags; no end-of-stream buffer is ever queued here.
                    codec.queueInputBuffer(inputBufferIndex,
                            0,
                            remaining,
                            pts,
                            0
                    );
                    return p;
                })
                .ignoreElements();
        Observable<FrameWrapper> ret = dequeueOutputBuffer(codec, allocator).subscribeOn(codecsScheduler);
        // The cast is only for typing: after ignoreElements the input side carries no items, only
        // its completion or error.
        return merge(sourceNull.cast(FrameWrapper.class), ret);
    }


    static String defineSupportedCodecName(String mimeType, int profile) {
        return defineSupportedCodecName(mimeType, profile, false);
    }

    /**
     * Returns the name of a codec for the MIME type and direction, preferring one that lists the
     * requested profile. Every matching codec is appended; a profile match is added again, at the
     * front unless its name contains "secure", "google" or ".sw.". The first entry wins, so a
     * profile match not so named beats any other codec; otherwise the first matching codec in list
     * order is chosen. Duplicate entries are harmless, since only the head is read.
     */
    static String defineSupportedCodecName(String mimeType, int profile, boolean encoder) {
        LinkedList<String> goodCodecs = new LinkedList<>();

        final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        final MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        for (int i = 0; i < codecInfos.length; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            String name = codecInfo.getName();
            String[] supportedTypes = codecInfo.getSupportedTypes();
            List<String> supportedTypesList = Arrays.asList(supportedTypes);
            // Skips codecs that do not handle the MIME type, and skips encoders when decoders are
            // wanted or the reverse.
            if (!supportedTypesList.contains(mimeType) || codecInfo.isEncoder() != encoder) {
                continue;
            }
            try {
                log.debug("codecInfo {} {} {}", i, name, supportedTypesList);
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);
                MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;
                goodCodecs.addLast(name);
                for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : profileLevels) {
                    if (log.isTraceEnabled()) {
                        log.trace("CodecProfileLevel level: " + Integer.toHexString(codecProfileLevel.level));
                        log.trace("CodecProfileLevel profile: " + Integer.toHexString(codecProfileLevel.profile));
                    }
                    if (codecProfileLevel.profile == profile) {
                        log.debug("Supported codec found: {}", name);
                        if (name.contains("secure") || name.contains("google") || name.contains(".sw.")) {
                            goodCodecs.addLast(name);
                        } else {
                            goodCodecs.addFirst(name);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("Unhandled exception: {}", e.toString(), e);
            }
        }

        if (goodCodecs.size() == 0) {
            log.debug("Supported codec not found!");
            // Callers must handle null; mainProfileDecoder falls back to the platform's default
            // AVC decoder.
            return null;
        }

        String ret = goodCodecs.get(0);
        log.debug("Chosen supported codec: {}", ret);
        return ret;
    }

    public static MediaCodec mainProfileDecoder() throws IOException {
        String codecName = defineSupportedCodecName(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        return (codecName != null) ? MediaCodec.createByCodecName(codecName) : MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    /**
     * Builds an AVC decoder format from a video frame's dimensions, SPS and PPS. Every required
     * field is checked first, so a bad frame fails here with a message and not inside
     * MediaCodec.configure.
     */
    public static MediaFormat mediaFormatFromFrame(AVFrame frame) {
        checkNotNull(frame, "BUG: frame == null in encoder configure");
        checkArgument(frame.isVideo(), "video frame expected got %s instead", frame);
        checkNotNull(frame.getVideoDimension(), "no video dimension in frame %s", frame);
        checkNotNull(frame.sps, "no SPS in frame %s", frame);
        checkNotNull(frame.pps, "no PPS in frame %s", frame);
        checkNotNull(frame.spsBuf, "no SPS buffer in frame %s", frame);
        checkNotNull(frame.ppsBuf, "no PPS buffer in frame %s", frame);
        // Five bytes per parameter set: a 4-byte start code written by putInt(1), plus one NAL
        // header byte from the jcodec NAL type value, placed before the raw SPS or PPS payload.
        final int nalSize = 5;
        final ByteBuffer csd0 = ByteBuffer.allocate(frame.spsBuf.remaining() + nalSize)
                .putInt(1)
                .put((byte) NALUnitType.SPS.getValue())
                .put(frame.spsBuf.duplicate())
                .flip();

        final ByteBuffer csd1 = ByteBuffer.allocate(frame.ppsBuf.remaining() + nalSize)
                .putInt(1)
                .put((byte) NALUnitType.PPS.getValue())
                .put(frame.ppsBuf.duplicate())
                .flip();
        log.debug("csd0 {}", hexdump(csd0));
        log.debug("csd1 {}", hexdump(csd1));

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                frame.getVideoDimension().width,
                frame.getVideoDimension().height);
        mediaFormat.setByteBuffer("csd-0", csd0);
        mediaFormat.setByteBuffer("csd-1", csd1);
        mediaFormat.setInteger(KEY_ROTATION_DEGREES, 0);
        return mediaFormat;
    }

    /**
     * Picks the smallest table entry at least as large as width*height/256 times frameRate, and
     * returns the level at the same index. For example, 1280x720 at 30 fps gives 3600*30 = 108000,
     * an exact match at index 7, which returns 512. For 1920x1080 at 30 fps, 8100*30 = 243000 is
     * not in the table; the insertion point is 9, so 4096 is returned.
     */
    public static int avcLevel(int videoWidth, int videoHeight, int frameRate) {
        int px = videoWidth * videoHeight / 256;
        int p = px * frameRate;
        int n = Arrays.binarySearch(_mbs, p);
        // A miss returns -(insertion point)-1, and this reverses it. Values above the last entry
        // would give an index past the end, so min clamps them to the last level.
        int ii = n < 0 ? min(_mbs.length - 1, -n - 1) : n;
        return _levels[ii];
    }

    /**
     * Same lookup as avcLevel, returning the name at the same index; the two methods must stay in
     * step.
     */
    public static String avcLevelName(int videoWidth, int videoHeight, int frameRate) {
        int px = videoWidth * videoHeight / 256;
        int p = px * frameRate;
        int n = Arrays.binarySearch(_mbs, p);
        int ii = n < 0 ? min(_mbs.length - 1, -n - 1) : n;
        return _levelNames[ii];
    }

    /**
     * Returns an AVC encoder format that takes frames from a Surface, uses the Baseline profile,
     * and sets a level from avcLevel for the size and frame rate.
     */
    public static MediaFormat encoderFormat(int videoWidth, int videoHeight, int bitrate, int frameRate, int iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        int avcProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        format.setInteger(MediaFormat.KEY_PROFILE, avcProfile);
        format.setInteger(MediaFormat.KEY_LEVEL, avcLevel(videoWidth, videoHeight, frameRate));
        return format;
    }

    /**
     * Names of the set flags, in a fixed order; the list is empty when no listed flag is set.
     */
    public static List<String> bufferFlags(int bufferFlags) {
        final List<String> bufferFlagsList = new ArrayList<>(1);
        if ((bufferFlags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            bufferFlagsList.add("CODEC_CONFIG");
        if ((bufferFlags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
            bufferFlagsList.add("KEY_FRAME");
        if ((bufferFlags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0)
            bufferFlagsList.add("PARTIAL_FRAME");
        if ((bufferFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            bufferFlagsList.add("END_OF_STREAM");
        return bufferFlagsList;
    }

    /**
     * Formats BufferInfo as presentation time (from milliseconds), then size, then flags; the
     * flags part is left out when no listed flag is set.
     */
    public static String str(MediaCodec.BufferInfo bi) {
        if (bi == null)
            return "null";
        final StringBuilder sb = new StringBuilder();
        sb.append(TimeUtil.hmsms(bi.presentationTimeUs / 1000));
        sb.append(':');
        sb.append(bi.size);
        final String bufferFlagsStr = join(bufferFlags(bi.flags), ',');
        if (isNotBlank(bufferFlagsStr)) {
            sb.append(":");
            sb.append(bufferFlagsStr);
        }
        return sb.toString();
    }

    /**
     * Starts a codec in callback mode and turns its callbacks into CodecEvents. The callback is
     * installed before start, so no early event is lost. Unsubscribing stops the codec, clears the
     * callback and releases it, so the codec cannot be used after the stream ends. The codec must
     * already be configured.
     */
    public static Observable<CodecEvent> startCodec(final MediaCodec codec) {
        return Observable.<CodecEvent>create(emitter -> {
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    log.trace("{} {}", onInputBufferAvailable, index);
                    CodecEvent event = new CodecEvent();
                    event.action = onInputBufferAvailable;
                    event.codec = codec;
                    event.index = index;
                    // Only the buffer index is carried; the receiver fetches the buffer through
                    // event.codec and must queue it back, or the codec runs out of input buffers.
                    emitter.onNext(event);
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    log.trace("{} {} {}", onOutputBufferAvailable, index, info);
                    CodecEvent event = new CodecEvent();
                    event.action = onOutputBufferAvailable;
                    event.codec = codec;
                    event.index = index;
                    event.bufferInfo = info;
                    emitter.onNext(event);
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    log.error("{} {}", onError, e.toString(), e);
                    // A codec error ends the stream; the cancellation then releases the codec.
                    emitter.onError(e);
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    log.trace("{} {}", onOutputFormatChanged, format);
                    CodecEvent event = new CodecEvent();
                    event.action = onOutputFormatChanged;
                    event.codec = codec;
                    event.format = format;
                    emitter.onNext(event);
                }
            });
            emitter.setCancellation(() -> {
                log.debug("stop and release codec {}@{}", codec.getName(), Integer.toHexString(System.identityHashCode(codec)));
                codec.stop();
                codec.setCallback(null);
                codec.release();
            });
            log.debug("startCodec {}@{}", codec.getName(), Integer.toHexString(System.identityHashCode(codec)));
            // start runs in this emitter body, which subscribeOn places on the main thread, as are
            // stop and release through unsubscribeOn.
            codec.start();
        }, Emitter.BackpressureMode.NONE)
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureBuffer()
                .observeOn(codecsScheduler);
    }

    /**
     * Decodes AVFrames to the holder's surface. The first frame configures a Main-profile decoder.
     * One shared event stream then drives two subscriptions: one writes frames into input buffers,
     * the other renders each output buffer. The returned subscription ends both, and preRelease
     * also ends the codec stream early.
     */
    public static Subscription renderFrames(SurfaceHolder surfaceHolder,
                                            Observable<AVFrame> source,
                                            Observable<?> preRelease,
                                            Allocator allocator) {
        // take(1): only the first frame configures the decoder; its SPS and PPS become csd-0 and
        // csd-1.
        final Observable<CodecEvent> codecO = source.take(1)
                .map(frame -> {
                    log.debug("preview combineLatest {} {}", surfaceHolder, frame);
                    MediaFormat mediaFormat = mediaFormatFromFrame(frame);
                    log.debug("format {}", mediaFormat);
                    return org.apache.commons.lang3.tuple.Pair.of(surfaceHolder.getSurface(), mediaFormat);
                })
                .concatMap(param -> fromCallable(() -> {
                            final MediaCodec codec = RxCodec.mainProfileDecoder();
                            final Surface surface = param.getKey();
                            log.debug("surface is valid {}", surface.isValid());
                            // Runs on the main thread through subscribeOn; the surface is passed
                            // so output is drawn to it and not returned as bytes.
                            codec.configure(param.getValue(), surface, null, 0);
                            return codec;
                        })
                                .subscribeOn(AndroidSchedulers.mainThread())
                )
                .concatMap(codec -> startCodec(codec)
                        .takeUntil(preRelease)
                        .onErrorResumeNext(err -> {
                            log.error("codec error1 {}", err.toString());
                            return empty();
                        })
                        .subscribeOn(Schedulers.newThread())
                        .unsubscribeOn(AndroidSchedulers.mainThread())
                )
                .share();
        // Zips each source frame with one input-buffer event, so every frame takes exactly one
        // codec buffer and frames wait when none is free.
        Subscription s0 = source.zipWith(
                codecO
                        .doOnNext(event -> {
                            switch (event.action) {
                                case onOutputFormatChanged:
                                    log.debug("{} {}", onOutputFormatChanged, event.format);
                                    break;
                            }
                        })
                        .filter(event -> onInputBufferAvailable.equals(event.action))
                , new Func2<AVFrame, CodecEvent, AVFrame>() {

                    // SPS last sent to the decoder. It starts as the first frame's SPS, which is
                    // already in csd-0, so nothing is prepended until the SPS changes.
                    ByteBuffer lastSpsBuf = null;

                    @Override
                    public AVFrame call(AVFrame frame, CodecEvent codecEvent) {
                        if (lastSpsBuf == null)
                            lastSpsBuf = frame.spsBuf.duplicate();
                        final long presentationTimeUs = convertTimescale(frame.pts, frame.timescale, MICROSEC_TV);
                        // A frame whose data was already released still uses the codec buffer; it
                        // is queued empty so the index goes back to the codec.
                        if (frame._data == Allocator.RELEASED) {
                            log.debug("skip released frame {}", frame);
                            try {
                                codecEvent.codec.queueInputBuffer(codecEvent.index, 0, 0, presentationTimeUs, 0);
                            } catch (IllegalStateException e) {
                                log.error("queueInputBuffer0 error {}", e.toString());
                            }
                            return frame;
                        }

                        try {
                            final ByteBuffer inputBuffer = codecEvent.codec.getInputBuffer(codecEvent.index);
                            final ByteBuffer inbf = frame.data();
                            // limit is the byte count to queue. The skipped 6-byte delimiter is
                            // replaced by the 6-byte constant, so only the SPS and PPS sizes are
                            // added.
                            int limit = inbf.remaining();
                            int flags = frame.iframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            // SPS changed: prepend SPS and PPS (after a leading access unit delimiter, if any)
                            if (!frame.spsBuf.equals(lastSpsBuf)) {
                                lastSpsBuf = frame.spsBuf.duplicate();
                                log.debug("new SPS");
                                String s = hexdump(firstBytes(inbf, 16));
                                log.debug("orig frame {}", s);
                                if (startsWithAccessUnitDelimiter(inbf)) {
                                    advance(inbf, 4 + 2);
                                    inputBuffer.put(AccessUnitDelimiter);
                                }
                                limit += 5 + frame.spsBuf.remaining()
                                        + 5 + frame.ppsBuf.remaining();
                                inputBuffer.put(NalUnitMarker);
                                inputBuffer.put((byte) NALUnitType.SPS.getValue());
                                inputBuffer.put(frame.spsBuf.duplicate());
                                inputBuffer.put(NalUnitMarker);
                                inputBuffer.put((byte) NALUnitType.PPS.getValue());
                                inputBuffer.put(frame.ppsBuf.duplicate());
                                s = hexdump(firstBytes(inputBuffer.duplicate().clear(), 32));
                                log.debug("decode buf {}", s);
                                flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                            }
                            // A first int other than 1 is treated as length-prefixed data and
                            // converted to start-code form while copying; data that already starts
                            // with the 4-byte start code is copied as is.
                            if (inbf.getInt(inbf.position()) != 0x01) {
                                mp4toAnnexB(inbf, inputBuffer);
                            } else {
                                inputBuffer.put(inbf);
                            }

                            // Offset 0 works because getInputBuffer returns a buffer cleared for
                            // writing, so all writes above start at position 0.
                            codecEvent.codec.queueInputBuffer(codecEvent.index,
                                    0,
                                    limit,
                                    presentationTimeUs,
                                    flags
                            );
                        } catch (IllegalStateException e) {
                            log.error("queueInputBuffer error {}", e.toString());
                        }

                        return frame;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .onErrorResumeNext(err -> {
                    log.error("codec error2 {}", err.toString());
                    return empty();
                })
                .subscribe(frame -> allocator.releaseData(frame),
                        err -> {
                            log.error("preview unhandled error {}", err.toString(), err);
                        }
                );

        Subscription s1 = codecO
                .filter(event -> onOutputBufferAvailable.equals(event.action))
                .onErrorResumeNext(err -> {
                    log.error("codec error3 {}", err.toString());
                    return empty();
                })
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        event -> {
                            try {
                                // true renders the buffer to the configured surface and gives it
                                // back to the codec; without this, the decoder stalls once its
                                // output buffers are full.
                                event.codec.releaseOutputBuffer(event.index, true);
                            } catch (IllegalStateException e) {
                                log.error("releaseOutputBuffer error {}", e.toString());
                            }
                        },
                        err -> {
                            Throwable rootCause = getRootCause(err);
                            log.error("unhandled codec error {}", rootCause.toString(), rootCause);
                        });
        // Unsubscribing the composite ends both paths; the shared codec stream is released once
        // its last subscriber leaves.
        return new CompositeSubscription(s0, s1);
    }

    /**
     * Reads without moving the position. It checks that the first int is 2 and that the low four
     * bits of the byte after it are 0x09; the buffer needs at least 5 readable bytes from its
     * position.
     */
    private static boolean startsWithAccessUnitDelimiter(ByteBuffer inbf) {
        return inbf.getInt(inbf.position()) == 2 &&
                (inbf.get(inbf.position() + 4) & 0x0f) == 0x09;
    }

    /**
     * Splits one stream into video and audio with a single upstream subscription through share().
     * Both sides are buffered without bound, so neither drops frames while interleaveAudioVideo
     * merges audio with the video stream.
     */
    public static Observable<AVFrame> interleaveAV(Observable<AVFrame> origin) {
        Observable<AVFrame> shared = origin.share();
        Observable<AVFrame> videoO = shared
                .filter(frame -> frame.isVideo())
                .onBackpressureBuffer();
        return shared
                .filter(avFrame -> avFrame.isAudio())
                .onBackpressureBuffer()
                .compose(interleaveAudioVideo(videoO));
    }
}
