/*
 * Binds OnBoarding2Activity's views for ButterKnife. The constructor looks up each required view
 * in source, stores it in the matching activity field, and wires both the chat and footer buttons
 * to chatButtonClick. unbind reverses this by clearing the fields and both click listeners, and it
 * can run only once.
 */
package pt.beware.wdaa.onBoarding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

public class OnBoarding2Activity_ViewBinding<T extends OnBoarding2Activity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can later remove this view's click listener; footerButtonView serves the same
   * purpose for the footer button.
   */
  private View chatButtonView;

  private View footerButtonView;

  public OnBoarding2Activity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    target.root = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.chatTitle = finder.findRequiredViewAsType(source, R.id.chat_title, "field 'chatTitle'", TextView.class);
    // findRequiredView fails with the quoted description if the id is absent. The view is then
    // cast to TextView and given a debouncing listener, which ignores rapid repeat clicks.
    view = finder.findRequiredView(source, R.id.chat_button, "field 'chatButton' and method 'chatButtonClick'");
    target.chatButton = finder.castView(view, R.id.chat_button, "field 'chatButton'", TextView.class);
    chatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chatButtonClick();
      }
    });
    target.chatSubtitle = finder.findRequiredViewAsType(source, R.id.chat_subtitle, "field 'chatSubtitle'", TextView.class);
    target.cityTitle = finder.findRequiredViewAsType(source, R.id.city_title, "field 'cityTitle'", TextView.class);
    target.citySubtitle = finder.findRequiredViewAsType(source, R.id.city_subtitle, "field 'citySubtitle'", TextView.class);
    target.profilesGroup = finder.findRequiredViewAsType(source, R.id.profiles, "field 'profilesGroup'", LinearLayout.class);
    target.footerGroup = finder.findRequiredViewAsType(source, R.id.footer, "field 'footerGroup'", LinearLayout.class);
    target.footerTitle = finder.findRequiredViewAsType(source, R.id.footer_title, "field 'footerTitle'", TextView.class);
    target.footerSubtitle = finder.findRequiredViewAsType(source, R.id.footer_subtitle, "field 'footerSubtitle'", TextView.class);
    view = finder.findRequiredView(source, R.id.footer_button, "field 'footerButton' and method 'chatButtonClick'");
    target.footerButton = finder.castView(view, R.id.footer_button, "field 'footerButton'", TextView.class);
    footerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chatButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.root = null;
    target.chatTitle = null;
    target.chatButton = null;
    target.chatSubtitle = null;
    target.cityTitle = null;
    target.citySubtitle = null;
    target.profilesGroup = null;
    target.footerGroup = null;
    target.footerTitle = null;
    target.footerSubtitle = null;
    target.footerButton = null;

    // Listeners are removed from the views themselves, so the views no longer call into the
    // activity.
    chatButtonView.setOnClickListener(null);
    chatButtonView = null;
    footerButtonView.setOnClickListener(null);
    footerButtonView = null;

    this.target = null;
  }
}
