/*
 * Shows the map on a TextureView and drives its drawing from a looper thread named ymm-main. When
 * the surface texture appears, the thread is started if it is not running, the caller spins until
 * that thread's handler exists, any queued message codes are sent, and the controller is sized and
 * started. When the surface is destroyed, the view pauses, stops the controller, posts MSG_QUIT
 * and joins the thread. notifyRepaint sets the invalidate flag and posts MSG_REPAINT. doRepaint
 * draws only while that flag is set and always reschedules MSG_REPAINT 700 ms later. Touch and
 * trackball events go straight to MapController.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Map;

import ru.yandex.MapTextureHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

public final class MapTextureView extends TextureView 
        implements MapViewInterface, TextureView.SurfaceTextureListener, Runnable {

    public MapTextureView(Context context, MapView parentViewGroup) {
        super(context);
        init(context, parentViewGroup);
    }
    
    public MapTextureView(Context context, AttributeSet attrs, MapView parentViewGroup) {
        super(context, attrs);
        init(context, parentViewGroup);
    }
    
    private void init(Context context, MapView parentViewGroup) {
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());
        mParentViewGroup = parentViewGroup;
        getResources().getDisplayMetrics();
        mMapController = new MapController(this, mParentViewGroup);

        firstRun = false;
        delayedMessages = new ArrayList<Integer>();
        setSurfaceTextureListener(this);
        // The view starts paused with the surface marked destroyed, so notifyRepaint only sets the
        // flag and doRepaint draws nothing until onSurfaceTextureAvailable clears both.
        paused = true;
        findTownWarningWasShown = false;
        surfaceDestroyed = true;
        mapMoved = false;
        
        setFocusableInTouchMode(true);
        setFocusable(true);
        mHeight = 0;
        mWidth = 0;
    } 
    
    private boolean isInvalidate() {
        return invalidate;
    }   

    /**
     * Sends each queued code to the handler in order and then clears the queue. If the handler is
     * still null, it waits 250 ms once, and if the handler is still missing the codes are dropped.
     * Both the surface callback and the looper thread call it, and synchronized keeps them from
     * sending the list twice.
     */
    private synchronized void processDelayedMessages() {
        if (!delayedMessages.isEmpty()) {  
            if (handler == null) {
                try {
                    Thread.sleep(250);
                } catch(Exception e) {
                }
            }
            if (handler != null) {
                for (Integer number : delayedMessages) {
                    handler.sendEmptyMessage(number.intValue());
                }
            }
            delayedMessages.clear();  
        } 
    }
    
    private void startAll()  {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mMapController.startAll();
        
        // paused is cleared before notifyRepaint, so that call really posts a repaint instead of
        // only setting the flag.
        paused = false;
        notifyRepaint();
    }


    /**
     * MSG_QUIT makes the looper thread call doQuit, which ends the loop. The wait for it lets a
     * surface that comes back at once start a new map thread.
     */
    private void stopAll() {
        mMapController.stopAll();
        if (handler != null) {
            try {
                handler.sendEmptyMessage(MSG_QUIT);
                mainThread.join();
            } catch(Exception e) { 
            }
        } 
    }

    /**
     * Runs on the map thread: quitting its looper lets Looper.loop in run return, which ends the
     * thread and releases the join in stopAll. Nulling handler stops notifyRepaint and doRepaint
     * from posting again.
     */
    public void doQuit() {
        running = false;
        handler = null;
        Looper.myLooper().quit();
    }

    public void doRepaint() {
        // New tiles force a redraw even when nothing called notifyRepaint.
        if(mMapController.getTiledSurface().updateTiles()) {
            setInvalidate(true);
        }
        // With no surface, the pending invalidation is dropped without drawing, but the 700 ms
        // reschedule below still happens.
        if (surfaceDestroyed) {
            setInvalidate(false);
        }
        if (isInvalidate()) {
            setInvalidate(false);
            Canvas canvas = null;
            try {
                canvas = lockCanvas(null);
                if (canvas != null) { 
                    drawFrame(canvas);
                } else {
                    // No surface of its own (a window drawn in software): MapView draws the frame.
                    mParentViewGroup.postInvalidate();
                }
            } catch (Throwable e) {
                // drawing errors are ignored; the next repaint is still scheduled
            } finally {
                if (canvas != null) {
                    unlockCanvasAndPost(canvas);
                }
            }
        }
        if (handler != null) {
            // Removing before sending leaves only the one newly sent MSG_REPAINT pending on this
            // handler, so repeated calls do not pile up repaints.
            handler.removeMessages(MSG_REPAINT);
            handler.sendEmptyMessageDelayed(MSG_REPAINT, 
                    700);
        }
    }

    /**
     * Draws the tiles, then the overlay items over them.
     */
    void drawFrame(Canvas canvas) {
        mMapController.drawMap(canvas);
        Map<OverlayItem, IRender> mapForDrawing = 
                mMapController.getOverlayManager().prepareDraw();
        OverlayItem overlayItems[] = 
                mapForDrawing.keySet().toArray(new OverlayItem [0]);
        // prepareDraw returns the items in draw order, so later items paint over
        // earlier ones.
        for(OverlayItem item : overlayItems) {
            IRender impl = mapForDrawing.get(item);
            impl.draw(canvas, item);
        }                   
    }

    @Override
    public MapController getMapController() {
        return mMapController;
    }
    
    @Override
    public synchronized void notifyRepaint() {
        setInvalidate(true);
        // Without a post, the flag alone waits for the next scheduled doRepaint; startAll calls
        // back here once the view is unpaused.
        if (!paused && handler != null && running) {
            try {
                handler.removeMessages(MSG_REPAINT);
                handler.sendEmptyMessage(MSG_REPAINT);
            } catch(Exception e) {     
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        if (!running) {
            running = true;
            mainThread = new Thread(this, "ymm-main");
            mainThread.start();
            // Spins until run has assigned the volatile handler, because processDelayedMessages
            // and the repaints started by startAll need it.
            while(handler == null) {
                Thread.yield();
            }
        }
        // This is cleared before startAll so that the first repaint actually draws.
        surfaceDestroyed = false;
        processDelayedMessages();
        mMapController.surfaceCreated();
        mMapController.sizeChanged(width, height);
        startAll();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceDestroyed = true;
        paused = true;
        mMapController.surfaceDestroyed();
        stopAll();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        try {
            // The size is stored before the controller call, so it is kept even when sizeChanged
            // throws and the exception is ignored.
            mWidth = width;
            mHeight = height;
            mMapController.sizeChanged(width, height);
        } catch(Exception e) {
            
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mMapController.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return mMapController.onTrackballEvent(event);
    }
    
    @Override
    public void run() {
        // The looper is prepared before the handler is created, and loop() then handles messages
        // until doQuit quits it.
        Looper.prepare();
        handler = new MapTextureHandler(this);
        processDelayedMessages();
        Looper.loop();
    }
    
    public void setInvalidate(boolean b) {
        invalidate = b;
    }

    public static final int MSG_NONE = -1;
    public static final int MSG_REPAINT = 0;
    public static final int MSG_QUIT = 1;
   
    private MapView mParentViewGroup;
    private MapController mMapController;
    
    private int mWidth = 0;
    private int mHeight = 0;

    private ArrayList<Integer> delayedMessages;
    /**
     * The map thread writes this and the UI thread reads it, so volatile makes the new handler
     * visible to the spin in onSurfaceTextureAvailable.
     */
    private volatile Handler handler;
    private Thread mainThread;

    boolean invalidate = false;

    public Point bufPoint = new Point();
    public PointF bufPointF = new PointF();

    public boolean mapMoved;

    boolean findTownWarningWasShown;
    int notifiedNewsId;
    boolean firstRun;
    /**
     * These flags are read on both the UI thread and the map thread, so volatile keeps each thread
     * seeing the other's latest value.
     */
    volatile boolean surfaceDestroyed;
    volatile boolean running;
    volatile boolean paused;
}
