/*
 * Shows a modal for adding a named place at a given map location, with a radius picked from a
 * spinner and an icon picked from a row of 35 drawables. The caller must call setLocation, and
 * setFamily for the place to be created, before the add button is pressed. onCreateView builds the
 * form and the icon row, in which the selected icon is shown larger and its position is held in
 * selectedIndex. The add button passes title, radius, icon index and coordinates to
 * Model.AddNewPlace, then reports the new place to the host activity through PlaceAddedListener
 * and closes the modal.
 */
package net.dortenex.myfamily.view.modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.BackgroundUtils;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;

public class PlaceCreateFragment extends Fragment {

    /**
     * Read on add for the place's latitude and longitude; it must not be null by then.
     */
    private LatLng location;
    /**
     * When null, the add button creates nothing and only closes the modal.
     */
    private Family family;
    /**
     * Set in onAttach only when the host activity implements PlaceAddedListener, and cleared in
     * onDetach and onDestroy.
     */
    private PlaceAddedListener listener;



    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setFamily(Family family) { this.family = family; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Arrays sized 40, but only indices 0 to 34 are filled, so the later slots stay null.
     */
    RelativeLayout[] placeViews;
    ImageView[] placeIcons;
    /**
     * Index of the enlarged icon; it is also the icon number passed to AddNewPlace, matching the
     * drawable icon_<index>.
     */
    int selectedIndex;
    LinearLayout imagesContainer;
    Spinner radiusSpinner;

    /**
     * Metres sent to AddNewPlace; it starts at 200 to match spinner position 1 selected below.
     */
    int radius = 200;
    ArrayList<Integer> radiusValues = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_modal_create_place, viewGroup, false);

        FrameLayout mWindow = (FrameLayout) view.findViewById(R.id.mwindow);
        // Tapping the outer frame dismisses the modal without saving.
        mWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { closeModal(); }
        });


        imagesContainer = (LinearLayout) view.findViewById(R.id.linearimagesdiv);
        LinearLayout wMain = (LinearLayout) view.findViewById(R.id.modal_l1);
        LinearLayout addBtn = (LinearLayout) view.findViewById(R.id.add_place);
        final EditText titleTxt = (EditText) view.findViewById(R.id.modal_txt_place);

        // Slightly see-through main panel so the screen behind stays faintly visible.
        wMain.setAlpha((float)0.9);
        RelativeLayout bolder = (RelativeLayout) view.findViewById(R.id.modal_place_bolder);
        radiusSpinner = (Spinner) view.findViewById(R.id.spinner1);

        try{
            bolder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

            GradientDrawable gd = (GradientDrawable) ((LayerDrawable) addBtn.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            gd.setColor(ThemeManager.currentTheme.primaryColor);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        String[] items = new String[]{getString(R.string.place_radius100), getString(R.string.place_radius200), getString(R.string.place_radius500), getString(R.string.place_radius1000)};
        ArrayAdapter<String> objAdpt= new ArrayAdapter<String>(getContext(),R.layout.support_simple_spinner_dropdown_item,items);
        radiusSpinner.setAdapter(objAdpt);

        radiusSpinner.setSelection(1);
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // ArrayAdapter uses the position as the item id, so positions 0 to 3 map to 150,
                // 200, 500 and 1000 metres; for example, picking the third entry sets 500.
                radius = (int)id;
                if(radius == 0) radius = 150;
                else if(radius == 1) radius = 200;
                else if(radius == 2) radius = 500;
                else if(radius == 3) radius = 1000;
            }

            @Override
            public void onNothingSelected(AdapterView <?> parentView) { }
        });


        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or spaces-only title turns the hint red and returns, leaving the modal
                // open.
                if(titleTxt.getText().toString().trim().equals(""))
                {
                    titleTxt.setHintTextColor(Color.RED);
                    return;
                }
                if(family!=null) {
                    // Only the text is checked above; the stored title is passed as typed, without
                    // trimming.
                    FamilyPlace place = Model.getInstance().AddNewPlace(getContext(), family, titleTxt.getText().toString(), radius, selectedIndex, getLocation().latitude, getLocation().longitude);
                    if(place!=null){
                        // Called only when AddNewPlace returns a place, and it needs a host that
                        // implements PlaceAddedListener.
                        listener.onPlaceAdded(place);
                    }
                }
                // Reached whether or not a place was made, so a null family still closes the
                // modal.
                closeModal();
            }
        });

        placeViews = new RelativeLayout[40];
        placeIcons = new ImageView[40];

        int size = Utils.GetPxFromDp(getContext(), 40);
        // Selected icons are 30% larger: a 40 dp tile of 80 px at a density of 2 becomes 104 px.
        final int iconSize = (int) (size + (size*0.3));

        for(int i=0;i<35; i++) {
            placeViews[i] = new RelativeLayout(getContext());
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.weight = 1.0f;
            params.setMargins(10,0,10,0);
            placeViews[i].setLayoutParams(params);
            placeViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
            try {

                placeViews[i].setFocusable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // From API 16 on, it uses the btn_square drawable and tints its btn_shape
                    // layer; older versions get a plain rounded shape instead.
                    placeViews[i].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_square));
                    GradientDrawable gd = (GradientDrawable) ((LayerDrawable) placeViews[i].getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
                    gd.setColor(ThemeManager.currentTheme.primaryColor);
                }
                else {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(4);
                    gd.setColor(ThemeManager.currentTheme.primaryColor);
                    BackgroundUtils.setBackground(placeViews[i], gd);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_IN_PARENT);

            placeIcons[i] = new ImageView(getContext());
            // Looks up drawable icon_<i> by name; the tile's index i is the icon number saved with
            // the place.
            int imgRes = getResources().getIdentifier("drawable/icon_" + i, "drawable", getContext().getPackageName());
            placeIcons[i].setImageResource(imgRes);
            placeIcons[i].setLayoutParams(rp);
            placeViews[i].addView(placeIcons[i]);

            // Icon 0 starts enlarged and selected, with the same weight and margins as the others.
            if(i == 0) {
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(iconSize, iconSize);
                params1.weight = 1.0f;
                params1.setMargins(10, 0, 10, 0);
                placeViews[i].setLayoutParams(params1);
                selectedIndex = 0;
            }

            imagesContainer.addView(placeViews[i]);

            placeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shrinks the previously selected tile back to normal size; params holds the
                    // same size, weight and margins for every tile.
                    placeViews[selectedIndex].setLayoutParams(params);

                    RelativeLayout view = (RelativeLayout) v;
                    int index = 0;
                    // Linear search for the clicked tile; the null slots past 34 never match it.
                    for (index = 0; index < placeViews.length; index++) {
                        if (placeViews[index] == view) {
                            selectedIndex = index;
                            break;
                        }
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
                    params.weight = 1.0f;
                    params.setMargins(10, 0, 10, 0);
                    view.setLayoutParams(params);
                }
            });
        }

        try {

            // Sets up keyboard handling for the form; if the host is not a BaseActivity, the cast
            // throws and the catch skips it.
            BaseActivity base = (BaseActivity) getContext();
            if(base!=null) {
                base.SetupUIKeyboard(view);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    private void closeModal(){
        // Removes whatever fragment is in the drawer_layout container, which is expected to be
        // this modal.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaceAddedListener) {
            listener = (PlaceAddedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        listener = null;
        placeViews = null;
        placeIcons = null;
        super.onDestroy();
    }

    public interface PlaceAddedListener{
        void onPlaceAdded(FamilyPlace place);
    }
}
