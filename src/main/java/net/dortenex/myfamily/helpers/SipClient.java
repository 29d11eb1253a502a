package net.dortenex.myfamily.helpers;

import android.content.Context;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;

/**
 * The SIP client of the voice/video call screen. Members are SIP users named by their public id.
 * core is null until initialize and after destroy. Calls coming in are answered at once (there is
 * no incoming call screen). Registration and call states go to the listener.
 */
public class SipClient implements LinphoneCoreListener {
    private static SipClient instance;

    public LinphoneCore core;
    private SipClientListener listener;

    public static synchronized SipClient getInstance() {
        if (instance == null)
            instance = new SipClient();
        return instance;
    }

    public void initialize(Context context, SipClientListener listener) {
        this.listener = listener;
        if (core == null)
            core = new LinphoneCore(this);
    }

    /** Registers the master's public id; port is the local SIP port (0: any). */
    public void register(int port) {
        if (core != null)
            core.register(String.valueOf(Model.getInstance().master.getPublicId()), port);
    }

    public void makeCall(long publicId) {
        if (core != null)
            core.invite(String.valueOf(publicId));
    }

    public void hangUp() {
        if (core != null && core.getCurrentCall() != null)
            core.terminateCall(core.getCurrentCall());
    }

    public void destroy() {
        if (core != null)
            core.destroy();
        core = null;
    }

    public void setMicMuted(boolean muted) {
        if (core != null)
            core.muteMic(muted);
    }

    public void setVideoEnabled(boolean enabled) {
        if (core != null)
            core.enableVideo(enabled);
    }

    @Override
    public void registrationState(LinphoneCore lc, boolean ok, String message) {
        Logger.msg("SipClient", "registration: " + message);
        if (listener == null)
            return;
        if (ok)
            listener.onRegistrationOk();
        else
            listener.onRegistrationFailed();
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        Logger.msg("SipClient", "call " + call.getRemoteAddress() + ": " + state + " " + message);
        if (state == LinphoneCall.State.IncomingReceived) {
            lc.acceptCall(call);
            return;
        }
        if (listener == null)
            return;
        switch (state) {
            case Connected:
                listener.onCallAnswered();
                break;
            case Updating:
                listener.onCallUpdating();
                break;
            case Error:
                listener.onCallError();
                break;
            case End:
                listener.onCallEnded();
                break;
            default:
                break;
        }
    }

    public interface SipClientListener {
        void onCallAnswered();

        void onCallError();

        void onCallEnded();

        void onCallUpdating();

        void onRegistrationOk();

        void onRegistrationFailed();
    }
}
