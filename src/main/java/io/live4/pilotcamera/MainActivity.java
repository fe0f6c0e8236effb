/*
 * Drives a camera-to-server live stream from one screen. On creation it checks the server, logs in
 * and follows cellular network changes, and it enables the record button only once the camera's
 * movie listing and the server version have both answered. Pressing the button sends the camera a
 * start or stop command; after a start, the newest .MOV name in the listing is pushed into
 * recordUrl, whose subscriber downloads that file's frames and streams them to a newly created
 * server stream. Long-lived subscriptions go in allSubs and per-recording streams in recordSubs,
 * which a stop clears; frame timestamps flow through frameTimer to the on-screen time.
 */
package io.live4.pilotcamera;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.davidmoten.rx.RetryWhen;
import com.google.common.base.Preconditions;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.vg.live.SuperLive;
import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.FramePoolAllocator;
import com.vg.util.TimeUtil;

import io.live4.R;
import io.live4.apiclient.RxApiClient;
import io.live4.apiclient.internal.HttpUtils;
import io.live4.apiclient.internal.RxRequests;
import io.live4.camera.pilot.PilotUrls;
import io.live4.model.Stream;
import io.live4.model.User;
import io.live4.network.Cellular;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends AppCompatActivity {
	private static final String serverUrl = System.getProperty("live4.server.url", "https://qa.streaming.example");
	private static final String email = "user@mail.example";
	private static final String password = "YOUR_PASSWORD";

	private static final Logger log = LoggerFactory.getLogger(MainActivity.class);
	static final HttpUrl cameraUrl = HttpUrl.parse("http://" + PilotUrls.cameraAddress + "/");
	/**
	 * Captures the href of each link ending in MOV from the camera's directory listing.
	 */
	static final Pattern pattern = Pattern.compile("href=\"(.*.MOV)\"");

	TextView logView;
	CompositeSubscription allSubs = new CompositeSubscription();
	/**
	 * allSubs lives until onDestroy; recordSubs holds only the download-and-stream subscriptions
	 * and is cleared on each stop.
	 */
	CompositeSubscription recordSubs = new CompositeSubscription();
	boolean recording = false;
	OkHttpClient http = new OkHttpClient();
	/**
	 * Each movie name pushed here makes the subscriber set up in onCreate start a new download and
	 * stream.
	 */
	BehaviorSubject<String> recordUrl = BehaviorSubject.create();
	/**
	 * Carries frame timestamps in milliseconds from the streaming pipeline to the progress
	 * display.
	 */
	BehaviorSubject<Long> frameTimer = BehaviorSubject.create();
	final Allocator allocator = new FramePoolAllocator();
	final RxApiClient api = new RxApiClient(serverUrl);
	Cellular cellular;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cellular = new Cellular(MainActivity.this);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		logView = findViewById(R.id.logView);
		logView.setMovementMethod(new ScrollingMovementMethod());

		TextView progress = findViewById(R.id.recordingTime);
		progress.setText(TimeUtil.hmsms(0));

		log("Connecting...");

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setEnabled(false);

		// Retries the version check every 5 seconds, and each failure also starts cellular data if
		// it is not already started.
		allSubs.add(api.getServerApiVersion().doOnError(error -> {
			log("Cant connect to server " + error);
			if (!cellular.isStarted()) {
				log("Trying to enable cellular data...");
				cellular.start();
			}
		}).retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build()).subscribe(v -> {
			log("server " + v);
		}));

		allSubs.add(cellular.onNetworkChange().subscribe(change -> {
			log("network changed " + change.network);
			// Routes the API client's sockets and DNS lookups through the newly reported network,
			// so server calls use it.
			api.getApiClient().setSocketFactory(change.network.getSocketFactory());
			api.getApiClient().setDns(hostname -> {
				if (hostname == null) {
					throw new UnknownHostException("hostname == null");
				}
				return Arrays.asList(change.network.getAllByName(hostname));
			});
		}));

		fab.setOnClickListener(view -> {
			if (recording) {
				stopRecording(fab);
			} else {
				startRecording(fab);
			}
		});

		// doOnError sits after retryWhen, so it runs only if the retrying login gives up; the
		// button is then disabled.
		allSubs.add(api.login(email, password).retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build())
				.doOnError(e -> runOnUiThread(() -> {
					log("Cant login " + e);
					log.error("cant login", e);
					fab.setEnabled(false);
				}))
				.observeOn(AndroidSchedulers.mainThread()).subscribe(u -> {
					user = u;
					log("Logged in as " + u.getName());
				}, e -> {
					log("unhandled error " + e);
					log.error("unhandled error {}", e.toString(), e);
				}));

		// The camera listing must answer within 5 seconds, with no retry, before the server
		// version is queried with a 5-second timeout and retried every 5 seconds; only that
		// success enables the record button.
		Observable<String> apiver = listMovs(http).timeout(5, TimeUnit.SECONDS).doOnNext(m -> log("Connected to camera."))
				.concatMap(s -> {
					log("Connecting to live4 server...");
					return api.getServerApiVersion().timeout(5, TimeUnit.SECONDS).retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build());
				});

		allSubs.add(apiver.observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
			log("Camera and server ok. Ready to stream.");
			fab.setEnabled(true);
		}, e -> {
			log("Error: " + e);
			fab.setEnabled(false);
		}));

		// scan(Math::max) keeps the highest timestamp seen, so frames arriving out of order never
		// move the clock back: for 1000, 990, 1020 it yields 1000, 1000, 1020, and
		// distinctUntilChanged drops the repeated 1000. Values the UI thread cannot keep up with
		// are dropped.
		allSubs.add(frameTimer
				.onBackpressureDrop().scan(Math::max).distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
				.subscribe(ms -> {
					progress.setText(TimeUtil.hmsms(ms));
				}));

		allSubs.add(recordUrl.subscribeOn(Schedulers.newThread()).subscribe(movie -> {
			// Resolves the listed name against the camera root URL; the stream subscription is
			// kept in recordSubs so stopRecording can end it.
			String movieUrl = cameraUrl.resolve(movie).toString();
			log.debug("url {}", movieUrl);
			Subscription sub = createAndStream(DownloadFrames.downloadFrames(movieUrl, http, allocator)
					.doOnNext(frame -> frameTimer.onNext(TimeUtil.convertTimescale(frame.pts, frame.timescale, 1000L))));
			recordSubs.add(sub);
		}));

	}

	/**
	 * Posts to the UI thread, so it can be called from any scheduler.
	 */
	private void log(String str) {
		runOnUiThread(() -> {
			logView.append("\n" + str);
		});
	}

	private Subscription createAndStream(Observable<AVFrame> frames) {
		Stream stream = new Stream();
		stream.title = "Stream from PilotAuto";
		return api.createStream(stream).doOnSubscribe(() -> {
			log("Creating stream");
		}).concatMap(resp -> {
			String sid = resp.sid();
			String wsurl = api.getServerUrl().wsPushVideo(sid);
			// Frames are batched in 300 ms windows before DASH packaging, and packaged buffers the
			// sender cannot take yet are dropped with a warning rather than queued.
			Observable<ByteBuffer> dash = SuperLive.dashBuffers(frames.buffer(300, TimeUnit.MILLISECONDS), allocator)
					.onBackpressureDrop(bb -> log.warn("drop dash buffer"));
			return SuperLive.sendSuperLive(http, wsurl, dash, allocator);
		}).subscribe(allocator::release, error -> {
			log("\tunhandled error " + error);
			log.error("unhandled error {}", error.toString(), error);
		});
	}

	private void startRecording(FloatingActionButton fab) {
		log("Starting record...");
		allSubs.add(
				startRecordCommand()
						.doOnNext(cmdResp -> runOnUiThread(() -> {
							recording = true;
							fab.setImageResource(android.R.drawable.ic_media_pause);
							log("Recording...");
						}))
						.concatMap(cmdResp -> listMovs(http).delaySubscription(1, TimeUnit.SECONDS).map(recList -> {
							// The listing is fetched 1 second after the start command, and the
							// lexicographically greatest .MOV name is taken; an empty list fails
							// checkState and goes to the error handler.
							Matcher matcher = pattern.matcher(recList);
							List<String> list = new ArrayList<>();
							while (matcher.find()) {
								list.add(matcher.group(1));
							}
							Collections.sort(list);
							Preconditions.checkState(!list.isEmpty(), "camera recording but no new url");
							return list.get(list.size() - 1);
						})).observeOn(AndroidSchedulers.mainThread()).subscribe(url -> {
							recordUrl.onNext(url);
							log("new media url: " + url);
						}, e -> {
							log("Error: " + e);
							log.error("startRecording", e);
						}));
	}

	private Observable<String> startRecordCommand() {
		return RxRequests.requestString(http, HttpUtils.GET(cameraUrl.resolve("?custom=1&cmd=2001&par=1")));
	}

	private void stopRecording(FloatingActionButton fab) {
		log("Stopping...");
		allSubs.add(
				stopRecordCommand()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(r -> {
							recording = false;
							// Unsubscribes every active download-and-stream started from recordUrl
							// while leaving recordSubs usable for the next recording.
							recordSubs.clear();
							fab.setImageResource(android.R.drawable.ic_media_play);
							log("Stopped");
						}, e -> {
							log("Error: " + e);
							log.error("stopRecording", e);
						}));
	}

	private Observable<String> stopRecordCommand() {
		return RxRequests.requestString(http, HttpUtils.GET(cameraUrl.resolve("?custom=1&cmd=2001&par=0")));
	}

	private Observable<String> listMovs(OkHttpClient http) {
		return RxRequests.requestString(http, HttpUtils.GET(cameraUrl.resolve("/CARDV/MOVIE")));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		allSubs.unsubscribe();
		recordSubs.unsubscribe();
		cellular.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
