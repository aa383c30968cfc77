/*
 * Shows a grid or row of round shortcut buttons, each a TextView with a caption under a coloured
 * circle that may carry a white icon. The adapter binds each ShortcutItem to a holder, choosing
 * its icon source, and routes clicks back to the item's Intent or listener. The holder builds
 * normal and pressed drawables from two cached circle shapes. It guards asynchronous URL loads
 * with a request counter so a recycled view never shows an image requested for an earlier item.
 */
package pt.beware.wdaa.b2b.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UIL;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.Colorizer;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> implements View.OnClickListener {
    private static final String TAG = CodeUtils.getTag(ShortcutAdapter.class);
    /**
     * Pixel sizes are worked out per adapter instance: ICON_SIZE bounds the icon, and BTN_SIZE is
     * the square that holds the circle.
     */
    public final int ICON_SIZE = ImageUtils.dp2px(25);
    public final int BTN_SIZE = ImageUtils.dp2px(45);
    public final int NORMAL_COLOR = BaseApp.getColor(Colorizer.ColorTypes.SECONDARY);
    /**
     * The pressed shade is computed from NORMAL_COLOR with ResourceUtils.computeDarkerColor, so
     * both states follow the app's secondary colour.
     */
    public final int PRESSED_COLOR = ResourceUtils.computeDarkerColor(NORMAL_COLOR, 0.1);
    private List<ShortcutItem> items;
    private Activity mContext;

    public ShortcutAdapter(Activity mContext, List<ShortcutItem> items) {
        this.items = items;
        this.mContext = mContext;
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The holder builds and styles its own TextView, so no layout is inflated and viewGroup is
        // not used.
        return new ShortcutViewHolder(new TextView(mContext));
    }

    @Override
    public void onBindViewHolder(ShortcutViewHolder shortcutViewHolder, int position) {
        ShortcutItem item = items.get(position);
        shortcutViewHolder.setText(item.getName());

        // Icon sources are tried in order: a ready drawable, then a resource id, where 0 means
        // none, then a non-blank URL. If none is set, only the empty circle is shown.
        if (item.getDrawable() != null) shortcutViewHolder.setIcon(item.getDrawable());
        else if (item.getIconRes() != 0) shortcutViewHolder.setIcon(item.getIconRes());
        else if (StringUtils.isNotBlank(item.getIconUrl())) shortcutViewHolder.setIcon(item.getIconUrl());
        else shortcutViewHolder.setIcon((BitmapDrawable) null);

        // One listener, the adapter itself, serves every row; it finds the row through the view's
        // tag.
        shortcutViewHolder.itemView.setOnClickListener(this);
    }

    public void setItems(List<ShortcutItem> items) {
        this.items = items;
        // The whole list is replaced, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        // gets the item clicked
        ShortcutViewHolder viewHolder = (ShortcutViewHolder) view.getTag();
        // The position is read at click time rather than captured at bind, so it stays correct
        // after inserts or moves. NO_POSITION means the holder is no longer bound to an item.
        int pos = viewHolder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        // if intent given start it
        final Intent intent = items.get(pos).getIntent();
        // An Intent takes precedence; the listener is only used when the item has no Intent.
        if (intent != null) mContext.startActivity(intent);

        // else invoke clickListener if given
        else {
            final View.OnClickListener clickListener = items.get(pos).getClickListener();
            if (clickListener != null) clickListener.onClick(view);
        }
    }

    /**
     * Lombok generates getters, setters and a builder. The all-args constructor is
     * package-private, so callers outside the package build items through the builder. Every field
     * may be left unset.
     */
    @Data
    @Builder
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class ShortcutItem {
        private String iconUrl;
        private int iconRes;
        private BitmapDrawable drawable;
        private String name;
        @Nullable private Intent intent;
        @Nullable private View.OnClickListener clickListener;
    }

    public class ShortcutViewHolder extends RecyclerView.ViewHolder {
        protected TextView textView;
        private ShapeDrawable circleDrawable;
        private ShapeDrawable pressedCircleDrawable;
        /**
         * Generation counter bumped on every icon change; a pending URL load applies its bitmap
         * only if the counter still matches the value it captured.
         */
        private int iconRequest;

        public ShortcutViewHolder(TextView view) {
            super(view);
            this.textView = view;
            textView.setTextColor(BaseApp.theme().colorOverWhite());
            textView.setLines(2);
            textView.setLayoutParams(new RecyclerView.LayoutParams(ImageUtils.dp2px(76), ImageUtils.dp2px(75)));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setAllCaps(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
            textView.setTextColor(ResourceUtils.createDualColorStateList(NORMAL_COLOR, PRESSED_COLOR, 0));
            textView.setPadding(ImageUtils.dp2px(3), 0, ImageUtils.dp2px(3), 0);
            textView.setCompoundDrawablePadding(ImageUtils.dp2px(3));
            // The tag lets the adapter's shared onClick get back from the clicked view to this
            // holder.
            textView.setTag(this);
        }

        public ShortcutViewHolder setText(String text) {
            textView.setText(text);
            return this;
        }

        public void setIcon(int resId) {
            // The resource must be a BitmapDrawable, or the cast throws.
            setIcon((BitmapDrawable) itemView.getResources().getDrawable(resId));
        }

        public void setIcon(final String url) {
            // Clears the previous icon at once and bumps iconRequest, so any older load in flight
            // is discarded.
            setIcon((BitmapDrawable) null);
            final int request = iconRequest;
            UIL.loadTask(url, 0, 0).continueWith(new Continuation<Bitmap, Void>() {
                @Override
                public Void then(Task<Bitmap> task) throws Exception {
                    // The view's identity hash tags log lines, so loads for different recycled
                    // views can be told apart.
                    final String hash = Integer.toHexString(System.identityHashCode(textView));
                    final String s = url + " " + hash + " ";
                    if (task.isCancelled()) Log.w(TAG, s + "Canceled!");
                    if (task.isFaulted()) Log.w(TAG, s + task.getError());
                    Bitmap bitmap = task.getResult();
                    if (!task.isCancelled() && !task.isFaulted() && bitmap == null) Log.w(TAG, s + "null bitmap");
                    // A newer setIcon call has run since this load began, so this result belongs
                    // to an earlier binding and is dropped.
                    if (request != iconRequest) return null;
                    // A cancelled, failed or empty load yields a null bitmap, which leaves just
                    // the plain circle.
                    setIcon(bitmap == null ? null : new BitmapDrawable(itemView.getResources(), bitmap));
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        /**
         * If passed <code>icon</code> is null, only the colored circle is shown.
         * @param icon       the icon drawable. If null, no icon shown.
         */
        public void setIcon(@Nullable BitmapDrawable icon) {
            iconRequest++;
            // Both circle shapes are made once per holder and reused on later binds.
            if (circleDrawable == null) {
                circleDrawable = new ShapeDrawable(new OvalShape());
                circleDrawable.getPaint().setColor(NORMAL_COLOR);
                pressedCircleDrawable = new ShapeDrawable(new OvalShape());
                pressedCircleDrawable.getPaint().setColor(PRESSED_COLOR);
            }
            Drawable drawable;
            if (icon != null) {
                Rect imgSize = new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                Rect viewSize = new Rect(0, 0, ICON_SIZE, ICON_SIZE);
                ImageUtils.scaleRectToFit(imgSize, viewSize, true);
                // center the icon
                int offsetX = (BTN_SIZE - imgSize.width()) / 2;
                // For example, with BTN_SIZE at 45 px and a scaled icon 25 px wide, the offset is
                // 10, so 10 + 25 + 10 fills the button.
                int offsetY = (BTN_SIZE - imgSize.height()) / 2;

                // tint the icon
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the passed drawable is tinted in place; earlier
                    // versions get a new drawable built from a tinted copy of the bitmap.
                    ImageUtils.tint(icon, Color.WHITE);
                } else {
                    icon = new BitmapDrawable(textView.getResources(), ImageUtils.tintBitmap(icon.getBitmap(), Color.WHITE));
                }

                // creates the drawable with the inset
                LayerDrawable normalDrawable = new LayerDrawable(new Drawable[]{circleDrawable, icon});
                LayerDrawable pressdDrawable = new LayerDrawable(new Drawable[]{pressedCircleDrawable, icon});
                // Layer 1 is the icon; the same insets on all four sides centre it over the circle
                // in layer 0.
                normalDrawable.setLayerInset(1, offsetX, offsetY, offsetX, offsetY);
                pressdDrawable.setLayerInset(1, offsetX, offsetY, offsetX, offsetY);

                // MSDrawable combines the two layers into one drawable with a normal and a pressed
                // form.
                drawable = new MSDrawable().normal(normalDrawable).pressed(pressdDrawable).build();
            } else {
                drawable = new MSDrawable().normal(circleDrawable).pressed(pressedCircleDrawable).build();
            }
            // Bounds must be set here because setCompoundDrawables uses the drawable's existing
            // bounds rather than its intrinsic size.
            drawable.setBounds(0, 0, BTN_SIZE, BTN_SIZE);
            textView.setCompoundDrawables(null, drawable, null, null);
        }
    }
}
