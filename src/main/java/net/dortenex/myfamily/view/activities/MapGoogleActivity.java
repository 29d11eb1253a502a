/*
 * Drives the map screen for one family. It loads the family from the "familyId" intent extra and
 * waits for the map in onMapReady. It then rebuilds the markers for members, member groups and
 * places through refreshMapItems whenever a device location arrives, the view refreshes or a
 * permission is granted. A sliding bottom panel shows the selected member (activeUser), with call,
 * camera, route, history and exclude actions that depend on the premium and child-mode flags of
 * Model's master. Two other modes reuse the same map: a route from the master to the selected
 * member, which is replayed after each redraw while routeBuilt is set, and a one-day track, during
 * which trackingMode blocks redraws and a seek bar steps through the filtered positions. onResume
 * starts location updates and a 30-second sync timer, and onPause stops both.
 */
package net.dortenex.myfamily.view.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Step;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.AdviceHelper;
import net.dortenex.myfamily.helpers.BackgroundUtils;
import net.dortenex.myfamily.helpers.PermissionHelper;
import net.dortenex.myfamily.helpers.location.LocationCallback;
import net.dortenex.myfamily.helpers.location.LocationClientProvider;
import net.dortenex.myfamily.helpers.location.config.accuracy.LocationAccuracy;
import net.dortenex.myfamily.helpers.location.provider.request.LocationRequestBuilder;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.BuildDirectionTask;
import net.dortenex.myfamily.model.tasks.GeoCodeTask;
import net.dortenex.myfamily.model.tasks.LoadTrackingTask;
import net.dortenex.myfamily.model.tasks.SyncLocationTask;
import net.dortenex.myfamily.model.tasks.SyncTask;
import net.dortenex.myfamily.model.tasks.UserDenyTask;
import net.dortenex.myfamily.model.utils.CircleTransform;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.modal.DatePickerFragment;
import net.dortenex.myfamily.view.modal.EditPlaceFragment;
import net.dortenex.myfamily.view.modal.InviteHelperFragment;
import net.dortenex.myfamily.view.modal.PlaceCreateFragment;
import net.dortenex.myfamily.view.modal.PremiumFragment;
import net.dortenex.myfamily.view.other.markers.ClusterMarker;
import net.dortenex.myfamily.view.other.markers.GoogleCluster;
import net.dortenex.myfamily.view.other.markers.GooglePlaceMarker;
import net.dortenex.myfamily.view.other.markers.GoogleUserMarker;
import net.dortenex.myfamily.view.other.markers.IconFactory;
import net.dortenex.myfamily.view.other.markers.TrackClusterer;
import net.dortenex.myfamily.view.other.markers.TrackInfoWindowAdapter;
import net.dortenex.myfamily.view.other.markers.UserCluster;
import net.dortenex.myfamily.view.other.markers.UserGrouper;
import net.dortenex.myfamily.view.other.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public class MapGoogleActivity extends BaseActivity implements OnMapReadyCallback, LocationCallback, PlaceCreateFragment.PlaceAddedListener {
    /**
     * The family this screen shows, set once in onCreate from the "familyId" extra. The activity
     * finishes when Model has no such family, so the handlers assume it is non-null.
     */
    public Family family;
    //-------------Toolbar----------------
    Timer syncTimer;
    //-------------USERS SCREEN----------------
    HorizontalScrollView usersScroll;
    /**
     * Horizontal strip of member views. showUsers fills it and clearUsers empties it in onPause.
     */
    LinearLayout usersList;
    /**
     * Member currently shown in the bottom panel. It is null until a marker is tapped or state is
     * restored. Every panel button and switch reads this field at click time, so an action applies
     * to whoever is selected now, not to whoever was selected when the listener was bound.
     */
    public AbstractUser activeUser;
    /**
     * Themed contexts built in initUserPanel from the theme's styleResId. setupNotifySwitches
     * creates new SwitchCompat instances in them every time a member is shown.
     */
    ContextThemeWrapper alarmSwitchContext;
    SwitchCompat alarmSwitch;
    ContextThemeWrapper locationSwitchContext;
    SwitchCompat locationSwitch;
    LinearLayout userSettingsDiv;
    RelativeLayout alarmNotifyDiv, locationNotifyDiv;
    //-------------GENERAL----------------
    LocationRequestBuilder locationChangeListener;
    //-------------MAP----------------
    public GoogleMap googleMap;
    /**
     * Раскладка с индикацией загрузки
     **/
    public RelativeLayout loaderLayout;
    /**
     * Shown together with loaderLayout from onCreate until cameraMoveListener first runs and hides
     * both.
     */
    public TextView loaderText;
    /**
     * Раскладка с кнопками Алярма и зума
     **/
    RelativeLayout myLocationButton, zoomInButton, zoomOutButton, inviteButton, alarmButton;
    /**
     * Background shape of the alarm button. applyThemeColors sets it to a fixed red, while the
     * invite button takes the theme's primary colour.
     */
    GradientDrawable alarmButtonShape;
    /**
     * Раскладка семейного трекера
     **/
    RelativeLayout familyTrackerDiv;
    /**
     * Последняя полученная позиция устройства
     **/
    public Position myPosition;
    /**
     * Раскладка шторки внижней части карты
     **/
    SlidingUpPanelLayout slidingPanel;
    /**
     * Bottom-panel views, bound in initUserPanel during onStart. If a lookup or cast there throws,
     * the remaining fields stay null and the catch blocks in showUserInfo swallow the failures
     * that follow.
     */
    private TextView userNameText;
    private RelativeLayout userBorder;
    private RelativeLayout userBorder2;
    private RelativeLayout userRouteButton;
    private RelativeLayout userHistoryButton;
    private RelativeLayout userCallButton;
    private RelativeLayout userCameraButton;
    private RelativeLayout userExcludeButton;
    private LinearLayout userBlockButton;
    private TextView userLocationText;
    private TextView userAccuracyText;
    private TextView userAddressText;
    private TextView userBatteryText;
    private RelativeLayout userPhotoDiv;
    private ImageView userPhotoImage;
    private ImageView userBackgroundImage;
    private LinearLayout userAssistantBlock;
    private TextView userAssistantAdvice;
    /**
     * Wrappers around the panel's action buttons. The setup methods switch their visibility, and
     * for calls it is callDiv, not userCallButton, that receives the click.
     */
    private LinearLayout historyDiv, cameraDiv, routeDiv, excludeDiv, callDiv;
    //-------------Реклама----------------
    private AdView adView;
    /**
     * Закрыть семейный трекинг
     **/
    RelativeLayout closeTrackModeButton;
    /**
     * Container of the track seek bar, visible only while a loaded track is shown.
     */
    RelativeLayout trackingSlider;
    /**
     * Created in code in onCreate. Its progress is an index into trackingPositions, and every
     * progress change runs showTrackingPosition, whether it comes from dragging, the arrow buttons
     * or a tapped track marker.
     */
    SeekBar trackingSeekBar;
    RelativeLayout trackingSliderDiv;
    /**
     * Step buttons beside the seek bar, tinted with the primary colour in onCreate.
     */
    ImageView arrowLeftImage, arrowRightImage;
    /**
     * Маршрут
     **/
    LinearLayout routeBlock, routeBuildDiv;
    /**
     * Filled from the first leg of a route. In track mode routeAddressText is reused for a summary
     * of the loaded day.
     */
    TextView routeAddressText, routeAddressLabel, routeDistanceText, routeTimeText;
    /**
     * Маршрут в основном слое
     **/
    Direction currentDirection;
    /**
     * routeBuilt makes refreshMapItems replay currentDirection after every redraw. trackingMode
     * makes refreshMapItems return early, so location updates and timer syncs cannot wipe a
     * displayed track. closeTrackModeButton clears both flags, and a null route clears
     * routeBuilt.
     */
    boolean routeBuilt = false, trackingMode = false;
    /**
     * Top-level clusters of the loaded track. findTrackingMarker searches them for the cluster
     * that holds a given position. clearMapObjects does not empty this list.
     */
    ArrayList<GoogleCluster> trackingMarkers = new ArrayList<GoogleCluster>();
    /**
     * Filtered track positions in the order TrackClusterer.filterReliable returned them. The seek
     * bar covers indexes 0 to size minus one.
     */
    ArrayList<Position> trackingPositions = new ArrayList<Position>();
    /**
     * Last index chosen on the seek bar. The arrow buttons step from it and never go below 0 or
     * reach the list size.
     */
    int trackingIndex;
    /**
     * Rebuilt on every showTrackingPosition call and set to null by clearMapObjects.
     */
    PolylineOptions trackingPolyline = new PolylineOptions();
    /**
     * Lines added for the track path. They are kept so the next showTrackingPosition or
     * clearMapObjects call can remove them.
     */
    ArrayList<Polyline> trackingPolylines = new ArrayList<Polyline>();
    //-------------Тулбар----------------
    TextView chatBadge;
    /**
     * Toggled in onCreateOptionsMenu according to the member count, family authorship and child
     * mode.
     */
    MenuItem deleteFamilyItem, exitFamilyItem;

    ////////////////////////////////////////////////////СИСТЕМНЫЕ МЕТОДЫ
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Catching OutOfMemoryError as well as Exception means a failed inflation ends in finish()
        // instead of a crash.
        try {
            setContentView(R.layout.activity_map_google);
        } catch (OutOfMemoryError | Exception er) {
            /*В слабом девайсе нет возможности показать карту, потому как не хватает
            оперативки или версии АПИ*/
            finish();
            return;
        }

        setupToolbar();
        setupNavigationView();

        // A missing extra gives 0. If Model has no family for the id, the activity finishes and
        // returns before any views are bound.
        long id = this.getIntent().getLongExtra("familyId", 0);
        family = Model.getInstance().GetFamilyById(id);
        if (family == null) {
            finish();
            return;
        }

        try {
            // The "helper" extra asks for an InviteHelperFragment over drawer_layout. Any failure
            // is only logged, so the map still opens.
            boolean helper = this.getIntent().getBooleanExtra("helper", false);
            if (helper) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.drawer_layout, new InviteHelperFragment());
                trans.commit();
            }
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", "Ошибка helpera");
        }

        //Раскладки
        loaderLayout = (RelativeLayout) findViewById(R.id.loader_map);
        loaderText = (TextView) findViewById(R.id.loader_map_txt);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        myLocationButton = (RelativeLayout) findViewById(R.id.btn_my_location);
        zoomInButton = (RelativeLayout) findViewById(R.id.btn_zoom_in);
        zoomOutButton = (RelativeLayout) findViewById(R.id.btn_zoom_out);
        inviteButton = (RelativeLayout) findViewById(R.id.btn_invite_user);
        alarmButton = (RelativeLayout) findViewById(R.id.btn_family_alarm);
        // Opens the alarm screen for this family first, then reports an SOS-button event. The
        // analytics call is wrapped, so a tracker failure cannot undo the navigation that already
        // happened.
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null && family != null) {
                    Navigator.openAlarm(activity, family.getFamilyID());
                }

                //логи
                try {
                    if (tracker != null) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Кнопка SOS")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        });
        usersScroll = (HorizontalScrollView) findViewById(R.id.h_scroll_users);
        usersList = (LinearLayout) findViewById(R.id.users_div_list);
        // The loader starts visible and semi-transparent. cameraMoveListener hides it once the camera
        // moves.
        loaderLayout.setAlpha(0.8f);
        loaderLayout.setVisibility(View.VISIBLE);
        loaderText.setVisibility(View.VISIBLE);
        familyTrackerDiv = (RelativeLayout) findViewById(R.id.family_tracker_div);
        closeTrackModeButton = (RelativeLayout) findViewById(R.id.btn_close_track_mode);
        trackingSlider = (RelativeLayout) findViewById(R.id.tracking_slider);
        trackingSliderDiv = (RelativeLayout) findViewById(R.id.tracking_slider_div);
        arrowLeftImage = (ImageView) findViewById(R.id.ArrowLeftImg);
        arrowRightImage = (ImageView) findViewById(R.id.ArrowRightImg);
        routeBuildDiv = (LinearLayout) findViewById(R.id.div_route_build);
        routeBlock = (LinearLayout) findViewById(R.id.route_block);
        routeAddressText = (TextView) findViewById(R.id.route_address_text);
        routeAddressLabel = (TextView) findViewById(R.id.route_address_lbl);
        routeDistanceText = (TextView) findViewById(R.id.route_distance_text);
        routeTimeText = (TextView) findViewById(R.id.route_time_text);

        // The seek bar is built in code, sized to fill its container, and added to
        // trackingSliderDiv below.
        trackingSeekBar = new SeekBar(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        trackingSeekBar.setLayoutParams(params);
        trackingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean frombutton) {
                try {
                    trackingIndex = pos; showTrackingPosition(trackingIndex);
                }
                catch(Exception er) { er.printStackTrace(); }
            }
        });
        trackingSliderDiv.addView(trackingSeekBar);

        arrowLeftImage.setColorFilter(ThemeManager.currentTheme.primaryColor);
        arrowLeftImage.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Example: at index 0, next is -1, so nothing happens. At index 5 the bar moves to
                // 4 and the progress handler draws position 4.
                int next = trackingIndex-1;

                if (next >= 0)
                {
                    trackingSeekBar.setProgress(next);
                }
            }
        });

        arrowRightImage.setColorFilter(ThemeManager.currentTheme.primaryColor);
        arrowRightImage.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The bound is trackingPositions.size(). With 10 positions, 9 is the last index,
                // so a tap while at 9 is ignored.
                int next = trackingIndex+1;

                if (next < trackingPositions.size())
                {
                    trackingSeekBar.setProgress(next);
                }
            }
        });

        // This activity, an OnMapReadyCallback, is handed to the map fragment. googleMap stays
        // null until onMapReady runs, which is why every map helper checks for null first.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        mapFragment.getMapAsync(this);

        // The same builder is passed to LocationClientProvider in onResume and stopped in onPause.
        locationChangeListener = new LocationRequestBuilder();

        //Если не разрешено определение позиции, запрашиваем разрешение
        if(!PermissionHelper.getInstance().hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            // Only starts the request. The answer arrives in onRequestPermissionsResult, which
            // redraws the map when the permission is granted.
            PermissionHelper.getInstance().requestLocationPermission(this);
        }

        try {
            // now is in seconds, so GetTimeAdDisable is compared as seconds since the epoch. A
            // banner is added only when that time has already passed and the master is not
            // premium; a stored time one hour ahead of now hides ads for that hour.
            long now = System.currentTimeMillis()/1000;
            if (Model.getInstance().master.GetTimeAdDisable(activity) < now && !Model.getInstance().master.is_premium()) {
                //Обновляем рекламный блок если надо
                adView = new AdView(this);
                // The banner is built in code and appended to main_div_map. Any failure here just
                // leaves the screen without an ad.
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(getString(R.string.ad_key_2));

                LinearLayout mapDiv = (LinearLayout)findViewById(R.id.main_div_map);
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                adView.setLayoutParams(lparams);
                mapDiv.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
        catch (Exception er) {
            //рекламу не показываем
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.msg("MapGoogleActivity", "onStart");

        // Applies the map type again on every onStart, so a type changed elsewhere shows on
        // return. It does nothing until onMapReady has set googleMap, and onMapReady applies it
        // itself.
        applyMapType();

        setActionBarTitle();
        applyThemeColors();

        // Listeners are re-attached on every onStart. Each one replaces the previous listener, so
        // they do not pile up.
        myLocationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                centerOnMyLocation(); }
        });
        zoomInButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                zoomIn(); }
        });
        zoomOutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                zoomOut(); }
        });

        // Logs the invite tap to both analytics sinks, then opens the invite fragment. Analytics
        // errors are printed and never block the navigation.
        inviteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                //логи
                try {
                    if (tracker != null) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Кнопка Пригласить")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }

                    if(firebaseAnalytics != null){
                        Bundle firebaseBundle = new Bundle();
                        firebaseBundle.putString("btn_invite", getClass().getName());
                        firebaseAnalytics.logEvent("btn_invite", firebaseBundle);
                    }

                } catch (Exception er) {
                    er.printStackTrace();
                }

                Navigator.showInviteFragment(activity, family);
            }
        });

        // A master in child mode cannot invite, so the button is removed from the layout.
        if (Model.getInstance().master.is_child()) {
            inviteButton.setVisibility(View.GONE);
        }

        // Leaves both track mode and route mode. Clearing the flags lets refreshMapItems draw
        // normally again and stops the stored route from being replayed. The handler then restores
        // the controls that hideMapControls removed and calls onUpdateView to rebuild the markers.
        // currentDirection is kept but no longer drawn.
        closeTrackModeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                try {
                    trackingMode = false;
                    routeBuilt = false;

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    familyTrackerDiv.setAlpha(0);
                    closeTrackModeButton.setVisibility(View.INVISIBLE);
                    familyTrackerDiv.setVisibility(View.GONE);
                    trackingSlider.setVisibility(View.GONE);
                    if (family.getMembers().size() > 1) {
                        alarmButton.setVisibility(View.VISIBLE);
                    }
                    usersScroll.setVisibility(View.VISIBLE);
                    alarmButton.setVisibility(View.VISIBLE);
                    zoomInButton.setVisibility(View.VISIBLE);
                    zoomOutButton.setVisibility(View.VISIBLE);
                    myLocationButton.setVisibility(View.VISIBLE);
                    onUpdateView();
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        });

        // Slight transparency on the floating controls lets the map show through them.
        try {
            zoomOutButton.setAlpha(0.9f);
            zoomInButton.setAlpha(0.9f);
            myLocationButton.setAlpha(0.9f);
            familyTrackerDiv.setAlpha(0.9f);
            trackingSlider.setAlpha(0.95f);
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }

        // The offset callback only logs. The state callback shows the member strip when the panel
        // is collapsed, and hides it and logs an "opened" event in every other state.
        slidingPanel.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("MapGoogleActivity", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                Log.i("MapGoogleActivity", "onPanelStateChanged " + newState);

                if (slidingPanel.getPanelState() == PanelState.COLLAPSED) {
                    usersScroll.setVisibility(View.VISIBLE);
                } else {
                    //логи
                    try {
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("0")
                                    .setAction("Нижняя панель Открылась")
                                    .setCustomDimension(1, tracker.get("&cid"))
                                    .setCustomDimension(2, tracker.get("&uid"))
                                    .build());
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }

                    usersScroll.setVisibility(View.GONE);
                }
            }
        });
        // Tapping the faded area above an open panel collapses it.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(PanelState.COLLAPSED);
            }
        });
        // The panel starts collapsed. The 0.35 anchor point is where the ANCHORED state rests, and
        // selectUser uses that state to present a member.
        slidingPanel.setPanelState(PanelState.COLLAPSED);
        slidingPanel.setAnchorPoint(0.35f);

        // Binds the panel views. showUserInfo, which onUpdateView reaches from onResume, needs
        // them, and onStart always runs before onResume.
        initUserPanel();

        //Проверка на то, что пользователь захочет обновиться:)
        Navigator.checkForUpdate(this);

        //заставка на покупку
        showPremiumModal();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.msg("MapGoogleActivity", "onResume");

        try {
            //Обновить текущие данные вьюшки
            onUpdateView();

            // The task runs on the Timer's own thread, not the UI thread: first after 1 second,
            // then every 30 seconds. Each run starts a location sync for this family and a general
            // sync.
            syncTimer = new Timer();
            syncTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                new SyncLocationTask(activity, family).execute();
                new SyncTask(activity, null).execute();
                }
            }, 1000, 30000); // 1000 - delay

            // High-accuracy fixes are delivered to onLocationChanged until onPause stops
            // locationChangeListener.
            LocationClientProvider.with(getApplicationContext())
                    .provider(locationChangeListener)
                    .config(LocationAccuracy.AccuracyHigh)
                    .start(this);
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    /**
     * Full refresh: redraws the map objects, the selected member's panel and the member strip. On
     * the UI thread it then sets the chat badge from family.getCountMTE() and shows the alarm
     * button only when the family has more than one member, so a family made up of only the master
     * hides it.
     */
    @Override
    public void onUpdateView()
    {
        super.onUpdateView();

        try {
            refreshMapItems();
            showUserInfo(activeUser);
            showUsers();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatBadge != null) {
                        if (family.getCountMTE() > 0) {
                            chatBadge.setText(String.valueOf(family.getCountMTE()));
                            chatBadge.setVisibility(View.VISIBLE);
                        } else {
                            chatBadge.setVisibility(View.GONE);
                        }
                    }

                    if (family.getMembers().size() > 1){
                        alarmButton.setVisibility(View.VISIBLE);
                    } else {
                        alarmButton.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    @Override
    protected void onPause()
    {
        // Stops location updates, cancels the timer and clears the strip; onResume rebuilds all
        // three. Model.UpdateMasterData then receives the master, whose zoom and camera centre the
        // camera listener keeps current.
        super.onPause();
        locationChangeListener.stop();

        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer.purge();
            syncTimer = null;
        }

        clearUsers();

        Model.getInstance().UpdateMasterData(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.msg("MapGoogleActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        Logger.msg("MapGoogleActivity", "onDestroy");
        // Drops the reference once onPause has already stopped it.
        locationChangeListener = null;

        super.onDestroy();
    }

    ////////////////////////////////////////////////////All about android menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        // Kept in the base class field for later menu access.
        this.menu = menu;

        //Показать кнопку удалить семью или выйти из нее
        deleteFamilyItem = menu.findItem(R.id.action_delete_family);
        exitFamilyItem = menu.findItem(R.id.action_exit);

        // Example: with three members, a non-author sees Exit only and the family author sees
        // neither item. A one-member family shows Delete only. Child mode hides both, whatever the
        // member count.
        if(family.getMembers().size() > 1) {
            deleteFamilyItem.setVisible(false);
            exitFamilyItem.setVisible(true);
            if (Model.getInstance().master.getPublicId() == family.getAuthorId()) {
                deleteFamilyItem.setVisible(false);
                exitFamilyItem.setVisible(false);
            }
        } else {
            deleteFamilyItem.setVisible(true);
            exitFamilyItem.setVisible(false);
        }

        if (Model.getInstance().master.is_child()) {
            deleteFamilyItem.setVisible(false);
            exitFamilyItem.setVisible(false);
        }

        //Показать действие чата
        MenuItem chatItem = menu.findItem(R.id.action_chat);
        // Chat uses a custom action view so it can carry the unread badge that onUpdateView fills.
        setupChatBadge(chatItem);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Each menu case returns true so the base class does not handle the same item again.
            case R.id.action_chat:
                Navigator.openChat(activity, family.getFamilyID());
                return true;
            case R.id.action_update:
                refreshView();
                return true;
            case R.id.action_settings:
                Navigator.openSettings(activity);
                return true;
            case R.id.action_help:
                Navigator.openHelp(this);
                return true;
            case R.id.action_delete_family:
                // The family is deleted through Model only after confirmation, and then the main
                // screen opens.
                Navigator.showDialogWithCancel(this,
                        getString(R.string.delete_family),
                        getString(R.string.modal_family_exit_cancel),
                        getString(R.string.delete_family_lbl),
                        getString(R.string.delete_family_lbl_title), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Model.getInstance().DeleteFamily(activity, family);
                                Navigator.openMain(activity);
                            }
                        });
                return true;
            case R.id.action_exit:
                // After confirmation, removes the master from this family through ExitMember with
                // the master's own public id, then returns to the main screen.
                Navigator.showDialogWithCancel(this,
                        getString(R.string.modal_family_exit_question),
                        getString(R.string.modal_family_exit_cancel),
                        getString(R.string.action_exit_from_family),
                        getString(R.string.modal_family_exit_title), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Model.getInstance().ExitMember(activity, family,
                                        Model.getInstance().master.getPublicId());
                                Navigator.openMain(activity);
                            }
                        });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Syncs at once, as the OSM screen's Update does: the SyncTask callback stops the spinner and
     * closes the progress.
     */
    private void refreshView() {
        startUpdateTimer();
        syncTask = new SyncTask(this, new SyncTask.ICallbackSyncTask() {
            @Override
            public void callback() {
                stopUpdateSpinner();
                dismissProgress();
            }
        });
        syncTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the selected member's public id is saved. Views, markers and map state are rebuilt
        // by the lifecycle methods.
        super.onSaveInstanceState(outState);

        if (activeUser != null) {
            outState.putLong("currentActiveUser", activeUser.getPublicId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores only when no member is selected yet, looking the saved public id up through
        // Model.
        if (activeUser == null) {
            activeUser = Model.getInstance().GetUserById(savedInstanceState.getLong("currentActiveUser"));
        }
    }

    @Override
    public void onBackPressed()
    {
        //Если открыта нижняя панель- закрыть
        //иначе вернуть на стандартное поведение
        if(slidingPanel != null && (slidingPanel.getPanelState() == PanelState.EXPANDED || slidingPanel.getPanelState() == PanelState.ANCHORED)) {
            slidingPanel.setPanelState(PanelState.COLLAPSED);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void setActionBarTitle()
    {
        super.setActionBarTitle();
        // The title changes only when the family has a name; otherwise the base class title stays.
        if (getSupportActionBar() != null && family.getName() != null) {
            getSupportActionBar().setTitle(family.getName());
        }
    }

    @Override
    public void applyThemeColors()
    {
        super.applyThemeColors();

        try {
            // Both button backgrounds are expected to be layer lists whose btn_shape layer is a
            // GradientDrawable. If the structure differs, the cast throws and the colours stay as
            // they were.
            GradientDrawable inviteButtonShape = (GradientDrawable) ((LayerDrawable) inviteButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            inviteButtonShape.setColor(ThemeManager.currentTheme.primaryColor);

            alarmButtonShape = (GradientDrawable) ((LayerDrawable) alarmButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            alarmButtonShape.setColor(Color.rgb(255, 51, 51));
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    ////////////////////////////////////////////////////Меню юзеров

    ArrayList<Object> mapItems = new ArrayList<Object>();

    /**
     * Rebuilds the strip on the UI thread. Each view is inserted at index 0, so the strip shows
     * the reverse of GetFamilyUsers order: users A, B, C appear as C, B, A.
     */
    private void showUsers(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usersList.removeAllViews();
                //показываем список
                for (AbstractUser user : Model.getInstance().GetFamilyUsers(family))
                {
                    IconFactory userImageProvider = new IconFactory();
                    usersList.addView(userImageProvider.createMapUserIcon(activity, user), 0);
                }
            }
        });
    }

    /**
     * Changes views directly, so it must be called on the UI thread, as onPause does.
     */
    private void clearUsers(){
        usersList.removeAllViews();
    }

    ////////////////////////////////////////////////////Все о Картах
    /**
     * Слушатель окончания загрузки карты
     **/
    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener()
    {
        @Override
        public void onCameraMove() {
            // Registered in onMapReady. Every run of this callback hides the loader; after the
            // first run it changes nothing.
            Logger.msg("MapGoogleActivity", "Загрузка карты завершена");

            try {
                if (loaderLayout != null) {
                    loaderLayout.setAlpha(0); loaderText.setVisibility(View.GONE);
                    loaderLayout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception er) {
                Logger.msg("MapGoogleActivity", er.toString());
            }
        }
    };

    /*
    * Установка типа карты
    * */
    private void applyMapType() {
        // Example: a stored GoogleSputnik type gives MAP_TYPE_SATELLITE. Any type other than the
        // three Google ones is passed to Navigator.openMap instead of styling this map.
        if (googleMap != null) {
            switch (Model.getInstance().master.getMap_type()) {
                case GoogleNormal:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case GoogleSputnik:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case GoogleGibrid:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                default:
                    Navigator.openMap(this, family.getFamilyID(), false);
                    break;
            }
        }
    }

    /**
     * Меняет центр координат на свое местоположение
     */
    private void centerOnMyLocation()
    {
        // myPosition is set only by onLocationChanged, so before the first fix the button explains
        // why it cannot centre. It asks for the permission if it is missing, offers location
        // settings if location is reported off, and otherwise says the position is not known yet.
        if (myPosition == null)
        {
            //Если не разрешено определение позиции, запрашиваем разрешение
            if(!PermissionHelper.getInstance().hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                PermissionHelper.getInstance().requestLocationPermission(this);
                return;
            }

            if (!LocationClientProvider.with(getApplicationContext()).state().isEnabled()) {
                Navigator.showDialogWithCancel(this, getString(R.string.no_geolocation_text),
                        getString(R.string.no_geolocation_setting), getString(R.string.btn_cancel),
                        getString(R.string.no_geolocation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(intent);
                            }
                        }, null);
            } else {
                Navigator.showDialog(this, getString(R.string.no_geolocation_text_onmap_click),
                        getString(R.string.ok), getString(R.string.no_geo_title), null);
            }
            return;
        }

        //активируем нажатие на кнопку мое местоположение
        moveCamera(myPosition.Lat, myPosition.Lng, 19);
    }

    /**
     * Does nothing when the map is not ready or when either coordinate is exactly 0, which this
     * code treats as "no position". Callers pass latitude as x and longitude as y.
     */
    private void moveCamera(double x, double y, int zoom){
        if (googleMap == null || x == 0 || y == 0) {
            return;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(x, y), zoom));
    }

    /**
     * Works from the stored zoom truncated to an int: 12.6 becomes 12, and the new zoom is 11. The
     * lower limit is 3, so at a stored zoom of 3 nothing happens. The new value is stored at once,
     * so repeated taps keep stepping without waiting for the camera listener.
     */
    private void zoomOut()
    {
        int startZoom = (int)Model.getInstance().master.getCurrent_zoom();
        int finalZoom = startZoom - 1;

        if (startZoom > 3) {
            setCameraZoom(finalZoom);
            Model.getInstance().master.setCurrent_zoom(finalZoom);
        }
    }

    /**
     * Mirrors zoomOut with an upper limit of 19: from 18 it goes to 19, and at 19 it does nothing.
     * This matches the cap in the camera listener.
     */
    private void zoomIn()
    {
        int startZoom = (int)Model.getInstance().master.getCurrent_zoom();
        int finalZoom = startZoom + 1;

        if (startZoom < 19) {
            setCameraZoom(finalZoom);
            Model.getInstance().master.setCurrent_zoom(finalZoom);
        }
    }

    /**
     * Keeps the centre that the camera listener last stored in master and changes only the zoom,
     * so zooming does not jump to another place.
     */
    public void setCameraZoom(int zoom) {
        if (googleMap == null) {
            return;
        }

        LatLng ltLng = new LatLng(Model.getInstance().master.getCurrent_positionX(), Model.getInstance().master.getCurrent_positionY());
        CameraPosition target = CameraPosition.fromLatLngZoom(ltLng, zoom);
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));
    }

    /**
     * A tap on the map opens a PlaceCreateFragment for that point, tagged "createPlace", and
     * recentres on it at the stored zoom. A saved place comes back through onPlaceAdded.
     */
    GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            //По клику на карту создаем место
            try {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                //всплывающий диалог на создание геозоны
                PlaceCreateFragment placeModal = new PlaceCreateFragment();
                placeModal.setFamily(family);
                placeModal.setLocation(point);
                trans.replace(R.id.drawer_layout, placeModal, "createPlace");
                trans.commit();

                CameraPosition target = CameraPosition.fromLatLngZoom(point, Model.getInstance().master.getCurrent_zoom());
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));
            } catch (Exception er){
                er.printStackTrace();
            }
        }
    };

    /**
     * Keeps the map, applies the type and the map settings, chooses a starting camera, registers
     * all listeners, and finally draws the first set of markers.
     */
    @Override
    public void onMapReady(GoogleMap gmap)
    {
        try
        {
            googleMap = gmap;

            if (googleMap == null)
            {
                return;
            }

            applyMapType();

            googleMap.setIndoorEnabled(true);
            googleMap.setMyLocationEnabled(true);
            googleMap.setBuildingsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(true);

            googleMap.setInfoWindowAdapter(trackInfoWindowAdapter);

            CameraPosition position = null;

            // Starting camera, in order: the last camera centre stored by the camera listener at
            // its stored zoom; else the master's last known position at zoom 10; else a fixed
            // fallback point at zoom 3. A coordinate of 0 on either axis counts as missing.
            if (Model.getInstance().master.getCurrent_positionX() != 0 && Model.getInstance().master.getCurrent_positionY() != 0) {
                position = CameraPosition.fromLatLngZoom(new LatLng(Model.getInstance().master.getCurrent_positionX(), Model.getInstance().master.getCurrent_positionY()), Model.getInstance().master.getCurrent_zoom());
            } else if (Model.getInstance().master.getPosition().Lat != 0 && Model.getInstance().master.getPosition().Lng != 0) {
                position = CameraPosition.fromLatLngZoom(new LatLng(Model.getInstance().master.getPosition().Lat, Model.getInstance().master.getPosition().Lng), 10.0f);
            } else {
                position = CameraPosition.fromLatLngZoom(new LatLng(40.78788, -74.01431), 3.0f);
            }

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

            googleMap.setOnMapClickListener(mapClickListener);
            googleMap.setOnCameraMoveListener(cameraMoveListener);
            googleMap.setOnMarkerClickListener(markerClickListener);
            // After camera movement the value read into zoom is checked against 19, and the stored
            // zoom and centre are refreshed each time. Above 19, the camera goes back to the
            // previously stored zoom while 19 is recorded. Example: stored 18 and a pinch to 20.5
            // give a camera at 18 and a stored 19.
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    float zoom = googleMap.getCameraPosition().zoom;

                    if (zoom > 19) {
                        CameraPosition target = CameraPosition.fromLatLngZoom(new LatLng(
                                googleMap.getCameraPosition().target.latitude,
                                googleMap.getCameraPosition().target.longitude),
                                Model.getInstance().master.getCurrent_zoom());
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));
                        zoom = 19;
                    }

                    Model.getInstance().master.setCurrent_zoom(zoom);
                    Model.getInstance().master.setCurrent_positionX(googleMap.getCameraPosition().target.latitude);
                    Model.getInstance().master.setCurrent_positionY(googleMap.getCameraPosition().target.longitude);
                }
            });

            // Markers are drawn only after the map exists. Earlier refreshMapItems calls find
            // googleMap null and add no markers.
            refreshMapItems();
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Обработка клика на маркеры
     **/
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        // Finds which overlay owns the tapped marker by comparing the tapped marker's string with
        // the same string from each overlay's marker in mapOverlays, then acts according to the
        // overlay type. It returns true on every path, including no match or an exception, so the
        // map's default marker handling never runs.
        @Override
        public boolean onMarkerClick(Marker marker) {
            Logger.msg("MapGoogleActivity", "Нажатие на гугл маркер");
            Point screenPosition = googleMap.getProjection().toScreenLocation(marker.getPosition());

            try {
                for (Object item : mapOverlays) {
                    if (item instanceof GoogleUserMarker) {
                        GoogleUserMarker gMarker = (GoogleUserMarker)item;
                        String keyUser = gMarker.getMarker().getId();

                        if (marker.getId().equals(keyUser)) {
                            selectUser(gMarker.getUser());

                            // The new centre is the map point 200 pixels below the marker on
                            // screen. The member's marker therefore ends up above the middle,
                            // while the panel opened by selectUser covers the lower part.
                            Point p = new Point(screenPosition.x, screenPosition.y + 200);
                            CameraPosition target = CameraPosition.fromLatLngZoom(googleMap.getProjection().fromScreenLocation(p), Model.getInstance().master.getCurrent_zoom());
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));
                            return true;
                        }
                    } else if (item instanceof ClusterMarker) {
                        ClusterMarker cMarker = (ClusterMarker)item;
                        String key = cMarker.getMarker().getId();

                        if (marker.getId().equals(key)) {
                            // A tapped group is recentred on its marker at the stored zoom.
                            onClusterClicked(cMarker.getCluster());

                            CameraPosition target = CameraPosition.fromLatLngZoom(marker.getPosition(), Model.getInstance().master.getCurrent_zoom());
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));

                            return true;
                        }
                    } else if (item instanceof GooglePlaceMarker) {
                        GooglePlaceMarker pMarker = (GooglePlaceMarker)item;
                        String key = pMarker.getMarker().getId();

                        if (marker.getId().equals(key)) {
                            openEditPlace(pMarker.getPlace());

                            CameraPosition target = CameraPosition.fromLatLngZoom(marker.getPosition(), Model.getInstance().master.getCurrent_zoom());
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));

                            return true;
                        }
                    } else if (item instanceof GoogleCluster) {
                        GoogleCluster cluster = (GoogleCluster)item;
                        String key = cluster.marker.getId();

                        if (marker.getId().equals(key)) {
                            LatLng position = marker.getPosition();
                            // Uses the first position that findPositionInMarker finds in
                            // trackingPositions for this cluster. Setting the seek bar to that
                            // index triggers onProgressChanged, which redraws the path up to that
                            // point.
                            Position p = findPositionInMarker(cluster);

                            trackInfoWindowAdapter.setCluster(cluster);
                            trackInfoWindowAdapter.setPosition(p);
                            marker.showInfoWindow();

                            trackingSeekBar.setProgress(trackingPositions.indexOf(p));

                            CameraPosition target = CameraPosition.fromLatLngZoom(position, Model.getInstance().master.getCurrent_zoom());
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(target));

                            return true;
                        }
                    }
                }
            }
            catch (Exception er) {
                er.printStackTrace();
            }

            return true;
        }
    };

    /**
     * Перерисовываем на карте пользователей и места
     **/
    public void refreshMapItems() {
        // Returns at once in track mode, so location updates and timer refreshes cannot erase a
        // displayed track.
        if (trackingMode) {
            return;
        }

        // Everything drawn is removed first, including any route, which is why the stored route is
        // replayed at the end.
        clearMapObjects();

        // UserGrouper returns a mix of single AbstractUser entries and UserCluster groups. Places
        // are appended after them, and showMapItems draws each kind with its own helper.
        mapItems = UserGrouper.groupNearbyUsers(Model.getInstance().GetFamilyUsersWithoutMaster(family, true));

        //Добавление на карту стоянок
        for (FamilyPlace place : this.family.getPlaces()) {
            mapItems.add(place);
        }

        showMapItems();

        // Replaying the last Direction through directionListener redraws the route and its panel
        // after the clear above.
        if (routeBuilt) {
            directionListener.onDirectionResult(currentDirection);
        }
    }

    /**
     * mapOverlays must be emptied whenever the map's objects are dropped; otherwise
     * markerClickListener would keep matching overlays whose markers are gone. Track polylines are
     * removed one by one and the list is emptied.
     */
    public void clearMapObjects() {
        try {
            if (googleMap != null) {
                googleMap.clear();
                mapOverlays.clear();

                if (trackingPolylines != null) {
                    for (Polyline line : trackingPolylines) {
                        line.remove();
                    }
                    trackingPolylines.clear();
                }
                // showTrackingPosition always builds new options, so setting them to null here
                // loses nothing.
                if (trackingPolyline != null) {
                    trackingPolyline = null;
                }
            }
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    /**
     * Runs on the UI thread because refreshMapItems can be reached from location callbacks. It reads
     * the mapItems field when the runnable runs, not when it was posted.
     */
    public void showMapItems() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Object item : mapItems) {
                    if (item instanceof AbstractUser) {
                        //Добавление на карту юзера
                        addUserMarker((AbstractUser) item);
                    } else if (item instanceof UserCluster) {
                        //Добавление на карту группы юзеров
                        addClusterMarker((UserCluster) item);
                    } else if (item instanceof FamilyPlace) {
                        //Добавление на карту стоянок
                        addPlaceMarker((FamilyPlace) item);
                    }
                }
            }
        });
    }

    /**
     * Skips a group only when both coordinates are 0. IconFactory renders the group's view to a
     * bitmap for the marker, and the ClusterMarker goes into mapOverlays so taps can find it.
     */
    private void addClusterMarker(UserCluster cluster) {
        if (googleMap == null) {
            return;
        }

        //не показываем если нет координат
        if (cluster.getLat() == 0 && cluster.getLng() == 0) {
            return;
        }

        //Готовим маркер устройства
        IconFactory factory = new IconFactory();
        RelativeLayout layout = factory.createClusterIcon(this, cluster);

        ClusterMarker clusterMarker = new ClusterMarker();
        clusterMarker.setCluster(cluster);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(cluster.getLat(), cluster.getLng()))
                .zIndex(3.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(factory.createBitmapFromView(layout)));

        clusterMarker.setMarker(googleMap.addMarker(markerOptions));

        this.mapOverlays.add(clusterMarker);
    }

    /**
     * Never draws the master. Members whose coordinates are both 0 are also left off.
     */
    private void addUserMarker(AbstractUser user)
    {
        if (googleMap == null) {
            return;
        }

        //Себя на карте не показываем
        if (user.getPublicId() == Model.getInstance().master.getPublicId()) {
            return;
        }

        //не показываем если у юзера нет координат
        if (user.getPosition().Lat == 0 && user.getPosition().Lng == 0) {
            return;
        }

        //Готовим маркер пользователя
        IconFactory factory = new IconFactory();
        RelativeLayout layout = factory.createUserLabelIcon(this, user);

        GoogleUserMarker userMarker = new GoogleUserMarker();
        userMarker.setUser(user);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(user.getPosition().Lat, user.getPosition().Lng))
                .zIndex(4.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(factory.createBitmapFromView(layout)));

        userMarker.setMarker(googleMap.addMarker(markerOptions));

        this.mapOverlays.add(userMarker);
    }

    /**
     * Public because onPlaceAdded calls it for a newly created place. Besides the marker, it adds
     * a circle on the place, sized from place.getDistance() and drawn in theme colours. Unlike the
     * member helpers, it has no zero-coordinate check.
     */
    public void addPlaceMarker(FamilyPlace place) {
        if (googleMap == null) {
            return;
        }

        //Готовим маркер места
        IconFactory factory = new IconFactory();
        BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(factory.createBitmapFromView(factory.createPlaceIcon(this, place)));

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(place.getLat(), place.getLng()))
                .icon(bmp)
                .zIndex(2.0f)
                .title(place.getName());

        GooglePlaceMarker placeMarker = new GooglePlaceMarker();
        placeMarker.setMarker(googleMap.addMarker(markerOptions));
        placeMarker.setPlace(place);

        this.mapOverlays.add(placeMarker);

        CircleOptions options = new CircleOptions();
        options.center(new LatLng(
                        place.getLat(), place.getLng()))
                .radius((double) place.getDistance())
                .strokeColor(ThemeManager.currentTheme.primaryColor)
                .strokeWidth(1.0f)
                .fillColor(ThemeManager.currentTheme.shadowColor);
        googleMap.addCircle(options);
    }

    /**
     * Toggles the panel: from collapsed it opens to the anchor, and from any other state it
     * collapses. Tapping a second member while the panel is open therefore closes it, although
     * that member's details still load.
     */
    public void selectUser(AbstractUser user) {
        if (user == null) {
            return;
        }

        activeUser = user;

        // Centres at the stored zoom. A member with a 0 coordinate leaves the camera where it is.
        moveCamera(user.getPosition().Lat, user.getPosition().Lng, (int)Model.getInstance().master.getCurrent_zoom());

        //Показать нижнее меню с юзером и выбрать его
        if (slidingPanel.getPanelState() == PanelState.COLLAPSED) {
            slidingPanel.setPanelState(PanelState.ANCHORED);
        } else {
            slidingPanel.setPanelState(PanelState.COLLAPSED);
        }

        showUserInfo(activeUser);
    }

    public void openEditPlace(FamilyPlace place) {
        if (place == null) {
            return;
        }

        // The camera moves to the place first, then the edit dialog opens over drawer_layout,
        // tagged "editPlace".
        moveCamera(place.getLat(), place.getLng(), (int)Model.getInstance().master.getCurrent_zoom());

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        //всплывающий диалог на редактирование геозоны
        EditPlaceFragment placeModal = new EditPlaceFragment();
        placeModal.setFamily(family);
        placeModal.setPlace(place);
        trans.replace(R.id.drawer_layout, placeModal, "editPlace");
        trans.commit();
    }

    ////////////////////////////////////////////////////PERMISSIONS
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 0 is handled. An empty result means the request was cancelled, and the
        // method returns without calling super. A grant redraws the markers. Other codes fall
        // through with nothing done.
        switch (requestCode) {
            case 0:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length == 0)
                {
                    return;
                }
                else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //Определение позиции
                    refreshMapItems();
                }

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    //////////////////////////////////USERPANEL
    public void initUserPanel() {
        // Called from onStart. Binds the panel views and themes the avatar ring and the action
        // buttons; each button's btn_shape layer takes the primary colour.
        try {
            userNameText = (TextView) findViewById(R.id.user_name);
            userBorder = (RelativeLayout) findViewById(R.id.user_border);
            userBorder2 = (RelativeLayout) findViewById(R.id.user_border2);
            userRouteButton = (RelativeLayout) findViewById(R.id.user_btn_route);
            userHistoryButton = (RelativeLayout) findViewById(R.id.user_btn_history);
            userCallButton = (RelativeLayout) findViewById(R.id.user_btn_call);
            userCameraButton = (RelativeLayout) findViewById(R.id.user_btn_camera);
            userExcludeButton = (RelativeLayout) findViewById(R.id.user_btn_exclude);
            userLocationText = (TextView) findViewById(R.id.user_info_location);
            userAccuracyText = (TextView) findViewById(R.id.user_info_accuracy);
            userAddressText = (TextView) findViewById(R.id.user_info_address);
            userBatteryText = (TextView) findViewById(R.id.user_info_battary);
            userPhotoImage = (ImageView) findViewById(R.id.user_img_photo);
            userBackgroundImage = (ImageView) findViewById(R.id.user_img_background);
            userPhotoDiv = (RelativeLayout) findViewById(R.id.user_photo_div);
            userBlockButton = (LinearLayout) findViewById(R.id.user_btn_block);
            userAssistantBlock = (LinearLayout) findViewById(R.id.user_asistent_block);
            userAssistantAdvice = (TextView) findViewById(R.id.user_asistent_advice);
            historyDiv = (LinearLayout) findViewById(R.id.btn_history_div);
            cameraDiv = (LinearLayout) findViewById(R.id.btn_camera_div);
            routeDiv = (LinearLayout) findViewById(R.id.btn_route_div);
            excludeDiv = (LinearLayout) findViewById(R.id.btn_exclude_div);
            callDiv = (LinearLayout) findViewById(R.id.btn_call_div);
            userSettingsDiv = (LinearLayout) findViewById(R.id.div_user_settings);
            alarmNotifyDiv = (RelativeLayout) findViewById(R.id.notify_alarm_div);
            locationNotifyDiv = (RelativeLayout) findViewById(R.id.notify_location_div);

            //Применить темы для юзерпанели
            userBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            userBorder2.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            // MULTIPLY tints the background image with the primary colour while keeping its light
            // and dark areas.
            userBackgroundImage.setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.MULTIPLY );

            GradientDrawable circ = (GradientDrawable) ((LayerDrawable) userPhotoDiv.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            circ.setColor(Color.WHITE);
            circ.setStroke(Utils.GetPxFromDp(this, 1), ThemeManager.currentTheme.primaryColor);

            GradientDrawable button_drawable = (GradientDrawable) ((LayerDrawable) userHistoryButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            button_drawable.setColor(ThemeManager.currentTheme.primaryColor);
            button_drawable = (GradientDrawable) ((LayerDrawable) userCameraButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            button_drawable.setColor(ThemeManager.currentTheme.primaryColor);
            button_drawable = (GradientDrawable) ((LayerDrawable) userCallButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            button_drawable.setColor(ThemeManager.currentTheme.primaryColor);
            button_drawable = (GradientDrawable) ((LayerDrawable) userRouteButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            button_drawable.setColor(ThemeManager.currentTheme.primaryColor);
            button_drawable = (GradientDrawable) ((LayerDrawable) userExcludeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            button_drawable.setColor(ThemeManager.currentTheme.primaryColor);

            // Kept for setupNotifySwitches, which creates the themed switches anew every time a
            // member is shown.
            alarmSwitchContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
            locationSwitchContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    /**
     * Posts all work to the UI thread and does nothing for a null member, which is the case when
     * onUpdateView runs before anything is selected.
     */
    public void showUserInfo(final AbstractUser user) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        //выбранного юзера надо таки отобразить в нижней панельке
                        if (user == null) {
                            return;
                        }

                        //---------------ОБЩЕЕ-------------------
                        if (user.getName() == null) {
                            // A null or empty name shows Utils.getDefaultName. For the master, the
                            // "you" string below overwrites it.
                            userNameText.setText(Utils.getDefaultName(activity));
                        } else {
                            userNameText.setText(!user.getName().equals("") ? user.getName() : Utils.getDefaultName(activity));
                        }

                        if (user.getImageUrl() == null || user.getImageUrl().trim().equals("")) {
                            // Without an image URL, the avatar is looked up by name: pic index 3
                            // gives drawable/default_3. getIdentifier returns 0 when no such
                            // drawable exists.
                            int resImgId = getResources().getIdentifier("drawable/default_" + user.getPicIndex(), "drawable", getPackageName());
                            userPhotoImage.setImageResource(resImgId);
                        } else {
                            // px is 100 dp converted for this screen. The URL, that size, a
                            // progress drawable and CircleTransform go through Picasso's builder chain
                            // into userPhotoImage.
                            int px = Utils.GetPxFromDp(activity, 100);

                            Picasso.with(activity)
                                    .load(user.getImageUrl())
                                    .resize(px, px)
                                    .centerCrop()
                                    .placeholder(R.drawable.progress)
                                    .transform(new CircleTransform())
                                    .into(userPhotoImage);
                        }

                        // Both coordinates being 0 means no fix yet; otherwise the text shows the
                        // position's date.
                        if (user.getPosition().Lat == 0 && user.getPosition().Lng == 0) {
                            userLocationText.setText(getString(R.string.user_lbl_location_no_data));
                        } else {
                            userLocationText.setText(Utils.DateWithDayWrite(user.getPosition().Date));
                        }

                        // Metres are truncated to an int and converted at 0.305 m per foot. An
                        // accuracy of 10.4 shows as 10 m and 34 ft (10.4 / 0.305 = 34.1). Zero or
                        // less shows a dash.
                        if ((int) user.getPosition().Accuracy > 0) {
                            String meters = ((int) user.getPosition().Accuracy) + getString(R.string.distance_m);
                            String feet = ((int) (user.getPosition().Accuracy / 0.305)) + getString(R.string.distance_feet);
                            userAccuracyText.setText(meters + " (" + feet + ")");
                        } else {
                            userAccuracyText.setText("-");
                        }

                        // A battery value of 0 is shown as a dash, not as 0%.
                        if (user.getBattary() != 0) {
                            userBatteryText.setText(String.valueOf(user.getBattary()) + "%");
                        } else {
                            userBatteryText.setText("-");
                        }

                        // For the master, the name becomes "you" and the border and action block
                        // are hidden. For anyone else the tap is logged and both are shown.
                        if (user.getPublicId() == Model.getInstance().master.getPublicId()) {
                            //отключаем функции которые не нужны для выбранного юзера
                            userNameText.setText(getString(R.string.you));
                            userBorder.setVisibility(View.GONE);
                            userBlockButton.setVisibility(View.GONE);
                        } else {
                            //логи отправка события что пользователь нажал на инф.окно
                            try {
                                if (firebaseAnalytics != null) {
                                    Bundle firebaseBundle = new Bundle();
                                    firebaseBundle.putString("press_on_user", getClass().getName());
                                    firebaseAnalytics.logEvent("press_on_user", firebaseBundle);
                                }
                            } catch (Exception er) {
                                er.printStackTrace();
                            }

                            userBorder.setVisibility(View.VISIBLE);
                            userBlockButton.setVisibility(View.VISIBLE);
                        }

                        // The address starts as a dash and is filled when GeoCodeTask calls back.
                        // The callback switches back to the UI thread before touching the view.
                        userAddressText.setText("-");
                        new GeoCodeTask(activity, user, new GeoCodeTask.ICallbackGeoCodeTask() {
                            @Override
                            public void callback(final String addr) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            userAddressText.setText(addr);
                                        } catch (Exception er) {
                                            Logger.msg("MapGoogleActivity", er.getMessage());
                                        }
                                    }
                                });
                            }
                        }).execute();

                        //---------------АССИСТЕНТ-------------------
                        //Показываю рандомную строку который советует приложение

                        String advice = AdviceHelper.getInstance().getRandomAdvice(activity);

                        // A null advice hides the assistant block entirely.
                        if (advice == null) {
                            userAssistantBlock.setVisibility(View.GONE);
                        } else {
                            userAssistantAdvice.setText(advice);
                            userAssistantBlock.setVisibility(View.VISIBLE);
                        }

                        //---------------НАСТРОЙКИ------------------

                        if (Model.getInstance().master.is_child() || activeUser.getPublicId() == Model.getInstance().master.getPublicId()) {
                            // The notification switches are hidden when the master is in child
                            // mode or the selected member is the master. Otherwise they are
                            // rebuilt for the current member.
                            userSettingsDiv.setVisibility(View.GONE);
                        } else {
                            userSettingsDiv.setVisibility(View.VISIBLE);
                            setupNotifySwitches();
                        }

                        //---------------КНОПКИ---------------------

                        setupCallButton();
                        // Each setup method rebinds its listener and visibility for the current
                        // activeUser.
                        setupCameraButton();
                        setupExcludeButton();
                        setupRouteButton();
                        setupHistoryButton();
                    } catch (Exception er) {
                        Logger.msg("MapGoogleActivity", er.getMessage());
                    }
                }
            });
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    /**
     * Logs the tap to both analytics sinks, then opens the date dialog. LoadTrackingTask loads the
     * chosen day's track for activeUser, and trackingListener handles the result.
     */
    private void setupHistoryButton() {
        userHistoryButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                //Нужно показать трек пользователя за выбранную дату

                //логи
                try {
                    if (tracker != null) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Кнопка История")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }

                    if(firebaseAnalytics != null){
                        Bundle firebaseBundle = new Bundle();
                        firebaseBundle.putString("btn_tracking", "Нажал трекинг");
                        firebaseAnalytics.logEvent("btn_tracking", firebaseBundle);
                    }

                } catch (Exception er) {
                    er.printStackTrace();
                }

                //Если треки есть то начинаем построение, иначе- ругаемся
                if (Model.getInstance().master.getTracking().size() >= 0) {
                    openTrackingDialog();
                } else {
                    //трек ничего не нашел
                    Navigator.showDialog(activity, getString(R.string.modal_tracking_no_data),
                            getString(R.string.ok), getString(R.string.family_no_data_title), null);
                }
            }
        });
    }

    /**
     * Calendar.set(year, month, day) keeps the current time of day and uses the same zero-based
     * month as the picker. activeUser is read when the date is chosen, so the track belongs to
     * whoever is selected at that moment.
     */
    public void openTrackingDialog() {
        try {
            //Всплывающее окно выбора даты
            DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day);
                    new LoadTrackingTask(getApplicationContext(), c, activeUser, trackingListener).execute();
                }
            }).show(getSupportFragmentManager(), "ModalTrack");
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Handles a loaded track. An empty result shows a no-data dialog. Otherwise it enters track
     * mode, hides the normal controls, writes a summary, replaces the map content with track
     * clusters and resets the seek bar to the first position.
     */
    LoadTrackingTask.ITrackingResultListener trackingListener = new LoadTrackingTask.ITrackingResultListener() {
        @Override
        public void onTrackingResult(final ArrayList<Position> points, AbstractUser user) {
            // trackingPositions is replaced before the empty check, so after an empty result the
            // arrows and seek bar see no positions.
            trackingPositions = new ArrayList<Position>();

            if (points.size() == 0)
            {
                Navigator.showDialog(activity, getString(R.string.modal_tracking_no_data),
                        getString(R.string.ok), getString(R.string.family_no_data_title), null);
                return;
            }

            try {
                // Set before the clearMapObjects call below, so a refreshMapItems call arriving
                // meanwhile returns instead of drawing members over the track.
                trackingMode = true;

                trackingSlider.setVisibility(View.VISIBLE);
                showRouteViews();
                hideMapControls();

                routeAddressLabel.setVisibility(View.GONE);
                routeBlock.setVisibility(View.GONE);

                try {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                    c.setTimeInMillis(points.get(0).Date);

                    // The summary is the name, the track label and the day as "dd MMMM" in the
                    // device locale, taken from the first point's time. A new line then gives the
                    // raw point count before filtering: 120 points are reported even if fewer
                    // survive filterReliable.
                    String watcherText = !user.getName().trim().equals("") ? user.getName() : Utils.getDefaultName(activity);
                    routeAddressText.setText(watcherText + " - " + getString(R.string.modal_tracking_lbl_track) + " " + format.format(c.getTime()) + "\n" + points.size() + getString(R.string.modal_tracking_lbl_track2));
                }
                catch (Exception er) {
                    er.printStackTrace();
                }

                // Фильтруем позиции и группируем их в кластеры
                List<Position> filteredPositions = TrackClusterer.filterReliable(points);
                List<GoogleCluster> clusters = TrackClusterer.clusterByTime(filteredPositions);
                clearMapObjects();
                trackingMarkers.clear();
                for (GoogleCluster cluster : clusters) {
                    addTrackingMarker(cluster);
                    trackingMarkers.add(cluster);
                }

                // The seek bar's max is the filtered count minus one, so every bar position
                // indexes trackingPositions: 40 filtered positions give 0 to 39.
                trackingPositions.addAll(filteredPositions);
                trackingIndex = 0;
                trackingSeekBar.setMax(trackingPositions.size() - 1);
                trackingSeekBar.setProgress(0);
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };

    /**
     * Centres on the cluster that holds the chosen position and points the info window adapter at
     * that cluster and position. It then redraws the path through the cluster centres of positions
     * 0 up to the chosen index.
     */
    private void showTrackingPosition(int trackingIndex) {
        Position pos = trackingPositions.get(trackingIndex);
        if (pos != null)
        {
            GoogleCluster cluster = findTrackingMarker(pos);

            if (cluster != null) {
                // Move map
                moveCamera(cluster.calculateCenter().latitude, cluster.calculateCenter().longitude, (int)Model.getInstance().master.getCurrent_zoom());

                trackInfoWindowAdapter.setContext(activity);
                trackInfoWindowAdapter.setCluster(cluster);
                trackInfoWindowAdapter.setPosition(pos);
                cluster.marker.showInfoWindow();

                //Показываем маршрут
                try {
                    trackingPolyline = new PolylineOptions();
                    trackingPolyline.color(ThemeManager.currentTheme.primaryColor);
                    trackingPolyline.width(5.0f);

                    if (trackingPolylines != null) {
                        for (Polyline line : trackingPolylines) {
                            line.remove();
                        }

                        trackingPolylines.clear();
                    }

                    // Each pass appends one centre to the shared options and adds a new Polyline
                    // from them. Index n therefore leaves n + 1 overlapping lines, the longest
                    // covering the whole path, and all of them are recorded for removal on the
                    // next call. Consecutive positions in one cluster repeat its centre.
                    for (int i = 0; i <= trackingIndex; i++) {
                        Position cPos = trackingPositions.get(i);
                        if (cPos != null) {
                            GoogleCluster cPoint = findTrackingMarker(cPos);
                            if (cPoint != null) {
                                trackingPolyline.add(cPoint.calculateCenter());

                                Polyline line = googleMap.addPolyline(trackingPolyline);
                                trackingPolylines.add(line);
                            }
                        }
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the top-level cluster where any sub-cluster's positions contain pos, using Position
     * equality. Returns null if there is none, in which case showTrackingPosition draws nothing.
     */
    private GoogleCluster findTrackingMarker(Position pos)
    {
        for (GoogleCluster cluster : trackingMarkers) {
            Iterator it = cluster.subClusters.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry)it.next();
                GoogleCluster subCluster = (GoogleCluster)pairs.getValue();

                if (subCluster.positions.contains(pos)) {
                    return cluster;
                }
            }
        }

        return null;
    }

    /**
     * Walks the cluster's sub-clusters in their map's iteration order and, for each, scans
     * trackingPositions from the start. The first hit is returned: the earliest listed position of
     * the first sub-cluster visited that has one, not necessarily the earliest in the whole
     * cluster. Returns null if nothing matches.
     */
    private Position findPositionInMarker(GoogleCluster cluster)
    {
        Iterator it = cluster.subClusters.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry)it.next();
            GoogleCluster subCluster = (GoogleCluster)pairs.getValue();

            for (Position pos : trackingPositions) {
                if (subCluster.positions.contains(pos)) {
                    return pos;
                }
            }
        }

        return null;
    }

    /**
     * The marker sits at the cluster's calculated centre, while the circle uses cluster.lat and
     * cluster.lng. The circle size is 50 per sub-cluster, capped at 100: one sub-cluster gives 50,
     * two or more give 100. The cluster itself goes into mapOverlays so marker taps find it as a
     * GoogleCluster.
     */
    private void addTrackingMarker(GoogleCluster cluster) {
        try {
            IconFactory factory = new IconFactory();
            BitmapDescriptor trackIcon = BitmapDescriptorFactory.fromBitmap(factory.createBitmapFromView(factory.createTrackIcon(activity)));

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(cluster.calculateCenter())
                    .icon(trackIcon);

            cluster.marker = googleMap.addMarker(markerOptions);
            mapOverlays.add(cluster);

            CircleOptions options = new CircleOptions();
            options.center(new LatLng(
                            cluster.lat, cluster.lng))
                    .radius((double) Math.min(50*cluster.subClusters.size(), 100))
                    .strokeColor(ThemeManager.currentTheme.primaryColor)
                    .strokeWidth(1.0f)
                    .fillColor(ThemeManager.currentTheme.shadowColor);
            googleMap.addCircle(options);
        } catch (Exception er) {
            Logger.msg("MapGoogleActivity", er.getMessage());
        }
    }

    /**
     * Replaces both switches with new ones every time a member is shown. Each checked state is set
     * before its listener is attached, so showing a member never writes to the database.
     */
    private void setupNotifySwitches() {
        alarmNotifyDiv.removeAllViews();
        //---------------ТРЕВОЖНЫЕ ДАННЫЕ--------------
        alarmSwitch = new SwitchCompat(alarmSwitchContext);
        alarmSwitch.setChecked(activeUser.is_alarm());
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the alarm flag for activeUser through SQLite at once. The cast expects the
                // selected member to be a User.
                activeUser.setIs_alarm(isChecked);
                SQLite.getInstance(activity).UserUpdate((User) activeUser);
            }
        });

        alarmNotifyDiv.addView(alarmSwitch);

        //---------------ГЕОПОЗИЦИЯ--------------
        locationNotifyDiv.removeAllViews();
        locationSwitch = new SwitchCompat(locationSwitchContext);

        // The switch is inverted against is_location: checked means the member's is_location is
        // false. Without premium it always starts unchecked.
        if (Model.getInstance().master.is_premium()) {
            locationSwitch.setChecked(!activeUser.is_location()); //ON - неактивированная функция
        } else {
            locationSwitch.setChecked(false);
        }

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Свитчер сработает по нажатию, если нет премиума то поменяем его назад
                if (!Model.getInstance().master.is_premium()) {
                    // Without premium, a toggle is undone right away. The reset fires this
                    // listener once more with false, which repeats the reset and the toast.
                    locationSwitch.setChecked(false);
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                } else {
                    //обновление в базе
                    activeUser.setIs_location(!isChecked);
                    SQLite.getInstance(activity).UserUpdate((User) activeUser);

                    //отправляем на сервер
                    new UserDenyTask(activeUser).execute();
                }
            }
        });

        locationNotifyDiv.addView(locationSwitch);
    }

    /**
     * For a member not in child mode, the button is dimmed to 0.3 alpha but stays clickable, and a
     * tap shows a toast about child mode. For a child-mode member the microphone permission comes
     * first: if it is missing, the tap starts the request and the call is not opened.
     */
    private void setupCallButton() {
        callDiv.setVisibility(View.VISIBLE);

        if (activeUser.is_child()) {
            userCallButton.setAlpha(1.0f);
        } else {
            userCallButton.setAlpha(0.3f);
        }

        callDiv.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                //Если выбранный юзер не ребенок - показываем подсказку о детском режиме
                try
                {
                    if (activeUser.is_child()) {
                        if(!PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.RECORD_AUDIO))
                        {
                            PermissionHelper.getInstance().requestMicrophonePermission(activity);
                            return;
                        }

                        //логи
                        try {
                            if (tracker != null) {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("0")
                                        .setAction("Кнопка Вызов")
                                        .setCustomDimension(1, tracker.get("&cid"))
                                        .setCustomDimension(2, tracker.get("&uid"))
                                        .build());
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }

                        Navigator.openVoIP(activity, activeUser);
                    } else {
                        //логи
                        try
                        {
                            if (tracker != null) {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("0")
                                        .setAction("Нажал позвонить, но нужно включить детский режим")
                                        .setCustomDimension(1, tracker.get("&cid"))
                                        .setCustomDimension(2, tracker.get("&uid"))
                                        .build());
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }

                        showInfoToast(getString(R.string.toast_notify_no_kid_mode));
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        });
    }

    /**
     * Hidden only when the selected member is someone else and the master is not the family
     * author; in every other case it stays visible. Confirming removes activeUser from the family
     * through ExitMember and refreshes the view.
     */
    private void setupExcludeButton() {
        excludeDiv.setVisibility(View.VISIBLE);

        if (activeUser.getPublicId() != Model.getInstance().master.getPublicId()) {
            if (family.getAuthorId() != Model.getInstance().master.getPublicId()) {
                excludeDiv.setVisibility(View.GONE);
            } else {
                excludeDiv.setVisibility(View.VISIBLE);
            }
        }

        excludeDiv.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Navigator.showDialogWithCancel(activity, getString(R.string.exclude_family_text),
                        getString(R.string.cancel), getString(R.string.exclude_family_btn),
                        getString(R.string.exclude_family_title), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Model.getInstance().ExitMember(activity, family, activeUser.getPublicId());
                                refreshView();
                            }
                        });
            }
        });
    }

    /**
     * A premium master gets the photo list for a child-mode member, and a toast plus a button
     * dimmed to 0.3 for anyone else. Without premium, a tap opens the premium modal and shows a
     * toast, and the button's alpha stays as previously set.
     */
    private void setupCameraButton() {
        cameraDiv.setVisibility(View.VISIBLE);
        if (Model.getInstance().master.is_premium()) {
            userCameraButton.setAlpha(1.0f);

            if (activeUser.is_child()) {
                userCameraButton.setAlpha(1.0f);
            } else {
                userCameraButton.setAlpha(0.3f);
            }

            userCameraButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (activeUser.is_child()) {
                            Navigator.openPhotoList(activity, activeUser.getPublicId());
                        } else {
                            showInfoToast(getString(R.string.toast_notify_no_kid_mode));
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            });
        } else {
            userCameraButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    //по клику показать диалог с разъяснением про эту функцию
                    try {
                        //Показать заставку о платной функции
                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        premiumModal = new PremiumFragment();
                        trans.replace(R.id.drawer_layout, premiumModal, "modalPremium");
                        trans.commit();

                        //логи
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("0")
                                    .setAction("Кнопка Камера")
                                    .setCustomDimension(1, tracker.get("&cid"))
                                    .setCustomDimension(2, tracker.get("&uid"))
                                    .build());
                        }

                        if(firebaseAnalytics != null){
                            Bundle firebaseBundle = new Bundle();
                            firebaseBundle.putString("btn_camera", "Нажал камера");
                            firebaseAnalytics.logEvent("btn_camera", firebaseBundle);
                        }

                    } catch (Exception er) {
                        er.printStackTrace();
                    }

                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            });
        }
    }

    /**
     * Everything markerClickListener can match: GoogleUserMarker, ClusterMarker, GooglePlaceMarker
     * and track GoogleCluster entries. Only clearMapObjects empties it.
     */
    public ArrayList<Object> mapOverlays = new ArrayList<Object>();

    /**
     * With premium, a dialog offers two modes. Either one starts BuildDirectionTask from the
     * master's stored position to activeUser's position, with "driving" or "walking", and shows a
     * wait indicator; the result arrives in directionListener. Without premium, the premium modal
     * and a toast appear instead.
     */
    private void setupRouteButton() {
        routeDiv.setVisibility(View.VISIBLE);

        if (Model.getInstance().master.is_premium()) {
            userRouteButton.setAlpha(1.0f);
            userRouteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    //Построение маршрута в Гугле
                    try {
                        Navigator.showDialogWithCancel(activity, getString(R.string.build_route_type_text),
                                getString(R.string.build_route_auto), getString(R.string.build_route_walk),
                                getString(R.string.build_route_title), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new BuildDirectionTask(activity,
                                                new LatLng(Model.getInstance().master.getPosition().Lat, Model.getInstance().master.getPosition().Lng),
                                                new LatLng(activeUser.getPosition().Lat, activeUser.getPosition().Lng),
                                                "driving", directionListener).execute();
                                        activity.showProgress(getString(R.string.route_wait), true);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new BuildDirectionTask(activity,
                                                new LatLng(Model.getInstance().master.getPosition().Lat, Model.getInstance().master.getPosition().Lng),
                                                new LatLng(activeUser.getPosition().Lat, activeUser.getPosition().Lng),
                                                "walking", directionListener).execute();
                                        activity.showProgress(getString(R.string.route_wait), true);
                                    }
                                });

                        //логи
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("0")
                                    .setAction("Кнопка Маршрут")
                                    .setCustomDimension(1, tracker.get("&cid"))
                                    .setCustomDimension(2, tracker.get("&uid"))
                                    .build());
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            });
        } else {
            userRouteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (tracker != null) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Только в премиум Маршрут")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }

                    //показать заголовок премиум функции
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    premiumModal = new PremiumFragment();
                    trans.replace(R.id.drawer_layout, premiumModal, "modalPremium");
                    trans.commit();
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            });
        }
    }

    ////////////////////////////////////////////////////МАРШРУТИЗАЦИЯ
    BuildDirectionTask.IDirectionResultListener directionListener = new BuildDirectionTask.IDirectionResultListener() {
        // Receives a route, possibly null, and redraws on the UI thread. The route progress is
        // closed and the new Direction stored (a previous route's shapes go with the next redraw,
        // which clears the map and replays currentDirection). For a non-null route, route mode is
        // entered, and only the first leg of the first route supplies the texts, the step circles
        // and the polyline. currentDirection is stored even when null.
        @Override
        public void onDirectionResult(final Direction direction) {
            Log.d("MapGoogleActivity", "BuildRoute");

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        dismissProgress();

                        currentDirection = direction;
                        if (direction != null) {
                            // Clearing the map removes the route, so routeBuilt makes
                            // refreshMapItems call back into this listener with currentDirection
                            // after each redraw.
                            routeBuilt = true;

                            showRouteViews();
                            hideMapControls();

                            List<Step> stepList = direction.getRouteList().get(0).getLegList().get(0).getStepList();

                            Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                            if (leg.getEndAddress() != null)
                                routeAddressText.setText(leg.getEndAddress());
                            if (leg.getDistance() != null)
                                routeDistanceText.setText(leg.getDistance().getText());
                            if (leg.getDuration() != null)
                                routeTimeText.setText(leg.getDuration().getText());

                            //создаем круги на точках делений маршрутрута
                            for (Step step : stepList) {
                                // A small circle at each step's end point marks where the route
                                // turns.
                                CircleOptions options = new CircleOptions();
                                options.center(step.getEndLocation().getCoordination())
                                        .radius(8.0)
                                        .strokeColor(ThemeManager.currentTheme.primaryColor)
                                        .strokeWidth(1.0f)
                                        .fillColor(ThemeManager.currentTheme.primaryColor);
                                googleMap.addCircle(options);
                            }

                            //Готовим маршрут
                            List<PolylineOptions> polylineOptionList = DirectionConverter.createTransitPolyline(
                                    activity, stepList, 10, ThemeManager.currentTheme.shadowColor, 3, ThemeManager.currentTheme.primaryColor);

                            // DirectionConverter.createTransitPolyline builds the route lines from
                            // the steps in theme colours, and each line is added to the map
                            // separately.
                            for (PolylineOptions polyline : polylineOptionList) {
                                googleMap.addPolyline(polyline);
                            }
                        } else {
                            routeBuilt = false;
                            //Если гугл не определил маршрут показать ошибку
                            Navigator.showDialog(activity, getString(R.string.route_error_text),
                                    getString(R.string.ok), getString(R.string.route_error_title), null);
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Info window adapter registered in onMapReady. Its context, cluster and position are set just
     * before a track marker is acted on, so it always refers to the currently selected track
     * point.
     */
    public TrackInfoWindowAdapter trackInfoWindowAdapter = new TrackInfoWindowAdapter();
    /**
     * Copies the fix into a Position, including a "satellites" count from the extras when present
     * (0 if the key is missing). It stores the Position both as myPosition and as the master's
     * position, then redraws the map.
     */
    @Override
    public void onLocationChanged(Location location) {
        Position pos = new Position();
        pos.Lat = location.getLatitude();
        pos.Lng = location.getLongitude();
        pos.Accuracy = location.getAccuracy();
        pos.Provider = location.getProvider();
        pos.Date = location.getTime();

        try {
            if (location.getExtras() != null) {
                pos.Satellites = location.getExtras().getInt("satellites");
            }
        } catch (Exception er) {
            er.printStackTrace();
        }

        Logger.msg("MapGoogleActivity", "OSM YANDEX GOOGLE локация - "+pos.Lat+" "+pos.Lng);
        myPosition = pos;
        Model.getInstance().master.setPosition(myPosition);

        refreshMapItems();
    }

    /**
     * Used when entering track or route mode; closeTrackModeButton restores everything hidden
     * here.
     */
    private void hideMapControls() {
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            slidingPanel.setPanelState(PanelState.COLLAPSED);
            usersScroll.setVisibility(View.GONE);
            alarmButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Shows the overlay shared by route and track mode, and colours its texts, seek bar and close
     * button with the primary theme colour.
     */
    private void showRouteViews() {
        try {
            closeTrackModeButton.setVisibility(View.VISIBLE);
            routeBlock.setVisibility(View.VISIBLE);
            familyTrackerDiv.setVisibility(View.VISIBLE);
            familyTrackerDiv.setAlpha(0.9f);

            routeTimeText.setTextColor(ThemeManager.currentTheme.primaryColor);
            routeDistanceText.setTextColor(ThemeManager.currentTheme.primaryColor);
            trackingSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.SRC_IN));
            // SeekBar.getThumb exists only from API 16, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                trackingSeekBar.getThumb().setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.SRC_IN);
            }

            GradientDrawable button_drawable = (GradientDrawable) ((LayerDrawable) closeTrackModeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            button_drawable.setColor(ThemeManager.currentTheme.primaryColor);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////ToolBar ChatBadge
    private void setupChatBadge(final MenuItem menuItem) {
        // Swaps in the badge layout as the chat item's action view. The badge starts hidden, and
        // onUpdateView shows it with the count.
        try
        {
            menuItem.setActionView(R.layout.div_badge_chat);

            RelativeLayout notifyCount = (RelativeLayout) menuItem.getActionView();
            chatBadge = (TextView) menuItem.getActionView().findViewById(R.id.action_chat_txt);
            chatBadge.setTextColor(Color.RED);

            chatBadge.setVisibility(View.GONE);

            BackgroundUtils.setBackground(chatBadge, android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.btn_round));

            //Круг
            GradientDrawable btnShape = (GradientDrawable) ((LayerDrawable) chatBadge.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            btnShape.setColor(Color.WHITE);

            // A custom action view takes clicks itself, so its click is forwarded to
            // onOptionsItemSelected to keep opening the chat.
            notifyCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(menuItem);
                }
            });
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    public void onClusterClicked(UserCluster cluster) {
    }

    /**
     * Callback from PlaceCreateFragment. The new place gets a marker without a full redraw.
     */
    @Override
    public void onPlaceAdded(FamilyPlace place) {
        addPlaceMarker(place);
    }
}
