/*
 * Turns a stream of raw byte buffers from the camera into video and audio AVFrames. A GoproParser
 * instance, one per subscription, scans the bytes one at a time. It keeps the last eight bytes in
 * val and the bytes not yet emitted in unknown, and emits Parsed chunks: H.264 NAL units tagged
 * with a type, container atoms tagged with a fourcc, or untyped leftover bytes. A chunk whose
 * length is known but is not yet full is held in pending and filled from later buffers before
 * scanning resumes. parseFrames splits each GP0301 chunk into SPS and PPS, then sends typed chunks
 * to videoFrames and all other chunks to audioFrames. Buffers are taken from the Allocator and
 * given back to it.
 */
package io.live4.camera.gopro;

import com.carrotsearch.hppc.ByteArrayList;
import com.github.davidmoten.rx.Transformers;
import com.github.davidmoten.rx.util.BackpressureStrategy;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vg.live.video.AVFrame;
import com.vg.live.video.NAL;
import com.vg.live.worker.Allocator;
import com.vg.util.Buffers;
import com.vg.util.HexDump;
import com.vg.util.Pool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.DecoderConfig;
import net.sourceforge.jaad.aac.syntax.NIOBitStream;
import net.sourceforge.jaad.aac.syntax.SyntacticElements;

import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.io.BitReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

public class GoproParser {

    private static final Logger log = LoggerFactory.getLogger(GoproParser.class);

    /**
     * Upper bound on accepted atom sizes (see isValidAtomSize) and on slice lengths in the HAS_SEI
     * state; a larger declared length is not treated as a chunk.
     */
    private static final int MAX_FRAME_SIZE = 1048576;

    /**
     * UNKNOWN scans for a delimiter or an atom header, HAS_DELIM expects an SEI next, HAS_SEI
     * expects another SEI or a slice, and HAS_SLICE lasts while a slice is being filled through
     * pending.
     */
    static final int UNKNOWN = 0;
    static final int HAS_DELIM = 1;
    static final int HAS_SEI = 2;
    static final int HAS_SLICE = 3;
    /**
     * Each fourcc is packed big-endian by bytesToInt, so it can be compared directly with the
     * newest four bytes (low) or the four before them (high) of the sliding window.
     */
    static final int FREE = fourccToInt("free");
    static final int WIDE = fourccToInt("wide");
    static final int FREA = fourccToInt("frea");
    static final int MDAT = fourccToInt("mdat");
    static final int FTYP = fourccToInt("ftyp");
    static final int RAUD = fourccToInt("RAUD");
    static final int RVPT = fourccToInt("");
    static final int GP04 = bytesToInt(new byte[]{});
    public static final int GP0301 = bytesToInt(new byte[]{});
    /**
     * Decoder-specific-info byte pairs handed to the AAC parser; audioFrames tries stereo48khz
     * first and falls back to mono32khz.
     */
    public static final byte[] stereo48khz = {0x11, (byte) 0x90};
    public static final byte[] mono32khz = {0x12, (byte) 0x88};

    /**
     * One pool of AAC syntax parsers per dsi array; byte[] keys compare by identity, so only the
     * same array instance reuses a pool, which the shared constants above guarantee.
     */
    private static final LoadingCache<byte[], Pool<SyntacticElements>> cache =
            CacheBuilder.newBuilder().
                    build(CacheLoader.from(k -> new Pool<SyntacticElements>() {
                        @Override
                        protected SyntacticElements createItem() {
                            return newAACParser(k);
                        }
                    }));
    /**
     * Sliding window: each scanned byte is shifted in at the low end, so val always holds the last
     * eight bytes seen, newest in the lowest byte.
     */
    long val = -1;
    int state = UNKNOWN;
    /**
     * Bytes scanned since the last emission; they are emitted as an untyped chunk, copied into a
     * new chunk as its header, or flushed at completion, and elementsCount is reset each time.
     */
    ByteArrayList unknown = new ByteArrayList(8);
    /**
     * Chunk whose buffer was acquired at its full declared size but is not yet filled;
     * flushPending emits it only once it has no space left.
     */
    Parsed pending = null;
    ByteBuffer tmpLong = ByteBuffer.allocate(8);
    private final Allocator alloc;

