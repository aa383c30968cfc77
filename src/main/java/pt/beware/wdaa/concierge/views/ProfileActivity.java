/*
 * Lets the user edit their concierge profile: name, email, phone and, when the registry holds a
 * room number, room. B2C users also get a button that picks a trip profile. onCreate fills the
 * screen from stored registry values, then wires RxBinding streams that check each field on every
 * text change, dim the save button while any field is invalid, and shake each invalid field on a
 * save click. A click on a valid form runs register, which writes the fields back and registers
 * the user on the server. It then starts a full sync if a different trip profile was picked, or
 * finishes otherwise.
 */
package pt.beware.wdaa.concierge.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ViewUtils;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import static pt.beware.common.Localization.tf;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.HotlineChat;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.RxUtil;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.tripProfile.TripProfileDialogFragment;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.internal.util.UtilityFunctions;

public class ProfileActivity extends CFActivity {

    /**
     * The screen reuses the request form layout; setupUI hides the form children this profile does
     * not need.
     */
    public static final int LAYOUT = R.layout.request_form_screen;

    @BindView(R.id.navbar) NavBar navBar;
    @BindView(R.id.name) EditText name;
    @BindView(R.id.email) EditText email;
    @BindView(R.id.phoneNumber) EditText phone;
    @BindView(R.id.roomnumber) EditText room;
    @BindView(R.id.name_label) TextView nameLabel;
    @BindView(R.id.email_label) TextView emailLabel;
    @BindView(R.id.phoneNumber_label) TextView phoneLabel;
    @BindView(R.id.roomnumber_label) TextView roomLabel;
    @BindView(R.id.civilid_label) TextView profileLabel;
    @BindView(R.id.bookBtn) Button requestBtn;


