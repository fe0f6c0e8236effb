/*
 * Controls a networked camera over HTTP: it polls and parses its status, sends setting and info
 * commands, and turns the clip being recorded into a live stream of video and audio frames. Status
 * combines a full-status request, a separate record-time request and the cached list of video
 * modes; the constructor turns this into a shared once-per-second poll that connect and getFrames
 * wait on. getFrames waits until at least one second has been recorded, picks the newest MOV link
 * from the camera's movie listing and downloads it progressively. It parses the bytes into typed
 * buffers and splits them into H.264 video frames, which are also queued for preview, and PCM
 * audio, which is encoded to AAC. Setting and info calls each send one API request and map the
 * reply to a simple value.
 */
package io.live4.camera.pilot;

import static com.google.common.base.Preconditions.checkState;
import static com.vg.android.RxCodec.MICROSEC_TV;
import static com.vg.android.RxCodec.pcmAudioAsAAC;
import static com.vg.util.RxUtil.onBackpressureBuffer;
import static com.vg.util.TimeUtil.convertTimescale;
import static io.live4.apiclient.internal.HttpUtils.GET;
import static io.live4.camera.gopro.CameraDownloader.progressiveDownload;
import static io.live4.camera.gopro.CameraDownloader.requestRangeNotSatisfied;
import static io.live4.camera.pilot.PilotUrls.cameraUrl;
import static io.live4.camera.pilot.api.BinarySetter.AUTORECORD;
import static io.live4.camera.pilot.api.BinarySetter.DATESTAMP;
import static io.live4.camera.pilot.api.BinarySetter.FORMAT_SDCARD;
import static io.live4.camera.pilot.api.BinarySetter.HDR;
import static io.live4.camera.pilot.api.BinarySetter.MOTION_DETECTION;
import static io.live4.camera.pilot.api.BinarySetter.PARKING_MODE;
import static io.live4.camera.pilot.api.BinarySetter.RECORD_AUDIO;
import static io.live4.camera.pilot.api.BinarySetter.TV_FORMAT;
import static io.live4.camera.pilot.api.General.GET_HW_VERSION;
import static io.live4.camera.pilot.api.General.KICK_OFF_LAST_WIFI_USER;
import static io.live4.camera.pilot.api.General.RECONNECT_WIFI;
import static io.live4.camera.pilot.api.IntGetter.BATTERY_LEVEL;
import static io.live4.camera.pilot.api.IntGetter.CURRENT_RECORD_TIME;
import static io.live4.camera.pilot.api.IntGetter.FREE_PIC_NUMBER;
import static io.live4.camera.pilot.api.IntGetter.FREE_SPACE;
import static io.live4.camera.pilot.api.IntGetter.MAX_REC_TIME;
import static io.live4.camera.pilot.api.IntGetter.SDCARD_STATUS;
import static io.live4.camera.pilot.api.PilotResponseStatus.STORAGE_FULL;
import static io.live4.camera.pilot.api.Playback.GET_MOVIE_INFO;
import static io.live4.camera.pilot.api.Playback.GET_PREVIEW;
import static io.live4.camera.pilot.api.Playback.GET_THUMBNAIL;
import static io.live4.camera.pilot.api.StringSetter.PASSWORD;
import static io.live4.camera.pilot.api.StringSetter.RECORD_BITRATE;
import static io.live4.camera.pilot.api.StringSetter.SSID;
import static io.live4.camera.pilot.api.StringSetter.SYSTEM_DATE;
import static io.live4.camera.pilot.api.StringSetter.SYSTEM_TIME;
import static io.live4.network.RxHttp.GETRange;
import static io.live4.network.RxHttp.okResponseRx;
import static java.util.concurrent.Executors.newCachedThreadPool;
import static java.util.concurrent.Executors.newSingleThreadExecutor;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java8.util.stream.StreamSupport.stream;
import static org.slf4j.LoggerFactory.getLogger;
import static rx.BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST;

import android.graphics.Bitmap;

import com.github.davidmoten.rx.RetryWhen;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;
import com.vg.util.DaemonThreadFactory;
import com.vg.util.RingQueue;

