/*
 * Shows a single date or a start/end range as up to two columns of white text, each with a day
 * number, a month label and an optional HH:mm time, plus a small white bar between the columns.
 * setDates works out which dates are present and how they relate, and builds one StaticLayout per
 * label. onMeasure sizes the view from those layouts and sets maxColumnWidth, which drawStartDate
 * and drawEndDate then use to centre each column. So setDates (or reset) has to run before
 * measuring, and measuring before drawing. The three formatters are shared by every instance, use
 * US month names, and the time formatter follows the default zone set through updateTimezone.
 */
package pt.beware.wdaa.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateView extends View {
    private static final boolean DEBUG = false;
    public static final String TAG = "DateView";
    private static SimpleDateFormat fullMonthFormat;
    private static SimpleDateFormat monthFormat;
    private static SimpleDateFormat timeFormat;
    /**
     * Read once when the class loads and never refreshed; shouldSetYear compares against it to
     * decide whether month labels carry a year.
     */
    private static int currentYear;

    static {
        fullMonthFormat = new SimpleDateFormat("MMMM", Locale.US);
        monthFormat = new SimpleDateFormat("MMM", Locale.US);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
        currentYear = nowCal.get(Calendar.YEAR);

        // Only timeFormat is re-zoned here; the two month formatters keep the zone they were
        // created with.
        updateTimezone();
    }

    /**
     * Null until setDates builds them; the getLayoutWidth/getLayoutHeight helpers treat null as 0,
     * and drawLayout skips it, so a missing label takes no space.
     */
    private StaticLayout mStartDayLayout, mEndDayLayout;
    private StaticLayout mStartHourLayout, mEndHourLayout;
    private StaticLayout mStartMonthLayout, mEndMonthLayout;
    private TextPaint mStartDayPaint, mEndDayPaint;
    private TextPaint mStartHourPaint, mEndHourPaint;
    private TextPaint mStartMonthPaint, mEndMonthPaint;

    private boolean hasStartDate;
    private boolean hasEndDate;

    private int verticalSpacing;
    private int minWidth;

    private int dividerWidth;
    private int dividerHeight;
    private int dividerSpacing;
    /**
     * Width of one column in pixels, written only by onMeasure and read by both column-drawing
     * methods to find each column's centre.
     */
    private int maxColumnWidth;

    private boolean isSameMonth;
    private boolean isSameYear;
    private boolean shouldDrawDivider;

    /**
     * Call this after the device zone changes; only time labels built by later setDates calls use
     * the new zone, while existing layouts keep their text.
     */
    public static void updateTimezone() {
        timeFormat.setTimeZone(TimeZone.getDefault());
    }

    public DateView(Context context) {
        super(context);
        init();
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Day numbers get 30dp text and the month and hour labels get 14dp. The divider is 10x4dp with
     * 8dp on each side, and range views have a 120dp minimum width.
     */
    private void init() {
        final int dayTextSize = ImageUtils.dp2px(30);
        final int infoTextSize = ImageUtils.dp2px(14);

        mStartDayPaint = new TextPaint();
        mStartDayPaint.setTypeface(Typeface.DEFAULT);
        mEndDayPaint = new TextPaint();
        mEndDayPaint.setTypeface(Typeface.DEFAULT);
        mStartMonthPaint = new TextPaint();
        mEndMonthPaint = new TextPaint();
        mStartHourPaint = new TextPaint();
        mEndHourPaint = new TextPaint();

        initPaints(infoTextSize, mStartMonthPaint, mEndMonthPaint, mStartHourPaint, mEndHourPaint);
        initPaints(dayTextSize, mEndDayPaint, mStartDayPaint);

        dividerWidth = ImageUtils.dp2px(10);
        dividerHeight = ImageUtils.dp2px(4);
        dividerSpacing = ImageUtils.dp2px(8);

        verticalSpacing = ImageUtils.dp2px(0);
        minWidth = ImageUtils.dp2px(120);
    }

    private void initPaints(int size, Paint... paints) {
        for (Paint paint : paints) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size);
            paint.setAntiAlias(true);
        }
    }

    /**
     * When the width is not EXACTLY, each column is as wide as its widest label, and with two
     * dates both columns take the larger width. Example: start 60px and end 80px, 10px padding on
     * each side, divider on: 80*2 + 20 + 10 + 2*8 = 206. When the width is EXACTLY, the column
     * width is derived from it instead: 300px with no padding and a divider gives 150 - 5 - 8 =
     * 137.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

        int parentSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int parentSizeH = MeasureSpec.getSize(heightMeasureSpec);

        if (modeW != MeasureSpec.EXACTLY) {
            int measureWStartDate = 0;
            int measureWEndDate = 0;

            if (hasStartDate) {
                measureWStartDate = getMax(getLayoutWidth(mStartDayLayout), getLayoutWidth(mStartHourLayout),
                        getLayoutWidth(mStartMonthLayout));
            }

            if (hasEndDate) {
                measureWEndDate = getMax(getLayoutWidth(mEndDayLayout), getLayoutWidth(mEndMonthLayout),
                        getLayoutWidth(mEndHourLayout));
            }

            maxColumnWidth = getMax(measureWStartDate, measureWEndDate);
            if (hasStartDate && hasEndDate) {
                w = getMax(measureWStartDate, measureWEndDate) * 2;
            } else {
                w = getMax(measureWStartDate, measureWEndDate);
            }
            w += getPaddingLeft() + getPaddingRight();
            if (shouldDrawDivider) w += dividerWidth + (2 * dividerSpacing);
        } else {
            w = parentSizeW;
            if (hasEndDate && hasStartDate) {
                maxColumnWidth = (w - getPaddingRight() - getPaddingLeft()) / 2;
                if (shouldDrawDivider) {
                    maxColumnWidth -= dividerWidth / 2;
                    maxColumnWidth -= dividerSpacing;
                }
            } else {
                maxColumnWidth = w - getPaddingRight() - getPaddingLeft();
            }
        }

        // The height is the taller column's stack of day, month and hour heights, plus two
        // vertical gaps and the padding. A missing layout counts as 0.
        if (modeH != MeasureSpec.EXACTLY) {
            h += getMax(getLayoutHeight(mStartDayLayout) + getLayoutHeight(mStartHourLayout) +
                    getLayoutHeight(mStartMonthLayout), getLayoutHeight(mEndDayLayout) + getLayoutHeight(mEndMonthLayout) +
                    getLayoutHeight(mEndHourLayout));
            h += 2 * verticalSpacing;
            h += getPaddingBottom() + getPaddingTop();
        } else {
            h = parentSizeH;
        }

        // Keep a minimum width for date ranges so both columns don't get cramped.
        if (hasStartDate && hasEndDate && minWidth != 0 && w < minWidth) w = minWidth;

        // resolveSize keeps the wanted size under UNSPECIFIED, caps it at the spec size under
        // AT_MOST, and uses the spec size under EXACTLY. So the minimum width above can still be
        // cut down by the parent.
        w = View.resolveSize(w, widthMeasureSpec);
        h = View.resolveSize(h, heightMeasureSpec);

        setMeasuredDimension(w, h);
    }

    private int getLayoutHeight(StaticLayout layout) {
        int height = layout != null ? layout.getHeight() : 0;
        return height;
    }

    private int getLayoutWidth(StaticLayout layout) {
        return layout != null ? layout.getWidth() : 0;
    }

    /**
     * Starts from 0, so negative inputs and an empty argument list both give 0.
     */
    private int getMax(int... sizes) {
        int max = 0;
        for (int size : sizes) {
            if (size > max) max = size;
        }
        return max;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The columns are drawn first and the divider last, so the bar is painted on top.
        if (hasStartDate) drawStartDate(canvas);
        if (hasEndDate) drawEndDate(canvas);
        if (shouldDrawDivider) drawDivider(canvas);
    }

    /**
     * The bar is centred horizontally on the clip width. In a same-month range it lines up with
     * the middle of the start day number; otherwise it sits at the vertical middle of the canvas.
     * mStartDayLayout is non-null here because shouldDrawDivider is only true after setDates has
     * built the start layouts.
     */
    private void drawDivider(Canvas canvas) {
        Rect divider = new Rect(0, 0, dividerWidth, dividerHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        Rect clipBounds = canvas.getClipBounds();
        int posX, posY;
        int canvasWidth = clipBounds.width();
        int canvasHeight = clipBounds.height();

        if (isSameMonth && isSameYear) {
            posX = (canvasWidth / 2) - (divider.width() / 2);
            posY = getPaddingTop() + (mStartDayLayout.getHeight() / 2) - (dividerHeight / 2);
        } else {
            posX = (canvasWidth / 2) - (divider.width() / 2);
            posY = (canvasHeight / 2) - (divider.height() / 2);
        }

        canvas.save();
        canvas.translate(posX, posY);
        canvas.drawRect(divider, paint);
        canvas.restore();
    }

    /**
     * Centres the layout across the whole clip width, not within one column, so a label can span
     * both columns. Integer division can shift it left by one pixel.
     */
    private static void drawInMiddle(float yPos, Canvas canvas, StaticLayout staticLayout) {
        if (staticLayout != null) {
            canvas.save();

            int canvasWidth = canvas.getClipBounds().width();
            canvas.translate((canvasWidth / 2) - (staticLayout.getWidth() / 2), yPos);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * middleX is measured in from the right edge. Example: a 300px clip, maxColumnWidth 137 and no
     * right padding give 300 - 68 - 0 = 232; maxColumnWidth/2 is integer division.
     */
    private void drawEndDate(Canvas canvas) {
        float hourW = getLayoutWidth(mEndHourLayout);
        float dayW = getLayoutWidth(mEndDayLayout);
        float dayH = getLayoutHeight(mEndDayLayout);
        float monthW = getLayoutWidth(mEndMonthLayout);
        float monthH = getLayoutHeight(mEndMonthLayout);

        float yPos = 0;

        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();

        float middleX = canvas.getClipBounds().width() - maxColumnWidth / 2 - paddingRight;

        yPos += paddingTop;
        // The day number is placed at paddingTop, which is the value yPos holds at this point.
        drawLayout(mEndDayLayout, middleX - dayW / 2, paddingTop, canvas);

        yPos += verticalSpacing + dayH;
        // In a same-month range the start column draws one month label centred across the view, so
        // the end column leaves its own out.
        if (!isSameMonth || !isSameYear) {
            drawLayout(mEndMonthLayout, middleX - monthW / 2, yPos, canvas);
        }

        // yPos still advances by the month height when no month label was drawn, so both hour rows
        // stay on the same line.
        yPos += verticalSpacing + monthH;
        // If the start has no time label, the end time is centred across the whole view instead of
        // under its column.
        if (mStartHourLayout == null) {
            drawInMiddle(yPos, canvas, mEndHourLayout);
        } else {
            drawLayout(mEndHourLayout, middleX - hourW / 2, yPos, canvas);
        }
    }

    private void drawStartDate(Canvas canvas) {
        float hourW = getLayoutWidth(mStartHourLayout);
        float dayW = getLayoutWidth(mStartDayLayout);
        float dayH = getLayoutHeight(mStartDayLayout);
        float monthW = getLayoutWidth(mStartMonthLayout);
        float monthH = getLayoutHeight(mStartMonthLayout);

        float yPos = 0;

        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();

        // Centre of the left column, e.g. 10px left padding and maxColumnWidth 137 give 10 + 68 =
        // 78.
        float middleX = paddingLeft + (this.maxColumnWidth / 2);

        yPos += paddingTop;
        drawLayout(mStartDayLayout, middleX - dayW / 2, paddingTop, canvas);

        yPos += verticalSpacing + dayH;
        if (this.isSameMonth && this.isSameYear) {
            drawInMiddle(yPos, canvas, mStartMonthLayout);
        } else {
            drawLayout(mStartMonthLayout, middleX - monthW / 2, yPos, canvas);
        }

        yPos += verticalSpacing + monthH;
        // If the end has no time label, the start time is centred across the whole view; this also
        // covers single dates.
        if (mEndHourLayout == null) {
            drawInMiddle(yPos, canvas, mStartHourLayout);
        } else {
            drawLayout(mStartHourLayout, middleX - hourW / 2, yPos, canvas);
        }
    }

    /**
     * Translates the canvas so that the layout's top-left corner lands at (x, y), draws it, then
     * restores the canvas so later draws are not offset.
     */
    private void drawLayout(StaticLayout layout, float x, float y, Canvas canvas) {
        if (layout != null) {
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        getLayoutParams();
        ImageUtils.dp2px(150);
        ImageUtils.dp2px(100);
    }

    /**
     * Tells parents that the view holds nothing that can take focus.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    /**
     * The spacing and divider setters only store the value and request no layout; it applies at
     * the next measure or draw.
     */
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public void setDividerSpacing(int dividerSpacing) {
        this.dividerSpacing = dividerSpacing;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
    }

    /**
     * Layouts built by later setDates calls measure their text at the new size.
     */
    public void setDayTextSize(int size) {
        mStartDayPaint.setTextSize(size);
        mEndDayPaint.setTextSize(size);
    }

    public void setMonthTextSize(int size) {
        mStartMonthPaint.setTextSize(size);
        mEndMonthPaint.setTextSize(size);
    }

    public void setHourTextSize(int size) {
        mStartHourPaint.setTextSize(size);
        mEndHourPaint.setTextSize(size);
    }

    /**
     * Clears every layout and flag, so the next measure yields only padding and onDraw draws
     * nothing. No new layout or redraw is requested here.
     */
    public void reset() {
        mStartDayLayout = null;
        mEndDayLayout = null;
        mStartHourLayout = null;
        mEndHourLayout = null;
        mStartMonthLayout = null;
        mEndMonthLayout = null;
        hasEndDate = false;
        hasStartDate = false;
        isSameMonth = false;
        isSameYear = false;
        shouldDrawDivider = false;
    }

    /**
     * Example: 3rd to 7th of the same month in the current year gives no year suffix, the full
     * month name on the start column, the short name on the end column, and a divider. The two
     * flags must be set first, because the compare helpers below read them.
     */
    public void setDates(@Nullable Calendar startDateCal, @Nullable Calendar endDateCal) {
        hasStartDate = startDateCal != null;
        hasEndDate = endDateCal != null;

        boolean setYear = shouldSetYear(startDateCal, endDateCal);
        boolean isSameDay = isSameDay(startDateCal, endDateCal);
        this.isSameMonth = isSameMonth(startDateCal, endDateCal);
        this.isSameYear = isSameYear(startDateCal, endDateCal);
        this.shouldDrawDivider = startDateCal != null && endDateCal != null;

        // Dates on the same calendar day collapse to just the start column, with no end date or
        // divider, even when their times differ.
        if (startDateCal != null && isSameMonth && isSameYear && isSameDay) {
            setupStartDate(startDateCal, setYear);
            hasEndDate = false;
            shouldDrawDivider = false;
            requestLayout();
        } else {
            if (hasStartDate) {
                setupStartDate(startDateCal, setYear);
            }

            if (hasEndDate) {
                setupEndDate(endDateCal, setYear);
            }

            // When both dates are null only the flags change and no layout is requested.
            if (hasEndDate || hasStartDate) {
                requestLayout();
            }
        }
    }

    /**
     * The month label is the full name when no year is needed; otherwise it is the short name, a
     * slash and the year number. A time of exactly 00:00 is treated as having no time, and no hour
     * layout is built.
     */
    private void setupStartDate(Calendar startDateCal, boolean setYear) {
        String startDay = getValueFromCal(startDateCal, Calendar.DAY_OF_MONTH);
        String startMonth = setYear ? getMonth(startDateCal) + "/" + getValueFromCal(startDateCal, Calendar.YEAR)
                : getFullMonth(startDateCal);
        String startTime = timeFormat.format(startDateCal.getTime());

        mStartDayLayout = getStaticLayout(startDay, mStartDayPaint);
        mStartMonthLayout = getStaticLayout(startMonth, mStartMonthPaint);

        if (!startTime.equals("00:00")) {
            mStartHourLayout = getStaticLayout(startTime, mStartHourPaint);
        }
    }

    /**
     * StaticLayout with no extra line spacing; it wraps only if the text is wider than the width
     * given here.
     */
    @NonNull
    private static StaticLayout getStaticLayout(String startDay, TextPaint startDayPaint) {
        // The layout width equals the measured text width rounded up, so getLayoutWidth returns
        // the text's own width.
        return new StaticLayout(startDay, startDayPaint,
                (int) Math.ceil(startDayPaint.measureText(startDay)), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
    }

    /**
     * Unlike the start column, the end month label always uses the short name.
     */
    private void setupEndDate(Calendar endDateCal, boolean setYear) {
        String endDay = getValueFromCal(endDateCal, Calendar.DAY_OF_MONTH);
        String endMonth = getMonth(endDateCal);
        if (setYear) endMonth += "/" + getValueFromCal(endDateCal, Calendar.YEAR);
        String endTime = timeFormat.format(endDateCal.getTime());

        mEndDayLayout = getStaticLayout(endDay, mEndDayPaint);
        mEndMonthLayout = getStaticLayout(endMonth, mEndMonthPaint);

        if (!endTime.equals("00:00")) {
            mEndHourLayout = getStaticLayout(endTime, mEndHourPaint);
        }
    }

    /**
     * A missing date counts as year 0, so a lone date always shows its year: with no end date, 0
     * differs from the start year. Two dates both in the current year are the only case that
     * returns false.
     */
    private boolean shouldSetYear(Calendar startDateCal, Calendar endDateCal) {
        int endYear = hasEndDate ? endDateCal.get(Calendar.YEAR) : 0;
        int startYear = hasStartDate ? startDateCal.get(Calendar.YEAR) : 0;

        return endYear != startYear || endYear != currentYear;
    }

    /**
     * Returns false whenever either date is null. The year check inside is repeated on the
     * has-date flags.
     */
    private boolean isSameYear(Calendar startDateCal, Calendar endDateCal) {
        boolean result = false;
        if (startDateCal != null && endDateCal != null) {
            int endYear = hasEndDate ? endDateCal.get(Calendar.YEAR) : 0;
            int startYear = hasStartDate ? startDateCal.get(Calendar.YEAR) : 0;

            result = endYear == startYear;
        }
        return result;
    }

    /**
     * Compares only the month field. That field alone would also match the same month in different
     * years, so callers pair it with isSameYear.
     */
    private boolean isSameMonth(Calendar startDateCal, Calendar endDateCal) {
        boolean result = false;
        if (hasEndDate && hasStartDate) {
            Integer startMonth = getIntValueFromCal(startDateCal, Calendar.MONTH);
            Integer endMonth = getIntValueFromCal(endDateCal, Calendar.MONTH);

            result = CodeUtils.equals(startMonth, endMonth);
        }
        return result;
    }

    /**
     * Compares only the day of the month, so setDates requires the same month and year as well.
     */
    private boolean isSameDay(Calendar startDateCal, Calendar endDateCal) {
        boolean result = false;
        if (hasEndDate && hasStartDate) {
            Integer startDay = getIntValueFromCal(startDateCal, Calendar.DAY_OF_MONTH);
            Integer endDay = getIntValueFromCal(endDateCal, Calendar.DAY_OF_MONTH);

            result = CodeUtils.equals(startDay, endDay);
        }
        return result;
    }

    /**
     * The value is printed without padding, so day 5 becomes "5". A null calendar gives an empty
     * string.
     */
    private String getValueFromCal(@Nullable Calendar cal, int value) {
        return cal != null ? String.valueOf(cal.get(value)) : "";
    }

    @Nullable
    private Integer getIntValueFromCal(@Nullable Calendar cal, int value) {
        return cal != null ? cal.get(value) : null;
    }

    /**
     * Gives the abbreviated US English month name from the shared monthFormat.
     */
    public String getMonth(Calendar date) {
        if (date == null) return "";
        return monthFormat.format(date.getTime());
    }

    public String getFullMonth(Calendar date) {
        if (date == null) return "";
        return fullMonthFormat.format(date.getTime());
    }
}
