// Stand-in for linphone's core (org.linphone.core), the SIP/media engine: no network and no media. Registering
// puts the user name in a registrar shared by the cores of this process; an invite reaches the core registered
// under the callee's name (else it fails "Not Found", or "Busy" when that core is in a call), which accepts or
// terminates it. States reach each side's listener on the main thread. The video windows are only kept.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCore {
    private static final Map<String, LinphoneCore> registrar = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinphoneCoreListener listener;
    private String user;
    private LinphoneCall currentCall;
    private boolean micMuted;
    private boolean videoEnabled;
    private Object videoWindow;
    private Object previewWindow;

    public LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    /** Registers the user name; port is the local SIP port (0: any). */
    public void register(final String user, int port) {
        synchronized (registrar) {
            if (user != null && !user.isEmpty()) {
                unregister();
                this.user = user;
                registrar.put(user, this);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = user != null && !user.isEmpty();
                listener.registrationState(LinphoneCore.this, ok, ok ? "Registration successful" : "No user name");
            }
        });
    }

    public LinphoneCall invite(String address) {
        final LinphoneCall call = new LinphoneCall(this, address);
        currentCall = call;
        report(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        handler.post(new Runnable() {
            @Override
            public void run() {
                LinphoneCore callee;
                synchronized (registrar) {
                    callee = registrar.get(call.remoteAddress);
                }
                if (user == null) {
                    end(call, LinphoneCall.State.Error, "Not registered");
                } else if (callee == null || callee == LinphoneCore.this) {
                    end(call, LinphoneCall.State.Error, "Not Found");
                } else if (callee.currentCall != null) {
                    end(call, LinphoneCall.State.Error, "Busy Here");
                } else {
                    LinphoneCall incoming = new LinphoneCall(callee, user);
                    incoming.peer = call;
                    call.peer = incoming;
                    callee.currentCall = incoming;
                    report(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
                    report(incoming, LinphoneCall.State.IncomingReceived, "Incoming call");
                }
            }
        });
        return call;
    }

    public void acceptCall(final LinphoneCall call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.IncomingReceived || call.peer == null)
                    return;
                for (LinphoneCall side : new LinphoneCall[]{call.peer, call}) {
                    report(side, LinphoneCall.State.Connected, "Connected");
                    report(side, LinphoneCall.State.StreamsRunning, "Streams running");
                }
            }
        });
    }

    public void terminateCall(final LinphoneCall call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (call.state == LinphoneCall.State.End || call.state == LinphoneCall.State.Error)
                    return;
                end(call, LinphoneCall.State.End, "Call terminated");
                if (call.peer != null)
                    end(call.peer, LinphoneCall.State.End, "Call terminated");
            }
        });
    }

    public LinphoneCall getCurrentCall() {
        return currentCall;
    }

    public void muteMic(boolean muted) {
        micMuted = muted;
    }

    /** A running call is updated on both sides when video is turned on or off. */
    public void enableVideo(boolean enabled) {
        videoEnabled = enabled;
        final LinphoneCall call = currentCall;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (call == null || call.state != LinphoneCall.State.StreamsRunning)
                    return;
                for (LinphoneCall side : new LinphoneCall[]{call, call.peer}) {
                    report(side, LinphoneCall.State.Updating, "Updating call");
                    report(side, LinphoneCall.State.StreamsRunning, "Streams running");
                }
            }
        });
    }

    public void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public void setPreviewWindow(Object window) {
        previewWindow = window;
    }

    /** Ends the call in progress and leaves the registrar. */
    public void destroy() {
        if (currentCall != null)
            terminateCall(currentCall);
        synchronized (registrar) {
            unregister();
        }
    }

    private void unregister() {
        if (user != null && registrar.get(user) == this)
            registrar.remove(user);
        user = null;
    }

    private void end(LinphoneCall call, LinphoneCall.State state, String message) {
        if (call.core.currentCall == call)
            call.core.currentCall = null;
        report(call, state, message);
    }

    private static void report(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        call.core.listener.callState(call.core, call, state, message);
    }
}
