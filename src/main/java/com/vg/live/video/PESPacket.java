package com.vg.live.video;

import java.nio.ByteBuffer;

/**
 * A PES packet (ISO/IEC 13818-1 2.4.3.6): its header fields and, once read, its elementary stream
 * payload.
 */
public class PESPacket {
	public int streamId;
	/** Presentation and decode time in 90 kHz units, -1 when the header has none. */
	public long pts = -1;
	public long dts = -1;
	public long duration;
	/**
	 * PES_packet_length from the header: the bytes after the 6-byte start, 0 when unbounded (video).
	 * Once the payload is set it is the payload's size.
	 */
	public int payloadSize;
	public int payloadOffset;
	public ByteBuffer _payload;
	public long streamOffset;
	public int streamSize;

	/** The elementary stream payload as a new view. */
	public ByteBuffer payload() {
		return _payload.duplicate();
	}

	/** 0x000001 followed by a PES stream_id (0xBC and up). */
	public static boolean psMarker(int startCode) {
		return (startCode >>> 8) == 1 && (startCode & 0xff) >= 0xbc;
	}

	public static boolean isAudio(int streamId) {
		return streamId >= 0xc0 && streamId <= 0xdf;
	}

	public static boolean isVideo(int streamId) {
		return streamId >= 0xe0 && streamId <= 0xef;
	}

	/**
	 * Position of the first PES start from buf's position on, or buf's limit when there is none.
	 */
	public static int nextPsMarkerPosition(ByteBuffer buf) {
		final int limit = buf.limit();
		for (int i = buf.position(); i + 4 <= limit; i++) {
			if (psMarker(buf.getInt(i))) {
				return i;
			}
		}
		return limit;
	}

	/**
	 * Reads the PES header at buf's position and leaves buf at the start of the payload. Returns
	 * null, without moving, when no PES start code is there.
	 */
	public static PESPacket readPESHeader(ByteBuffer buf, long streamOffset) {
		if (buf.remaining() < 4 || !psMarker(buf.getInt(buf.position()))) {
			return null;
		}
		PESPacket pes = new PESPacket();
		pes.streamOffset = streamOffset;
		pes.streamId = buf.getInt() & 0xff;
		pes.payloadSize = buf.getShort() & 0xffff;
		if (hasOptionalHeader(pes.streamId)) {
			buf.get(); // '10', scrambling, priority, alignment, copyright, original
			int flags = buf.get() & 0xff;
			int headerDataLength = buf.get() & 0xff;
			int headerDataEnd = buf.position() + headerDataLength;
			int ptsDtsFlags = flags >> 6;
			if ((ptsDtsFlags & 2) != 0) {
				pes.pts = readTimestamp(buf);
				if (ptsDtsFlags == 3) {
					pes.dts = readTimestamp(buf);
				}
			}
			buf.position(headerDataEnd);
		}
		return pes;
	}

	// program_stream_map, padding, private_stream_2, ECM, EMM, directory, DSMCC, H.222.1 type E
	private static boolean hasOptionalHeader(int streamId) {
		return streamId != 0xbc && streamId != 0xbe && streamId != 0xbf && streamId != 0xf0 && streamId != 0xf1
				&& streamId != 0xff && streamId != 0xf2 && streamId != 0xf8;
	}

	// 33-bit time in 5 bytes, marker bits between its 3-, 15- and 15-bit parts
	private static long readTimestamp(ByteBuffer buf) {
		long b0 = buf.get() & 0xff;
		long b12 = buf.getShort() & 0xffff;
		long b34 = buf.getShort() & 0xffff;
		return ((b0 >> 1) & 0x07) << 30 | (b12 >> 1) << 15 | (b34 >> 1);
	}
}