    /**
     * Profile stored in the registry when the screen opened; set only for B2C users and used to
     * tell whether the dialog picked a different one.
     */
    private Configuration.TripProfile currentProfile;
    Button profileBtn;
    /**
     * Holds the dialog's pick when it differs from currentProfile, else null; a non-null value
     * makes register store it and start a full sync instead of finishing.
     */
    private Configuration.TripProfile newTripProfile;
    /**
     * Fixed in setupUI by whether the registry has a room number; decides whether the room field
     * is labelled, filled, validated and saved.
     */
    private boolean showRoomNumber;
    /**
     * Combiner for withLatestFrom that drops the click's Void and keeps the latest validity flag,
     * so each click becomes true or false.
     */
    public static final Func2<Void, Boolean, Boolean> RESULT_RIGHT = new Func2<Void, Boolean, Boolean>() {
        @Override
        public Boolean call(Void aVoid, Boolean aBoolean) {
            return aBoolean;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupUI must run first: it binds the views and sets showRoomNumber, and setupObservables
        // reads both.
        setupUI();
        setupObservables();
    }

    private void setupUI() {
        setContentView(LAYOUT);
        ButterKnife.bind(this);

        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();

        navBar.setTitle(tf("Label_wdaa_user_profile"));
        showRoomNumber = Registry.getRoomNumber() != null;

        // Hides every child of the form's first inner group that follows the last used field,
        // except the group's final child; e.g. with eight children and the last field at index 3,
        // indices 4 to 6 become GONE and index 7 stays.
        EditText lastField = showRoomNumber ? room : email;
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(R.id.root)).getChildAt(0);
        for (int i = root.indexOfChild(lastField) + 1; i < root.getChildCount() - 1; i++) {
            root.getChildAt(i).setVisibility(View.GONE);
        }
        nameLabel.setText(tf("Label_wdaa_form_name"));
        phoneLabel.setText(tf("Label_wdaa_form_phone_number"));
        emailLabel.setText(tf("Label_wdaa_form_email"));
        if (showRoomNumber) roomLabel.setText(tf("Label_wdaa_form_room_number"));


        // BUTTONS
        BaseApp.theme().setColorsOnButtonOverWhite(requestBtn);
        requestBtn.setText(tf("Label_wdaa_save"));

        // Fields start from the values stored in the registry, which register writes back on save.
        name.setText(Registry.getConciergeUserName());
        phone.setText(Registry.getConciergeUserCode());
        email.setText(Registry.getEmail());

        if (showRoomNumber) room.setText(Registry.getRoomNumber());

        if (Registry.isB2C()) {
            // Fix profile button manually
            profileBtn = new Button(this);
            // The view with id civilid is swapped for a new button that takes over its id and
            // layout params, reshaped to wrap its width at 35 dp high, and is inserted right after
            // the profile label.
            profileBtn.setId(R.id.civilid);
            View civilId = findViewById(R.id.civilid);
            ViewUtils.remove(civilId);
            ViewGroup.LayoutParams layoutParams = civilId.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ImageUtils.dp2px(35);
            ViewUtils.setPaddingTopBottom(profileBtn, 0);
            ViewGroup parent = (ViewGroup) profileLabel.getParent();
            parent.addView(profileBtn, parent.indexOfChild(profileLabel) + 1, layoutParams);
            profileLabel.setText(tf("Label_wdaa_profile"));
            profileLabel.setVisibility(View.VISIBLE);
            profileLabel.requestLayout();

            BaseApp.theme().setColorsOnButtonOverWhite(profileBtn);
            currentProfile = Registry.getCurrentProfile();
            profileBtn.setTextSize(14);
            // With no stored profile the button starts with empty text.
            profileBtn.setText(currentProfile != null ? currentProfile.getName() : "");

            profileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTripProfilePopup();
                }
            });
        }
    }

    private void showTripProfilePopup() {
        TripProfileDialogFragment frag = new TripProfileDialogFragment();
        // onSuccess runs this only when the dialog's task completes with a result; the button text
        // follows every pick, even one equal to currentProfile.
        frag.getTask().onSuccess(new Continuation<Configuration.TripProfile, Void>() {
            @Override
            public Void then(Task<Configuration.TripProfile> task) throws Exception {
                // When we get the new trip profile

                // Get new trip profile
                Configuration.TripProfile selectedProfile = task.getResult();

                // Set text on profile button
                profileBtn.setText(selectedProfile.getName());

                // Set the newTripProfile variable only if there really is a new one.
                if (CodeUtils.equals(currentProfile, selectedProfile)) {
                    newTripProfile = null;
                } else {
                    newTripProfile = selectedProfile;
                }

                return null;
            }
        });
        frag.show(getSupportFragmentManager(), "tripProfileDialog");
    }


    private void setupObservables() {
        // textChanges emits the field's current text on subscribe, so each flag gets an initial
        // value, and distinctUntilChanged passes only flips between valid and invalid; formValid
        // and each setupShake subscribe to these streams separately.
        Observable<Boolean> nameValid = RxTextView.textChanges(name).map(RxUtil.FUNC_STRING_NOT_EMPTY).distinctUntilChanged();
        Observable<Boolean> emailValid = RxTextView.textChanges(email).map(RxUtil.FUNC_VALID_EMAIL).distinctUntilChanged();
        Observable<Boolean> phoneValid = RxTextView.textChanges(phone).map(RxUtil.FUNC_VALID_PHONE).distinctUntilChanged();
        // Without a room field this stream emits true once and never completes, so the room slot
        // of combineLatest is always valid and the hidden field is never shaken.
        Observable<Boolean> roomValid = showRoomNumber ? RxTextView.textChanges(room).map(RxUtil.FUNC_STRING_NOT_EMPTY).distinctUntilChanged() : Observable.just(true).mergeWith(Observable.<Boolean>never());

        // combineLatest emits only after all four sources have emitted once, then on each change,
        // combining the flags with RxUtil.AND_4.
        Observable<Boolean> formValid = Observable.combineLatest(
                nameValid,
                emailValid,
                phoneValid,
                roomValid,
                RxUtil.AND_4).distinctUntilChanged();

        formValid.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean valid) {
                // The button stays clickable while the form is invalid; the lower opacity only
                // signals it, and the click streams below decide what a click does.
                requestBtn.setAlpha(valid ? 1f : 0.5f);
            }
        });

        // share lets the five subscribers below use one click source instead of each subscribing
        // to the button separately.
        Observable<Void> onSave = RxView.clicks(requestBtn).share();

        setupShake(onSave, name, nameValid);
        setupShake(onSave, email, emailValid);
        setupShake(onSave, phone, phoneValid);
        setupShake(onSave, room, roomValid);

        // A click goes through only when the latest form flag is true; withLatestFrom drops a
        // click that comes before formValid has emitted.
        onSave.withLatestFrom(formValid, RESULT_RIGHT)
                .filter(UtilityFunctions.<Boolean>identity())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        register();
                    }
                });
    }

    /**
     * Disables save for the rest of this screen's life, stores the form, and returns a task that
     * ends after the server call and the follow-up navigation.
     */
    private Task<Void> register() {

        // disable buttons
        requestBtn.setEnabled(false);

        // Store fields
        if (showRoomNumber) {Registry.get().setRoomNumber(room.getText().toString());}
        Registry.get().setEmail(email.getText().toString());
        ConciergeUtils.saveUsername(name.getText().toString());
        ConciergeUtils.savePhoneNumber(phone.getText().toString());

        // Update HotlineChat props
        HotlineChat.updateUser(this);

        // Both branches use continueWith, so navigation happens whether registerOnServer succeeds
        // or fails.
        Task<Void> task;
        // If a trip profile has been set, store it and sync the app.
        if (newTripProfile != null) {
            // If user selected a trip profile...
            // Store it
            TripProfileDialogFragment.storeNewTripProfile(newTripProfile);
            // Then register and then return to feed (with sync) - via startActivity...
            task = registerOnServer().continueWith(new Continuation<RegisterRes, Void>() {
                @Override
                public Void then(Task<RegisterRes> task) throws Exception {
                    startActivity(Router.getFullSyncIntent(ProfileActivity.this));
                    return null;
                }
            });
        } else {
            // If user did not select trip profile...
            // Register and then finish (return to feed without sync)
            task = registerOnServer().continueWith(new Continuation<RegisterRes, Void>() {
                @Override
                public Void then(Task<RegisterRes> task) throws Exception {
                    // Task.UI_THREAD_EXECUTOR makes finish run on the UI thread.
                    finish();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        return task;
    }

    /**
     * No form values are passed in; register calls this only after storing them.
     */
    private Task<RegisterRes> registerOnServer() {
        ConciergeServerInteractor server = BaseApp.interactorsFactory.getConciergeServerInteractor();
        return server.registerUser();
    }


    /**
     * On each save click, shakes this field if its latest validity flag is false; valid fields and
     * clicks before the flag's first value do nothing.
     */
    private void setupShake(Observable<Void> onSave, final EditText view, Observable<Boolean> viewValid) {
        onSave
                .withLatestFrom(viewValid, RESULT_RIGHT)
                .filter(RxUtil.FUNC_INVERT_BOOL)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        RequestsFormFragment.shakeView(view);
                    }
                });
    }
}
