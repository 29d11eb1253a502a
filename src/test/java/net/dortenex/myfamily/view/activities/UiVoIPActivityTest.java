package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.SipClient;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.services.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A call from a member's phone to the kid's phone, both in this process: the caller's screen
 * stays open while the app turns into the kid's phone, each phone's server calls run on their own
 * threads, and the SipClient of the phone in hand is the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class UiVoIPActivityTest extends UiTestBase {
    private ServiceController<PushService> push;
    private final List<SipClient> phones = new ArrayList<>();

    @After
    public void putPhonesAway() {
        if (push != null)
            push.destroy();
        for (SipClient phone : phones)
            phone.destroy();
        backend.callTimeout = 60000;
    }

    /** Makes this the app's SipClient (null: a new one at first use) and returns the one before. */
    private static SipClient sipClient(SipClient client) throws Exception {
        Field instance = SipClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        SipClient before = (SipClient) instance.get(null);
        instance.set(null, client);
        return before;
    }

    /** Runs the main thread until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited 10 s", i < 200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Phone a, whose push token the server has, and phone b in one family; b opens the call screen
     * for a and taps Call. The app is b afterwards.
     */
    private VoIPActivity call(String a, String b) throws Exception {
        twoDevicesInOneFamily(a, b);
        switchDevice(a);
        Robolectric.buildService(PushService.class).create().destroy();
        drain();
        switchDevice(b);
        Navigator.openVoIP(app, Model.getInstance().GetUserById(aId));
        VoIPActivity screen = follow(VoIPActivity.class);
        drain();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        screen.findViewById(R.id.btn_call).performClick();
        return screen;
    }

    @Test
    public void kidsPhoneTakesTheCallAndBothEndOnHangUp() throws Exception {
        VoIPActivity caller = call("call-a", "call-b");

        // the kid's phone: its push service gets the call and opens the call screen for b
        phones.add(sipClient(null));
        switchDevice("call-a");
        push = Robolectric.buildService(PushService.class).create();
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VoIPActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(bId, started[0].getLongExtra("UserID", 0));
        // started, not resumed: in this one process a resumed screen would also hear b's broadcast
        VoIPActivity kid = Robolectric.buildActivity(VoIPActivity.class, started[0]).create().start().get();
        phones.add(sipClient(phones.get(0)));   // b's phone in hand again

        // the server answers b's call once the kid's phone has registered; its SipClient answers
        View callerCounter = caller.findViewById(R.id.modal_call_counter);
        View kidCounter = kid.findViewById(R.id.modal_call_counter);
        await(() -> callerCounter.getVisibility() == View.VISIBLE && kidCounter.getVisibility() == View.VISIBLE);

        caller.findViewById(R.id.btn_call).performClick();
        await(() -> callerCounter.getVisibility() == View.GONE && kidCounter.getVisibility() == View.GONE);
    }

    @Test
    public void callToAPhoneThatNeverAnswersEndsInTheError() throws Exception {
        backend.callTimeout = 500;
        TextView status = call("silent-a", "silent-b").findViewById(R.id.txt_call_connect);
        await(() -> app.getString(R.string.modal_call_error_msg_r).equals(status.getText().toString()));
    }
}
