/*
 * Demuxes an MPEG transport stream, arriving as Rx chunks of bytes, into audio and video AVFrames.
 * Bytes are regrouped into 188-byte TS packets through a sliding ring buffer. Elementary-stream
 * packets are then collected per PID into lists that begin at a payload-start packet, and each
 * list is parsed into PES packets. PES packets are split by stream type into AAC frames cut at
 * ADTS headers and into H.264 access units with length-prefixed NALs. Buffers come from a shared
 * Allocator, and most stages release the input they consume. Other helpers split on PTS jumps and
 * check continuity counters, and all timestamps stay in 90 kHz ticks.
 */
package com.vg.live.video;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.SimpleAllocator;
import com.vg.util.RxUtil;
import com.vg.util.TimeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import java8.util.Optional;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.tuple.Pair;
import org.jcodec.codecs.h264.decode.SliceHeaderReader;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.io.BitReader;
import org.jcodec.common.io.NIOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.observables.GroupedObservable;

public class TSDemuxer {
	/**
	 * PTS, DTS and durations throughout are in these ticks per second; toMpegtsTime converts into
	 * them.
	 */
	public static final int MPEGTS_TIMESCALE = 90000;
	private static final Logger log = LoggerFactory.getLogger(TSDemuxer.class);

	/**
	 * Fixed-size byte window that keeps the last capacity bytes written; once full, each put drops
	 * the oldest byte, so the window slides one byte at a time.
	 */
	static class RingBuffer {
		private int available;
		int readPos;
		int writePos;

		int capacity;
		byte[] elements;

		private Allocator alloc;

		public RingBuffer(int capacity, Allocator alloc) {
			this.capacity = capacity;
			this.alloc = alloc;
			this.elements = new byte[capacity];
		}

		/**
		 * After writing, readPos is recomputed as writePos minus available, wrapped into range, so
		 * it always marks the oldest kept byte. Example with capacity 188 after 190 puts: writePos
		 * 2, available 188, readPos 2 - 188 + 188 = 2.
		 */
		void put(byte b) {
			elements[writePos++] = b;
			available = Math.min(++available, capacity);

			if (writePos >= capacity)
				writePos = 0;
			readPos = writePos - available;
			if (readPos < 0)
				readPos += capacity;
		}

		/**
		 * Copies the window oldest-first in up to two runs: readPos to the array end, then from
		 * index 0 for the wrapped part.
		 */
		private byte[] toByteArray() {
			byte[] dst = new byte[available];
			final int toStart = Math.min(available, capacity - readPos);
			System.arraycopy(elements, readPos, dst, 0, toStart);
			final int toEnd = available - toStart;
			if (toEnd > 0) {
				System.arraycopy(elements, 0, dst, toStart, toEnd);
			}
			return dst;
		}

		/**
		 * Same two-run copy into an allocator buffer; mark and reset put the position back at the
		 * first copied byte so the caller reads the packet from its start.
		 */
		private ByteBuffer toByteBuffer() {
			ByteBuffer dst = alloc.acquire(available);
			dst.mark();
			final int toStart = Math.min(available, capacity - readPos);
			dst.put(elements, readPos, toStart);
			final int toEnd = available - toStart;
			if (toEnd > 0) {
				dst.put(elements, 0, toEnd);
			}
			dst.reset();
			return dst;
		}

		/**
		 * Empties the window so the next packet is built from fresh bytes instead of sliding over
		 * the one just emitted.
		 */
		void reset() {
			available = 0;
			readPos = writePos = 0;
		}
	}

