/*
 * Shows a helper popup with two themed buttons and reports its display and each button press to
 * Firebase Analytics and, when available, a Google Analytics tracker. The tracker is fetched from
 * the application in onCreate and stays null if that fails; every use checks for null. Pressing
 * invite closes the popup and puts InviteHelper3Fragment into drawer_layout. Pressing enter-code
 * closes it and hands off to Navigator.openInvite. Analytics calls sit in their own try blocks so
 * a failure there does not stop the navigation that follows.
 */
package net.dortenex.myfamily.view.modal;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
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
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.theme.ThemeManager;

/**
 * Popup whose buttons close whatever fragment sits in drawer_layout before moving on to the next
 * screen.
 */
public class InviteHelperFragment extends Fragment
{
    LinearLayout mainLayer;
    FrameLayout emptySpace;

    AppCompatButton inviteButton;
    AppCompatButton enterCodeButton;
    /**
     * Null when the application lookup in onCreate fails.
     */
    protected Tracker tracker;

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment.
     */
    public InviteHelperFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity's application is cast to App; any failure, including a null activity, is
        // printed and leaves tracker null.
        try {
            App application = (App) getActivity().getApplication();
            tracker = application.getTracker();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modal_popup1, container, false);

        mainLayer = (LinearLayout)view.findViewById(R.id.modal_main_layer);
        emptySpace = (FrameLayout)view.findViewById(R.id.modal_empty_space);

        inviteButton = (AppCompatButton)view.findViewById(R.id.btn_invite_link);
        enterCodeButton = (AppCompatButton)view.findViewById(R.id.btn_enter_code);

        // If either background is not a LayerDrawable with a GradientDrawable btn_shape layer, the
        // cast throws and the screen analytics nested below are skipped as well.
        try {

            GradientDrawable gradientDrawable = (GradientDrawable) ((LayerDrawable) inviteButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            gradientDrawable.setColor(ThemeManager.currentTheme.primaryColor);

            GradientDrawable gradientDrawable1 = (GradientDrawable) ((LayerDrawable) enterCodeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            gradientDrawable1.setColor(ThemeManager.currentTheme.primaryColor);

            try {
                // getInstance is checked before use, and the same call is repeated to log the
                // event with the class name as its parameter.
                if (FirebaseAnalytics.getInstance(getContext()) != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("helper1", this.getClass().getName());
                    FirebaseAnalytics.getInstance(this.getContext()).logEvent("helper1", bundle);
                }

                // Tracker
                if (tracker != null) {

                    // Setting the screen name on the tracker makes the screen view hit sent next
                    // carry it.
                    tracker.setScreenName("Экран - Инструкция - 1");

                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }


        } catch (Exception e)
        {
            e.printStackTrace();
        }

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    try {

                        if (FirebaseAnalytics.getInstance(getContext()) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("helper1_btn_invite", this.getClass().getName());
                            FirebaseAnalytics.getInstance(getContext()).logEvent("helper1_btn_invite", bundle);
                        }

                        // Tracker
                        if (tracker != null) {
                            // Setting &uid stores the user's public id on the tracker, so this hit
                            // and later hits carry it; custom dimensions 1 and 2 copy the client
                            // id and that user id.
                            tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));

                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("0")
                                            .setAction("Кнопка Инструкция - Пригласить")
                                            .setCustomDimension(1, tracker.get("&cid"))
                                            .setCustomDimension(2, tracker.get("&uid"))
                                            .build());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The popup is removed in one transaction, and InviteHelper3Fragment is placed
                    // in the same container in a second one.
                    closeFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.drawer_layout, new InviteHelper3Fragment());
                    fragmentTransaction.commit();
                } catch (Exception e)
                {
                    // A failure during navigation is only printed, which can leave the popup open.
                    e.printStackTrace();
                }
            }
        });

        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {

                    try {
                        if (FirebaseAnalytics.getInstance(getContext()) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("helper1_btn_code", this.getClass().getName());
                            FirebaseAnalytics.getInstance(getContext()).logEvent("helper1_btn_code", bundle);
                        }

                        // Tracker
                        if (tracker != null) {
                            tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));

                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("0")
                                            .setAction("Кнопка Инструкция - Ввести код")
                                            .setCustomDimension(1, tracker.get("&cid"))
                                            .setCustomDimension(2, tracker.get("&uid"))
                                            .build());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same order as the invite button: close first, then open the invite screen
                    // through Navigator.
                    closeFragment();
                    Navigator.openInvite(getContext());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Removes the fragment held in drawer_layout, expected to be this popup; nothing happens when
     * the container is empty.
     */
    private void closeFragment()
    {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);

        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
