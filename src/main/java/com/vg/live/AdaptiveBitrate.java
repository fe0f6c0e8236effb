/*
 * Turns streams of sent and received byte counts into new bitrate targets. Both methods sum each
 * stream over sliding windows, zip the sums into a sent-to-received ratio, drop zero ratios, and
 * scale the most recent bitrate by that ratio. The RTMP variant adds an estimate of still-pending
 * bytes to the received side. A ratio that arrives before the bitrate stream has emitted anything
 * produces no output.
 */
package com.vg.live;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func2;

public class AdaptiveBitrate {
    private static final Logger log = LoggerFactory.getLogger(AdaptiveBitrate.class);

    public static Observable<Integer> bitrateChanges(Observable<Integer> bitrate, Observable<Long> sentBytes, Observable<Long> recievedBytes) {
        // Five-second windows advanced each second; a pair with an empty window is dropped after
        // the zip, so both sides stay on the same second and rec is never zero below.
        Observable<Long> recRate = recievedBytes
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop();

        Observable<Long> sentRate = sentBytes
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop();

        return Observable.zip(recRate, sentRate, (rec, sent) -> {
            if (rec <= 0 || sent <= 0)
                return 0.0;
            double rate = (double) sent / rec;
            log.debug("{}/{} {}%", FileUtils.byteCountToDisplaySize(sent), FileUtils.byteCountToDisplaySize(rec), (int) (rate * 100));
            return rate;
        }).filter(r -> r != 0.0).withLatestFrom(bitrate, (r, br) -> {
            int val = br;
            if (r > 0.99)
                val = br * 110 / 100;
            else if (r < 0.95)
                val = (int) (br * Math.min(0.9, Math.max(0.42, r)));
            return val;
        });
    }

    public static Observable<Integer> bitrateChangesRtmp(Observable<Integer> kbitrate, Observable<Long> sentBytes, Observable<Long> recievedBytes) {
        Observable<Long> recRate = recievedBytes
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop();

        Observable<Long> sentRate = sentBytes
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop();

        Observable<Long> recievedBytesTotal = recievedBytes.scan(0L, (total, b) -> total + b);

        // The running sent total is paired with the running received total. The error field
        // persists across calls within one bitrateChangesRtmp call, so a deficit shifts the
        // baseline for later values. For example, sent 100 and rec 80 give diff -20, set error to
        // 20 and return 0; then sent 150 and rec 160 give 30. The result is sampled on each
        // received window.
        Observable<Long> pending = sentBytes.scan(0L, (total, b) -> total + b)
                .withLatestFrom(recievedBytesTotal, new Func2<Long, Long, Long>() {
                    private long error = 0l;

                    @Override
                    public Long call(Long sent, Long rec) {
                        long diff = rec + error - sent;
                        log.trace("pending {} {}", rec - sent, error);
                        if (diff >= 0)
                            return diff;
                        error = sent - rec;
                        return 0L;
                    }
                })
                .sample(recRate);


        return Observable.zip(recRate, sentRate, pending, (rec, sent, p) -> {
            if (rec <= 0 || sent <= 0)
                return 0.0;
            // Adding pending bytes to the denominator lowers the ratio while received bytes lag
            // behind.
            double rate = (double) sent / (rec + p);
            log.debug("up/(rec+pending) {} / ({} + {}) {}% ", FileUtils.byteCountToDisplaySize(sent), FileUtils.byteCountToDisplaySize(rec), FileUtils.byteCountToDisplaySize(p), (int) (rate * 100));
            return rate;
        })
                .filter(r -> r != 0.0)
                .withLatestFrom(kbitrate, (rate, br) -> {
                    // The offset of 64000 is added before scaling, and each step is capped at plus
                    // or minus 5%. For example, br 500000 with rate 1.2 gives 564000 × 1.05 =
                    // 592200, which returns 528200.
                    int val = br + 64000;
                    if (rate >= 1)
                        val = (int) (val * Math.min(rate, 1.05));
                    else
                        val = (int) (val * Math.max(rate, 0.95));
                    return val - 64000;
                });
    }

    private static long sum(List<Long> list) {
        // A null or empty window sums to 0.
        if (list == null)
            return 0;
        long val = 0;
        for (Long value : list) {
            val += value;
        }
        return val;
    }
}