	/**
	 * Reassembles TS packets from arbitrary chunk boundaries and numbers them by stream offset;
	 * backpressure is handled by buffering.
	 */
	@SuppressWarnings("resource")
	public static Observable<TSPkt> tsPackets(Observable<ByteBuffer> dataObs, final Allocator alloc) {
		Observable<TSPkt> pktObs = dataObs.lift(new Observable.Operator<TSPkt, ByteBuffer>() {
			@Override
			public Subscriber<? super ByteBuffer> call(Subscriber<? super TSPkt> child) {
				return new Subscriber<ByteBuffer>(child) {
					// One window per subscriber, sized to a single TS packet.
					RingBuffer packetBytes = new RingBuffer(188, alloc);

					@Override
					public void onCompleted() {
						output(true);
						child.onCompleted();
					}

					@Override
					public void onError(Throwable e) {
						child.onError(e);
					}

					@Override
					public void onNext(ByteBuffer t) {
						int pos = t.position();
						final int limit = t.limit();
						// Reads by absolute index, so the caller's buffer position is left
						// unchanged.
						while (pos < limit) {
							final byte b = t.get(pos);
							packetBytes.put(b);
							// A full window that does not begin with the sync byte emits nothing;
							// the next put slides it one byte, so the parser resynchronizes on the
							// next 0x47.
							if (packetBytes.available == 188) {
								output(false);
							}
							++pos;
						}
					}

					private void output(boolean forceOutput) {
						// Needs the sync byte at the oldest position and at least a 4-byte header;
						// on completion forceOutput lets a shorter trailing packet through.
						if ((packetBytes.elements[packetBytes.readPos] & 0xff) == 0x47 && packetBytes.available >= 4) {
							if (forceOutput || packetBytes.available == 188) {
								ByteBuffer buf = packetBytes.toByteBuffer();
								int header0 = buf.getInt(0);
								// transport error indicator (bit 23): corrupt packet
								boolean tei = (header0 & 0x00800000) != 0;
								TSPkt p = new TSPkt();
								TSPkt.parsePacket(p, buf);
								boolean emptyPay = p.hasPayload() && p.payloadLength == 0;
								// Skipped packets leave the window unreset, so it keeps sliding
								// past their sync byte.
								if (tei || emptyPay) {
									// SKIP invalid packets
									alloc.releaseData(p);
								} else {
									packetBytes.reset();
									child.onNext(p);
								}
							}
						}
					}
				};
			}
		});

		// calc packet streamOffset
		AtomicLong offset = new AtomicLong();
		// Offsets count emitted packets times 188, so skipped bytes are not counted; the third
		// emitted packet gets 376.
		return pktObs.map(tsPkt -> {
			tsPkt.streamOffset = offset.getAndAdd(188);
			return tsPkt;
		}).onBackpressureBuffer();
	}

	/**
	 * Non-elementary PIDs are released and dropped, the rest are grouped into per-PID lists, and
	 * concatMap keeps the PES packets from each list in order.
	 */
	public static Observable<PESPacket> pesPackets(Observable<TSPkt> pktObs, Allocator alloc) {
		Observable<List<TSPkt>> pktListObs = packetLists(pktObs.filter(pkt -> {
			boolean shouldKeep = TSPkt.isElementaryStreamPID(pkt.pid);
			if (!shouldKeep)
				alloc.releaseData(pkt);
			return shouldKeep;
		})).onBackpressureBuffer();

		return pktListObs.concatMap( //
				pktList -> Observable.from(fromTsPackets(pktList, alloc)))
				.onBackpressureBuffer();
	}

	/**
	 * One frame per PES packet with a copy of its payload; the PES is released afterwards and a
	 * DTS of -1 becomes null.
	 */
	public static Observable<AVFrame> audio(Observable<PESPacket> pesObs, Allocator alloc) {
		return pesObs.map(pes -> {
			AVFrame frm = AVFrame.audio(pes.streamOffset, pes.streamSize);
			frm.timescale = MPEGTS_TIMESCALE;
			frm.dataOffset = 0;
			frm.dataSize = pes.payload().remaining();
			frm._data = alloc.copy(pes.payload());
			frm.pts = pes.pts;
			frm.dts = pes.dts == -1 ? null : Long.valueOf(pes.dts);
			frm.duration = pes.duration;
			alloc.releaseData(pes);
			return frm;
		});
	}

