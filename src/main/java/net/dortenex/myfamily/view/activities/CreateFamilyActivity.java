package net.dortenex.myfamily.view.activities;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.BackgroundUtils;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;

/**
 * Screen for naming a new family and picking its icon. A background task creates the family, and
 * the map opens for it on success.
 */
public class CreateFamilyActivity extends BaseActivity implements CreateFamilyTask.ICallbackCreateFamilyTask
{
    // flag indicating whether we are currently attempting to create a new family
    boolean creating;
    // ui element for row containing family name
    ScrollView scrollView;
    TextView step2Label;
    TextView step1Label;
    TextView help1Text;
    TextView help2Text;
    EditText familyNameInput;
    LinearLayout cancelButton;
    LinearLayout createButton;

    // lines colored with the theme
    RelativeLayout line1;
    RelativeLayout line2;

    // ui element for row containing family icons to choose
    LinearLayout iconsContainer;
    RelativeLayout[] iconButtons;
    ImageView[] iconImages;
    int selectedIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_family);
        setupNavigationView();
        scrollView = (ScrollView) findViewById(R.id.family_create_scroll_view);
        step1Label = (TextView) findViewById(R.id.lbl_step1);
        step2Label = (TextView) findViewById(R.id.lbl_step2);
        help1Text = (TextView) findViewById(R.id.family_create_help1);
        help2Text = (TextView) findViewById(R.id.family_create_help2);
        familyNameInput = (EditText) findViewById(R.id.txt_family_name);
        line1 = (RelativeLayout) findViewById(R.id.family_create_line1);
        line2 = (RelativeLayout) findViewById(R.id.family_create_line2);
        cancelButton = (LinearLayout) findViewById(R.id.btn_cancel);
        createButton = (LinearLayout) findViewById(R.id.btn_create);
        iconsContainer = (LinearLayout) findViewById(R.id.linearimagesdiv);
        // set focus to the name family
        familyNameInput.requestFocus();
        creating = false;

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Navigator.openMain(activity);
            }
        });

        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // do not create multiple familys
                if (creating)
                {
                    return;
                }
                // The flag is set before the task starts and cleared in onResultCreateFamily, or
                // at once when offline, so repeated taps do not start several creations.
                creating = true;
                createFamily(
                        familyNameInput.getText().toString().trim(),
                        selectedIcon
                );
            }
        });

        SetupUIKeyboard(scrollView);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.msg("CreateFamily", "onStart");
        // setup toolbar
        setupToolbar();
        applyThemeColors();
        // Builds the icon row the first time the screen starts, after the theme colors are set.
        if (iconButtons == null)
        {
            buildIconButtons();
        }
        // dismiss the possible already visible progress dialog
        dismissProgress();
    }

    @Override
    public void onUpdateView()
    {
        super.onUpdateView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.msg("CreateFamily", "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.msg("CreateFamily", "onStop " + "ОЧИСТКА ПАМЯТИ");
    }

    @Override
    protected void onDestroy()
    {
        Logger.msg("CreateFamily", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setupToolbar()
    {
        super.setupToolbar();
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("Создание семьи");
        }
    }

    @Override
    public void applyThemeColors()
    {
        super.applyThemeColors();
        line1.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
        line2.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
        // update color of button create
        LayerDrawable drawable = (LayerDrawable) createButton.getBackground().getCurrent();
        GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.btn_shape);
        shape.setColor(ThemeManager.currentTheme.primaryColor);
    }

    private void buildIconButtons()
    {
        try
        {
            // 40 dp size of a family icon
            int iconPxSize = Utils.GetPxFromDp(CreateFamilyActivity.this, 40);
            // size of the selected family icon
            final double selectedSize = iconPxSize + (iconPxSize * 0.3);
            // all of possible icons
            int iconsCount = 35;
            // The arrays have room for 40 buttons, but only the first 35 slots are filled and the
            // rest stay null.
            iconButtons = new RelativeLayout[40];
            iconImages = new ImageView[40];

            // A byte index is enough here, since it counts only up to 35.
            for (byte i = 0; i < iconsCount; i++)
            {
                // initialize an icon button
                iconButtons[i] = new RelativeLayout(this);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconPxSize, iconPxSize);
                // sets the width of the button at the right size
                // sets the margins of the button
                params.weight = 1.0f;
                params.setMargins(10, 0, 10, 0);
                iconButtons[i].setLayoutParams(params);

                try
                {
                    iconButtons[i].setFocusable(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // apply the background to the button
                        iconButtons[i].setBackground(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.btn_square));
                        // set the color of the theme
                        LayerDrawable drawable = (LayerDrawable) iconButtons[i].getBackground().getCurrent();
                        GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.btn_shape);
                        shape.setColor(ThemeManager.currentTheme.primaryColor);
                    }
                    else
                    {
                        // apply the background to the button
                        GradientDrawable gradient = new GradientDrawable();
                        gradient.setCornerRadius(4f);
                        gradient.setColor(ThemeManager.currentTheme.primaryColor);
                        BackgroundUtils.setBackground(iconButtons[i], gradient);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                iconButtons[i].setGravity(RelativeLayout.CENTER_HORIZONTAL);
                final RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsImg.addRule(RelativeLayout.CENTER_IN_PARENT);
                iconImages[i] = new ImageView(this);
                // Icons are found by the names icon_0 to icon_34. The loop index is also the icon
                // number passed to the create task.
                int imgIdentifier = getResources().
                        getIdentifier("drawable/icon_" + i, "drawable", getPackageName());
                iconImages[i].setImageResource(imgIdentifier);
                iconImages[i].setLayoutParams(paramsImg);
                iconButtons[i].addView(iconImages[i]);

                // The first icon starts out selected and enlarged.
                if (i == 0)
                {
                    // style if is selected
                    final LinearLayout.LayoutParams params2 =
                            new LinearLayout.LayoutParams((int) selectedSize, (int) selectedSize);
                    // sets the width of the button at the right size
                    // sets the margins of the button
                    params2.weight = 1.0f;
                    params2.setMargins(10, 0, 10, 0);
                    iconButtons[i].setLayoutParams(params2);

                    selectedIcon = 0;
                }
                iconsContainer.addView(iconButtons[i]);
                iconButtons[i].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // set the normal style for the old button
                        iconButtons[selectedIcon].setLayoutParams(params);
                        // set the clicked button as the current button
                        RelativeLayout clickedIcon = (RelativeLayout) view;
                        // The clicked button is found by identity. The null slots never match.
                        for (byte i = 0; i < iconButtons.length; i++)
                        {
                            if (iconButtons[i] == clickedIcon)
                            {
                                selectedIcon = i;
                            }
                        }
                        // set the style for the new button
                        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                (int) selectedSize, (int) selectedSize);
                        // sets the width of the button at the right size
                        // sets the margins of the button
                        params2.weight = 1.0f;
                        params2.setMargins(10, 0, 10, 0);
                        clickedIcon.setLayoutParams(params2);
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * create the family after clicking button in newFamily activity
     */
    public void createFamily(String familyName, int familyIcon)
    {
        boolean isOnline = Model.getInstance().IsOnline(this);
        if (!isOnline)
        {
            Navigator.showDialog(this,
                    getString(R.string.internet_error_web_page),
                    getString(R.string.ok), getString(R.string.error), null);
            creating = false;
            return;
        }

        // An empty name becomes the default name. A name longer than 20 characters is cut to its
        // first 20, so a 25-character name keeps 20. The result is then capitalized.
        if (familyName.equals(""))
        {
            familyName = getString(R.string.family_create_default_name_family);
        }
        if (familyName.length() > 20)
        {
            familyName = familyName.substring(0, 20);
        }

        //converts the first characters in uppercase;
        familyName = Utils.CapitalizeString(familyName);

        // show the progress
        showProgress(getString(R.string.family_map_place_manual_update), false);

        // start the task to create the family with the settings
        new CreateFamilyTask(CreateFamilyActivity.this, familyName, familyIcon, this)
                .execute();
    }

    @Override
    public void onResultCreateFamily(long familyId)
    {
        // Cleared whatever the outcome, so the user can try again after an error.
        creating = false;
        // dismiss the progress
        dismissProgress();
        // Only a positive id counts as success. Any other value shows the error dialog.
        if (familyId > 0)
        {
            // go to the map
            Navigator.openMap(this, familyId, true);
        }
        else
        {
            Navigator.showDialog(this,
                    this.getString(R.string.modal_call_error_msg_r),
                    this.getString(R.string.ok),
                    this.getString(R.string.error),
                    null
            );
        }
    }
}
