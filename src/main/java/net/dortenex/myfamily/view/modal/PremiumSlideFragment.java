/*
 * Defines a slide for an AppIntro-style slider that inflates a layout chosen by the caller and
 * carries a "get premium" button. newInstance stores the layout id in the arguments, onCreate
 * reads it back and gets the app's analytics tracker, and onCreateView inflates that layout and
 * wires the button. A click logs a Firebase event and, if the tracker was found, a tracker event,
 * then opens the premium screen. The slider sets the background colour through the
 * ISlideBackgroundColorHolder methods, which act only after the view exists.
 */
package net.dortenex.myfamily.view.modal;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;

public class PremiumSlideFragment extends Fragment implements ISlideBackgroundColorHolder {

    private int layoutResId;
    protected Tracker tracker;
    View view;
    LinearLayout premiumButton;

    public static PremiumSlideFragment newInstance(int layoutResId) {
        PremiumSlideFragment sampleSlide = new PremiumSlideFragment();

        Bundle args = new Bundle();
        // Keeping the id in the arguments lets it survive when the system recreates the fragment.
        args.putInt("layoutResId", layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }

        try {
            // Get tracker.
            App application = (App) getActivity().getApplication();
            tracker = application.getTracker();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(layoutResId, container, false);

        // The given layout must contain btn_get_premium_gs with a layered background that has a
        // btn_shape layer; unlike the other modals, there is no catch here, so a mismatch throws.
        premiumButton = (LinearLayout) view.findViewById(R.id.btn_get_premium_gs);
        GradientDrawable gd = (GradientDrawable)((LayerDrawable)premiumButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
        gd.setColor(getResources().getColor(R.color.Orange));

        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    if(FirebaseAnalytics.getInstance(PremiumSlideFragment.this.getContext())!=null){
                        Bundle bundle = new Bundle();
                        // getClass() is called on the anonymous listener here, so the value logged
                        // is that listener class's name.
                        bundle.putString("gs_btn_buy_press", getClass().getName());
                        FirebaseAnalytics.getInstance(PremiumSlideFragment.this.getContext()).logEvent("gs_btn_buy_press",bundle);
                    }

                    if(tracker!=null){
                        // The uid is set first so that tracker.get("&uid") below reads it back into
                        // the event.
                        tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Кнопка - Купить -  Листалка")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }

                    // Runs after both analytics calls; an exception in either skips it, since all
                    // three share one try block.
                    Navigator.openPremium(PremiumSlideFragment.this.getContext(), true);
                }catch (Exception ex){ex.printStackTrace();}
            }
        });

        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Return the default background color of the slide.
        return getResources().getColor(R.color.Blue);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // view is null until onCreateView has run, so colour changes sent before then are dropped.
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }
}
