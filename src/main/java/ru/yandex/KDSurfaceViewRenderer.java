/*
 * GL renderer that runs the application's redraw on the GL thread while holding the view's
 * monitor. Every frame marks the context as present, but drawing happens only when
 * isRedrawRequired is set; the thread is registered as main only while drawing, and a thread
 * waiting on the view is then woken.
 */
package ru.yandex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.yandex.core.CoreApplication;
import ru.yandex.core.KDSurfaceView;

public class KDSurfaceViewRenderer implements GLSurfaceView.Renderer
{
    final KDSurfaceView view;

    public KDSurfaceViewRenderer(KDSurfaceView view)
    {
        this.view = view;
    }

    public void onDrawFrame(GL10 gl)
    {
        synchronized (view) {
            view.isContext = true;

            // Without a pending redraw the frame returns early and no waiting thread is notified.
            if (!view.isRedrawRequired)
                return;

            // Registration brackets the redraw, so the core treats the GL thread as main only for
            // this call.
            CoreApplication.registerCurrentThreadAsMain();

            CoreApplication.redraw();

            CoreApplication.unregisterCurrentThreadAsMain();

            view.notify();
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        synchronized (view) {
            // GLSurfaceView calls this when the surface is created, including after the EGL
            // context is recreated, so the flag marks that earlier GL state is gone.
            view.isContextLost = true;
        }
    }
}