import io.live4.apiclient.internal.HttpUtils;
import io.live4.camera.BaseCamera;
import io.live4.camera.ICamera;
import io.live4.camera.ICameraStatus;
import io.live4.camera.Profile;
import io.live4.camera.VideoResolution;
import io.live4.camera.pilot.Pilot.FpsRes;
import io.live4.camera.pilot.api.ApiPilot;
import io.live4.camera.pilot.api.BinarySetter;
import io.live4.camera.pilot.api.CmdStatusValue;
import io.live4.camera.pilot.api.CyclicRecord;
import io.live4.camera.pilot.api.Exposure;
import io.live4.camera.pilot.api.GSensor;
import io.live4.camera.pilot.api.General;
import io.live4.camera.pilot.api.IntGetter;
import io.live4.camera.pilot.api.Language;
import io.live4.camera.pilot.api.Mode;
import io.live4.camera.pilot.api.PhotoSize;
import io.live4.camera.pilot.api.PilotCameraException;
import io.live4.camera.pilot.api.Playback;
import io.live4.camera.pilot.api.PoweroffTimeout;
import io.live4.camera.pilot.api.VideoSize;
import io.live4.network.RxHttp;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java8.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.observables.SyncOnSubscribe;
import rx.schedulers.Schedulers;

@ParametersAreNonnullByDefault
public class PilotCamera extends BaseCamera {
	private static final Logger log = getLogger(PilotCamera.class);
	/**
	 * Child logger of the class logger, so the once-per-second status traces can be switched on or
	 * off apart from the rest.
	 */
	private static final Logger statusLog = getLogger(log.getName() + ".status");

	private static final boolean dumpDownloadedMediaToCache = false;

	/**
	 * Static and single-threaded: API requests from every instance run one at a time on one daemon
	 * thread, in subscription order.
	 */
	private static final Scheduler apiScheduler = Schedulers
			.from(newSingleThreadExecutor(DaemonThreadFactory.daemons("roviapi")));
	/**
	 * Parsing runs on this pool, so the download thread is not blocked; up to PREFETCH_BUFFERS
	 * buffers can queue between the two.
	 */
	private static final Scheduler parserScheduler = Schedulers
			.from(newCachedThreadPool(DaemonThreadFactory.daemons("FrameParse")));

	/**
	 * Group 1 is the href value of each link ending in MOV in the listing HTML, a relative URL
	 * that is later resolved against cameraUrl.
	 */
	private static final Pattern pattern = Pattern.compile("href=\"(.*.MOV)\"");
	/**
	 * Used by download as the rate-limit value while no bitrate has been measured yet.
	 */
	private static final long RetryTimeout = 1440;

	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private final File cacheDir = new File("tmp");

	/**
	 * Assigned once in the constructor; cache() shares one successful mode-list request with every
	 * subscriber, and failures are retried every second until one succeeds.
	 */
	private final Observable<List<FpsRes>> availableRes;

	private final ApiPilot api;
	private Allocator allocator;
	/**
	 * Filled by ignoreExistingFiles; getLatestMediaFileUrl skips these URLs so clips listed before
	 * that call are never chosen.
	 */
	private Set<String> ignoredFileUrls = new HashSet<>();

	/**
	 * Request size for observeOn in rawFrames, bounding how many downloaded buffers wait for the
	 * parser.
	 */
	private static final int PREFETCH_BUFFERS = 256;
	private static final int previewFramesBuffer = 30;
	/**
	 * Holds at most 30 video frames, filled by getFrames and drained by getPreviewFrames; the
	 * callback releases a frame's data through this instance's allocator.
	 */
	RingQueue<AVFrame> previewFrames = new RingQueue<AVFrame>(previewFramesBuffer,
			f -> this.allocator.releaseData(f));

	public static final long sdcardWriteChunkBytes = 512 * 1024;
	// 2.912 Mbps
	public static final long expectedBitrate = 2912000L;

