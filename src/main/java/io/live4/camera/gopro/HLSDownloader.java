package io.live4.camera.gopro;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.vg.live.HLSPlaylist;

import io.live4.apiclient.internal.HttpUtils;
import io.live4.apiclient.internal.RxRequests;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;

import rx.Observable;

public class HLSDownloader {

    /**
     * Picks the tallest variant; a null list counts as empty. With no variants it returns null, so
     * hls() polls the given playlist itself.
     */
    public static final Function<List<HLSPlaylist.Variant>, HLSPlaylist.Variant> highRes = variants -> {
        return StreamSupport.stream(list(variants)).max((v1, v2) -> v1.getHeight() - v2.getHeight()).orElse(null);
    };

    /**
     * Drops variants without a positive height, sorts tallest first and takes the middle one. With
     * heights 1080, 720, 480 it picks 720. With 1080, 720, 480, 360 it picks index 2, which is
     * 480.
     */
    public static final Function<List<HLSPlaylist.Variant>, HLSPlaylist.Variant> mediumRes = variants -> {
        if (variants == null || variants.isEmpty())
            return null;
        HLSPlaylist.Variant[] res = //
                StreamSupport.stream(variants) //
                        .filter(var -> var.getHeight() > 0) //
                        .sorted((v1, v2) -> v2.getHeight() - v1.getHeight()) //
                        .toArray(HLSPlaylist.Variant[]::new);
        if (res.length == 0)
            return null;
        return res[res.length / 2];
    };

    /**
     * Unlike mediumRes, this keeps variants with height 0, so one of those wins if present.
     */
    public static final Function<List<HLSPlaylist.Variant>, HLSPlaylist.Variant> lowRes = list -> {
        return StreamSupport.stream(list(list)).min((v1, v2) -> v1.getHeight() - v2.getHeight()).orElse(null);
    };

    /**
     * 
     * @param client
     * @param url
     * @return A stream of parsed {@link HLSPlaylist}. Unparsable playlists are
     *         skipped, the request times out after 5 seconds and is retried up to
     *         3 times.
     */
    public static Observable<HLSPlaylist> downloadPlaylist(OkHttpClient client, String url) {
        Observable<String> strings = RxRequests.requestString(client, HttpUtils.GET(url));
        Observable<HLSPlaylist> playlists = strings.map(m3u8 -> //
                HLSPlaylist.parseM3U8(m3u8) //
        );

        // Timeout and retry sit after the filter, so a timeout or failure re-sends the GET. After
        // the last retry fails, the error reaches the subscriber.
        Observable<HLSPlaylist> res = playlists //
                .filter(m3u8 -> m3u8 != null) //
                .timeout(5, TimeUnit.SECONDS) //
                .retry(3);
        return res;
    }

    /**
     * 
     * @param url
     *            url
     * @param client
     *            okhttp
     * @param variatsFilter
     *            picks the variant to follow from a master playlist
     * @return Pairs of playlist url and playlist. If the playlist at the url is a
     *         master playlist (list of resolutions), the variant chosen by the
     *         filter is followed. The playlist is then polled repeatedly.
     */
    public static Observable<Pair<String, HLSPlaylist>> hls(String url, OkHttpClient client,
            final Function<List<HLSPlaylist.Variant>, HLSPlaylist.Variant> variatsFilter) {

        return Observable.just(url) //
                .concatMap(originalUrl -> downloadPlaylist(client, originalUrl) //
                        .concatMap(m3u8 -> {
                            List<HLSPlaylist.Variant> variantList = m3u8.getVariantList();
                            HLSPlaylist.Variant variant = variatsFilter.apply(variantList);
                            // No variant was chosen, for example because this is already a media
                            // playlist. The playlist at originalUrl is then the one polled.
                            if (variant == null) {
                                return Observable.just(Pair.of(originalUrl, m3u8));
                            }
                            // Variant URIs may be relative, so they are resolved against the
                            // master playlist URL.
                            String absoluteVariantUrl = HttpUrl.parse(originalUrl) //
                                    .resolve(variant.uri) //
                                    .toString();
                            return downloadPlaylist(client, absoluteVariantUrl) //
                                    .map(m3u8var -> Pair.of(absoluteVariantUrl, m3u8var));
                        })) //
                .concatMap(pair -> {
                    HLSPlaylist hls = pair.getValue();

                    // poll at a third of the target duration, or every second if it is unknown
                    long period = hls.getTargetDuration() * 1000L / 3;
                    // A target duration of 6 s gives 6000 / 3 = 2000 ms. A target duration of 0
                    // gives 0, which becomes 1000.
                    if (period == 0) {
                        period = 1000;
                    }
                    String absoluteVariantUrl = pair.getKey();
                    // interval fires first after one period. concatMap runs the downloads one at a
                    // time, in tick order, and never overlaps them; ticks that come while a
                    // download runs are dropped.
                    Observable<HLSPlaylist> ticking = Observable.interval(period, TimeUnit.MILLISECONDS).onBackpressureDrop() //
                            .concatMap(tick -> downloadPlaylist(client, absoluteVariantUrl));
                    // The playlist already fetched is emitted at once, before the first poll.
                    Observable<Pair<String, HLSPlaylist>> playlists = Observable.just(pair) //
                            .concatWith(ticking //
                                    .map(m3u8var -> Pair.of(absoluteVariantUrl, m3u8var)));
                    return playlists;
                });
    }

    /**
     * Returns the shared immutable empty list for null, so callers must not add to the result.
     */
    public static <V> List<V> list(List<V> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
