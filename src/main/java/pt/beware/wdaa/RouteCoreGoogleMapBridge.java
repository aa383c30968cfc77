/*
 * Builds the bitmaps that the map bridge places on a Google map by overriding hooks of
 * BaseRouteCoreGoogleMapBridge. These are a speech-balloon label, circled icons for points of
 * interest and hotels, a numbered pin for route stops, and the current-location marker. setup()
 * also replaces the default colour after the base setup runs. Colours come from BaseApp.theme(), a
 * route's own colour or Configuration. Route-stop numbers use the shared MARKER_TYPEFACE. Two
 * static helpers draw a white number over a marker: one on a plain circle and one on a tinted pin
 * drawable. Only the pin version is called here.
 */
package pt.beware.wdaa;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MapHelper;
import com.renleren.common.utils.TypeFaceManager;
import com.google.android.gms.maps.GoogleMap;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.IconMaker;
import pt.beware.wdaa.services.Configuration;

public class RouteCoreGoogleMapBridge extends BaseRouteCoreGoogleMapBridge {

    private static final String TAG = CodeUtils.getTag(RouteCoreGoogleMapBridge.class);

    /**
     * Loaded once when the class is initialised. It is public and not final, so any caller can
     * swap the typeface used for route-stop numbers.
     */
    public static Typeface MARKER_TYPEFACE = TypeFaceManager.getTypeFace(EntityTheme.TYPEFACE_BOLD);

    public RouteCoreGoogleMapBridge(final View viewToShowWhileLoadingMap, final GoogleMap mMap) {
        super(viewToShowWhileLoadingMap, mMap);
    }

    public RouteCoreGoogleMapBridge(final View viewToShowWhileLoadingMap, final GoogleMap mMap,
            final RCMapOptions mapOptions) {
        super(viewToShowWhileLoadingMap, mMap, mapOptions);
    }

    @Override
    protected void setup() {
        // The base setup runs first, so the dark grey assigned next replaces any defaultColor that
        // setup left.
        super.setup();
        defaultColor = Color.parseColor("#303030");
    }

    @Override
    protected Bitmap getLocationBitmap() {
        // The location marker is drawn by IconMaker in the app's main colour, read again on every
        // call.
        return IconMaker.drawLocationBitmap(22, Configuration.getMainColor());
    }

    /**
     * Lays the text out centred in a StaticLayout 100dp wide at 14sp. It measures how far the
     * lines actually reach and shrinks the bitmap to that width plus padding. It then draws a
     * rounded body with a small downward triangle under it, and places the text inside the body.
     */
    @Override
    protected MapHelper.AnchoredBitmap makeBalloonImage(final String lines) {

        int bgColor = BaseApp.theme().colorOverWhite();
        int textColor = BaseApp.theme().colorOverColorOverWhite();
        // The arrow is as wide as the horizontal padding, and it is as tall as the vertical
        // padding. The corner radius also equals the vertical padding.
        int padV = ImageUtils.dp2px(3), padH = ImageUtils.dp2px(6);
        int textW = ImageUtils.dp2px(100);

        int arrowW = padH;
        int arrowH = padV;
        int radius = padV;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textPaint.setTextSize((int) px);
        textPaint.setColor(textColor);
        StaticLayout tlayout = new StaticLayout(lines, textPaint, textW, Layout.Alignment.ALIGN_CENTER,
                                                1.0f, 0.0f,
                                                true);

        // The bounds start inverted (left at the full width, right at zero), so the first line
        // always replaces them. For example, centred lines spanning 20–80 and 30–70 px in a 100 px
        // layout give left 20 and right 80, so textWidth is 60.
        int left = textW, right = 0;
        for (int i = 0; i < tlayout.getLineCount(); i++) {
            float lineRight = tlayout.getLineRight(i);
            if (right < lineRight) right = (int) Math.ceil(lineRight);
            float lineLeft = tlayout.getLineLeft(i);
            if (lineLeft < left) left = (int) lineLeft;
        }

        int textWidth = right - left;
        int textHeight = tlayout.getHeight();

        // Padding is added once per axis, so each side gets half of it. The arrow strip adds its
        // height below the body.
        int totalWidth = textWidth + padH;
        int totalHeight = textHeight + padV + arrowH;

        // (totalWidth - textWidth) / 2 equals padH / 2. Subtracting left then shifts the layout so
        // its leftmost ink lands there. With padH 12 and left 20, x = 6 - 20 = -14.
        int x = (totalWidth - textWidth) / 2 - left;
        // This centres the text vertically in the body only, so it gives padV / 2, because the
        // arrow strip is left out of the calculation.
        int y = (totalHeight - arrowH - textHeight) / 2;

        Paint balloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        balloonPaint.setColor(bgColor);

        Path p = new Path();
        // The body rectangle stops above the arrow strip. The triangle then runs from the body's
        // bottom edge, at the centre plus or minus half the arrow width, down to the bitmap's
        // bottom centre.
        p.addRoundRect(new RectF(0, 0, totalWidth, totalHeight - arrowH), radius, radius, Path.Direction.CW);
        p.moveTo(totalWidth / 2 - arrowW / 2, totalHeight - arrowH);
        p.lineTo(totalWidth / 2, totalHeight);
        p.lineTo(totalWidth / 2 + arrowW / 2, totalHeight - arrowH);
        p.close();

        // ARGB_8888 keeps every pixel outside the path transparent, so only the balloon shape
        // shows on the map.
        Bitmap output = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawPath(p, balloonPaint);

        // The translate is undone by restore, so it applies only to drawing the text.
        canvas.save();
        canvas.translate(x, y);
        tlayout.draw(canvas);
        canvas.restore();

        // The CENTER_BOTTOM anchor puts the arrow tip on the item's map position.
        return new MapHelper.AnchoredBitmap(output, MapHelper.AnchorPlacement.CENTER_BOTTOM);
    }

