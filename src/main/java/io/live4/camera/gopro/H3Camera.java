/*
 * Adapts a camera reached through a BacPac bridge to the camera interface, using a Hero3 command
 * client, a BacPac client and a Cherokee media-server client that all share one OkHttpClient.
 * Camera commands depend on a password stream that is fetched once and replayed. connect() runs
 * the bring-up steps in a fixed order. Preview frames come from the camera's HLS stream. Recorded
 * frames come from downloading the newest media file once recording has run for a second. Byte and
 * duration counters inherited from the base class are reset on each getFrames() subscription and
 * updated per frame.
 */
package io.live4.camera.gopro;

import com.github.davidmoten.rx.RetryWhen;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.vg.live.HLSPlaylist;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.AVFrameUtil;
import com.vg.live.video.H264Utils;
import com.vg.live.video.TSDemuxer;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.SimpleAllocator;
import com.vg.util.MediaSeq;
import com.vg.util.TimeUtil;

import io.live4.apiclient.internal.HttpUtils;
import io.live4.camera.ICamera;
import io.live4.camera.ICameraStatus;
import io.live4.camera.Profile;
import io.live4.camera.VideoResolution;
import io.live4.network.RxHttp;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import okio.ByteString;

import org.apache.commons.lang3.tuple.Pair;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

@ParametersAreNonnullByDefault public class H3Camera extends GoproCamera {
    private static final Logger log = LoggerFactory.getLogger(H3Camera.class);
    private static final Logger previewLog = LoggerFactory.getLogger(H3Camera.class.getName() + ".preview");
    private final File cacheDir;
    private BacPac bp;
    /**
     * Replayed password stream: the first subscriber starts the BacPac request, and later
     * subscribers get the replayed value instead of issuing a new request.
     */
    private final Observable<String> pwdRx;
    private Hero3 h3;

