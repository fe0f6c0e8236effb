/*
 * Turns Android surface callbacks into RxJava streams of SurfaceEvent objects. Each surfaceEvents
 * overload registers a listener on subscribe. The listener maps every callback to a new event
 * tagged with one of the action strings, and the listener is removed on unsubscribe. The
 * SurfaceView variant carries the holder and, for changes, format and size. The TextureView
 * variant carries only size. artificialCreatedEvent builds a created event by hand from a
 * TextureView's current size.
 */
package io.live4.goprohacks;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;

public class RxSurface {
    /**
     * Mutable event record whose action is one of the four constants below; the other fields are
     * filled only by callbacks that supply them, so holder is null for TextureView events.
     */
    public static class SurfaceEvent {
        public String action;
        public SurfaceHolder holder;
        /**
         * -42 marks "format not set"; only SurfaceHolder's surfaceChanged assigns it, so toString
         * prints width and height only for those events, and TextureView events hide their size
         * even when it is set.
         */
        public int format = -42;
        public int width;
        public int height;

        @Override public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("SurfaceEvent{");
            sb.append("action='").append(action).append("'");
            sb.append(", holder='").append(holder).append("'");
            if (format != -42) {
                sb.append(", format=").append(format);
                sb.append(", width=").append(width);
                sb.append(", height=").append(height);
            }
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Consumers compare these by value with equals; the TextureView callbacks reuse the same names
     * so both sources can be handled alike.
     */
    public static final String SurfaceCreated = "surfaceCreated";
    public static final String SurfaceDestroyed = "surfaceDestroyed";
    public static final String SurfaceChanged = "surfaceChanged";
    public static final String SurfaceRedrawNeeded = "surfaceRedrawNeeded";

    private static final Logger log = LoggerFactory.getLogger(RxSurface.class);

    /**
     * Each subscription adds its own Callback2 to the view's holder, so several subscribers can
     * listen side by side.
     */
    public static Observable<SurfaceEvent> surfaceEvents(final SurfaceView view) {
        // With DROP backpressure, an event that arrives while downstream has no outstanding
        // request is discarded, not buffered.
        return Observable.create(emitter -> {
            final SurfaceHolder holder = view.getHolder();
            final SurfaceHolder.Callback2 callback = new SurfaceHolder.Callback2() {
                @Override public void surfaceRedrawNeeded(final SurfaceHolder holder) {
                    log.debug("surfaceRedrawNeeded");
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceRedrawNeeded;
                    event.holder = holder;
                    emitter.onNext(event);
                }

                @Override public void surfaceCreated(final SurfaceHolder holder) {
                    log.debug("surfaceCreated");
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceCreated;
                    event.holder = holder;
                    emitter.onNext(event);
                }

                @Override public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
                    log.debug("surfaceChanged {} {}x{}", format, width, height);
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceChanged;
                    event.holder = holder;
                    event.format = format;
                    event.width = width;
                    event.height = height;
                    emitter.onNext(event);
                }

                @Override public void surfaceDestroyed(final SurfaceHolder holder) {
                    log.debug("surfaceDestroyed");
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceDestroyed;
                    event.holder = holder;
                    emitter.onNext(event);
                }
            };
            holder.addCallback(callback);
            // Only this subscription's callback is removed, so callbacks added by other
            // subscriptions stay registered.
            emitter.setCancellation(() -> {
                log.debug("cancel surfaceEvents");
                holder.removeCallback(callback);
            });
        }, Emitter.BackpressureMode.DROP);
    }

    /**
     * TextureView keeps a single listener, so subscribing replaces any listener set earlier, and
     * cancelling clears the slot to null for everyone.
     */
    public static Observable<SurfaceEvent> surfaceEvents(final TextureView view) {
        return Observable.create(emitter -> {
            TextureView.SurfaceTextureListener l = new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                    log.debug("surfaceCreated {}x{}", width, height);
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceCreated;
                    event.width = width;
                    event.height = height;
                    emitter.onNext(event);
                }

                @Override public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
                    log.debug("surfaceChanged {}x{}", width, height);
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceChanged;
                    event.width = width;
                    event.height = height;
                    emitter.onNext(event);
                }

                @Override public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                    log.debug("surfaceDestroyed");
                    final SurfaceEvent event = new SurfaceEvent();
                    event.action = SurfaceDestroyed;
                    emitter.onNext(event);
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // this callback returns.
                    return true;
                }

                // Per-frame texture updates are deliberately not turned into events.
                @Override public void onSurfaceTextureUpdated(final SurfaceTexture surface) {

                }
            };
            view.setSurfaceTextureListener(l);
            emitter.setCancellation(() -> {
                log.debug("cancel surfaceEvents");
                view.setSurfaceTextureListener(null);
            });
        }, Emitter.BackpressureMode.DROP);
    }

    /** Builds a "surface created" event from the view's current size. */
    public static SurfaceEvent artificialCreatedEvent(TextureView textureView) {
        // Format stays -42 and holder null, as in callback events from a TextureView; before
        // layout getWidth and getHeight return 0, giving a 0x0 event.
        final SurfaceEvent event = new SurfaceEvent();
        event.action = SurfaceCreated;
        event.width = textureView.getWidth();
        event.height = textureView.getHeight();
        return event;
    }
}
