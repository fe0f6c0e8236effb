/*
 * Streams a movie file that may still be growing by repeatedly making open-ended HTTP Range
 * requests, each starting where the previous response's Content-Range ended, and turns every
 * response body into allocator-owned byte buffers. The offset AtomicLong is the only state carried
 * between requests. Requests run one after another, so each one reads the offset the previous
 * response set. The resulting buffers are re-split by SuperLive.split64k.
 */
package io.live4.pilotcamera;

import com.github.davidmoten.rx.Bytes;
import com.github.davidmoten.rx.Checked;
import com.github.davidmoten.rx.RetryWhen;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.vg.live.SuperLive;
import com.vg.live.worker.Allocator;

import io.live4.apiclient.internal.RxRequests;
import io.live4.camera.gopro.ContentRange;
import io.live4.apiclient.internal.UnhandledResponseException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class CameraDownloader {
	private static final Logger log = LoggerFactory.getLogger(CameraDownloader.class);;

	public static Observable<ByteBuffer> progressiveDownload(OkHttpClient http, String url, Allocator allocator) {
		AtomicLong offset = new AtomicLong();

		// The range has no practical end, so downloading goes on until the subscriber
		// unsubscribes; a failed or non-200/206 request is retried after 1 second from the same
		// offset.
		Observable<ByteBuffer> movieObs = Observable.range(0, Integer.MAX_VALUE).concatMap(k -> {
			return downloadRange(http, url, offset.get(), -1).retryWhen(RetryWhen.delay(1000, TimeUnit.MILLISECONDS).build())
					.doOnNext(resp -> {
						String rangeHeader = resp.header("Content-Range");
						log.debug("rangeHeader {}", rangeHeader);
						offset.set(ContentRange.parseContentRange(rangeHeader).getEnd() + 1);
					});
		}).concatMap(/* sequentially */ resp -> {
			// The body stream is closed through closeQuietly once reading finishes or is
			// unsubscribed, and reading runs on the io scheduler.
			return Observable.using(Checked.f0(() -> resp.body().byteStream()), in -> {
				return Bytes.from(in).map(b -> allocator.copy(b, 0, b.length));
			}, CameraDownloader::closeQuietly).subscribeOn(Schedulers.io());
		});

		return SuperLive.split64k(movieObs, allocator);
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
			log.error("error closing {}", e.toString());
		}
	}

	public static Observable<Response> downloadRange(OkHttpClient client, String url, long start, long end) {
		return RxRequests.responseRx(client, GETRange(url, start, end)).concatMap(r -> {
			if (r.code() != 200 && r.code() != 206) {
				RxRequests.discardBody(r);
				return Observable.error(new UnhandledResponseException(r));
			}
			return Observable.just(r);
		});
	}

	public static Request GETRange(String movieUrl, long start, long end) {
		String rangeValue = "bytes=" + start + "-" + (end >= 0 ? end : "");
		return new Request.Builder().url(movieUrl).addHeader("Range", rangeValue).build();
	}

}
