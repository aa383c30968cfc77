/*
 * Base for a route-diagram stop view: every constructor calls the subclass's setup() to build its
 * layout, and the stop is then bound to a route and point through setupWithRoutePoint. setRoute
 * stores the route and fills a static list of regular routes shared by all stops, and
 * openPointDetailsAction reports clicks to the registered listener.
 */
package pt.beware.RouteCore.UI;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;

/**
 * Base class for a stop in a diagram.
 */
public abstract class BaseDiagramStop extends LinearLayout {

	protected static ArrayList<Route> regularRoutes;
	protected Route route;
	protected RoutePoint routePoint;
	@Nullable protected BaseDiagramStop previousDiagramStop;

	private OnRoutePointClickListener clickListener;

	/**
	 * Passes the stop's current route and point to the listener from setOnClickListener, so that
	 * listener must be set before a click arrives.
	 */
	protected View.OnClickListener openPointDetailsAction = new View.OnClickListener() {
		@Override public void onClick(View v) {
			clickListener.onClick(route, routePoint);
		}
	};

	public void setOnClickListener(OnRoutePointClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public BaseDiagramStop(Context context) {
		super(context);
		setup();
	}

	protected BaseDiagramStop(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	protected BaseDiagramStop(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup();
	}

	/**
	 * setup() runs inside this(context), before previousDiagramStop is assigned here.
	 */
	public BaseDiagramStop(Context context, @Nullable BaseDiagramStop previousDiagramStop) {
		this(context);
		this.previousDiagramStop = previousDiagramStop;
	}

	public abstract void setupWithRoutePoint(Route route, RoutePoint point);

	protected void setRoute(Route route) {
		this.route = route;
		// The list is static, so it is loaded only once for all stops.
		if (regularRoutes == null) {
			Log.d("Diagram stop", "get regular routes");
			regularRoutes = RouteCoreHelper.getRegularRoutes();
		}
	}

	public abstract void drawLine(boolean isNext);

	protected abstract void setup();

	interface OnRoutePointClickListener {
		void onClick(Route route, RoutePoint point);
	}
}
