/*
 * Shows one family on a Yandex MapKit map: member markers (nearby members grouped into clusters),
 * family places with radius circles, a sliding panel describing the selected member, and two
 * full-screen modes for a built route and for a day of location history. onCreate resolves the
 * family and builds the map and tracking slider, onStart wires buttons and the panel, onResume
 * starts a 30-second sync timer and location updates, and onPause undoes both. Markers flow from
 * Model into overlayItems, become bitmap items on tapOverlay, and are redrawn by refreshMapItems.
 * The flags trackingMode and routeActive decide what a redraw may clear.
 */
package net.dortenex.myfamily.view.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import net.dortenex.myfamily.view.modal.PlaceCreateFragment;
import net.dortenex.myfamily.view.other.markers.IconFactory;
import net.dortenex.myfamily.view.other.markers.TrackClusterer;
import net.dortenex.myfamily.view.other.markers.UserCluster;
import net.dortenex.myfamily.view.other.markers.UserGrouper;
import net.dortenex.myfamily.view.other.markers.YandexClusterBalloon;
import net.dortenex.myfamily.view.other.markers.YandexCluster;
import net.dortenex.myfamily.view.other.markers.YandexClusterItem;
import net.dortenex.myfamily.view.other.markers.YandexPlaceOverlayItem;
import net.dortenex.myfamily.view.other.markers.YandexUserOverlayItem;
import net.dortenex.myfamily.view.other.overlay.CircleOverlay;
import net.dortenex.myfamily.view.other.overlay.RouteOverlay;
import net.dortenex.myfamily.view.other.slidinguppanel.SlidingUpPanelLayout;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Implements LocationCallback so onLocationChanged receives fixes once onResume registers this
 * activity with LocationClientProvider, and PlaceAddedListener so onPlaceAdded can draw a newly
 * created place at once, without waiting for a full refresh.
 */
