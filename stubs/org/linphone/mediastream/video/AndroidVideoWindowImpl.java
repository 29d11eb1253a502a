// Stand-in for linphone's AndroidVideoWindowImpl (org.linphone.mediastream.video): tells the listener when the
// rendering and preview surfaces are ready or destroyed, until released.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingSurface;
    private final SurfaceView previewSurface;
    private final SurfaceHolder.Callback renderingCallback;
    private final SurfaceHolder.Callback previewCallback;

    public AndroidVideoWindowImpl(final SurfaceView renderingSurface, final SurfaceView previewSurface, final VideoWindowListener listener) {
        this.renderingSurface = renderingSurface;
        this.previewSurface = previewSurface;
        renderingCallback = new Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        };
        previewCallback = new Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        };
        renderingSurface.getHolder().addCallback(renderingCallback);
        previewSurface.getHolder().addCallback(previewCallback);
    }

    public void release() {
        renderingSurface.getHolder().removeCallback(renderingCallback);
        previewSurface.getHolder().removeCallback(previewCallback);
    }

    private abstract static class Callback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