	public static Observable<AVFrame> frames(
			Observable<PESPacket> pesObs, Allocator alloc) {
		Observable<GroupedObservable<String, PESPacket>> grObs = pesObs.groupBy(pes -> {
			if (PESPacket.isAudio(pes.streamId))
				return AUDIO_PES;
			else if (PESPacket.isVideo(pes.streamId))
				return VIDEO_PES;
			else
				return UNKNOWN_PES;
		});
		return grObs.flatMap(chunkObs -> {
			String type = chunkObs.getKey();
			// Durations are computed inside each type group, so audio and video timestamps are
			// never paired with each other.
			Observable<PESPacket> timedPes = setPESPacketDuration(chunkObs);

			if (AUDIO_PES.equals(type)) {
				Observable<AVFrame> adtsFrames = audio(timedPes, alloc);
				Observable<AVFrame> aacFrames = adtstoasc(adtsFrames, alloc);
				return aacFrames.doOnNext(aac -> {
					if (aac.adtsHeader == null) {
						System.err.println("adtstoasc @" + aac.streamOffset + " cant parse aac header");
					}
				});
			} else if (VIDEO_PES.equals(type)) {
				Observable<AVFrame> h264Frames = video(timedPes, alloc);
				return AVFrameUtil.populateSpsPps(h264Frames);
			} else {
				System.out.println("unknown type");
				// PES packets of unknown type produce no frames.
				return Observable.empty();
			}
		}).onBackpressureBuffer();
	}

	public static final String AUDIO_PES = "audio";
	public static final String VIDEO_PES = "video";
	public static final String UNKNOWN_PES = "unknown";

	/**
	 * Pairs each packet with its successor: duration is the next timestamp minus its own, using
	 * DTS unless it is -1, else PTS, floored at 0. DTS 3000 then 6600 gives 3600. Each packet is
	 * emitted one step late, and the last arrives alone keeping the duration copied onto it from
	 * the previous pair.
	 */
	public static Observable<PESPacket> setPESPacketDuration(Observable<PESPacket> pktObs) {
		return pktObs.buffer(2, 1).map(l -> {
			if (l.size() == 2) {
				PESPacket pp1 = l.get(0);
				PESPacket pp2 = l.get(1);
				long t1 = pp1.dts != -1 ? pp1.dts : pp1.pts;
				long t2 = pp2.dts != -1 ? pp2.dts : pp2.pts;
				pp1.duration = Math.max(0, t2 - t1);
				pp2.duration = pp1.duration;
			}
			return l.get(0);
		});
	}

	/**
	 * Expands each ADTS-bearing frame into one frame per ADTS unit, keeping their order.
	 */
	public static Observable<AVFrame> adtstoasc(Observable<AVFrame> audioFrames, Allocator alloc) {
		return audioFrames.concatMap(
				audio -> {
					return Observable.from(adts2asc(audio, alloc).toArray(new AVFrame[0]));
				});
	}

	/**
	 * Each PES payload is split into NALs, each NAL is copied, and the PES is released only after
	 * the NAL stream terminates; every frame built from it gets the PES offset, size and timing.
	 */
	public static Observable<AVFrame> video(Observable<PESPacket> pesObs, Allocator alloc) {
		return pesObs
				.concatMap(pes -> {
					Observable<ByteBuffer> nals = Observable
							.from(org.jcodec.codecs.h264.H264Utils.splitFrame(pes.payload()));
					nals = nals.map(b -> alloc.copy(b)).doAfterTerminate(() -> alloc.releaseData(pes));
					Observable<AVFrame> frames = videoFrames(nals, alloc);
					// pass stream offset and timing of the PES packet to the frames
					return frames.map(f -> {
						f.streamOffset = pes.streamOffset;
						f.streamSize = pes.streamSize;
						f.pts = pes.pts;
						f.dts = pes.dts == -1 ? null : Long.valueOf(pes.dts);
						f.duration = pes.duration;
						return f;
					});
				});
	}

	/**
	 * Per PID, a new list starts where payloadStart is set; a list not led by such a packet cannot
	 * begin a PES and is filtered out.
	 */
	public static Observable<List<TSPkt>> packetLists(Observable<TSPkt> pktObs) {
		return pktObs.groupBy(pkt -> pkt.pid)
				.flatMap(pidPackets -> RxUtil.splitToLists(pidPackets, pkt -> pkt.payloadStart))
				// skip packet lists which dont start payload, must be start
				// with PES marker
				.filter(pl -> pl.get(0).payloadStart);
	}

	public static Observable<AVFrame> demuxFrames(Observable<ByteBuffer> obs) {
		return demuxFrames(obs, SimpleAllocator.DEFAULT_ALLOCATOR);
	}

