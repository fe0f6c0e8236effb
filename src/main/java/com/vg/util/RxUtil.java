package com.vg.util;

import com.github.davidmoten.rx.Transformers;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Subscriber;
import rx.exceptions.MissingBackpressureException;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.BackpressureUtils;
import rx.subscriptions.Subscriptions;

public class RxUtil {

	/**
	 * Groups consecutive items into lists, starting a new list at every item for which startsNew is
	 * true; that item is the first of its list. Items before the first such item form the first
	 * list. No list is empty. For example, with startsNew = "is A": b A c d A e gives [b] [A c d]
	 * [A e].
	 */
	public static <T> Observable<List<T>> splitToLists(Observable<T> source, Func1<? super T, Boolean> startsNew) {
		return source.compose(Transformers.<T> bufferWhile(startsNew)).filter(list -> !list.isEmpty());
	}

	/**
	 * Splits the stream into consecutive windows, starting a new window at every item for which
	 * startsNew is true; that item is the first of the new window. startsNew is called once per
	 * item, in order, so it may keep state. When the very first item starts a window, an empty
	 * window comes before it.
	 */
	public static <T> Observable<Observable<T>> splitBy(Observable<T> source, Func1<? super T, Boolean> startsNew) {
		// window subscribes to its boundary before its source, so the shared stream hands each item
		// to the boundary first: a boundary item closes the open window and then lands in the new
		// one.
		return source.publish(shared -> shared.window(shared.filter(startsNew)));
	}

	/**
	 * Like Observable.onBackpressureBuffer(capacity, onOverflow, strategy), but every item the
	 * buffer drops goes to onDrop, so pooled items can be released: with ON_OVERFLOW_DROP_OLDEST the
	 * oldest buffered item, with ON_OVERFLOW_DROP_LATEST the arriving one, with ON_OVERFLOW_ERROR
	 * the arriving one and then every buffered one, before the error goes downstream. Items still
	 * buffered when the downstream unsubscribes are dropped through onDrop as well.
	 */
	public static <T> Observable.Transformer<T, T> onBackpressureBuffer(int capacity, Action1<? super T> onDrop,
			BackpressureOverflow.Strategy strategy) {
		return source -> source.lift(child -> {
			BufferSubscriber<T> parent = new BufferSubscriber<>(child, capacity, onDrop, strategy);
			child.add(parent);
			child.add(Subscriptions.create(parent::drain));
			child.setProducer(parent::requestMore);
			return parent;
		});
	}

	static final class BufferSubscriber<T> extends Subscriber<T> {
		private final Subscriber<? super T> child;
		private final int capacity;
		private final Action1<? super T> onDrop;
		private final BackpressureOverflow.Strategy strategy;
		private final ArrayDeque<T> queue = new ArrayDeque<>();
		private final AtomicLong requested = new AtomicLong();
		private final AtomicInteger wip = new AtomicInteger();
		private volatile boolean done;
		private Throwable error;

		BufferSubscriber(Subscriber<? super T> child, int capacity, Action1<? super T> onDrop,
				BackpressureOverflow.Strategy strategy) {
			this.child = child;
			this.capacity = capacity;
			this.onDrop = onDrop;
			this.strategy = strategy;
		}

		@Override
		public void onStart() {
			request(Long.MAX_VALUE);
		}

		@Override
		public void onNext(T t) {
			if (done) {
				onDrop.call(t);
				return;
			}
			T dropped = null;
			boolean overflow = false;
			synchronized (queue) {
				if (queue.size() < capacity) {
					queue.offer(t);
				} else {
					try {
						if (strategy.mayAttemptDrop()) {
							dropped = queue.poll();
							queue.offer(t);
						} else {
							dropped = t;
						}
					} catch (MissingBackpressureException e) {
						dropped = t;
						overflow = true;
						error = e;
					}
				}
			}
			if (dropped != null) {
				onDrop.call(dropped);
			}
			if (overflow) {
				unsubscribe();
				done = true;
			}
			drain();
		}

		@Override
		public void onError(Throwable e) {
			error = e;
			done = true;
			drain();
		}

		@Override
		public void onCompleted() {
			done = true;
			drain();
		}

		void requestMore(long n) {
			if (n > 0) {
				BackpressureUtils.getAndAddRequest(requested, n);
				drain();
			}
		}

		private T poll() {
			synchronized (queue) {
				return queue.poll();
			}
		}

		private void dropAll() {
			T t;
			while ((t = poll()) != null) {
				onDrop.call(t);
			}
		}

		void drain() {
			if (wip.getAndIncrement() != 0) {
				return;
			}
			int missed = 1;
			for (;;) {
				long r = requested.get();
				long e = 0;
				for (;;) {
					if (child.isUnsubscribed()) {
						dropAll();
						break;
					}
					boolean d = done;
					if (d && error != null) {
						dropAll();
						child.onError(error);
						return;
					}
					if (e == r) {
						if (d && isEmpty()) {
							child.onCompleted();
							return;
						}
						break;
					}
					T t = poll();
					if (t == null) {
						if (d) {
							child.onCompleted();
							return;
						}
						break;
					}
					child.onNext(t);
					e++;
				}
				if (e != 0 && r != Long.MAX_VALUE) {
					BackpressureUtils.produced(requested, e);
				}
				missed = wip.addAndGet(-missed);
				if (missed == 0) {
					return;
				}
			}
		}

		private boolean isEmpty() {
			synchronized (queue) {
				return queue.isEmpty();
			}
		}
	}
}
