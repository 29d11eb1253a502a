/*
 * Shows a modal that gets a numeric family invite code and lets the user send it by SMS or email.
 * onResume calls requestInvite while inviteCode is still 0. requestInvite greys out the code, the
 * send buttons and the new-code button, then either asks the model for a code or, when offline,
 * shows an error. The answer comes back through inviteCallback, which on the UI thread stores the
 * code, shows it and re-enables the controls. The family is set by setFamily or restored from its
 * saved id, and close removes the fragment found in the drawer_layout container.
 */
package net.dortenex.myfamily.view.modal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.CreateNewInviteTask;
import net.dortenex.myfamily.theme.ThemeManager;

public class InviteFragment extends Fragment {
    /**
     * Taken from the App in onCreate and left null if that fails, so every use checks for null
     * first.
     */
    protected com.google.android.gms.analytics.Tracker tracker;

    public InviteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast to App or getActivity() can throw; the failure is only printed and the fragment
        // carries on without analytics.
        try {
            tracker = ((App)getActivity().getApplication()).getTracker();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so the icons, border and exit button that applyTheme
        // colors are already bound.
        applyTheme();
    }
    @Override
    public void onResume() {
        super.onResume();
        // A code already shown stays, e.g. on return from sending it by SMS or email.
        if (inviteCode == 0)
            this.requestInvite();
    }
    RelativeLayout borderLayout;
    RelativeLayout smsLayout;
    RelativeLayout emailLayout;
    LinearLayout newCodeLayout;
    ImageView smsIcon;
    ImageView emailIcon;
    TextView infoText;
    TextView codeText;
    TextView codeTitleText;
    LayerDrawable buttonBackground;
    GradientDrawable buttonShape;
    /**
     * 0 means no code yet; onResume requests a new one only while it is 0.
     */
    public int inviteCode;

    /**
     * The family the invite is created for; its id is saved in onSaveInstanceState and its name
     * goes into the email subject.
     */
    public Family family;