	public static Observable<AVFrame> demuxFrames(
			Observable<ByteBuffer> obs, Allocator alloc) {
		Observable<TSPkt> packets = tsPackets(obs, alloc);
		Observable<PESPacket> pes = TSDemuxer.pesPackets(packets, alloc);
		return TSDemuxer.frames(pes, alloc);
	}

	public static Observable<Observable<TSPkt>> detectPtsJump(
			Observable<TSPkt> pktObs, long maxJumpMillis) {
		return detectPtsJump(pktObs, maxJumpMillis, pair -> System.out.println("PTS jump detected " + pair));
	}

	/**
	 * Starts a new inner observable wherever a PES header's PTS differs from the previous one by
	 * more than maxJumpMillis in 90 kHz ticks. lastPts is shared across all PIDs and across
	 * subscriptions. Any exception counts as no jump.
	 */
	public static Observable<Observable<TSPkt>> detectPtsJump(
			Observable<TSPkt> pktObs, long maxJumpMillis, Action1<Pair<Long, Long>> callback) {
		final MutableLong lastPts = new MutableLong(-1);
		return RxUtil.splitBy(pktObs, pkt -> {
			boolean jumped = false;
			try {
				if (pkt.payloadStart && TSPkt.isElementaryStreamPID(pkt.pid)) {
					PESPacket pesPkt = PESPacket.readPESHeader(pkt.payload(), 0);
					if (pesPkt != null && lastPts.longValue() != -1L) {
						final long oldPts = lastPts.longValue();
						final long newPts = pesPkt.pts;

						jumped = Math.abs(oldPts - newPts) > toMpegtsTime(maxJumpMillis, TimeUnit.MILLISECONDS);
						if (jumped) {
							callback.call(Pair.of(oldPts, newPts));
						}

					}
					if (pesPkt != null) {
						// Updated even after a jump, so later packets are compared against the new
						// timeline.
						lastPts.setValue(pesPkt.pts);
					}
				}
				return jumped;
			} catch (Exception e) {
				System.err.println("detectPtsJump unhandled error " + e);
				return jumped;
			}
		});
	}

	/**
	 * Groups NALs into access units split at access-unit delimiters. A unit is a key frame if it
	 * holds an IDR slice, or if its first non-IDR slice has an intra slice type. SPS and PPS come
	 * from the first such NAL in the unit.
	 */
	public static Observable<AVFrame> videoFrames(Observable<ByteBuffer> nalObs,
			Allocator alloc) {
		Observable<NAL> nals = nalObs
				.map(d -> {
					NAL n = new NAL();
					n.type = NAL.readNal(d.get(0) & 0xff);
					n.nalData = d;
					return n;
				});
		Observable<List<NAL>> accessUnits = RxUtil.splitToLists(nals, n -> n.type == NALUnitType.ACC_UNIT_DELIM);
		return accessUnits.map(nalList -> {
			Predicate<NALUnitType> keyFrame = (type) -> type == NALUnitType.IDR_SLICE;

			boolean idr = hasNalType(nalList, keyFrame);

			Optional<NAL> nonIdrSlice = StreamSupport.stream(nalList).filter(n -> n.type == NALUnitType.NON_IDR_SLICE)
					.findFirst();

			ByteBuffer spsb = null;
			SeqParameterSet sps = null;
			Optional<NAL> spsOp = StreamSupport.stream(nalList).filter(n -> n.type == NALUnitType.SPS).findFirst();
			if (spsOp.isPresent()) {
				ByteBuffer nalData = spsOp.get().nalData;
				// mark and reset keep the NAL's own position, because the whole NAL, header byte
				// included, is written into the frame data later.
				nalData.mark();
				// discard first byte
				nalData.get();
				int remaining = nalData.remaining();
				spsb = alloc.copy(nalData);
				nalData.reset();
				sps = H264Utils.readSps(spsb, alloc);
				// readSps may move spsb; restoring position and limit leaves spsBuf holding
				// exactly the bytes after the NAL header.
				spsb.position(0);
				spsb.limit(remaining);
			}

			PictureParameterSet pps = null;
			ByteBuffer ppsb = null;
			Optional<NAL> ppsOp = StreamSupport.stream(nalList).filter(n -> n.type == NALUnitType.PPS).findFirst();
			if (ppsOp.isPresent()) {
				ByteBuffer nalData = ppsOp.get().nalData;
				nalData.mark();
				// discard first byte
				nalData.get();
				int remaining = nalData.remaining();
				ppsb = alloc.copy(nalData);
				nalData.reset();
				pps = H264Utils.readPps(ppsb, alloc);
				ppsb.position(0);
				ppsb.limit(remaining);
			}

			// a non-IDR frame with an intra slice is treated as a key frame
			if (!idr && nonIdrSlice.isPresent()) {
				ByteBuffer nalData = nonIdrSlice.get().nalData;
				nalData.mark();
				// discard first byte
				nalData.get();
				// slice() gives the bit reader the bytes after the header without changing the NAL
				// buffer.
				idr = SliceHeaderReader.readPart1(BitReader.createBitReader(nalData.slice())).sliceType.isIntra();
				nalData.reset();
			}

			// frame data: each NAL prefixed with its 4-byte length
			final int dataSize = StreamSupport.stream(nalList).mapToInt(n -> n.nalData.remaining()).sum();
			// add size bytes length=4
			final int frameDataSize = dataSize + nalList.size() * 4;

			ByteBuffer dstOut = alloc.acquire(frameDataSize);
			StreamSupport.stream(nalList).forEach(n -> {
				// put advances each NAL buffer to its limit, so its data counts as consumed
				// afterwards.
				dstOut.putInt(n.nalData.remaining());
				dstOut.put(n.nalData);
			});
			if (dstOut.position() != frameDataSize) {
				System.err.println("video frame data underflow");
			}
			dstOut.flip();

			// Offset, size and timing are zero here; video() fills them in from the PES packet.
			AVFrame frm = AVFrame.video(0, 0, idr);
			frm.timescale = MPEGTS_TIMESCALE;
			frm.spsBuf = spsb;
			frm.ppsBuf = ppsb;
			frm.sps = sps;
			frm.pps = pps;
			frm.dataOffset = 0;
			frm.dataSize = frameDataSize;
			frm._data = dstOut;
			return frm;
		});
	}

