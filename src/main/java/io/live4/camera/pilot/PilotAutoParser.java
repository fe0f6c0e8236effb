/*
 * Cuts a stream of arbitrary byte chunks into whole frames by sliding each byte into a 64-bit
 * window (val) and testing it for a frame header: a 4-byte big-endian size followed by a two-byte
 * video type, an MP4-style box type, or an ADTS sync word. Each scanner is a concatMap with a
 * stateful Func1, so state survives from chunk to chunk. A frame larger than the rest of its chunk
 * stays in pending, and the next chunk fills it before any scanning. Finished buffers collect in
 * outputQueue and are emitted at the end of the chunk that completed them. frameType and
 * isKnownBufferType classify the resulting buffers by the bytes at offset 4.
 */
package io.live4.camera.pilot;

import com.vg.live.video.ADTSHeader;
import com.vg.live.worker.Allocator;
import com.vg.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public class PilotAutoParser {
    final static Logger log = LoggerFactory.getLogger(PilotAutoParser.class);
    final static int MAX_FRAME_SIZE = 512 * 1024;
    final static int AUDIO_CHUNK_SIZE = 64000;

    final static int IFRAME_MAGIC = 0x6588;
    final static int PFRAME_MAGIC = 0x4188;
    final static int ADTS_MAGIC = 0xfff1;

    static public int fourccToInt(String fourcc)
    {
        byte[] value = fourcc.getBytes();
        // Packs the first four bytes big-endian, so "moov" becomes 0x6D6F6F76, the same value a
        // box type has when read as an int from the window.
        return value[3] | value[2] << 8 | value[1] << 16 | value[0] << 24;
    }

    final static int FREE = fourccToInt("free");
    final static int WIDE = fourccToInt("wide");
    final static int FREA = fourccToInt("frea");
    final static int MDAT = fourccToInt("mdat");
    final static int FTYP = fourccToInt("ftyp");

    final static int TRAK = fourccToInt("trak");
    final static int UDTA = fourccToInt("udta");
    final static int MOOV = fourccToInt("moov");

    /**
     * Here the window's last two bytes are the type and the four bytes before them are the size.
     * The emitted buffer is the size field plus size bytes, so a size of 4096 gives a 4100-byte
     * buffer.
     */
    static Observable<ByteBuffer> findH264(Observable<ByteBuffer> in, final Allocator allocator) {
        return in.concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
            // Starting with all ones makes magic read as -1, so nothing can match until six real
            // bytes have been shifted in.
            long val = -1;
            ByteBuffer pending = null;

            List<ByteBuffer> outputQueue = new ArrayList<>();

            @Override
            public Observable<ByteBuffer> call(ByteBuffer buf) {
                ByteBuffer b = buf.duplicate();

                // The start of a chunk must first finish the open frame, or its payload bytes
                // would be scanned for headers.
                if (pending != null && pending.hasRemaining()) {
                    putBuf(pending, b);
                }

                if (pending != null && !pending.hasRemaining()) {
                    ByteBuffer dup = pending.flip();
                    pending = null;
                    outputQueue.add(dup);
                }


                while(b.hasRemaining()) {
                    byte c = b.get();
                    // Only the window sees this byte; bytes that match no header are dropped.
                    val = (val << 8) | c & 0xff;

                    final int magic = (int) ((val >> 16) & 0xffffffffL);
                    final int vtype = (int) (val & 0xffffL);

                    // Only positive sizes below 512 KiB count, which keeps -1 and huge stray
                    // values out.
                    if (magic > 0 && magic < MAX_FRAME_SIZE) {
                        // The mask keeps the whole first type byte and only bits 0x88 of the
                        // second, so 0x65 0x8C still matches IFRAME_MAGIC.
                        if ((vtype & 0xff88) == PFRAME_MAGIC || (vtype & 0xff88) == IFRAME_MAGIC) {
                            pending = allocator.acquire(magic + 4);
                            pending.putInt(magic);
                            pending.putShort((short) vtype);

                            // putBuf advances b past the copied payload, so scanning resumes after
                            // the frame, or b is used up if the frame goes on into the next chunk.
                            putBuf(pending, b);

                            if (!pending.hasRemaining()) {
                                ByteBuffer dup = pending.flip();
                                pending = null;
                                outputQueue.add(dup);
                            }

                        }
                    }
                }

                if (!outputQueue.isEmpty()) {
                    // A fresh list is swapped in so the emitted list is not changed by later
                    // calls.
                    List<ByteBuffer> q = outputQueue;
                    outputQueue = new ArrayList<>();
                    return Observable.from(q);
                }

                return Observable.empty();
            }
        });
    }

    /** The buffers of parseAndReleaseBufs without their types (frameType tells them apart). */
    public static Observable<ByteBuffer> parseBufs(Observable<ByteBuffer> in, final Allocator allocator) {
        return parseAndReleaseBufs(in, allocator).map(f -> f.buffer);
    }

    /**
     * This window is read two bytes later than findH264's. The size is the top four bytes, the
     * type the next two, and a box fourcc the last four, so video and box headers are tested on
     * the same full 8 bytes.
     */
    static Observable<FrameByteBuffer> parseAndReleaseBufs(Observable<ByteBuffer> in, final Allocator allocator) {
        return in.concatMap(new Func1<ByteBuffer, Observable<FrameByteBuffer>>() {
            long val = -1;
            ByteBuffer pending = null;
            String pendingType = null;

            List<FrameByteBuffer> outputQueue = new ArrayList<>();

            // Holds bytes that matched no header. Its last 7 entries are also the top bytes of
            // val, so they are never emitted twice.
            byte[] unknownBytes = new byte[10000];
            int unknownCount = 0;

            // Audio is cut only after a video frame, and an ftyp box clears this again.
            boolean videoFrameMet = false;

            // Counts free boxes in a row. Once three have been split out, later free headers are
            // treated as unknown data until some other match resets the count.
            int consecutiveFree = 0;

            @Override
            public Observable<FrameByteBuffer> call(ByteBuffer buf) {
                ByteBuffer b = buf.duplicate();

                if (pending != null && pending.hasRemaining()) {
                    putBuf(pending, b);
                }

                if (pending != null && !pending.hasRemaining()) {
                    flushPending();
                }

                while(b.hasRemaining()) {
                    byte c = b.get();
                    val = (val << 8) | c & 0xff;

                    int magic = (int) ((val >> 32) & 0xffffffffL);
                    final int vtype = (int) ((val >> 16) & 0xffffL);
                    int fourcc = (int) (val & 0xffffffffL);

                    // video
                    if (magic > 0 && magic < MAX_FRAME_SIZE) {
                        if ((vtype & 0xff88) == PFRAME_MAGIC || (vtype & 0xff88) == IFRAME_MAGIC) {
                            log.trace("{} {}", (vtype & 0xff88) == PFRAME_MAGIC ? "P" : "I", magic);
                            flushUnknown();
                            pendingType = "V";
                            newParsed(b, magic);
                            videoFrameMet = true;
                            val = -1;
                            consecutiveFree = 0;
                            continue;
                        }
                    }

                    // mp4
                    if (magic > 0 && magic < MAX_FRAME_SIZE) {
                        if (MOOV == fourcc || UDTA == fourcc || TRAK == fourcc || FREA == fourcc || FTYP == fourcc
                          ||
                           (FREE == fourcc && ++consecutiveFree < 4)
                        ) {
                            log.trace("{} {}", Utils.intToFourcc(fourcc), magic);
                            flushUnknown();

                            // A frea box always takes 262120 bytes, whatever its size field says.
                            if (FREA == fourcc)
                                magic = 262120;

                            pendingType = "F";
                            // A box size counts its own 8-byte header, so magic - 4 plus
                            // newParsed's 4 gives a buffer of exactly magic bytes.
                            newParsed(b, magic - 4);
                            val = -1;

                            if (FTYP == fourcc)
                                videoFrameMet = false;

                            if (FREE != fourcc)
                                consecutiveFree = 0;
                            continue;
                        }
                    }


                    // audio
                    if (unknownCount - 7  > 42 && videoFrameMet) {
                        log.trace("audio {}", AUDIO_CHUNK_SIZE);
                        pendingType = "A";
                        newParsedAudio(b);
                        val = -1;
                        consecutiveFree = 0;
                        continue;
                    }

                    if (unknownCount >= unknownBytes.length) {
                        spillUnknown();
                    }
                    unknownBytes[unknownCount++] = c;
                }

                // Every byte of buf has been copied into pending, unknownBytes or val by now, so
                // the chunk can go back to the allocator.
                allocator.release(buf);

                if (!outputQueue.isEmpty()) {
                    List<FrameByteBuffer> q = outputQueue;
                    outputQueue = new ArrayList<>();
                    return Observable.from(q);
                }
                return Observable.empty();
            }

            private void newParsed(ByteBuffer b, int size) {
                // The 8 header bytes in val are written first and count toward size + 4. For video
                // that is the 4-byte length plus size payload bytes.
                pending = allocator.acquire(size + 4);
                pending.putLong(val);

                putBuf(pending, b);

                if (!pending.hasRemaining()) {
                    flushPending();
                }
            }

            private void newParsedAudio(ByteBuffer b) {
                // A fixed 64000-byte chunk: with 50 unknown bytes it holds 43 from unknownBytes, 8
                // from val, and then 63949 from the stream.
                pending = allocator.acquire(AUDIO_CHUNK_SIZE);
                // the last 7 unknown bytes are already held in val
                pending.put(unknownBytes, 0, unknownCount - 7);
                // The bytes are moved into the audio chunk here, so flushUnknown must not emit
                // them again.
                unknownCount = 0;
                pending.putLong(val);

                putBuf(pending, b);

                if (!pending.hasRemaining()) {
                    flushPending();
                }
            }

            private void flushPending() {
                ByteBuffer dup = pending.flip();
                outputQueue.add(new FrameByteBuffer(pendingType, dup));
                pending = null;
                pendingType = null;
            }

            // Called when the 10000-byte array is full: 9993 bytes go out as an "F" buffer and the
            // 7 overlapping val move to the front.
            private void spillUnknown() {
                // keep the last 7 bytes, they are still held in val
                ByteBuffer dup = allocator.copy(unknownBytes, 0, unknownCount - 7);
                outputQueue.add(new FrameByteBuffer("F", dup));
                System.arraycopy(unknownBytes, unknownCount - 7, unknownBytes, 0, 7);
                unknownCount = 7;
            }

            // Emits the unknown bytes before the header that follows them, leaving out the 7 bytes
            // that belong to that header's window.
            private void flushUnknown() {
                if (unknownCount > 7) {
                    log.trace("unknown {}", unknownCount - 7);
                    ByteBuffer dup = allocator.copy(unknownBytes, 0, unknownCount - 7);
                    outputQueue.add(new FrameByteBuffer("F", dup));
                }
                unknownCount = 0;
            }

        });
    }

	/**
	 * The sync word must fill the top two bytes of the 8-byte window. ADTSHeader.read then parses
	 * all 8 bytes, and a non-null header starts a frame of getSize() bytes that begins with them.
	 * Buffers here come from the heap, not from an allocator.
	 */
	public static Observable<ByteBuffer> findADTS(Observable<ByteBuffer> in) {
		return in.concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
            long val = -1;
            ByteBuffer pending = null;

            List<ByteBuffer> outputQueue = new ArrayList<>();

			ByteBuffer tmp = ByteBuffer.allocate(8);

            @Override
            public Observable<ByteBuffer> call(ByteBuffer buf) {
                ByteBuffer b = buf.duplicate();

                if (pending != null && pending.hasRemaining()) {
                    putBuf(pending, b);
                }

                if (pending != null && !pending.hasRemaining()) {
                    ByteBuffer dup = pending.flip();
                    pending = null;
                    outputQueue.add(dup);
                }

                while(b.hasRemaining()) {
                    byte c = b.get();
                    val = (val << 8) | c & 0xff;

                    int vtype = (int) ((val >> 48) & 0xffffL);
                    if ((vtype) == ADTS_MAGIC) {
						// An absolute put leaves tmp's position alone, and clear() then sets the
						// position to 0 and the limit to 8 for the read.
						tmp.putLong(0, val);
						tmp.clear();
						ADTSHeader h = ADTSHeader.read(tmp);
						if (h != null) {
							newParsed(b, h.getSize());
						}
					}
                }

                if (!outputQueue.isEmpty()) {
                    List<ByteBuffer> q = outputQueue;
                    outputQueue = new ArrayList<>();
                    return Observable.from(q);
                }
                return Observable.empty();
            }


            private void newParsed(ByteBuffer b, int size) {
                pending = ByteBuffer.allocate(size);
                pending.putLong(val);

				putBuf(pending, b);

                if (!pending.hasRemaining()) {
                    ByteBuffer dup = pending.flip();
                    pending = null;
                    outputQueue.add(dup);
                }
            }
        });
	}

    /**
     * Offset 4 skips the size field that each buffer from the parsers starts with. Buffers shorter
     * than 8 bytes, or whose bytes match no header, count as audio.
     */
    public static String frameType(ByteBuffer buf) {
        if (buf.remaining() >= 8) {
            int short0 = buf.getShort(buf.position() + 4) & 0xffff;
            int fourcc = buf.getInt(buf.position() + 4);
            if ( (short0 & 0xff88) == PFRAME_MAGIC || (short0 & 0xff88) == IFRAME_MAGIC) {
                return "V";
            }
            if ( (MOOV == fourcc || UDTA == fourcc || TRAK == fourcc
                   || FREE == fourcc || FTYP == fourcc || FREA == fourcc || MDAT == fourcc || WIDE == fourcc) ) {
                return "F";
            }
        }
        return "A";
    }

    /**
     * Matches the same video types as frameType but only the free, ftyp, frea and mdat box types.
     */
    static boolean isKnownBufferType(ByteBuffer buf) {
        if (buf.remaining() >= 8) {
            int short0 = buf.getShort(buf.position() + 4) & 0xffff;
            int fourcc = buf.getInt(buf.position() + 4);
            if ( (short0 & 0xff88) == PFRAME_MAGIC || (short0 & 0xff88) == IFRAME_MAGIC
                 || (FREE == fourcc || FTYP == fourcc || FREA == fourcc || MDAT == fourcc) ) {
                return true;
            }

        }

        return false;
    }

    /**
     * Copies as much as dst has room for and never overflows it. With 100 bytes free in dst and
     * 250 left in src, 100 are copied and src moves on by 100. Limiting a duplicate leaves src's
     * own limit unchanged.
     */
    static ByteBuffer putBuf(ByteBuffer dst, ByteBuffer src) {
        int l = Math.min(src.remaining(), dst.remaining());

        ByteBuffer dup = src.duplicate();
        dup.limit(src.position() + l);
        dst.put(dup);

        src.position(src.position() + l);
        return dst;
    }

}
