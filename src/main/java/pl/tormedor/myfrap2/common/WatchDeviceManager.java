/*
 * Base for objects that send commands to a watch device and report back through a listener.
 * Subclasses supply the channel kind, the two sendCommand forms, receiver registration, disposal
 * and a parser. The listener receives sent, delivered, progress and response callbacks. The
 * protected fields let subclasses keep the last request's type, recipient and text, and whether
 * receivers are registered, which starts false.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.content.Context;

public abstract class WatchDeviceManager {
    protected final Activity activity_;
    protected final Context context_;
    protected final WatchDeviceResponseListener listener_;

    /**
     * Describes the last request sent. It starts as REQ_UNKNOWN with an empty recipient and message
     * text.
     */
    protected WatchDeviceParser.ReqType reqTypeSent = WatchDeviceParser.ReqType.REQ_UNKNOWN;
    protected String reqRecipientSent = "";
    protected boolean receiversRegistered = false;
    protected String reqMessageSent = "";

    public abstract boolean isPHBReturningResponse();

    public abstract boolean isSMSChannel();

    public abstract void Dispose();

    public interface WatchDeviceResponseListener {
        /**
         * Gives the sender, the message that was sent, the parsed result and the receive time.
         */
        void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult result, long time_recv);
        void showProgress(boolean showIt);
        void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient);
        void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient);
    }

    public WatchDeviceManager(Activity activity_, Context context_, WatchDeviceResponseListener listener_) {
        this.activity_ = activity_;
        this.context_ = context_;
        this.listener_ = listener_;
    }

    /**
     * Two forms: this one carries extra data with the command; the other sends the command alone.
     */
    public abstract MyFrapMessageBox sendCommand(String phoneNumber, String email, String command, String data, WatchDeviceParser.ReqType commandType);

    public abstract MyFrapMessageBox sendCommand(String phoneNumber, String email, String command, WatchDeviceParser.ReqType commandType);

    public abstract void registerMessageReceivers();

    public abstract void unregisterMessageReceivers();

    public abstract WatchDeviceParser createParser();

}
