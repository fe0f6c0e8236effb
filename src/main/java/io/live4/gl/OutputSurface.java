package io.live4.gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import rx.Emitter;
import rx.Observable;

/**
 * A decoder's output surface: a SurfaceTexture over an external texture of the EGL context current
 * when it was set up. Each decoded frame becomes the texture's image on updateTexImage, and
 * drawImage draws it with the watermark into the current EGL surface.
 */
public class OutputSurface {
    private final int width;
    private final int height;
    private final int textureId;
    private final TextureRender textureRender;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    private OutputSurface(int width, int height, int textureId, TextureRender textureRender) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.textureRender = textureRender;
        this.surfaceTexture = new SurfaceTexture(textureId);
        this.surface = new Surface(surfaceTexture);
    }

    /** Needs a current EGL context on the calling thread; the texture and shaders are made in it. */
    public static OutputSurface setupOutputSurface(int width, int height, Bitmap watermark) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        final int textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        final TextureRender textureRender = new TextureRender(width, height, watermark, textureId);
        textureRender.surfaceCreated();
        return new OutputSurface(width, height, textureId, textureRender);
    }

    /** The Surface a decoder renders into. */
    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * One item per new frame in the SurfaceTexture. The SurfaceTexture was made on a thread without
     * a Looper, so they arrive on the main Looper.
     */
    public Observable<SurfaceTexture> onFrameAvailable() {
        return Observable.create(emitter -> {
            surfaceTexture.setOnFrameAvailableListener(emitter::onNext);
            emitter.setCancellation(() -> surfaceTexture.setOnFrameAvailableListener(null));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /** Latches the newest frame into the texture; on the thread of the texture's EGL context. */
    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    /** Draws the latched frame and the watermark into the current EGL surface. */
    public void drawImage() {
        textureRender.drawFrame(surfaceTexture);
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
    }
}
