/*
 * Builds a modal for one family place: it shows the place's name and distance, lets the user pick
 * a member from a spinner and flip two switches, and saves or deletes through the Model singleton.
 * The spinner listener loads notifyIn and notifyOut from the place's notify lists for the picked
 * member. The switch listeners change those flags on taps, and the save button writes them for
 * users[selectedIndex]. Every exit path ends in closeFragment, which removes the fragment held in
 * the drawer_layout container.
 */
package net.dortenex.myfamily.view.modal;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyMember;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;

/**
 * Modal that edits, for one other family member at a time, whether that member is notified on
 * entering or leaving a place. Callers must call setFamily and setPlace before the view is
 * created, because onCreateView reads both; a recreated fragment restores them from its state.
 */
public class EditPlaceFragment extends Fragment
{
    /**
     * Set through setFamily or restored in onCreate; onCreateView reads its members and
     * onSaveInstanceState its id, so it must not be null by then.
     */
    private Family family;
    /**
     * Read through getPlace by the save and delete listeners; after a restore it stays null if no
     * place of the family has the saved id.
     */
    private FamilyPlace place;
    /**
     * Static, so the list is shared by every instance and survives the fragment. It is cleared on
     * each onCreateView and refilled only when the family has more than one member.
     */
    public static final ArrayList<User> users = new ArrayList<User>();

    /**
     * Created in code only when at least one other member is listed, so both stay null when the
     * member section is hidden.
     */
    SwitchCompat alarmInSwitch;
    SwitchCompat alarmOutSwitch;

    /**
     * Position of the picked member in users; the spinner listener sets it and the save button
     * reads it, so it must stay below users.size().
     */
    int selectedIndex = 0;
    /**
     * Both flags start true but are reloaded from the place's lists before the switches show them;
     * they hold unsaved changes for the current member only.
     */
    Boolean notifyOut = true;
    Boolean notifyIn = true;

    public void setFamily(Family family)
    {
        this.family = family;
    }

    public FamilyPlace getPlace() {
        return place;
    }

    public void setPlace(FamilyPlace place) {
        this.place = place;
    }

    /**
     * Empty public constructor, needed so the framework can rebuild the fragment after a restart;
     * the state then comes back in onCreate.
     */
    public EditPlaceFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates gets its family and place back from the saved ids.
        if (savedInstanceState != null) {
            // getLong and getInt give 0 for a missing key, so the keys here must match those
            // written in onSaveInstanceState.
            family = Model.getInstance().GetFamilyById(savedInstanceState.getLong("familyId"));
            // The scan keeps the last place whose id matches; with no match, place is left null.
            for (FamilyPlace p : family.getPlaces())
                if (p.getPlaceId() == savedInstanceState.getInt("placeId"))
                    place = p;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both family and place are dereferenced here, so saving state with either one unset
        // throws.
        outState.putLong("familyId", family.getFamilyID());
        outState.putInt("placeId", place.getPlaceId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modal_edit_place, container, false);

        FrameLayout frameContainer = (FrameLayout) view.findViewById(R.id.mwindow);
        final Spinner spinner = (Spinner)view.findViewById(R.id.spinner_places);

        LinearLayout divUsers = (LinearLayout)view.findViewById(R.id.divUsers);
        RelativeLayout btnAlarmIn = (RelativeLayout)view.findViewById(R.id.modal_btn_alarm_in_place);
        RelativeLayout btnAlarmOut = (RelativeLayout)view.findViewById(R.id.modal_btn_alarm_out_place);

        TextView modal_place_title  = (TextView)view.findViewById(R.id.modal_place_title);
        RelativeLayout modal_border_title = (RelativeLayout)view.findViewById(R.id.modal_border_title);
        TextView modal_place_radius  = (TextView)view.findViewById(R.id.modal_place_radius);
        TextView modal_place_radius_text  = (TextView)view.findViewById(R.id.modal_place_radius_text);


        View exitBtn = view.findViewById(R.id.exit_m_window);
        RelativeLayout deleteBtn = (RelativeLayout)view.findViewById(R.id.modal_btn_delete_place);
        LinearLayout savePlace = (LinearLayout)view.findViewById(R.id.save_place);

        // The button background is expected to be a LayerDrawable whose btn_shape layer is a
        // GradientDrawable; that layer is recolored to the theme's primary color, and any other
        // background fails the cast.
        GradientDrawable gradientDrawable = (GradientDrawable)((LayerDrawable)exitBtn.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
        gradientDrawable.setColor(ThemeManager.currentTheme.primaryColor);

        GradientDrawable gradientDrawable2 = (GradientDrawable)((LayerDrawable)savePlace.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
        gradientDrawable2.setColor(ThemeManager.currentTheme.primaryColor);

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        savePlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves only the flags for users[selectedIndex]; with no other member listed
                // there is nothing to save.
                if (!users.isEmpty())
                    Model.getInstance().EditPlaceListUsers(getContext(), users.get(selectedIndex), getPlace(), notifyIn, notifyOut);
                // Runs after a save and also when there was nothing to save.
                closeFragment();
            }
        });


