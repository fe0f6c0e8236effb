package io.live4.goprohacks;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;

import com.github.davidmoten.rx.Checked;
import com.vg.android.CodecEvent;
import com.vg.android.RxCodec;
import com.vg.live.video.AVFrame;
import com.vg.live.video.Dimension;

import io.live4.gl.InputSurface;

import rx.Observable;

/**
 * The transcoder's H.264 encoder: frames drawn with GLES into its input surface come out encoded.
 */
public class Encoder {
    /** Seconds between key frames. */
    private static final int IFRAME_INTERVAL = 1;
    /** Frame rate for frames that carry no duration. */
    private static final int DEFAULT_FPS = 30;

    public final MediaCodec encoder;
    public final InputSurface surface;

    private Encoder(MediaCodec encoder, InputSurface surface) {
        this.encoder = encoder;
        this.surface = surface;
    }

    /**
     * One encoder configured from the first frame: its picture size and the frame rate its duration
     * gives, halved when halfFrameRate starts true; about 1/8 bit per pixel. Configured, with its
     * input surface, not started.
     */
    public static Observable<Encoder> configure(Observable<AVFrame> frames, Observable<Boolean> halfFrameRate) {
        return Observable.zip(frames.take(1), halfFrameRate.take(1), Checked.f2((frame, half) -> {
            final Dimension size = frame.getVideoDimension();
            int fps = frame.duration > 0 ? (int) Math.round(frame.timescale / (double) frame.duration) : DEFAULT_FPS;
            if (half) {
                fps = Math.max(1, fps / 2);
            }
            final int bitrate = size.width * size.height * fps / 8;
            final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(RxCodec.encoderFormat(size.width, size.height, bitrate, fps, IFRAME_INTERVAL), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            return new Encoder(codec, new InputSurface(codec.createInputSurface()));
        }));
    }

    /**
     * Sets up the input surface's EGL context and makes it current on the calling thread, the one
     * that draws into it.
     */
    public Encoder eglSetup() {
        surface.eglSetup(EGL14.EGL_NO_CONTEXT);
        surface.makeCurrent();
        return this;
    }

    /** Starts the encoder: its output buffers (codec config, frames, end of stream) as they come. */
    public Observable<CodecEvent> onOutputBufferAvailable() {
        return RxCodec.startCodec(encoder).filter(e -> RxCodec.onOutputBufferAvailable.equals(e.action));
    }
}
