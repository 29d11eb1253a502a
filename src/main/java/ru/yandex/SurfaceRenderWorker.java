/*
 * Background loop that renders tiles queued in a TiledSurface layer pool. Under the surface's wait
 * lock, nextTile wraps the update counter to 0 at the pool length and takes the pool entry at the
 * index from incrementUpdateCount. Work counts as pending while the update count differs from the
 * skip count. When none is pending, the worker waits on the same lock until notified, and it exits
 * once the surface reports stopped.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.TiledSurface;

public class SurfaceRenderWorker implements Runnable {

	private boolean hasPendingTiles() {
		boolean hasPendingTiles;
		synchronized (TiledSurface.getWaitLock(this.surface)) {
			hasPendingTiles =	TiledSurface.getUpdateCount(this.surface) != TiledSurface.getSkipCount(this.surface);
		}
		return hasPendingTiles;
	}

	private EmptyTile nextTile() {
		EmptyTile emptytile;
		synchronized (TiledSurface.getWaitLock(this.surface)) {
			if (TiledSurface.getUpdateCount(this.surface) >= TiledSurface.getLayerPool(this.surface).length) {
				TiledSurface.setUpdateCount(this.surface, 0);
			}
			emptytile = TiledSurface.getLayerPool(this.surface)[TiledSurface.incrementUpdateCount(this.surface)];
		}
		return emptytile;
	}

	final TiledSurface surface;
    public SurfaceRenderWorker(TiledSurface surface) {
		super();
		this.surface = surface;
	}

    @Override
    public void run() {
while(true) {
    	if(TiledSurface.isStopped(surface)) {
    		break;
    	}
    	try {
	        {
	            while (!TiledSurface.isStopped(surface) && hasPendingTiles()) {	
		            EmptyTile emptytile = nextTile();
		            if(emptytile != null){
		                emptytile.render(TiledSurface.getTileAnimator(this.surface));
		            }
	            }
	            synchronized (TiledSurface.getWaitLock(this.surface)) {
		            // Checking again while holding the lock means a notify sent between the render
		            // loop and wait is not missed. Any Throwable from rendering is swallowed and
		            // the loop continues.
		            if (!TiledSurface.isStopped(surface) && !hasPendingTiles())
		            try {
		            		TiledSurface.getWaitLock(this.surface).wait();
		            } catch(InterruptedException interruptedexception) { }
	            }
	        } 
    	}
    	catch (Throwable t) {
    	}
}
    }
}
