/*
 * Animates the map's rotation toward a target angle and maps points between rotated and unrotated
 * coordinates. setTargetAngle, setEnabled and setRotateLocked can call startRotation, which
 * computes a per-millisecond step for a 600 ms animation. It then either starts a thread running
 * run or wakes the waiting one; run advances animatedAngle roughly every 40 ms, requests repaints,
 * and waits when the animation is done. Point transforms use rotation, a rounded copy of
 * animatedAngle updated only by updateRotation. stop clears running and wakes the thread so it can
 * exit.
 */
package ru.yandex;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapRotator implements Runnable {

	private Thread thread;
	private volatile boolean running;
	private MapController mapController;
	private volatile float animatedAngle;
	private float angleStep;
	private int targetAngle;
	private int rotation;
	private boolean rotateLocked;
	private boolean enabled;
	private int elapsed;
	private long lastTime;

	private static float[] scratch = new float[2];

	private Point pivot = new Point(0, 0);

	public MapRotator(MapController mapController) {
		this.mapController = mapController;
		start();
	}

	/**
	 * Rotates about the origin; an angle whose integer part is zero returns the point unchanged.
	 */
	private synchronized PointF rotatePoint(float x, float y, float angle) {
		if ((int) angle != 0) {
			double cosa = Math.cos(Math.toRadians(angle));
			double sina = Math.sin(Math.toRadians(angle));

			return new PointF((float) (x * cosa - y * sina), (float) (x * sina + y * cosa));
		}
		return new PointF(x, y);
	}

	/**
	 * Rotates by angle degrees about (px, py); e.g. (2, 1) turned 90 degrees about (1, 1) gives
	 * (1, 2).
	 */
	private static PointF rotatePointAround(float x, float y, float px, float py, float angle) {
		if ((int) angle != 0) {
			double cosa = Math.cos(Math.toRadians(angle));
			double sina = Math.sin(Math.toRadians(angle));

			return new PointF((float) ((x * cosa - y * sina) - px * (cosa - 1) + py * sina), (float) ((x
					* sina + y * cosa)
					+ py * (1 - cosa) - px * sina));
		}
		return new PointF(x, y);
	}

	private synchronized void startRotation() {
		lastTime = System.currentTimeMillis();
		elapsed = 0;
		int delta = (int) (targetAngle - animatedAngle);

		// Takes the shorter way round; e.g. from 350 to 10, delta -340 becomes 20.
		if (Math.abs(delta) > 180) {
			delta = delta > 0 ? delta - 360 : delta + 360;
		}

		// degrees per millisecond, the animation lasts 600 ms
		angleStep = (float) delta / 600;

		if (Math.abs(angleStep) > 180) {
			angleStep = angleStep > 0 ? angleStep - 360 : angleStep + 360;
		}
		// run clears this field on exit, so after stop the next rotation creates a fresh thread;
		// otherwise notifyAll wakes the waiting run.
		if (thread == null) {

			thread = new Thread(this, "ymm-map-rotator");
			Thread lastThread = thread;
			while (lastThread != null && lastThread.isAlive()) {
				Thread.yield();
			}
			thread.start();
		} else {
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
	 * Applies the inverse perspective matrix only while rotating with perspective on, reusing the
	 * static scratch array for mapPoints.
	 */
	public synchronized PointF toPerspective(float x, float y) {

		PointF p = rotateToScreen(x, y);
		MapModel mapModel = mapController.getMapModel();

		if (isRotating() && mapModel.getPerspective()) {
			scratch[0] = p.x;
			scratch[1] = p.y;
			mapModel.getMatrixPerspBack().mapPoints(scratch);
			p.x = scratch[0];
			p.y = scratch[1];
		}
		return p;
	}

	public synchronized PointF rotateAroundPivot(float x, float y, float px, float py) {
		return rotatePointAround(x, y, px, py, rotation);
	}

	public void setTargetAngle(float angle) {
		targetAngle = Math.round(angle);

		// While locked or disabled the target is only stored; unlocking later starts the animation
		// if the angle still differs.
		if (!rotateLocked && enabled) {
			startRotation();
		}
	}

	public synchronized void setPivot(Point pivot) {
		this.pivot = pivot;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;

			// Disabling animates back to 0; enabling animates toward the stored target.
			if (!this.enabled) {
				targetAngle = 0;
			}
			startRotation();
		}
	}

	public boolean isRotating() {
		// Counts as rotating after disabling until the angle has returned to zero.
		if (!enabled && animatedAngle != 0) {
			return true;
		}
		return enabled;

	}

	public float getAngle() {
		// Truncates, e.g. 12.7 gives 12, whereas updateRotation rounds to 13.
		return (int) animatedAngle;
	}

	public synchronized PointF rotateToScreen(float x, float y) {
		ScreenPoint sp = getScreenPivot();
		// Uses the pivot's screen position and the negated angle; rotateForward and rotateBackward
		// use the raw pivot instead.
		return rotatePointAround(x, y, sp.getX(), sp.getY(), -rotation);
	}

	public void setAnimatedAngle(float angle) {
		this.animatedAngle = angle;
	}

	public synchronized void setRotateLocked(boolean rotateLocked) {
		if (this.rotateLocked != rotateLocked) {
			this.rotateLocked = rotateLocked;
			if (!this.rotateLocked && enabled && animatedAngle != targetAngle) {
				startRotation();
			}
		}
	}

	public int getRotation() {
		return rotation;
	}

	public synchronized PointF rotateForward(float x, float y) {
		return rotatePointAround(x, y, pivot.x, pivot.y, rotation);
	}

	public synchronized PointF rotateBackward(float x, float y) {
		return rotatePointAround(x, y, pivot.x, pivot.y, -rotation);
	}

	public synchronized void updateRotation() {
		// Point transforms see a new angle only after this call.
		rotation = Math.round(animatedAngle);
	}

	public synchronized PointF rotateByAngle(float x, float y) {
		return rotatePoint(x, y, rotation);
	}

	public ScreenPoint getScreenPivot() {
		PointF p = mapController.getTiledSurface().toScreenPoint(pivot);
		return new ScreenPoint(p.x, p.y);
	}

	public boolean isRotateLocked() {
		return rotateLocked;
	}

	public synchronized void start() {
		running = true;
	}

	public synchronized Thread stop() {
		running = false;
		synchronized (this) {
			notifyAll();
		}
		return thread;
	}

	@Override
	public synchronized void run() {
		while (running) {
			while (running) {
				// Ends stepping once the integer part reaches the target or no step was computed.
				if (angleStep == 0 || (int) animatedAngle == targetAngle) {
					break;
				}
				MapModel mapModel = mapController.getMapModel();
				// While enabled, a blocked rotation or pending pivot change halts the animation
				// until the next startRotation wakes it.
				if ((mapModel.isBlockRotate() || mapModel.isNeedChangePivot()) && enabled) {
					break;
				}

				// Steps by real elapsed time; e.g. a step of 0.05 degrees per millisecond over a
				// 40 ms wait adds 2 degrees.
				long delta = System.currentTimeMillis() - lastTime;
				lastTime = System.currentTimeMillis();
				elapsed += delta;

				// Past 600 ms the angle snaps exactly to the target.
				if (elapsed > 600) {
					setAnimatedAngle(targetAngle);
					mapController.notifyRepaint();
					break;
				}
				setAnimatedAngle(animatedAngle + angleStep * delta);
				mapController.notifyRepaint();

				try {
					// wait releases the lock between frames, so the synchronized transforms and
					// startRotation can run.
					wait(40);
				} catch (Exception e) {
				}
			}

			// Sleeps until startRotation or stop notifies.
			if (running) {
				try {
					wait();
				} catch (Exception e) {

				}
			}
		}
		thread = null;
	}

}
