/*
 * Shows a concierge request form whose visible fields depend on the request type, then validates
 * it, registers the user and sends the request to the server. When the view is created, the
 * request type id read from the fragment arguments selects a form layout: every field is hidden,
 * then only that form's fields and the contact fields are shown, and labels are filled from
 * localization keys. Two maps tie each localization key to its input and to its label; validation,
 * labels and the request body all walk them, so a key renamed for a form is seen by all three.
 * Sending runs as a chain of tasks: check the server, register or reuse the user, then post the
 * request, with a result dialog shown on the UI thread. The nested Builder reads and writes the
 * argument bundle, and RequestContentType maps content kinds to server integers.
 */
package pt.beware.wdaa.common.requests;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.ViewUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.NetworkUtils;
import pt.beware.wdaa.util.TimeUtils;
import pt.beware.wdaa.util.Utils;

public class RequestsFormFragment extends BaseFragment {

    /**
     * Log tag shared by every log call in this fragment.
     */
    private static final String TAG = "RequestFormFragment";

    /**
     * Lazily wrapped view of the fragment arguments; built on first use by getArgs so reads and
     * writes go to the same bundle.
     */
    private Builder args;

    /**
     * Shared by every calendar and formatter here, so dates shown and compared are all in UTC.
     */
    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Captured again, in UTC, each time the form's view is created. Every picker's starting value and minimum date
     * use that moment, not the time the dialog opens.
     */
    private static Calendar nowCal = Calendar.getInstance();

    /**
     * Fixed day-month-year pattern in a fixed locale, so date text has the same digits and order
     * on every device; set up once in the static block.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Short time style in the device locale, so the hour text follows the user's 12- or 24-hour
     * habit.
     */
    private static DateFormat timeFormat;
    /**
     * Dialog for the single date field; built in initViews and reused on every show.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Cached on first use by getStartPicker, so its starting value and minimum date come from
     * nowCal at that moment.
     */
    private DatePickerDialog startPicker;
    /**
     * Rebuilt on every getEndPicker call, so it always uses the latest minimum end date.
     */
    private DatePickerDialog endPicker;
    /**
     * Null until the user picks a start date; compared with endDateCal to clear an end date that
     * is no longer after the start.
     */
    @Nullable private GregorianCalendar startDateCal;
    @Nullable private GregorianCalendar endDateCal;
    /**
     * Earliest date the end picker allows: the day after the chosen start, or the day after today
     * when no start was picked yet.
     */
    private GregorianCalendar endDateCalMin;
    private TimePickerDialog timePickerDialog;
    private EditText name;
    private EditText email;
    private EditText phoneNumber;
    private EditText nrPeople;
    private EditText startdate;
    private EditText enddate;
    private EditText description;
    private EditText civilid;
    private EditText date;
    private EditText hour;
    private EditText roomnumber;
    private EditText airline;
    private EditText activity;
    private EditText deliveryh;
    private EditText luggage;
    private Button   requestBtn;
    /**
     * Obtained from the app-wide factory in onViewCreated; used only to send the built request.
     */
    private ConciergeServerInteractor serverInteractor;

    static {
        // Runs before any instance exists, so the first nowCal and both formatters are in UTC from
        // the start.
        nowCal.setTimeZone(utc);

        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        dateFormat.setTimeZone(utc);
        // Locale is read once when the class loads; a locale change later is not seen by this
        // formatter.
        timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        timeFormat.setTimeZone(utc);
    }

    /**
     * Request type id taken from the arguments; it stays at its default when the arguments hold no
     * id.
     */
    private int typeID;
    /**
     * Keys are localization keys that double as label text and as request body keys; replace() can
     * move a field to a new key.
     */
    private HashMap<String, EditText> keyToViewMap;
    /**
     * Same keys as keyToViewMap minus the description, which has no label and is shown with a hint
     * instead.
     */
    private HashMap<String, TextView> keyToLabelMap;
    private TextView name_label;
    private TextView email_label;
    private TextView phoneNumber_label;
    private TextView nrPeople_label;
    private TextView startdate_label;
    private TextView enddate_label;
    private TextView date_label;
    private TextView hour_label;
    private TextView civilid_label;
    private TextView roomnumber_label;
    private TextView airline_label;
    private TextView activity_label;
    private TextView deliveryh_label;
    private TextView luggage_label;
    /**
     * Only the GENERIC form sets this; for every other form an empty description passes
     * validation.
     */
    private boolean  descriptionIsRequired;

