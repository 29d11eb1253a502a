/*
 * Lets a user join a family by typing a six-digit invite code. attemptInvite checks the code and
 * the connection, shows a progress dialog and starts InviteFamilyTask with this activity as its
 * listener. onInviteResult then dismisses the progress dialog and either shows an error dialog for
 * the known failure codes or, on success, runs a SyncTask whose callback opens the joined family's
 * map. For accounts not flagged as children, a KidModeHelperFragment is placed in the drawer
 * layout.
 */
package net.dortenex.myfamily.view.activities;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.network.Response.RInvite;
import net.dortenex.myfamily.model.tasks.InviteFamilyTask;
import net.dortenex.myfamily.model.tasks.SyncTask;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.modal.KidModeHelperFragment;

public class InviteActivity extends BaseActivity implements InviteFamilyTask.iInviteResultListener{

    /**
     * borderLayout2 and borderLayout3 are only tinted in applyThemeColors, and invitesDiv is
     * handed to SetupUIKeyboard.
     */
    RelativeLayout invitesDiv, borderLayout2, borderLayout3;
    EditText inviteCodeField;
    LinearLayout inviteButton;
    TextView inviteExtText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite);

        setupToolbar();
        setupNavigationView();
        navigationView.getMenu().getItem(2).setChecked(true);

        invitesDiv = (RelativeLayout) findViewById(R.id.invites_div);
        inviteCodeField = (EditText) findViewById(R.id.invite_code);
        inviteButton = (LinearLayout) findViewById(R.id.btn_invite_in_family);
        inviteExtText = (TextView) findViewById(R.id.invite_ext_text);
        borderLayout2 = (RelativeLayout) findViewById(R.id.border_2);
        borderLayout3 = (RelativeLayout) findViewById(R.id.border_3);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        inviteCodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inviteCodeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s and hides the keyboard once the text is exactly
                // six characters long, the length attemptInvite requires. The check runs on every
                // change, so deleting back down to six hides it again.
                if(inviteCodeField.getText().length() == 6)
                    InviteActivity.this.hideKeyboard();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptInvite(inviteCodeField.getText().toString());
            }
        });

        SetupUIKeyboard(invitesDiv);

        try {
            // The helper fragment is added only when the master account is not a child. Any
            // exception here is only logged and the screen goes on without it.
            if (!Model.getInstance().master.is_child()) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                KidModeHelperFragment mFragment = new KidModeHelperFragment();
                mFragmentTransaction.replace(R.id.drawer_layout, mFragment);
                mFragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("InviteActivity", "onStart");
        setActionBarTitle();
        applyThemeColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.msg("InviteActivity", "onResume");
        onUpdateView();
    }

    @Override
    public void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.msg("InviteActivity", "onStop ОЧИСТКА ПАМЯТИ");
    }

    @Override
    protected void onDestroy() {
        Logger.msg("InviteActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setActionBarTitle(){
        super.setActionBarTitle();
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.invite_action_title));
    }

    @Override
    public void applyThemeColors(){
        super.applyThemeColors();

        try {
            borderLayout2.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            borderLayout3.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            // The button background's current drawable must be a LayerDrawable holding a
            // GradientDrawable layer with id btn_shape. Otherwise a cast throws and the button
            // stays untinted, although the two borders above are already coloured.
            LayerDrawable buttonBackground = (LayerDrawable) inviteButton.getBackground().getCurrent();
            GradientDrawable shape = (GradientDrawable) buttonBackground.findDrawableByLayerId(R.id.btn_shape);
            shape.setColor(ThemeManager.currentTheme.primaryColor);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Проверки перед приглашением. Если все ок вызов приглашения
     * @param code
     */
    private void attemptInvite(String code) {

        try {
            // Empty input is ignored without a dialog. For example, "12345" has five characters
            // and gets the length dialog, while "123456" goes on to the connection check.
            if(code.equals(""))
                return;

            // Проверка длины кода приглашения
            if (code.length() != 6) {
                Navigator.showDialog(this, getString(R.string.invite_error_len),
                        getString(R.string.ok),
                        getString(R.string.error_title_invite),
                        null);
                return;
            }

            // Проверка интернет соединения
            if (!(Model.getInstance().IsOnline(this))) {
                Navigator.showDialog(this, getString(R.string.invite_no_internet_error),
                        getString(R.string.ok),
                        getString(R.string.error_title_invite),
                        null);
                return;
            }


            // The progress dialog opens before the task starts, and in this class it is dismissed
            // only in onInviteResult.
            showProgress(getString(R.string.family_map_place_manual_update), false);

            // Запрос приглашения по коду
            int inviteCode = Integer.parseInt(code);
            // The code is parsed to an int, so leading zeros are dropped: "012345" is sent as
            // 12345. A non-numeric six-character string makes parseInt throw, which lands in the
            // catch block.
            new InviteFamilyTask(this).execute(inviteCode);
            // The field is cleared as soon as the task starts, before any result arrives, so a
            // rejected code has to be typed again.
            inviteCodeField.setText("");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Результат приглашения
     * @param invite
     */
    @Override
    public void onInviteResult(final RInvite invite) {
        // The progress dialog is dismissed first so that it closes for every result, including
        // unhandled codes.
        dismissProgress();

        // A null result and ErrorCode 1 share one message, and ErrorCode 2 gets its own below.
        if(invite == null || invite.ErrorCode == 1){
            Navigator.showDialog(this,
                    getString(R.string.error_enter_code),
                    getString(R.string.ok),
                    getString(R.string.error_title_invite),
                    null);
            return;
        }

        if(invite.ErrorCode == 2){
            Navigator.showDialog(this,
                    getString(R.string.error_enter_code2),
                    getString(R.string.ok),
                    getString(R.string.error_title_invite),
                    null);
            return;
        }

        // Success needs both ErrorCode 0 and a non-zero FamilyId, and any other combination only
        // closes the progress dialog. The map opens only after the sync callback, and only if the
        // activity reference inherited from BaseActivity is still set.
        if(invite.ErrorCode == 0 && invite.FamilyId != 0){
            // Запуск синхронизации, потом запуск карты
            new SyncTask(this, new SyncTask.ICallbackSyncTask() {
                @Override
                public void callback() {
                    if (InviteActivity.this.activity != null)
                        Navigator.openMap(InviteActivity.this.activity, invite.FamilyId, false);
                }
            }).execute();
        }
    }
}
