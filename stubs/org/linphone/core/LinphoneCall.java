// Stand-in for linphone's call (org.linphone.core): one side of a call between two stand-in cores.
package org.linphone.core;

public final class LinphoneCall {
    public enum State { OutgoingInit, OutgoingRinging, IncomingReceived, Connected, StreamsRunning, Updating, Error, End }

    final LinphoneCore core;
    final String remoteAddress;
    LinphoneCall peer;
    State state;

    LinphoneCall(LinphoneCore core, String remoteAddress) {
        this.core = core;
        this.remoteAddress = remoteAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        return state;
    }
}
