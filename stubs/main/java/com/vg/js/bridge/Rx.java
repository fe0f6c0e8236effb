/*
 * Stand-in for the maker's RxJS bridge for ST-JS (com.vg.js.bridge.Rx, served by no reachable registry): the RxJS 4
 * members the io.live4.js DAOs call, as native bridge members. RxJS does the work in the JavaScript host; nothing
 * here runs on the JVM. $throw is RxJS's Observable.throw (a Java keyword).
 */
package com.vg.js.bridge;

import org.stjs.javascript.functions.Callback1;
import org.stjs.javascript.functions.Function0;
import org.stjs.javascript.functions.Function1;
import org.stjs.javascript.functions.Function2;

public class Rx {

    public static class Observable<T> {
        /** subscribe runs for each subscriber, handing values to its observer. */
        public static native <T> Observable<T> create(Callback1<Observer<T>> subscribe);

        public static native <T> Observable<T> just(T value);

        public static native <T> Observable<T> $throw(Object error);

        public static native <T> Observable<T> empty();

        public native <R> Observable<R> map(Function1<T, R> selector);

        /** onNext gets each value and its index. */
        public native <R> Observable<R> flatMapObserver(Function2<T, Integer, Observable<R>> onNext,
                Function1<Object, Observable<R>> onError, Function0<Observable<R>> onCompleted);
    }

    public interface Observer<T> {
        void onNext(T value);

        void onError(Object error);

        void onCompleted();
    }

    public abstract static class Subject<T> extends Observable<T> implements Observer<T> {
    }
}