	/**
	 * True if any NAL in the list has a type accepted by the predicate.
	 */
	public static boolean hasNalType(List<NAL> nalList,
			Predicate<NALUnitType> keyFrame) {
		return StreamSupport.stream(nalList).map(n -> n.type).filter(keyFrame).findFirst().isPresent();
	}

	/**
	 * Consistency checks for packet lists: offsets rise from list to list, each list has a single
	 * PID and starts a payload; a failed check throws IllegalArgumentException.
	 */
	public static Observable<List<TSPkt>> debugLists(Observable<List<TSPkt>> ll) {
		return ll.scan((l1, l2) -> {
			final long lastOff0 = l1.get(0).streamOffset;
			final long lastOff1 = l2.get(0).streamOffset;
			Preconditions.checkArgument(lastOff0 < lastOff1,
					"BUG: non ascending packet list stream offsets %s < %s", lastOff0, lastOff1);
			return l2;
		}).doOnNext(pl -> {
			Preconditions.checkArgument(1 == StreamSupport.stream(pl).mapToInt(pkt -> pkt.pid).distinct().count(),
					"BUG: different pids in packet list");
			TSPkt p0 = pl.get(0);
			Preconditions.checkArgument(p0.payloadStart, "BUG: first packet does not start payload");
		});
	}

	public static long toMpegtsTime(long time, TimeUnit tu) {
		long timeInMillis = tu.toMillis(time);
		return TimeUtil.convertTimescale(timeInMillis, 1000, MPEGTS_TIMESCALE);
	}

