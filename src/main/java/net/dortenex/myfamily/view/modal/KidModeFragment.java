/*
 * A modal form that turns on child mode. The user enters a password twice and a restore e-mail. A
 * text watcher checks them on every keystroke and stores the accepted values in fields, and the
 * enable button writes them to the model's master user. Views are looked up in onCreateView, but
 * theme colours and the watcher are attached in onStart through applyStyle, so checking only
 * begins once the fragment has started. Closing, by the exit button or after enabling, refreshes
 * the settings activity's child switch and removes the hosted modal fragment.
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

import com.google.firebase.analytics.FirebaseAnalytics;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.PermissionHelper;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.EditUserTask;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.activities.SettingsActivity;

public class KidModeFragment extends Fragment {

    ImageButton exitButton;

    RelativeLayout passLine0;
    RelativeLayout passLine1;
    RelativeLayout passLine2;
    RelativeLayout emailLine;

    TextView passTitle;
    TextView passLabel1;
    TextView passLabel2;
    TextView statusText;

    EditText pass1Input;
    EditText pass2Input;
    EditText emailInput;

    LinearLayout enableButton;

    /**
     * Gate read by the enable button. It starts false in onCreateView, and only the watcher sets
     * it true, so clicks before any accepted input do nothing.
     */
    Boolean valid;
    /**
     * The watcher copies these before its e-mail check, so they can hold values from input that
     * was then rejected. The button only uses them while valid is true.
     */
    String password;
    String emailRestore;

    public KidModeFragment() {

    }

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
        View v = inflater.inflate(R.layout.fragment_modal_kid_on, container, false);

        exitButton = (ImageButton) v.findViewById(R.id.exit_m_window);

        passTitle = (TextView) v.findViewById(R.id.lbl_pass_title);

        passLine0 = (RelativeLayout) v.findViewById(R.id.line_pass_0);
        passLine1 = (RelativeLayout) v.findViewById(R.id.line_pass_1);
        passLine2 = (RelativeLayout) v.findViewById(R.id.line_pass_2);
        emailLine = (RelativeLayout) v.findViewById(R.id.line_modal_email);

        passLabel1 = (TextView) v.findViewById(R.id.lbl_pass_1);
        passLabel2 = (TextView) v.findViewById(R.id.lbl_pass_2);

        pass1Input = (EditText) v.findViewById(R.id.txt_pass_1);
        pass2Input = (EditText) v.findViewById(R.id.txt_pass_2);
        statusText = (TextView) v.findViewById(R.id.txt_div_pass_status);

        emailInput = (EditText) v.findViewById(R.id.txt_pass_email);

        enableButton = (LinearLayout) v.findViewById(R.id.btn_kid_on);

        valid = false;

        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the click unless the most recent text change passed every check.
                if (!valid) return;
                enableKidMode(password, emailRestore);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindow();
            }
        });

        // Asks for media permissions while the form is built. A failure is printed and the form is
        // still returned.
        try {
            PermissionHelper.getInstance().requestMediaPermissions(getContext());
        }
        catch (Exception ex) { ex.printStackTrace(); }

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
        // applyStyle runs here rather than in onCreateView, so the colours follow whatever theme
        // is current when the fragment starts.
        applyStyle();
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
     * Marks the master user as a child with location turned on and stores the restore e-mail and
     * password on it. It then saves the user with UpdateMasterData, starts EditUserTask and closes
     * the window. The analytics event is logged last, and a failure there is only printed.
     */
    public void enableKidMode(String pass, String mail) {
        Model.getInstance().master.setEmail_restore_child(mail);
        Model.getInstance().master.setPassword_child(pass);
        Model.getInstance().master.setIs_child(true);
        Model.getInstance().master.setIs_location(true);
        Model.getInstance().UpdateMasterData(getContext());
        new EditUserTask().execute();
        closeWindow();

        try {
            if (FirebaseAnalytics.getInstance(getContext()) != null) {
                Bundle params = new Bundle();
                params.putString("on_kid_mode", getClass().getName());
                FirebaseAnalytics.getInstance(getContext()).logEvent("on_kid_mode", params);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void closeWindow() {
        try {
            // The cast sits inside the try, so a host of another type only skips the switch
            // refresh and removal still goes ahead.
            SettingsActivity settingsActivity = (SettingsActivity) getActivity();
            if (settingsActivity != null) {
                settingsActivity.setupChildSwitch();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Removal tries the fragment in root_page first and falls back to drawer_layout. At most
        // one fragment is removed, and none if both containers are empty.
        Fragment oFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.root_page);
        if (oFrag != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(oFrag).commit();
        else {
            oFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
            if (oFrag != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(oFrag).commit();
        }
    }

    public void applyStyle()
    {
        try {
            passLine0.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            passLine1.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            passLine2.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            emailLine.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

            // Each button background must be a LayerDrawable with a GradientDrawable layer whose
            // id is btn_shape. Otherwise the cast throws, and the catch skips every later step,
            // including hiding statusText and registering the watcher.
            GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) enableButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            drawable.setColor(ThemeManager.currentTheme.primaryColor);

            drawable = (GradientDrawable) ((LayerDrawable) exitButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            drawable.setColor(ThemeManager.currentTheme.primaryColor);

            statusText.setVisibility(View.GONE);

            // One watcher serves all three inputs, so editing any of them checks the whole form
            // again.
            pass1Input.addTextChangedListener(passwordWatcher);
            pass2Input.addTextChangedListener(passwordWatcher);
            emailInput.addTextChangedListener(passwordWatcher);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Checks password length (6..10), that both passwords match and that a restore e-mail is given
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            statusText.setVisibility(View.VISIBLE);
            // Only the first input's length is tested, and 6 and 10 both pass. For example, a
            // 5-character password shows the notice followed by " 5" and leaves valid false.
            if (pass1Input.getText().length() < 6 || pass1Input.getText().length() > 10) { statusText.setVisibility(View.VISIBLE); statusText.setText(getString(R.string.settings_kid_notify_pass)+" " + pass1Input.getText().length()); statusText.setTextColor(Color.RED); valid = false; return; }

            // The comparison is exact and case-sensitive, so "abc123" against "ABC123" is
            // rejected.
            if (!pass1Input.getText().toString().equals(pass2Input.getText().toString())) { statusText.setText(getString(R.string.settings_kid_on_error_pass)); statusText.setTextColor(Color.RED); valid = false; return; }

            statusText.setVisibility(View.GONE);
            valid = true;
            password = pass1Input.getText().toString();
            emailRestore = emailInput.getText().toString();

            // Only an empty e-mail is rejected, and no format is checked. Because valid was set
            // true just above, this line is what turns it back to false when the e-mail is blank.
            if (emailInput.getText().toString().equals("")) { statusText.setVisibility(View.VISIBLE); statusText.setText(getString(R.string.settings_kid_on_email_restore_pass)); statusText.setTextColor(Color.RED); valid = false; return; }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