	/**
	 * availableRes must be assigned before getStatus is called, because getStatus builds
	 * withLatestFrom on it. The status poll repeats one second after each completion, retries five
	 * seconds after an error, drops statuses equal to the previous one, and through
	 * replay(1).refCount keeps one poll running while anyone subscribes, handing each new
	 * subscriber the last status at once.
	 */
	public PilotCamera(OkHttpClient cameraHttp, Allocator allocator) {
		api = new ApiPilot(cameraHttp, apiScheduler);
		this.cameraHttp = cameraHttp;
		this.allocator = allocator;
		availableRes = availableFpsRes().doOnError(e -> log.error("availableFpsRes error {}", e.toString()))
				.retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).build()).cache();

		sharedStatusUpdates = getStatus().repeatWhen(o -> o.delay(1, TimeUnit.SECONDS))
				.retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build()).distinctUntilChanged().replay(1).refCount()
				.onTerminateDetach();
	}

	@Override
	@Nonnull
	public Observable<? extends ICameraStatus> getStatus() {
		// Built but not subscribed here; it is subscribed only for the record-time entry of the
		// full status.
		Observable<CmdStatusValue> currentRecordTime = api.reqOne(IntGetter.CURRENT_RECORD_TIME)
				.retryWhen(retryStatus());
		// The full status emits one entry per setting; concatMap keeps their order while the
		// record-time entry is swapped. withLatestFrom drops the gathered list if availableRes has
		// not emitted yet, so such a poll yields no status.
		return api.reqOne(General.FULL_STATUS).retryWhen(retryStatus()) //
				// replace the current record time entry with the value from a separate request
				.concatMap(stat -> {
					if (CURRENT_RECORD_TIME.getCmd().equals(stat.cmd) && stat.status.equals("1")) {
						return currentRecordTime
								.map(recordTime -> new CmdStatusValue(recordTime.cmd, "1", recordTime.value));
					} else {
						return Observable.just(stat);
					}
				}) //
				.toList() //
				.concatMapIterable(x -> x) //
				.toList() //
				.doOnNext(l -> statusLog.trace("status list {}", l)) //
				.withLatestFrom(availableRes, (l, fpsResList) -> PilotStatus.statusFromCSV(fpsResList, l)) //
				.doOnNext(pilotStatus -> statusLog.trace("status {}", pilotStatus));
	}

	/**
	 * Each request is retried at most twice, 100 ms apart, with a log line per retry; after that
	 * the error reaches the constructor's five-second retry or the caller.
	 */
	private Func1<Observable<? extends Throwable>, Observable<?>> retryStatus() {
		return RetryWhen.delay(100, MILLISECONDS).maxRetries(2)//
				.action(n -> log.error("retry in {} msec because {}", n.durationMs(), n.throwable().toString()))//
				.build();
	}

	@Override
	public Observable<ICamera> connect() {
		// Emits this instance only after the mode list has loaded and one status has arrived.
		return availableRes
				.concatMap(o -> getSharedStatusUpdates().take(1))
				.map(o -> this);
	}

	@Nonnull
	private Observable<List<FpsRes>> availableFpsRes() {
		// Runs on apiScheduler like the other API calls; Pilot.parseAvailableFpsRes turns the XML
		// into entries with index, name, resolution and frame rate, each logged at debug level.
		return RxHttp
				.requestXML(cameraHttp, HttpUtils.GET(cameraUrl.resolve(General.GET_VIDEO_MODE_LIST.uri())), log)
				.subscribeOn(apiScheduler).map(Pilot::parseAvailableFpsRes).doOnNext(l -> stream(l)
						.forEach(r -> log.debug("{} {} {}x{}@{}", r.index, r.name, r.resolution.width,
								r.resolution.height, r.frameRate)));
	}

	@Override
	@Nonnull
	public Observable<? extends ICameraStatus> stopRecord() {
		// A fresh status follows the command, so the caller sees the updated recording state.
		return api.reqOne(BinarySetter.RECORD, false).concatMap(o -> getStatus());
	}

	@Override
	@Nonnull
	public Observable<? extends ICameraStatus> startRecord() {
		// Free space below 10 * 1024 * 1024 = 10,485,760, in the unit FREE_SPACE reports, fails
		// with STORAGE_FULL and the record command is never sent; for example, 5,000,000 errors
		// out and 20,000,000 goes on to start recording.
		return getFreeSpace().concatMap(x -> {
			if (x < 10 * 1024 * 1024) {
				return Observable.error(new PilotCameraException(STORAGE_FULL.getStatus()));
			} else {
				return Observable.just(true);
			}
		}).concatMap(o -> api.reqOne(BinarySetter.RECORD, true)).concatMap(o -> getStatus());
	}

	@Override
	public Observable<List<VideoResolution>> getResolutions() {
		// Keeps the camera's list order, one resolution per mode.
		return availableRes
				.map(list -> stream(list).map(PilotStatus::res).collect(Collectors.toList()));
	}

	@Override
	public Observable<? extends ICameraStatus> setResolution(VideoResolution newRes) {
		// Only resolution is compared, so when several modes share it the first listed wins; with
		// no match index 0 is used. The index then selects the VideoSize constant by ordinal.
		return availableRes
				.map(x -> {
					return stream(x).filter(fpsRes -> PilotStatus.res(fpsRes).equals(newRes)).mapToInt(r->r.index)
							.findFirst().orElse(0);
				})
				.concatMap(index -> setVideoSize(VideoSize.values()[index])) //
				.concatMap(o -> {
					return getStatus();
				});
	}

	@Override
	@Nonnull
	public Observable<String> getLatestMediaFileUrl() {
		// Picks the greatest remaining name in lexical order; with A.MOV and B.MOV listed and
		// A.MOV ignored, B.MOV is returned. An empty result throws IllegalStateException inside
		// map, and retry(1) fetches the listing once more before the error reaches the caller.
		return listMovs(cameraHttp).map(html -> {
			Matcher matcher = pattern.matcher(html);
			List<String> found = new ArrayList<>();

			while (matcher.find()) {
				String url = matcher.group(1);
				if (!ignoredFileUrls.contains(url)) {
					found.add(url);
				}
			}

			checkState(!found.isEmpty(), "camera recording but no new url");
			Collections.sort(found);
			return found.get(found.size() - 1);
		}).doOnError(e -> log.error("getLatestMediaFileUrl error {}", e.toString()))
				.retry(1);
	}

	/**
	 * Calling this before recording starts makes getLatestMediaFileUrl return only clips that
	 * appear afterwards.
	 */
	public Observable<Boolean> ignoreExistingFiles() {
		return getMediaUrlsList().doOnNext(ignoredFileUrls::addAll).map(o -> true);
	}

	private Observable<String> listMovs(OkHttpClient http) {
		// Runs on the io scheduler rather than apiScheduler, so listing does not queue behind API
		// commands.
		Request request = GET(cameraUrl.resolve("/CARDV/MOVIE"));
		return RxHttp.requestString(http, request) //
				.subscribeOn(Schedulers.io()).doOnSubscribe(() -> log.trace("request {}", request))
				.doOnNext(html -> log.trace("ok {}", request));
	}

	public Observable<List<String>> getMediaUrlsList() {
		// Same matching as getLatestMediaFileUrl but unfiltered; no links gives an empty list, not
		// an error.
		return listMovs(cameraHttp).map(allHtml -> {
			Matcher matcher = pattern.matcher(allHtml);
			List<String> found = new ArrayList<>();

			while (matcher.find()) {
				String url = matcher.group(1);
				found.add(url);
			}

			Collections.sort(found);
			return found;
		});
	}

	@Override
	@Nonnull
	public Observable<AVFrame> getPreviewFrames(Allocator allocator) {
		// The generator runs on a dedicated new thread each time downstream requests items; when
		// the ring is empty it emits nothing and is called again. Downstream overflow beyond 30
		// frames drops the oldest frame and releases it through the allocator passed in, not the
		// instance one.
		return Observable.create(SyncOnSubscribe.<AVFrame> createStateless(observer -> {
			AVFrame next = previewFrames.poll();
			if (next != null) {
				observer.onNext(next);
			}
		})).subscribeOn(Schedulers.newThread())
				.compose(onBackpressureBuffer(previewFramesBuffer, f -> {
					log.debug("drop preview frame {}", f);
					allocator.releaseData(f);
				} , ON_OVERFLOW_DROP_OLDEST));
	}

	Observable<AVFrame> rawFrames(File cacheDir, HttpUrl mediaFileUrl, Profile profile) {
		// Counts bytes downloaded but not yet taken by the parser thread: added before observeOn,
		// subtracted after it.
		AtomicLong prebufferedBytes = new AtomicLong();
		// Emits no items. It only logs the prebuffer size once a second while it is merged into
		// the download, and ends with the download.
		Observable<Long> prebufferLog = Observable.interval(1, SECONDS)
				.doOnNext(s -> log.debug("prebuffered {}/{} kB",
						prebufferedBytes.get() / 1024,
						2048))
				.ignoreElements();
		// parseAndReleaseBufs yields typed buffers; share() gives groupBy a single upstream
		// subscription. Video buffers become H.264 frames using the profile's SPS, PPS and frame
		// rate.
		return PilotAutoParser.parseAndReleaseBufs(
				download(cacheDir, mediaFileUrl, allocator)
						.doOnNext(v -> prebufferedBytes.addAndGet(v.remaining()))
						.observeOn(parserScheduler, PREFETCH_BUFFERS)
						.doOnNext(v -> prebufferedBytes.addAndGet(-v.remaining()))
						.publish(bufs -> bufs.mergeWith(prebufferLog.takeUntil(bufs.ignoreElements()).cast(ByteBuffer.class))),
				allocator) //
				.share() //
				.groupBy(buf -> buf.type) //
				.flatMap(group -> {
					String frameType = group.getKey();
					log.debug("frameType {}", frameType);
					if ("V".equals(frameType)) {
						return PilotAutoFrames.h264frames(group.map(b -> b.buffer), profile.ppsHex, profile.spsHex,
								profile.fps);
					} else if ("A".equals(frameType)) {
						return pcmAudioFrames(group.map(b -> b.buffer).filter(b -> {
							// A buffer whose size is not a multiple of audioSampleRate is released
							// and dropped; with a rate of 8000, 16000 bytes pass and 12000 bytes
							// are dropped.
							if (b.remaining() % profile.audioSampleRate != 0) {
								log.warn("weird audio buffer size {}", b.remaining());
								allocator.release(b);
								return false;
							} else
								return true;
						}), profile);
					} else {
						// Buffers of any other type are released and nothing is emitted; cast only
						// fits the flatMap type.
						return group.doOnNext(b -> allocator.release(b.buffer)).ignoreElements()
								.cast(AVFrame.class);
					}
				}) //
				// calculate incoming bitrate
				.doOnNext(frame -> {
					// Every emitted frame updates the counters behind getBitrate, which download
					// reads for its rate limit.
					updateIncomingBitrate(frame);
				});
	}

	@Override
	@Nonnull
	public Observable<AVFrame> getFrames(Allocator allocator) {

		// cache() lets the URL lookup, profiles and the audio branch all share this one status, so
		// they agree on the resolution and frame rate in use.
		Observable<? extends ICameraStatus> recording = getSharedStatusUpdates()
				.filter(ICameraStatus::isRecording)
				.filter(s -> s.getSeconds() >= 1) // at least 1 sec recorded
				.take(1) //
				.doOnNext(s -> log.debug("recording ok")).cache().take(1) //
		;

		// Pilot.profile maps resolution and frame rate to the codec parameters, frame rate and
		// audio format used in parsing.
		Observable<Profile> profiles = recording //
				.doOnNext(
						s -> log.debug("fpsres {}@{}", s.getVideoResolution(), s.getFPS())) //
				.map(s -> Pilot.profile(s.getVideoResolution(), s.getFPS()));

		// Both inputs emit one item, so zip produces exactly one rawFrames stream, resolved
		// against cameraUrl.
		return Observable //
				.zip(recording.concatMap(v -> getLatestMediaFileUrl())
						.map(u -> cameraUrl.resolve(u)), //
						profiles,
						(mediaFileUrl, profile) -> rawFrames(cacheDir, mediaFileUrl, profile)) //
				.flatMap(v -> v) //
				// frame stream downloaded. now split by frame type
				.groupBy(frame -> frame.type) //
				.flatMap(group -> {
					String frameType = group.getKey();
					if ("V".equals(frameType)) {
						// Video frames pass on unchanged; each is also offered through retain() to
						// the preview ring drained by getPreviewFrames.
						return group.doOnNext(frame -> previewFrames.offer(frame.retain()));
					} else if ("A".equals(frameType)) {
						// Reuses the cached profile, so no second status wait happens before PCM
						// audio is encoded to AAC.
						return profiles.concatMap(
								profile -> pcmAudioAsAAC(group, profile.audioSampleRate, profile.audioChannels, allocator));
					} else {
						// Data of other frame types is released and nothing is emitted.
						return group.doOnNext(frame -> allocator.releaseData(frame)).ignoreElements();
					}
				});
	}

	/**
	 * Durations are converted from each frame's timescale to microseconds; an audio frame of 1024
	 * ticks at timescale 48000 adds about 21,333 us.
	 */
	private void updateIncomingBitrate(AVFrame frame) {
		if (frame.isVideo()) {
			seenVideoUsec.addAndGet(convertTimescale(frame.duration, frame.timescale, MICROSEC_TV));
			seenVideoBytes.addAndGet(frame.dataSize);
		} else if (frame.isAudio()) {
			seenAudioUsec.addAndGet(convertTimescale(frame.duration, frame.timescale, MICROSEC_TV));
			seenAudioBytes.addAndGet(frame.dataSize);
		} else {
			// other frames are counted as video bytes
			seenVideoBytes.addAndGet(frame.dataSize);
		}
	}

	@Nonnull
	private Observable<AVFrame> pcmAudioFrames(Observable<ByteBuffer> split, Profile profile) {
		// The seed is a sentinel compared by identity, and skip(1) drops its emission. Each pts
		// starts where the previous frame ended, in samples: 4096 bytes of stereo give duration
		// 4096 / 2 / 2 = 1024, so the next frame gets pts 1024.
		final AVFrame startingFrame = new AVFrame("A", 0, 0);
		return split.scan(startingFrame, (last, audioBuffer) -> {
			AVFrame frame = new AVFrame("A", 0, audioBuffer.remaining());
			if (last != startingFrame) {
				frame.pts = last.pts + last.duration;
			} else {
				frame.pts = 0;
			}
			frame.duration = audioBuffer.remaining() / 2 / profile.audioChannels;
			frame.timescale = profile.audioSampleRate;
			frame._data = audioBuffer;
			return frame;
		}).skip(1);
	}

	@SuppressWarnings("unused")
	@Nonnull
	protected Observable<ByteBuffer> download(final File cacheDir,
			final HttpUrl mediaFileUrl, Allocator allocator) {

		// The cache file name is taken from the URL, with the current millisecond time appended
		// when a file of that name already exists.
		AtomicInteger bytesRead = new AtomicInteger();

		String filename = FilenameUtils.getName(mediaFileUrl.toString());
		File file = new File(cacheDir, filename);
		if (file.exists()) {
			file = new File(cacheDir, filename + "-" + System.currentTimeMillis());
		}

		// Emits one value after one second: 4194304000 divided by the summed audio and video
		// bitrate, passed to progressiveDownload. With a total equal to expectedBitrate,
		// 2,912,000, integer division gives 1440, the same as RetryTimeout.
		Observable<Long> limitRate = Observable.timer(1, SECONDS).map(s -> {
			Pair<Long, Long> bitrate = getBitrate();
			long totalBitrate = bitrate.getKey() + bitrate.getValue();
			if (totalBitrate != 0) {
				return 4194304000L / totalBitrate;
			} else {
				return RetryTimeout;
			}
		});

		return progressiveDownload(cameraHttp, mediaFileUrl, allocator, limitRate)
				.doOnNext(buf -> {
					if (dumpDownloadedMediaToCache) {
						bytesRead.addAndGet(buf.remaining());
					}
				})
				.onErrorResumeNext(e -> {
					// A range-not-satisfied error triggers a new listing lookup. A different
					// latest URL is probed with a zero-length range request and then downloaded by
					// a recursive call, continuing the same stream; the same URL completes the
					// stream. Any other error is passed on.
					if (requestRangeNotSatisfied(e)) {
						return getLatestMediaFileUrl().concatMap(newUrl -> {
							HttpUrl newMediaFileUrl = cameraUrl.resolve(newUrl);
							if (!mediaFileUrl.equals(newMediaFileUrl)) {
								log.debug("new url {}", newMediaFileUrl);
								return okResponseRx(cameraHttp, GETRange(newMediaFileUrl, 0, 0))
										.subscribeOn(Schedulers.io())
										.doOnNext(resp -> log.debug("newMediaFile exists at {}", newMediaFileUrl))
										.doOnError(err -> log.debug("newMediaFile doesnt exist at {} {}", newMediaFileUrl, err))
										.concatMap(resp -> download(cacheDir, newMediaFileUrl, allocator));
							} else {
								// done. camera stoppped recording
								log.info("end of stream. no new url {} == {}", mediaFileUrl, newMediaFileUrl);
								return Observable.<ByteBuffer> empty();
							}
						});
					} else {
						return Observable.<ByteBuffer> error(e);
					}
				});
	}

	public OkHttpClient getCameraHttp() {
		return cameraHttp;
	}

	// ========SETTINGS
	public Observable<Boolean> setPhotoSize(PhotoSize photoSize) {
		// Each setter logs, sends one request through api and maps any reply to true; request
		// failures arrive as Observable errors.
		statusLog.debug("photo size: " + photoSize.name());
		return api.reqOne(photoSize).map(response -> true);
	}

	public Observable<Boolean> setCyclicRecord(CyclicRecord cyclicRecord) {
		statusLog.debug("photo size: " + cyclicRecord.name());
		return api.reqOne(cyclicRecord).map(response -> true);
	}

	public Observable<Boolean> setHDR(boolean hdrEnabled) {
		statusLog.debug("hdr: " + hdrEnabled);
		return api.reqOne(HDR, hdrEnabled).map(response -> true);
	}

	public Observable<Boolean> setExposure(Exposure exposureValue) {
		statusLog.debug("exposure : " + exposureValue.name());
		return api.reqOne(exposureValue).map(response -> true);
	}

	public Observable<Boolean> setMotionDetection(boolean motionDetectionEnabled) {
		statusLog.debug("motion detection: " + motionDetectionEnabled);
		return api.reqOne(MOTION_DETECTION, motionDetectionEnabled).map(response -> true);
	}

	public Observable<Boolean> setRecordAudio(boolean recordAudio) {
		statusLog.debug("mic: " + recordAudio);
		return api.reqOne(RECORD_AUDIO, recordAudio).map(response -> true);
	}

	public Observable<Boolean> setDateStamp(boolean dateStamp) {
		statusLog.debug("date stamp: " + dateStamp);
		return api.reqOne(DATESTAMP, dateStamp).map(response -> true);
	}

	public Observable<Boolean> setGsensor(GSensor gsensor) {
		statusLog.debug("gsensor: " + gsensor.name());
		return api.reqOne(gsensor).map(response -> true);
	}

	public Observable<Boolean> setAutorecord(boolean autorecord) {
		statusLog.debug("autorecord: " + autorecord);
		return api.reqOne(AUTORECORD, autorecord).map(response -> true);
	}

	public Observable<Boolean> setBitrate(int bitrate) {
		statusLog.debug("bitrate: " + bitrate);
		// The bitrate is sent as its decimal string.
		return api.reqOne(RECORD_BITRATE, String.valueOf(bitrate)).map(response -> true);
	}

	public Observable<Boolean> setMode(Mode mode) {
		statusLog.debug("mode: " + mode.name());
		return api.reqOne(mode).map(response -> true);
	}

	public Observable<Boolean> setPowerOff(PoweroffTimeout timeout) {
		statusLog.debug("poweroff: " + timeout.name());
		return api.reqOne(timeout).map(response -> true);
	}

	public Observable<Boolean> setLang(Language language) {
		statusLog.debug("language : " + language.name());
		return api.reqOne(language).map(response -> true);
	}

	public Observable<Boolean> setTvFormat(boolean tvFormat) {
		statusLog.debug("TV format: " + tvFormat);
		return api.reqOne(TV_FORMAT, tvFormat).map(response -> true);
	}

	public Observable<Boolean> formatSdCard() {
		statusLog.debug("Format SD card!");
		return api.reqOne(FORMAT_SDCARD, true).map(response -> true);
	}

	public Observable<Boolean> setResetToDefaults() {
		statusLog.debug("reset to defaults !");
		return api.reqOne(General.RESET_TO_DEFAULTS).map(val -> true);
	}

	public Observable<Boolean> saveSettings() {
		statusLog.debug("save settings");
		return api.reqOne(General.SAVE_SETTINGS).map(val -> true);
	}

	public Observable<Boolean> setParkingMode(boolean parkingMode) {
		statusLog.debug("parking mode: " + parkingMode);
		return api.reqOne(PARKING_MODE, parkingMode).map(val -> true);
	}

	public Observable<Boolean> setSsid(String ssid) {
		statusLog.debug("SSID: " + ssid);
		return api.reqOne(SSID, ssid).map(val -> true);
	}

	public Observable<Boolean> setPass(String pass) {
		// Only a mask is logged, never the password itself.
		statusLog.debug("password: ****");
		return api.reqOne(PASSWORD, pass).map(val -> true);
	}

	public Observable<Boolean> setSystemDate(Date date) {
		// A new formatter per call avoids sharing a SimpleDateFormat across threads; Locale.US
		// keeps ASCII digits in the pattern yyyy-MM-dd.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateText = sdf.format(date);
		statusLog.debug("set date: " + dateText);
		return api.reqOne(SYSTEM_DATE, dateText).map(val -> true);
	}

	public Observable<Boolean> setSystemTime(Date date) {
		// HH gives a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		String timeText = sdf.format(date);
		statusLog.debug("set time: " + timeText);
		return api.reqOne(SYSTEM_TIME, timeText).map(val -> true);
	}

	// ==========INFO
	public Observable<Long> getFreePicNum() {
		statusLog.debug("get free pictures count");
		return api.reqLong(FREE_PIC_NUMBER);
	}

	public Observable<Integer> getCurrentRecordTime() {
		statusLog.debug("get current record time");
		// intValue keeps only the low 32 bits of values beyond int range.
		return api.reqLong(CURRENT_RECORD_TIME).map(Long::intValue);
	}

	public Observable<Long> getFreeRecordTime() {
		statusLog.debug("get free record time");
		return api.reqLong(MAX_REC_TIME);
	}

	public Observable<Long> getFreeSpace() {
		statusLog.debug("get free space");
		return api.reqLong(FREE_SPACE);
	}

	public Observable<Integer> getBatteryLevel() {
		statusLog.debug("battery level");
		return api.reqLong(BATTERY_LEVEL).map(Long::intValue);
	}

	public Observable<Integer> getSDCardStatus() {
		statusLog.debug("SD card status");
		return api.reqLong(SDCARD_STATUS).map(Long::intValue);
	}

	public Observable setVideoSize(VideoSize videoSize) {
		statusLog.debug("Set video size: " + videoSize.name());
		// Raw type: the caller gets the reply unmapped.
		return api.reqOne(videoSize);
	}

	public Observable<String> getMediaFileDuration(String fileName) {
		return api.playbackRequest(GET_MOVIE_INFO, fileName).map(response -> {
			// Reads the digits after "Length:" up to the next space as seconds; "Length:3725 ..."
			// gives 01:02:05. A reply without "Length:" or with a non-number throws inside map and
			// arrives as an error.
			int duration = Integer.parseInt(response.value.split("Length:")[1].split(" ")[0]);
			return String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60));
		});
	}

	// ==========UTILS
	public Observable<Boolean> reconnectWiFi() {
		statusLog.debug("Reconnect camera wi-fi");
		// The kick-off request completes before the reconnect request is sent.
		return api.reqOne(KICK_OFF_LAST_WIFI_USER).concatMap(o -> api.reqOne(RECONNECT_WIFI)).map(o -> true);
	}

	public Observable<String> getFirmwareVersion() {
		statusLog.debug("Get Firmware version");
		return api.reqOne(GET_HW_VERSION).map(r -> r.value);
	}

	public Observable<Boolean> deleteVideoFile(String fileName) {
		statusLog.debug("Deleting file: " + fileName);
		// fileName is a bare name; the prefix adds the request parameter and the card's movie
		// folder.
		String completeFileName = "&str=A:\\CARDV\\MOVIE\\" + fileName;
		return api.playbackRequest(Playback.DELETE_FILE, completeFileName).map(r -> true);
	}

	public Observable<Pair<String, String>> getSsidPass() {
		statusLog.debug("Get SSID and pass");
		return api.reqWiFiSsidPass();
	}

	public Observable<Bitmap> getThumbnail(String fileName) {
		statusLog.debug("Get thumbnail: {}", fileName);
		return api.bitmapRequest(GET_THUMBNAIL, fileName);
	}

	public Observable<Bitmap> getPreview(String fileName) {
		statusLog.debug("Get thumbnail: {}", fileName);
		// Same request as getThumbnail but with GET_PREVIEW, returning the larger preview image as
		// a Bitmap.
		return api.bitmapRequest(GET_PREVIEW, fileName);
	}

}
