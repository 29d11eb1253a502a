package net.dortenex.myfamily.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BuildDirectionTaskTest {

    private static Direction build(LatLng from, LatLng to, String mode) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Direction> result = new AtomicReference<>();
        new BuildDirectionTask(RuntimeEnvironment.getApplication(), from, to, mode,
                new BuildDirectionTask.IDirectionResultListener() {
                    @Override
                    public void onDirectionResult(Direction direction) {
                        result.set(direction);
                        done.countDown();
                    }
                }).execute();
        assertTrue("listener called", done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void routeBetweenTwoPointsArrivesWithSteps() throws Exception {
        LatLng from = new LatLng(55.7558, 37.6173);
        LatLng to = new LatLng(55.7658, 37.6373);

        Direction direction = build(from, to, "walking");

        Leg leg = direction.getRouteList().get(0).getLegList().get(0);
        List<Step> steps = leg.getStepList();
        assertTrue(steps.size() > 1);
        LatLng end = steps.get(steps.size() - 1).getEndLocation().getCoordination();
        assertEquals(to.latitude, end.latitude, 1e-9);
        assertEquals(to.longitude, end.longitude, 1e-9);
        // about 1.68 km on foot at 5 km/h
        assertEquals("1.7 km", leg.getDistance().getText());
        assertEquals("20 mins", leg.getDuration().getText());
    }

    @Test
    public void noRouteGivesNull() throws Exception {
        assertNull(build(null, new LatLng(55.7658, 37.6373), "driving"));
    }
}
