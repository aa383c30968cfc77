/*
 * Runs a concierge chat screen: it shows messages stored in a local database, sends the user's
 * text to a server, and polls the server for new messages and for a service state that can block
 * input. On first open, an empty log gets welcome messages. Until the user is registered, each
 * send is read as a name and then a phone number, after which registration runs and server history
 * is fetched. Database and server calls are chained as bolts tasks, and continuations that touch
 * views run on the UI thread; the isMakingRequest flag makes the poll skip its update while a send
 * is in flight. A MessagesDataChanged event on the bus reloads the list from the database, a
 * nested generator renders linked pages to bitmaps in off-screen web views, and tapped links open
 * in a child web view fragment that a back press closes.
 */
package pt.beware.wdaa.concierge.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.android.volley.VolleyError;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.TaskUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeDbInteractor;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.CMessageBuilder;
import pt.beware.wdaa.concierge.Events.MessagesDataChanged;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.MessageMapper;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.Utils;

/**
 * Fragment showing the concierge chat.
 */
public class ConciergeFragment extends Fragment implements ConciergeActivity.OnBackPressedListener {

    private static final String TAG = "ConciergeFragment";

    /**
     * Accepts one or more Unicode letters, hyphens, spaces, dots or apostrophes and nothing else.
     * For example, "Ana-Maria O'Neil" passes and "R2" fails on the digit.
     */
    public static final Pattern NAME_REGEX = Pattern.compile("^[\\p{L}- .']+$");

    // Interactors
    private ConciergeDbInteractor dbInteractor;
    private ConciergeServerInteractor server;

    // Services
    private SharedPreferences prefs;

    // Data
    private int entityId;
    /**
     * Read from ConciergeUtils at view creation and set to true after a successful registration.
     * It decides whether the send button sends a chat message or feeds the registration steps.
     */
    private boolean mIsRegistered;
    /**
     * Read from the Registry at view creation. It gates the welcome messages and sets the initial
     * input blocking once messages are loaded; updateConciergeState treats a null value as
     * blocked.
     */
    private MessageData.ConciergeState lastConciergeState;

    // Handlers
    private Handler handler = new Handler();
    /**
     * Bound to the main looper explicitly, so appendToStartOfList can post adapter changes from
     * whatever thread runs the database continuation.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    // Utils
    private SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);

    // Fetch tasks
    private Runnable mRunnable;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, matching the view's lifetime,
     * so onEventMainThread only reloads while the list exists.
     */
    private EventBus bus;

    // Ui
    ListView mListView;
    View container;
    ConciergeAdapter mAdapter;
    EditText mEditView;
    private Button mSendButton;
    private View webViewContainer;
    private View bottomContainer;

    // State
    private volatile boolean isMakingRequest;
    /**
     * The system message shown while input is blocked. It is kept so the next state update can
     * remove it before adding a new one, so this path never stacks several offline messages.
     */
    private Message offlineMessage;


    /**
     * Factory that attaches the given bundle as the fragment's arguments.
     */
    public static ConciergeFragment newInstance(Bundle args) {
        ConciergeFragment fragment = new ConciergeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_concierge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "View created");
        // The entity id scopes every message read, built and saved here, so it must be set before
        // the first database query and the first message is built.
        entityId = Entity.getEntity().getId();
        dbInteractor = BaseApp.interactorsFactory.getConciergeDbInteractor();
        server = BaseApp.interactorsFactory.getConciergeServerInteractor();
        prefs = PreferencesManager.getSharedPreferences();
        lastConciergeState = Registry.getConciergeState();

