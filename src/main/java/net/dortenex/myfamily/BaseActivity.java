/*
 * Serves as the shared base for the app's screens: it applies the saved theme and language, wraps
 * each screen's content in a navigation drawer, and keeps the drawer header (photo and editable
 * name) in step with the model's master user. onCreate inflates the drawer shell, and
 * setupNavigationView, which is left for a subclass to call after setContentView, moves the
 * screen's content into that shell; applyThemeColors then relies on the header views it finds.
 * While resumed, the activity is the model's update listener and holds a sound broadcast receiver,
 * and both are dropped in onPause. Results from purchases, image picking, location settings and
 * permission requests also come back here, where they update the model, send analytics events or
 * start background tasks.
 */
package net.dortenex.myfamily;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dortenex.myfamily.helpers.PermissionHelper;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.CheckSubsTask;
import net.dortenex.myfamily.model.tasks.EditUserTask;
import net.dortenex.myfamily.model.tasks.SyncTask;
import net.dortenex.myfamily.model.tasks.UploadPhotoTask;
import net.dortenex.myfamily.model.utils.CircleTransform;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.modal.AvatarPickerFragment;
import net.dortenex.myfamily.view.modal.CancelPayFragment;
import net.dortenex.myfamily.view.modal.PremiumFragment;

/**
 * Acts as the drawer's item listener, the receiver of location-settings checks started elsewhere,
 * and the model's view-refresh listener while resumed.
 */