    @Nullable
    @Override
    protected MapHelper.AnchoredBitmap getPoiImage(MapItem rc) {
        // rc is cast to Point, so any MapItem that is not a Point throws ClassCastException here.
        final int dp2px = ImageUtils.dp2px(15);
        final Point.PointType pointType = ((Point) rc).getType();
        switch (pointType) {
            default:
                break;
        }

        Bitmap image = MySightPOI.iconForPOI((Point) rc, dp2px);
        // The circle takes the current route's colour when a route is set, and the theme colour
        // otherwise.
        int i = route != null ? route.getColor() : BaseApp.theme().colorOverWhite();
        Bitmap bitmap = IconMaker.wrapWithCircle(i, image, 25);
        return new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER);
    }

    @Override
    protected MapHelper.AnchoredBitmap getHotelImage(final MapItem rc) {
        int s = ImageUtils.dp2px(15);
        final Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rooms),
                                                       s, s, true);
        final Bitmap bitmap = IconMaker.wrapWithCircle(BaseApp.theme().colorOverWhite(), image, 25);
        return new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER);
    }

    @Override
    protected MapHelper.AnchoredBitmap getRoutePointImage(RoutePoint rc) {

        // A pin with the stop number is used. The CENTER_BOTTOM anchor keeps the pin's tip on the
        // stop.
        Bitmap bitmap = drawNumberedMySightMarker2(getResources(),
                                                   rc.getStopNumber(true),
                                                   BaseApp.theme().colorOverWhite(),
                                                   MARKER_TYPEFACE
                                                  );
        return new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER_BOTTOM);
    }

    /**
     * Fills a circle of sideDp × density pixels with the given colour. If n is not null, it writes
     * n in white, centred horizontally on a point slightly left of the middle. For example, sideDp
     * 30 at density 2 gives side 60 and center 30, so the text is drawn at x 28.5 with its
     * baseline at y 37.5.
     */
    public static Bitmap drawNumberedMySightMarker(Resources res, @Nullable Integer n, int color, @Nullable Typeface tf, int sideDp) {

        // ~ setup

        float density = res.getDisplayMetrics().density;
        final int side = (int) (sideDp * density);
        final int center = (int) (side / 2f);
        // A null n needs no size. Numbers above 99 shrink to 7 density units so three digits fit,
        // and all others use 12. At density 2, the value 5 gets 24 px and 120 gets 14 px.
        final float size = (float) ((n == null) ? 0 : ((n > 99 ? 7 : 12) * density));

        // ~ create img

        Bitmap bitmap = ImageUtils.getCircleBitmap(side, color);

        // ~ draw number

        if (n != null) {
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setAntiAlias(true);
            p.setTextSize(size);
            p.setTextAlign(Paint.Align.CENTER);

            if (tf != null) p.setTypeface(tf);

            Rect bounds = new Rect();

            String ntxt = n + "";
            p.getTextBounds(ntxt, 0, ntxt.length(), bounds);

            float x = (float) (side * 0.475);
            float y = (float) (center * 1.25);
            canvas.drawText(ntxt, x, y, p);

        }

        // ~ output
        return bitmap;
    }

    /**
     * Tints the mappin drawable with the given colour and writes n in white. The text is centred
     * horizontally, with its baseline at 60% of the bitmap's height, so an 80 px tall pin gets a
     * baseline at y 48. Text size follows screen density only, not the pin's size.
     */
    public static Bitmap drawNumberedMySightMarker2(Resources res, @Nullable Integer n, int color, @Nullable Typeface tf) {

        // ~ setup
        Bitmap bitmap = ImageUtils.tintBitmap(res, R.drawable.mappin, color);

        float density = res.getDisplayMetrics().density;
        final int side = (int) (bitmap.getWidth());
        final int center = (int) (side / 2f);
        final float size = (float) ((n == null) ? 0 : ((n > 99 ? 7 : 12) * density));

        // ~ draw number

        if (n != null) {
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setAntiAlias(true);
            p.setTextSize(size);
            p.setTextAlign(Paint.Align.CENTER);

            if (tf != null) p.setTypeface(tf);

            Rect bounds = new Rect();

            String ntxt = n + "";
            p.getTextBounds(ntxt, 0, ntxt.length(), bounds);

            float x = (float) (side * 0.5f);
            float y = (float) (bitmap.getHeight() * .6f);
            canvas.drawText(ntxt, x, y, p);

        }

        // ~ output
        return bitmap;
    }

}
