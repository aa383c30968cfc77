/*
 * Adapts a list of chat messages into list rows for a concierge chat screen. getView picks one of
 * three row kinds and shares the instance field isFromUser with setMessageContent. Messages sent
 * to the user that contain a URL get a clickable host label and a screenshot preview. The preview
 * comes from an LRU memory cache keyed by URL, or else from the ScreenshotGenerator callback,
 * which fills the cache. The append methods change the backing list and refresh the list, and
 * appendMessage also marks the newest row to animate once.
 */
package pt.beware.wdaa.concierge.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.Log;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Configuration;

public class ConciergeAdapter extends CFArrayAdapter<Message> {

    private static final String TAG = "ConciergeAdapter";
    private static final Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?)://|www\\.)" +
            "(([\\w\\-]+\\.)+?([\\w\\-.~]+/?)*" +
            "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern
            .MULTILINE | Pattern.DOTALL);

    private static final int FIRST_MESSAGE = 1;
    private static Calendar nowCal = Calendar.getInstance();
    private int userColor = Color.parseColor("#D9DEE7");
    /**
     * Server bubbles use a colour chosen by EntityTheme.colorB2BorB2C from a light grey and the
     * configured secondary colour.
     */
    private int serverColor = EntityTheme.colorB2BorB2C(Color.parseColor("#F5F5F5"), Configuration
            .getSecondaryColor());
    private ConciergeFragment.ScreenshotGenerator screenshotGenerator;
    /**
     * Set by appendMessage and cleared by animate, so only the row added last animates, and only
     * once.
     */
    private boolean mShouldAnimate;
    private OnClickLinkListener mLinkClickedListener;
    /**
     * Written in getView and then read by setMessageContent for the same row, so getView must set
     * it before rendering content.
     */
    private boolean isFromUser;
    /**
     * Used by getCount and getItem instead of the list given to the superclass, so setMessages
     * swaps the data without touching the superclass copy.
     */
    private List<Message> messagesList;
    private SimpleDateFormat df;
    private LruCache<String, WebviewPreview> mScreenshotCache;


    public ConciergeAdapter(Context context, int resource, List<Message> objects,
            ConciergeFragment.ScreenshotGenerator screenshotGenerator) {
        super(context, resource, objects);
        messagesList = objects;

        df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));

        this.screenshotGenerator = screenshotGenerator;
        initMemoryCache();
    }

    public void setLinkClickedListener(OnClickLinkListener linkClickedListener) {
        mLinkClickedListener = linkClickedListener;
    }

    private void initMemoryCache() {
        // Both the cache limit and sizeOf are in kilobytes. For example, a 256 MB heap gives
        // 262144 KB, so the cache holds up to 65536 KB of bitmaps.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        mScreenshotCache = new LruCache<String, WebviewPreview>(cacheSize) {
            @Override
            protected int sizeOf(String key, WebviewPreview value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public void addPreviewToMemoryCache(String key, WebviewPreview val) {
        // Keeps the first preview stored for a URL. A later preview for the same key is dropped
        // instead of replacing it.
        if (getPreviewFromMemCache(key) == null) {
            mScreenshotCache.put(key, val);
        }
    }

    public WebviewPreview getPreviewFromMemCache(String key) {
        return mScreenshotCache.get(key);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list shows nothing instead of throwing.
        return messagesList != null ? messagesList.size() : 0;
    }

    @Override
    public Message getItem(int position) {
        return messagesList != null ? messagesList.get(position) : null;
    }

    /**
     * Values must stay in 0..getViewTypeCount()-1, because the list recycles convertViews per
     * type: 0 is user, 1 is server, 2 is Clarice in B2C.
     */
    @Override
    public int getItemViewType(int position) {
        Message m = getItem(position);
        // Uses the same test as getView, so a recycled view always comes from a row built with the
        // same layout.
        return m.hasClarice() && Registry.isB2C() ? 2 : (m.isFromUser() ? 0 : 1);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View conv, ViewGroup parent) {
        final Message message = getItem(position);
        MessageHolder holder = new MessageHolder();
        View convertView = conv;

        // The inverse of the type-2 test in getItemViewType. Only user and server rows are
        // recycled through the holder, and the other kind is inflated fresh each time.
        if (!Registry.isB2C() || !message.hasClarice()) {
            isFromUser = message.isFromUser();

            if (convertView == null) {
                // User messages use the right-aligned layout and server messages the left-aligned
                // one. Recycling per view type keeps the two layouts apart.
                int resource = isFromUser ? R.layout.concierge_message_right : R.layout
                        .concierge_message_left;
                convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.innerContainer);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.date = (TextView) convertView.findViewById(R.id.time);
                holder.miniWebView = (ImageView) convertView.findViewById(R.id.miniWebView);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.miniWebViewContainer = convertView.findViewById(R.id.miniWebViewContainer);

                holder.title.setTextColor(Configuration.getSubtitleColor());
                holder.title.setMaxLines(2);
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
                holder.date.setTextColor(Color.parseColor("#D0D4DB"));
                holder.date.setTextSize(11);
                holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);

                convertView.setTag(holder);
            } else {
                // Reuses the holder built when this recycled view was first inflated, so
                // findViewById runs only once per view.
                holder = (MessageHolder) convertView.getTag();
            }

            if (isFromUser) {
                tintDrawable(holder, userColor);
            } else {
                tintDrawable(holder, serverColor);
            }
            Log.d(TAG, "@getView: " + message.getMessageDate() + " > " + message.getMessage());

            setMessageContent(holder, message.getMessage());
            setTime(holder.date, message.getMessageDate());

            // Animates only when the row being drawn is the last one and appendMessage has just
            // raised the flag.
            if (isLastPos(position) && mShouldAnimate) {
                animate(convertView);
            }

            return convertView;
        } else {
            return getClariceView(message, parent);
        }
    }

    private boolean isLastPos(int currentPos) {
        return currentPos == getCount() - 1;
    }

    private void setMessageContent(MessageHolder holder, String message) {
        Matcher matcher = urlPattern.matcher(message);
        // Only the first URL in the message is found and turned into a link.
        boolean hasUrl = matcher.find();

        //Only messages not sent by the user get a link preview
        if (!isFromUser && hasUrl) {
            processUrl(holder, matcher, message);
        } else {
            holder.message.setText(message);
            if (holder.miniWebViewContainer != null) {
                holder.miniWebViewContainer.setVisibility(View.GONE);
            }
        }
    }

    private void processUrl(final MessageHolder holder, Matcher matcher, String message) {
        final int matchStart = matcher.start(1);
        final int matchEnd = matcher.end();
        String url = message.substring(matchStart, matchEnd);

        //Add a scheme when the url doesn't have one
        if (matcher.group(2) == null) {
            url = "http://" + url;
        }

        Log.d(TAG, "Process URL: " + url);

        String host = getHost(url);
        String modifiedMessage = getMessageWithHost(message, url, matchStart, matchEnd);

        //Store the original url
        holder.message.setTag(url);

        holder.message.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spanString;

        // If the host can't be worked out or the rebuild fails, the original text keeps the link
        // span over the raw URL.
        if (host.isEmpty() || modifiedMessage == null) {
            spanString = new SpannableString(message);
            spanString.setSpan(new MyClickableSpan(mLinkClickedListener), matchStart, matchEnd, 0);
        } else {
            spanString = new SpannableString(modifiedMessage);
            spanString.setSpan(new MyClickableSpan(mLinkClickedListener), matchStart, matchStart +
                    host.length(), 0);
        }

        holder.message.setText(spanString);

        holder.miniWebViewContainer.setVisibility(View.VISIBLE);
        holder.miniWebView.setVisibility(View.INVISIBLE);
        // The tag marks which URL the row shows now, so late screenshot callbacks can check that
        // the view has not been recycled for another row.
        holder.miniWebView.setTag(url);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.miniWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLinkClickedListener != null) {
                    mLinkClickedListener.linkClicked((String) v.getTag());
                }
            }
        });

        getScreenshot(url, holder);
    }

    private void getScreenshot(final String url, final MessageHolder holder) {
        WebviewPreview preview = getPreviewFromMemCache(url);
        // Clears any title left from a recycled row before loading this URL's preview.
        holder.title.setText(null);

        if (preview != null) {
            Log.d(TAG, "We have a bitmap in cache");
            showScreenshot(holder, preview.getBitmap());
            if (preview.getTitle() != null) {
                holder.title.setText(preview.getTitle());
                holder.title.setVisibility(View.VISIBLE);
            }
        } else {
            screenshotGenerator.generateScreenshot(url, new ConciergeFragment
                    .ScreenshotGenerator.OnScreenShotGenerated() {
                private String mTitle;

                @Override
                public void onScreenShotGenerated(Bitmap bitmap) {
                    Log.d(TAG, "Screenshot generated w: " + bitmap.getWidth() + " h: " + bitmap
                            .getHeight());
                    // The view may have been recycled while the screenshot was being made, so it
                    // is drawn only if the row still shows this URL. It is cached either way.
                    if (url.equals(holder.miniWebView.getTag())) {
                        showScreenshot(holder, bitmap);
                    }
                    // The stored title is whatever onTitleReceived had delivered by this point. A
                    // title that arrives later reaches the row but is not cached.
                    addPreviewToMemoryCache(url, new WebviewPreview(bitmap, mTitle));
                }

                @Override
                public void onTitleReceived(String title) {
                    mTitle = title;
                    if (url.equals(holder.miniWebView.getTag())) {
                        holder.title.setText(title);
                    }
                }
            });
        }
    }

    private void showScreenshot(MessageHolder holder, Bitmap bitmap) {
        holder.progressBar.setVisibility(View.GONE);
        holder.miniWebView.setVisibility(View.VISIBLE);
        // Starts fully transparent and fades in over 350 ms.
        holder.miniWebView.setAlpha(0f);
        holder.miniWebView.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.miniWebView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
        holder.miniWebView.animate().alpha(1f).setDuration(350).start();
        holder.title.setVisibility(View.VISIBLE);

    }

    /**
     * Replaces the matched URL text between matchStart and matchEnd with the capitalised host
     * label. Returns null on any failure, for example an empty host, where substring(0, 1) throws.
     */
    private String getMessageWithHost(String message, String url, int matchStart, int matchEnd) {
        String s;
        try {
            String host = getHost(url);

            //Capitalize the first letter
            host = host.substring(0, 1).toUpperCase() + host.substring(1);

            String before = "";
            if (matchStart > 0) {
                before = message.substring(0, matchStart);
            }
            String end = "";
            if (message.length() > matchEnd) {
                end = message.substring(matchEnd);
            }

            //Concat the original message with the host
            s = before + host + end;

            Log.d(TAG, "Modified message: " + s);
        } catch (Exception e) {
            Log.w(TAG, e);
            s = null;
        }

        return s;
    }

    private String getHost(String url) {
        try {
            Log.d(TAG, "URL: " + url);
            URL url1 = new URL(url);
            String host = url1.getHost();

            if (host != null && host.length() > 0) {
                String[] split = host.split("\\.");
                if (split.length == 2) {
                    host = split[0];
                } else if (split.length > 2) {
                    host = split[1];
                }
            }

            Log.d(TAG, "Host: " + host);
            return host;
        } catch (MalformedURLException e) {
            Log.w(TAG, e);
            // An empty string tells processUrl to keep the raw URL text.
            return "";
        }
    }

    /**
     * Get the view of the first message
     *
     * @return View with the first message representation
     */
    private View getClariceView(final Message message, ViewGroup parent) {
        Log.d(TAG, "Get clarice view");
        MessageHolder holder = new MessageHolder();
        int resource = R.layout.concierge_message_first;

        // Inflated on every call and never taken from convertView, so this layout holds no
        // recycled state.
        View convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        holder.message = (TextView) convertView.findViewById(R.id.message);
        holder.date = (TextView) convertView.findViewById(R.id.time);
        holder.message.setText(message.getMessage());
        holder.date.setTextColor(Color.parseColor("#D0D4DB"));
        holder.date.setTextSize(11);
        holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);
        setTime(holder.date, message.getMessageDate());
        tintDrawable(holder, Configuration.getSecondaryColor());

        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Does not notify the list, so the caller must call notifyDataSetChanged for the new data to
     * be shown.
     */
    public void setMessages(List<Message> messagesList) {
        this.messagesList = messagesList;
    }

    public void setMessagesAndUpdate(List<Message> messagesList) {
        this.messagesList = messagesList;
        notifyDataSetChanged();
    }

    /**
     * Only single appends trigger the insertion animation. Bulk appends and prepends do not.
     */
    public void appendMessage(Message message) {
        Log.d(TAG, "Appending message: " + message);
        messagesList.add(message);
        mShouldAnimate = true;
        notifyDataSetChanged();
    }

    public void appendMessages(List<Message> messages) {
        messagesList.addAll(messages);
        notifyDataSetChanged();
    }

    public List<Message> getMessages() {
        return messagesList;
    }

    /**
     * Inserts the new messages ahead of the existing ones, keeping their given order.
     */
    public void appendStart(List<Message> newMessages) {
        messagesList.addAll(0, newMessages);
        Log.d(TAG, "Messages: " + messagesList);
        notifyDataSetChanged();
    }

    private void tintDrawable(MessageHolder holder, @ColorInt int color) {
        try {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.ballon);
            if (drawable != null) {
                // MULTIPLY tints the balloon drawable with the colour while keeping its shading.
                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            holder.message.setBackground(drawable);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found");
            // Falls back to a flat background of the same colour when the balloon drawable is
            // missing.
            holder.message.setBackgroundColor(color);
        }
    }

    private void setTime(TextView tv, String messageDate) {
        java.util.Calendar rightNow = nowCal;
        rightNow.setTimeInMillis(System.currentTimeMillis());

        try {
            df.applyPattern(Constants.DATE_PATTERN);
            // Parses the stored date as UTC in the US locale, then formats it with the device's
            // default locale and time zone, medium date and short time. If parsing fails, the text
            // view keeps its current text.
            Date messageDate1 = df.parse(messageDate);
            tv.setText(SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(messageDate1));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing: " + e.toString());
            Log.w(TAG, e);
        }
    }

    private void animate(final View target) {
        Log.d(TAG, "Animate insertion");
        final View t = target;

        // Waits until the view is laid out and about to draw, so the fade-in starts from its final
        // position.
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself at once so the animation runs only once per call. Returning true
                // lets this frame draw.
                t.getViewTreeObserver().removeOnPreDrawListener(this);
                YoYo.with(Techniques.FadeInUp).duration(500).playOn(t);
                return true;
            }
        });

        mShouldAnimate = false;
    }

    /**
     * Holds a cached screenshot with its page title, which may be null, and is stored under its
     * URL.
     */
    private static class WebviewPreview {
        private Bitmap bitmap;
        private String title;

        public WebviewPreview(Bitmap bitmap, String title) {
            this.bitmap = bitmap;
            this.title = title;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Holds the child views of one row so recycled rows skip the lookups. Only miniWebView,
     * progressBar, title and miniWebViewContainer are filled for layouts inflated in getView.
     */
    static class MessageHolder {
        TextView message;
        TextView date;
        ImageView miniWebView;
        ProgressBar progressBar;
        TextView title;
        RelativeLayout container;
        View miniWebViewContainer;
    }

    public interface OnClickLinkListener {
        void linkClicked(String url);
    }

    /**
     * Reports the tag of the clicked view, which processUrl sets to the full URL, and draws the
     * link blue and underlined.
     */
    private static class MyClickableSpan extends ClickableSpan {
        private OnClickLinkListener mListener;

        public MyClickableSpan(OnClickLinkListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View tv) {
            if (mListener != null) {
                mListener.linkClicked((String) tv.getTag());
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }
}