        // Message dates are parsed in UTC. loadMore relies on this to turn the oldest shown
        // message's date string into the epoch milliseconds it queries with.
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));

        Registry.print();
        bus = EventBus.getDefault();
        // From here on, events posted while the view exists arrive at onEventMainThread; the
        // matching unregister is in onDestroyView.
        bus.register(this);

        // Findviews
        container = view.findViewById(R.id.container);
        mListView = (ListView) view.findViewById(R.id.list);
        mEditView = (EditText) view.findViewById(R.id.enterText);
        mSendButton = (Button) view.findViewById(R.id.sendBtn);
        webViewContainer = view.findViewById(R.id.webviewContainer);
        bottomContainer = view.findViewById(R.id.buttons);

        initViews();

        // The adapter must exist before the load chain below, because addWelcomeMessages and
        // displayMessages both write into it.
        initAdapter();

        // Get the registration state
        getRegister();

        // Load messages
        isChatLogEmpty().onSuccessTask(new Continuation<Boolean, Task<Void>>() {
            @Override
            public Task<Void> then(final Task<Boolean> task) throws Exception {
                final boolean empty = task.getResult();
                Log.d(TAG, "Is empty: " + empty);
                // For an empty log, welcome text is added only when a state is known and does not
                // block input. A blocked or unknown state shows no welcome and leaves the offline
                // message to updateConciergeState.
                if (empty) {
                    if (lastConciergeState != null && !lastConciergeState.isUserInputBlocked()) {
                        addWelcomeMessages();
                    }
                    return Task.forResult(null);
                }
                // Otherwise the stored messages are loaded and shown on the UI thread, and the
                // next step waits for that task.
                return loadAndDisplayMessages();
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(final Task<Void> task) throws Exception {
                // Applied after the messages are in the adapter, so a blocking state's offline
                // message is appended after the history.
                updateConciergeState(lastConciergeState);

                // Polling starts only once the initial load has succeeded. If any step above
                // fails, the error is logged and no polling starts.
                initHandler();
                return null;
            }
        }).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Checks whether the chat log is empty. A log holding only the welcome messages is cleared
     * and counts as empty.
     */
    public Task<Boolean> isChatLogEmpty() {
        // Reads up to Constants.MESSAGES_LIMIT stored messages for this entity.
        return dbInteractor.getMessages(entityId, Constants.MESSAGES_LIMIT).onSuccess(new Continuation<List<CMessage>, Boolean>() {
            @Override
            public Boolean then(final Task<List<CMessage>> task) throws Exception {
                final List<CMessage> messages = task.getResult();
                // Example: a log of exactly two server messages, the first with hasClarice set,
                // counts as welcome-only. Three messages, or two where either came from the user,
                // do not.
                final boolean onlyHasWelcome = messages.size() == 2
                        && messages.get(0).hasClarice()
                        && messages.get(0).isFromServer()
                        && messages.get(1).isFromServer();

                // The clear is awaited on this continuation's thread, so addWelcomeMessages, which
                // runs next, writes into an empty table and not beside the old copies.
                if (onlyHasWelcome) ConciergeFragment.this.dbInteractor.cleanAllMessages().waitForCompletion();
                return messages.isEmpty() || onlyHasWelcome;
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "Closing the handler");
        // Stopping the poll here keeps the runnable from touching the list and adapter after the
        // view is destroyed.
        cancelHandler();
        bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restarts the service that onStart cancels. The service therefore stays off from the
        // first start until the fragment is destroyed, not just while the fragment is visible.
        BaseApp.initConciergeService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cancelled on every start; it is restarted only in onDestroy.
        BaseApp.cancelConciergeService();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Only a ConciergeActivity host gets this fragment as its back listener. Any other host
        // just logs a warning, and back presses never reach onBackPressed.
        try {
            ((ConciergeActivity)activity).setListener(this);
        } catch (ClassCastException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Check if user is registered.
     */
    private Task<Void> getRegister() {
        // Reads the flag synchronously; the returned task is already complete and only lets
        // callers chain on it.
        mIsRegistered = ConciergeUtils.isRegistered();
        return Task.forResult(null);
    }

    /**
     * Add welcome messages.
     */
    private void addWelcomeMessages() {
        Log.d(TAG, "Add welcome messages");
        // The welcome message is marked with hasClarice, which isChatLogEmpty uses to recognise a
        // welcome-only log, and it is saved with the fixed id 1.
        final Message message = buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_welcome"));
        message.hasClarice(true);
        addMessage(message, 1);

        // Registration prompts follow the welcome: the name is asked for first, and the phone only
        // once a name is stored. With both stored, nothing more is added.
        if (!ConciergeUtils.hasUsername()) {
            askForName();
        } else if (!ConciergeUtils.hasPhoneNumber()) {
            askForPhoneNumberAgain();
        }
    }

    /**
     * Init ui views.
     */
    private void initViews() {
        container.setBackgroundColor(Color.WHITE);
        mListView.setBackgroundColor(Color.WHITE);

        mEditView.setHint(Localization.tf("Label_wdaa_concierge_input_placeholder_text"));
        mEditView.setTextColor(Configuration.getMainTextColor());

        BaseApp.theme().setColorsOnButtonOverWhite(mSendButton);
        mSendButton.setText(Localization.tf("Label_wdaa_concierge_screen_sendbutton"));
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so blank or whitespace-only text is ignored and the field
                // is left as it is.
                final String message = mEditView.getText().toString().trim();
                if (message.length() != 0) {
                    // Registered users chat with the server; otherwise the text is taken as an
                    // answer to the current registration question.
                    if (mIsRegistered) {
                        processMessage(message);
                    } else {
                        handleRegistration(message);
                    }
                    scrollToBottom(true);
                    mEditView.getText().clear();
                }
            }
        });

        // The scroll listener pages older messages in from the database when the user scrolls up
        // to the first row.
        mListView.setOnScrollListener(mScrollListener);

        webViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked webview container");
                // Tapping the area around the page closes it the same way a back press does.
                removeWebView();
            }
        });
        Log.d(TAG, "Views initialized");
    }

    /**
     * Init the list adapter.
     */
    private void initAdapter() {
        // The generator gets the fragment's root view group, which is where its off-screen web
        // views are attached while pages load.
        mAdapter = new ConciergeAdapter(getActivity(), R.layout.concierge_message_left, new ArrayList<Message>(),
                new ScreenshotGenerator((ViewGroup) container));
        mAdapter.setLinkClickedListener(new ConciergeAdapter.OnClickLinkListener() {
            @Override
            public void linkClicked(final String url) {
                Log.d(TAG, "Open url: " + url);
                webViewContainer.setVisibility(View.VISIBLE);
                final FragmentManager fm = getChildFragmentManager();
                // Adding the transaction to the back stack is what lets removeWebView close the
                // page with popBackStack.
                fm.beginTransaction().replace(R.id.webviewContainer, WebViewFragment.newInstance(url), WebViewFragment.class.getName()).addToBackStack(WebViewFragment.class.getName()).commit();
            }
        });
        mListView.setAdapter(mAdapter);
        Log.d(TAG, "Adapter initialized");
    }

    /**
     * Ask the user for name.
     */
    private void askForName() {
        addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_askforname")), null);
    }

    /**
     * Ask the user for his phone number.
     */
    private void askForPhoneNumber() {
        addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_askforphone")), null);
    }

    /**
     * Ask the user for his phone number again.
     */
    private void askForPhoneNumberAgain() {
        addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_askforphoneagain")), null);
    }

    /**
     * Scroll the list view to the bottom.
     */
    private void scrollToBottom(final boolean smooth) {
        // Posting to the list defers the scroll until queued layout work has run, such as an
        // adapter update made just before, so the last position includes the new rows.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mListView != null) {
                    // Smooth scrolling is used after sends, updates and state changes; the jump
                    // through setSelection is used when the whole list is replaced.
                    if (smooth) mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
                    else mListView.setSelection(mAdapter.getCount() - 1);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a web page was open and has now been closed, which tells the host
        // that the back press was handled.
        return removeWebView();
    }

    /**
     * Remove all fragments from the web view container.
     *
     * @return true if there was a fragment in the container.
     */
    private boolean removeWebView() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment f = fm.findFragmentById(R.id.webviewContainer);
        if (f != null) {
            Log.d(TAG, "Pop webview fragment");
            // The pop is asynchronous, but hiding the container at once takes the page off screen
            // straight away.
            fm.popBackStack();
            webViewContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * This fetches the response from the server, adds it to the list view and updates the chat
     * messages db.
     *
     * @param message user message.
     */
    private void processMessage(final String message) {
        Log.d(TAG, "Processing message " + message);
        // While this flag is true the poll runnable skips update, so no poll fetches and saves
        // server messages in the middle of this send. Both outcomes below clear it.
        isMakingRequest = true;
        final Capture<Integer> messageIdCapture = new Capture<>();

        // The user text is shown and saved at once as pending. The id from that insert is captured
        // so the server's reply can update the same row.
        final Task<Integer> task = addMessage(buildMessageFromUser(message), null);
        task
                .onSuccessTask(new Continuation<Integer, Task<Message>>() {
                    @Override
                    public Task<Message> then(final Task<Integer> task) throws Exception {
                        final int messageId = task.getResult();
                        messageIdCapture.set(messageId);

                        Log.d(TAG, "Written in db with ID: " + messageId);

                        // The server is contacted only after the local insert succeeds; a failed
                        // insert skips straight to the failure handling below.
                        return server.sendMessage(message);
                    }
                }).onSuccessTask(new Continuation<Message, Task<Void>>() {
                    @Override
                    public Task<Void> then(final Task<Message> task) throws Exception {
                        Log.d(TAG, "Sent message with success " + String.valueOf(task.getResult()));

                        // The stored row, matched by the captured id, is updated with the message
                        // the server returned.
                        return dbInteractor.updateMessage(messageIdCapture.get(), task.getResult());
                    }
                }).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // On any failure in the chain, the row stays as it was saved, a shared
                        // preference records that messages are pending, and network errors are
                        // shown as toasts.
                        if (task.isFaulted()) {
                            Log.d(TAG, "Task is faulted message not sent");
                            prefs.edit().putBoolean("has_pending_messages", true).apply();
                            toastError(task);
                        } else {
                            StatisticConstants.Chat.post(Registry.getConciergeId());
                            Log.d(TAG, "Updated with success notify");
                            // Success posts MessagesDataChanged, which this fragment also receives
                            // and answers by reloading the list from the database.
                            bus.post(new MessagesDataChanged());
                        }
                        isMakingRequest = false;
                        return null;
                    }
                }).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * A VolleyError shows its cause's message, when there is a cause, and then its own; an
     * IOException shows its message; any other error shows nothing.
     */
    public void toastError(Task<Void> task) {
        final Exception taskError = task.getError();
        if (taskError instanceof VolleyError) {
            final Throwable cause = taskError.getCause();
            if (cause != null) CodeUtils.toast(cause.getMessage());
            CodeUtils.toast(taskError.getMessage());
        } else if (taskError instanceof IOException) {
            CodeUtils.toast(taskError.getMessage());
        }
    }

    /**
     * Check if the queried conciergeState differs from the one registered.
     * If it does then updated it.
     *
     * @param state the new state
     */
    private void checkConciergeState(MessageData.ConciergeState state) {
        // Only a state that ConciergeUtils reports as differing reaches the UI update.
        if (ConciergeUtils.checkConciergeStateDiffers(state)) {
            updateConciergeState(state);
        }
    }

    private void updateConciergeState(@Nullable final MessageData.ConciergeState state) {
        Log.d(TAG, "Update UI for state: " + state);
        // A null state is treated the same as one that blocks input.
        final boolean userInputBlocked = state == null || state.isUserInputBlocked();

        // View and adapter changes are posted to the fragment's handler, not done directly in the
        // caller's task continuation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (userInputBlocked) {

                    bottomContainer.setAlpha(0.5f);
                    mEditView.setEnabled(false);
                    // Any earlier offline message is removed first, so the new state replaces it.
                    // For a null state the new message is built with fixed text but is not shown.
                    if (offlineMessage != null) mAdapter.remove(offlineMessage);
                    offlineMessage = buildMessageFromServer(state != null ? state.getMessage() : "Offline");
                    if (state != null) mAdapter.appendMessage(offlineMessage);

                } else {

                    bottomContainer.setAlpha(1f);
                    mEditView.setEnabled(true);
                    if (offlineMessage != null) {
                        mAdapter.remove(offlineMessage);
                        offlineMessage = null;

                        // Welcome messages and registration prompts are re-added only when leaving
                        // a blocked state leaves the list empty.
                        if (mAdapter.isEmpty()) addWelcomeMessages();
                    }

                }
                scrollToBottom(true);
            }
        });
    }

    /**
     * Clear all data if registration fails.
     */
    private void revertRegister() {
        // Drops the saved registration data and every stored message, then reloads the list from
        // the now empty database, which empties the adapter.
        ConciergeUtils.clearSavedData();
        dbInteractor.cleanAllMessages().onSuccess(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                loadAndDisplayMessages();

                return null;
            }
        });
    }

    /**
     * Load messages from db and display them on the UI thread.
     */
    public Task<Void> loadAndDisplayMessages() {
        // Reads up to Constants.MESSAGES_LIMIT messages and replaces the adapter content on the UI
        // thread.
        return dbInteractor.getMessages(entityId, Constants.MESSAGES_LIMIT).onSuccess(new Continuation<List<CMessage>, Void>() {
            @Override
            public Void then(final Task<List<CMessage>> task) throws Exception {
                displayMessages(task.getResult());

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Handles the registration input: checks for the user's name and phone, then
     * triggers the registration task.
     *
     * @param message the message to process. Can be the name or phone.
     */
    private void handleRegistration(final String message) {
        // Does nothing once the user is registered.
        if (mIsRegistered) return;
        Log.d(TAG, "Handling registration");
        // Registration answers are saved as not pending, since they never go through sendMessage.
        addMessage(buildMessageFromUser(message, false), null);

        final boolean hasUsername = ConciergeUtils.hasUsername();
        final boolean hasPhoneNumber = ConciergeUtils.hasPhoneNumber();

        // The steps run one per send. With no stored name, a valid name is saved and the phone
        // number is asked for, and registration waits for the next send.
        if (!hasUsername) {
            if (NAME_REGEX.matcher(message).matches()) {
                ConciergeUtils.saveUsername(message);
                askForPhoneNumber();
                StatisticConstants.Chat.registerName(message);
            } else {
                addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_invalidname")), null);
            }
        } else {
            if (!hasPhoneNumber) {
                final Matcher matcher = Patterns.PHONE.matcher(message);
                // Besides matching the platform phone pattern, the text must be longer than six
                // characters. For example, "12345" fails, while "+351 912345678" passes and is
                // stored as "+351912345678" through digitsAndPlusOnly.
                if (!matcher.matches() || message.length() <= 6) {
                    addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_invalidphone")), null);
                    return;
                }
                final String mPhoneNumber = Patterns.digitsAndPlusOnly(matcher);
                ConciergeUtils.savePhoneNumber(mPhoneNumber);
                StatisticConstants.Chat.registerPhone(mPhoneNumber);
            }
            // Reached whenever a name was stored earlier, whether the phone number was saved just
            // now or before, so any later send starts registration.
            Log.d(TAG, "We have both register user");
            // Let's fire the registration
            mSendButton.setEnabled(false);
            mSendButton.setAlpha(0.5f);
            server.registerUser()
                    .continueWithTask(new Continuation<RegisterRes, Task<MessageData>>() {
                        @Override
                        public Task<MessageData> then(final Task<RegisterRes> task) throws Exception {
                            // On failure the saved name, phone number and all messages are
                            // cleared, so the user starts over with the prompts.
                            if (task.isFaulted()) {
                                revertRegister();
                                Log.w(TAG, "There was an error with the operation ", task.getError());
                                return Task.forResult(null);
                            }
                            Utils.registerPushToken(getActivity());
                            // Registration success flips the flag so later sends go to
                            // processMessage; then the server history up to now is fetched.
                            mIsRegistered = true;
                            return server.getOlderMessagesFromServer(new Date());
                        }
                    })
                    .onSuccess(new Continuation<MessageData, List<Message>>() {
                        @Override
                        public List<Message> then(final Task<MessageData> task) throws Exception {
                            // Saves the fetched messages and applies any changed concierge state.
                            return saveMessagesAndState(task.getResult());
                        }
                    })
                    .onSuccess(new Continuation<List<Message>, Void>() {
                        @Override
                        public Void then(final Task<List<Message>> task) throws Exception {
                            mAdapter.appendMessages(task.getResult());
                            // The fetched history is shown first, then a help message is added and
                            // saved after it.
                            addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_help")), null);
                            scrollToBottom(true);
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(final Task<Void> task) throws Exception {
                            // Runs whatever the outcome, so the button is always re-enabled.
                            mSendButton.setEnabled(true);
                            mSendButton.setAlpha(1f);
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
        }
    }

    /**
     * Periodically polls the server for new messages.
     */
    private void initHandler() {
        // Each run reschedules itself after Constants.REPEAT_TIME whether or not it polled; a run
        // that finds a send in progress only reschedules.
        mRunnable = new Runnable() {
            public void run() {
                Log.d(TAG, "Checking for new messages");
                try {
                    if (isMakingRequest) {
                        Log.d(TAG, "Already requesting... bailing out.");
                        handler.postDelayed(mRunnable, Constants.REPEAT_TIME);
                    } else {
                        update();
                        handler.postDelayed(mRunnable, Constants.REPEAT_TIME);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        };
        // The first poll comes one second after the initial load; cancelHandler removes any
        // pending run.
        handler.postDelayed(mRunnable, 1000);
    }


    public Task<Void> update() {
        // Polls using the newest stored message date: the server is asked for new messages given
        // that date, they are saved along with any state change, and non-empty results are
        // appended on the UI thread.
        return dbInteractor.getLastMessageDate()
                .onSuccessTask(new Continuation<Date, Task<MessageData>>() {
                    @Override
                    public Task<MessageData> then(final Task<Date> task) throws Exception {
                        return server.getNewMessagesFromServer(task.getResult());
                    }
                })
                .onSuccess(new Continuation<MessageData, List<Message>>() {
                    @Override
                    public List<Message> then(final Task<MessageData> task) throws Exception {
                        return saveMessagesAndState(task.getResult());
                    }
                })
                .onSuccess(new Continuation<List<Message>, Void>() {
                    @Override
                    public Void then(final Task<List<Message>> task) throws Exception {
                        if (!task.getResult().isEmpty()) {
                            mAdapter.appendMessages(task.getResult());
                            scrollToBottom(true);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    private void cancelHandler() {
        if (handler != null) {
            // Removes the pending run of the poll runnable, which ends the repeating cycle because
            // each run posts the next.
            handler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Build message object from user.
     *
     * @param message the content of the message.
     * @return the message object.
     */
    private Message buildMessageFromUser(String message) {
        // Messages typed by the user are pending by default until the server's reply updates their
        // row.
        return buildMessageFromUser(message, true);
    }

    private Message buildMessageFromUser(final String message, final boolean isPending) {
        return Message.builder()
                .message(message)
                .date(new Date())
                .isFromUser(true)
                .isPending(isPending)
                .entityId(entityId)
                .build();
    }

    /**
     * Build message object from server.
     *
     * @param message content of the message.
     * @return the message object.
     */
    private Message buildMessageFromServer(String message) {
        // Local prompts and state texts are built this way too: not from the user, not pending,
        // and dated now.
        return Message.builder()
                .message(message)
                .date(new Date())
                .isFromUser(false)
                .isPending(false)
                .entityId(entityId)
                .build();
    }

    /**
     * Appends the message to the list and inserts it into our DB.
     *
     * @param message message to insert.
     * @return the returned ID of the inserted message.
     */
    private Task<Integer> addMessage(final Message message, @Nullable final Integer id) {
        // The message is shown before the insert completes; the returned task yields the inserted
        // row's id, which processMessage needs.
        mAdapter.appendMessage(message);
        return dbInteractor.saveMessage(createDbMessage(message, id).build());
    }

    @NonNull
    private CMessageBuilder createDbMessage(final Message message, @Nullable final Integer id) {
        final CMessageBuilder builder = new CMessageBuilder();

        // Only user messages carry the registered user name.
        if (message.isFromUser()) builder.setMessageUserName(Registry.getConciergeUserName());

        // A null id leaves the id to the database; the welcome message passes 1.
        if (id != null)
            builder.setId(id);

        // The message state is always written as 1 and the date as epoch milliseconds, with this
        // device's identifier attached.
        builder.setMessage(message.getMessage())
                .setIsFromUser(message.isFromUser())
                .hasClarice(message.hasClarice())
                .setEntityId(message.getEntityId())
                .setMessageDate(message.getDate().getTime())
                .setMessageState(1)
                .setDeviceIdentifier(Registry.getDeviceId())
                .setIsPending(message.isPending())
        ;
        return builder;
    }

    /**
     * The event bus calls this on the main thread for each MessagesDataChanged, including the one
     * processMessage posts, and it rebuilds the list from the database.
     */
    public void onEventMainThread(MessagesDataChanged e) {
        Log.d(TAG, "Received message data changed event");
        loadAndDisplayMessages();
    }

    /**
     * Display all the messages from DB and scroll to bottom.
     */
    public void displayMessages(final List<CMessage> cMessages) {
        final List<Message> messagesList;
        // An empty result clears the adapter.
        if (cMessages.isEmpty()) messagesList = new ArrayList<>();
        else {
            Log.d(TAG, "Gonna add " + cMessages.size() + " messages to list");
            final CMessage cMessage = cMessages.get(cMessages.size() - 1);
            Log.d(TAG, "Last message date " + cMessage.getDateAsString());

            for (final CMessage message : cMessages) {
                Log.d(TAG, "-> " + message.toStringMin());
            }
            messagesList = MessageMapper.fromCMessage(cMessages);
        }
        // The adapter content is replaced, not appended to, so repeated calls with the same data
        // do not duplicate rows.
        mAdapter.setMessagesAndUpdate(messagesList);
        // Jumps without animation, since the whole list is new.
        scrollToBottom(false);
    }

    /**
     * Gets the response data from server and saves the messages in db.
     * This also checks for any new concierge save configuration state.
     *
     * @param data object containing the messages and state of concierge on server side.
     * @return the list of messages queried. Can be empty.
     */
    @NonNull
    public List<Message> saveMessagesAndState(final MessageData data) {
        // The state is checked even when no messages arrive, so a poll with an empty result can
        // still block or unblock input.
        checkConciergeState(data.getConciergeServiceState());
        final List<Message> messages = data.getMessages();

        if (messages.isEmpty()) {
            Log.d(TAG, "No new messages, return");
            // An empty list tells callers to skip their UI step.
            return Collections.emptyList();
        }
        Log.d(TAG, "Got " + messages.size() + " messages from server");
        // Saving is started but not awaited; callers get the server messages directly and show
        // them without waiting for the database.
        dbInteractor.convertAndSaveMessages(messages);

        return messages;
    }

    /**
     * Load more messages from the db and append to the list.
     */
    private void loadMore() {
        // There is nothing to page from when the list is empty or the views are gone.
        if (mAdapter == null || mListView == null || mAdapter.isEmpty()) {
            return;
        }
        // Item 0 is the oldest message on screen; its date string is parsed with the UTC format
        // and used as the paging point.
        final Message lastM = mAdapter.getItem(0);
        try {
            Log.d(TAG, "Load more for date: " + lastM.getMessageDate());
            final long date = df.parse(lastM.getMessageDate()).getTime();
            // Asks for 10 messages for that time. This continuation may run on any thread, so
            // appendToStartOfList posts its changes to the main looper.
            dbInteractor.getMessages(entityId, 10L, date).onSuccess(new Continuation<List<CMessage>, Object>() {
                @Override
                public Object then(final Task<List<CMessage>> task) throws Exception {
                    final List<CMessage> cmessages = task.getResult();
                    Log.d(TAG, "Got " + cmessages.size() + " messages from db");
                    appendToStartOfList(MessageMapper.fromCMessage(cmessages));
                    return null;
                }
            });
        } catch (final ParseException e) {
            // A date that does not match the pattern is logged and no paging happens.
            Log.w(TAG, e);
        }
    }

    /**
     * Pages older messages in when a scroll state change finds the first row visible while the
     * user is moving up. The loading flag allows only one page request per growth of the list.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        //Fetching vars
        private int previousTotal = 0;
        // Starts true, so the first state change with items only records the count. Example: 20
        // rows set previousTotal to 20 and clear loading; reaching row 0 while moving up sets
        // loading and calls loadMore; once 10 older rows arrive, the next state change sees 30,
        // which is above 20, and clears loading again.
        private boolean loading = true;
        // These shadow onScroll's parameters and are filled only in onScrollStateChanged.
        int visibleItemCount, totalItemCount, firstVisibleItem;

        // Direction is judged from the first visible position at each state change, since onScroll
        // does nothing.
        private int mLastFirstVisibleItem;
        private boolean scrollingUp;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            isScrollingUp(view);

            visibleItemCount = mListView.getChildCount();
            totalItemCount = mAdapter.getCount();
            firstVisibleItem = mListView.getFirstVisiblePosition();

            if (loading) {
                if (totalItemCount > previousTotal) {
                    Log.d(TAG, "It's loading");
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // The loading flag stays set until the adapter count rises above previousTotal, so no
            // second request starts while one is outstanding.
            if (!loading && firstVisibleItem == 0 && scrollingUp) {
                Log.d(TAG, "Load More");
                loading = true;
                loadMore();
            }
        }

        private void isScrollingUp(AbsListView view) {
            final int currentFirstVisibleItem = view.getFirstVisiblePosition();
            // Equal positions keep the previous direction.
            if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                scrollingUp = false;
            } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                scrollingUp = true;
            }

            mLastFirstVisibleItem = currentFirstVisibleItem;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Update list and scroll to the start.
     *
     * @param messages the list of messages
     */
    private void appendToStartOfList(final List<Message> messages) {
        // An empty page changes nothing, so the current scroll position is kept.
        if (messages.isEmpty()) {
            Log.d(TAG, "No new messages");
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.appendStart(messages);
                // Selecting the number of prepended rows keeps the previous top message in place:
                // after 10 are added, index 10 is the row that was at index 0.
                mListView.setSelection(messages.size());
            }
        });
    }

    /**
     * Listener callbacks come from WebChromeClient, so they arrive on the UI thread; the web view
     * lives in the given container from the first request for a URI until its bitmap is taken.
     */
    public static class ScreenshotGenerator {
        /**
         * Generates a screenshot of a certain webpage.
         * A webview is appended to the view group parent, which is then removed after
         * it loads.
         * All the listeners for a certain URI share a single fetch.
         *
         */
        private static final String TAG = "ScreenshotGenerator";
        private ViewGroup container;
        /**
         * Maps each URI to the listeners that asked for it, in request order.
         */
        private Map<String, List<OnScreenShotGenerated>> listeners;

        public ScreenshotGenerator(final ViewGroup container) {
            this.container = container;
            listeners = new HashMap<>();
        }

        public void generateScreenshot(final String uri, final OnScreenShotGenerated listener) {
            List<OnScreenShotGenerated> list = listeners.get(uri);
            if (list == null) {
                list = new ArrayList<>();
                list.add(listener);
            } else {
                list.add(listener);
            }
            listeners.put(uri, list);
            Log.d(TAG, "Listeners for url: " + uri + " size: " + list.size());
            // Only the first listener for a URI starts a load; later listeners join the list and
            // are notified by that same load.
            if (list.size() == 1)
                addWebView(uri, listener);
        }

        private void notifyListeners(final String uri, final Bitmap bitmap) {
            final List<OnScreenShotGenerated> list = listeners.get(uri);
            // Each notification goes to every listener registered for the URI at that moment.
            for (final OnScreenShotGenerated l : list) {
                l.onScreenShotGenerated(bitmap);
            }
        }

        private void notifyListenersTitleReceived(final String uri, final String title) {
            final List<OnScreenShotGenerated> list = listeners.get(uri);
            for (final OnScreenShotGenerated l : list) {
                l.onTitleReceived(title);
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void addWebView(final String uri, final OnScreenShotGenerated listener) {
            Log.d(TAG, "Add webview for uri: " + uri);
            final WebView webView = new WebView(container.getContext());

            // Full width and content height, so the bitmap covers the page as it is laid out.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(params);
            // Keep the webview off-screen
            webView.setY(-pt.beware.wdaa.concierge.Utils.Utils.getScreenHeight(container.getContext()));

            // JavaScript is enabled so that pages built by script render before the capture.
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps navigation inside this web view instead of handing links
            // to another app.
            webView.setWebViewClient(new WebViewClient(){
            });
            webView.setWebChromeClient(new WebChromeClient(){

                private boolean loaded = false;
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    Log.d(TAG, "onJsConfirm");
                    // Every script confirm dialog is accepted at once, so no dialog holds up a
                    // page that nobody can see.
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress can reach 100 more than once, and the flag makes only the first one
                    // capture. If the size is zero then, the capture waits for the web view's next
                    // layout with a non-zero size.
                    if (progress == 100 && listener != null && !loaded) {
                        loaded = true;
                        Log.d(TAG, "Get bitmap");
                        // Example: a 1080 by 2400 view gives an ARGB_8888 bitmap of 1080 × 2400 ×
                        // 4 = 10,368,000 bytes.
                        int w = view.getMeasuredWidth();
                        int h = view.getMeasuredHeight();
                        if (h > 0 && w > 0) {
                            final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(b);
                            view.draw(canvas);
                            Log.d(TAG, "Bitmap h: " + b.getHeight() + " w: " + b.getWidth());
                            notifyListeners(uri, b);
                            // The web view is detached from the container once the bitmap is
                            // taken.
                            container.removeView(view);
                        } else {
                            Log.d(TAG, "Width or height is zero");
                            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    if (v.getMeasuredWidth() > 0 && v.getMeasuredHeight() > 0) {
                                        // The listener removes itself and resets the flag, so the
                                        // re-entered onProgressChanged call takes the capture
                                        // branch once.
                                        v.removeOnLayoutChangeListener(this);
                                        loaded = false;
                                        onProgressChanged((WebView) v, 100);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onReceivedTitle(final WebView view, final String title) {
                    super.onReceivedTitle(view, title);
                    Log.d(TAG, "Received title: " + title);
                    // Titles can arrive before or after the screenshot, and each one is forwarded
                    // to every listener for the URI.
                    notifyListenersTitleReceived(uri, title);
                }
            });
            // The view is attached before loading, so the container's layout measures it and the
            // capture has a size to use.
            container.addView(webView);
            webView.loadUrl(uri);
        }


        /**
         * Callbacks a requester implements to receive the page's rendered bitmap and its title.
         */
        public interface OnScreenShotGenerated {
            void onScreenShotGenerated(final Bitmap bitmap);
            void onTitleReceived(final String title);
        }
    };

}