    public H3Camera(final OkHttpClient cameraHttp, final File cacheDir) {
        this.cacheDir = cacheDir;
        this.cameraHttp = cameraHttp;

        // These setters change the client that was passed in, so any other user of the same
        // OkHttpClient also gets the 10-second limits.
        cameraHttp.setReadTimeout(10, TimeUnit.SECONDS);
        cameraHttp.setConnectTimeout(10, TimeUnit.SECONDS);
        cameraHttp.setWriteTimeout(10, TimeUnit.SECONDS);

        this.bp = new BacPac(cameraHttp);

        // A failure is logged and retried every 5 seconds, with no retry limit set here, so
        // connect() and preview wait until the bridge answers.
        pwdRx = bp.getPassword()
            .retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).action(duration -> {
                log.warn("bacpac not connected {} retry in {}msec", duration.throwable().toString(), duration.durationMs());
            }).build())
            .replay()
            .autoConnect();

        this.h3 = new Hero3(pwdRx, cameraHttp);

        this.cherokee = new Cherokee(cameraHttp);

        // The base class reads this field, so status polling is owned by the Hero3 client.
        sharedStatusUpdates = h3.getSharedStatusUpdates();



    }

    @Override
    public Observable<Hero3Status> getStatus() {
        return h3.getStatus();
    }

    @Override
    public Observable<ICamera> connect() {
        /**
         * connect flow:
         * - BacPac ok
         * - first camera status
         * - set time
         * - cherokee ok
         */

        return pwdRx.doOnNext(pwd -> {
            log.debug("BacPac ok: {}", pwd);
        }).concatMap(pwd -> {
            return bp.getStatus();
        }).doOnNext(status -> {
            log.debug("BacPacStatus: {}", status);
        }).concatMap(status -> getSharedStatusUpdates().take(1)).concatMap(status -> {
            long now = System.currentTimeMillis();
            // The formatted string is only logged; setTime receives the raw epoch milliseconds.
            final String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now));
            log.trace("setTime {}", timeString);
            return h3.setTime(now);
        }).concatMap(bs -> cherokee.getDCIM()).map(s->this);
    }

    @Override
    public Observable<Hero3Status> stopRecord() {
        return h3.stopRecord();
    }

    @Override
    public Observable<Hero3Status> startRecord() {
        return h3.startRecord();
    }

    @Override
    public Observable<List<VideoResolution>> getResolutions() {
        // No resolutions are offered; the stream completes at once without items.
        return Observable.empty();
    }

    @Override
    @Nonnull public Observable<AVFrame> getPreviewFrames(Allocator allocator) {
        // A failed previewON request is retried every second with no limit set, so frames start
        // only after the camera accepts it.
        Observable<byte[]> enablePreviewRetry = enablePreview()
            .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).action(duration ->
                    log.error("retry previewON in {} msec because {}", duration.durationMs(), duration.throwable().toString())
            ).build());

        final String previewUrl = "http://" + BacPacUrls.cameraAddress + ":8080/live/amba.m3u8";
        // If the downloader falls behind, refreshed playlists are dropped and logged rather than
        // buffered.
        Observable<? extends Pair<?, ? extends HLSPlaylist>> playlists = HLSDownloader
            .hls(previewUrl, cameraHttp, HLSDownloader.highRes)
            .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).action(duration ->
                    log.error("retry HLS in {} msec because {}", duration.durationMs(), duration.throwable().toString())
            ).build())
            .onBackpressureDrop(pair -> log.debug("hls preview drop {}", pair));

        HttpUrl hlsBase = HttpUrl.parse(previewUrl);

        // Each playlist becomes a list of chunk URLs, resolved against the playlist URL and
        // numbered from its media sequence. For example, sequence 40 with three chunks gives 40,
        // 41 and 42.
        Observable<AVFrame> tsFrames = TSDemuxer.demuxFrames(playlists.concatMapIterable(pair -> {
            HLSPlaylist pl = pair.getValue();
            AtomicInteger seq = new AtomicInteger(pl.getMediaSequence());
            return StreamSupport.stream(pl.getMediaList())
                .map(chunk -> {
                    return MediaSeq.mediaSeq(seq.getAndIncrement(), hlsBase.resolve(chunk.url));
                })
                .collect(Collectors.toList());
        }).scan((seq, seq1) -> {
            if (seq.mseq <= seq1.mseq) return seq1;
            return seq;
        })
            .distinctUntilChanged(seq -> seq.mseq)
            .concatMap(seq -> RxHttp
                .requestBytesPooled(cameraHttp, io.live4.apiclient.internal.HttpUtils.GET((HttpUrl) seq.value), previewLog)
                .onErrorResumeNext(e -> {
                    log.error("cant download HLS ts {}", e.toString());
                    return Observable.empty();
                })
            )
            .map(buf -> allocator.copy(buf, 0, buf.length))
            , allocator)
            .doOnNext(frame -> previewLog.trace("preview frame {}", frame))
            .filter(frame -> {
                if (frame.isVideo()) return true;
                allocator.releaseData(frame);
                return false;
            });

        // On unsubscribe, the previewOFF subscription is stored under "disablePreview" so a later
        // enablePreview() can cancel it.
        return enablePreviewRetry.concatMap(bs -> tsFrames)
            .doOnUnsubscribe(() -> {
                log.debug("previewFrames unsubscribe");
                putSub("disablePreview", disablePreview().onErrorResumeNext(Observable.empty())
                    .subscribe(bs -> log.debug("previewOFF ok")));
            });
    }

    @Nonnull private Observable<byte[]> enablePreview() {
        return pwdRx
            .concatMap(pwd -> RxHttp.requestBytesPooled(cameraHttp, io.live4.apiclient.internal.HttpUtils.GET(Hero3Urls.previewUrl(pwd, true)), previewLog))
            .doOnSubscribe(() -> {
                // Cancels a previewOFF still in flight from an earlier session, so it cannot
                // switch off the preview being started.
                getSub("disablePreview").unsubscribe();
            });
    }

    @Nonnull private Observable<byte[]> disablePreview() {
        return pwdRx
            .concatMap(pwd -> RxHttp.requestBytesPooled(cameraHttp, io.live4.apiclient.internal.HttpUtils.GET(Hero3Urls.previewUrl(pwd, false)), previewLog));
    }

    @Override
    @Nonnull public Observable<AVFrame> getFrames(Allocator allocator) {
        // Every video frame gets the fixed SPS/PPS of this profile. The same read-only buffers are
        // shared by all frames, and they are parsed through duplicate() so their positions stay at
        // zero.
        final Profile profile = Hero3.profile_LRV_320x240_30();
        final ByteBuffer pps = ByteBuffer.wrap(ByteString.decodeHex(profile.ppsHex).toByteArray()).asReadOnlyBuffer();
        final ByteBuffer sps = ByteBuffer.wrap(ByteString.decodeHex(profile.spsHex).toByteArray()).asReadOnlyBuffer();

        final SeqParameterSet spsParsed = H264Utils.readSps(sps.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);
        final PictureParameterSet ppsParsed = H264Utils.readPps(pps.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);

        // The frame rate is split into a timescale and a per-frame duration. A rate of 30000/1001
        // gives timescale 30000 and duration 1001 per frame.
        int timescale = profile.fps.getNum();
        int duration = profile.fps.getDen();

        ADTSHeader adtsHeader = ADTSHeader.parseCodecPrivate(ByteBuffer.wrap(GoproParser.stereo48khz));

        // Waits for the first status that shows recording with at least one second elapsed, then
        // downloads the newest media file once.
        Observable<ByteBuffer> mp4s = getSharedStatusUpdates()
            .filter(status -> status.isRecording() && status.getSeconds() >= 1)
            .take(1) // first status event
            .concatMap(status -> getLatestMediaFileUrl())
            .concatMap(latest -> download(cacheDir, Cherokee.mediaServerBaseUrl.resolve(latest), allocator))
            .doOnNext(buf -> log.debug("downloaded {}", buf.remaining()));

        // ptsFromDuration receives frames after the map below has set their timescale and
        // duration.
        Observable<AVFrame> result = AVFrameUtil.ptsFromDuration(GoproParser.parseFrames(mp4s, allocator)
            .filter(frame -> {
                final boolean media = frame.isAudio() || frame.isVideo();
                if (!media) {
                    log.debug("release unknown frame {}", frame.dataSize);
                    allocator.releaseData(frame);
                }
                return media;
            })
            .map(frame -> {
                if (frame.isVideo()) {
                    frame.timescale = timescale;
                    frame.duration = duration;
                    frame.pps = ppsParsed;
                    frame.ppsBuf = pps;
                    frame.sps = spsParsed;
                    frame.spsBuf = sps;
                } else if (frame.isAudio()) {
                    frame.timescale = profile.audioSampleRate;
                    // Each AAC frame counts as 1024 samples. At a 48000 Hz sample rate this is
                    // about 21.3 ms per frame.
                    frame.duration = 1024;
                    frame.adtsHeader = adtsHeader;
                }
                return frame;
            })
            .doOnNext(frame -> {
                // Converts to microseconds for the counters. Duration 1 at timescale 30 is about
                // 33333 µs.
                long durationUsec = TimeUtil.convertTimescale(frame.duration, frame.timescale, 1000_000);
                final int sz = frame.dataSize;
                if (frame.isAudio()) {
                    seenAudioUsec.addAndGet(durationUsec);
                    seenAudioBytes.addAndGet(sz);
                } else if (frame.isVideo()) {
                    seenVideoUsec.addAndGet(durationUsec);
                    seenVideoBytes.addAndGet(sz);
                }
            }));
        // The first status without recording ends the frame stream through takeUntil.
        final Observable<? extends ICameraStatus> recordingOff = getSharedStatusUpdates()
            .filter(status -> !status.isRecording()).take(1)
            .doOnNext(status -> {
                log.debug("not recording. more frames not needed.");
            });
        return result.takeUntil(recordingOff)
            .doOnSubscribe(() -> {
                seenAudioBytes.set(0L);
                seenAudioUsec.set(0L);
                seenVideoBytes.set(0L);
                seenVideoUsec.set(0L);
            });
    }

}
