package net.dortenex.myfamily.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.Master;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SipClientTest {
    private final List<String> heard = new ArrayList<>();
    private LinphoneCore remote;

    private final SipClient.SipClientListener listener = new SipClient.SipClientListener() {
        public void onCallAnswered() { heard.add("answered"); }
        public void onCallError() { heard.add("error"); }
        public void onCallEnded() { heard.add("ended"); }
        public void onCallUpdating() { heard.add("updating"); }
        public void onRegistrationOk() { heard.add("registered"); }
        public void onRegistrationFailed() { heard.add("registration failed"); }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Model.getInstance().master = new Master(context);
        Model.getInstance().master.setPublicId(7);

        // The other member's device: registered as 42, it takes the call.
        remote = new LinphoneCore(new LinphoneCoreListener() {
            public void registrationState(LinphoneCore core, boolean ok, String message) { }
            public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
                if (state == LinphoneCall.State.IncomingReceived)
                    core.acceptCall(call);
            }
        });
        remote.register("42", 0);

        SipClient.getInstance().initialize(context, listener);
        SipClient.getInstance().register(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        SipClient.getInstance().destroy();
        remote.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callIsAnsweredAndEnds() {
        SipClient.getInstance().makeCall(42);
        shadowOf(Looper.getMainLooper()).idle();
        SipClient.getInstance().hangUp();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[registered, answered, ended]", heard.toString());
    }

    @Test
    public void callToMemberNotRegisteredIsAnError() {
        SipClient.getInstance().makeCall(43);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[registered, error]", heard.toString());
    }
}
