/*
 * Runs a four-page intro before the rest of the app. On the master account's first sync, it also
 * creates a default family in the background so that the intro can end on that family's map.
 * onCreate builds the slides and schedules the family creation, and the create callback stores the
 * new id in createdFamilyId. onSkipPressed and onDonePressed later read that field to choose
 * between the map and the main screen, and each sends an analytics event when a tracker was
 * obtained. onSlideChanged locks swiping on one specific slide transition.
 */
package net.dortenex.myfamily.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;
import net.dortenex.myfamily.view.modal.PremiumSlideFragment;
import net.dortenex.myfamily.view.modal.ScreenSlideFragment;

public class GetStartedActivity extends AppIntro {

    protected Tracker tracker;
    /**
     * Zero means no family is known yet. The field is set only from the create callback with a
     * positive id, so a button pressed before that callback fires, or after a failed creation,
     * falls back to the main screen.
     */
    public long createdFamilyId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        addSlide(ScreenSlideFragment.newInstance(R.layout.fragment_slider_1));
        addSlide(ScreenSlideFragment.newInstance(R.layout.fragment_slider_2));
        addSlide(ScreenSlideFragment.newInstance(R.layout.fragment_slider_3));
        addSlide(PremiumSlideFragment.newInstance(R.layout.fragment_slider_4));

        setSkipText(getString(R.string.gs_btn_skip));
        setDoneText(getString(R.string.gs_btn_demo));
        showSkipButton(false);

        setProgressButtonEnabled(true);
        setColorTransitionsEnabled(true);

        // Only on the master's first sync. The Handler is created on the UI thread, so the
        // runnable runs there 1000 ms after onCreate and starts the task with the default family
        // name and 0 as its third argument.
        if (Model.getInstance().master.is_first_sync()) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new CreateFamilyTask(getApplicationContext(), getString(R.string.family_create_default_name_family), 0, new CreateFamilyTask.ICallbackCreateFamilyTask() {
                            @Override
                            public void onResultCreateFamily(long familyId) {

                                // A zero or negative id is ignored, which leaves createdFamilyId
                                // at 0.
                                if (familyId > 0) {
                                    createdFamilyId = familyId;
                                }

                            }
                        }).execute();
                    } catch (Exception e) {
                        // A failure to start the task is only logged, so createdFamilyId stays 0
                        // and navigation falls back to the main screen.
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }

        // tracker stays null if the application cannot supply one, and both button handlers then
        // skip the analytics event.
        try {
            tracker = ((App) getApplication()).getTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        try {
            // Here navigation happens before the event is sent, the reverse of onDonePressed. Both
            // steps share one catch block, so an exception while navigating also skips the event.
            if (createdFamilyId != 0) {
                Navigator.openMap(this, createdFamilyId, true);
            } else {
                Navigator.openMain(this);
            }
            if (tracker != null) {
                // &uid is set on the tracker first so that reading it back below puts the public
                // id into custom dimension 2. Dimension 1 carries the tracker's client id (&cid).
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка Далее - Листалка");
                builder.setCustomDimension(1, tracker.get("&cid"));
                builder.setCustomDimension(2, tracker.get("&uid"));
                tracker.send(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        try {
            if (tracker != null) {
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка ДЕМО - Листалка");
                builder.setCustomDimension(1, tracker.get("&cid"));
                builder.setCustomDimension(2, tracker.get("&uid"));
                tracker.send(builder.build());
            }
            // This is the same choice as in onSkipPressed: the created family's map when an id is
            // known, otherwise the main screen.
            if (createdFamilyId != 0) {
                Navigator.openMap(this, createdFamilyId, true);
            } else {
                Navigator.openMain(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        try {
            // Arguments are inspected only when the old page is an AppIntroFragment. Swiping is
            // locked exactly when the move goes from the page titled gs_slide_2_title to the one
            // titled gs_slide_3_title, and unlocked on every other move.
            if (oldFragment instanceof AppIntroFragment) {
                Bundle oldBundle = oldFragment.getArguments();
                Bundle newBundle = newFragment.getArguments();

                if (oldBundle != null && newBundle != null) {
                    if (oldBundle.get("title").equals(getString(R.string.gs_slide_2_title)) && newBundle.get("title").equals(getString(R.string.gs_slide_3_title))) {
                        setSwipeLock(true);
                    } else {
                        setSwipeLock(false);
                    }
                }
            } else {
                setSwipeLock(false);
            }
        } catch (Exception e) {
            // A missing title or any other exception during the comparison unlocks swiping rather
            // than locking it.
            setSwipeLock(false);
        }
    }
}