    /**
     * Wraps a bundle, usually one made by Builder.build, as the fragment arguments.
     */
    public static RequestsFormFragment newInstance(Bundle args) {
        final RequestsFormFragment requestForm = new RequestsFormFragment();
        requestForm.setArguments(args);
        return requestForm;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null bundle gives a builder over a fresh empty bundle.
     */
    public static Builder builderWithBundle(Bundle args) {
        return new Builder(args);
    }

    /**
     * Gathers app, entity, user, location and trip ids from the registry, the form body from the
     * visible fields, and the content kind and id from the arguments. It runs inside the send
     * task, after registration, so the concierge id read here is the one registration just set.
     */
    private SendRequest buildRequest() {
        final SendRequest.RequestBuilder builder = new SendRequest.RequestBuilder();
        return builder.setApplicationId(Registry.getAppId())
                .setEntityId(Entity.getEntity().getId())
                .setType(typeID)
                .setUserId(Registry.getConciergeId())
                .setLocationId(Registry.getLocationId())
                .setTripProfileId(Registry.getTripProfileId())
                .setRequestInformation(getRequestBody())
                .setContentTypeAndId(getArgs().contentType(), getArgs().contentId())
                .createRequest();
    }

    /**
     * Wraps the fragment arguments the first time it is called and returns the same builder after
     * that.
     */
    public Builder getArgs() {
        if (args == null) args = builderWithBundle(getArguments());
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Refreshes the shared time base so pickers built below start at the moment the form
        // opens, not when the class loaded.
        nowCal = Calendar.getInstance(utc);
        final Integer requestTypeId = getArgs().requestTypeId();
        // With no id in the arguments, typeID keeps its current value and selectForm finds no
        // matching type.
        if (requestTypeId != null) typeID = requestTypeId;
        Log.i(TAG, "Loading Form type " + typeID);
        serverInteractor = BaseApp.interactorsFactory.getConciergeServerInteractor();
        ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.root);
        // Passing the scroll view as both container and scrollable; the parent then receives
        // intercepted touches so the scroll can drive the enclosing layout.
        addHeaderIfNeeded(scrollView, scrollView);
        scrollView.setTouchInterceptionViewGroup((ViewGroup) scrollView.getParent());
        initViews(view);

        // Records a view statistic for the linked content; contentId may be null when no content
        // was attached.
        StatisticConstants.Requests.select(getArgs().contentId());
    }

