/*
 * Shows a popup that gets a family invite code and lets the user send it by SMS or email. When the
 * view is built, the popup logs a screen view to Firebase and Google Analytics. onCreateView takes
 * the family from the hosting MapGoogleActivity and closes the popup if there is none or if setup
 * fails. onResume calls requestInvite while inviteCode is 0. requestInvite disables the send
 * buttons and asks the model for a code, and on success inviteCallback shows the code and
 * re-enables them. onLoadingStarted and onCodeUpdated bracket each request and do nothing here.
 */
package net.dortenex.myfamily.view.modal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.CreateNewInviteTask;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.activities.MapGoogleActivity;

public class InviteHelper3Fragment extends Fragment {
    /**
     * Taken from the App in onCreate and null if that fails, which every use checks.
     */
    protected com.google.android.gms.analytics.Tracker tracker;

    public InviteHelper3Fragment() {
    }
    @Override
    public void onResume() {
        super.onResume();
        // A code already shown stays, e.g. on return from sending it by SMS or email.
        if (inviteCode == 0)
            this.requestInvite();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            tracker = ((App)getActivity().getApplication()).getTracker();
        }
        catch (Exception exc){
            exc.printStackTrace();
        }
    }
    LinearLayout mainLayer;
    FrameLayout emptySpace;
    AppCompatButton smsButton, emailButton;
    TextView codeText;
    /**
     * 0 means no code yet, which makes onResume request one.
     */
    public int inviteCode;

    /**
     * Read from the hosting activity in onCreateView; its id is saved in onSaveInstanceState but
     * not read back in this class.
     */
    public Family family;



    ImageButton exitButton;
    /**
     * Result 1 means success. View updates are posted to the UI thread, and if the fragment is
     * detached, getActivity() is null and the exception is only logged.
     */
    public CreateNewInviteTask.ICallbackCreateNewInviteTask inviteCallback = new CreateNewInviteTask.ICallbackCreateNewInviteTask() {
        @Override
        public void onCallback(final int result, final int code) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before result is checked, so a failed request replaces the code too;
                        // if it becomes 0, the next onResume retries.
                        inviteCode = code;

                        // On success, e.g. code 4821, both buttons become opaque and clickable and
                        // codeText shows "4821". On failure they stay disabled as requestInvite
                        // left them.
                        if (result == 1) {
                            emailButton.setAlpha(1);
                            smsButton.setAlpha(1);
                            emailButton.setEnabled(true);
                            smsButton.setEnabled(true);
                            codeText.setText(String.valueOf(inviteCode));
                        }

                        // Called on both outcomes, closing the pair that onLoadingStarted opened.
                        onCodeUpdated();
                    }
                });
            }
            catch (Exception e)
            {
                Logger.msg("ModalInviteHelper3", e.toString());
            }

        }
    };

    /**
     * Called at the start of each request; empty here, so a subclass can override it.
     */
    public void onLoadingStarted()
    {

    }

    /**
     * Called when a request ends, whether it succeeded, failed or was skipped because the device
     * is offline; empty here.
     */
    public void onCodeUpdated()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_modal_popup3, container, false);


        mainLayer = (LinearLayout) view.findViewById(R.id.modal_main_layer);
        emptySpace = (FrameLayout) view.findViewById(R.id.modal_empty_space);
        exitButton = (ImageButton)view.findViewById(R.id.exit_m_window);
        smsButton = (AppCompatButton) view.findViewById(R.id.btn_sms);
        emailButton = (AppCompatButton) view.findViewById(R.id.btn_email);
        codeText = (TextView) view.findViewById(R.id.new_code);

        try {
            // The cast throws if the host is not a MapGoogleActivity, and the catch below then
            // closes the popup.
            if(getActivity()!=null)
               family = ((MapGoogleActivity)getActivity()).family;
            // Without a family the popup is removed, but the rest of the setup below still runs on
            // this view.
            if(family == null)
                close();

            // set button color
            GradientDrawable smsButtonShape = (GradientDrawable)((LayerDrawable)smsButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);

            smsButtonShape.setColor(ThemeManager.currentTheme.primaryColor);

            GradientDrawable emailButtonShape = (GradientDrawable)((LayerDrawable)emailButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            emailButtonShape.setColor(ThemeManager.currentTheme.primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }




        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });


        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                close();
            }
        });


        try {
            FirebaseAnalytics mFirebaseAnalytics;
            // Logs a helper3 event carrying this class name to Firebase, then a screen view to
            // Google Analytics; any failure is only printed.
            if(FirebaseAnalytics.getInstance(getContext())!=null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

                Bundle bundle = new Bundle();
                bundle.putString("helper3", this.getClass().getName());
                mFirebaseAnalytics.logEvent("helper3", bundle);
            }

            if(tracker!=null) {
                tracker.setScreenName("Экран Инструкция - Код");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Logs a close event, then removes the fragment found in the drawer_layout container, if there
     * is one.
     */
    public void close()
    {
        try {
            if(tracker!=null) {
                // The master's public id becomes the user id, and client id and user id are sent
                // as custom dimensions 1 and 2.
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка - Helper3 - закрыть")
                        .setCustomDimension(1, tracker.get("&cid")).setCustomDimension(2,  tracker.get("&uid")).build());}
        }
        catch (Exception e){
            e.printStackTrace();
        }
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(family != null)
            outState.putLong("familyId", family.getFamilyID());
    }

    /**
     * While the request is pending, both send buttons are disabled and semi-transparent.
     */
    private void requestInvite()
    {
        this.onLoadingStarted();

        this.emailButton.setAlpha(0.8f);
        this.smsButton.setAlpha(0.8f);
        // Sending waits for a valid code.
        this.emailButton.setEnabled(false);
        this.smsButton.setEnabled(false);
        // When offline, no request is made: onCodeUpdated runs at once and the send buttons stay
        // disabled until a later onResume succeeds.
        if(Model.getInstance().IsOnline(getContext())) {
            // The outcome later reaches inviteCallback.
            Model.getInstance().AddInvite(this, this.family, this.inviteCallback);
        }
        else
        {
            this.onCodeUpdated();
        }
    }

    private void sendSms() {

        try {
            if(tracker!=null) {
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка - Пригласить - SMS")
                        .setCustomDimension(1, tracker.get("&cid")).setCustomDimension(2, tracker.get("&uid")).build());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            // An sms: URI with no number opens a messaging app with the recipient left empty, and
            // sms_body prefills the text with the code filled in twice.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            String inviteBody = getString(R.string.invite_sms_body, this.inviteCode, this.inviteCode);
            sendIntent.putExtra("sms_body", inviteBody);
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the intent; the user gets an error dialog.
            Log.d("ModalInviteHelper3", "This device : " + Build.MODEL + Build.VERSION.CODENAME + " - doesn't support sending sms! - " + e);
            Navigator.showDialog(getContext(), getString(R.string.invite_sms_no_sent), getString(R.string.ok), getString(R.string.error), null);
        }
    }

    private void sendEmail() {


        try {
            if(tracker!=null) {
                tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка - Пригласить EMAIL")
                        .setCustomDimension(1, tracker.get("&cid")).setCustomDimension(2, tracker.get("&uid")).build());}
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Needs family to be non-null, since its name is appended to the subject; only
            // ActivityNotFoundException is caught.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // set mail subject and body text
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_email_title) + " " +  family.getName());
            String inviteBody = getString(R.string.invite_sms_body, this.inviteCode, this.inviteCode);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, inviteBody);
            // The message/rfc822 type narrows the apps offered to mail clients.
            emailIntent.setType("message/rfc822");
            startActivity(emailIntent);

        } catch (ActivityNotFoundException e) {
            // cannot send email for some reason
            Log.d("ModalInviteHelper3", "This device : " + Build.MODEL + Build.VERSION.CODENAME + " - doesn't support sending email! -" + e);
            Navigator.showDialog(getContext(), getString(R.string.invite_email_no_sent), getString(R.string.ok), getString(R.string.error), null);
        }
    }
}
