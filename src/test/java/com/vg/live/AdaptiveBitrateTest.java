package com.vg.live;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import rx.subjects.PublishSubject;

// Robolectric only because RxJava 1 probes android.os.Build, which needs the sandbox here.
@RunWith(RobolectricTestRunner.class)
public class AdaptiveBitrateTest {

	@After
	public void resetHooks() {
		RxJavaHooks.reset();
	}

	/**
	 * One second with the given byte counts, then enough empty seconds for every 5-second window to
	 * close; returns all bitrate changes.
	 */
	private static List<Integer> changes(boolean rtmp, int bitrate, long sent, long received) {
		TestScheduler time = new TestScheduler();
		RxJavaHooks.setOnComputationScheduler(s -> time);
		PublishSubject<Long> sentBytes = PublishSubject.create();
		PublishSubject<Long> receivedBytes = PublishSubject.create();
		TestSubscriber<Integer> out = TestSubscriber.create();
		(rtmp ? AdaptiveBitrate.bitrateChangesRtmp(Observable.just(bitrate), sentBytes, receivedBytes)
				: AdaptiveBitrate.bitrateChanges(Observable.just(bitrate), sentBytes, receivedBytes)).subscribe(out);
		receivedBytes.onNext(received);
		sentBytes.onNext(sent);
		time.advanceTimeBy(12, TimeUnit.SECONDS);
		return out.getOnNextEvents();
	}

	@Test
	public void raisesTenPercentKeepsOrScalesDownClamped() {
		// one change each: the empty windows that follow change nothing
		assertEquals(singletonList(1100), changes(false, 1000, 100, 100));
		assertEquals(singletonList(1000), changes(false, 1000, 97, 100));
		assertEquals(singletonList(800), changes(false, 1000, 80, 100));
		assertEquals(singletonList(900), changes(false, 1000, 92, 100));
		assertEquals(singletonList(420), changes(false, 1000, 30, 100));
	}

	@Test
	public void windowWithSentButNothingReceivedIsDroppedFromBothSides() {
		TestScheduler time = new TestScheduler();
		RxJavaHooks.setOnComputationScheduler(s -> time);
		PublishSubject<Long> sentBytes = PublishSubject.create();
		PublishSubject<Long> receivedBytes = PublishSubject.create();
		TestSubscriber<Integer> out = TestSubscriber.create();
		AdaptiveBitrate.bitrateChanges(Observable.just(1000), sentBytes, receivedBytes).subscribe(out);
		// acknowledgements stall for the first window, then both sides move alike in the next five
		sentBytes.onNext(50L);
		time.advanceTimeBy(5500, TimeUnit.MILLISECONDS);
		sentBytes.onNext(100L);
		receivedBytes.onNext(100L);
		time.advanceTimeBy(7, TimeUnit.SECONDS);
		assertEquals(asList(1100, 1100, 1100, 1100, 1100), out.getOnNextEvents());
	}

	@Test
	public void rtmpScalesBySentOverReceivedPlusPendingWithin5Percent() {
		// 64000 added before scaling and taken off after
		assertEquals(singletonList(1053200), changes(true, 1000000, 120, 100));
		assertEquals(singletonList(946800), changes(true, 1000000, 50, 100));
		// 102/100: sent ahead of received leaves nothing pending
		assertEquals(singletonList(1021280), changes(true, 1000000, 102, 100));
		// 990/(1000 + 10 pending)
		assertEquals(singletonList(978930), changes(true, 1000000, 990, 1000));
	}
}
