/*
 * Renders decoded video into a TextureView that registers itself as its own texture listener. When
 * the texture becomes available it makes a Surface for it, and when the texture is destroyed it
 * releases that Surface. Each texture event goes to the single SurfaceListener and to the listener
 * list. getSurface can also build the Surface on demand if a texture exists first. The video size,
 * which may be written from the decoding thread, feeds onMeasure. In scale mode 0, onMeasure
 * shrinks one side so the view keeps the video's aspect ratio. Size changes ask the ZoomAttacher
 * to update.
 */
package com.melraro.va;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import lib.zoom.view.gesture.attach.ZoomAttacher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TextureView render target. It owns the Surface of its texture, passes texture events to any
 * number of listeners and to one SurfaceListener, keeps the video's aspect ratio in scale mode 0
 * and lets its ZoomAttacher follow size changes.
 */
public class TSTextureView extends TextureView implements VideoRenderView, TextureView.SurfaceTextureListener {

    public interface SurfaceListener {
        void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);

        boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);
    }

    /**
     * The copy-on-write list lets listeners be added or removed while an event is being
     * dispatched. Each loop walks a snapshot, so a listener removed during a callback still gets
     * that one event.
     */
    private final List<SurfaceTextureListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only one slot: a second setSurfaceListener replaces the first, and null turns this path off.
     */
    private SurfaceListener surfaceListener;
    private ZoomAttacher attacher;
    private Surface surface;
    /**
     * Volatile because setVideoSize may write these on the decoding thread while onMeasure reads
     * them on the UI thread.
     */
    private volatile int videoWidth;
    private volatile int videoHeight;
    /**
     * Starts at 0, so the aspect ratio is kept until another mode is set.
     */
    private byte scaleMode;

    public TSTextureView(Context context) {
        this(context, null);
    }

    public TSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Texture events come here first and are fanned out from here. TextureView holds one
        // listener, so a later setSurfaceTextureListener call would replace this view and stop the
        // fan-out; use addSurfaceTextureListener instead.
        super.setSurfaceTextureListener(this);
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    public void setAttacher(ZoomAttacher attacher) {
        this.attacher = attacher;
    }

    public void addSurfaceTextureListener(SurfaceTextureListener listener) {
        listeners.add(listener);
    }

    public void removeSurfaceTextureListener(SurfaceTextureListener listener) {
        listeners.remove(listener);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public Surface getSurface() {
        // Returns null while there is no texture. Once a Surface exists it is reused until
        // onSurfaceTextureDestroyed releases it and clears the field.
        SurfaceTexture texture = getSurfaceTexture();
        if (surface == null && texture != null) {
            surface = new Surface(texture);
        }
        return surface;
    }

    @Override
    public void setScaleMode(byte mode) {
        this.scaleMode = mode;
        // Posting runs the relayout on the UI thread whatever thread sets the mode; onMeasure
        // reads the new mode on that pass.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * May be called from the decoding thread; the caller requests the layout on the UI thread.
     */
    @Override
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Worked example: measured 1080x1080 with a 1920x1080 video. 1080*1080 is not greater than
        // 1080*1920, so height = 1080*1080/1920 = 607 and the view becomes 1080x607. Integer
        // division rounds down. A zero size on either side skips the adjustment.
        if (scaleMode == 0 && videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (attacher != null) {
            // The attacher is told after the new size is in place, so it works from the final view
            // bounds.
            attacher.update();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The SurfaceListener is called before the general listeners, so it sees the new Surface
        // first.
        surface = new Surface(texture);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureAvailable(texture, width, height);
        }
        for (SurfaceTextureListener listener : listeners) {
            listener.onSurfaceTextureAvailable(texture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Size changes reach only the listener list, because SurfaceListener has no size callback.
        for (SurfaceTextureListener listener : listeners) {
            listener.onSurfaceTextureSizeChanged(texture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The result is true only if the SurfaceListener and every listener return true. The
        // non-short-circuit &= still calls each listener after one has returned false.
        boolean release = true;
        if (surfaceListener != null) {
            release = surfaceListener.onSurfaceTextureDestroyed(texture);
        }
        for (SurfaceTextureListener listener : listeners) {
            release &= listener.onSurfaceTextureDestroyed(texture);
        }
        // Listeners run before the Surface is released, so during their callbacks getSurface still
        // returns it.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return release;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        for (SurfaceTextureListener listener : listeners) {
            listener.onSurfaceTextureUpdated(texture);
        }
    }
}
