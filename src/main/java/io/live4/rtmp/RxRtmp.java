/*
 * Turns an RTMP client's callbacks into RxJava Observables, so that connecting, creating a stream,
 * publishing live and sending stream data can be chained reactively. The constructor installs the
 * client's event dispatcher and service provider right away. The exception and close handlers are
 * installed only when their Observables are first subscribed. Each request Observable is merged
 * with the shared errors stream, so a client exception fails whatever request is waiting.
 * publishLive and publishStreamData take the double stream id that createStream emits. Byte counts
 * come from polling the client's current connection.
 */
package io.live4.rtmp;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.red5.client.net.rtmp.IRTMPClient;
import org.red5.io.utils.ObjectMap;
import org.red5.server.exception.ClientRejectedException;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.schedulers.Schedulers;

public class RxRtmp {
    private static final Logger log = LoggerFactory.getLogger(RxRtmp.class);

    private final Observable<Boolean> closed;
    /**
     * Never emits items and only fails with the throwable passed to the client's exception
     * handler. The handler is registered on first subscription, and share() keeps one upstream
     * while subscribers remain.
     */
    private final Observable errors;
    private IRTMPClient client;
    private Observable<Long> bytesSentTotal;

    public RxRtmp(IRTMPClient client) {
        this.client = client;
        errors = Observable.<ObjectMap>create(e -> {
            log.debug("setExceptionHandler");
            client.setExceptionHandler(throwable -> {
                log.error("rtmp exception handler {}: {} ", throwable.getMessage(), throwable.getCause() != null ? throwable.getCause().getMessage() : "", throwable);
                e.onError(throwable);
            });
        }, Emitter.BackpressureMode.BUFFER).share();

        client.setStreamEventDispatcher(e -> {
            log.debug("dispatch event {}", e);
        });
        client.setServiceProvider(new RtmpHacks.DummyServiceProvider());

        // Polls at once and then every 500 ms, skips ticks with no connection and emits the
        // connection's running written-byte total. DROP discards samples a slow subscriber can't
        // take. The stream isn't shared, so each subscriber starts its own timer.
        bytesSentTotal = Observable.create(e -> e.setSubscription(
                Observable.interval(500, TimeUnit.MILLISECONDS)
                        .startWith(0L)
                        .map(l -> client.getConnection())
                        .filter(rtmpConnection -> rtmpConnection != null)
                        .map(rtmpConnection -> rtmpConnection.getWrittenBytes())
                        .subscribe(e)), Emitter.BackpressureMode.DROP);

        // Emits true on each close callback and never completes. Delivery happens on a new thread,
        // off the client's callback thread.
        closed = Observable.<Boolean>create(e -> {
            client.setConnectionClosedHandler(() -> {
                log.debug("connection closed");
                e.onNext(true);
            });
        }, Emitter.BackpressureMode.BUFFER).observeOn(Schedulers.newThread()).share();
    }

    public Observable<Long> bytesSentTotal() {
        return bytesSentTotal;
    }

    /**
     * Стрим изменений объема записанных байт в сокет на прошлая значения объема данных
     */
    public Observable<Long> bytesSent() {
        return cumulativeSumParts(bytesSentTotal());
    }

    public Observable<Boolean> closed() {
        return closed;
    }

    /**
     * Разности соседних значений, отрицательные заменяются нулём
     */
    public static Observable<Long> cumulativeSumParts(Observable<Long> obs) {
        // For totals 0, 100, 250, 200 the windows are [0,100], [100,250], [250,200] and a final
        // [200]. The emitted values are 100, 150 and 0, and the single-element window is filtered
        // out.
        return obs.buffer(2, 1)
                .filter(list -> list.size() == 2)
                .map(list -> {
                    long v1 = list.get(0);
                    long v2 = list.get(1);
                    return Math.max(v2 - v1, 0L);
                });
    }

