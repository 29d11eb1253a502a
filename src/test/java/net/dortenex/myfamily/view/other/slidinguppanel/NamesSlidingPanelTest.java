package net.dortenex.myfamily.view.other.slidinguppanel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain application: the panel needs no app start-up.
@Config(application = Application.class)
public class NamesSlidingPanelTest {

    private static PanelSlideListener recorder(final List<String> log, final String name) {
        return new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                log.add(name + ":" + previousState + "->" + newState);
            }
        };
    }

    @Test
    public void setPanelSlideListenerReceivesStateChangesAndReplacesTheOldOne() {
        SlidingUpPanelLayout panel = new SlidingUpPanelLayout(RuntimeEnvironment.getApplication());
        List<String> log = new ArrayList<>();

        panel.setPanelSlideListener(recorder(log, "first"));
        panel.setPanelState(PanelState.EXPANDED);
        panel.setPanelSlideListener(recorder(log, "second"));
        panel.setPanelState(PanelState.COLLAPSED);

        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        assertEquals("[first:COLLAPSED->EXPANDED, second:EXPANDED->COLLAPSED]", log.toString());
    }
}
