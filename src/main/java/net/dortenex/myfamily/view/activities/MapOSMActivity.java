/*
 * Shows one family on an osmdroid MapView, with markers for members, groups of nearby members and
 * family places, and a sliding bottom panel with details and actions for the selected member.
 * onCreate resolves the family from the "familyId" intent extra, builds the map and restores its
 * last center and zoom from the master user. onStart wires the buttons and binds the panel views.
 * onResume redraws everything and starts both a periodic sync timer and location updates, which
 * onPause stops again. Every marker redraw goes through refreshMapItems, which rebuilds markerItems,
 * the list shared with markerOverlay. Two flags change the screen: trackingMode shows a member's
 * track with a slider, and routeActive keeps a built route on the map.
 */
package net.dortenex.myfamily.view.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.squareup.picasso.Picasso;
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
import net.dortenex.myfamily.view.modal.PlaceCreateFragment;
import net.dortenex.myfamily.view.modal.PremiumFragment;
import net.dortenex.myfamily.view.other.markers.IconFactory;
import net.dortenex.myfamily.view.other.markers.OsmClusterInfoBalloon;
import net.dortenex.myfamily.view.other.markers.OsmClusterOverlay;
import net.dortenex.myfamily.view.other.markers.OsmCluster;
import net.dortenex.myfamily.view.other.markers.OsmPlaceOverlayItem;
import net.dortenex.myfamily.view.other.markers.OsmUserOverlayItem;
import net.dortenex.myfamily.view.other.markers.TrackClusterer;
import net.dortenex.myfamily.view.other.markers.UserCluster;
import net.dortenex.myfamily.view.other.markers.UserGrouper;
import net.dortenex.myfamily.view.other.slidinguppanel.SlidingUpPanelLayout;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

public class MapOSMActivity extends BaseActivity implements LocationCallback, PlaceCreateFragment.PlaceAddedListener {

    /**
     * Latest fix delivered to onLocationChanged; it stays null until the first fix, and
     * moveToMyLocation uses that to choose between prompting for location and centering the map.
     */
    public Position lastPosition;
    /**
     * Member whose details fill the bottom panel; set by selectUser or restored by public id in
     * onRestoreInstanceState, and read by every panel button, switch and route or track request.
     */
    public AbstractUser currentUser;
    /**
     * At most one balloon is kept: showTrackPoint and showTrackPointAt call close() on the previous
     * one before replacing it, and clearOverlays does the same.
     */
    public OsmClusterInfoBalloon trackInfoWindow;
    MapView mapView;
    /**
     * Taken from mapView in onCreate and set to null in onDestroy; the helper methods go through
     * mapView.getController() instead.
     */
    public org.osmdroid.api.IMapController mapController; // карта
    /**
     * Built on the markerItems list itself, so every add*Marker method adds each item both to
     * markerItems and to this overlay.
     */
    public org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem> markerOverlay;
    public Family family;
    /**
     * The same list object is handed to markerOverlay; clearOverlays empties it and calls
     * markerOverlay.removeAllItems() together.
     */
    public ArrayList<OverlayItem> markerItems = new ArrayList<>();
    RelativeLayout zoomInButton;
    RelativeLayout zoomOutButton;
    RelativeLayout inviteButton;
    RelativeLayout alarmButton;
    GradientDrawable alarmButtonDrawable;
    /**
     * Created in onResume and cancelled, purged and set to null in onPause, so at most one timer
     * runs while the activity is in the foreground.
     */
    Timer syncTimer; // таймер для отслеживания изменений позиции и сообщений
    HorizontalScrollView userScrollView;
    LinearLayout usersContainer;
    ContextThemeWrapper alarmSwitchContext;
    SwitchCompat alarmSwitch;
    ContextThemeWrapper locationSwitchContext;
    SwitchCompat locationSwitch;
    RelativeLayout notifyAlarmContainer;
    RelativeLayout locationSwitchContainer;
    private LinearLayout excludeDiv;
    private LinearLayout callDiv;
    private LinearLayout historyDiv;
    private LinearLayout cameraDiv;
    private LinearLayout routeDiv;
    RelativeLayout trackerPanel;
    RelativeLayout closeTrackButton;
    RelativeLayout trackingSliderPanel;
    SeekBar trackingSeekBar;
    RelativeLayout trackingSliderContainer;
    ImageView arrowLeft;
    ImageView arrowRight;
    LinearLayout routeBuildLayout;
    TextView routeAddressLabel;
    TextView routeAddressText;
    TextView routeDistanceText;
    TextView routeTimeText;
    /**
     * Last route result; kept so refreshMapItems can replay it through directionListener while
     * routeActive is true.
     */
    Direction direction;
    LinearLayout routeBlock;
    TextView chatBadgeText;
    MenuItem menuDeleteFamily;
    MenuItem menuExit;
    SlidingUpPanelLayout slidingPanel;
    LinearLayout userSettingsLayout;
    RelativeLayout myLocationButton;
    LocationRequestBuilder locationTracker;
    private AdView adView;
    /**
     * Rebuilt by refreshMapItems from UserGrouper output plus the family places; drawMarkers draws
     * only AbstractUser, UserCluster and FamilyPlace elements and skips any other type.
     */
    ArrayList<Object> mapItems = new ArrayList<>(); // список объектов на карте
    /**
     * While true, refreshMapItems returns at once, so location fixes and sync refreshes leave the
     * track overlays alone.
     */
    boolean trackingMode = false; // нужно ли скрыть все кроме треков
    /**
     * Mirrors the seek bar progress and indexes trackPositions; the arrow buttons keep it within 0
     * to trackPositions.size() - 1.
     */
    int trackIndex; // маркер трекера (ползунок)
    /**
     * Clusters of the last loaded track, filled by trackingListener and searched by
     * findTrackContaining.
     */
    ArrayList<OsmCluster> trackClusters = new ArrayList<>();
    // треки
    ArrayList<Position> trackPositions = new ArrayList<>();
    /**
     * While true, clearOverlays keeps all Polygon and Polyline overlays, and refreshMapItems replays the stored
     * direction after each redraw.
     */
    boolean routeActive = false; // нужно ли оставить маршруты
    private RelativeLayout userBorderSecond;
    private RelativeLayout routeButton;
    private RelativeLayout historyButton;
    private RelativeLayout callButton;
    private RelativeLayout cameraButton;
    private RelativeLayout excludeButton;

    // панель с реквизитами пользователя
    private LinearLayout blockContainer;
    private TextView locationText;
    private TextView accuracyText;
    private TextView addressText;
    private TextView batteryText;
    private RelativeLayout photoDiv;
    private ImageView photoView;
    private ImageView backgroundView;
    private LinearLayout assistantBlock;
    private TextView assistantAdvice;
    private TextView userNameText;
    private RelativeLayout userBorder;

    /**
     * Added to the map at overlay index 0 in onCreate. Its singleTapConfirmedHelper only logs and lets the event
     * pass by returning false. Its longPressHelper opens place creation.
     */
    MapEventsReceiver mapTouchListener = new MapEventsReceiver() {
        @Override
        public boolean singleTapConfirmedHelper(org.osmdroid.util.GeoPoint geoPoint) {
            // The log text marks a short press on the map.
            Logger.msg("MapOSMActivity", "Нажатие на карту БЫСТРО");
            return false;
        }

        // Opens a PlaceCreateFragment for the touched point inside drawer_layout under the tag
        // "createPlace", then recenters the map there at the saved zoom. It returns false even on
        // success, and any exception is only printed.
        @Override
        public boolean longPressHelper(org.osmdroid.util.GeoPoint point) {
            Logger.msg("MapOSMActivity", "Нажатие на карту ДОЛГО");
            try {

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                final PlaceCreateFragment newFragment = new PlaceCreateFragment(); // fragment
                //диалог для добавления пунктов
                newFragment.setFamily(family);
                // The point's latitude and longitude become the LatLng's first and second values, in the same
                // order used everywhere else here to build a point from latitude and longitude.
                newFragment.setLocation(new LatLng(point.getLatitude(), point.getLongitude()));
                ft.replace(R.id.drawer_layout, newFragment, "createPlace");
                ft.commit();
                //передвинуть центр карты на новое место
                centerMap(point.getLatitude(), point.getLongitude(), (int) Model.getInstance().master.getCurrent_zoom());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }
    };

    /**
     * A tap on a marker does the handling below; a long press does nothing.
     */
    org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerClickListener = new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        // Moves the map to the item's point and then adds 200 pixels to the vertical scroll.
        // It then dispatches on the first matching item type: users open the panel, clusters go to
        // onClusterClicked, places open the edit dialog, and track clusters show their balloon. It
        // returns true for every item, including types that match none of the checks.
        @Override
        public boolean onItemSingleTapUp(int index, OverlayItem item) {
            Logger.msg("MapOSMActivity", "Нажатие на маркер OSM");
            // смещаяем центр экрана
            mapController.setCenter(item.getPoint());
            mapView.setScrollY(mapView.getScrollY() + 200);
            if (item instanceof OsmUserOverlayItem) {
                // нажатие на юзера; открыть нижнюю панель
                selectUser(((OsmUserOverlayItem) item).getUser()); // открыть нижнюю панель
            } else if (item instanceof OsmClusterOverlay) {
                // нажатие на кластер
                onClusterClicked(((OsmClusterOverlay) (item)).getCluster());
            } else if (item instanceof OsmPlaceOverlayItem) {
                // нажатие на пункт - показать модальное окно редактирования
                openEditPlace(((OsmPlaceOverlayItem) item).getPlace());
            } else if (item instanceof OsmCluster) {
                // при нажатии на точку трека - показать инфо балун с инфой о треке
                showTrackPoint((OsmCluster) item);
            }
            return true;
        }

        // Always returns false, so no handling happens on this path.
        @Override
        public boolean onItemLongPress(int index, OverlayItem item) {

            return false;
        }
    };

