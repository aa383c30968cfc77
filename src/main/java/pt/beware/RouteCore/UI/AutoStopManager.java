package pt.beware.RouteCore.UI;

import android.location.Location;
import android.os.Handler;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

/**
 * A class that manages automatic stops of the route positioning. <br/>
 * It calls the timeout callback after a given time without any entering-stop events (interval). <br/>
 *
 * @see #setup(Runnable)
 * @see #cancel()
 * @see #changeInterval(int)
 */
public class AutoStopManager implements RoutePositioningListener {

	private static final String TAG = CodeUtils.getTag(AutoStopManager.class);
	/**
	 * Created lazily on first get() and shared by every caller, so its callback and interval are
	 * app-wide.
	 */
	static AutoStopManager instance = null;
	/**
	 * Time between STOP events that it takes for the timeout to be reached.<br/>
	 * -1 means no auto-stop.
	 */
	static int intervalMillis = -1;

	/**
	 * Built with no Looper argument, so it binds to the thread that first calls get(); that thread
	 * must have a Looper.
	 */
	Handler autoStopHandler = new Handler();
	private Runnable onTimeout;
	/**
	 * Cancels the manager and runs the timeout callback.
	 */
	private Runnable onTimeoutInternal = new Runnable() {
		@Override
		public void run() {
			// Cancels before the callback runs, so the callback may call setup() again and get a
			// fresh timer.
			AutoStopManager.this.cancel();
			if (onTimeout != null) onTimeout.run();
		}
	};

	private AutoStopManager() {}

	public static AutoStopManager get() {
		if (instance == null) instance = new AutoStopManager();
		return instance;
	}

	/**
	 * Sets up the auto-stop manager with a callback.
	 *
	 * @param onTimeout the {@link Runnable} that is called after timeout is reached (after interval time with no STOP event).
	 */
	public void setup(Runnable onTimeout) {
		this.onTimeout = onTimeout;
		RoutePositioning.getOrFail().addListener(this);
		resetTimer();
	}

	/**
	 * Changes the auto stop interval.
	 *
	 * @param minutes Interval time in minutes during which there can be no STOPPING event.
	 */
	public void changeInterval(int minutes) {
		// For example, 5 minutes gives 300000 ms. Zero or negative minutes leave no timer. Above
		// 35791 minutes the int product wraps negative.
		intervalMillis = minutes * 60 * 1000;
		resetTimer();
	}

	/**
	 * Removes the auto-stop manager as a positioning listener and clears its handler callbacks.
	 */
	public void cancel() {
		Log.i(TAG, "cancel");
		RoutePositioning.removeListener(this);
		autoStopHandler.removeCallbacksAndMessages(null);
	}

	private void resetTimer() {
		// Clears any pending timeout so at most one is ever queued.
		autoStopHandler.removeCallbacksAndMessages(null);
		if (intervalMillis > 0)
			autoStopHandler.postDelayed(onTimeoutInternal, intervalMillis);
	}

	@Override
	public void onEnteringStop(RoutePoint point) {
		// Only entering a stop restarts the countdown. Other positioning events leave it running.
		resetTimer();
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onExitingStop(RoutePoint point) {}

	@Override
	public void onEnteringPoint(Point point) {}

	@Override
	public void onExitingPoint(RoutePoint point) {}

	@Override
	public void onSection(RoutePoint stopBefore, RoutePoint stopAfter, double percentage) {}
}