        if (getPlace() != null)
            modal_place_title.setText(getPlace().getName());

        modal_border_title.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
        modal_place_radius_text.setText(Utils.GetDistanceText(getContext(), getPlace().getDistance()));

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK listener deletes the place from the family through the Model and closes
                // the modal; the cancel side passes null, so cancelling only dismisses the dialog.
                Navigator.showDialogWithCancel(getContext(), getString(R.string.place_info_delete), getString(R.string.ok), getString(R.string.cancel), "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Model.getInstance().DeletePlace(getContext(), family, getPlace());
                        closeFragment();
                    }
                }, null);
            }
        });


        // Cleared first so that a view built again does not add the same members a second time.
        users.clear();
        // With one member there is no one besides the user to pick, so the section is hidden.
        if (family.getMembers().size() > 1)
        {
            divUsers.setVisibility(View.VISIBLE);

            for (FamilyMember fm: family.getMembers()) {

                if (fm.getPublicId() == Model.getInstance().master.getPublicId())
                    continue; // Excluding ourselves.

                // Members the Model has no User for are left out of the list.
                User user = (User) Model.getInstance().GetUserById(fm.getPublicId());

                if (user == null)
                    continue;

                // A blank name is replaced with the anonymous label so the spinner row is not
                // empty.
                if (user.getName().equals(""))
                    user.setName(getString(R.string.anonim));

                users.add(user);
            }

            // No other member is known on this phone yet, so there is no one to pick.
            if (users.isEmpty())
            {
                divUsers.setVisibility(View.GONE);
                return view;
            }

            // Start from the first listed member, which the spinner shows first.
            notifyOut = place.getNotifyOutUsers().contains(users.get(0));
            notifyIn = place.getNotifyInUsers().contains(users.get(0));


            // The adapter wraps the static list itself and shows each User through its toString.
            ArrayAdapter<User> adapter = new ArrayAdapter<User>(getContext(), R.layout.support_simple_spinner_dropdown_item, users);
            spinner.setAdapter(adapter);

            // The theme wrapper gives the switch the colors of the current theme's style.
            Context contextThemeWrapperIn = new ContextThemeWrapper(getContext(), ThemeManager.currentTheme.styleResId);
            alarmInSwitch = new SwitchCompat(contextThemeWrapperIn);

            btnAlarmIn.addView(alarmInSwitch);

            alarmInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // setChecked from code fires this listener too; the isPressed check lets only
                    // a user's tap change notifyIn, so loading a member's flags never counts as an
                    // edit.
                    if (!compoundButton.isPressed())
                        return;

                    notifyIn = b;
                }
            });

            // Set after the listener is attached; the listener ignores it because the switch is
            // not pressed.
            alarmInSwitch.setChecked(notifyIn);

            Context contextThemeWrapperOut = new ContextThemeWrapper(getContext(), ThemeManager.currentTheme.styleResId);
            alarmOutSwitch = new SwitchCompat(contextThemeWrapperOut);

            btnAlarmOut.addView(alarmOutSwitch);

            alarmOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!compoundButton.isPressed())
                        return;

                    notifyOut = b;
                }
            });

            alarmOutSwitch.setChecked(notifyOut);

            // Picking another member reloads both flags from the place, so toggles not yet saved
            // are dropped: turn on entry alerts for member A, switch to B and press save, and only
            // B's stored flags are written back as loaded.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // For an ArrayAdapter the item id equals its position, so id indexes users
                    // directly.
                    selectedIndex = (int)id;

                    notifyOut = place.getNotifyOutUsers().contains(users.get((int)id));

                    notifyIn = place.getNotifyInUsers().contains(users.get((int)id));

                    alarmInSwitch.setChecked(notifyIn);
                    alarmOutSwitch.setChecked(notifyOut);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else
        {
            divUsers.setVisibility(View.GONE);
        }

        return view;
    }

    private void closeFragment()
    {
        // Removes whatever fragment occupies drawer_layout, which is this modal when it was shown
        // there; if the container is empty nothing happens.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);

        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