    /**
     * Succeeds only on NetConnection.Connect.Success. Because the errors stream never completes,
     * the merged result stays open, so the connection lasts until the caller unsubscribes.
     */
    public Observable<Boolean> connect(URI uri) {
        return _connect(uri)
                .concatMap(objectMap -> {
                    String code = (String) objectMap.get("code");
                    log.debug("connect response code: {}", code);

                    if ("NetConnection.Connect.Success".equals(code)) {
                        log.info("connected to {}", uri);
                        return Observable.just(true);

                    } else if ("NetConnection.Connect.Rejected".equals(code)) {
                        log.error("Rejected: {}", objectMap.get("description"));
                        return Observable.error(new ClientRejectedException(objectMap.get("description")));

                    }
                    return Observable.error(new IllegalStateException("unhandled response code " + code));

                })
                .doOnUnsubscribe(() -> {
                    log.debug("connect() unsubscribe. maybe disconnecting");
                    // Disconnects only when a connection exists. unsubscribeOn moves this blocking
                    // work to the io scheduler.
                    if (client.getConnection() != null) {
                        try {
                            client.disconnect();
                        } catch (Exception e) {
                            log.warn("Exception during disconnect: " + e, e);
                        }
                    }
                }).unsubscribeOn(Schedulers.io());
    }

    private Observable<ObjectMap> _connect(URI uri) {
        Observable<ObjectMap> observable = Observable.create(e -> {
            // Drops one leading slash, so the URI path "/live/app" becomes "live/app". An rtmp URI
            // without a port connects to RTMP's default port, 1935.
            int port = uri.getPort() == -1 && "rtmp".equals(uri.getScheme()) ? 1935 : uri.getPort();
            // The result callback emits the connect status map once and completes. Completing this
            // inner source alone doesn't complete the merge.
            client.connect(uri.getHost(), port, uri.getPath().replaceFirst("^/", ""), call -> {
                e.onNext((ObjectMap) call.getResult());
                e.onCompleted();
            });
        }, Emitter.BackpressureMode.BUFFER);
        // Subscribing here also subscribes errors, which installs the exception handler before the
        // connect request is sent.
        return errors.mergeWith(observable);
    }

    public Observable<Double> createStream() {
        Observable<Double> observable = Observable.<Double>create(e -> client.createStream(call -> {
            // The unboxing cast throws if the result isn't a Double.
            e.onNext((double) call.getResult());
            e.onCompleted();
        }), Emitter.BackpressureMode.BUFFER);

        return errors.mergeWith(observable);
    }

    public Observable<Integer> publishStreamData(Observable<Pair<Double, RTMPMessage>> messages) {
        // Sends each message on its paired stream id synchronously inside map and emits its
        // timestamp.
        return messages.map(tuple -> {
            Double streamId = tuple.getKey();
            RTMPMessage rtmpMessage = tuple.getValue();

            client.publishStreamData(streamId, rtmpMessage);
            // The timestamp is read before release(), because the body must not be used once it is
            // released.
            int timestamp = rtmpMessage.getBody().getTimestamp();
            rtmpMessage.getBody().release();

            return timestamp;
        });
    }

    public Observable<Boolean> publishLive(double streamId, String streamName) {
        return _publishLive(streamId, streamName)
                .concatMap(objectMap -> {
                    String code = (String) objectMap.get("code");
                    log.debug("<:{}", code);
                    // Any status other than NetStream.Publish.Start, including a failure status,
                    // becomes an error.
                    if ("NetStream.Publish.Start".equals(code)) {
                        return Observable.just(true);

                    } else {
                        return Observable.error(new IllegalStateException("unhandled code " + code));

                    }
                });
    }

    private Observable<ObjectMap> _publishLive(double streamId, String streamName) {
        Observable<ObjectMap> observable = Observable.create(e -> {
            client.publish(streamId, streamName, "live", notify -> {
                log.debug("onStreamEvent: {}", notify);

                // Takes the status map from the notify call's first argument. The first
                // notification completes this source, so later stream events aren't forwarded.
                ObjectMap objectMap = (ObjectMap) notify.getCall().getArguments()[0];
                e.onNext(objectMap);
                e.onCompleted();
            });
        }, Emitter.BackpressureMode.BUFFER);

        return errors.mergeWith(observable);
    }


}
