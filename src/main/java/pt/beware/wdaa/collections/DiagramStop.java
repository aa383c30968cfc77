/*
 * Renders one route stop as a row with a marker (an icon image or a numbered badge), a connecting
 * line, the stop's name, a gallery image, its last distance and, in B2C mode, its ratings. setup
 * inflates the layout, finds the child views and applies the text color and bold typeface once.
 * setupWithRoutePoint then fills those views from a Route and RoutePoint, so setup must have run
 * first. The route type decides the marker style. For sequenced routes, the drawLine flag, set
 * beforehand through drawLine, decides whether the line shows. Clicking the row runs the inherited
 * openPointDetailsAction.
 */
package pt.beware.wdaa.collections;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class DiagramStop extends BaseDiagramStop {

    private static final String TAG = DiagramStop.class.getSimpleName();
    /**
     * Marker size in dp; ballWidthDP reuses it, so both stay at 30.
     */
    public static final int POINT_SIZE_DP = 30;
    public static final int heightDP = 200;
    public static final int ballWidthDP = POINT_SIZE_DP;
    public static final int leftMarginDP = 13;
    /**
     * Filled in setup with a copy of the configured rating types, so changes to this list do not
     * reach the configuration's own list.
     */
    List<Configuration.RatingTypes> ratingTypes;
    private View line;
    /**
     * Set by drawLine and read only when setupWithRoutePoint runs, so calling drawLine later does
     * not change a stop that is already set up.
     */
    private boolean drawLine;
    private ImageView imageView;
    private TextView pointName;
    private TextView txtDistance;
    private ImageView pointIcon;
    private TextView textIcon;
    private Utils.RatingHelper ratingHelper;
    /**
     * Theme colors are read once, when the instance is built, so later theme changes do not reach
     * this view.
     */
    private final int colorOverWhite = BaseApp.theme().colorOverWhite();
    private final int colorOverColorOverWhite = BaseApp.theme().colorOverColorOverWhite();


    public DiagramStop(Context context) {
        super(context);
    }

    public DiagramStop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagramStop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DiagramStop(Context context, BaseDiagramStop previousDiagramStop) {
        super(context, previousDiagramStop);
    }

    @Override
    protected void setup() {
        // Inflates the stop layout with this view as its parent, so the findViewById calls below
        // look among its children.
        final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.b2c_route_stop_item, this);

        ratingTypes = new ArrayList<Configuration.RatingTypes>(Configuration.getConfiguration().getRatings());

        line = findViewById(R.id.line);
        pointName = (TextView) findViewById(R.id.pointName);
        imageView = (ImageView) findViewById(R.id.image);
        txtDistance = (TextView) findViewById(R.id.txtDistanceRoute);
        pointIcon = (ImageView) findViewById(R.id.point_img);
        textIcon = ((TextView) findViewById(R.id.text_icon));
        ratingHelper = new Utils.RatingHelper(this);

        // Name and distance share the main text color, and the distance icon is tinted to match.
        final int textColor = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);
        pointName.setTextColor(textColor);
        txtDistance.setTextColor(textColor);
        ImageUtils.tint((ImageView) findViewById(R.id.imgDistanceRoute), textColor);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, pointName, txtDistance);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Setup
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setupWithRoutePoint(Route route, RoutePoint point) {
        this.route = route;
        this.routePoint = point;

        // The tag holds the same stop number that the badge shows.
        setTag(routePoint.getStopNumber(true));

        // Unsequenced routes show the point's own icon and never a connecting line, whatever
        // drawLine was set to.
        if (route.getType() == Route.RouteType.no_sequence) {
            pointIcon.setVisibility(View.VISIBLE);
            textIcon.setVisibility(View.GONE);
            // The background gets the over-white color and the icon gets the contrasting color
            // drawn on top of it.
            ImageUtils.tint(pointIcon.getBackground(), colorOverWhite);
            ImageUtils.tint(pointIcon, colorOverColorOverWhite);

            UIL.displayImage(routePoint.icon_link, pointIcon);
            line.setVisibility(View.GONE);
        } else {
            // Sequenced routes show the stop number in a tinted badge instead of an icon.
            pointIcon.setVisibility(View.GONE);

            textIcon.setVisibility(View.VISIBLE);
            ImageUtils.tint(textIcon.getBackground(), colorOverWhite);
            textIcon.setTextColor(colorOverColorOverWhite);
            textIcon.setText(String.valueOf(routePoint.getStopNumber(true)));

            // The line appears only if drawLine(true) was called before this setup.
            if (drawLine) {
                line.setVisibility(View.VISIBLE);
                line.setBackgroundColor(colorOverWhite);
            } else {
                line.setVisibility(GONE);
            }
        }

        pointName.setText(routePoint.getName());

        setImage(imageView, routePoint);

        txtDistance.setText(distanceToText(routePoint.getLastDistance()));
        setOnClickListener(openPointDetailsAction);

        // Ratings are passed as a copy, and only in B2C mode.
        if (Registry.isB2C()) ratingHelper.setRatings(new ArrayList<>(point.getRatings()));
    }

    /**
     * Null gives an empty string; otherwise the float is truncated toward zero before formatting,
     * so 152.9 becomes 152 and 0.7 becomes 0.
     */
    protected static String distanceToText(@Nullable Float distanceTo) {
        return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void drawLine(boolean b) {
        this.drawLine = b;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    private void setImage(final ImageView target, final RoutePoint routePoint) {
        String firstGalleryUrl = routePoint.getFirstGalleryUrl();
        if (firstGalleryUrl != null) {
            UIL.displayImage(firstGalleryUrl, target);
        } else {
            target.setImageDrawable(null);
        }
    }
}