    /**
     * Binds every field and label, picks the form, then wires the send button and the picker
     * fields. selectForm must run before setHintsAndLabels, because it sets visibility and may
     * rename keys that the labels copy.
     */
    private void initViews(View v) {
        name = (EditText) v.findViewById(R.id.name);
        email = (EditText) v.findViewById(R.id.email);
        phoneNumber = (EditText) v.findViewById(R.id.phoneNumber);
        nrPeople = (EditText) v.findViewById(R.id.nrPeople);
        description = (EditText) v.findViewById(R.id.description);
        activity = (EditText) v.findViewById(R.id.activity);
        deliveryh = (EditText) v.findViewById(R.id.delivery_hour);
        date = (EditText) v.findViewById(R.id.date);
        startdate = (EditText) v.findViewById(R.id.startdate);
        enddate = (EditText) v.findViewById(R.id.enddate);
        civilid = (EditText) v.findViewById(R.id.civilid);
        hour = (EditText) v.findViewById(R.id.hour);
        roomnumber = (EditText) v.findViewById(R.id.roomnumber);
        airline = (EditText) v.findViewById(R.id.airline);
        luggage = (EditText) v.findViewById(R.id.luggage);
        requestBtn = (Button) v.findViewById(R.id.bookBtn);

        name_label = (TextView) v.findViewById(R.id.name_label);
        email_label = (TextView) v.findViewById(R.id.email_label);
        phoneNumber_label = (TextView) v.findViewById(R.id.phoneNumber_label);
        nrPeople_label = (TextView) v.findViewById(R.id.nrPeople_label);
        activity_label = (TextView) v.findViewById(R.id.activity_label);
        deliveryh_label = (TextView) v.findViewById(R.id.delivery_hour_label);
        date_label = (TextView) v.findViewById(R.id.date_label);
        startdate_label = (TextView) v.findViewById(R.id.startdate_label);
        enddate_label = (TextView) v.findViewById(R.id.enddate_label);
        civilid_label = (TextView) v.findViewById(R.id.civilid_label);
        hour_label = (TextView) v.findViewById(R.id.hour_label);
        roomnumber_label = (TextView) v.findViewById(R.id.roomnumber_label);
        airline_label = (TextView) v.findViewById(R.id.airline_label);
        luggage_label = (TextView) v.findViewById(R.id.luggage_label);

        Log.v(TAG, "FORM ID - " + typeID);

        // Sets visibility and may rename keys before labels read them.
        selectForm(typeID);
        setHintsAndLabels();

        BaseApp.theme().setColorsOnButtonOverWhite(requestBtn);
        requestBtn.setAllCaps(true);
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performRequest();
            }
        });

        // The pickers must exist before the listeners below can show them; showDatePicker and
        // showTimePicker do nothing if they are null.
        initDatePicker();
        initTimePicker();

        // Blocks the soft keyboard and typing, so this field is only filled through the date
        // dialog.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Opens on gaining focus as well as on click: the first tap only focuses, and a
                // later tap on an already focused field only clicks.
                if (hasFocus) {
                    CodeUtils.hideKeyboard(view);
                    showDatePicker();
                }
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        hour.setInputType(InputType.TYPE_NULL);

        hour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    showTimePicker();
                }
            }
        });
        hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // Both start and end date fields are filled only through their dialogs, in the same way as
        // the single date field.
        startdate.setInputType(InputType.TYPE_NULL);
        startdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    getStartPicker().show();
                }
            }
        });

        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStartPicker().show();
            }
        });

        enddate.setInputType(InputType.TYPE_NULL);
        enddate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    getEndPicker().show();
                }
            }
        });
        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getEndPicker().show();
            }
        });

    }

    /**
     * The dialog is created once and cached; its starting day and minimum are today as held in
     * nowCal.
     */
    private DatePickerDialog getStartPicker() {
        if (startPicker != null) return startPicker;

        DatePickerDialog.OnDateSetListener startPickerOnDateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Month is zero-based as the picker gives it, so the calendar receives it
                // unchanged.
                startDateCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                startDateCal.setTimeZone(utc);
                startdate.setText(dateFormat.format(startDateCal.getTime()));
                // Moves the end picker's minimum to the day after the new start before the end
                // dialog is next built.
                updateEndDatePickerMinDate(year, monthOfYear, dayOfMonth);
                // An end date on or before the new start is cleared from the text so the user must
                // choose again.
                if (endDateCal != null && startDateCal.compareTo(endDateCal) >= 0) {
                    enddate.setText("");
                }
                Log.i(TAG, "StartDate: " + TimeUtils.getDateAsString(startDateCal.getTime()));
            }
        };
        startPicker = new DatePickerDialog(getActivity(), startPickerOnDateSet, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
        startPicker.getDatePicker().setMinDate(nowCal.getTimeInMillis());
        return startPicker;
    }

    /**
     * Builds a new dialog on every call so the minimum reflects the latest start date; the dialog
     * opens on the day after today.
     */
    private DatePickerDialog getEndPicker() {
        // Guarantees a minimum exists when the end date is picked before any start date.
        initEndDatePickerMinDate();
        DatePickerDialog.OnDateSetListener endPickerOnDateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDateCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                endDateCal.setTimeZone(utc);
                enddate.setText(dateFormat.format(endDateCal.getTime()));
                Log.i(TAG, "EndDate: " + TimeUtils.getDateAsString(endDateCal.getTime()));
            }
        };
        endPicker = new DatePickerDialog(getActivity(), endPickerOnDateSet, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH) + 1);
        endPicker.getDatePicker().setMinDate(endDateCalMin.getTimeInMillis());
        return endPicker;
    }

    /**
     * The day after the given date; add() rolls month and year, so the last day of a month gives
     * the first of the next.
     */
    public void updateEndDatePickerMinDate(int year, int monthOfYear, int dayOfMonth) {
        endDateCalMin = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        endDateCalMin.add(Calendar.DAY_OF_MONTH, +1);
        endDateCalMin.setTimeZone(utc);
    }

    /**
     * Sets the minimum to the day after today only when no start date has set it yet; otherwise
     * the start-based minimum is kept.
     */
    public void initEndDatePickerMinDate() {
        if (endDateCalMin == null) {
            endDateCalMin = new GregorianCalendar();
            endDateCalMin.add(Calendar.DAY_OF_MONTH, +1);
            endDateCalMin.setTimeZone(utc);
        }
    }

    /**
     * Disables the button first so a second tap cannot start another send; each path below turns
     * it back on. Registry values are saved before the network steps, so they persist even if
     * sending fails.
     */
    public void performRequest() {
        requestBtn.setEnabled(false);

        // Every visible field is checked and each failing one shaken; nothing is sent if any
        // fails.
        if (!validateForm()) {
            requestBtn.setEnabled(true);
            return;
        }

        Registry.get().setEmail(email.getText().toString());
        // The room number is only stored when this form shows it, so a hidden field cannot
        // overwrite a saved value.
        if (roomnumber.getVisibility() == View.VISIBLE)
            Registry.get().setRoomNumber(roomnumber.getText().toString().trim());

        // Each step runs only if the previous one succeeded; a failure or cancel passes straight
        // to the final continuation.
        NetworkUtils.checkServerAccessibleWithUserAlerts(getActivity())
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        // Fails the chain when name or phone is empty; otherwise registers or
                        // reuses the current user.
                        return getRegisterTask();
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<SendRequest>>() {
                    @Override
                    public Task<SendRequest> then(Task<Void> task) throws Exception {
                        Log.v(TAG, "ID USER CONCIERGE - " + Registry.getConciergeId());
                        return serverInteractor.sendRequest(buildRequest());
                    }
                })
                .continueWith(new Continuation<SendRequest, Void>() {
                    @Override
                    public Void then(Task<SendRequest> task) throws Exception {
                        requestBtn.setEnabled(true);
                        if (task.isCancelled()) {
                            Log.i(TAG, "Canceled");
                        } else if (task.isFaulted()) {
                            Log.w(TAG, task.getError());
                            Utils.buildError(
                                    getActivity(),
                                    Localization.tf("Label_wdaa_request_failed_title"),
                                    Localization.tf("Label_wdaa_request_failed")
                            ).show();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(Localization.tf("Label_wdaa_request_sent"))
                                    .setMessage(Localization.tf("Label_wdaa_request_accomplished"))
                                    .setNeutralButton(Localization.tf("ok"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Leaves the form once the user acknowledges success.
                                            getActivity().onBackPressed();
                                        }
                                    })
                                    .setCancelable(true)
                                    .show();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);

        // Sent right after the chain starts, not after it ends, so it is recorded whatever the
        // outcome.
        StatisticConstants.Requests.send(getArgs().contentId());
    }

    @NonNull
    private Task<Void> getRegisterTask() {
        final Task<Void> registerTask;
        String userName = name.getText().toString();
        String userPhone = phoneNumber.getText().toString();

        final boolean nameEmpty = userName.isEmpty();
        final boolean phoneEmpty = userPhone.isEmpty();

        if (!nameEmpty && !phoneEmpty) {
            if (ConciergeUtils.isRegistered()
                    && CodeUtils.equals(ConciergeUtils.username(), userName)
                    && CodeUtils.equals(ConciergeUtils.phoneNumber(), userPhone)
                    ) {
                // A completed task lets the send step run at once.
                registerTask = Task.forResult(null);
            } else {
                // Saved before registering, so the registration helper can read the new values.
                ConciergeUtils.saveUsername(userName);
                ConciergeUtils.savePhoneNumber(userPhone);
                registerTask = new ConciergeUtils.UserRegistrationHelper().registerUserAndFetchMessages(getActivity())
                        .onSuccess(new Continuation<List<Message>, Void>() {
                            @Override
                            public Void then(Task<List<Message>> listTask) throws Exception {
                                BaseApp.initConciergeService();
                                return null;
                            }
                        });
            }
        } else {
            final String errorText;
            // Example: name "Ana" with an empty phone picks the last branch, "Field Phone is
            // empty".
            if (nameEmpty && phoneEmpty) {
                errorText = "Fields Name and Phone are empty";
            } else if (nameEmpty) {
                errorText = "Field Name is empty";
            } else {
                errorText = "Field Phone is empty";
            }
            registerTask = Task.forError(new RuntimeException(errorText));
        }
        return registerTask;
    }

    /**
     * Builds the request fields from visible inputs only, keyed by the localized label text, so a
     * form's renamed keys give the renamed labels. Hidden fields are left out even if they hold
     * text.
     */
    private Map<String, String> getRequestBody() {
        Map<String, String>               body = new HashMap<>();
        HashMap<String, EditText>         map  = getKeyToViewMapping();
        Iterator<Map.Entry<String, EditText>> it   = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, EditText> entry = it.next();
            String                      name  = entry.getKey();
            TextView                    v     = entry.getValue();
            if (v.getVisibility() == View.VISIBLE) body.put(Localization.tf(name), v.getText().toString());
        }
        return body;
    }

    @NonNull
    private HashMap<String, EditText> getKeyToViewMapping() {
        if (keyToViewMap == null) {
            keyToViewMap = new HashMap<>();
            keyToViewMap.put("Label_wdaa_form_name", name);
            keyToViewMap.put("Label_wdaa_form_phone_number", phoneNumber);
            keyToViewMap.put("Label_wdaa_form_email", email);
            keyToViewMap.put("Label_wdaa_form_number_persons", nrPeople);
            keyToViewMap.put("Label_wdaa_request_activity", activity);
            keyToViewMap.put("Label_wdaa_request_delivery_hour", deliveryh);
            keyToViewMap.put("Label_wdaa_form_date", date);
            keyToViewMap.put("Label_wdaa_form_description", description);
            keyToViewMap.put("Label_wdaa_form_start_date", startdate);
            keyToViewMap.put("Label_wdaa_form_end_date", enddate);
            keyToViewMap.put("Label_wdaa_form_hour", hour);
            keyToViewMap.put("Label_wdaa_form_room_number", roomnumber);
            keyToViewMap.put("Label_wdaa_form_airline", airline);
            keyToViewMap.put("Label_wdaa_form_luggage", luggage);
            keyToViewMap.put("Label_wdaa_form_civil_id", civilid);
        }
        return keyToViewMap;
    }

    @NonNull
    private HashMap<String, TextView> getKeyToLabelMapping() {
        if (keyToLabelMap == null) {
            keyToLabelMap = new HashMap<>();
            keyToLabelMap.put("Label_wdaa_form_name", name_label);
            keyToLabelMap.put("Label_wdaa_form_phone_number", phoneNumber_label);
            keyToLabelMap.put("Label_wdaa_form_email", email_label);
            keyToLabelMap.put("Label_wdaa_form_number_persons", nrPeople_label);
            keyToLabelMap.put("Label_wdaa_request_activity", activity_label);
            keyToLabelMap.put("Label_wdaa_request_delivery_hour", deliveryh_label);
            keyToLabelMap.put("Label_wdaa_form_date", date_label);
            keyToLabelMap.put("Label_wdaa_form_start_date", startdate_label);
            keyToLabelMap.put("Label_wdaa_form_end_date", enddate_label);
            keyToLabelMap.put("Label_wdaa_form_hour", hour_label);
            keyToLabelMap.put("Label_wdaa_form_room_number", roomnumber_label);
            keyToLabelMap.put("Label_wdaa_form_airline", airline_label);
            keyToLabelMap.put("Label_wdaa_form_luggage", luggage_label);
            keyToLabelMap.put("Label_wdaa_form_civil_id", civilid_label);
        }
        return keyToLabelMap;
    }

    /**
     * Does nothing and returns null when the dialog was not built yet.
     */
    private DatePickerDialog showDatePicker() {
        if (datePickerDialog != null) {
            Log.d(TAG, "Show time picker");
            datePickerDialog.show();
        }
        return datePickerDialog;
    }

    /**
     * Uses a UTC calendar with the picked day and the current time of day, formatted with the UTC
     * date format, so the text shows the day that was picked.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance(utc);
            c.set(year, monthOfYear, dayOfMonth);
            date.setText(dateFormat.format(c.getTime()));
        }
    };

    private void showTimePicker() {
        if (timePickerDialog != null) {
            Log.d(TAG, "Show time picker");
            timePickerDialog.show();
        }
    }

    private void initDatePicker() {
        datePickerDialog = new DatePickerDialog(getActivity(), dateListener, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(nowCal.getTimeInMillis());
    }

    /**
     * The dialog opens at the current UTC hour and minute of nowCal in 24-hour mode.
     */
    private void initTimePicker() {
        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Starts from now and overrides only hour and minute; the text shows only the
                // time.
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.setTimeZone(utc);
                hour.setText(timeFormat.format(cal.getTimeInMillis()));
            }
        }, nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE), true);
    }

    /**
     * Fields with a label get localized label text, their label's visibility copied from the
     * field, and no hint; fields without a label get the localized text as a hint. It runs after
     * selectForm, so visibility and renamed keys are already final.
     */
    private void setHintsAndLabels() {
        final HashMap<String, EditText> map = getKeyToViewMapping();
        final Iterator<Map.Entry<String, EditText>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, EditText> entry = it.next();
            final String key = entry.getKey();
            final EditText v = entry.getValue();
            // The label map is looked up by the current key, so a key moved by replace() still
            // finds its label.
            final TextView label = getKeyToLabelMapping().get(key);
            if (label != null) {
                label.setVisibility(v.getVisibility());
                label.setText(Localization.tf(key));
                v.setHint(null);
            } else {
                v.setHint(Localization.tf(key));
            }
        }
    }

    /**
     * Checks every visible field and does not stop at the first failure, so all bad fields shake
     * together. A field fails when empty, unless it is the description and the form does not
     * require it; the email must also match the platform address pattern, and the room number must
     * not be blank.
     */
    private boolean validateForm() {
        boolean isValid = true;

        final HashMap<String, EditText> map = getKeyToViewMapping();
        final Iterator<EditText> it = map.values().iterator();
        while (it.hasNext()) {
            final EditText f = it.next();
            if (f.getVisibility() != View.VISIBLE) continue;
            // Example: on a GENERIC form an empty description fails; on an ENQUIRE form it passes.
            boolean invalid = f == description && !descriptionIsRequired ? false : f.getText().length() == 0;
            invalid = invalid || f == email && !isEmailFieldValid();
            // Catches a room number made only of spaces, which passes the length check above.
            invalid = invalid || f == roomnumber && !isRoomFieldValid();
            if (invalid) {
                isValid = false;
                shakeView(f);
            }
        }
        return isValid;
    }

    private boolean isRoomFieldValid() {
        // Blank means empty or whitespace only, so "  " fails and " 12 " passes.
        return StringUtils.isNotBlank(roomnumber.getText());
    }

    private boolean isEmailFieldValid() {
        String email_str = email.getText().toString();
        return Patterns.EMAIL_ADDRESS.matcher(email_str).matches();
    }

    /**
     * Half-second shake to point out a field that failed validation.
     */
    public static void shakeView(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
    }

    /**
     * Looks up the request type's form code; with no such type or no code, visibility, texts and
     * button label are left as they are. Otherwise all fields are hidden, the form's fields are
     * shown, some keys are renamed, the contact fields are shown and prefilled, and the button
     * text is set.
     */
    private void selectForm(final int requestTypeId) {
        Log.v(TAG, "ID FORM - " + requestTypeId);
        final Configuration.RequestType type = Configuration.getConfiguration().getRequestTypeById(requestTypeId);
        final String typeCode = type != null ? type.getFormCode() : null;

        Log.v(TAG, "FORM ID - " + typeCode);
        if (typeCode != null) {
            // Hiding everything first means only the fields listed below end up visible.
            disableForm();
            descriptionIsRequired = false;
            // The form code must match a constant exactly. A code with no matching constant,
            // EXTERNAL_URL and any constant without a case show only the contact fields set below.
            final FormType formType = formTypeOf(typeCode);
            if (formType != null) switch (formType) {
                case BOOKING_ACCOMODATION:
                    ViewUtils.setVisibility(View.VISIBLE, nrPeople, startdate, enddate, description);
                    break;
                case CHECKIN:
                    ViewUtils.setVisibility(View.VISIBLE, civilid, date, hour, description);
                    break;
                case GENERIC:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, description);
                    descriptionIsRequired = true;
                    break;
                case LOST_DELAYED_LUGGAGE:
                    ViewUtils.setVisibility(View.VISIBLE, airline, luggage, description);
                    break;
                case BOOKING_HOUR:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, date, hour, description);
                    break;
                case BOOKING_DATE:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, date, description);
                    break;
                case BOOKING_HOUR_PAX:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, nrPeople, date, hour, description);
                    break;
                case BOOKING_DATE_PAX:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, date, nrPeople, description);
                    break;
                case BOOKING_HOUR_NO_DESCRIPTION:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, date, hour);
                    break;
                case BOOKING_TOURS_ACTIVITIES_SELECTION:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, nrPeople, date, activity, description);
                    break;
                case ROOM_SERVICE_SELECTION:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, nrPeople, deliveryh, description);
                    break;
                case RENT_A_CAR:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, civilid, startdate, enddate, description);

                    // Moves the same inputs to other keys, so labels and request body use the
                    // car-rental wording.
                    replace("Label_wdaa_form_civil_id", "Label_wdaa_request_type_car");
                    replace("Label_wdaa_form_start_date", "Label_wdaa_request_pick_up_date");
                    replace("Label_wdaa_form_end_date", "Label_wdaa_request_drop_off_date");
                    break;
                case TRANSFER_SELECTION:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, nrPeople, date, hour, description);
                    replace("Label_wdaa_form_room_number", "Label_wdaa_request_apartment");
                    break;
                case SHOWS_AND_ACTIVITIES:
                    ViewUtils.setVisibility(View.VISIBLE, roomnumber, nrPeople, date, hour, description);
                    replace("Label_wdaa_form_room_number", "Label_wdaa_request_apartment");
                    break;
                case ENQUIRE:
                    ViewUtils.setVisibility(View.VISIBLE, description);
                    replace("Label_wdaa_form_description", "Label_wdaa_request_message");
                    break;
                case ENQUIRE_SELECTION:
                    ViewUtils.setVisibility(View.VISIBLE, date, description);
                    replace("Label_wdaa_form_description", "Label_wdaa_request_message");
                    break;
                default:
                    break;
            }
            // Contact fields are shown for every form with a code, including forms with no
            // matching case.
            ViewUtils.setVisibility(View.VISIBLE, name, phoneNumber, email);
            Log.v(TAG, "PHONE NUMBER " + ConciergeUtils.hasPhoneNumber());
            Log.v(TAG, "USERNAME " + ConciergeUtils.hasUsername());
            if (ConciergeUtils.hasPhoneNumber()) {
                phoneNumber.setText(ConciergeUtils.phoneNumber());
            }
            if (ConciergeUtils.hasUsername()) {
                name.setText(ConciergeUtils.username());
            }
            // Email and room number are prefilled from values saved by earlier sends.
            email.setText(Registry.getEmail());
            roomnumber.setText(Registry.getRoomNumber());

            // type cannot be null here, because typeCode is only set when type exists.
            final String buttonText = type.getRequestButtonText();
            requestBtn.setText(buttonText != null ? buttonText : Localization.tf("Label_wdaa_concierge_screen_sendbutton"));
        }
    }

    /**
     * Moves the label and the field from the old key to the new one. getKeyToLabelMapping and
     * getKeyToViewMapping run first, so each map exists before its field is used directly. A
     * missing old key leaves that map unchanged.
     */
    private void replace(String oldFormKey, String newFormKey) {
        final TextView label = getKeyToLabelMapping().remove(oldFormKey);
        if (label != null) keyToLabelMap.put(newFormKey, label);
        final EditText view = getKeyToViewMapping().remove(oldFormKey);
        if (view != null) keyToViewMap.put(newFormKey, view);
    }

    /**
     * Hides every input; labels follow later through setHintsAndLabels.
     */
    private void disableForm() {
        ViewUtils.setVisibility(View.GONE, name, phoneNumber, nrPeople, startdate, enddate, activity, deliveryh, description, email,
                civilid, date, hour, roomnumber, airline, luggage);
    }

    @Nullable
    private static FormType formTypeOf(String code) {
        for (FormType formType : FormType.values()) {
            if (formType.name().equals(code)) return formType;
        }
        return null;
    }

    private void clearForm() {
        name.setText("");
        phoneNumber.setText("");
        nrPeople.setText("");
        startdate.setText("");
        enddate.setText("");
        description.setText("");
        email.setText("");
        civilid.setText("");
        date.setText("");
        hour.setText("");
        roomnumber.setText("");
        airline.setText("");
        luggage.setText("");
    }

    /**
     * Constant names must match the server's form codes exactly, because selectForm looks
     * them up by name.
     */
    public enum FormType {
        BOOKING_ACCOMODATION,
        BOOKING_DATE,
        BOOKING_DATE_PAX,
        BOOKING_HOUR,
        BOOKING_HOUR_NO_DESCRIPTION,
        BOOKING_HOUR_PAX,
        BOOKING_TOURS_ACTIVITIES_SELECTION,
        CHECKIN,
        EXTERNAL_URL,
        GENERIC,
        LOST_DELAYED_LUGGAGE,
        ROOM_SERVICE_SELECTION,
        RENT_A_CAR,
        TRANSFER_SELECTION,
        SHOWS_AND_ACTIVITIES,
        ENQUIRE,
        ENQUIRE_SELECTION
    }

    /**
     * Reads and writes the argument bundle with fixed keys; setters return the builder for
     * chaining, and instantiate turns it into a fragment.
     */
    public static class Builder {

        /**
         * Never null: both constructors fall back to a new bundle.
         */
        @NonNull Bundle args;

        private Builder() {
            args = new Bundle();
        }

        private Builder(@Nullable Bundle args) {
            this.args = args == null ? new Bundle() : args;
        }

        public Bundle build() {
            return args;
        }

        @Nullable public String eventName() {
            return args.getString("event_name");
        }

        public Builder eventName(String eventName) {
            args.putString("event_name", eventName);
            return this;
        }

        /**
         * Uses -1 as the absent marker, so a stored -1 reads back as null just like a missing key.
         */
        @Nullable public Integer getInteger(String key) {
            int i = args.getInt(key, -1);
            return (i != -1) ? i : null;
        }

        public Builder requestTypeId(Integer requestTypeId) {
            args.putInt("request_id", requestTypeId);
            return this;
        }

        /**
         * A null type removes any earlier id, so requestTypeId() then returns null.
         */
        public Builder requestTypeId(@Nullable Configuration.RequestType requestType) {
            if (requestType != null) {
                args.putInt("request_id", requestType.getId());
            } else {
                args.remove("request_id");
            }
            return this;
        }

        @Nullable public Integer requestTypeId() {
            return getInteger("request_id");
        }

        /**
         * A long with -1 as the absent marker; setters store an Integer widened to long.
         */
        @Nullable public Long contentId() {
            long i = args.getLong("content_id", -1);
            return (i != -1) ? i : null;
        }

        private Builder contentId(@Nullable Integer contentId) {
            if (contentId == null) {
                args.remove("content_id");
            } else {
                args.putLong("content_id", contentId);
            }
            return this;
        }

        /**
         * Falls back to NONE when no content type was stored.
         */
        @NonNull public RequestContentType contentType() {
            Object rct = args.get("content_type");
            return rct != null ? (RequestContentType) rct : RequestContentType.NONE;
        }

        private Builder contentType(RequestContentType contentType) {
            args.putSerializable("content_type", contentType);
            return this;
        }

        /**
         * A null or NONE type or a null id changes nothing, so any earlier pair stays; both are
         * written only together.
         */
        public Builder content(RequestContentType contentType, Integer contentId) {
            if (contentType == null || contentType == RequestContentType.NONE || contentId == null) return this;
            return contentType(contentType).contentId(contentId);
        }

        @Nullable public String requestURL() {
            return args.getString("url");
        }

        /**
         * Trims the text and stores null for blank input, so "  " reads back as null.
         */
        public Builder requestURL(String requestURL) {
            args.putString("url", StringUtils.stripToNull(requestURL));
            return this;
        }

        public String title() {
            return args.getString("TITLE");
        }

        /**
         * Trimmed the same way as the URL; a blank title reads back as null.
         */
        public Builder title(String title) {
            args.putString("TITLE", StringUtils.stripToNull(title));
            return this;
        }

        public Fragment instantiate() {
            return newInstance(args);
        }
    }

    /**
     * Kinds of content a request can be linked to, each with the integer the server uses.
     */
    public enum RequestContentType {
        NONE, GENERIC, PLACE, COLLECTION, EVENT;

        /**
         * NONE maps to 0, and the other kinds to 1 through 4 in declared order.
         */
        public int serverValue() {
            switch (this) {
                case GENERIC: return 1;
                case PLACE: return 2;
                case COLLECTION: return 3;
                case EVENT: return 4;
                case NONE:
                default: return 0;
            }
        }

        /**
         * Inverse of serverValue by linear search; for example 3 gives COLLECTION, and a value
         * with no match throws.
         */
        static RequestContentType fromServerValue(int serverValue) {
            for (RequestContentType contentType : RequestContentType.values()) {
                if (contentType.serverValue() == serverValue) {
                    return contentType;
                }
            }
            throw new RuntimeException("Value "+serverValue+" is not valid");
        }
    }
}
