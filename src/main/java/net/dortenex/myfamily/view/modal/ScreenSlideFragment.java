/*
 * Defines a plain slide for an AppIntro-style slider that inflates a layout chosen by the caller
 * and shows nothing else. newInstance stores the layout id in the arguments, onCreate reads it
 * back and sends a screen-view hit with the user id, named after the class, and onCreateView
 * inflates the layout. The slider reads the default colour and pushes colour changes through the
 * ISlideBackgroundColorHolder methods.
 */
package net.dortenex.myfamily.view.modal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.google.android.gms.analytics.Tracker;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;

public class ScreenSlideFragment extends Fragment implements ISlideBackgroundColorHolder {

    protected Tracker tracker;
    private int layoutResId;
    View view;

    public static ScreenSlideFragment newInstance(int layoutResId) {
        ScreenSlideFragment sampleSlide = new ScreenSlideFragment();

        Bundle args = new Bundle();
        // Keeping the id in the arguments lets it survive when the system recreates the fragment.
        args.putInt("layoutResId", layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this argument, layoutResId stays 0, the layout that onCreateView then inflates.
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }

        try {
            // Get tracker.
            App application = (App)getActivity().getApplication();
            if(application!=null) {
                tracker = application.getTracker();
                // The user id is set on the tracker before the screen hit, so that hit and any
                // later one carry it.
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                // The screen name comes from the runtime class's simple name, so a subclass
                // reports under its own name.
                tracker.setScreenName("Экран - " + this.getClass().getSimpleName());
                // Sent once for each creation of the fragment, including when it is recreated; any
                // exception is printed and creation goes on.
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(layoutResId, container, false);
        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Return the default background color of the slide.
        return getResources().getColor(R.color.Blue);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // view is null until onCreateView has run.
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }
}
