// Stand-in for linphone's core listener (org.linphone.core): registration and call states.
package org.linphone.core;

public interface LinphoneCoreListener {
    void registrationState(LinphoneCore core, boolean ok, String message);

    void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message);
}
