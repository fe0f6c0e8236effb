package io.live4.goprohacks;

import android.media.MediaCodec;

import com.github.davidmoten.rx.Checked;
import com.vg.android.RxCodec;
import com.vg.live.video.AVFrame;

import io.live4.gl.OutputSurface;

import rx.Observable;

/** The transcoder's H.264 decoder, rendering into an OutputSurface. */
public class Decoder {

    /**
     * One decoder configured from the first frame (size, SPS and PPS) to render into the first
     * surface; not started.
     */
    public static Observable<MediaCodec> configureDecoder(Observable<AVFrame> frames, Observable<OutputSurface> surfaces) {
        return Observable.zip(frames.take(1), surfaces.take(1), Checked.f2((frame, surface) -> {
            final MediaCodec codec = RxCodec.mainProfileDecoder();
            codec.configure(RxCodec.mediaFormatFromFrame(frame), surface.getSurface(), null, 0);
            return codec;
        }));
    }
}