    /**
     * Called by BuildDirectionTask with a fresh result, and by refreshMapItems with the stored
     * direction. All drawing is posted to the UI thread because either caller may run elsewhere.
     */
    BuildDirectionTask.IDirectionResultListener directionListener = new BuildDirectionTask.IDirectionResultListener() {
        @Override
        public void onDirectionResult(final Direction result) {
            Log.d("MapOSMActivity", "BuildRoute");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // удалить полилинии и маркеры перед отрисовкой нового маршрута
                        if (mapView != null) {
                            // Removes the previous route's Polygon and Polyline overlays first, so that a
                            // replayed route is not drawn on top of itself.
                            for (Object overlay : mapView.getOverlays()) {
                                if (overlay instanceof Polygon) {
                                    mapView.getOverlays().remove(overlay);
                                } else if (overlay instanceof org.osmdroid.views.overlay.Polyline) {

                                    mapView.getOverlays().remove(overlay);
                                }
                            }
                        }
                        // Closes the progress dialog that the route button opens before it starts
                        // BuildDirectionTask.
                        dismissProgress();

                        // The result is stored even when it is null. A null result ends the
                        // route mode, so redraws do not replay it, and shows the error dialog.
                        direction = result;
                        if (direction != null && result != null) {
                            routeActive = true;
                            showTrackingControls();
                            hidePanels();
                            // Only the first route and its first leg are used. An empty route or
                            // leg list throws, and the outer catch only prints the error.
                            final List<Step> stepList = result.getRouteList().get(0).getLegList().get(0)
                                    .getStepList();
                            Leg leg = result.getRouteList().get(0).getLegList().get(0);
                            if (leg.getEndAddress() != null) {
                                routeAddressText.setText(leg.getEndAddress());
                            }
                            if (leg.getDistance() != null) {
                                routeDistanceText.setText(leg.getDistance().getText());
                            }
                            if (leg.getDuration() != null) {
                                routeTimeText.setText(leg.getDuration().getText());
                            }
                            // Each step end gets its own Polygon overlay with the value 8.0 and theme
                            // accent colors. Each one is inserted at the front of the overlay
                            // list, ahead of markerOverlay.
                            for (Step step : stepList) {
                                Polygon circle = new Polygon();
                                circle.setPoints(Polygon.pointsAsCircle(new org.osmdroid.util.GeoPoint(step.getEndLocation().getCoordination
                                        ().latitude, step.getEndLocation().getCoordination().longitude), 8.0));
                                circle.setStrokeColor(ThemeManager.currentTheme.primaryColor);
                                circle.setStrokeWidth(1.0F);
                                circle.setFillColor(ThemeManager.currentTheme.primaryColor);
                                mapView.getOverlays().add(0, circle);
                            }
                            List<org.osmdroid.util.GeoPoint> routePoints = new ArrayList<org.osmdroid.util.GeoPoint>();
                            // The step paths are joined into one list in step order, each
                            // converted through Utils.convertStepToPosition into LatLng points and
                            // then into map points.
                            if (stepList.size() > 0) {
                                for (Step step : stepList) {
                                    ArrayList<LatLng> copyPath = new ArrayList<>();
                                    Utils.convertStepToPosition(step, copyPath);
                                    for (LatLng copyPoint : copyPath) {
                                        routePoints.add(new org.osmdroid.util.GeoPoint(copyPoint.latitude, copyPoint.longitude));
                                    }
                                }
                            }
                            // The Polyline overlay gets the joined points, the theme's secondary color,
                            // 10 dp converted to pixels, and true. It is appended last, after
                            // markerOverlay.
                            org.osmdroid.views.overlay.Polyline polyLine = new org.osmdroid.views.overlay.Polyline();
                            polyLine.setPoints(routePoints);
                            polyLine.setColor(ThemeManager.currentTheme.shadowColor);
                            polyLine.setWidth((float) Utils.GetPxFromDp(activity, 10));
                            polyLine.setGeodesic(true);
                            mapView.getOverlays().add(polyLine);
                            mapView.invalidate();
                        } else {
                            routeActive = false;
                            Navigator.showDialog(activity, getString(R.string.route_error_text),
                                    getString(R.string.ok), getString(R.string.route_error_title),
                                    null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    LoadTrackingTask.ITrackingResultListener trackingListener = new LoadTrackingTask.ITrackingResultListener() {
        // Receives the positions loaded for the date picked in showTrackingDatePicker. It resets
        // trackPositions first, so an empty result leaves the slider with nothing to show.
        // Non-empty data switches the screen into tracking mode.
        @Override
        public void onTrackingResult(ArrayList<Position> tracking, AbstractUser user) {
            trackPositions = new ArrayList<>();
            if (tracking.size() == 0) {
                Navigator.showDialog(activity, getString(R.string.modal_tracking_no_data),
                        getString(R.string.ok), getString(R.string.family_no_data_title), null);
            } else {
                try {
                    trackingMode = true;
                    trackingSliderPanel.setVisibility(View.VISIBLE);
                    showTrackingControls();
                    hidePanels();

                    routeAddressLabel.setVisibility(View.GONE);
                    routeBlock.setVisibility(View.GONE);

                    try {
                        // The title uses the date of the first position, formatted as day and full
                        // month name in the default locale, followed on a new line by the number
                        // of raw positions.
                        Calendar toCal = Calendar.getInstance();
                        SimpleDateFormat sdfTo = new
                                SimpleDateFormat("dd MMMM", Locale.getDefault());
                        toCal.setTimeInMillis(tracking.get(0).Date);

                        // A name that is empty or only whitespace falls back to
                        // Utils.getDefaultName. A null name throws here, and the inner catch
                        // leaves the title unchanged while the track is still drawn.
                        String userFioString = !user.getName().trim().equals("") ? user
                                .getName() : Utils.getDefaultName(activity);
                        routeAddressText.setText(userFioString + " - " + getString(R.string
                                .modal_tracking_lbl_track) + " " +
                                sdfTo.format(toCal.getTime()) + "\n" + tracking.size() +
                                getString(R.string.modal_tracking_lbl_track2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // кластеризуем трек
                    List<Position> filteredTracking = TrackClusterer.filterReliable(tracking);
                    // The prepared list drives both the clusters and trackPositions, so slider
                    // indices refer to the prepared positions, not to the raw tracking list.
                    List<OsmCluster> clusters = TrackClusterer.clusterByOsmPoint(filteredTracking);
                    // Removes the member and place markers. trackingMode is already true at this
                    // point, so later refreshes will not put them back.
                    clearOverlays();
                    trackClusters.clear();
                    for (OsmCluster cl : clusters) {
                        addTrackOverlay(cl);
                        trackClusters.add(cl);
                    }

                    trackPositions.addAll(filteredTracking);
                    trackIndex = 0;

                    // The slider range runs from 0 to size - 1. For example, 12 prepared positions
                    // give progress values 0 through 11, matching the bounds the arrow buttons
                    // check.
                    trackingSeekBar.setMax(trackPositions.size() - 1);
                    trackingSeekBar.setProgress(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Everything after the family lookup depends on family being non-null, so an unknown family id
     * ends the activity before any view is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If inflating the layout runs out of memory, the activity is finished.
            setContentView(R.layout.activity_map_osm);
        } catch (OutOfMemoryError e) {
            finish();
            return;
        }

        // A missing extra gives 0, which the model lookup is then asked for.
        final long familyId = getIntent().getLongExtra("familyId", 0);
        family = Model.getInstance().GetFamilyById(familyId);

        if (family == null) {
            finish();
            return;
        }
        setupToolbar();
        setupNavigationView();

        //load all elements
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        myLocationButton = (RelativeLayout) findViewById(R.id.btn_my_location);
        zoomInButton = (RelativeLayout) findViewById(R.id.btn_zoom_in);
        zoomOutButton = (RelativeLayout) findViewById(R.id.btn_zoom_out);
        inviteButton = (RelativeLayout) findViewById(R.id.btn_invite_user);
        alarmButton = (RelativeLayout) findViewById(R.id.btn_family_alarm);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            //нажатие на кнопку тревоги
            @Override
            public void onClick(View v) {
                Navigator.openAlarm(activity, family.getFamilyID());
            }
        });
        userScrollView = (HorizontalScrollView) findViewById(R.id.h_scroll_users);
        usersContainer = (LinearLayout) findViewById(R.id.users_div_list);
        trackerPanel = (RelativeLayout) findViewById(R.id.family_tracker_div);
        closeTrackButton = (RelativeLayout) findViewById(R.id.btn_close_track_mode);
        trackingSliderPanel = (RelativeLayout) findViewById(R.id.tracking_slider);
        trackingSliderContainer = (RelativeLayout) findViewById(R.id.tracking_slider_div);
        arrowLeft = (ImageView) findViewById(R.id.ArrowLeftImg);
        arrowRight = (ImageView) findViewById(R.id.ArrowRightImg);
        routeBuildLayout = (LinearLayout) findViewById(R.id.div_route_build);
        routeBlock = (LinearLayout) findViewById(R.id.route_block);
        routeAddressText = (TextView) findViewById(R.id.route_address_text);
        routeDistanceText = (TextView) findViewById(R.id.route_distance_text);
        routeTimeText = (TextView) findViewById(R.id.route_time_text);
        routeAddressLabel = (TextView) findViewById(R.id.route_address_lbl);

        // настройка osmdroid с именем пакета приложения
        org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setUserAgentValue("net.dortenex.myfamily");

        // The result of this request comes back through onRequestPermissionsResult.
        if (!PermissionHelper.getInstance().hasPermission(MapOSMActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Запрашиваем разрешение
            PermissionHelper.getInstance().requestStoragePermission(MapOSMActivity.this);
        }
        mapView = (MapView) findViewById(R.id.mapViewOSM);

        mapView.setTilesScaledToDpi(true);

        mapController = mapView.getController();

        org.osmdroid.util.GeoPoint startPoint;
        // Picks the starting view. A saved center with both coordinates non-zero is used with the
        // saved zoom. Otherwise the master's last position is used at zoom 10. Otherwise a fixed
        // point is used at zoom 3. A coordinate of exactly 0 counts as missing.
        if (Model.getInstance().master.getCurrent_positionX() != 0 && Model.getInstance().master
                .getCurrent_positionY() != 0) {
            // центр карты возле последней позиции пользователя
            startPoint = new org
                    .osmdroid.util.GeoPoint(Model.getInstance().master.getCurrent_positionX(),
                    Model.getInstance().master.getCurrent_positionY());

            mapController.setZoom((int) Model.getInstance().master.getCurrent_zoom());
        } else {
            if (Model.getInstance().master.getPosition().Lat != 0 && Model.getInstance().master
                    .getPosition().Lng != 0) {
                mapController.setZoom(10);
                startPoint = new org
                        .osmdroid.util.GeoPoint(Model.getInstance().master.getPosition().Lat, Model
                        .getInstance().master.getPosition().Lng);
            } else {
                // Fallback used only when neither a saved center nor a last position exists.
                startPoint = new org.osmdroid.util.GeoPoint(40.78788, -74.01431);
                mapController.setZoom(3);
            }
        }
        mapController.setCenter(startPoint);

        // слушатель событий изменения карты на экране
        org.osmdroid.events.DelayedMapListener mapListener = new org.osmdroid.events.DelayedMapListener(new org.osmdroid
                .events.MapListener() {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                saveMapState();
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                Log.i("zoom", event.toString());
                saveMapState();
                return true;
            }
        }, 500);
        // Both handler callbacks call saveMapState, so every map event delivered through this
        // listener stores the current center and zoom on the master user.
        mapView.setMapListener(mapListener);

        // создаем слой маркеров
        markerOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<>(markerItems, markerClickListener, this);
        // The marker overlay is appended after anything already in the list, and the touch overlay
        // below is inserted in front of it.
        mapView.getOverlays().add(markerOverlay);

        mapView.setClickable(true);
        // 19 is also the ceiling used by zoomIn and by the clamp in saveMapState.
        mapView.setMaxZoomLevel(19);
        mapView.setMultiTouchControls(true);
        mapView.getOverlays().add(0, new org.osmdroid.views.overlay.MapEventsOverlay(this, mapTouchListener));
        mapView.invalidate();

        // Handed to LocationClientProvider in onResume and stopped in onPause; onDestroy sets it
        // to null.
        locationTracker = new LocationRequestBuilder();
        Navigator.checkForUpdate(activity);
        // The seek bar is built in code, made to fill trackingSliderContainer, and added to it
        // below.
        trackingSeekBar = new SeekBar(this);
        RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        trackingSeekBar.setLayoutParams(slideParams);
        trackingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    trackIndex = progress;
                    showTrackPointAt(trackIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        trackingSliderContainer.addView(trackingSeekBar);
        arrowLeft.setColorFilter(ThemeManager.currentTheme.primaryColor);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // трек назад
                if (trackIndex - 1 >= 0) {
                    trackingSeekBar.setProgress(trackIndex - 1);
                }
            }
        });
        arrowRight.setColorFilter(ThemeManager.currentTheme.primaryColor);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // трек впер.
                if (trackIndex + 1 < trackPositions.size()) {
                    trackingSeekBar.setProgress(trackIndex + 1);
                }
            }
        });

        // настройка рекламы
        try {
            // Ads are added only when the stored ad-disable time, compared in seconds with the
            // current time, has passed and the master is not premium. showPremiumModal runs in
            // both cases unless an earlier step threw.
            if (Model.getInstance().master.GetTimeAdDisable(activity) < System
                    .currentTimeMillis() / 1000 &&
                    !Model.getInstance().master.is_premium()) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(getString(R.string.ad_key));

                // позиция рекламы
                LinearLayout div = (LinearLayout) findViewById(R.id.main_div_map);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                adView.setLayoutParams(params);
                // The banner is placed in main_div_map, centered horizontally, using the ad unit
                // id from the ad_key string resource.
                div.addView(adView);

                // загрузка рекламы
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            }
            showPremiumModal();

        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    /**
     * Runs on every start, so the listeners are assigned again each time and bindUserPanel looks
     * up the panel views again before onResume fills them in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("MapOSMActivity", "onStart");
        // For a map type other than the two OSM types, this hands control to Navigator.openMap.
        applyMapType();
        setActionBarTitle();
        applyThemeColors();

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // нажатие на кнопку 'мое местоположение'
                moveToMyLocation();
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // приблизить карту
                zoomIn();
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // отдалить карту
                zoomOut();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.showInviteFragment(activity, family);
                try {
                    if (tracker != null) {
                        // Records the invite button click through tracker, when it exists. A
                        // failure is only printed.
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Кнопка Пригласить")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Child accounts never see the invite button.
        if (Model.getInstance().master.is_child()) {
            inviteButton.setVisibility(View.GONE);
        }
        closeTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves both track mode and route mode. It calls show() on the action bar, the
                // counterpart of hide() in hidePanels, and restores the map controls. onUpdateView
                // then redraws the markers, because refreshMapItems no longer returns early.
                try {
                    // закрыть слайдер трекера и отобразить стандартную среду
                    trackingMode = false;
                    routeActive = false;
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    trackerPanel.setAlpha(0f);
                    closeTrackButton.setVisibility(View.INVISIBLE);
                    trackerPanel.setVisibility(View.GONE);
                    trackingSliderPanel.setVisibility(View.GONE);
                    if (family.getMembers().size() > 1) {
                        alarmButton.setVisibility(View.VISIBLE);
                    }

                    userScrollView.setVisibility(View.VISIBLE);
                    alarmButton.setVisibility(View.VISIBLE);
                    zoomInButton.setVisibility(View.VISIBLE);
                    zoomOutButton.setVisibility(View.VISIBLE);
                    myLocationButton.setVisibility(View.VISIBLE);
                    onUpdateView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        try {
            // прозрачность кнопок и панелей
            zoomOutButton.setAlpha(0.9f);
            zoomInButton.setAlpha(0.9f);
            myLocationButton.setAlpha(0.9f);
            trackerPanel.setAlpha(0.9f);
            trackingSliderPanel.setAlpha(0.95f);
        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }

        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("MapOSMActivity", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState
                    previousState, SlidingUpPanelLayout
                                                        .PanelState newState) {
                Log.i("MapOSMActivity", "onPanelStateChanged " + newState);
                // The member strip is shown only while the panel is collapsed. Any other state
                // hides it and records an analytics event.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    userScrollView.setVisibility(View.VISIBLE);
                } else {
                    try {
                        if (tracker != null) {
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory("Нижняя панель")
                                    .setAction("OSM открылась")
                                    .build());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    userScrollView.setVisibility(View.GONE);
                }
            }
        });
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // The anchor point of 0.35 is the position selectUser opens the panel to with ANCHORED.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setAnchorPoint(0.35f);
        // Must run before updateUserPanel, which writes into the views found here.
        bindUserPanel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.msg("MapOSMActivity", "onResume");
        // Redraws before the timer starts, so the map is current as soon as the activity is shown.
        onUpdateView();

        // периодическая синхронизация местоположения и данных
        syncTimer = new Timer();
        // The first sync runs after 5 seconds and then every 30 seconds on the timer's own thread.
        // Each run starts a new SyncLocationTask for this family and a new SyncTask with no
        // callback.
        syncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new SyncLocationTask(activity, family).execute();
                new SyncTask(activity, null).execute();
            }
        }, 5000L, 30000L);
        // Starts location updates with accuracy priority; fixes arrive in onLocationChanged.
        LocationClientProvider.with(getApplicationContext()).provider
                (locationTracker).config(LocationAccuracy.AccuracyHigh).start(this);
    }

    @Override
    public void onUpdateView() {
        super.onUpdateView();
        try {
            refreshMapItems(); // обновление маркеров на карте

            // обновить панель пользователя
            updateUserPanel(currentUser);
            updateUserList();

            // обновить счетчик чата и кнопку тревоги
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatBadgeText != null) {
                        // The badge shows getCountMTE only when it is above 0; otherwise the badge
                        // is hidden.
                        if (family.getCountMTE() > 0) {
                            chatBadgeText.setText(String.valueOf(family.getCountMTE()));
                            chatBadgeText.setVisibility(View.VISIBLE);
                        } else {
                            chatBadgeText.setVisibility(View.GONE);
                        }
                    }
                    // The alarm button is shown only when the family has two or more members.
                    if (family.getMembers().size() > 1) {
                        alarmButton.setVisibility(View.VISIBLE);
                    } else {
                        alarmButton.setVisibility(View.GONE);
                    }
                }
            });

        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            locationTracker.stop();
            if (syncTimer != null) {
                syncTimer.cancel();
                syncTimer.purge();
                syncTimer = null;
            }
            clearUserList();
            Model.getInstance().UpdateMasterData(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.msg("MapOSMActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        Logger.msg("MapOSMActivity", "onDestroy");
        locationTracker = null;
        clearOverlays();
        // The map is not set up when onCreate finished early
        if (mapView != null) {
            mapView.removeAllViews();
            mapController = null;
            mapTouchListener = null;
            mapView.getOverlays().clear();
            mapView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        this.menu = menu;
        menuDeleteFamily = menu.findItem(R.id.action_delete_family);
        menuExit = menu.findItem(R.id.action_exit);

        if (family.getMembers().size() > 1) {
            menuDeleteFamily.setVisible(false);
            menuExit.setVisible(true);
            if (Model.getInstance().master.getPublicId() == family.getAuthorId()) {
                menuDeleteFamily.setVisible(false);
                menuExit.setVisible(false);
            }
        } else {
            menuDeleteFamily.setVisible(true);
            menuExit.setVisible(false);
        }

        if (Model.getInstance().master.is_child()) {
            menuDeleteFamily.setVisible(false);
            menuExit.setVisible(false);
        }

        // The chat item gets a custom action view whose badge onUpdateView fills in.
        final MenuItem chatMenuItem = menu.findItem(R.id.action_chat);
        setupChatBadge(chatMenuItem);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                //	настройки приложения
                Navigator.openSettings(activity);
                return true;

            case R.id.action_help:
                //	справка
                Navigator.openHelp(activity);
                return true;

            case R.id.action_chat:
                Navigator.openChat(activity, family.getFamilyID());
                return true;
            case R.id.action_exit:
                // After confirmation, the master is removed from the family with its own public
                // id, and the main screen opens.
                Navigator.showDialogWithCancel(activity, getString(R.string.modal_family_exit_question),
                        getString(R.string.modal_family_exit_cancel),
                        getString(R.string.user_btn_exclude), getString(R.string
                                .modal_family_exit_title), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Model.getInstance().ExitMember(activity, family, Model.getInstance()
                                        .master.getPublicId());
                                Navigator.openMain(activity);
                            }
                        });

                return true;

            case R.id.action_delete_family:
                // After confirmation, the whole family is deleted and the main screen opens.
                Navigator.showDialogWithCancel(activity, getString(R.string.delete_family),
                        getString(R.string.modal_family_exit_cancel),
                        getString(R.string.delete_family_lbl), getString(R
                                .string.delete_family_lbl_title), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Model.getInstance().DeleteFamily(activity, family);
                                Navigator.openMain(activity);
                            }
                        });

                return true;

            // Starts a manual sync; the item stays disabled until the sync callback runs.
            case R.id.action_update:
                startUpdateTimer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentUser != null) {
            outState.putLong("currentActiveUser", currentUser.getPublicId());
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (currentUser == null) {
            currentUser = Model.getInstance().GetUserById(savedInstanceState.getLong("currentActiveUser"));
        }
    }

    @Override
    public void onBackPressed() {
        // закрыть нижнюю панель, если она открыта
        if (slidingPanel != null && (slidingPanel.getPanelState() ==
                SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() ==
                SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } else {
            super.onBackPressed(); // Выход
        }
    }

    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle();

        // вывод названия текущей семьи
        if (getSupportActionBar() != null) {
            // A family without a name keeps whatever title the base class set.
            if (family.getName() != null) {
                getSupportActionBar().setTitle(family.getName());
            }
        }
    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();
        try {
            // Colors the btn_shape layer of the invite background with the theme accent and the
            // alarm button with a fixed red. A background that is not a layer list throws, and the
            // exception is only logged.
            GradientDrawable myGrad = (GradientDrawable) ((LayerDrawable) inviteButton.getBackground()
                    .getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);

            alarmButtonDrawable = (GradientDrawable) ((LayerDrawable) alarmButton
                    .getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            alarmButtonDrawable.setColor(Color.rgb(255, 51, 51));
        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    /**
     * Rebuilds the member strip on the UI thread. Each icon is inserted at index 0, so the strip
     * shows members in reverse model order; for example, members A, B, C appear as C, B, A.
     */
    private void updateUserList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    usersContainer.removeAllViews();
                    List<AbstractUser> users = Model.getInstance().GetFamilyUsers(family);
                    for (AbstractUser user : users) {
                        usersContainer.addView(new IconFactory().createMapUserIcon(activity, user), 0);
                    }
                } catch (Exception ex) {
                    Logger.msg("MapOSMActivity", ex.getMessage());
                }
            }
        });
    }

    /**
     * Called from onPause; onResume refills the strip through onUpdateView.
     */
    private void clearUserList() {
        usersContainer.removeAllViews();
    }

    /**
     * Обновить тип созданной карты
     */
    private void applyMapType() {
        // Only the two OSM map types select a tile source here; any other type goes to
        // Navigator.openMap with false.
        if (mapView != null) {
            switch (Model.getInstance().master.getMap_type()) {
                case OSMNormal:
                    mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
                    break;
                case OSMCicle:
                    // osmdroid 5.6.5 has no CYCLEMAP; HIKEBIKEMAP is its nearest source, an OSM
                    // map drawn for cycling and hiking.
                    mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.HIKEBIKEMAP);
                    break;
                default:
                    Navigator.openMap(activity, family.getFamilyID(), false);
                    break;
            }
        }
    }

    /**
     * Передвинуть камеру к координатам текущего местоположения
     */
    private void moveToMyLocation() {
        // Without a fix it asks for the fine location permission first. If the permission is held
        // but location is disabled, it offers the system location settings. Otherwise it tells the
        // user that no position has arrived yet. With a fix it centers at zoom 19, the maximum set
        // in onCreate.
        if (lastPosition == null) {
            if (!PermissionHelper.getInstance().hasPermission(activity, Manifest
                    .permission.ACCESS_FINE_LOCATION)) {
                PermissionHelper.getInstance().requestLocationPermission(activity);
                return;
            }
            if (!LocationClientProvider.with(getApplicationContext()).state().isEnabled()) {
                Navigator.showDialogWithCancel(activity, getString(R.string.no_geolocation_text),
                        getString(R.string.no_geolocation_setting), getString(R.string
                                .btn_cancel), getString(R.string.no_geolocation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(intent);
                            }
                        }, null);
            } else {
                Navigator.showDialog(activity, getString(R.string
                                .no_geolocation_text_onmap_click), getString(R.string.ok),
                        getString(R.string.no_geo_title), null);

            }
        } else {
            centerMap(lastPosition.Lat, lastPosition.Lng, 19);
        }
    }

    /**
     * Передвинуть камеру к новым координатам
     *
     * @param lat  широта
     * @param lng  долгота
     * @param zoom уровень приближения
     */
    private void centerMap(double lat, double lng, int zoom) {
        // Skipped when either coordinate is exactly 0, the value used for members without a
        // position. Otherwise the point goes to the controller's setCenter and the zoom to its setZoom.
        if (mapView != null) {
            if (lat != 0 && lng != 0) {
                mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(lat,
                        lng));
                mapView.getController().setZoom(zoom);
            }
        }
    }

    /**
     * Отдалить карту
     */
    private void zoomOut() {
        // Works from the saved zoom rather than the live map zoom, with a floor of 3. For example,
        // 4 becomes 3, and at 3 nothing happens.
        int zoom = (int) Model.getInstance().master.getCurrent_zoom();
        int newZoom = zoom - 1;
        if (zoom > 3) {
            setZoomLevel(newZoom);
            Model.getInstance().master.setCurrent_zoom(newZoom);
        }
    }

    /**
     * Сделать приближение
     */
    private void zoomIn() {
        // Ceiling 19: 18 becomes 19, and at 19 nothing happens. The new value is stored on the
        // master user.
        int zoom = (int) Model.getInstance().master.getCurrent_zoom();
        int newZoom = zoom + 1;

        if (zoom < 19) {
            setZoomLevel(newZoom);
            Model.getInstance().master.setCurrent_zoom(newZoom);
        }
    }

    /**
     * A no-op after onDestroy has set mapView to null.
     */
    public void setZoomLevel(int zoomLevel) {
        if (mapView == null) return;
        mapView.getController().setZoom(zoomLevel);
    }

    /**
     * Copies the live zoom and center to the master user. A zoom above 19 is clamped to 19, on the
     * map at the same center and in the stored value.
     */
    private void saveMapState() {
        try {
            int zoom = mapView.getZoomLevel();
            double positionX = mapView.getMapCenter().getLatitude();
            double positionY = mapView.getMapCenter().getLongitude();
            if (zoom > 19) {
                mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(positionX, positionY));
                mapView.getController().setZoom(19);
                zoom = 19;
            }

            Model.getInstance().master.setCurrent_zoom(zoom);
            Model.getInstance().master.setCurrent_positionX(positionX);
            Model.getInstance().master.setCurrent_positionY(positionY);
        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }


    /**
     * Expects menu to be set already by onCreateOptionsMenu. The update item is disabled until the
     * SyncTask callback stops the spinner, closes the progress dialog and enables it again.
     */
    @Override
    protected void startUpdateTimer() {
        super.startUpdateTimer();

        // начать
        final MenuItem updateItem = this.menu.findItem(R.id.action_update);
        if (updateItem != null) {
            updateItem.setEnabled(false);
        }

        syncTask = new SyncTask(this, new SyncTask.ICallbackSyncTask() {
            @Override
            public void callback() {
                stopUpdateSpinner();
                dismissProgress();
                if (updateItem != null) {
                    updateItem.setEnabled(true);
                }
            }
        });

        syncTask.execute();
    }


    /**
     * The single redraw path, used by onUpdateView, location fixes and the permission result. The
     * order matters: the overlays are cleared, members are grouped into clusters, places are
     * appended, everything is drawn, and a kept route is replayed last.
     */
    public void refreshMapItems() {
        // обновление списка пользователей на карте
        if (trackingMode) return;
        // Skipped entirely in tracking mode, so the track overlays survive periodic refreshes.
        clearOverlays();
        // mapItems is replaced with a new list on every call, never appended to across calls.
        mapItems = UserGrouper.groupNearbyUsers(Model.getInstance().GetFamilyUsers(family));

        for (FamilyPlace place : family.getPlaces()) {
            mapItems.add(place);
        }

        drawMarkers();

        if (routeActive) {
            // Runs the listener directly with the stored direction; it clears and redraws the
            // route overlays on the UI thread.
            directionListener.onDirectionResult(direction);
        }
    }

    public void clearOverlays() {
        // чистим от маркеров и полилиний все
        try {
            // Empties the marker list and overlay and dismisses the track balloon. The Polygon and Polyline
            // overlays are removed only when no route is active. postInvalidate allows this to be
            // called from threads other than the UI thread.
            if (mapView != null) {
                markerItems.clear();
                markerOverlay.removeAllItems();
                if (trackInfoWindow != null) {
                    trackInfoWindow.close();
                }
                if (!routeActive) {
                    for (Object overlay : mapView.getOverlays()) {
                        if (overlay instanceof Polygon) {
                            mapView.getOverlays().remove(overlay);
                        } else if (overlay instanceof org.osmdroid.views.overlay.Polyline) {

                            mapView.getOverlays().remove(overlay);
                        }
                    }
                }
                mapView.postInvalidate();
            }
        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    /**
     * Posts the drawing to the UI thread, so the markers appear after refreshMapItems returns, in
     * mapItems order.
     */
    public void drawMarkers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Object item : mapItems) {

                    if (item instanceof AbstractUser) {
                        addUserMarker((AbstractUser) item);
                    } else if (item instanceof UserCluster) {
                        addGroupMarker((UserCluster) item);
                    } else if (item instanceof FamilyPlace) {
                        addPlaceMarker((FamilyPlace) item); // рисуем пункт на карте
                    }
                }
            }
        });
    }

    /**
     * The cluster icon view is rendered to a bitmap, and that bitmap becomes the item's drawable
     * through setMarker. The item is added to both markerItems and markerOverlay so the two stay in step.
     */
    private void addGroupMarker(UserCluster cluster) {
        if (mapView == null) return;
        IconFactory iconFactory = new IconFactory();
        final RelativeLayout div = iconFactory.createClusterIcon(this, cluster);
        Bitmap image = iconFactory.createBitmapFromView(div);
        Drawable marker = new BitmapDrawable(getResources(), image);
        OsmClusterOverlay item = new OsmClusterOverlay(cluster, new org
                .osmdroid.util.GeoPoint(cluster.getLat(), cluster.getLng()));
        item.setMarker(marker);
        markerItems.add(item);
        markerOverlay.addItem(item);
    }

    private void addUserMarker(AbstractUser user) {
        if (mapView == null) return;
        // A member at exactly (0, 0) counts as having no position and gets no marker.
        if (user.getPosition().Lat == 0 && user.getPosition().Lng == 0) {
            return;
        }

        IconFactory iconFactory = new IconFactory();
        final RelativeLayout div = iconFactory.createUserLabelIcon(this, user);
        Bitmap image = iconFactory.createBitmapFromView(div);
        Drawable marker = new BitmapDrawable(getResources(), image);
        OsmUserOverlayItem item = new OsmUserOverlayItem(user, new org
                .osmdroid.util.GeoPoint(user.getPosition().Lat, user.getPosition().Lng));
        item.setMarker(marker);
        markerItems.add(item);
        markerOverlay.addItem(item);
    }


    /**
     * Добавить на карту маркер пункта
     *
     * @param item пункт
     */

    public void addPlaceMarker(FamilyPlace item) {
        // Besides the marker, a place gets a Polygon overlay built from its point and getDistance,
        // inserted at the front of the overlay list. clearOverlays removes it like the route
        // overlays.
        if (mapView == null) return;
        IconFactory iconFactory = new IconFactory();
        final RelativeLayout div = iconFactory.createPlaceIcon(this, item);

        org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(item.getLat(), item.getLng());
        Bitmap image = iconFactory.createBitmapFromView(div);
        Drawable marker = new BitmapDrawable(getResources(), image);
        OsmPlaceOverlayItem overlayItem = new OsmPlaceOverlayItem(item, point);
        overlayItem.setMarker(marker);
        markerItems.add(overlayItem);
        markerOverlay.addItem(overlayItem);

        // отсекаем радиус
        Polygon radiusCircle = new Polygon();
        radiusCircle.setPoints(Polygon.pointsAsCircle(point, item.getDistance()));
        radiusCircle.setStrokeColor(ThemeManager.currentTheme.primaryColor);
        radiusCircle.setStrokeWidth(1.0F);
        radiusCircle.setFillColor(ThemeManager.currentTheme.shadowColor);
        mapView.getOverlays().add(0, radiusCircle);

        mapView.invalidate();
    }

    private void showTrackPoint(OsmCluster cluster) {
        // отображаем информацию по точке (трека)
        org.osmdroid.util.GeoPoint center = cluster.calculateCenter();
        // The balloon shows the first position of trackPositions found in the cluster's
        // subclusters. Setting the slider to that index also runs showTrackPointAt, which builds
        // the balloon again for the matching cluster.
        Position position = findPositionInTrack(cluster);

        // отобразить инфо-балун
        if (trackInfoWindow != null) {
            trackInfoWindow.close();
        }

        trackInfoWindow = new OsmClusterInfoBalloon(activity, cluster, position, R
                .layout.icon_view_track_info_window, mapView);
        trackInfoWindow.open(null, cluster.calculateCenter(), 0, -100);
        trackingSeekBar.setProgress(trackPositions.indexOf(position));
        centerMap(center.getLatitude(), center.getLongitude(), (int) Model.getInstance().master.getCurrent_zoom());
    }

    /**
     * Выбрать пользователя и показать его панель
     */
    public void selectUser(AbstractUser _user) {
        // Tapping a member toggles the panel: a collapsed panel opens to the anchor point, and any
        // other state collapses it. So tapping the same member twice closes the panel again.
        if (_user == null) return;
        currentUser = _user;

        // центрируем карту на выбранном пользователе
        centerMap(_user.getPosition().Lat, _user.getPosition().Lng, (int)
                Model.getInstance().master.getCurrent_zoom());

        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        } else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        updateUserPanel(currentUser);
    }


    /**
     * Group markers have no action here beyond the move done in markerClickListener.
     */
    public void onClusterClicked(UserCluster cluster) {

    }

    /**
     * Открыть модал об изменении настроек пункта
     *
     * @param item пункт для редактирования
     */
    public void openEditPlace(FamilyPlace item) {
        // A null place is ignored. Otherwise the map is centered on the place at the saved zoom
        // and an EditPlaceFragment is placed in drawer_layout under the tag "editPlace".
        if (item == null) return;
        centerMap(item.getLat(), item.getLng(), (int) Model.getInstance().master.getCurrent_zoom());

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final EditPlaceFragment newFragment = new EditPlaceFragment(); // fragment
        //диалог для редактирования
        newFragment.setFamily(family);
        newFragment.setPlace(item);
        ft.replace(R.id.drawer_layout, newFragment, "editPlace");
        ft.commit();
    }


    /**
     * Code 0 redraws the markers once granted, and code 2 recreates the activity. Empty results
     * and unknown codes return without calling super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length == 0) return;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshMapItems();
                }
                break;

            case 2:
                if (grantResults.length == 0) return;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                }
                break;

            default:
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Looks up the panel views and tints the photo frame and the action buttons with the theme
     * colors. It also builds the themed contexts that setupSwitches uses for new switches. Any
     * failure, such as a background that is not a layer list, is only logged, and the remaining
     * lookups are skipped.
     */
    public void bindUserPanel() {
        try {
            // иcходные данные атрибутов
            userNameText = (TextView) findViewById(R.id.user_name);
            userBorder = (RelativeLayout) findViewById(R.id.user_border);
            userBorderSecond = (RelativeLayout) findViewById(R.id.user_border2);
            routeButton = (RelativeLayout) findViewById(R.id.user_btn_route);
            historyButton = (RelativeLayout) findViewById(R.id.user_btn_history);
            callButton = (RelativeLayout) findViewById(R.id.user_btn_call);
            cameraButton = (RelativeLayout) findViewById(R.id.user_btn_camera);
            excludeButton = (RelativeLayout) findViewById(R.id.user_btn_exclude);
            locationText = (TextView) findViewById(R.id.user_info_location);
            accuracyText = (TextView) findViewById(R.id.user_info_accuracy);
            addressText = (TextView) findViewById(R.id.user_info_address);
            batteryText = (TextView) findViewById(R.id.user_info_battary);
            photoView = (ImageView) findViewById(R.id.user_img_photo);
            backgroundView = (ImageView) findViewById(R.id.user_img_background);
            photoDiv = (RelativeLayout) findViewById(R.id.user_photo_div);
            blockContainer = (LinearLayout) findViewById(R.id.user_btn_block);
            assistantBlock = (LinearLayout) findViewById(R.id.user_asistent_block);
            assistantAdvice = (TextView) findViewById(R.id.user_asistent_advice);
            historyDiv = (LinearLayout) findViewById(R.id.btn_history_div);
            cameraDiv = (LinearLayout) findViewById(R.id.btn_camera_div);
            routeDiv = (LinearLayout) findViewById(R.id.btn_route_div);
            excludeDiv = (LinearLayout) findViewById(R.id.btn_exclude_div);
            callDiv = (LinearLayout) findViewById(R.id.btn_call_div);
            userSettingsLayout = (LinearLayout) findViewById(R.id.div_user_settings);
            notifyAlarmContainer = (RelativeLayout) findViewById(R.id.notify_alarm_div);
            locationSwitchContainer = (RelativeLayout) findViewById(R.id.notify_location_div);

            // цвета
            userBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            userBorderSecond.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

            backgroundView.setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.MULTIPLY);
            GradientDrawable myGrad = (GradientDrawable) ((LayerDrawable) photoDiv.getBackground()
                    .getCurrent()).findDrawableByLayerId(R.id.btn_shape);

            myGrad.setColor(Color.WHITE);
            myGrad.setStroke(Utils.GetPxFromDp(this, 1), ThemeManager.currentTheme.primaryColor);
            myGrad = (GradientDrawable) ((LayerDrawable) historyButton.getBackground().getCurrent()).findDrawableByLayerId(R.id
                    .btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);
            myGrad = (GradientDrawable) ((LayerDrawable) cameraButton.getBackground().getCurrent()).findDrawableByLayerId(R.id
                    .btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);
            myGrad = (GradientDrawable) ((LayerDrawable) callButton.getBackground().getCurrent()).findDrawableByLayerId(R.id
                    .btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);
            myGrad = (GradientDrawable) ((LayerDrawable) routeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id
                    .btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);
            myGrad = (GradientDrawable) ((LayerDrawable) excludeButton.getBackground().getCurrent()).findDrawableByLayerId(R.id
                    .btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);

            alarmSwitchContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
            locationSwitchContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);

        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    /**
     * All work is posted to the UI thread, and a null member leaves the panel as it was. Each
     * section falls back to "-" or a default text when data is missing.
     */
    public void updateUserPanel(final AbstractUser user) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (user == null) return;

                        if (user.getName() == null) {
                            userNameText.setText(Utils.getDefaultName(activity));
                        } else {
                            userNameText.setText(!user.getName().equals("") ? user.getName() : Utils.getDefaultName(activity));
                        }

                        if (user.getImageUrl() == null || user.getImageUrl().trim().equals("")) {
                            // With no image URL, the photo is a drawable named "default_" plus the
                            // pic index; for example, index 3 looks up default_3. getIdentifier
                            // returns 0 when no such drawable exists.
                            int resourceId = getResources().getIdentifier("drawable/default_" +
                                    user.getPicIndex(), "drawable", getPackageName());
                            photoView.setImageResource(resourceId); // задаём картинку
                        } else {
                            // The remote photo is requested through Picasso at 100 dp square, converted
                            // to pixels, with the progress drawable and CircleTransform.
                            int px = Utils.GetPxFromDp(activity, 100);
                            Picasso.with(activity).load(user.getImageUrl()).resize(px, px).centerCrop()
                                    .placeholder(R.drawable.progress).transform(new CircleTransform()).into(photoView);
                        }

                        if (user.getPosition().Lat == 0 && user.getPosition().Lng == 0) {
                            locationText.setText(getString(R.string.user_lbl_location_no_data));
                        } else {
                            locationText.setText(Utils.DateWithDayWrite(user.getPosition().Date));
                        }

                        // Meters and feet are both truncated to whole numbers. For example, an
                        // accuracy of 25.7 shows "25" meters and 25.7 / 0.305 ≈ 84.3, shown as
                        // "84" feet. An accuracy below 1 shows "-".
                        if ((int) user.getPosition().Accuracy > 0) {
                            String meters = (int) user.getPosition().Accuracy + getString(R.string.distance_m);
                            String feet = (int) (user.getPosition().Accuracy / 0.305) + getString(R.string.distance_feet);
                            accuracyText.setText(meters + " (" + feet + ")");
                        } else {
                            accuracyText.setText("-");
                        }

                        // A battery value of 0 is treated as unknown and shows "-".
                        if (user.getBattary() != 0) {
                            batteryText.setText(user.getBattary() + "%");
                        } else {
                            batteryText.setText("-");
                        }

                        // если текущий пользователь (владелец аккаунта)
                        if (user.getPublicId() == Model.getInstance().master.getPublicId()) {
                            userNameText.setText(getString(R.string.you));
                            userBorder.setVisibility(View.GONE);
                            blockContainer.setVisibility(View.GONE);
                        } else {
                            try {
                                if (tracker != null) {
                                    tracker.set("&uid",
                                            String.valueOf(Model.getInstance().master.getPublicId()));
                                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                            .setCategory("0")
                                            .setAction("Кнопка Иконка пользователя")
                                            .setCustomDimension(1, tracker.get("&cid"))
                                            .setCustomDimension(2, tracker.get("&uid"))
                                            .build());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            userBorder.setVisibility(View.VISIBLE);
                            blockContainer.setVisibility(View.VISIBLE);
                        }

                        // обновить адрес
                        addressText.setText("-");
                        // The address is reset first and then filled from GeoCodeTask's callback,
                        // posted back to the UI thread.
                        new GeoCodeTask(activity, user, new GeoCodeTask.ICallbackGeoCodeTask() {
                            @Override
                            public void callback(final String address) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            addressText.setText(address);
                                        } catch (Exception e) {
                                            Logger.msg("MapOSMActivity", e.getMessage());
                                        }
                                    }
                                });
                            }
                        }).execute();

                        // восстанавливаем пользовательские настройки (тумблеры)
                        if (!Model.getInstance().master.is_child() && currentUser.getPublicId
                                () != Model.getInstance().master.getPublicId()) {
                            // The switches are shown only to non-child accounts looking at someone
                            // else. This check reads currentUser, not the user argument.
                            userSettingsLayout.setVisibility(View.VISIBLE);
                            setupSwitches();
                        } else {
                            userSettingsLayout.setVisibility(View.GONE);
                        }

                        // A null advice hides the assistant block.
                        String advice = AdviceHelper.getInstance().getRandomAdvice(activity);
                        if (advice == null) {
                            assistantBlock.setVisibility(View.GONE);
                        } else {
                            assistantAdvice.setText(advice);
                            assistantBlock.setVisibility(View.VISIBLE);
                        }

                        // All five action buttons are set up again on each update, because their
                        // state and listeners depend on currentUser.
                        setupCallButton();
                        setupCameraButton();
                        setupExcludeButton();
                        setupRouteButton();
                        setupHistoryButton();
                    } catch (Exception ex) {
                        Logger.msg("MapOSMActivity", ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    /**
     * Premium masters get a dialog with two listeners: the first requests a "driving" route and
     * the second a "walking" route, both from the master's position to the selected member's
     * position. Each listener then shows the progress dialog that directionListener closes. Other
     * masters get the premium dialog and a toast instead.
     */
    private void setupRouteButton() {
        routeDiv.setVisibility(View.VISIBLE);
        if (Model.getInstance().master.is_premium()) {
            routeButton.setAlpha(1f);
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // построение маршрута между текущим и выбранным пользователем
                        Navigator.showDialogWithCancel(activity, getString(R.string
                                .build_route_type_text), getString(R.string.build_route_auto),
                                getString(R.string.build_route_walk), getString(R
                                        .string.build_route_title), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new BuildDirectionTask(activity, new LatLng(Model.getInstance().master.getPosition
                                                ().Lat, Model.getInstance().master.getPosition().Lng), new LatLng
                                                (currentUser
                                                        .getPosition().Lat, currentUser.getPosition().Lng), "driving",
                                                directionListener).execute();
                                        activity.showProgress(getString(R.string.route_wait), true);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new BuildDirectionTask(activity, new LatLng(Model.getInstance().master.getPosition
                                                ().Lat, Model.getInstance().master.getPosition().Lng), new LatLng
                                                (currentUser
                                                        .getPosition().Lat, currentUser.getPosition().Lng), "walking",
                                                directionListener).execute();
                                        activity.showProgress(getString(R.string.route_wait), true);
                                    }
                                });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        } else {
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (tracker != null) {
                            tracker.set("&uid",
                                    String.valueOf(Model.getInstance().master.getPublicId()));
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory("0")
                                    .setAction("Кнопка Маршрут")
                                    .setCustomDimension(1, tracker.get("&cid"))
                                    .setCustomDimension(2, tracker.get("&uid"))
                                    .build());
                        }

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        premiumModal = new PremiumFragment(); // fragment
                        ft.replace(R.id.drawer_layout, premiumModal, "modalPremium");
                        ft.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            });
        }
    }

    /**
     * Изменение тумблеров для настроек
     */
    private void setupSwitches() {


        // настраиваем уведомления от тревог для выбранного пользователя
        notifyAlarmContainer.removeAllViews();
        // New switch instances replace the old ones in emptied containers each time, so listeners
        // bound to an earlier member cannot fire. The alarm switch mirrors is_alarm and saves
        // every change through SQLite.
        alarmSwitch = new SwitchCompat(alarmSwitchContext);
        alarmSwitch.setChecked(currentUser.is_alarm());
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                currentUser.setIs_alarm(isChecked);
                SQLite.getInstance(activity).UserUpdate((User) currentUser);
            }
        });

        notifyAlarmContainer.addView(alarmSwitch);

        // настраиваем запрет на отслеживание выбранного пользователя
        locationSwitchContainer.removeAllViews();
        locationSwitch = new SwitchCompat(locationSwitchContext);


        // The location switch is inverted: checked means is_location is false. For example, a
        // member with is_location true shows unchecked, and checking it stores false and sends
        // UserDenyTask. Non-premium masters always see it unchecked.
        if (!Model.getInstance().master.is_premium()) {
            locationSwitch.setChecked(false);
        } else {
            locationSwitch.setChecked(!currentUser.is_location());
        }

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without premium, any change is pushed back to unchecked and a toast is shown,
                // and nothing is saved.
                if (!Model.getInstance().master.is_premium()) {
                    locationSwitch.setChecked(false);
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                } else {
                    currentUser.setIs_location(!isChecked);
                    SQLite.getInstance(activity).UserUpdate((User) currentUser);
                    // новый запрос DENY
                    new UserDenyTask(currentUser).execute();
                }
            }
        });
        locationSwitchContainer.addView(locationSwitch);
    }

    /**
     * Records the click and then opens the date picker. The chosen date loads the selected
     * member's track into trackingListener.
     */
    private void setupHistoryButton() {
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // нажатие на кнопку истории - запрос на назначение даты для отображения трека
                // и включение режима треков
                try {
                    if (tracker != null) {
                        tracker.set("&uid",
                                String.valueOf(Model.getInstance().master.getPublicId()));
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Кнопка История")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .build());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // With this condition the date picker opens whatever the size of the master's
                // tracking list.
                if (Model.getInstance().master.getTracking().size() >= 0) {
                    showTrackingDatePicker();
                } else {
                    Navigator.showDialog(activity,
                            getString(R.string.modal_tracking_no_data),
                            getString(R.string.ok),
                            getString(R.string.family_no_data_title), null);
                }
            }
        });
    }

    // функция настройки кнопки вызова
    private void setupCallButton() {
        // Non-child members get a dimmed call button at 0.3 alpha that only shows the no-kid-mode
        // toast. For a child member, the microphone permission is requested first, and the call
        // opens only on a later tap once the permission is held.
        callDiv.setVisibility(View.VISIBLE);
        if (currentUser.is_child()) {
            /* управляем видимостью кнопки */
            callButton.setAlpha(1f);
        } else {
            callButton.setAlpha(0.3f);
        }

        callDiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (currentUser.is_child()) {
                        if (!PermissionHelper.getInstance().hasPermission(activity,
                                Manifest.permission.RECORD_AUDIO)) {
                            PermissionHelper.getInstance().requestMicrophonePermission(activity);
                            return;
                        } else {
                            try {
                                if (tracker != null) {
                                    tracker.set("&uid",
                                            String.valueOf(Model.getInstance().master.getPublicId
                                                    ()));
                                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                            .setCategory("0")
                                            .setAction("Кнопка Вызов")
                                            .setCustomDimension(1, tracker.get("&cid"))
                                            .setCustomDimension(2, tracker.get("&uid"))
                                            .build());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Navigator.openVoIP(activity, currentUser);
                        }
                    } else {
                        try {
                            if (tracker != null) {
                                tracker.set("&uid",
                                        String.valueOf(Model.getInstance().master.getPublicId()));
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                        .setCategory("0")
                                        .setAction("Нажал позвонить, но нужно включить детский режим")
                                        .setCustomDimension(1, tracker.get("&cid"))
                                        .setCustomDimension(2, tracker.get("&uid"))
                                        .build());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        showInfoToast(getString(R.string.toast_notify_no_kid_mode));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * For another member, the exclude action is shown only when the master is the family author.
     * For the master's own entry it stays visible. After confirmation, the member is removed by
     * public id and a sync starts so the map reflects the change.
     */
    private void setupExcludeButton() {
        excludeDiv.setVisibility(View.VISIBLE);
        if (currentUser.getPublicId() != Model.getInstance().master.getPublicId()) {
            if (family.getAuthorId() != Model.getInstance().master.getPublicId()) {
                /* управляем видимостью кнопки - показываем если текущий юзер - владелец */
                excludeDiv.setVisibility(View.GONE);
            } else {
                excludeDiv.setVisibility(View.VISIBLE);
            }
        }

        excludeDiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.showDialogWithCancel(activity, getString(R.string
                                .exclude_family_text), getString(R.string.cancel),
                        getString(R.string.exclude_family_btn), getString(R.string
                                .exclude_family_title), null, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Model.getInstance().ExitMember(activity, family, currentUser.getPublicId());
                                startUpdateTimer();
                            }
                        }
                );
            }
        });
    }

    /**
     * Premium masters can open the photo list only for child members; other members get the dimmed
     * button and a toast. Non-premium masters get the premium dialog and a toast.
     */
    private void setupCameraButton() {
        cameraDiv.setVisibility(View.VISIBLE);

        if (Model.getInstance().master.is_premium()) {
            cameraButton.setAlpha(1f);
            if (currentUser.is_child()) {
                /* управляем видимостью кнопки */
                cameraButton.setAlpha(1f);
            } else {
                cameraButton.setAlpha(0.3f);
            }
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentUser.is_child()) {
                            Navigator.openPhotoList(activity, currentUser.getPublicId());
                        } else {
                            showInfoToast(getString(R.string.toast_notify_no_kid_mode));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        premiumModal = new PremiumFragment(); // fragment
                        ft.replace(R.id.drawer_layout, premiumModal, "modalPremium");
                        ft.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            });
        }
    }

    /**
     * Добавить на карту только что созданный пункт
     *
     * @param item пункт на карте
     */
    @Override
    public void onPlaceAdded(FamilyPlace item) {
        // Draws just the new place and its radius circle without rebuilding the other markers.
        addPlaceMarker(item);
    }

    /**
     * Copies the fix into a Position, taking satellites from the extras when present; getInt gives
     * 0 when the key is missing. The position is stored as lastPosition and on the master user,
     * then the markers are redrawn, except in tracking mode.
     */
    @Override
    public void onLocationChanged(Location location) {
        Position position = new Position();
        position.Lat = location.getLatitude();
        position.Lng = location.getLongitude();
        position.Accuracy = location.getAccuracy();
        position.Provider = location.getProvider();
        position.Date = location.getTime();
        try {
            if (location.getExtras() != null) {
                position.Satellites = location.getExtras().getInt("satellites");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.msg("MapOSMActivity", "OSM YANDEX GOOGLE локация - " + position.Lat + " " +
                position.Lng);
        lastPosition = position;
        Model.getInstance().master.setPosition(position);
        refreshMapItems();
    }

    /**
     * Calls hide() on the action bar, the counterpart of show() in the close-track handler. It also
     * collapses the panel and hides the member strip and the map controls, so a route or track has
     * the screen to itself.
     */
    private void hidePanels() {
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            userScrollView.setVisibility(View.GONE);
            alarmButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the close button and the route block and tints the slider with the theme accent. The
     * thumb is tinted only from Jelly Bean onward, where getThumb exists.
     */
    private void showTrackingControls() {
        try {
            closeTrackButton.setVisibility(View.VISIBLE);
            routeBlock.setVisibility(View.VISIBLE);
            trackerPanel.setVisibility(View.VISIBLE);
            trackerPanel.setAlpha(0.9f);
            routeTimeText.setTextColor(ThemeManager.currentTheme.primaryColor);
            routeDistanceText.setTextColor(ThemeManager.currentTheme.primaryColor);
            trackingSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ThemeManager
                    .currentTheme.primaryColor, PorterDuff.Mode.SRC_IN));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                trackingSeekBar.getThumb().setColorFilter(ThemeManager.currentTheme.primaryColor, PorterDuff.Mode.SRC_IN);
            }

            GradientDrawable myGrad = (GradientDrawable) ((LayerDrawable) closeTrackButton
                    .getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            myGrad.setColor(ThemeManager.currentTheme.primaryColor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Настройка значка сообщения
     */
    private void setupChatBadge(MenuItem item) {
        // The badge starts hidden and white-backed, and onUpdateView sets its count. Tapping the
        // custom action view forwards to onOptionsItemSelected with the same item, because the
        // custom view would otherwise not trigger the chat menu action.
        try {
            item.setActionView(R.layout.div_badge_chat);
            RelativeLayout notifCount = (RelativeLayout) item.getActionView();
            chatBadgeText = (TextView) item.getActionView().findViewById(R.id.action_chat_txt);
            chatBadgeText.setTextColor(Color.RED); //red
            chatBadgeText.setVisibility(View.GONE);
            BackgroundUtils.setBackground(chatBadgeText, ContextCompat.getDrawable(this,
                    R.drawable.btn_round));
            GradientDrawable myGrad = (GradientDrawable) ((LayerDrawable) chatBadgeText.getBackground()
                    .getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            myGrad.setColor(Color.WHITE);
            notifCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(item);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Выбрать дату для трекинга (показать модальное окно назначения даты)
     */
    public void showTrackingDatePicker() {
        // The picker is shown under the tag "ModalTrack".
        try {
            DatePickerFragment picker = DatePickerFragment.newInstance(new DatePickerDialog
                    .OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    /* В момент выбора даты в окне отбора */
                    Calendar c = Calendar.getInstance();
                    // Calendar.getInstance keeps the current time of day, and only the year, month
                    // and day are replaced before the date is passed to LoadTrackingTask for
                    // currentUser.
                    c.set(year, monthOfYear, dayOfMonth);
                    new LoadTrackingTask(getApplicationContext(), c, currentUser, trackingListener).execute();
                }
            });
            picker.show(getSupportFragmentManager(), "ModalTrack");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new OsmCluster is built from the item's positions and calculated center and added to both
     * marker collections. Its Polygon overlay is centered on item.lat and item.lng.
     */
    private void addTrackOverlay(OsmCluster item) {
        try {
            if (mapView == null) return;
            IconFactory iconFactory = new IconFactory();
            final RelativeLayout div = iconFactory.createTrackIcon(activity);

            org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(item.lat, item.lng);

            Bitmap image = iconFactory.createBitmapFromView(div);
            Drawable marker = new BitmapDrawable(getResources(), image);
            OsmCluster overlayItem = new OsmCluster(item.positions, item.calculateCenter());
            overlayItem.setMarker(marker);
            markerItems.add(overlayItem);
            markerOverlay.addItem(overlayItem);

            // отсекаем радиус
            Polygon radiusCircle = new Polygon();
            // The radius is 50 per subcluster, capped at 100: one subcluster gives 50, two or more
            // give 100, and none gives 0.
            radiusCircle.setPoints(Polygon.pointsAsCircle(point, Math.min(50 * item.subClusters.size(), 100)));
            radiusCircle.setStrokeColor(ThemeManager.currentTheme.primaryColor);
            radiusCircle.setStrokeWidth(1.0F);
            radiusCircle.setFillColor(ThemeManager.currentTheme.shadowColor);
            mapView.getOverlays().add(0, radiusCircle);

            mapView.invalidate();
        } catch (Exception ex) {
            Logger.msg("MapOSMActivity", ex.getMessage());
        }
    }

    private void showTrackPointAt(int position) {
        // отобразить на карте точку трека через слайдер
        Position targetPosition = trackPositions.get(position);
        // trackPositions.get throws for an index outside the list; the seek bar listener catches
        // and prints that. A position that belongs to no cluster in trackClusters draws nothing.
        if (targetPosition == null) return;
        OsmCluster cluster = findTrackContaining(targetPosition);
        if (cluster == null) return;

        centerMap(cluster.calculateCenter().getLatitude(), cluster.calculateCenter().getLongitude(), (int)
                Model.getInstance().master.getCurrent_zoom());

        // отобразить инфо-балун
        if (trackInfoWindow != null) {
            trackInfoWindow.close();
        }
        trackInfoWindow = new OsmClusterInfoBalloon(activity, cluster, targetPosition, R
                .layout.icon_view_track_info_window, mapView);
        trackInfoWindow.open(null, cluster.calculateCenter(), 0, -100);
    }

    private OsmCluster findTrackContaining(Position position) {
        // вернуть кластер трека, если в подколлекциях содержится position
        for (OsmCluster osmTrackCluster : trackClusters
                ) {
            // Returns the first cluster in trackClusters that has a subcluster containing the position,
            // compared with equals, or null when none does.
            for (Map.Entry<Integer, OsmCluster> entry : osmTrackCluster
                    .subClusters.entrySet()) {
                if (entry.getValue().positions.contains(position)) {
                    return osmTrackCluster;
                }
            }
        }
        return null;
    }

    private Position findPositionInTrack(OsmCluster cluster) {
        // по пришедшему кластеру ищем его позицию в трекпозишинах
        // вернет null, если не был найден
        for (Map.Entry<Integer, OsmCluster> subs : cluster
                .subClusters.entrySet()) {
            // Scans the subclusters in the map's iteration order and, for each one, scans
            // trackPositions in order. The first contained position found is returned, which may
            // not be the earliest in trackPositions when there are several subclusters.
            for (Position pos : trackPositions) {
                if (subs.getValue().positions.contains(pos)) {
                    return pos;
                }
            }
        }
        return null;
    }
}
