package pt.beware.wdaa.places;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;

/**
 * A content row: title, a wide picture and a description, one under the other. A part with no
 * value is hidden.
 */
public class ContentView extends LinearLayout {

    /**
     * Picture height as a fraction of the row width.
     */
    private static final double IMAGE_ASPECT_RATIO = 0.5;

    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.description) TextView descriptionView;

    public ContentView(Context context) {
        super(context);
        init();
    }

    /**
     * The children are built here with the ids the binding looks up, then bound.
     */
    private void init() {
        setOrientation(VERTICAL);
        int gap = ImageUtils.dp2px(8);
        setPadding(0, gap, 0, gap);

        TextView title = new TextView(getContext());
        title.setId(R.id.title);
        title.setTextSize(18);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(getContext());
        image.setId(R.id.image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageParams.topMargin = gap;
        addView(image, imageParams);

        TextView description = new TextView(getContext());
        description.setId(R.id.description);
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = gap;
        addView(description, descriptionParams);

        ButterKnife.bind(this);

        if (!isInEditMode()) BaseApp.theme().setupTitle(titleView);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The picture keeps the aspect ratio whatever the row width.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int imageHeight = (int) (width * IMAGE_ASPECT_RATIO);
        LayoutParams params = (LayoutParams) imageView.getLayoutParams();
        if (width > 0 && params.height != imageHeight) params.height = imageHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(@Nullable String title) {
        titleView.setText(title);
        titleView.setVisibility(StringUtils.isNotBlank(title) ? VISIBLE : GONE);
    }

    public void setDescription(@Nullable String description) {
        if (StringUtils.isNotBlank(description)) {
            BaseApp.theme().setupBody(descriptionView, description);
            descriptionView.setVisibility(VISIBLE);
        } else {
            descriptionView.setText(null);
            descriptionView.setVisibility(GONE);
        }
    }

    /**
     * Limits the description to maxLines, ending in an ellipsis; 0 shows it in full.
     */
    public void setDescriptionMaxLines(int maxLines) {
        if (maxLines > 0) {
            descriptionView.setMaxLines(maxLines);
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            descriptionView.setMaxLines(Integer.MAX_VALUE);
            descriptionView.setEllipsize(null);
        }
    }

    public void setImage(@Nullable String url) {
        if (StringUtils.isNotBlank(url)) {
            imageView.setVisibility(VISIBLE);
            UIL.displayImage(url, imageView);
        } else {
            // A recycled row must not keep the previous picture.
            imageView.setImageDrawable(null);
            imageView.setVisibility(GONE);
        }
    }
}
