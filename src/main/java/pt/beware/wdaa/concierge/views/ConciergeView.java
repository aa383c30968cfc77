package pt.beware.wdaa.concierge.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.Events.ConciergeStateChangedEvent;
import com.renleren.common.Events.NewMessagesFromConcierge;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;

/**
 * Concierge icon with a badge counting unread messages. It listens on the default EventBus while
 * attached to a window.
 */
public class ConciergeView extends RelativeLayout {
    private static final String TAG = "ConciergeView";
    private ImageView mIcon;
    private TextView mMessagesNrView;
    private boolean mActive;
    private Drawable mActiveDrawable;
    private Drawable mGrayScaleDrawable;
    private EventBus bus;
    private int nrMessages;

    public ConciergeView(Context context) {
        this(context, null, 0);
    }

    public ConciergeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConciergeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * bus stays null unless this runs, and the attach and detach hooks then skip registration.
     */
    private void init(Context context) {
        Log.d(TAG, "Init view");
        bus = EventBus.getDefault();

        View view = inflate(context, R.layout.concierge_view, this);
        mIcon = (ImageView) view.findViewById(R.id.button);
        mMessagesNrView = (TextView) view.findViewById(R.id.messagesText);
        initMessagesTextView();
    }

    /**
     * For B2B the icon is tinted with the nav bar text colour and used for both states. Otherwise
     * the inactive icon is a mutated copy, so desaturating it leaves the active drawable
     * untouched.
     */
    public ConciergeView setIcon(Drawable icon) {
        if (icon != null) {
            if (Registry.isB2B()) {
                icon = ImageUtils.tint(icon, BaseApp.theme().getNavBarTextColor());
            }
            mActiveDrawable = icon;
            if (Registry.isB2B()) {
                mGrayScaleDrawable = mActiveDrawable;
            } else {
                mGrayScaleDrawable = icon.getConstantState().newDrawable().mutate();
                mGrayScaleDrawable = ImageUtils.desaturate(mGrayScaleDrawable);
            }

            updateUI(mActive);
        }

        return this;
    }

    /**
     * Only stores the flag. The icon changes on the next setIcon call or state event.
     */
    public ConciergeView setState(boolean active) {
        mActive = active;

        return this;
    }

    public ImageView getIcon() {
        return mIcon;
    }

    private void initMessagesTextView() {
        mMessagesNrView.setGravity(Gravity.CENTER);
        mMessagesNrView.setVisibility(GONE);
    }

    public ConciergeView setMessagesTextColor(@ColorInt int color) {
        mMessagesNrView.setTextColor(color);
        return this;
    }

    public ConciergeView setMessagesBackground(Drawable back) {
        mMessagesNrView.setBackground(back);
        return this;
    }

    /**
     * A tap always clears the badge before calling the given listener, which may be null.
     */
    public ConciergeView setClickListener(final OnClickListener listener) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearNotifications();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "Attaching view, register");
        if (bus != null) {
            bus.register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "View being detached, unregister");
        if (bus != null) {
            bus.unregister(this);
        }
        super.onDetachedFromWindow();
    }

    public void clearNotifications() {
        Log.d(TAG, "Clear notifications");
        nrMessages = 0;
        // The listener is removed at the end because ViewPropertyAnimator keeps it. Otherwise the
        // scale-up in onEventMainThread would fire it and hide the badge again.
        mMessagesNrView.animate().scaleX(0).scaleY(0).setDuration(350).setListener(new
                AnimationUtils.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mMessagesNrView != null) {
                    mMessagesNrView.setText("");
                    mMessagesNrView.setVisibility(View.GONE);
                    mMessagesNrView.animate().setListener(null);
                    animation.removeListener(this);
                }
            }
        }).start();
    }

    /**
     * Delivered by EventBus on the main thread. Counts add up until clearNotifications runs. From
     * GONE, the badge starts at scale 0 so it grows in.
     */
    public void onEventMainThread(NewMessagesFromConcierge e) {
        Log.d(TAG, "Received new messages event: " + e.getNrMessages());
        nrMessages += e.getNrMessages();
        if (mMessagesNrView != null) {
            mMessagesNrView.setText(String.valueOf(nrMessages));

            if (mMessagesNrView.getVisibility() == View.GONE) {
                mMessagesNrView.setScaleX(0);
                mMessagesNrView.setScaleY(0);
                mMessagesNrView.setVisibility(View.VISIBLE);
                mMessagesNrView.animate().scaleY(1).scaleX(1).setDuration(350).start();
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(ConciergeStateChangedEvent e) {
        updateState(e.isActive());
    }

    /**
     * updateUI runs only when the state really changes.
     */
    private void updateState(boolean state) {
        Log.d(TAG, "State changed update the UI for state: " + state);
        if (state != mActive) {
            updateUI(state);
        }

        mActive = state;
    }

    private void updateUI(boolean active) {
        Log.d(TAG, "Update the UI for state: " + active);
        Drawable drawable = (active) ? mActiveDrawable : mGrayScaleDrawable;
        mIcon.setImageDrawable(drawable);
    }
}