    /**
     * Chunks with a NAL type go to videoFrames; chunks with a fourcc or with no type at all
     * (leftover bytes) go to audioFrames.
     */
    public static Observable<AVFrame> parseFrames(Observable<ByteBuffer> src, Allocator allocator) {
        Observable<Parsed> parsedObservable = chunks(src, allocator).concatMap(p -> {
            if (p.fourcc != GP0301) {
                return Observable.just(p);
            }
            return parseSPSPPS(allocator, p);
        });
        return parsedObservable.groupBy(p -> p.type != null)
                .flatMap(gr -> gr.getKey() ? videoFrames(gr, allocator) : audioFrames(gr, allocator));
    }

    /**
     * Reads two length-prefixed NAL units starting 16 bytes into the chunk. Each NAL is copied
     * together with its 4-byte length. Example: spsLen 20 gives a 24-byte spsNal, align16(24) is
     * 32, and the cursor moves 36 to reach the PPS. If anything throws, or if the types are not
     * SPS and PPS, the original chunk is passed on unchanged and its data is not released.
     */
    private static Observable<Parsed> parseSPSPPS(Allocator allocator, Parsed p) {
        try {
            log.debug("\n{}", HexDump.hexdump(p.nalData));
            ByteBuffer nd = Buffers.subBuffer(p.nalData, 16);
            int spsLen = nd.getInt(nd.position());
            NALUnitType spsType = NAL.readNal(nd.get(4 + nd.position()) & 0xff);
            ByteBuffer spsNal = allocator.copy(Buffers.subBuf(nd, nd.position(), 4 + spsLen));
            Parsed sps = new Parsed();
            sps.nalData = spsNal;
            sps.type = spsType;
            log.debug("{}\n{}", spsType, HexDump.hexdump(spsNal));
            Buffers.advance(nd, align16(spsNal.remaining()) + 4);

            int ppsLen = nd.getInt(nd.position());
            NALUnitType ppsType = NAL.readNal(nd.get(4 + nd.position()) & 0xff);
            ByteBuffer ppsNal = allocator.copy(Buffers.subBuf(nd, nd.position(), 4 + ppsLen));
            Parsed pps = new Parsed();
            pps.nalData = ppsNal;
            pps.type = ppsType;
            log.debug("{}\n{}", ppsType, HexDump.hexdump(ppsNal));

            // duplicate() leaves the positions of spsNal and ppsNal untouched. The parsed sets are
            // only logged here, but a malformed set throws and falls into the catch.
            SeqParameterSet spsp = SeqParameterSet.read(spsNal.duplicate());
            PictureParameterSet ppsp = PictureParameterSet.read(ppsNal.duplicate());

            log.debug("", spsp);
            log.debug("", ppsp);
            if (NALUnitType.SPS.equals(sps.type) && NALUnitType.PPS.equals(pps.type)) {
                p.releaseData(allocator);
                return Observable.just(sps, pps);
            }
        } catch (Exception e) {
            log.error("cant parse pps/sps {}", e.toString(), e);
        }
        return Observable.just(p);
    }


    /**
     * The state machine creates a new GoproParser for each subscription, so val, unknown and
     * pending are never shared between subscribers. BUFFER queues emissions that downstream has
     * not yet requested.
     */
    public static Observable<Parsed> chunks(Observable<ByteBuffer> src, Allocator allocator) {
        return src
                .compose(Transformers.stateMachine(() -> new GoproParser(allocator),
                        GoproParser::transition,
                        GoproParser::completion,
                        BackpressureStrategy.BUFFER))
                ;
    }

    public GoproParser(Allocator alloc) {
        this.alloc = alloc;
    }