	/**
	 * Concatenates the payloads of one PID's packet list, releasing each TS packet, then scans for
	 * PES start codes and copies each PES payload. streamSize runs from the first packet to the
	 * end of the last, so interleaved packets of other PIDs are included: offsets 0 and 564 give
	 * 752. checkedCast throws if this exceeds an int.
	 */
	public static List<PESPacket> fromTsPackets(List<TSPkt> chunkList, Allocator alloc) {

		final int chunkListBytes = StreamSupport.stream(chunkList).mapToInt(c -> c.payloadLength).sum();
		final long chunkStreamOffset0 = chunkList.get(0).streamOffset;
		final int chunkListStreamSize = Ints.checkedCast((lastElement(chunkList).streamOffset) + 188 - chunkStreamOffset0);

		ByteBuffer bb = alloc.acquire(chunkListBytes);
		StreamSupport.stream(chunkList).forEach(ts -> {
			bb.put(ts.payload());
			alloc.releaseData(ts);
		});
		bb.flip();

		final int bytesInput = bb.limit();

		List<PESPacket> ppList = new ArrayList<>();

		PESPacket pesPkt = null;

		int x = bb.position();
		// Stops 4 bytes short of the end because getInt reads 4 bytes.
		while (x < bytesInput - 4) {
			if (pesPkt != null) {
				log.error("pesPackets @{} more than one frame per tspacket list", chunkStreamOffset0);
			}
			int startCode = bb.getInt(x);
			if (PESPacket.psMarker(startCode)) {
				try {

					pesPkt = PESPacket.readPESHeader(bb, chunkStreamOffset0);

					int next;
					// A zero length field leaves the packet unbounded, so its end is the next
					// start marker; otherwise 6 prefix bytes (start code, stream id, length) plus
					// the length. A length of 1000 at x = 0 gives next = 1006.
					if (pesPkt.payloadSize == 0) {
						next = PESPacket.nextPsMarkerPosition(bb);
					} else {
						next = x + 6 + pesPkt.payloadSize;
					}

					if (bb.limit() < next) {
						log.warn("PES packet size mismatch expected {} actual {}", next, bb.limit());
					}

					// Clamping lets slice() cover only this packet's payload.
					bb.limit(Math.min(bb.limit(), next));

					pesPkt._payload = alloc.copy(bb.slice());
					pesPkt.payloadSize = pesPkt._payload.limit();
					pesPkt.payloadOffset = pesPkt._payload.position();

					pesPkt.streamSize = chunkListStreamSize;

					ppList.add(pesPkt);

					// Moves past this packet and restores the full limit before searching for the
					// next marker.
					bb.position(bb.limit());
					bb.limit(bytesInput);

				} catch (Exception e) {
					log.error("pesPackets @{} cant parse pes packet", chunkStreamOffset0, e);
				}
				x = PESPacket.nextPsMarkerPosition(bb);
				bb.position(x);
				bb.limit(bytesInput);
			} else {
				x += 1;
			}
		}
		alloc.release(bb);
		return ppList;
	}

	/**
	 * Splits one frame holding concatenated ADTS units into raw AAC frames without their headers.
	 * The input's duration is split evenly by integer division: duration 4180 over 2 units gives
	 * 2090 each, with PTS p and p + 2090. The input frame is released once all copies are made.
	 */
	public static List<AVFrame> adts2asc(AVFrame audioFrame, Allocator alloc) {
		Preconditions.checkArgument(audioFrame.timescale > 0, "frame timescale <= 0 %s", audioFrame);

		ByteBuffer dataBuffer = audioFrame.data();
		List<AVFrame> resultList = new ArrayList<>();

		while (dataBuffer.hasRemaining()) {
			final ADTSHeader adtsHeader = ADTSHeader.read(dataBuffer);
			if (adtsHeader == null) {
				break;
			}
			// A crc_abs of 0 means the header is followed by a 2-byte CRC, which is skipped.
			NIOUtils.skip(dataBuffer, adtsHeader.crc_abs == 0 ? 2 : 0);

			final int startPos = dataBuffer.position();
			final int inputLimit = dataBuffer.limit();
			// clamp the data end on truncated adts frames
			int endPos = dataBuffer.position() + adtsHeader.getDataSize();
			if (dataBuffer.limit() < endPos) {
				log.error("adts data size mismatch expected {} actual {}", dataBuffer.limit(), endPos);
				endPos = dataBuffer.limit();
			}

			dataBuffer.limit(endPos);
			ByteBuffer dstbb = alloc.copy(dataBuffer);
			dataBuffer.position(endPos);
			dataBuffer.limit(inputLimit);

			// The stream offset is the input's offset plus the unit's position within the input
			// data.
			AVFrame aac = AVFrame.audio(audioFrame.streamOffset + startPos, dstbb.remaining());
			aac.timescale = audioFrame.timescale;
			aac.adtsHeader = adtsHeader;
			aac._data = dstbb;
			aac.dataOffset = 0;
			aac.dataSize = dstbb.limit();
			aac.pts = -1;
			aac.duration = -1;
			resultList.add(aac);
		}
		alloc.releaseData(audioFrame);
		if (!resultList.isEmpty()) {
			final long duration = audioFrame.duration / resultList.size();
			long pts = audioFrame.pts;
			for (int i = 0; i < resultList.size(); ++i) {
				AVFrame afrm = resultList.get(i);
				afrm.pts = pts;
				afrm.duration = duration;
				pts += duration;
			}
		}
		return resultList;
	}