    ImageButton exitButton;
    /**
     * Receives the outcome of AddInvite, where result 1 means success. All view work is posted
     * with runOnUiThread because the callback may arrive off the main thread. If the fragment is
     * no longer attached, getActivity() is null and the exception is only logged.
     */
    public CreateNewInviteTask.ICallbackCreateNewInviteTask inviteCallback = new CreateNewInviteTask.ICallbackCreateNewInviteTask() {
        @Override
        public void onCallback(final int result, final int code) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The code is stored before result is checked, so a failed request also
                        // overwrites it; if that failure reports 0, the next onResume asks again.
                        inviteCode = code;

                        // On success, e.g. code 4821, the title and code become visible and
                        // codeText reads "4821". The send buttons return to full opacity and
                        // accept clicks, and the info label is removed from the layout.
                        if (result == 1) {
                            codeTitleText.setVisibility(View.VISIBLE);
                            codeText.setVisibility(View.VISIBLE);
                            emailLayout.setAlpha(1);
                            smsLayout.setAlpha(1);
                            smsLayout.setEnabled(true);
                            emailLayout.setEnabled(true);

                            infoText.setVisibility(View.GONE);
                            codeText.setText(String.valueOf(inviteCode));
                        }

                        else {
                            // On failure the send buttons stay disabled and semi-transparent as
                            // requestInvite left them; only the red message and the new-code
                            // button change.
                            infoText.setText(getString(R.string.invite_error_create_code));
                            infoText.setTextColor(Color.RED);
                        }

                        // Runs on both outcomes so the user can always retry, and it lifts the
                        // grey filter that requestInvite put on the icons.
                        enableNewCodeButton();
                        smsIcon.setColorFilter(ThemeManager.currentTheme.primaryColor);
                        emailIcon.setColorFilter(ThemeManager.currentTheme.primaryColor);
                    }
                });
            }
            catch (Exception e)
            {
                Logger.msg("ModalInvite", e.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the family by the id stored in onSaveInstanceState; if no id was stored,
        // getLong returns 0 and that id is looked up.
        if (savedInstanceState != null) {
            final long familyId = savedInstanceState.getLong("familyId");
            family = Model.getInstance().GetFamilyById(familyId);
        }
        
        final View view = inflater.inflate(R.layout.fragment_modal_invite, container, false);

        LinearLayout mainLayer = (LinearLayout)view.findViewById(R.id.modal_l1);

        // Alpha 0.9 makes the modal's main layer slightly see-through.
        mainLayer.setAlpha(0.9f);
        borderLayout = (RelativeLayout)view.findViewById(R.id.invite_border_1);
        smsLayout = (RelativeLayout) view.findViewById(R.id.invite_btn_sms);
        emailLayout = (RelativeLayout) view.findViewById(R.id.invite_btn_email);
        newCodeLayout = (LinearLayout) view.findViewById(R.id.btn_add_new_code);
        exitButton = (ImageButton)view.findViewById(R.id.exit_m_window);
        infoText = (TextView) view.findViewById(R.id.invite_lbl_info);
        codeText = (TextView) view.findViewById(R.id.invite_txt_code);
        codeTitleText = (TextView) view.findViewById(R.id.invite_lbl_code_title);
        smsIcon = (ImageView) view.findViewById(R.id.invite_img_sms);
        emailIcon = (ImageView) view.findViewById(R.id.invite_img_email);

        emailLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        smsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        newCodeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                requestInvite();
            }
        });

        this.exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The new-code button's background is a layer list, and its btn_shape layer is kept in
        // buttonShape so enableNewCodeButton and disableNewCodeButton can recolor it. Both of
        // those therefore need onCreateView to have run.
        buttonBackground = (LayerDrawable)newCodeLayout.getBackground().getCurrent();
        buttonShape = (GradientDrawable)buttonBackground.findDrawableByLayerId(R.id.btn_shape);

        return view;
    }

    private void sendSms() {

        try {
            if(tracker!=null) {
                // Tags the event with the master's public id as user id, and sends the client id
                // and user id as custom dimensions 1 and 2.
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка Пригласить SMS")
                        .setCustomDimension(1, tracker.get("&cid")).setCustomDimension(2, tracker.get("&uid")).build());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            // An sms: URI with no number opens a messaging app with the recipient left empty, and
            // the sms_body extra prefills the text.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            // The body string takes two format arguments, and both receive the same code.
            String inviteBody = getString(R.string.invite_sms_body, this.inviteCode, this.inviteCode);
            sendIntent.putExtra("sms_body", inviteBody);
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Log.d("ModalInvite", "This device : " + Build.MODEL + Build.VERSION.CODENAME + " - doesn't support sending sms! - " + e);
            Navigator.showDialog(getContext(), getString(R.string.invite_sms_no_sent), getString(R.string.ok), getString(R.string.error), null);
        }
    }

    private void sendEmail() {


        try {
            if(tracker!=null) {
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка Пригласить EMAIL")
                        .setCustomDimension(1, tracker.get("&cid")).setCustomDimension(2, tracker.get("&uid")).build());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Needs family to be non-null, since its name is appended to the subject; only
            // ActivityNotFoundException is caught here.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // set mail subject and body text
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_email_title) + " " +  family.getName());
            // The email reuses the SMS body text with the code filled in twice.
            String inviteBody = getString(R.string.invite_sms_body, this.inviteCode, this.inviteCode);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, inviteBody);
            // The message/rfc822 type narrows the apps offered to mail clients.
            emailIntent.setType("message/rfc822");
            startActivity(emailIntent);

        } catch (ActivityNotFoundException e) {
            // cannot send email for some reason
            Log.d("ModalInvite", "This device : " + Build.MODEL + Build.VERSION.CODENAME + " - doesn't support sending email! -" + e);
            Navigator.showDialog(getContext(), getString(R.string.invite_email_no_sent), getString(R.string.ok), getString(R.string.error), null);
        }
    }

    /**
     * Puts the UI in a loading state before asking for a code. The send buttons are disabled, made
     * partly transparent and given grey icons. The new-code button is greyed and disabled so a
     * second request can't start while one is pending.
     */
    private void requestInvite()
    {

        disableNewCodeButton();


        this.codeTitleText.setVisibility(View.INVISIBLE);
        this.codeText.setVisibility(View.INVISIBLE);
        this.emailLayout.setAlpha(0.8f);
        this.smsLayout.setAlpha(0.8f);
        this.smsLayout.setEnabled(false);
        this.emailLayout.setEnabled(false);
        this.smsIcon.setColorFilter(Color.LTGRAY);
        this.emailIcon.setColorFilter(Color.LTGRAY);

        this.infoText.setVisibility(View.VISIBLE);
        // Without a connection no request is made. The new-code button is re-enabled at once and a
        // red error is shown, while the send buttons stay disabled.
        if(Model.getInstance().IsOnline(getContext())) {
            // The result later reaches inviteCallback, which was passed in here.
            Model.getInstance().AddInvite(this, this.family, this.inviteCallback);
        }
        else
        {
            enableNewCodeButton();

            this.infoText.setText(this.getString(R.string.invite_no_internet_or_server_err));
            this.infoText.setTextColor(Color.RED);

        }
    }

    /**
     * Colors the send icons, the border and the exit button's btn_shape layer with the current
     * theme's primary color. The exit button background must be a layer list holding a
     * GradientDrawable with that id, or the casts throw.
     */
    private void applyTheme()
    {
        emailIcon.setColorFilter(ThemeManager.currentTheme.primaryColor);
        smsIcon.setColorFilter(ThemeManager.currentTheme.primaryColor);
        borderLayout.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

        this.emailIcon.setColorFilter(ThemeManager.currentTheme.primaryColor);
        this.smsIcon.setColorFilter(ThemeManager.currentTheme.primaryColor);

        GradientDrawable shape = (GradientDrawable)((LayerDrawable)exitButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
        shape.setColor(ThemeManager.currentTheme.primaryColor);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no family set nothing is stored, and onCreateView will then look up id 0.
        if(family != null)
            outState.putLong("familyId", family.getFamilyID());
    }

    /**
     * Logs a cancel event, then removes the fragment found in the drawer_layout container, if
     * there is one.
     */
    public void close()
    {
        try {
            if(tracker!=null) {
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка Пригласить Отмена")
                        .setCustomDimension(1, tracker.get("&cid")).setCustomDimension(2, tracker.get("&uid")).build());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

    }
    /**
     * When there is no saved state, this has to be called before requestInvite or sendEmail run,
     * since both use family.
     */
    public void setFamily(Family family){
        this.family = family;
    }

    /**
     * Restores the theme color on the button shape; relies on buttonShape from onCreateView.
     */
    public void enableNewCodeButton()
    {
        newCodeLayout.setEnabled(true);
        buttonShape.setColor(ThemeManager.currentTheme.primaryColor);
    }

    /**
     * Greys the button shape while a request is pending; relies on buttonShape from onCreateView.
     */
    public void disableNewCodeButton()
    {
        newCodeLayout.setEnabled(false);
        buttonShape.setColor(Color.GRAY);
    }
}
