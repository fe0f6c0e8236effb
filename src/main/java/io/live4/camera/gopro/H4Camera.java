/*
 * Adapts a camera driven by HTTP JSON requests on port 8080 to the camera interface, and receives
 * preview video over UDP. The camera's control description is fetched once, cached, and paired
 * with each status response so status can be decoded. A shared loop polls that status once a
 * second for connect(), getFrames() and the base class. Preview binds local UDP port 8554, sends
 * keep-alive packets and restarts the camera preview every 20 seconds. Recording frames come from
 * the newest media file, downloaded once recording has run for a second. Starting a recording
 * first resets the stream encoder.
 */
package io.live4.camera.gopro;

import com.github.davidmoten.rx.RetryWhen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.vg.live.udp.RxUdp;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.AVFrameUtil;
import com.vg.live.video.TSDemuxer;
import com.vg.live.worker.Allocator;
import com.vg.util.Pool;
import com.vg.util.TimeUtil;

import io.live4.apiclient.internal.HttpUtils;
import io.live4.apiclient.internal.RxRequests;
import io.live4.camera.ICamera;
import io.live4.camera.ICameraStatus;
import io.live4.camera.Profile;
import io.live4.camera.VideoResolution;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class H4Camera extends GoproCamera {
    private static final Logger log = LoggerFactory.getLogger(H4Camera.class);
    private final Gson gson = new GsonBuilder().create();
    /**
     * Receive buffers of 4096 bytes are reused by the UDP reader, and each packet goes back to the
     * pool once its payload has been copied.
     */
    private final Pool<DatagramPacket> packetPool = Pool.createPool(()->new DatagramPacket(new byte[4096], 4096));
    private final Observable<GpControlJs> getGpControl;
    private final Observable<Hero4Status> getStatusRx;
    private DatagramSocket udp = null;
    /**
     * A fixed keep-alive message is sent to the camera's preview port every 2.2 seconds while
     * preview runs.
     */
    private static final byte[] keepAliveData = "_GPHD_:0:0:2:0.000000\n".getBytes();
    private File cacheDir;

    public H4Camera(final OkHttpClient cameraHttp, final File cacheDir) {
        this.cameraHttp = cameraHttp;
        this.cacheDir = cacheDir;

        cameraHttp.setReadTimeout(10, TimeUnit.SECONDS);
        cameraHttp.setConnectTimeout(10, TimeUnit.SECONDS);
        cameraHttp.setWriteTimeout(10, TimeUnit.SECONDS);

        // The control description is retried every second until it arrives, then cached. The
        // request is made only on first subscription, and later subscribers get the parsed result.
        getGpControl = requestString(HttpUtils.GET("http://" + BacPacUrls.cameraAddress + ":8080/gp/gpControl"))
            .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).build())
            .doOnNext(json -> log.debug("gpc json: {}", json))
            .map(json -> GpControlJs.fromJson(gson, json))
            .doOnNext(js -> log.debug("gpc: {}", js))
            .cache();

        // Each subscription sends a fresh status request and zips it with the cached control
        // description, which the status parser needs.
        getStatusRx = requestString(HttpUtils.GET("http://" + BacPacUrls.cameraAddress + ":8080/gp/gpControl/status"))
            .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).build())
            .zipWith(getGpControl, (statusJson, gpc) -> Hero4Status.statusFromJson(gson, statusJson, gpc));
        // repeatWhen resubscribes one second after each status completes, which makes a polling
        // loop. Failures restart the loop after 5 seconds. Unchanged statuses are dropped, and
        // share() runs one loop for all subscribers.
        sharedStatusUpdates = getStatus()
            .repeatWhen(ot -> ot.delay(1, TimeUnit.SECONDS))
            .retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build())
            .distinctUntilChanged()
            .share();

        try {
            // With a 5-second timeout, a receive on this socket throws instead of blocking forever
            // when no packets come.
            udp = new DatagramSocket(8554);
            udp.setSoTimeout(5000);
        } catch (SocketException e) {
            // without the udp socket only the preview is unavailable
            log.error("unhandled udp socket error {}", e.toString(), e);
        }

    }

    @Override
    public void disconnect() {
        super.disconnect();
        // the preview port is freed for the camera made next, e.g. on reconnect
        if (udp != null) udp.close();
    }

    /**
     * Each request also gets a 5-second overall limit, and each subscription or retry is
     * trace-logged.
     */
    private Observable<String> requestString(Request request) {
        return RxRequests.requestString(cameraHttp, request)
            .timeout(5, TimeUnit.SECONDS)
            .doOnSubscribe(() -> log.trace("{} {}", request.method(), request.urlString()));
    }

    @Override
    @Nonnull public Observable<? extends ICameraStatus> getStatus() {
        return getStatusRx;
    }

    @Override
    public Observable<ICamera> connect() {
        // Wake-on-LAN runs on the io scheduler. Then come the control description, setting the
        // camera clock, the first polled status and the DCIM listing, each after the previous one
        // emits.
        return Observable
            .fromCallable(() -> WakeOnLan.sendWakeOnLan(BacPacUrls.CameraInetAddress))
            .subscribeOn(Schedulers.io())
            .concatMap(b -> getGpControl)
            .concatMap(js -> requestString(HttpUtils.GET(Hero4Urls.setTime(System.currentTimeMillis()))))
            .concatMap(s -> getSharedStatusUpdates().take(1))
            .concatMap(status -> {
                return cherokee.getDCIM();
            })
            .map(s->this);
    }

    Observable<Boolean> resetEncoder() {
        /** applies stream bitrate and window size, then toggles the video format and restores it. */
        return getGpControl
            .zipWith(getStatus(), (js, status) -> Pair.of(js, (Hero4Status) status))
            .concatMap(pair -> {
                GpControlJs gpc = pair.getKey();
                Hero4Status status = pair.getValue();
                // Refuses while recording, so startRecord() fails on a camera that is already
                // recording.
                if (status.isRecording()) {
                    return Observable.error(new IllegalStateException("wont reset encoder while recording"));
                }
                int streamResizeOption = gpc.getStreamWindowSizeSetting().getOptionByDisplayName("480").value;
                final Request setBitrate = HttpUtils.GET(gpc.getSetStreamBitRateUrl(2_000_000));
                final Request setWindowSize = HttpUtils.GET(gpc.getSetStreamWindowSizeUrl(streamResizeOption));

                int originalVF = status.getVideoFormat();
                // Picks a different format and then restores the original. Format 0 flips to 1,
                // and any other value flips to 0; for example, 2 goes to 0 and back to 2.
                int val = originalVF == 0 ? 1 : 0;
                final Request setVF1 = HttpUtils.GET(gpc.getSetVideoFormatUrl(val));
                final Request setVF2 = HttpUtils.GET(gpc.getSetVideoFormatUrl(originalVF));

                // concat sends these requests strictly in order. Only the format switches retry,
                // up to 5 times, 500 ms apart.
                Observable<String> res = Observable.concat(
                    requestString(setBitrate),
                    requestString(setWindowSize),
                    requestString(setVF1).retryWhen(RetryWhen.delay(500, TimeUnit.MILLISECONDS).maxRetries(5).build()),
                    requestString(setVF2).retryWhen(RetryWhen.delay(500, TimeUnit.MILLISECONDS).maxRetries(5).build())
                );
                return res;
            })
            .last()
            .map(s -> true);
    }

    @Override
    @Nonnull public Observable<? extends ICameraStatus> stopRecord() {
        // The shutter request is followed by a fresh status request, so the caller sees the state
        // after stopping.
        return requestString(HttpUtils.GET("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/shutter?p=00"))
            .doOnNext(s -> log.debug("stopRecord {}", s))
            .concatMap(s -> getStatus());
    }

    @Override
    @Nonnull public Observable<? extends ICameraStatus> startRecord() {
        // Shutter-on is sent only after resetEncoder() emits, so any reset error stops the start.
        return resetEncoder().concatMap(b ->
            requestString(HttpUtils.GET("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/shutter?p=01"))
                .doOnNext(s -> log.debug("startRecord {}", s))
                .concatMap(s -> getStatus()));
    }

    @Override
    public Observable<List<VideoResolution>> getResolutions() {
        return Observable.empty();
    }

    @Override
    @Nonnull public Observable<AVFrame> getPreviewFrames(Allocator allocator) {
        Observable<DatagramSocket> udpSrc = Observable.just(udp);

        // Sends one keep-alive packet, logs and swallows send errors, and repeats 2.2 seconds
        // after each send on the io scheduler. share() lets the gate below and the merge use one
        // loop.
        Observable<DatagramPacket> keepAlive = udpSrc.concatMap(s -> {
            return Observable.fromCallable(() -> {
                DatagramPacket packet = new DatagramPacket(keepAliveData, keepAliveData.length, BacPacUrls.CameraInetAddress, BacPacUrls.previewPort);
                log.trace("send keepAlivePacket {}", packet);
                s.send(packet);
                return packet;
            }).doOnError(e -> {
                log.error("udp keepAlive error {} {}", e.toString(), e);
            }).onErrorResumeNext(Observable.empty())
              .repeatWhen(ot -> ot.delay(2200, TimeUnit.MILLISECONDS))
              .subscribeOn(Schedulers.io());
        }).share();

        // After each restart completes, the next one is subscribed 20 seconds later.
        Observable<String> enablePreview = enablePreview().repeatWhen(ot -> ot.delay(20, TimeUnit.SECONDS));

        // The first keep-alive goes out before the preview restart, and UDP packets are read only
        // after the camera answers.
        Observable<ByteBuffer> tsFrames = keepAlive.take(1)
                .concatMap(kap -> enablePreview())
                .concatMap(j -> RxUdp.udpPackets(udpSrc, packetPool::acquire))
                .mergeWith(keepAlive.ignoreElements()) // keeps the shared keepAlive subscribed while packets are read
                .map(packet -> {
                    // The payload is copied into allocator memory before the packet goes back to
                    // the pool, since a reused packet's buffer gets overwritten.
                    ByteBuffer buf = allocator.copy(G4Packet.tsPayload(ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength())));
                    packetPool.release(packet);
                    return buf;
                });


        Observable<AVFrame> videoAudioFrames = TSDemuxer.demuxFrames(tsFrames, allocator)
                .filter(frame -> {
                    // Only video frames pass; others are released here because nothing downstream
                    // sees them.
                    if (frame.isVideo()) return true;
                    allocator.releaseData(frame);
                    return false;
                });


        // The periodic restart starts 20 seconds in on a new thread and emits no frames, only
        // keeping the camera preview running.
        return videoAudioFrames.mergeWith(
                enablePreview.subscribeOn(Schedulers.newThread())
                .delaySubscription(20, TimeUnit.SECONDS)
                .ignoreElements().cast(AVFrame.class)
        ).doOnUnsubscribe(() -> {
            log.debug("previewFrames unsubscribe");
            putSub("disablePreview", disablePreview().onErrorResumeNext(Observable.empty())
                    .subscribe(s -> log.debug("previewOFF ok")));
        });

    }

    @Nonnull private Observable<String> enablePreview() {
        return getGpControl.concatMap(gpc -> {
            return requestString(HttpUtils.GET(Hero4Urls.getRestartPreviewUrl(gpc)));
        }).doOnNext(s -> log.debug("restart preview {}", s))
            .doOnSubscribe(() -> {
                // Cancels a pending stop from an earlier session so it cannot end the preview
                // being restarted.
                getSub("disablePreview").unsubscribe();
            });
    }

    @Nonnull private Observable<String> disablePreview() {
        return getGpControl.concatMap(gpc -> requestString(HttpUtils.GET(Hero4Urls.getStopPreviewUrl(gpc))))
            .doOnNext(s -> log.debug("stop preview {}", s));
    }

    @Override
    @Nonnull public Observable<AVFrame> getFrames(Allocator allocator) {
        // Video frames are timed at a fixed 30 fps profile, with its numerator as timescale and
        // its denominator as per-frame duration.
        int timescale = Profile._30fps.getNum();
        int duration = Profile._30fps.getDen();

        ADTSHeader adtsHeader = ADTSHeader.parseCodecPrivate(ByteBuffer.wrap(GoproParser.stereo48khz));

        // Waits for the first status that shows recording with at least one second elapsed, then
        // downloads the newest media file once.
        Observable<ByteBuffer> mp4s = getSharedStatusUpdates()
            .filter(status -> status.isRecording() && status.getSeconds() >= 1)
            .take(1) // first status event
            .concatMap(status -> getLatestMediaFileUrl())
            .concatMap(latest -> download(cacheDir, Cherokee.mediaServerBaseUrl.resolve(latest), allocator))
            .doOnNext(buf -> log.debug("downloaded {}", buf.remaining()));

        Observable<AVFrame> result = AVFrameUtil.ptsFromDuration(GoproParser.parseFrames(mp4s, allocator).doOnNext(frame -> {
            // Counted before the map below rewrites timing, so these values come from the parser.
            // A timescale of 0 counts as zero duration and avoids a division by zero.
            long durationUsec = frame.timescale > 0 ? TimeUtil.convertTimescale(frame.duration, frame.timescale, 1000_000L) : 0;
            final int sz = frame.dataSize;
            if (frame.isAudio()) {
                seenAudioUsec.addAndGet(durationUsec);
                seenAudioBytes.addAndGet(sz);
            } else if (frame.isVideo()) {
                seenVideoUsec.addAndGet(durationUsec);
                seenVideoBytes.addAndGet(sz);
            } else {
                // Bytes of frames that are neither audio nor video are added to the video byte
                // count, though those frames are dropped next.
                seenVideoBytes.addAndGet(sz);
            }
        }).filter(frame -> {
            final boolean media = frame.isAudio() || frame.isVideo();
            if (!media) {
                allocator.releaseData(frame);
            }
            return media;
        }).map(frame -> {
            if (frame.isVideo()) {
                frame.timescale = timescale;
                frame.duration = duration;
            } else if (frame.isAudio()) {
                // Audio is timed from the ADTS sample rate at 1024 samples per frame. At 48000 Hz,
                // one frame is about 21.3 ms.
                frame.timescale = adtsHeader.getSampleRate();
                frame.duration = 1024;
                frame.adtsHeader = adtsHeader;
            }
            return frame;
        }));
        final Observable<? extends ICameraStatus> recordingOff = getSharedStatusUpdates().filter(status -> !status.isRecording()).take(1)
            .doOnNext(status -> {
                log.debug("not recording. more frames not needed.");
            });
        // The counters are reset on each subscription, so they cover only the current frame
        // session.
        return result.takeUntil(recordingOff).doOnSubscribe(() -> {
            seenAudioBytes.set(0L);
            seenAudioUsec.set(0L);
            seenVideoBytes.set(0L);
            seenVideoUsec.set(0L);
        });
    }


}
