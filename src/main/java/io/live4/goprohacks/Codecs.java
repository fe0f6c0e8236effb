package io.live4.goprohacks;

import com.vg.android.CodecEvent;
import com.vg.android.RxCodec;
import com.vg.live.video.AVFrame;
import com.vg.util.TimeUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public class Codecs {
    private static final Logger log = LoggerFactory.getLogger(Codecs.class);

    /**
     * Copies length-prefixed (MP4) NAL units from src to dst, each 4-byte length replaced by a
     * 00 00 00 01 start code, so the size is unchanged. Both buffers advance, as with put.
     */
    public static void mp4toAnnexB(ByteBuffer src, ByteBuffer dst) {
        while (src.hasRemaining()) {
            int nalSize = src.getInt();
            ByteBuffer nal = src.duplicate();
            ((Buffer) nal).limit(nal.position() + nalSize);
            dst.putInt(1);
            dst.put(nal);
            ((Buffer) src).position(nal.position());
        }
    }

    /** Codec events paced in real time by their presentation time. */
    public static Observable<CodecEvent> realtimeCE(Observable<CodecEvent> events, String name) {
        return realtime(events, e -> e.bufferInfo.presentationTimeUs, name);
    }

    /** Frames paced in real time by their pts. */
    public static Observable<AVFrame> realtimeAV(Observable<AVFrame> frames, String name) {
        return realtime(frames, f -> TimeUtil.convertTimescale(f.pts, f.timescale, RxCodec.MICROSEC_TV), name);
    }

    /**
     * Holds each item until as much wall-clock time has passed since the first item as media time
     * separates the two, e.g. an item 40_000 us after the first goes out 40 ms after it. Late
     * items go out at once; order is kept.
     */
    private static <T> Observable<T> realtime(Observable<T> items, Func1<T, Long> usec, String name) {
        return Observable.defer(() -> {
            // wall-clock and media time of the first item, in microseconds
            final long[] start = {-1, 0};
            return items.concatMap(item -> Observable.defer(() -> {
                long now = System.nanoTime() / 1000;
                long mediaTime = usec.call(item);
                if (start[0] < 0) {
                    start[0] = now;
                    start[1] = mediaTime;
                }
                long waitUs = (mediaTime - start[1]) - (now - start[0]);
                if (log.isTraceEnabled()) {
                    log.trace("{} wait {} us", name, waitUs);
                }
                return waitUs > 0 ? Observable.just(item).delay(waitUs, TimeUnit.MICROSECONDS) : Observable.just(item);
            }));
        });
    }
}
