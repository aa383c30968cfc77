/*
 * Builds query-string parameters with ParamsBuilder or ParamsBuilderRequest and sends them through
 * the shared MySightApi2 client, returning its Tasks directly. Registration first sets the stored
 * concierge id to -1. On success it copies the returned user code, id and name into the Registry.
 * Instances hold no state of their own; each call reads only the last known location or the given
 * date as it needs them.
 */
package pt.beware.wdaa.Interactors;

import android.location.Location;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;

import java.util.Date;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.requests.ParamsBuilderRequest;
import pt.beware.wdaa.common.requests.SendRequest;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ParamsBuilder;

public class ConciergeServerInteractorImpl implements ConciergeServerInteractor{

    private static final String TAG = "ConciergeServerInteractorImpl";

    private ConciergeServerInteractorImpl() {}

    public static ConciergeServerInteractorImpl newInstance() {
        return new ConciergeServerInteractorImpl();
    }

    /**
     * A non-static inner class, so creating it needs an enclosing instance; registerUser throws it
     * from its continuation when the parsed result is null.
     */
    public class ConciergeRegistrationFailedException extends Exception {}


    /**
     * Sends the registration GET built from location, trip profile, username and user code and
     * returns the parsed RegisterRes without touching the Registry; registerUser adds that
     * bookkeeping on top.
     */
    public Task<RegisterRes> registerUserTask() {
        // Should we ask for one location update?
        Location location = LocationManager.getManager().getLastLocation();

        String params = new ParamsBuilder()
                .register()
                .addLocationId()
                .addTripProfileId()
                .addUsername()
                .addUserCode()
                .addLocation(location)
                .build();
        return MySightApi2.Get().get2(params, RegisterRes.class);
    }

    @Override
    public Task<RegisterRes> registerUser() {
        // The id is cleared before the request, so if registration fails the Registry holds -1
        // rather than an earlier id.
        Registry.get().setConciergeId(-1);

        return registerUserTask()
                .onSuccess(new Continuation<RegisterRes, RegisterRes>() {
                    @Override
                    public RegisterRes then(Task<RegisterRes> task) throws Exception {
                        RegisterRes res = task.getResult();

                        // Throwing inside onSuccess faults the returned Task with this exception,
                        // so callers see a null response as a failure.
                        if(res == null) throw new ConciergeRegistrationFailedException();

                        Log.d(TAG, "Registered user with success"+ res);
                        // Save conciergeUserCode and conciergeId to Registry root
                        Registry.get().setConciergeUserCode(res.getUserCode())
                                    .setConciergeId(res.getId()).setConciergeUserName(res.getUserName());
                        Log.d(TAG, "CONCIERGE ID - " + res.getId());
                        return task.getResult();
                    }
                });
    }

    @Override
    public Task<SendRequest> sendRequest(SendRequest request) {
        Log.d(TAG, "Going to send Request to server");
        // The SendRequest object travels as the POST body, while the query parameters carry only
        // the app-request action and what setDefault adds.
        ParamsBuilderRequest paramsBd = new ParamsBuilderRequest().apprequest().setDefault();
        String params = paramsBd.build();
        Log.d(TAG, "Send Params: "+ params);
        return MySightApi2.Get().post2(params, request, SendRequest.class);
    }

    @Override
    public Task<Message> sendMessage(final String message) {
        Location location = LocationManager.getManager().getLastLocation();
        Log.d(TAG, "Going to send message to server");
        // The text goes as a query parameter of a GET, next to the messaging user id and the last
        // known location, and the reply is parsed as a Message.
        String params = new ParamsBuilder().send()
                .addMessagingUserId()
                .addMessage(message)
                .addLocation(location)
                .build();
        return MySightApi2.Get().get2(params, Message.class);
    }

    @Override
    public Task<MessageData> getNewMessagesFromServer(Date lastMessageDate) {
        Log.d(TAG, "Get NEWER messages from server with lastMessageDate: " + lastMessageDate);
        // The newer and older fetches differ only in the action picked on ParamsBuilder; both send
        // the messaging user id and the given date.
        String params = new ParamsBuilder().getNewer()
                .addMessagingUserId()
                .addLastDate(lastMessageDate)
                .build();
        return MySightApi2.Get().get2(params, MessageData.class);
    }

    @Override
    public Task<MessageData> getOlderMessagesFromServer(Date lastMessageDate) {
        Log.d(TAG, "Get OLDER messages from server with lastMessageDate: " + lastMessageDate);
        String params = new ParamsBuilder().getOlder()
                .addMessagingUserId()
                .addLastDate(lastMessageDate)
                .build();
        return MySightApi2.Get().get2(params, MessageData.class);
    }

}
