/*
 * Shows a helper popup offering kid mode, with a close button that just removes it. Pressing the
 * kid mode button reports the press to Firebase Analytics and the tracker, removes the popup and
 * places KidModeFragment in drawer_layout. The screen view itself is reported once the listeners
 * are attached. The tracker comes from the application in onCreate and may be null, and analytics
 * errors are caught so they do not block navigation.
 */
package net.dortenex.myfamily.view.modal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;

/**
 * Popup whose buttons are not recolored by the theme; the layout's own backgrounds are used as
 * they are.
 */
public class KidModeHelperFragment extends Fragment
{
    LinearLayout mainLayer;
    FrameLayout emptySpace;

    AppCompatButton closeButton;
    AppCompatButton kidModeButton;

    /**
     * Null when the application lookup in onCreate fails; each use checks for this.
     */
    protected Tracker tracker;

    public KidModeHelperFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing activity or an application that is not an App lands in the catch and leaves
        // tracker null.
        try{
            App application = (App) getActivity().getApplication();
            tracker = application.getTracker();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modal_popup2, container, false);

        mainLayer = (LinearLayout)view.findViewById(R.id.modal_main_layer);
        emptySpace = (FrameLayout)view.findViewById(R.id.modal_empty_space);

        closeButton = (AppCompatButton)view.findViewById(R.id.close_modal);
        kidModeButton = (AppCompatButton)view.findViewById(R.id.set_kidmode);

        // Close removes the popup without sending any analytics event.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        kidModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    try {
                        if (FirebaseAnalytics.getInstance(getContext()) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("helper2_btn_kid", this.getClass().getName());
                            FirebaseAnalytics.getInstance(getContext()).logEvent("helper2_btn_kid", bundle);
                        }


                        // Tracker
                        if (tracker != null) {
                            // The user's public id is stored on the tracker and copied, with the
                            // client id, into custom dimensions 1 and 2.
                            tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));

                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("0")
                                            .setAction("Кнопка Инструкция - Детский режим")
                                            .setCustomDimension(1, tracker.get("&cid"))
                                            .setCustomDimension(2, tracker.get("&uid"))
                                            .build());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Removal and replacement are two separate commits against the same
                    // drawer_layout container.
                    closeFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.drawer_layout, new KidModeFragment());
                    fragmentTransaction.commit();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });



        // Runs after the listeners are set, so a failure here cannot keep the buttons from
        // working.
        try {
            if (FirebaseAnalytics.getInstance(getContext()) != null) {
                Bundle bundle = new Bundle();
                bundle.putString("helper2", this.getClass().getName());
                FirebaseAnalytics.getInstance(this.getContext()).logEvent("helper2", bundle);
            }

            // Tracker
            if (tracker != null) {

                tracker.setScreenName("Помощник детский режим");

                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    private void closeFragment()
    {
        // Removes the fragment in drawer_layout; an empty container is left alone.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);

        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

}