	/**
	 * Continuity counters are 4 bits and wrap, so 15 must be followed by 0. The list must be
	 * non-empty, since the first next() would throw otherwise.
	 */
	public static boolean discontinuity(List<TSPkt> l) {
		Iterator<TSPkt> it = l.iterator();
		TSPkt last = it.next();
		while (it.hasNext()) {
			TSPkt current = it.next();
			final int expCount = (last.getContinuityCounter() + 1) & 0x0F;
			final int currentCount = (current.getContinuityCounter()) & 0x0F;
			if (expCount != currentCount) {
				log.error("Continuity check failed for pid {} expected {} got {}", current.pid, expCount, currentCount);
				return true;
			}
			last = current;
		}
		return false;
	}

	/**
	 * Per PID, a list is dropped and its packets released if the next list's first counter does
	 * not follow its last counter, if it does not start a payload, or if it has an internal gap.
	 * The last list of a PID has no successor, so only its internal checks apply.
	 */
	public static Observable<List<TSPkt>> continuousPacketLists(Observable<TSPkt> pktObs, Allocator alloc) {
		return pktObs.groupBy(pkt -> pkt.pid).flatMap(pidPackets -> { // flatMap GroupedObservable<Integer,TSPkt>
			Observable<List<TSPkt>> lists = RxUtil.splitToLists(pidPackets, pkt -> pkt.payloadStart);
			return lists
					.buffer(2, 1)
					.concatMap(pair -> {
						List<TSPkt> pl = pair.get(0);
						if (pair.size() == 2) {
							List<TSPkt> pl2 = pair.get(1);
							TSPkt lastPacket = lastElement(pl);
							TSPkt firstPacket = firstElement(pl2);

							final int expCount = (lastPacket.getContinuityCounter() + 1) & 0x0F;
							final int currentCount = (firstPacket.getContinuityCounter()) & 0x0F;
							if (expCount != currentCount) {
								int pid = pl.get(0).pid;
								log.error("Continuity check failed for pid {} expected {} got {}", pid, expCount, currentCount);
								log.error("skipped {} pkts: discontinuity detected in pid {}", pl.size(), pid);
								StreamSupport.stream(pl).forEach(pkt -> alloc.releaseData(pkt));
								return Observable.empty();
							}
						}
						return Observable.just(pl);
					})
					// skip packet lists which dont start payload, must be
					// start
					// with PES marker
					.filter(pl -> {

						if (pl.isEmpty()) {
							log.error("BUG: empty packet list");
							return false;
						}

						boolean payloadStart = pl.get(0).payloadStart;
						if (!payloadStart) {
							log.error("skipped {} pkts: no payloadStart in pid {}", pl.size(), pl.get(0).pid);
						}

						boolean discontinuity = discontinuity(pl);
						if (discontinuity) {
							log.error("skipped {} pkts: discontinuity detected in pid {}", pl.size(), pl.get(0).pid);
						}

						boolean shouldKeep = payloadStart && !discontinuity;
						if (!shouldKeep) {
							StreamSupport.stream(pl).forEach(pkt -> alloc.releaseData(pkt));
						}

						return shouldKeep;
					});
		});
	}

	/**
	 * Returns null for a null or empty array.
	 */
	public static <T> T lastElement(T[] a) {
		return (a != null && a.length > 0) ? a[a.length - 1] : null;
	}

	public static <T> T lastElement(List<T> l) {
		return (l != null && l.size() > 0) ? l.get(l.size() - 1) : null;
	}

	public static <T> T firstElement(List<T> l) {
		return (l != null && l.size() > 0) ? l.get(0) : null;
	}
}