public class BaseActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        ResultCallback<LocationSettingsResult>,
        Model.OnUpdateViewListener {

    private static final String TAG = "BaseActivity";

    /**
     * Header views of the navigation drawer; all stay null until setupNavigationView looks them up
     * in the drawer header.
     */
    protected RelativeLayout headerMenu;
    protected RelativeLayout photoContainer;
    protected TextView menuNameLabel;
    protected EditText menuNameEdit;
    protected android.widget.ImageButton editButton;
    protected android.widget.ImageButton saveButton;
    /**
     * The image currently shown in photoContainer. Each refresh builds a new one rather than
     * reusing it, and clearProfilePhoto detaches and nulls it.
     */
    protected ImageView photoView;

    protected FrameLayout drawerContainer;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected Toolbar toolbar;
    protected View mainContainer;
    /**
     * Self-reference set in onCreate and again in onResume, used as the Context inside anonymous
     * classes and UI-thread runnables.
     */
    public BaseActivity activity;
    /**
     * Options menu used by the update spinner. The local menu in onCreate is a different variable,
     * so this field is null unless something else assigns it.
     */
    protected Menu menu;
    protected SyncTask syncTask;
    protected LayoutInflater layoutInflater;
    protected PremiumFragment premiumModal;
    /**
     * Non-null only while a 30-second update window is running; resetting it to null is what lets
     * startUpdateTimer create a fresh one.
     */
    CountDownTimer refreshTimer;
    /**
     * Holds only the most recent dialog from showProgress; each call replaces the reference, so
     * dismissProgress reaches only that last one.
     */
    private ProgressDialog progressDialog;
    /**
     * Language code captured at creation; applyLanguage compares the master's saved language
     * against it to decide whether to relaunch.
     */
    protected String currentLanguage;
    public TextView premiumBadge;
    protected FirebaseAnalytics firebaseAnalytics;
    protected com.google.android.gms.analytics.Tracker tracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // All setup shares one try block, so a failure partway through leaves later fields such as
        // tracker null and only prints the stack trace.
        try {
            currentLanguage = Locale.getDefault().getLanguage();

            ThemeManager tm = ThemeManager.getInstance();
            // Selecting the theme first means ThemeManager.currentTheme, read later by
            // setupNavigationView, applyThemeColors and refreshProfileView, matches the master's
            // saved color theme.
            tm.selectTheme(Model.getInstance().master.getColor_theme());

            layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; it only becomes part of the window when setupNavigationView
            // swaps it into the decor view.
            mainContainer = layoutInflater.inflate(R.layout.main_container, null);

            drawerLayout = (DrawerLayout) mainContainer.findViewById(R.id.drawer_layout);
            drawerContainer = (FrameLayout) mainContainer.findViewById(R.id.drawer_container);
            navigationView = (NavigationView) drawerLayout.findViewById(R.id.nav_view);

            Menu menu = navigationView.getMenu();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.communicate_group);
                // Child accounts do not get the communicate group in the drawer menu.
                if (item != null && Model.getInstance().master.is_child()) {
                    item.setVisible(false);
                }

                if (!Model.getInstance().master.is_premium()) {
                    MenuItem premiumItem = menu.findItem(R.id.nav_premium);
                    if (premiumItem != null) {
                        // The badge is the premium item's action view, and it is only looked up
                        // for non-premium users, so it stays null for premium ones.
                        premiumBadge = (TextView) premiumItem.getActionView();

                        // The red "+1" appears only while GetNotifyPremium reports false;
                        // setupToolbar uses the same test to pick the notifying menu icon.
                        if (premiumBadge != null && !Model.getInstance().master.GetNotifyPremium(BaseActivity.this)) {
                            premiumBadge.setGravity(Gravity.CENTER_VERTICAL);
                            premiumBadge.setTextColor(Color.RED);
                            premiumBadge.setText("+1");
                        }
                    }
                }
            }

            // Google analytics
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            App application = (App) getApplication();
            tracker = application.getTracker();
            // Setting the user id on the tracker makes later hits carry it; the event builders
            // below read it back as custom dimension 2.
            tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            Log.d(TAG, this.getClass().getName());

            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                // Uses the runtime class name, so each subclass screen is logged separately even
                // though the code lives in this base class.
                bundle.putString("open_screen", BaseActivity.this.getClass().getName());
                firebaseAnalytics.logEvent("open_screen", bundle);
            }

            // Screen views are named with a fixed prefix plus the subclass's simple name, then
            // sent as a single screen-view hit.
            tracker.setScreenName("Экран - " + this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;

        try {
            IntentFilter intentFilter = new IntentFilter("myfamily_play_sound_base");
            // Registered here and unregistered in onPause, so the chat sound plays only while this
            // screen is in the foreground; a failed registration is logged, not thrown.
            registerReceiver(soundReceiver, intentFilter);
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }

        // Only the resumed activity receives onUpdateView; onPause clears the listener so a paused
        // screen is not refreshed.
        Model.getInstance().listenerUpdateView = this;

        // Runs on every resume, so a language changed in another screen takes effect here and may
        // trigger a relaunch.
        applyLanguage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            unregisterReceiver(soundReceiver);
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }

        Model.getInstance().listenerUpdateView = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The model is released before the timer is stopped and the sync task reference dropped;
        // super.onDestroy runs last.
        Model.getInstance().ReleaseModel(getApplicationContext());

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        syncTask = null;

        super.onDestroy();
    }

    public void restart() {
        // No-animation transitions are requested both before finish and before startActivity,
        // together with FLAG_ACTIVITY_NO_ANIMATION, so the relaunch looks like an in-place redraw.
        overridePendingTransition(0, 0);
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        finish();

        overridePendingTransition(0, 0);
        // Relaunches with the same intent, extras included; the new instance reads the
        // just-applied default locale in onCreate, so applyLanguage does not restart it again.
        startActivity(getIntent());
    }

    private BroadcastReceiver soundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Navigator.playChatSound(context);
        }
    };

    @Override
    public void onUpdateView() {
        // Both calls queue work on the UI thread in call order, so the old photo is removed before
        // the new one is added; without the clear, each update would add another ImageView to the
        // header.
        clearProfilePhoto();
        refreshProfileView();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.msg(TAG, "onLowMemory");
    }

    /**
     * Needs drawerLayout from onCreate and a view with id toolbar in the screen's own layout.
     */
    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The toggle's own indicator is turned off and replaced by a custom icon, so the click
        // listener below has to open the drawer itself.
        toggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_action_menu);

        if (!Model.getInstance().master.is_premium() && !Model.getInstance().master.GetNotifyPremium(activity))
            toolbar.setNavigationIcon(R.drawable.ic_action_menu_notify);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.START);
                }


                try {
                    // Menu clicks are reported with the tracker's client id and user id as custom
                    // dimensions 1 and 2; analytics failures are swallowed.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("0")
                            .setAction("Кнопка Меню")
                            .setCustomDimension(1, tracker.get("&cid"))
                            .setCustomDimension(2, tracker.get("&uid"))
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Title hook: screens override it to put their own title on the action bar set up by
     * setupToolbar; the base keeps the default title.
     */
    public void setActionBarTitle() {
    }

    /**
     * Has to run after setContentView, because it moves the content view that setContentView
     * placed in the decor view.
     */
    protected void setupNavigationView() {
        navigationView.setNavigationItemSelectedListener(this);

        // The first matching state wins: a checked item gets the theme's primary color, and any
        // other enabled item falls through to dark gray.
        int[][] state = new int[][] {
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_enabled}
        };

        int[] color = new int[] {
                ThemeManager.currentTheme.primaryColor,
                Color.DKGRAY
        };

        ColorStateList csl = new ColorStateList(state, color);
        navigationView.setItemTextColor(csl);
        navigationView.setItemIconTintList(csl);

        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // Child 0 of the decor view is the window content set up by setContentView.
        View contentView = decorView.getChildAt(0);

        // The content view is removed before being re-added because a view can have only one
        // parent; mainContainer then replaces it as the decor view's child.
        decorView.removeView(contentView);
        drawerContainer.addView(contentView);
        decorView.addView(mainContainer);

        View v = navigationView.getHeaderView(0);
        headerMenu = (RelativeLayout) v.findViewById(R.id.header_menu);

        photoContainer = (RelativeLayout) v.findViewById(R.id.my_photo_div);
        menuNameLabel = (TextView) v.findViewById(R.id.lbl_menu_name);
        menuNameEdit = (EditText) v.findViewById(R.id.txt_menu_name);
        editButton = (android.widget.ImageButton) v.findViewById(R.id.btn_menu_edit);
        saveButton = (android.widget.ImageButton) v.findViewById(R.id.btn_menu_save);

        menuNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNameEdit();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNameEdit();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display mode is restored before the input is checked, so an empty entry still
                // closes the editor and keeps the old name.
                menuNameLabel.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                menuNameEdit.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);

                if (menuNameEdit.getText().toString().trim().length() == 0) return;

                // Trimmed and capitalised, then cut to 30 characters; a 35-character entry keeps
                // only its first 30.
                String userName = Utils.CapitalizeString(menuNameEdit.getText().toString().trim());

                if (userName.length() > 30) {
                    userName = userName.substring(0, 30);
                }

                menuNameLabel.setText(userName);
                // The model is updated and saved locally first, then EditUserTask is started,
                // presumably to send the change on; the label already shows the new name.
                Model.getInstance().master.setName(userName);
                Model.getInstance().UpdateMasterData(getApplicationContext());
                new EditUserTask().execute();
                hideKeyboard();
            }
        });

        photoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    closeDrawer();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    AvatarPickerFragment avatarFragment = new AvatarPickerFragment();
                    // Replaces whatever fragment sits in drawer_layout, tagged "ModalAvatar"; the
                    // drawer is closed first so the picker is not hidden behind it.
                    transaction.replace(R.id.drawer_layout, avatarFragment, "ModalAvatar");
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Fills the header once at setup; later refreshes come through onUpdateView.
        clearProfilePhoto();
        refreshProfileView();
    }

    /**
     * Swaps the name label and edit button for the text field and save button; the save handler
     * swaps them back.
     */
    private void startNameEdit() {
        menuNameLabel.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);

        menuNameEdit.setVisibility(View.VISIBLE);
        // Only the keyboard's action key changes; no editor-action listener is set here, so saving
        // still goes through the save button.
        menuNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        menuNameEdit.requestFocus();
    }

    /**
     * Runs on the UI thread because onUpdateView may be called from other threads; the field is
     * nulled so the next refresh starts with no photo view.
     */
    void clearProfilePhoto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (photoContainer != null) {
                    photoContainer.removeView(photoView);
                }
                photoView = null;
            }
        });
    }

    void refreshProfileView() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new ImageView is built on every refresh and centred in the container
                        // at full size with centre-crop scaling.
                        photoView = new ImageView(activity);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        photoView.setLayoutParams(lp);
                        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Используем загруженную или локальную фото
                        if (Model.getInstance().master.getImageUrl().trim().equals("")) {
                            // With no uploaded image, a bundled drawable is chosen by index;
                            // picIndex 3, for example, looks up the resource "drawable/default_3".
                            int picId = getResources().getIdentifier("drawable/default_" + Model.getInstance().master.getPicIndex(), "drawable", getPackageName());

                            // Only index 0 is tinted with the theme's primary color; the other
                            // bundled pictures are shown as they are.
                            if (Model.getInstance().master.getPicIndex() == 0) {
                                Drawable drawable = getResources().getDrawable(picId);

                                drawable.setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.SRC_IN);
                                photoView.setImageDrawable(drawable);
                            } else {
                                photoView.setImageResource(picId);
                            }
                        } else {
                            // Uploaded photos are fetched into an 80 dp square, centre-cropped,
                            // clipped to a circle, with a progress drawable shown while loading.
                            int imagePx = Utils.GetPxFromDp(activity, 80);

                            Picasso.with(activity)
                                    .load(Model.getInstance().master.getImageUrl())
                                    .resize(imagePx, imagePx)
                                    .centerCrop()
                                    .transform(new CircleTransform())
                                    .placeholder(R.drawable.progress)
                                    .into(photoView);
                        }

                        photoContainer.addView(photoView);

                        // An empty or null name shows a hint in the label and leaves the edit
                        // field's text unchanged.
                        if (Model.getInstance().master.getName() != null && !Model.getInstance().master.getName().equals("")) {
                            menuNameLabel.setText(Model.getInstance().master.getName());
                            menuNameEdit.setText(Model.getInstance().master.getName());
                        } else {
                            menuNameLabel.setText(getString(R.string.hint_enter_name));
                        }
                    } catch (Exception e) {
                        Logger.msg(TAG, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Safe to call before the drawer shell exists; it does nothing while drawerLayout is null.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Navigator.openMain(this);
        } else if (id == R.id.nav_premium) {
            Navigator.openPremium(this, false);
        } else if (id == R.id.nav_invite) {
            Navigator.openInvite(this);
        } else if (id == R.id.nav_settings) {
            Navigator.openSettings(this);
        } else if (id == R.id.nav_help) {
            // Help and review also send an analytics event; the other items only navigate.
            Navigator.openHelp(this);

            try {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("0")
                        .setAction("Кнопка Помощь")
                        .setCustomDimension(1, tracker.get("&cid"))
                        .setCustomDimension(2, tracker.get("&uid"))
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_review) {
            Navigator.showRatingDialog(this);


            try {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("0")
                        .setAction("Кнопка Оценка")
                        .setCustomDimension(1, tracker.get("&cid"))
                        .setCustomDimension(2, tracker.get("&uid"))
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_ask) {
            Navigator.sendFeedbackEmail(this);
        }

        // Every branch, including unknown item ids, ends by closing the drawer.
        closeDrawer();

        // Returning true marks the tapped item as the selected one in the NavigationView.
        return true;
    }

    /**
     * headerMenu is not null-checked, so this must run after setupNavigationView; the toolbar is
     * optional.
     */
    protected void applyThemeColors() {
        setStatusBarColor(ThemeManager.currentTheme.darkColor);

        if (toolbar != null) {
            toolbar.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
        }

        headerMenu.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
    }

    protected void startUpdateTimer() {
        // The spinner starts on every call, but an already running timer is neither restarted nor
        // extended, so the window still ends 30 seconds after the first call.
        startUpdateSpinner();

        if (refreshTimer == null) {
            // 30,000 ms total with 10,000 ms ticks; the ticks do nothing, so only onFinish
            // matters.
            refreshTimer = new CountDownTimer(30000, 10000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // When the window ends, it closes any progress dialog and the spinner, then
                    // nulls the timer so the next startUpdateTimer creates a new one.
                    dismissProgress();
                    stopUpdateSpinner();
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }.start();
        }
    }

    protected void startUpdateSpinner() {
        // Does nothing while the menu field is null or lacks an update item.
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_update);
            attachUpdateSpinner(menuItem);
        }
    }

    protected void stopUpdateSpinner() {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_update);
            detachUpdateSpinner(menuItem);
        }
    }

    /**
     * Replaces the item's icon with an inflated layout whose image rotates; a null item or a
     * missing view ends in the catch and is only logged.
     */
    protected void attachUpdateSpinner(MenuItem item) {
        try {
            layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                RelativeLayout actionBarButton = (RelativeLayout) layoutInflater.inflate(R.layout.action_bar_item_update, null);
                ImageView iv = (ImageView) actionBarButton.findViewById(R.id.action_bar_icon_update);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
                // Infinite repeat keeps the icon spinning until detachUpdateSpinner clears the
                // animation.
                anim.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(anim);

                item.setActionView(actionBarButton);
            }

        } catch (Exception e) {
            Logger.msg(TAG, "Ошибка запуска анимации");
        }
    }

    protected void detachUpdateSpinner(MenuItem item) {
        if (item != null && item.getActionView() != null) {
            ImageView iv = (ImageView) item.getActionView().findViewById(R.id.action_bar_icon_update);

            if (iv != null) {
                iv.clearAnimation();
            }

            // Clearing the action view brings back the item's normal icon.
            item.setActionView(null);
        }
    }

    protected void setStatusBarColor(int color) {
        // Status-bar coloring needs API 21; below that the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The translucent flag is cleared and system-bar background drawing enabled because
            // setStatusBarColor only takes effect with that flag combination.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public void showProgress(String message, boolean isCancelable) {
        try {
            // A new indeterminate spinner dialog is created on each call rather than reusing the
            // previous one.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                // Both hide and cancel are called; the reference is kept, so later calls act on
                // the same dialog again.
                progressDialog.hide();
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard() {
        // Nothing happens when no view has focus, since the window token comes from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    /**
     * Walks the view tree recursively so that touching anything other than a text field hides the
     * keyboard.
     */
    public void SetupUIKeyboard(View view) {
        // Text fields are skipped so tapping one keeps the keyboard open; view groups themselves
        // still get the listener.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returning false leaves the touch unconsumed, so the view still handles the
                    // tap as usual.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                SetupUIKeyboard(innerView);
            }
        }
    }

    public void showInfoToast(String message) {
        try {
            layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                View view = layoutInflater.inflate(R.layout.info, null);

                // Expects the layout's background to be a layer list with a gradient layer of id
                // btn_shape; any other shape fails the casts and the toast is skipped.
                LayerDrawable layerDrawble = (LayerDrawable) view.getBackground().getCurrent();
                GradientDrawable backgroundShape = (GradientDrawable) layerDrawble.findDrawableByLayerId(R.id.btn_shape);
                backgroundShape.setColor(Color.DKGRAY);

                TextView textView = (TextView) view.findViewById(R.id.txt_info);
                textView.setText(message);

                // The application context is used for the toast; it is shown long, at the bottom,
                // with the inflated view.
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        final int statusCode = status.getStatusCode();
        // Only RESOLUTION_REQUIRED leads to any action; success and all other status codes are
        // ignored.
        switch (statusCode) {
            case LocationSettingsStatusCodes.SUCCESS:
                // Location settings are already satisfied
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Геолокация отключена. Пытаемся включить.
                try {
                    // Вызываем диалог на включение геолокации
                    status.startResolutionForResult(this, 0);
                } catch (IntentSender.SendIntentException th) {
                    Log.d(TAG, th.getMessage());
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Invoked when purchase process is completed
        if (requestCode == 888) {
            // RESPONSE_CODE defaults to -1 when absent, which falls into the failure branch below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            if (responseCode == 0) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                String orderId = data.getStringExtra("orderId");
                String productId = data.getStringExtra("productId");

                Logger.msg(TAG, "Платеж получен");

                // Premium is granted only when the signature extra is non-empty; the check task
                // then gets the raw purchase data and signature.
                if (!dataSignature.equals("")) {
                    // The premium flag is set and saved locally before CheckSubsTask runs.
                    Model.getInstance().master.setIs_premium(true);
                    Model.getInstance().UpdateMasterData(this);



                    // Передаем информацию о покупке в Google
                    try {
                        if (firebaseAnalytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("buy_from_modal", "Покупка с модалки");
                            firebaseAnalytics.logEvent("buy_from_modal", bundle);
                        }


                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Покупка")
                                .setAction("Покупка Оффер")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());


                        // An ecommerce purchase hit is sent only when the product id extra is
                        // present.
                        if (productId != null) {
                            com.google.android.gms.analytics.ecommerce.Product products = new com.google.android.gms.analytics.ecommerce.Product()
                                    .setId(productId)
                                    .setName("Premium 1 year");

                            com.google.android.gms.analytics.ecommerce.ProductAction action = new com.google.android.gms.analytics.ecommerce.ProductAction("purchase")
                                    .setTransactionId(UUID.randomUUID().toString())
                                    .setTransactionAffiliation("Premium 1 year");

                            HitBuilders.ScreenViewBuilder transaction = new HitBuilders.ScreenViewBuilder()
                                    .addProduct(products)
                                    .setProductAction(action);

                            if (tracker != null) {
                                tracker.setScreenName("Premium Modal");
                                tracker.send(transaction.build());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    new CheckSubsTask(purchaseData, dataSignature).execute();
                }
            } else {
                Logger.msg(TAG, "Ошибка платежа");

                // The response code is appended to the event action, so a response code of 1
                // reports the failure text followed by "1".
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("0")
                        .setAction("Ошибка платежа" + responseCode)
                        .setCustomDimension(1, tracker.get("&cid"))
                        .setCustomDimension(2, tracker.get("&uid"))
                        .build());

                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    CancelPayFragment cancelFragment = new CancelPayFragment();
                    // A cancellation fragment replaces whatever is in drawer_layout, the same
                    // container the premium offer uses.
                    transaction.replace(R.id.drawer_layout, cancelFragment);
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs after both success and failure, so the start count rises and an open premium
            // modal is closed either way.
            incrementStartCount();
        }

        // Select Image Picker return data
        if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                Uri uri = data.getData();
                String filePath = null;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The MediaStore DATA column is queried to find a file path for the picked URI.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                // With no cursor, filePath stays null and the upload still starts with the URI
                // alone.
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }

                // The drawer is closed once the upload task is started; failures here are only
                // printed.
                new UploadPhotoTask(this, uri, filePath).execute();

                closeDrawer();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // super runs for every request code, so fragments still receive their own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    Обработчик результатов запроса а разрешение
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands results of fragments' own requests to those fragments
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any attached AvatarPickerFragment stops the app-wide handler from seeing this result.
        List<Fragment> fragmentList = this.getSupportFragmentManager().getFragments();

        if (fragmentList != null) {
            for ( Fragment fragment : fragmentList ) {
                if (fragment instanceof AvatarPickerFragment)  {
                    // Если модальное окно шторки - ничего не делаем
                    return;
                }
            }
        }
        // All other results go to PermissionHelper along with this activity.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Applies the master's saved language to the default locale and this activity's resources, and
     * relaunches when it differs from the language captured in onCreate.
     */
    protected void applyLanguage() {
        try {
            Locale newLocale = new Locale( Model.getInstance().master.getLanguage() );

            Locale.setDefault(newLocale);
            Configuration config = new Configuration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // setLocale is used on API 17 and up; older versions set the public locale field
                // directly.
                config.setLocale(newLocale);
            } else {
                config.locale = newLocale;
            }

            getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

            // For example, a screen created under "en" with a saved language of "ru" restarts
            // once; the new instance starts with "ru" as its default and does not restart again.
            if (!Model.getInstance().master.getLanguage().equals(currentLanguage)) {
                restart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
       Отображаем покупку премиума в окне на втором запуске и через каждые 5 запусков.
    */
    protected void showPremiumModal() {
        try {
            // Counts 2, 5, 10 and 15 pass the start-count test while 3, 4 and 6 do not; premium
            // users and an already-set tryPremium flag are skipped.
            if ((Model.getInstance().master.getCount_started(this) == 2 || Model.getInstance().master.getCount_started(this) % 5 == 0) &&
                    !Model.getInstance().master.is_premium() && !Model.getInstance().tryPremium) {
                // Setting tryPremium on the shared model keeps the offer from showing again for as
                // long as that model instance lives.
                Model.getInstance().tryPremium = true;

                // Показываем окно, предлагая оформить пробную подписку
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    premiumModal = new PremiumFragment();
                    // The modal replaces whatever is in drawer_layout under the tag
                    // "modalPremium"; the reference is kept so incrementStartCount can close it.
                    transaction.replace(R.id.drawer_layout, premiumModal, "modalPremium");
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }

    protected void incrementStartCount() {
        try {
            // Увеличиваем счетчик запусков и закрываем окно премиума(если оно открыто)
            Model.getInstance().master.setCount_started(this, Model.getInstance().master.getCount_started(this) + 1);

            if (premiumModal != null) {
                // Once a premium modal has been created, this removes whichever fragment currently
                // sits in drawer_layout, not specifically premiumModal.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
                if (currentFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(currentFragment)
                            .commit();
                }
            }
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }
}
