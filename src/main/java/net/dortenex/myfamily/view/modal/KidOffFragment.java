/*
 * Shows a modal on the settings screen that turns child mode off once the child-mode password is
 * entered. The typed text is checked against the master user's stored password. A match clears the
 * child flag, saves it locally, starts EditUserTask and closes the modal. A mismatch shows a red
 * message that disappears as soon as the user types again. A forgot-password link starts
 * RestoreEmailTask. closeScreen refreshes the activity's child switch and removes the fragment in
 * root_page, so the host must be a SettingsActivity.
 */
package net.dortenex.myfamily.view.modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.EditUserTask;
import net.dortenex.myfamily.model.tasks.RestoreEmailTask;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.activities.SettingsActivity;

public class KidOffFragment extends Fragment {


    public KidOffFragment() {
        // Required empty public constructor
    }
    TextView titleText ;
    RelativeLayout pass0Layout;
    RelativeLayout pass1Layout;
    TextView passLabel;
    EditText passwordInput;
    TextView statusText;
    TextView forgotText1;
    TextView forgotText2;
    LinearLayout kidOffButton;
    ImageButton exitButton;
    /**
     * The last text submitted with the kid-off button.
     */
    String password;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_modal_kid_off, container, false);

        this.exitButton = (ImageButton)v.findViewById(R.id.exit_m_window);
        this.titleText = (TextView)v.findViewById(R.id.lbl_pass_title);
        this.pass0Layout = (RelativeLayout)v.findViewById(R.id.line_pass_0);
        this.pass1Layout = (RelativeLayout)v.findViewById(R.id.line_pass_1);
        this.passLabel = (TextView)v.findViewById(R.id.lbl_pass_1);
        this.passwordInput = (EditText)v.findViewById(R.id.txt_pass_1);
        this.statusText = (TextView)v.findViewById(R.id.txt_div_pass_status);
        this.forgotText1 = (TextView)v.findViewById(R.id.lbl_modal_forgot_1);
        this.forgotText2 = (TextView)v.findViewById(R.id.lbl_modal_forgot_2);
        this.kidOffButton = (LinearLayout)v.findViewById(R.id.btn_kid_off);

        // The status line stays hidden until there is an error or a forgot-password message to
        // show.
        this.statusText.setVisibility(View.GONE);

        this.passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides a previous message, so an old error never stays next to new
                // input.
                statusText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.forgotText2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Both forgot labels are hidden after one tap, so the restore task starts at most
                // once per view; the confirmation appears in dark gray.
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.settings_kid_off_pass_sent));
                statusText.setTextColor(Color.DKGRAY);
                forgotText1.setVisibility(View.GONE);
                forgotText2.setVisibility(View.GONE);
                new RestoreEmailTask().execute();
            }
        });

        this.kidOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The input is copied into password and checked immediately.
                password = passwordInput.getText().toString();
                verifyPassword(password);
            }
        });
        this.exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onCreateView, so every view that applyTheme colors is already bound.
        applyTheme();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Uses an exact, case-sensitive comparison: stored "1234" matches "1234" but not "1234 " with
     * a trailing space. On a match the flag is cleared on master, UpdateMasterData saves it using
     * the context, EditUserTask is started, and the screen closes. A null argument is ignored
     * without any message.
     */
    public void verifyPassword(String pass)
    {
        if(pass != null) {
            boolean compareRes = Model.getInstance().master.getPassword_child().equals(pass);
            if(compareRes)
            {
                Model.getInstance().master.setIs_child(false);
                Model.getInstance().UpdateMasterData(getContext());
                new EditUserTask().execute();
                closeScreen();


            }
            else
            {

                // On a wrong password the modal stays open and shows the red message.
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.setText(getString(R.string.settings_kid_off_bad_pass));
                this.statusText.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Calls setupChildSwitch on the host, cast to SettingsActivity, so the switch reflects the
     * changed child flag. It then removes the fragment found in the root_page container, if there
     * is one.
     */
    public void closeScreen()
    {
        ((SettingsActivity)getActivity()).setupChildSwitch();

        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.root_page);
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

    }

    /**
     * Colors the two password lines, the forgot link and both button shapes with the theme color.
     * Any failure, such as a background that is not a layer list, is printed and the remaining
     * default colors stay.
     */
    public void applyTheme()
    {
        try {
            this.pass0Layout.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            this.pass1Layout.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            this.forgotText2.setTextColor(ThemeManager.currentTheme.primaryColor);

            GradientDrawable shape = (GradientDrawable) ((LayerDrawable) kidOffButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            shape.setColor(ThemeManager.currentTheme.primaryColor);

            GradientDrawable shape2 = (GradientDrawable) ((LayerDrawable) this.exitButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            shape2.setColor(ThemeManager.currentTheme.primaryColor);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
}
