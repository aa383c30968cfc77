/*
 * Fills ProfileActivity's annotated view fields by id when bound and clears them again on unbind.
 * The constructor resolves each view through the Finder, casting it to the field's type, and keeps
 * the target so unbind can null the same fields.
 */
package pt.beware.wdaa.concierge.views;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;

public class ProfileActivity_ViewBinding<T extends ProfileActivity> implements Unbinder {
  protected T target;

  public ProfileActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when an id has no view or the view has the
    // wrong type, so each field is non-null once the constructor returns.
    target.navBar = finder.findRequiredViewAsType(source, R.id.navbar, "field 'navBar'", NavBar.class);
    target.name = finder.findRequiredViewAsType(source, R.id.name, "field 'name'", EditText.class);
    target.email = finder.findRequiredViewAsType(source, R.id.email, "field 'email'", EditText.class);
    target.phone = finder.findRequiredViewAsType(source, R.id.phoneNumber, "field 'phone'", EditText.class);
    target.room = finder.findRequiredViewAsType(source, R.id.roomnumber, "field 'room'", EditText.class);
    target.nameLabel = finder.findRequiredViewAsType(source, R.id.name_label, "field 'nameLabel'", TextView.class);
    target.emailLabel = finder.findRequiredViewAsType(source, R.id.email_label, "field 'emailLabel'", TextView.class);
    target.phoneLabel = finder.findRequiredViewAsType(source, R.id.phoneNumber_label, "field 'phoneLabel'", TextView.class);
    target.roomLabel = finder.findRequiredViewAsType(source, R.id.roomnumber_label, "field 'roomLabel'", TextView.class);
    target.profileLabel = finder.findRequiredViewAsType(source, R.id.civilid_label, "field 'profileLabel'", TextView.class);
    target.requestBtn = finder.findRequiredViewAsType(source, R.id.bookBtn, "field 'requestBtn'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind works once; a second call finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.navBar = null;
    target.name = null;
    target.email = null;
    target.phone = null;
    target.room = null;
    target.nameLabel = null;
    target.emailLabel = null;
    target.phoneLabel = null;
    target.roomLabel = null;
    target.profileLabel = null;
    target.requestBtn = null;

    // Clearing target drops the reference to the activity and makes any later unbind call fail the
    // check above.
    this.target = null;
  }
}
