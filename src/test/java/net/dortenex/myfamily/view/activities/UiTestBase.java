package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.ModelTestBase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen tests: each screen is built from the intent the app itself started, the way a device
 * follows it.
 */
public abstract class UiTestBase extends ModelTestBase {
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Builds and resumes the activity the app started last, which must be the given screen.
     */
    protected <T extends Activity> T follow(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, started(screen)).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Leaves the screens the test followed, so their sync timers stop before the next test's
     * device starts.
     */
    @After
    public void leaveScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause();
    }

    /**
     * The intent of the activity the app started last, which must be the given screen.
     */
    protected Intent started(Class<? extends Activity> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Taps a drawer item as the navigation view hands it to the screen.
     */
    protected static void drawer(BaseActivity activity, int item) {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays out a view that is not attached to a visible window, so its children exist.
     */
    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