public class MapYandexActivity
        extends BaseActivity
        implements LocationCallback, PlaceCreateFragment.PlaceAddedListener {

    /**
     * Bottom panel holding the selected member's details; its state also drives usersScroll, which
     * is visible only while the panel is collapsed.
     */
    SlidingUpPanelLayout slidingPanel;

    RelativeLayout myLocationButton;
    /**
     * Bound in onStart to zoomIn, not to any call feature.
     */
    RelativeLayout zoomInButton;
    /**
     * Bound in onStart to zoomOut, not to tracking.
     */
    RelativeLayout zoomOutButton;
    RelativeLayout inviteButton;
    RelativeLayout alarmButton;

    /**
     * Kept from applyThemeColors; unlike the invite button it is filled with a fixed red rather
     * than the theme's primary colour.
     */
    GradientDrawable alarmBackground;

    /**
     * Resolved in onCreate from the "familyId" extra; when it is null the activity finishes, so
     * the rest of the class reads it without null checks.
     */
    public Family family;
    /**
     * Latest device fix built in onLocationChanged; null until the first fix arrives, and
     * centerOnMyLocation branches on exactly that.
     */
    public Position myPosition;

    /**
     * Created anew in every onResume to run the sync tasks, and cancelled, purged and nulled in
     * onPause, so at most one timer runs at a time.
     */
    Timer syncTimer;

    /**
     * Mixed list of AbstractUser, UserCluster and FamilyPlace objects rebuilt by refreshMapItems;
     * addItemsToMap draws these three types and silently skips anything else.
     */
    ArrayList<Object> overlayItems = new ArrayList<>();

    HorizontalScrollView usersScroll;
    LinearLayout usersList;

    /**
     * Member shown in the sliding panel; set by selectUser or restored from the saved id, and read
     * by the setup helpers, which assume it is non-null.
     */
    public AbstractUser activeUser;

    /**
     * Theme wrappers so the SwitchCompat widgets built in setupNotificationSwitches pick up the
     * current theme; both are created in initUserPanel.
     */
    ContextThemeWrapper alarmThemeContext;
    SwitchCompat alarmSwitch;
    ContextThemeWrapper locationThemeContext;
    SwitchCompat locationSwitch;

    LinearLayout userSettingsLayout;
    RelativeLayout alarmSwitchContainer;
    RelativeLayout locationSwitchContainer;
    RelativeLayout trackerLayout;
    RelativeLayout closeTrackButton;
    RelativeLayout trackingSliderLayout;
    SeekBar trackingSlider;
    RelativeLayout trackingSliderContainer;

    ImageView arrowLeftImage;
    ImageView arrowRightImage;

    /**
     * While true, refreshMapItems returns at once so periodic syncs and location fixes do not wipe
     * the history markers; only closeTrackButton sets it back to false.
     */
    boolean trackingMode = false;
    /**
     * Clusters drawn for the loaded history; findTrackingGroup searches them to map a slider
     * position back to its marker.
     */
    ArrayList<YandexCluster> trackingGroups = new ArrayList<>();
    /**
     * Filtered history points in slider order: slider progress n always refers to
     * trackingPositions.get(n).
     */
    ArrayList<Position> trackingPositions = new ArrayList<>();
    /**
     * Mirrors the slider progress; the arrow buttons step it by one within 0..size-1.
     */
    int trackingIndex;

    /**
     * Last balloon opened for a history cluster; showTrackingBalloon hides it before building the
     * next one.
     */
    public YandexClusterBalloon balloon;

    LinearLayout routeBuildLayout;
    TextView routeAddressLabel;
    TextView routeAddressText;
    TextView routeDistanceText;
    TextView routeTimeText;
    /**
     * Set by a non-null direction result and cleared by a null one and by closeTrackButton; while
     * true, clearMapOverlays keeps circle and route overlays and refreshMapItems redraws the route
     * from currentDirection.
     */
    boolean routeActive = false;
    Direction currentDirection;
    LinearLayout routeBlock;

    MapView mapView;

    /**
     * Obtained from the map controller in onCreate and nulled in onDestroy; every extra overlay
     * (circles, routes, tapOverlay) is added to and removed from it.
     */
    public OverlayManager overlayManager;
    /**
     * The single overlay that carries every marker item; clearing it removes all markers in one
     * call.
     */
    public MapTapOverlay tapOverlay;
    /**
     * Parallel list of every marker item added to tapOverlay, cleared together with it in
     * clearMapOverlays.
     */
    public ArrayList<OverlayItem> mapItems = new ArrayList<>();

    /**
     * Handed to LocationClientProvider in onResume, stopped in onPause and dropped in onDestroy.
     */
    LocationRequestBuilder locationTracker;
    /**
     * Exists only after setupChatBadge has run from onCreateOptionsMenu, which is why onUpdateView
     * checks it for null.
     */
    TextView chatBadgeText;

    private AdView adView;
    private TextView userNameText;
    private RelativeLayout userBorder;
    private RelativeLayout userBorder2;
    private RelativeLayout routeButton;
    private RelativeLayout historyButton;
    private RelativeLayout callButton;
    private RelativeLayout cameraButton;
    private RelativeLayout excludeButton;
    private LinearLayout blockButtonLayout;
    private TextView locationInfoText;
    private TextView accuracyInfoText;
    private TextView addressInfoText;
    private TextView batteryInfoText;
    private RelativeLayout photoLayout;
    private ImageView userPhotoImage;
    private ImageView userBackgroundImage;
    private LinearLayout assistantBlock;
    private TextView assistantAdviceText;
    private LinearLayout historyButtonContainer;
    private LinearLayout cameraButtonContainer;
    private LinearLayout routeButtonContainer;
    private LinearLayout excludeButtonContainer;
    private LinearLayout callButtonContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating the map layout can throw OutOfMemoryError; the activity is then finished
        // instead of crashing.
        try{
            setContentView(R.layout.activity_map_yandex);
        }catch (OutOfMemoryError oom){
            finish();
            return;
        }

        // A missing extra yields id 0; when no family matches, the method returns before any view
        // or map lookup, leaving those fields null for onDestroy to cope with.
        long familyId = getIntent().getLongExtra("familyId", 0);
        family = Model.getInstance().GetFamilyById(familyId);

        if (family == null) {
            finish();
            return;
        }

        setupToolbar();
        setupNavigationView();

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        myLocationButton = (RelativeLayout) findViewById(R.id.btn_my_location);
        zoomInButton = (RelativeLayout) findViewById(R.id.btn_zoom_in);
        zoomOutButton = (RelativeLayout) findViewById(R.id.btn_zoom_out);
        inviteButton = (RelativeLayout) findViewById(R.id.btn_invite_user);
        alarmButton = (RelativeLayout) findViewById(R.id.btn_family_alarm);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openAlarm(activity, family.getFamilyID());
            }
        });
        usersScroll = (HorizontalScrollView) findViewById(R.id.h_scroll_users);
        usersList = (LinearLayout) findViewById(R.id.users_div_list);
        trackerLayout = (RelativeLayout) findViewById(R.id.family_tracker_div);
        closeTrackButton = (RelativeLayout) findViewById(R.id.btn_close_track_mode);
        trackingSliderLayout = (RelativeLayout) findViewById(R.id.tracking_slider);
        trackingSliderContainer = (RelativeLayout) findViewById(R.id.tracking_slider_div);
        arrowLeftImage = (ImageView) findViewById(R.id.ArrowLeftImg);
        arrowRightImage = (ImageView) findViewById(R.id.ArrowRightImg);
        routeBuildLayout = (LinearLayout) findViewById(R.id.div_route_build);
        routeBlock = (LinearLayout) findViewById(R.id.route_block);
        routeAddressText = (TextView) findViewById(R.id.route_address_text);
        routeDistanceText = (TextView) findViewById(R.id.route_distance_text);
        routeTimeText = (TextView) findViewById(R.id.route_time_text);
        routeAddressLabel = (TextView) findViewById(R.id.route_address_lbl);

        mapView = (MapView) findViewById(R.id.yandex_map);

        // markerListener is a field initialiser, so it already exists here; taps on any marker are
        // routed through it.
        tapOverlay = new MapTapOverlay(mapView.getMapController());
        tapOverlay.setMarkerListener(markerListener);

        overlayManager = mapView.getMapController().getOverlayManager();
        overlayManager.addOverlay(tapOverlay);
        // The map's own my-location layer stays off; device fixes arrive through onLocationChanged
        // and are drawn as the master user's marker.
        overlayManager.getMyLocation().setEnabled(false);

        locationTracker = new LocationRequestBuilder();

        // Camera start point, in order of preference: the camera saved by mapListener (X holds
        // latitude, Y longitude), then the master's last position at zoom 10, then a fixed point
        // at zoom 3. A coordinate of exactly 0 counts as "no value", so each branch needs both
        // parts non-zero.
        GeoPoint mapCenter;
        if (Model.getInstance().master.getCurrent_positionX() != 0 && Model.getInstance().master.getCurrent_positionY() != 0) {
            mapCenter = new GeoPoint(Model.getInstance().master.getCurrent_positionX(), Model.getInstance().master.getCurrent_positionY());
            mapView.getMapController().setZoomCurrent((int)Model.getInstance().master.getCurrent_zoom());
        } else if (Model.getInstance().master.getPosition().Lat != 0 && Model.getInstance().master.getPosition().Lng != 0) {
            mapView.getMapController().setZoomCurrent(10);
            mapCenter = new GeoPoint(Model.getInstance().master.getPosition().Lat, Model.getInstance().master.getPosition().Lng);
        } else {
            mapCenter = new GeoPoint(40.78788, -74.01431);
            mapView.getMapController().setZoomCurrent(3);
        }
        // Repositions with the stored master zoom, so whatever zoom the chosen branch set above is
        // replaced by that stored value.
        moveMapTo(mapCenter.getLat(), mapCenter.getLon(), (int) Model.getInstance().master.getCurrent_zoom());

        // The slider is built in code and added to trackingSliderContainer; its progress is an
        // index into trackingPositions.
        trackingSlider = new SeekBar(this);
        trackingSlider.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        trackingSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Every progress change, whether dragged or set by the arrows,
                    // showTrackingBalloon or onTrackingResult, goes through showTrackingPoint; an
                    // out-of-range index throws inside it and is caught here.
                    trackingIndex = progress;
                    showTrackingPoint(trackingIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        trackingSliderContainer.addView(trackingSlider);

        arrowLeftImage.setColorFilter(ThemeManager.currentTheme.primaryColor);
        arrowLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one point; at index 0 the candidate -1 fails the check and nothing
                // happens.
                if (trackingIndex - 1 >= 0) {
                    trackingSlider.setProgress(trackingIndex - 1);
                }
            }
        });
        arrowRightImage.setColorFilter(ThemeManager.currentTheme.primaryColor);
        arrowRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one point; with 5 positions the last valid index is 4, so from 4
                // the candidate 5 is rejected.
                if (trackingIndex + 1 < trackingPositions.size()) {
                    trackingSlider.setProgress(trackingIndex + 1);
                }
            }
        });

        Navigator.checkForUpdate(activity);

        try {
            // Banner ads are added only when the ad-disable time, compared in seconds against the
            // clock, has passed and the master is not premium. showPremiumModal runs either way
            // unless the ad setup throws first.
            if (Model.getInstance().master.GetTimeAdDisable(activity) < (System.currentTimeMillis() / 1000) && !Model.getInstance().master.is_premium()) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(getString(R.string.ad_key));

                LinearLayout mapDiv = (LinearLayout) findViewById(R.id.main_div_map);

                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                adView.setLayoutParams(rp);
                mapDiv.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            showPremiumModal();
        } catch (Exception e) {
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("MapYandexActivity", "onStart");

        // Runs on every start, so the map layer, title and theme colours follow the master's
        // current settings whenever the activity comes back into view.
        applyMapLayer();
        setActionBarTitle();
        applyThemeColors();

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerOnMyLocation();
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.showInviteFragment(activity, family);
            }
        });
        // Child accounts never see the invite button.
        if (Model.getInstance().master.is_child()) {
            inviteButton.setVisibility(View.GONE);
        }

        // Leaves both history and route mode: clears the flags, hides the tracker UI and restores
        // the normal controls. The alarm button is first made visible unconditionally, but
        // onUpdateView then reapplies the member-count rule on the UI thread, so it stays hidden
        // for a one-member family.
        closeTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    trackingMode = false;
                    routeActive = false;

                    if(getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    trackerLayout.setAlpha(0);
                    closeTrackButton.setVisibility(View.INVISIBLE);
                    trackerLayout.setVisibility(View.GONE);
                    trackingSliderLayout.setVisibility(View.GONE);

                    if(family.getMembers().size() > 1){
                        alarmButton.setVisibility(View.VISIBLE);
                    }
                    usersScroll.setVisibility(View.VISIBLE);
                    alarmButton.setVisibility(View.VISIBLE);
                    zoomInButton.setVisibility(View.VISIBLE);
                    zoomOutButton.setVisibility(View.VISIBLE);
                    myLocationButton.setVisibility(View.VISIBLE);

                    // Only possible now that trackingMode is false; this redraw replaces the
                    // history or route markers with the family's normal markers.
                    onUpdateView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Slight transparency lets the map show through the floating controls; the alpha values
        // are cosmetic.
        try {
            zoomOutButton.setAlpha(0.9f);
            zoomInButton.setAlpha(0.9f);
            myLocationButton.setAlpha(0.9f);
            trackerLayout.setAlpha(0.9f);
            trackingSliderLayout.setAlpha(0.95f);
        } catch(Exception e){
            Logger.msg("MapYandexActivity", e.getMessage());
        }

        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("MapYandexActivity", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("MapYandexActivity", "onPanelStateChanged " + newState);

                // Keeps the member strip from overlapping the panel: visible only when collapsed,
                // hidden for expanded, anchored or dragging states.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED){
                    usersScroll.setVisibility(View.VISIBLE);
                } else {
                    usersScroll.setVisibility(View.GONE);
                }
            }
        });

        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Starting collapsed means selectUser's first tap moves the panel to ANCHORED, which stops
        // at the anchor point set next.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setAnchorPoint(0.35f);

        // Looks the panel views up again and reapplies the theme colours on each start.
        initUserPanel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.msg("MapYandexActivity", "onResume");

        // The listener is attached only while resumed and removed in onPause, so camera state is
        // recorded only while the activity is in the foreground.
        if (mapView != null) {
            mapView.getMapController().addMapListener(mapListener);
        }
        onUpdateView();

        // First run after 1 second, then every 30 seconds, on the Timer's own thread:
        // SyncLocationTask for this family and a general SyncTask.
        syncTimer = new Timer();
        syncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new SyncLocationTask(activity, family).execute();
                new SyncTask(activity, null).execute();
            }
        }, 1000, 30 * 1000);

        // Starts location delivery to onLocationChanged with locationTracker as the request
        // builder.
        LocationClientProvider.with(getApplicationContext()).provider(locationTracker).start(this);
    }

    /**
     * Full redraw used by onResume, closeTrackButton and the base class: map markers, panel for
     * activeUser and the member strip. The badge and alarm updates are posted to the UI thread, so
     * this works from whichever thread calls it.
     */
    @Override
    public void onUpdateView() {

        super.onUpdateView();

        try {
            refreshMapItems();
            showUserInfo(activeUser);
            updateUserList();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatBadgeText != null) {
                        // The badge shows getCountMTE() only when it is positive; 0 hides it.
                        if (family.getCountMTE() > 0) {
                            chatBadgeText.setText(String.valueOf(family.getCountMTE()));
                            chatBadgeText.setVisibility(View.VISIBLE);
                        } else {
                            chatBadgeText.setVisibility(View.GONE);
                        }
                    }

                    // The family alarm makes sense only with someone else in the family, so it is
                    // hidden when the family has one member.
                    if(family.getMembers().size() > 1) {
                        alarmButton.setVisibility(View.VISIBLE);
                    } else {
                        alarmButton.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume in reverse: stops location requests, stops the sync timer, detaches the
        // camera listener.
        locationTracker.stop();

        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer.purge();
            syncTimer = null;
        }

        if (mapView != null) {
            mapView.getMapController().removeMapListener(mapListener);
        }
        clearUserList();
        // Hands the master object, including the zoom and centre written by mapListener, to
        // UpdateMasterData, which is how onCreate can restore the camera next time.
        Model.getInstance().UpdateMasterData(activity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.msg("MapYandexActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        Logger.msg("MapYandexActivity", "onDestroy");

        locationTracker = null;

        // The map is not set up when onCreate finished early
        if (overlayManager != null) {
            overlayManager.removeOverlay(tapOverlay);
            overlayManager.destroyed();
            overlayManager = null;
        }
        tapOverlay = null;
        if (mapView != null) {
            mapView.getMapController().mapLayers.clear();
            mapView.getMapController().getTileStorage().reset();
        }
        mapListener = null;
        if (mapView != null) {
            mapView.removeAllViews();
            mapView = null;
        }

        super.onDestroy();
    }

    /**
     * Kept as fields after inflation; their visibility depends on family size, authorship and
     * child status.
     */
    MenuItem deleteFamilyItem;
    MenuItem exitItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        this.menu = menu;

        deleteFamilyItem = menu.findItem(R.id.action_delete_family);
        exitItem = menu.findItem(R.id.action_exit);

        // Worked cases: two or more members and the master is not the author, Exit shows and
        // Delete hides; two or more members and the master is the author, both hide; a single
        // member, only Delete shows. The child check below then hides both whatever the earlier
        // result.
        if (family.getMembers().size() > 1) {
            deleteFamilyItem.setVisible(false);
            exitItem.setVisible(true);
            if (Model.getInstance().master.getPublicId() == family.getAuthorId()) {
                deleteFamilyItem.setVisible(false);
                exitItem.setVisible(false);
            }
        } else {
            deleteFamilyItem.setVisible(true);
            exitItem.setVisible(false);
        }

        if (Model.getInstance().master.is_child()) {
            deleteFamilyItem.setVisible(false);
            exitItem.setVisible(false);
        }

        // The chat item gets a custom action view carrying the unread badge.
        final MenuItem menuItem = menu.findItem(R.id.action_chat);
        setupChatBadge(menuItem);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_update:
                startUpdateTimer();
                return true;
            case R.id.action_delete_family:
                // Confirmation dialog; the listener passed here deletes the family through Model
                // and returns to the main screen.
                Navigator.showDialogWithCancel(
                        activity,
                        getString(R.string.delete_family),
                        getString(R.string.modal_family_exit_cancel),
                        getString(R.string.delete_family_lbl),
                        getString(R.string.delete_family_lbl_title),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Model.getInstance().DeleteFamily(activity, family);
                                Navigator.openMain(activity);
                            }
                        }
                );
                return true;
            case R.id.action_exit:
                // Confirmation dialog; the listener removes the master from the family and returns
                // to the main screen.
                Navigator.showDialogWithCancel(
                        activity,
                        getString(R.string.modal_family_exit_question),
                        getString(R.string.modal_family_exit_cancel),
                        getString(R.string.user_btn_exclude),
                        getString(R.string.modal_family_exit_title),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Model.getInstance().ExitMember(activity, family, Model.getInstance().master.getPublicId());
                                Navigator.openMain(activity);
                            }
                        }
                );
                return true;
            case R.id.action_settings:
                Navigator.openSettings(activity);
                return true;
            case R.id.action_help:
                Navigator.openHelp(activity);
                return true;
            case R.id.action_chat:
                Navigator.openChat(activity, family.getFamilyID());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the member id is saved; onRestoreInstanceState looks the user up again.
        if (activeUser != null) {
            outState.putLong("currentActiveUser", activeUser.getPublicId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only when nothing is selected yet; a missing key reads as id 0 and is passed to
        // GetUserById as is.
        if (activeUser == null) {
            activeUser = Model.getInstance().GetUserById(savedInstanceState.getLong("currentActiveUser"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel and leaves the activity only when the
        // panel is already collapsed.
        if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle();
        if (getSupportActionBar() != null && family.getName() != null) {
            getSupportActionBar().setTitle(family.getName());
        }
    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();
        try {
            // Assumes each button background's current drawable is a LayerDrawable with a
            // btn_shape layer; any other shape throws and is logged, leaving the default colours.
            GradientDrawable inviteButtonShape = ((GradientDrawable) ((LayerDrawable) inviteButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape));
            inviteButtonShape.setColor(ThemeManager.currentTheme.primaryColor);

            alarmBackground = ((GradientDrawable) ((LayerDrawable) alarmButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape));
            alarmBackground.setColor(Color.rgb(255, 51, 51));
        } catch (Exception e){
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    private void updateUserList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The strip is rebuilt from scratch each time; inserting at index 0 reverses the
                // order, so the last user from GetFamilyUsers ends up leftmost.
                usersList.removeAllViews();
                List<AbstractUser> users = Model.getInstance().GetFamilyUsers(family);
                for (AbstractUser u : users) {

                    RelativeLayout userIcon = new IconFactory().createMapUserIcon(activity, u);
                    usersList.addView(userIcon, 0);
                }
            }
        });
    }

    private void clearUserList() {
        usersList.removeAllViews();
    }

    /**
     * Maps the master's map type onto layer positions 0, 1 and 2 of the controller's layer list.
     * Any other type is not drawn here at all and is handed to Navigator.openMap for this family.
     */
    private void applyMapLayer() {
        if (mapView != null) {
            List<MapLayer> mapLayers = mapView.getMapController().getListMapLayer();
            switch (Model.getInstance().master.getMap_type()) {
                case YandexNormal:
                    mapView.getMapController().setCurrentMapLayer(mapLayers.get(0));
                    break;
                case YandexSputnik:
                    mapView.getMapController().setCurrentMapLayer(mapLayers.get(1));
                    break;
                case YandexNarod:
                    mapView.getMapController().setCurrentMapLayer(mapLayers.get(2));
                    break;
                default:
                    Navigator.openMap(activity, family.getFamilyID(), false);
                    break;
            }
        }
    }

    private void centerOnMyLocation() {
        // Without a fix yet, the steps go in order: request location permission and stop; if
        // location settings are off, show a dialog whose listener opens the system location
        // settings; otherwise show an informational dialog. With a fix, the map centres on it at
        // zoom 19.
        if (myPosition == null) {
            if (!PermissionHelper.getInstance().hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionHelper.getInstance().requestLocationPermission(this);
                return;
            }

            if (!LocationClientProvider.with(getApplicationContext()).state().isEnabled()) {
                Navigator.showDialogWithCancel(
                        activity,
                        getString(R.string.no_geolocation_text),
                        getString(R.string.no_geolocation_setting),
                        getString(R.string.btn_cancel),
                        getString(R.string.no_geolocation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(intent);
                            }
                        },
                        null
                );
            } else {
                Navigator.showDialog(
                        this,
                        getString(R.string.no_geolocation_text_onmap_click),
                        getString(R.string.ok),
                        getString(R.string.no_geo_title),
                        null
                );
            }
        } else {
            moveMapTo(myPosition.Lat, myPosition.Lng, 19);
        }
    }

    /**
     * Quietly ignores a missing map and any coordinate equal to 0, so a point such as lat 0.0, lon
     * 30.0 never moves the camera.
     */
    private void moveMapTo(double lat, double lon, int zoom) {
        if (mapView == null || mapView.getMapController() == null) {
            return;
        }
        if (lat != 0 && lon != 0) {
            mapView.getMapController().setPositionNoAnimationTo(new GeoPoint(lat, lon), zoom);
        }
    }

    /**
     * Works from the stored master zoom, not the map's live zoom, and keeps it at 3 or above: from
     * 10 it goes to 9, at 3 nothing happens. The new value is stored so later moveMapTo calls
     * reuse it.
     */
    private void zoomOut() {
        int currentZoom = (int)Model.getInstance().master.getCurrent_zoom();
        int zoom = currentZoom - 1;
        if (currentZoom > 3) {
            setMapZoom(zoom);
            Model.getInstance().master.setCurrent_zoom(zoom);
        }
    }

    /**
     * Mirror of zoomOut with an upper bound of 19: from 19 nothing happens, from 18 the map and
     * the stored zoom become 19.
     */
    private void zoomIn() {
        int currentZoom = (int)Model.getInstance().master.getCurrent_zoom();
        int zoom = currentZoom + 1;
        if (currentZoom < 19) {
            setMapZoom(zoom);
            Model.getInstance().master.setCurrent_zoom(zoom);
        }
    }

    public void onClusterClicked(UserCluster cluster) {
    }

    /**
     * Changes the map only; callers that want the zoom to persist must also update the master, as
     * zoomIn and zoomOut do.
     */
    public void setMapZoom(int zoom) {
        if (mapView == null) {
            return;
        }
        mapView.getMapController().setZoomCurrent(zoom);
    }

    @Override
    public void onPlaceAdded(FamilyPlace place) {
        addPlaceMarker(place);
    }

    /**
     * Rebuilds all normal markers: clears, groups nearby members through UserGrouper, appends
     * every family place and draws. A route in progress is redrawn from currentDirection because
     * the markers were just cleared.
     */
    public void refreshMapItems() {
        if (trackingMode) {
            return;
        }
        clearMapOverlays();

        overlayItems = UserGrouper.groupNearbyUsers(Model.getInstance().GetFamilyUsers(family));

        for (FamilyPlace place : family.getPlaces()) {
            overlayItems.add(place);
        }

        addItemsToMap();

        if (routeActive) {
            directionListener.onDirectionResult(currentDirection);
        }
    }

    /**
     * Markers and any open balloon are always cleared. Circle and route overlays go only when no
     * route is active, so an active route is left for directionListener to replace. Any exception
     * is logged and the rest skipped.
     */
    public void clearMapOverlays() {
        try {
            if (mapView != null) {
                mapItems.clear();
                tapOverlay.clearOverlayItems();
                mapView.getMapController().hideBalloon();
                if (!routeActive) {
                    for (Object overlay : overlayManager.getOverlays()) {
                        if (overlay instanceof CircleOverlay) {
                            CircleOverlay circleOverlay = (CircleOverlay) overlay;
                            circleOverlay.clearOverlayItems();
                            overlayManager.removeOverlay(circleOverlay);
                        } else if (overlay instanceof RouteOverlay) {
                            RouteOverlay routeOverlay = (RouteOverlay) overlay;
                            routeOverlay.clearOverlayItems();
                            overlayManager.removeOverlay(routeOverlay);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    /**
     * Posted to the UI thread because callers such as onLocationChanged and the sync tasks may run
     * elsewhere.
     */
    public void addItemsToMap() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Object object : overlayItems) {
                    if (object instanceof AbstractUser) {
                        addUserMarker((AbstractUser) object);
                    } else if (object instanceof UserCluster) {
                        addClusterMarker((UserCluster) object);
                    } else if (object instanceof FamilyPlace) {
                        addPlaceMarker((FamilyPlace) object);
                    }
                }
            }
        });
    }

    /**
     * Renders the cluster icon view to a bitmap so the map can draw it as a marker at the
     * cluster's coordinates.
     */
    private void addClusterMarker(UserCluster userCluster) {
        if (mapView == null){
            return;
        }
        IconFactory factory = new IconFactory();
        RelativeLayout container = factory.createClusterIcon(this, userCluster);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), factory.createBitmapFromView(container));
        YandexClusterItem overlay = new YandexClusterItem(
                userCluster,
                new GeoPoint(userCluster.getLat(), userCluster.getLng()),
                bitmapDrawable
        );
        tapOverlay.addOverlayItem(overlay);
        mapItems.add(overlay);
    }

    private void addUserMarker(AbstractUser user) {
        // A member with no known position (both coordinates 0) gets no marker, though they still
        // appear in the strip.
        if (user.getPosition().Lat == 0 && user.getPosition().Lng == 0) {
            return;
        }
        IconFactory factory = new IconFactory();
        RelativeLayout container = factory.createUserLabelIcon(this, user);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), factory.createBitmapFromView(container));
        YandexUserOverlayItem overlay = new YandexUserOverlayItem(
                user,
                new GeoPoint(user.getPosition().Lat, user.getPosition().Lng),
                bitmapDrawable
        );
        tapOverlay.addOverlayItem(overlay);
        mapItems.add(overlay);
    }

    /**
     * Besides the marker, each place gets a CircleOverlay of radius place.getDistance() added
     * straight to the overlay manager; clearMapOverlays is what removes it later.
     */
    private void addPlaceMarker(FamilyPlace place) {
        if (mapView == null) {
            return;
        }
        IconFactory factory = new IconFactory();
        RelativeLayout container = factory.createPlaceIcon(this, place);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), factory.createBitmapFromView(container));
        YandexPlaceOverlayItem overlay = new YandexPlaceOverlayItem(
                place,
                new GeoPoint(place.getLat(), place.getLng()),
                bitmapDrawable
        );
        tapOverlay.addOverlayItem(overlay);
        mapItems.add(overlay);

        CircleOverlay circleOverlay = new CircleOverlay(mapView.getMapController(), place.getLat(), place.getLng(), place.getDistance());
        mapView.getMapController().getOverlayManager().addOverlay(circleOverlay);
    }

    /**
     * Selecting toggles the panel: from COLLAPSED it opens to ANCHORED, from any other state it
     * collapses. The panel contents are refreshed either way.
     */
    public void selectUser(AbstractUser user) {
        if (user == null) {
            return;
        }

        activeUser = user;
        moveMapTo(user.getPosition().Lat, user.getPosition().Lng, (int) Model.getInstance().master.getCurrent_zoom());

        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        } else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        showUserInfo(activeUser);
    }

    /**
     * Centres on the place and opens EditPlaceFragment for it in the drawer_layout container under
     * the tag "editPlace".
     */
    public void selectPlace(FamilyPlace place) {
        if (place == null) {
            return;
        }

        moveMapTo(place.getLat(), place.getLng(), (int) Model.getInstance().master.getCurrent_zoom());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        EditPlaceFragment placeModal = new EditPlaceFragment();
        placeModal.setFamily(family);
        placeModal.setPlace(place);
        transaction.replace(R.id.drawer_layout, placeModal, "editPlace");
        transaction.commit();
    }

    /**
     * Receives every tap that MapTapOverlay matches to an item and dispatches by item type;
     * YandexCluster items exist only in history mode.
     */
    public OnMarkerClickListener markerListener = new OnMarkerClickListener() {
        @Override
        public void onMarkerClick(OverlayItem overlayItem) {

            Logger.msg("MapYandexActivity", "Нажали на маркер яндекса");

            // Centre on the marker, then shift the centre 200 px down the screen
            mapView.getMapController().setPositionNoAnimationTo(overlayItem.getGeoPoint());

            // The screen point is taken while the marker is at the centre, then pushed 200 px
            // lower; converting it back to a geo point afterwards ends with the marker 200 px
            // above the centre.
            ScreenPoint centerPoint = mapView.getMapController().getScreenPoint(mapView.getMapController().getMapCenter());
            centerPoint.setX(centerPoint.getX());
            centerPoint.setY(centerPoint.getY() + 200);

            if (overlayItem instanceof YandexUserOverlayItem) {
                YandexUserOverlayItem overlay = (YandexUserOverlayItem) overlayItem;
                selectUser(overlay.getUser());
            } else if (overlayItem instanceof YandexClusterItem) {
                YandexClusterItem overlay = (YandexClusterItem) overlayItem;
                onClusterClicked(overlay.getCluster());
            } else if (overlayItem instanceof YandexPlaceOverlayItem) {
                YandexPlaceOverlayItem overlay = (YandexPlaceOverlayItem) overlayItem;
                selectPlace(overlay.getPlace());
            } else if (overlayItem instanceof YandexCluster) {
                YandexCluster cluster = (YandexCluster) overlayItem;
                showTrackingBalloon(cluster);
            }

            mapView.getMapController().setPositionNoAnimationTo(new GeoPoint(
                    mapView.getMapController().getGeoPoint(centerPoint).getLat(),
                    mapView.getMapController().getGeoPoint(centerPoint).getLon())
            );
        }
    };

    OnMapListener mapListener = new OnMapListener() {
        @Override
        public void onMapActionEvent(MapEvent mapEvent) {
            // Only the ends of a move or a zoom are handled; every other event is ignored.
            if (mapEvent.getMsg() == MapController.MSG_MOVE_END || mapEvent.getMsg() == MapController.MSG_ZOOM_END) {
                // Zoom is capped at level 19; the camera state is kept on the master user
                float currentZoom = mapView.getMapController().getZoomCurrent();
                // Example: a gesture that reaches zoom 20 is reset to 19 and the camera animates
                // to the event's point, so 19 is what gets stored.
                if (currentZoom > 19) {
                    GeoPoint geoPoint = new GeoPoint(mapEvent.getX(), mapEvent.getY());
                    mapView.getMapController().setZoomCurrent(19);
                    mapView.getMapController().setPositionAnimationTo(geoPoint);
                    currentZoom = 19;
                }

                ScreenPoint centerPoint = mapView.getMapController().getScreenPoint(mapView.getMapController().getMapCenter());
                // The camera is saved on the master with latitude in positionX and longitude in
                // positionY, which is the order onCreate reads them back in.
                Model.getInstance().master.setCurrent_zoom(currentZoom);
                Model.getInstance().master.setCurrent_positionX(mapView.getMapController().getGeoPoint(centerPoint).getLat());
                Model.getInstance().master.setCurrent_positionY(mapView.getMapController().getGeoPoint(centerPoint).getLon());
                Logger.msg("MapYandexActivity", "Zoom - " + currentZoom);
            }
        }
    };

    /**
     * Callback for BuildDirectionTask, also replayed by refreshMapItems with currentDirection. It
     * removes every circle and route first, so a replay never stacks two routes, then hides the
     * progress dialog. A null result clears routeActive and shows an error dialog.
     */
    BuildDirectionTask.IDirectionResultListener directionListener = new BuildDirectionTask.IDirectionResultListener() {
        @Override
        public void onDirectionResult(final Direction direction) {
            Log.d("MapYandexActivity", "BuildRoute");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mapView != null) {
                            for (Object overlay : overlayManager.getOverlays()) {
                                if (overlay instanceof CircleOverlay) {
                                    CircleOverlay circleOverlay = (CircleOverlay) overlay;
                                    circleOverlay.clearOverlayItems();
                                    overlayManager.removeOverlay(circleOverlay);
                                } else if (overlay instanceof RouteOverlay) {
                                    RouteOverlay routeOverlay = (RouteOverlay) overlay;
                                    routeOverlay.clearOverlayItems();
                                    overlayManager.removeOverlay(routeOverlay);
                                }
                            }
                        }
                        dismissProgress();
                        currentDirection = direction;
                        if (direction != null) {
                            routeActive = true;
                            showTrackingControls();
                            hideMapControls();
                            // Only the first leg of the first route is used for the address,
                            // distance, time and polyline; an empty list throws and is caught
                            // below.
                            List<Step> stepList = direction.getRouteList().get(0).getLegList().get(0).getStepList();
                            Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                            if (leg.getEndAddress() != null) {
                                routeAddressText.setText(leg.getEndAddress());
                            }
                            if (leg.getDistance() != null) {
                                routeDistanceText.setText(leg.getDistance().getText());
                            }
                            if (leg.getDuration() != null) {
                                routeTimeText.setText(leg.getDuration().getText());
                            }
                            for (Step step : stepList) {
                            }
                            // The route line is 10 dp wide, converted to pixels for the overlay.
                            RouteOverlay routeOverlay = new RouteOverlay(mapView.getMapController(), stepList, Utils.GetPxFromDp(activity, 10));
                            mapView.getMapController().getOverlayManager().addOverlay(routeOverlay);
                        } else {
                            routeActive = false;
                            Navigator.showDialog(activity, getString(R.string.route_error_text), getString(R.string.ok), getString(R.string.route_error_title), null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Result of LoadTrackingTask. An empty list resets trackingPositions and only shows a no-data
     * dialog, leaving normal mode untouched. Otherwise the activity enters history mode, filters
     * and clusters the points, and points the slider at the first one.
     */
    LoadTrackingTask.ITrackingResultListener trackingListener = new LoadTrackingTask.ITrackingResultListener() {
        @Override
        public void onTrackingResult(ArrayList<Position> positions, AbstractUser user) {
            trackingPositions = new ArrayList<Position>();
            if (positions.size() == 0) {
                Navigator.showDialog(
                        activity,
                        getString(R.string.modal_tracking_no_data),
                        getString(R.string.ok),
                        getString(R.string.family_no_data_title),
                        null
                );
            } else {
                try {
                    trackingMode = true;
                    trackingSliderLayout.setVisibility(View.VISIBLE);
                    showTrackingControls();
                    hideMapControls();
                    routeAddressLabel.setVisibility(View.GONE);
                    routeBlock.setVisibility(View.GONE);
                    try {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                        // The header date comes from the first raw position's millisecond
                        // timestamp, formatted as day and month name in the device locale; the
                        // count shown is the raw total, before filtering.
                        cal.setTimeInMillis(positions.get(0).Date);

                        String userName = !user.getName().trim().equals("") ? user.getName() : Utils.getDefaultName(activity);

                        routeAddressText.setText(userName + " - " + getString(R.string.modal_tracking_lbl_track) + " " + sdf.format(cal.getTime()) + "\n" + positions.size() + getString(R.string.modal_tracking_lbl_track2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    List<Position> filtered = TrackClusterer.filterReliable(positions);
                    List<YandexCluster> clusters = TrackClusterer.clusterByYandexPoint(filtered);
                    // Called directly because refreshMapItems now returns early while trackingMode
                    // is true.
                    clearMapOverlays();
                    trackingGroups.clear();
                    for (YandexCluster cluster : clusters) {
                        addTrackingMarker(cluster);
                        trackingGroups.add(cluster);
                    }
                    // Only the filtered points go into trackingPositions, so the slider range
                    // matches them: 12 filtered points give a maximum of 11.
                    trackingPositions.addAll(filtered);

                    trackingIndex = 0;
                    trackingSlider.setMax(trackingPositions.size() - 1);
                    trackingSlider.setProgress(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Looks up the panel views and applies theme colours; any lookup or cast failure is logged and
     * the remaining views keep their default look.
     */
    public void initUserPanel() {
        try {
            userNameText = (TextView) findViewById(R.id.user_name);
            userBorder = (RelativeLayout) findViewById(R.id.user_border);
            userBorder2 = (RelativeLayout) findViewById(R.id.user_border2);

            routeButton = (RelativeLayout) findViewById(R.id.user_btn_route);
            historyButton = (RelativeLayout) findViewById(R.id.user_btn_history);
            callButton = (RelativeLayout) findViewById(R.id.user_btn_call);
            cameraButton = (RelativeLayout) findViewById(R.id.user_btn_camera);
            excludeButton = (RelativeLayout) findViewById(R.id.user_btn_exclude);

            locationInfoText = (TextView) findViewById(R.id.user_info_location);
            accuracyInfoText = (TextView) findViewById(R.id.user_info_accuracy);
            addressInfoText = (TextView) findViewById(R.id.user_info_address);
            batteryInfoText = (TextView) findViewById(R.id.user_info_battary);

            userPhotoImage = (ImageView) findViewById(R.id.user_img_photo);
            userBackgroundImage = (ImageView) findViewById(R.id.user_img_background);
            photoLayout = (RelativeLayout) findViewById(R.id.user_photo_div);
            blockButtonLayout = (LinearLayout) findViewById(R.id.user_btn_block);

            assistantBlock = (LinearLayout) findViewById(R.id.user_asistent_block);
            assistantAdviceText = (TextView) findViewById(R.id.user_asistent_advice);

            historyButtonContainer = (LinearLayout) findViewById(R.id.btn_history_div);
            cameraButtonContainer = (LinearLayout) findViewById(R.id.btn_camera_div);
            routeButtonContainer = (LinearLayout) findViewById(R.id.btn_route_div);
            excludeButtonContainer = (LinearLayout) findViewById(R.id.btn_exclude_div);
            callButtonContainer = (LinearLayout) findViewById(R.id.btn_call_div);
            userSettingsLayout = (LinearLayout) findViewById(R.id.div_user_settings);

            alarmSwitchContainer = (RelativeLayout) findViewById(R.id.notify_alarm_div);
            locationSwitchContainer = (RelativeLayout) findViewById(R.id.notify_location_div);

            userBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            userBorder2.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

            // Multiplying the primary colour over the background image tints it rather than
            // replacing it.
            userBackgroundImage.setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.MULTIPLY);

            GradientDrawable photoFrameShape = ((GradientDrawable) ((LayerDrawable) photoLayout.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape));
            photoFrameShape.setColor(Color.WHITE);
            photoFrameShape.setStroke(Utils.GetPxFromDp(this, 1), ThemeManager.currentTheme.primaryColor);

            ((GradientDrawable) ((LayerDrawable) historyButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape)).setColor(ThemeManager.currentTheme.primaryColor);
            ((GradientDrawable) ((LayerDrawable) cameraButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape)).setColor(ThemeManager.currentTheme.primaryColor);
            ((GradientDrawable) ((LayerDrawable) callButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape)).setColor(ThemeManager.currentTheme.primaryColor);
            ((GradientDrawable) ((LayerDrawable) routeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape)).setColor(ThemeManager.currentTheme.primaryColor);
            ((GradientDrawable) ((LayerDrawable) excludeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape)).setColor(ThemeManager.currentTheme.primaryColor);

            alarmThemeContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
            locationThemeContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
        } catch(Exception e){
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    /**
     * Fills the panel for user on the UI thread; a null user leaves the panel as it is. The
     * settings block tests activeUser rather than the parameter, so the two should match when this
     * is called.
     */
    public void showUserInfo(final AbstractUser user) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if (user == null) {
                            return;
                        }
                        // A null or empty name falls back to the default name; for the master it
                        // is replaced below by the "you" string.
                        if (user.getName() == null) {
                            userNameText.setText(Utils.getDefaultName(activity));
                        } else {
                            userNameText.setText(user.getName().equals("") ? Utils.getDefaultName(activity) : user.getName());
                        }
                        if (user.getImageUrl() != null && !user.getImageUrl().trim().equals("")) {
                            int circleSize = Utils.GetPxFromDp(activity, 100);
                            com.squareup.picasso.Picasso.with(activity).load(user.getImageUrl()).resize(circleSize, circleSize).centerCrop().placeholder(R.drawable.progress).transform(new CircleTransform()).into(userPhotoImage);
                        } else {
                            // Without an image URL the photo is the drawable resource named
                            // "default_" plus the user's picture index, looked up by name at
                            // runtime.
                            int resourceId = getResources().getIdentifier("drawable/default_" + user.getPicIndex(), "drawable", getPackageName());
                            userPhotoImage.setImageResource(resourceId);
                        }
                        // 0,0 means no position has been recorded; otherwise the fix time is
                        // shown.
                        if (user.getPosition().Lat == 0 && user.getPosition().Lng == 0) {
                            locationInfoText.setText(getString(R.string.user_lbl_location_no_data));
                        } else {
                            locationInfoText.setText(Utils.DateWithDayWrite(user.getPosition().Date));
                        }
                        if ((int) user.getPosition().Accuracy > 0) {

                            // Both units are truncated to integers: an accuracy of 12.7 m shows
                            // "12" metres and 12.7 / 0.305 = 41.6, shown as 41 feet.
                            String meters = (int) user.getPosition().Accuracy + getString(R.string.distance_m);
                            String feet = (int) (user.getPosition().Accuracy / 0.305) + getString(R.string.distance_feet);

                            accuracyInfoText.setText(meters + " (" + feet + ")");
                        } else {
                            accuracyInfoText.setText("-");
                        }
                        // A battery value of 0 is treated as unknown and shown as "-".
                        if (user.getBattary() != 0) {
                            batteryInfoText.setText(user.getBattary() + "%");
                        } else {
                            batteryInfoText.setText("-");
                        }
                        if (user.getPublicId() == Model.getInstance().master.getPublicId()) {
                            userNameText.setText(getString(R.string.you));
                            userBorder.setVisibility(View.GONE);
                            blockButtonLayout.setVisibility(View.GONE);
                        } else {
                            userBorder.setVisibility(View.VISIBLE);
                            blockButtonLayout.setVisibility(View.VISIBLE);
                        }
                        if (!Model.getInstance().master.is_child() && activeUser.getPublicId() != Model.getInstance().master.getPublicId()) {
                            userSettingsLayout.setVisibility(View.VISIBLE);
                            setupNotificationSwitches();
                        } else {
                            userSettingsLayout.setVisibility(View.GONE);
                        }

                        setupCallAction();
                        setupCameraButton();
                        setupExcludeButton();
                        setupRouteButton();
                        setupHistoryButton();

                        // "-" stays until GeoCodeTask reports back; its callback posts the text to
                        // the UI thread.
                        addressInfoText.setText("-");
                        new GeoCodeTask(activity, user, new GeoCodeTask.ICallbackGeoCodeTask() {
                            @Override
                            public void callback(final String message) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            addressInfoText.setText(message);
                                        } catch (Exception e) {
                                            Logger.msg("MapYandexActivity", e.getMessage());
                                        }
                                    }
                                });
                            }
                        }).execute();

                        String advice = AdviceHelper.getInstance().getRandomAdvice(activity);
                        // No advice available hides the assistant block entirely.
                        if (advice == null) {
                            assistantBlock.setVisibility(View.GONE);
                        } else {
                            assistantAdviceText.setText(advice);
                            assistantBlock.setVisibility(View.VISIBLE);
                        }
                    } catch(Exception e){
                        Logger.msg("MapYandexActivity", e.getMessage());
                    }
                }
            });
        } catch(Exception e){
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    private void setupCallAction(){
        callButtonContainer.setVisibility(View.VISIBLE);
        // Full opacity marks calls as available only for child accounts; others get a dimmed
        // button whose tap shows a toast.
        if (activeUser.is_child()) {
            callButton.setAlpha(1f);
        } else {
            callButton.setAlpha(0.3f);
        }

        callButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The microphone permission is requested on the first tap; the call opens only
                    // on a later tap once it has been granted.
                    if (activeUser.is_child()) {
                        if (!PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                            PermissionHelper.getInstance().requestMicrophonePermission(activity);
                        } else {
                            Navigator.openVoIP(activity, activeUser);
                        }
                    } else {
                        showInfoToast(getString(R.string.toast_notify_no_kid_mode));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupHistoryButton(){
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the date picker for the selected member's history.
                if (Model.getInstance().master.getTracking().size() >= 0) {
                    showTrackingDatePicker();
                } else {
                    Navigator.showDialog(
                            activity,
                            getString(R.string.modal_tracking_no_data),
                            getString(R.string.ok),
                            getString(R.string.family_no_data_title),
                            null
                    );
                }
            }
        });
    }

    private void setupExcludeButton(){

        excludeButtonContainer.setVisibility(View.VISIBLE);

        // Viewing yourself, the button stays visible; viewing someone else, it shows only when the
        // master authored the family. Example: a non-author master looking at another member sees
        // no exclude button.
        if (activeUser.getPublicId() != Model.getInstance().master.getPublicId()) {
            if (family.getAuthorId() != Model.getInstance().master.getPublicId()) {
                excludeButtonContainer.setVisibility(View.GONE);
            } else {
                excludeButtonContainer.setVisibility(View.VISIBLE);
            }
        }

        excludeButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.showDialogWithCancel(
                        activity,
                        getString(R.string.exclude_family_text),
                        getString(R.string.cancel),
                        getString(R.string.exclude_family_btn),
                        getString(R.string.exclude_family_title),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the selected member (not necessarily the master) from
                                // the family, then starts the update timer.
                                Model.getInstance().ExitMember(activity, family, activeUser.getPublicId());
                                startUpdateTimer();
                            }
                        }
                );
            }
        });
    }

    private void setupCameraButton(){
        cameraButtonContainer.setVisibility(View.VISIBLE);
        // Non-premium masters get a dimmed button and a toast. Premium masters get full opacity
        // and photo access only for child accounts.
        if (Model.getInstance().master.is_premium()) {
            cameraButton.setAlpha(1f);

            if (activeUser.is_child()) {
                cameraButton.setAlpha(1f);
            } else {
                cameraButton.setAlpha(0.3f);
            }

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (activeUser.is_child()) {
                            Navigator.openPhotoList(activity, activeUser.getPublicId());
                        } else {
                            showInfoToast(getString(R.string.toast_notify_no_kid_mode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            cameraButton.setAlpha(0.3f);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            });
        }
    }

    private void setupRouteButton(){
        routeButtonContainer.setVisibility(View.VISIBLE);
        // Premium only: a dialog offers two route types, each running BuildDirectionTask from the
        // master's position to the selected member's position. The progress shown after the task
        // starts is hidden in directionListener.
        if (Model.getInstance().master.is_premium()) {
            routeButton.setAlpha(1f);
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Navigator.showDialogWithCancel(
                                activity,
                                getString(R.string.build_route_type_text),
                                getString(R.string.build_route_auto),
                                getString(R.string.build_route_walk),
                                getString(R.string.build_route_title),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new BuildDirectionTask(
                                                activity,
                                                new LatLng(Model.getInstance().master.getPosition().Lat, Model.getInstance().master.getPosition().Lng),
                                                new LatLng(activeUser.getPosition().Lat, activeUser.getPosition().Lng),
                                                "driving",
                                                directionListener
                                        ).execute();
                                        activity.showProgress(getString(R.string.route_wait), true);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new BuildDirectionTask(
                                                activity,
                                                new LatLng(Model.getInstance().master.getPosition().Lat, Model.getInstance().master.getPosition().Lng),
                                                new LatLng(activeUser.getPosition().Lat, activeUser.getPosition().Lng),
                                                "walking",
                                                directionListener
                                        ).execute();
                                        activity.showProgress(getString(R.string.route_wait), true);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            routeButton.setAlpha(0.3f);

            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            });
        }
    }

    /**
     * Both switches are rebuilt on every panel refresh; clearing each container first keeps
     * exactly one switch per row. Changes are written straight to SQLite for the selected member.
     */
    private void setupNotificationSwitches() {

        alarmSwitchContainer.removeAllViews();
        alarmSwitch = new SwitchCompat(alarmThemeContext);
        alarmSwitch.setChecked(activeUser.is_alarm());
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activeUser.setIs_alarm(isChecked);
                SQLite.getInstance(activity).UserUpdate((User) activeUser);
            }
        });
        alarmSwitchContainer.addView(alarmSwitch);

        locationSwitchContainer.removeAllViews();
        locationSwitch = new SwitchCompat(locationThemeContext);
        // The location switch is inverted: checked means is_location is false. A member with
        // is_location true shows unchecked; turning it on stores false and starts UserDenyTask.
        // Non-premium masters always see it unchecked.
        if (Model.getInstance().master.is_premium()) {
            locationSwitch.setChecked(!activeUser.is_location());
        } else {
            locationSwitch.setChecked(false);
        }
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!Model.getInstance().master.is_premium()) {
                    locationSwitch.setChecked(false);
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                } else {
                    activeUser.setIs_location(!isChecked);
                    SQLite.getInstance(activity).UserUpdate((User) activeUser);
                    new UserDenyTask(activeUser).execute();
                }
            }
        });
        locationSwitchContainer.addView(locationSwitch);
    }

    /**
     * Converts the platform fix to a Position; Date is the fix time in milliseconds, and the
     * satellites extra reads as 0 when absent.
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
            if (location.getExtras() != null)
                pos.Satellites = location.getExtras().getInt("satellites");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.msg( "MapYandexActivity", "OSM YANDEX GOOGLE локация - " + pos.Lat + " " + pos.Lng);

        // The same fix becomes both the centre target for the my-location button and the master's
        // position, then the markers are redrawn, unless history mode is on.
        myPosition = pos;
        Model.getInstance().master.setPosition(pos);
        refreshMapItems();
    }

    /**
     * Clears the map chrome for route or history mode; closeTrackButton is what brings these
     * controls back.
     */
    private void hideMapControls() {
        try {
            if(getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            usersScroll.setVisibility(View.GONE);

            alarmButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by route and history mode: shows the tracker frame and close button and tints the
     * texts and slider in the primary colour.
     */
    private void showTrackingControls() {
        try {
            closeTrackButton.setVisibility(View.VISIBLE);
            routeBlock.setVisibility(View.VISIBLE);
            trackerLayout.setVisibility(View.VISIBLE);

            trackerLayout.setAlpha(0.9f);
            routeTimeText.setTextColor(ThemeManager.currentTheme.primaryColor);
            routeDistanceText.setTextColor(ThemeManager.currentTheme.primaryColor);
            trackingSlider.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.SRC_IN));
            // SeekBar.getThumb exists only from API 16, so older devices keep the default thumb
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                trackingSlider.getThumb().setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.SRC_IN);
            }

            ((GradientDrawable) ((LayerDrawable) closeTrackButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape)).setColor(ThemeManager.currentTheme.primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A custom action view does not trigger onOptionsItemSelected by itself, so its click is
     * forwarded by hand so the chat still opens. The badge is red text on a white round
     * background.
     */
    private void setupChatBadge(final MenuItem item) {
        try {
            item.setActionView(R.layout.div_badge_chat);
            RelativeLayout chatCountRoot = (RelativeLayout) item.getActionView();

            chatBadgeText = (TextView) item.getActionView().findViewById(R.id.action_chat_txt);

            chatBadgeText.setTextColor(Color.RED);
            chatBadgeText.setVisibility(View.GONE);
            BackgroundUtils.setBackground(chatBadgeText, ContextCompat.getDrawable(this, R.drawable.btn_round));

            GradientDrawable badgeShape = ((GradientDrawable) ((LayerDrawable) chatBadgeText.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape));
            badgeShape.setColor(Color.WHITE);

            chatCountRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(item);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picked date is set on a Calendar that keeps the current time of day; DatePicker's
     * 0-based month matches Calendar's. The history loads with the application context and returns
     * to trackingListener.
     */
    public void showTrackingDatePicker() {
        try {
            DatePickerFragment newFragment = DatePickerFragment.newInstance(
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(year, monthOfYear, dayOfMonth);
                            new LoadTrackingTask(getApplicationContext(), cal, activeUser, trackingListener).execute();
                        }
                    }
            );
            newFragment.show(getSupportFragmentManager(), "ModalTrack");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The marker drawn is a new YandexCluster built from this cluster's positions and centre with
     * the tracking icon, while trackingListener stores the original cluster in trackingGroups.
     */
    private void addTrackingMarker(YandexCluster cluster) {

        try {
            if (mapView == null) {
                return;
            }
            IconFactory factory = new IconFactory();
            RelativeLayout container = factory.createTrackIcon(activity);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), factory.createBitmapFromView(container));
            YandexCluster overlay = new YandexCluster(cluster.positions, cluster.calculateCenter(), bitmapDrawable);
            tapOverlay.addOverlayItem(overlay);
            mapItems.add(overlay);

            CircleOverlay circleOverlay = new CircleOverlay(
                    mapView.getMapController(),
                    cluster.lat,
                    cluster.lng,
                    Math.min(50 * cluster.subClusters.size(), 100)
            );

            mapView.getMapController().getOverlayManager().addOverlay(circleOverlay);
        } catch (Exception e) {
            Logger.msg("MapYandexActivity", e.getMessage());
        }
    }

    /**
     * Moves the slider to the position picked by findGroupPosition; that progress change runs
     * showTrackingPoint, which opens the balloon on the map.
     */
    private void showTrackingBalloon(YandexCluster cluster) {
        GeoPoint clusterCenter = cluster.calculateCenter();
        Position nearestPosition = findGroupPosition(cluster);

        if(balloon != null){
            balloon.onBalloonHide(balloon);
        }

        balloon = new YandexClusterBalloon(activity, cluster, nearestPosition);
        cluster.setBalloonItem(balloon);

        trackingSlider.setProgress(trackingPositions.indexOf(nearestPosition));
        moveMapTo(clusterCenter.getLat(), clusterCenter.getLon(), (int) Model.getInstance().master.getCurrent_zoom());
    }

    /**
     * Turns a slider index into a map view: finds the cluster holding that position, centres on it
     * and shows a balloon for the position. A position in no cluster leaves the map unchanged.
     */
    private void showTrackingPoint(int index) {
        Position position = trackingPositions.get(index);
        if (position != null) {
            YandexCluster cluster = findTrackingGroup(position);
            if (cluster != null) {
                GeoPoint clusterCenter = cluster.calculateCenter();
                moveMapTo(clusterCenter.getLat(), clusterCenter.getLon(), (int) Model.getInstance().master.getCurrent_zoom());
                balloon = new YandexClusterBalloon(activity, cluster, position);
                cluster.setBalloonItem(balloon);
                mapView.getMapController().showBalloon(balloon);
            }
        }
    }

    /**
     * Linear search over every cluster and sub-cluster; the first cluster containing the position
     * wins, and null means none holds it.
     */
    private YandexCluster findTrackingGroup(Position position) {
        for (YandexCluster cluster : trackingGroups) {
            for (Map.Entry<Integer, YandexCluster> entry : cluster.subClusters.entrySet()) {
                if (entry.getValue().positions.contains(position)) {
                    return cluster;
                }
            }
        }
        return null;
    }

    /**
     * Sub-clusters are visited in map entry order, and within each the history is scanned from the
     * start, so the result is the earliest history point of the first matching sub-cluster, or
     * null.
     */
    private Position findGroupPosition(YandexCluster cluster) {

        for(Map.Entry<Integer, YandexCluster> entry : cluster.subClusters.entrySet()) {
            for(Position position : trackingPositions) {
                if (entry.getValue().positions.contains(position)) {
                    return position;
                }
            }
        }
        return null;
    }

    /**
     * The single overlay holding every marker: a tap on an item goes to the marker listener, and a
     * long press on empty map opens place creation at that point.
     */
    public class MapTapOverlay extends Overlay {
        OnMarkerClickListener listener;

        public MapTapOverlay(MapController mapController) {
            super(mapController);
        }

        public void setMarkerListener(OnMarkerClickListener listener) {
            this.listener = listener;
        }

        /**
         * Only a non-null item with a listener set is dispatched; the base class result is
         * returned either way.
         */
        @Override
        public boolean onSingleTapUp(float x, float y) {
            OverlayItem overlayItem = findItem(x, y);
            if (overlayItem != null) {
                if (listener != null) {
                    listener.onMarkerClick(overlayItem);
                }
            }
            return super.onSingleTapUp(x, y);
        }

        @Override
        public boolean onLongPress(float x, float y) {
            // The screen point is converted to map coordinates, then passed on as a LatLng, the
            // type PlaceCreateFragment expects.
            GeoPoint geoPoint = getMapController().getGeoPoint(new ScreenPoint(x, y));
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                PlaceCreateFragment placeModal = new PlaceCreateFragment();
                placeModal.setFamily(family);
                placeModal.setLocation(new com.google.android.gms.maps.model.LatLng(geoPoint.getLat(), geoPoint.getLon()));
                transaction.replace(R.id.drawer_layout, placeModal, "createPlace");
                transaction.commit();
                moveMapTo(geoPoint.getLat(), geoPoint.getLon(), (int) Model.getInstance().master.getCurrent_zoom());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.onLongPress(x, y);
        }
    }

    /**
     * Only request code 0 is handled, and super is called only for it. An empty result array, as
     * when the request is interrupted, returns without redrawing; a granted first permission
     * redraws the markers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshMapItems();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Contract between MapTapOverlay and markerListener, receiving whichever overlay item was
     * tapped.
     */
    public interface OnMarkerClickListener {
        void onMarkerClick(OverlayItem overlayItem);
    }
}