    /**
     * Fills any pending chunk from b first, then scans what is left of b. Returning this keeps the
     * same parser state for the next buffer.
     */
    GoproParser transition(ByteBuffer b, Subscriber<Parsed> subscriber) {

        Parsed pending = this.pending;
        // Bytes that belong to a known-length chunk must be copied into it rather than scanned, or
        // they could be taken for new headers.
        if (pending != null && pending.nalData.hasRemaining()) {
            Buffers.putBuf(this.pending.nalData, b);
        }

        flushPending(subscriber);
        // HAS_SLICE only lasts while the slice is pending; once it has been emitted, scanning
        // looks for the next delimiter again.
        if (state == HAS_SLICE && this.pending == null) {
            state = UNKNOWN;
        }

        while (b.hasRemaining()) {
            long val1 = this.val = this.val << 8 | b.get() & 0xffL;
            unknown.add((byte) (val1 & 0xff));
            // high holds the older four bytes of the window (an atom size, or the GP04/GP0301
            // marker), and low holds the newest four.
            int high = (int) (val1 >> 32 & 0xffffffffL);
            int low = (int) (val1 & 0xffffffff);
            switch (state) {
                case UNKNOWN:
                    //detect access unit delimiter
                if ((val1 & 0xffffffffff1fL) ==  133392) {
                    state = HAS_DELIM;
                    ByteBuffer nalData = wrapUnknown();
                    if (unknown.size() > 6) {
                        subscriber.onNext(nal(null, alloc.copy(Buffers.firstBytes(nalData, unknown.size() - 6))));
                    }
                    subscriber.onNext(nal(NALUnitType.ACC_UNIT_DELIM, alloc.copy(Buffers.lastBytes(nalData, 6))));
                    unknown.elementsCount = 0;
                }
                    // For these fourccs, high is the atom size including the 8-byte header and
                    // must fall in 8..MAX_FRAME_SIZE. MDAT is taken as an 8-byte header only, so
                    // its payload is scanned normally. GP04 has its marker in high and a size in
                    // low that excludes 16 bytes. GP0301 is a fixed 152 bytes and is taken only
                    // when the top byte of low is zero.
                    if (low == FTYP || low == WIDE || low == RAUD || low == RVPT) {
                        if (isValidAtomSize(high)) {
                            fourccBuf(b, subscriber, low, high);
                        }
                    } else if (low == MDAT) {
                        fourccBuf(b, subscriber, low, 8);
                    } else if (high == GP04) {
                        int moovAtomFourcc = high;
                        int moovAtomSize = low + 16;
                        if (isValidAtomSize(moovAtomSize)) {
                            fourccBuf(b, subscriber, moovAtomFourcc, moovAtomSize);
                        }
                    } else if (high == GP0301) {
                        int declAtomFourcc = high;
                        int declAtomSize = 152;
                        if (low >> 24 == 0) {
                            fourccBuf(b, subscriber, declAtomFourcc, declAtomSize);
                        }
                    }
                    break;
                case HAS_DELIM:
                    // Waits until six bytes follow the delimiter: bytes 1 to 4 are read as the
                    // length and byte 5 as the NAL header. Example: a length of 10 becomes a
                    // 14-byte chunk once the prefix is added. Anything other than an SEI under
                    // 1024 bytes throws, which ends the stream with an error.
                    if (unknown.size() == 6) {
                        long x = this.val;
                        int len = (int) (x >> 16 & 0xffffffffL);
                        NALUnitType nalt = NAL.readNal((int) (x >> 8 & 0xffL));
                        boolean isSEI = len > 0 && len < 1024 && NALUnitType.SEI.equals(nalt);
                        if (!isSEI)
                            throw new IllegalStateException("no SEI after ACC_UNIT_DELIM");
                        state = HAS_SEI;
                        // The chunk also keeps its own 4-byte length prefix, which is already
                        // among the six bytes in unknown.
                        len += 4;
                        nalunit(b, subscriber, nalt, len);
                    }
                    break;
                case HAS_SEI:
                    // Another SEI keeps the state at HAS_SEI, and a slice (IDR or non-IDR, under
                    // MAX_FRAME_SIZE) moves it to HAS_SLICE; any other NAL throws.
                    if (unknown.size() == 6) {
                        long x = this.val;
                        int len = (int) (x >> 16 & 0xffffffffL);
                        NALUnitType nalt = NAL.readNal((int) (x >> 8 & 0xffL));
                        boolean isSlice = len > 0 && len < MAX_FRAME_SIZE && (NALUnitType.IDR_SLICE.equals(nalt)
                                || NALUnitType.NON_IDR_SLICE.equals(nalt));
                        boolean isSEI = len > 0 && len < 1024 && NALUnitType.SEI.equals(nalt);
                        if (isSEI || isSlice) {
                            if (isSEI) {
                                state = state;
                            } else {
                                state = HAS_SEI;
                            }
                            if (isSlice) {
                                state = HAS_SLICE;
                            } else {
                                state = state;
                            }
                            len += 4;
                            nalunit(b, subscriber, nalt, len);
                            // If the whole slice fitted in this buffer, it has already been
                            // emitted, so scanning goes back to looking for a delimiter.
                            if (state == GoproParser.HAS_SLICE && this.pending == null) {
                                state = GoproParser.UNKNOWN;
                            }
                        } else {
                            throw new IllegalStateException("no SEI or SLICE after SEI");
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException("dont know what to do state: " + state + " pending: " + this.pending);
            }
        }

        // Every byte of b has been either scanned or copied into pending, so b is empty here and
        // its ownership goes back to the allocator.
        Preconditions.checkState(!b.hasRemaining(), "BUG: input buffer still has remaining %s bytes", b.remaining());
        alloc.release(b);
        return this;
    }

    /**
     * Acquires the full length up front, copies in the six header bytes already consumed, then as
     * much of b as fits. The chunk is emitted now if complete, otherwise later from transition.
     */
    private void nalunit(ByteBuffer b, Subscriber<Parsed> subscriber, NALUnitType nalt, int len) {
        pending = nal(nalt, alloc.acquire(len));
        pending.nalData.put(unknown.buffer, 0, unknown.elementsCount);
        Buffers.putBuf(pending.nalData, b);
        flushPending(subscriber);
        unknown.elementsCount = 0;
    }

    private static boolean isValidAtomSize(int atomSize) {
        return atomSize >= 8 && atomSize <= MAX_FRAME_SIZE;
    }

    private ByteBuffer wrapUnknown() {
        return ByteBuffer.wrap(unknown.buffer, 0, unknown.elementsCount);
    }

    /**
     * The atom's 8 header bytes are the last 8 in unknown, and any bytes before them are emitted
     * as an untyped chunk. atomSize counts the header, so for MDAT (size 8) the chunk is full and
     * emitted at once.
     */
    private void fourccBuf(ByteBuffer b, Subscriber<Parsed> subscriber, int atomFourCc, int atomSize) {
        pending = fourcc(atomFourCc, alloc.acquire(atomSize));
        ByteBuffer nalData = wrapUnknown();
        if (unknown.size() > 8) {
            subscriber.onNext(nal(null, alloc.copy(Buffers.firstBytes(nalData, unknown.size() - 8))));
        }
        pending.nalData.put(Buffers.lastBytes(nalData, 8));
        Buffers.putBuf(pending.nalData, b);
        flushPending(subscriber);
        unknown.elementsCount = 0;
    }

    /**
     * getBytes uses the platform charset; ASCII letters give one byte each.
     */
    public static int fourccToInt(String str) {
        return bytesToInt(str.getBytes());
    }

    public static String intToFourcc(int i) {
        if (i == 0) return "";
        else
            return new String(new byte[]{});
    }

    /**
     * Big-endian packing with the first byte most significant, e.g. "free" (66 72 65 65) becomes
     * 0x66726565.
     */
    private static int bytesToInt(byte[] bytes) {
        return bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3];
    }

    /**
     * flip turns the filled buffer into a readable one (limit at the end of the data, position at
     * 0). pending is cleared before onNext, so a re-entrant call cannot emit the chunk twice.
     */
    private void flushPending(Subscriber<Parsed> subscriber) {
        Parsed pending = this.pending;
        if (pending != null && !pending.nalData.hasRemaining()) {
            pending.nalData.flip();
            this.pending = null;
            subscriber.onNext(pending);
        }
    }

    /**
     * At end of input, any scanned but unclaimed bytes are emitted as one untyped chunk, and a
     * pending chunk is emitted only if it is already full.
     */
    boolean completion(Subscriber<Parsed> subscriber) {
        {
            if (unknown.size() > 0) {
                Parsed pending = new Parsed();
                pending.nalData = alloc.copy(wrapUnknown());
                unknown.elementsCount = 0;
                subscriber.onNext(pending);
            }
            flushPending(subscriber);

            return true;
        }
    }

    /**
     * A NAL chunk has type set, an atom chunk has fourcc set, and a leftover chunk has neither
     * (type null, fourcc 0).
     */
    public static class Parsed {
        public NALUnitType type;
        public int fourcc;
        public ByteBuffer nalData;

        public void releaseData(Allocator allocator) {
            allocator.release(nalData);
            // The RELEASED marker replaces the buffer so the released memory is not read through
            // this chunk again.
            nalData = Allocator.RELEASED;
        }
    }

    static Observable<AVFrame> videoFrames(Observable<Parsed> src, Allocator allocator) {
        // Shared holder, per subscription, for the last SPS/PPS seen, so access units that carry
        // none still get them attached.
        AVFrame frame = AVFrame.video(0, 0, false);
        // toListWhile, with the delimiter test as its predicate, forms the lists of chunks that
        // are turned into frames.
        return src.compose(Transformers.toListWhile(p -> NALUnitType.ACC_UNIT_DELIM.equals(p.type)))
                .map(list -> {
                    ByteBuffer sps = frame.spsBuf;
                    ByteBuffer pps = frame.ppsBuf;
                    SeqParameterSet spsp = frame.sps;
                    PictureParameterSet ppsp = frame.pps;
                    int totalBufSize = 0;
                    boolean isIDR = false;
                    boolean hasSlice = false;
                    for (Parsed p : list) {
                        isIDR |= NALUnitType.IDR_SLICE.equals(p.type);
                        hasSlice |= NALUnitType.IDR_SLICE.equals(p.type) || NALUnitType.NON_IDR_SLICE.equals(p.type);
                        // Offset 5 skips the 4-byte length prefix and the NAL header byte before
                        // the parameter set is parsed.
                        if (NALUnitType.SPS.equals(p.type)) {
                            sps = allocator.copy(Buffers.subBuffer(p.nalData, 5));
                            spsp = SeqParameterSet.read(sps.duplicate());
                            frame.sps = spsp;
                            frame.spsBuf = sps;
                        } else if (NALUnitType.PPS.equals(p.type)) {
                            pps = allocator.copy(Buffers.subBuffer(p.nalData, 5));
                            ppsp = PictureParameterSet.read(pps.duplicate());
                            frame.pps = ppsp;
                            frame.ppsBuf = pps;
                        } else {
                            // Only chunks other than SPS and PPS are counted, since only those are
                            // copied into the frame data below.
                            totalBufSize += p.nalData.remaining();
                        }
                    }
                    AVFrame avFrame = AVFrame.video(0, totalBufSize, isIDR);
                    // asReadOnlyBuffer gives each frame its own position and limit over the shared
                    // parameter-set buffers.
                    if (sps != null && pps != null) {
                        avFrame.sps = spsp;
                        avFrame.pps = ppsp;
                        avFrame.spsBuf = sps.asReadOnlyBuffer();
                        avFrame.ppsBuf = pps.asReadOnlyBuffer();
                    }
                    // A list without a slice leaves _data null, so the filter drops that frame;
                    // its chunks are released in either case.
                    if (hasSlice) {
                        ByteBuffer frameNalData = allocator.acquire(totalBufSize);
                        for (Parsed p : list) {
                            if (!NALUnitType.SPS.equals(p.type) && !NALUnitType.PPS.equals(p.type)) {
                                frameNalData.put(p.nalData);
                            }
                            p.releaseData(allocator);
                        }
                        frameNalData.flip();

                        avFrame._data = frameNalData;
                    } else {
                        for (Parsed p : list) {
                            p.releaseData(allocator);
                        }
                    }
                    return avFrame;
                })
                .filter(f -> f._data != null);
    }


    static Observable<AVFrame> audioFrames(Observable<Parsed> src, Allocator allocator) {
        // RAUD chunks skip an 8-byte header and GP04 chunks a 16-byte one. If the first payload
        // byte matches, AAC frames are decoded back to back until one fails. Example: 700 bytes
        // decoding as 300 and then 350 give two frames and a warning for the last 50. If nothing
        // decodes, the chunk passes on whole as a single AVFrame with its buffer kept.
        return src.concatMap(p -> {
            if (p.nalData.remaining() >= 8) {

                int atomType = p.fourcc;
                ByteBuffer nal = p.nalData.duplicate();
                if (RAUD == atomType) {
                    nal.position(nal.position() + 8);
                    nal = nal.slice();
                }
                if (GP04 == atomType) {
                    nal.position(nal.position() + 16);
                    nal = nal.slice();
                }
                int magic = nal.get(0) & 0xff;
                if (magic == 33
                        || magic == 1
                    ) {
                    int position = nal.position();
                    int limit = nal.limit();
                    List<AVFrame> avFrames = new ArrayList<>();
                    int sampleLength;
                    do {
                        nal.position(position);
                        nal.limit(limit);
                        sampleLength = parseAAC(nal, stereo48khz);
                        if (sampleLength == 0) {
                            nal.position(position);
                            nal.limit(limit);
                            sampleLength = parseAAC(nal, mono32khz);
                        }
                        if (sampleLength > 0) {
                            nal.position(position);
                            AVFrame audio = AVFrame.audio(0, sampleLength);
                            // Setting the limit to the end of this AAC frame lets slice() copy
                            // exactly sampleLength bytes, and moving position forward starts the
                            // next attempt right after it.
                            audio._data = allocator.copy(nal.limit(position += sampleLength).slice());
                            avFrames.add(audio);
                        }
                    } while (sampleLength > 0);
                    nal.limit(limit);
                    if (nal.hasRemaining()) {
                        String s = HexDump.hexdump(nal);
                        log.warn("remaining {} bytes after AAC parse {}", nal.remaining(), s);
                    }
                    if (!avFrames.isEmpty()) {
                        p.releaseData(allocator);
                        return Observable.from(avFrames);
                    }
                }
            }
            AVFrame audio = new AVFrame("", 0, p.nalData.remaining());
            audio._data = p.nalData;
            return Observable.just(audio);

        });
    }

    static Parsed nal(NALUnitType type, ByteBuffer data) {
        Parsed nal = new Parsed();
        nal.type = type;
        nal.nalData = data;
        return nal;
    }

    static Parsed fourcc(int fourcc, ByteBuffer data) {
        Parsed nal = new Parsed();
        nal.fourcc = fourcc;
        nal.nalData = data;
        return nal;
    }

    /**
     * Decodes one raw AAC frame with a parser borrowed from the pool for this dsi. The bits
     * consumed are rounded up to whole bytes, e.g. 2403 bits becomes 2408, giving 301. A decode
     * exception returns 0, which callers treat as no frame.
     */
    public static int parseAAC(ByteBuffer b, byte[] dsi) {
        Pool<SyntacticElements> pool = cache.getUnchecked(dsi);
        SyntacticElements se = pool.acquire();
        se.startNewFrame();
        NIOBitStream input = new NIOBitStream(BitReader.createBitReader(b));
        try {
            se.decode(input);
        } catch (Exception e) {
            return 0;
        }
        long pos2 = align8(input.getPosition()) >> 3;
        pool.release(se);
        return (int) pos2;
    }

    public static SyntacticElements newAACParser() {
        return newAACParser(stereo48khz);
    }

    /**
     * A bad dsi is wrapped unchecked; via cache.getUnchecked it surfaces as a Guava
     * UncheckedExecutionException.
     */
    public static SyntacticElements newAACParser(byte[] dsi) {
        try {
            DecoderConfig config = DecoderConfig.parseMP4DecoderSpecificInfo(dsi);
            return new SyntacticElements(config);
        } catch (AACException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Rounds up to a multiple of 16: 24 becomes 32, 32 stays 32, and 0 stays 0.
     */
    public static final int align16(int num) {
        return ((num - 1) & ~15) + 16;
    }

    /**
     * Rounds up to a multiple of 8: 2403 becomes 2408, and 8 stays 8.
     */
    public static final int align8(int num) {
        int t = num + 7;
        return t & ~7;
    }


}
