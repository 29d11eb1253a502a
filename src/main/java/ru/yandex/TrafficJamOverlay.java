/*
 * Keeps downloaded traffic jams per zoom level and decides when to fetch more. Map events, startup
 * and setVisible call update, which first fetches the style configuration as download type 1, then
 * drops expired jams, refreshes the selected informer and, when the jams are missing, due or no
 * longer cover the view, calls requestJams. That records one pending TilePosition and starts
 * download type 2, built by onCreateDownloadJob for an area three views wide around the map
 * position. onFinishDownload parses the reply into a JamsTile that storeJams files by zoom, and
 * getJamsForTile and updateSelection pick the nearest stored zoom.
 */
package ru.yandex;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController.StartupListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TrafficJamOverlay extends Overlay implements StartupListener, OnMapListener, DownloadHandler {
    /**
     * Jams are neither requested nor returned below this zoom.
     */
    public static int minZoom = 4;
    /**
     * Indexed by zoom, 0 to 22; each store drops tiles whose meta time is older than the new
     * tile's.
     */
    public final JamsTile[] jamsByZoom;
    private final MapController controller;
    private final TileLineRenderer renderListener;
    private JamsInformer selectedInformer;
    private boolean visible;
    private boolean failed;
    private StyleConfigParser styleConfig;
    /**
     * Set by updateSelection; true while visible with nothing to show and a request or style
     * download still outstanding.
     */
    private boolean empty;
    /**
     * Pending TilePosition requests, guarded by this; requestJams keeps at most one, and storeJams
     * or a failed download clears it.
     */
    private final ArrayList requests;
    private final Paint paint;

    public TrafficJamOverlay(MapController overlayController) {
        super(overlayController);
        new Point();
        controller = overlayController;
        jamsByZoom = new JamsTile[23];
        requests = new ArrayList();
        renderListener = new TileLineRenderer(this);
        paint = new Paint();
        paint.setAntiAlias(false);
        // Registers the renderer and this overlay so tile rendering, startup and map events reach
        // it.
        overlayController.getTiledSurface().addTileRenderListener(renderListener);
        overlayController.getStartupController().addStartupListener(this);
        overlayController.addMapListener(this);
    }

    private void storeJams(JamsTile tile) {
        synchronized (this) {
            // Rejects a missing tile, a server error or a reply without meta.
            if (tile == null || tile.error != -1 || tile.meta == null) {
                // as on a failed download, so isRequested does not block the next request
                requests.clear();
                return;
            }
            String s = "onNewJamsDownloaded: " + tile.uid + " " + tile.zoom;
            // A newer tile at the same zoom replaces the old one.
            jamsByZoom[tile.zoom] = tile;
            synchronized (this) {
                for (Iterator i = requests.iterator(); i.hasNext(); ) {
                    TilePosition pos = (TilePosition)i.next();
                    // Removes the pending request whose position lies strictly inside the new
                    // tile's bounds at the same zoom.
                    if (pos.zoom == tile.zoom
                        && pos.x > tile.left && pos.x < tile.left + tile.width
                        && pos.y > tile.top && pos.y < tile.top + tile.height)
                    {
                        requests.remove(pos);
                        break;
                    }
                }
            }
            long time = tile.meta.time;
            // Drops tiles at every zoom with older data than this reply, so the stored zooms do
            // not mix older data with it.
            for (int j = 0; j < jamsByZoom.length; j++) {
                JamsTile tile2 = jamsByZoom[j];
                if (tile2 != null && tile2.meta.time < time) {
                    jamsByZoom[j] = null;
                }
            }
            // Strict selection keeps the current informer if no tile covers the map center.
            updateSelection(true);
            controller.notifyRepaint();
        }
    }

    private boolean isRequested(TilePosition request) {
        int width = controller.getWidth();
        int height = controller.getHeight();
        // Scales the view size by 2^(23 - zoom) to compare with model x/y; e.g. at zoom 15 a 480
        // px width becomes 480 << 8 = 122880.
        int scale = 23 - request.zoom;
        width <<= scale;
        height <<= scale;
        // A pending request at the same zoom within one view size of this position in both axes
        // counts as covering it, so small pans start no new download.
        int minX = request.x - width;
        int minY = request.y - height;
        int maxX = request.x + width;
        int maxY = request.y + height;
        synchronized (this) {
            Iterator i = requests.iterator();
            while (i.hasNext()) {
                TilePosition pos = (TilePosition)i.next();
                if (pos.zoom == request.zoom
                    && pos.x > minX && pos.x < maxX
                    && pos.y > minY && pos.y < maxY)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing until styles are parsed, below minZoom, near a pending request, when
     * there is no startup data or it lacks "semaphores" at this zoom, or while the view has no size.
     */
    private void requestJams(TilePosition request) {
        if (styleConfig == null) {
            return;
        }
        if (request.zoom < minZoom) {
            return;
        }
        if (isRequested(request)) {
            return;
        }
        if (!(Downloader.getStartupData() != null && Downloader.getStartupData().hasLayer("semaphores", request.zoom))) {
            return;
        }
        if (getMapController().getWidth() == 0 || getMapController().getHeight() == 0) {
            return;
        }
        synchronized (this) {
            // Replaces any pending request, keeping at most one outstanding.
            requests.clear();
            requests.add(request);
        }
        // Type 2 matches the jams job built in onCreateDownloadJob.
        controller.getDownloader().downloadProccess(this, 2);
    }

    protected StyleConfigParser getStyleConfig() {
        return styleConfig;
    }

    public synchronized JamsTile getJamsForTile(Tile tile) {
        if (tile.zoom < minZoom) {
            return null;
        }
        int zoom = tile.zoom;
        JamsTile jt = jamsByZoom[zoom];
        if (jt == null) {
            // Without jams at this zoom, takes the nearest stored zoom, searching down to minZoom
            // and up to 17; a tie keeps the lower zoom because the test is strict. E.g. at zoom 10
            // with jams at 8 and 11, 11 wins; with 9 and 11, 9 wins.
            int i = zoom - 1;
            while (i >= minZoom) {
                jt = jamsByZoom[i];
                if (jt != null) {
                    break;
                }
                i--;
            }
            int j = zoom + 1;
            while (j <= 17) {
                JamsTile higher = jamsByZoom[j];
                if (higher != null) {
                    if (jt == null || zoom - jt.zoom > higher.zoom - zoom) {
                        jt = higher;
                    }
                    break;
                }
                j++;
            }
        }
        if (jt != null) {
            // Converts the tile's indices to the scale of the jams bounds and returns the jams
            // only if the two rectangles intersect.
            float scale = (float)Math.pow(2.0D, 23 - tile.zoom);
            float sf = Tile.getFactorScaleTile();
            int dstX = (int)((tile.i << 6 << 1) * scale);
            int dstY = (int)((tile.j << 6 << 1) * scale);
            int srcWidth = (int)(scale * Tile.getSizeTile() * sf);
            int srcHeight = srcWidth;
            if (Utils.intersects(dstX, dstY, srcWidth, srcHeight, jt.left, jt.top, jt.width, jt.height)) {
                return jt;
            }
        }
        return null;
    }

    public void update(boolean local) {
        String s = "update: " + local;
        // Until styles are loaded, a visible overlay only starts the style download, and each
        // later update repeats this while styleConfig is null.
        if (styleConfig == null && visible) {
            controller.getDownloader().downloadProccess(this, 1);
            return;
        }

        MapModel model = controller.getMapModel();
        int mapX;
        int mapY;
        int mapZoom;
        // Reads position and zoom together under the model lock so they describe one view.
        synchronized (model) {
            mapX = model.getX();
            mapY = model.getY();
            mapZoom = model.getZoom();
            controller.getMapRotator();
        }

        JamsTile jt = jamsByZoom[mapZoom];
        boolean myEmpty;
        // Expiry is tested only on the current zoom's tile, but then every expired tile is
        // cleared.
        if (jt != null && jt.isJamsExpired()) {
            for (int iTile = 0; iTile < jamsByZoom.length; iTile++) {
                if (jamsByZoom[iTile] != null && jamsByZoom[iTile].isJamsExpired()) {
                    jamsByZoom[iTile] = null;
                }
            }
            myEmpty = true;
        } else {
            myEmpty = false;
        }

        // Non-strict after clearing, so the informer from dropped jams is reset.
        updateSelection(!myEmpty);
        if (myEmpty) {
            controller.notifyRepaint();
        }

        // A local update skips the visibility and freshness checks and goes straight to
        // requestJams, which still applies its own guards.
        if (!local) {
            if (!visible) {
                return;
            }

            // fresh jams are only re-requested once the visible area leaves their bounds
            if (jt != null && !jt.isUpdateDue()) {
                boolean outOfView;
                if (mapZoom < minZoom) {
                    outOfView = false;
                } else {
                    // View rectangle centred on the map position; e.g. width 480 at zoom 15 spans
                    // 122880 with rectX = mapX - 61440.
                    int rectWidth = controller.getWidth() << 23 - mapZoom;
                    int rectHeight = controller.getHeight() << 23 - mapZoom;
                    int rectX = mapX - (rectWidth >> 1);
                    int rectY = mapY - (rectHeight >> 1);
                    outOfView = !Utils.isRectInside(rectX, rectY, rectWidth, rectHeight, jt.left, jt.top, jt.width, jt.height);
                }

                if (!outOfView) {
                    return;
                }
            }
        }

        // Reached when there are no jams at this zoom, they are due, or the view left their
        // bounds.
        requestJams(new TilePosition(mapX, mapY, mapZoom));
    }

    /**
     * Recomputes the selected informer and the empty flag, then always reports the selection and
     * asks for a repaint; while hidden the selection is left as it is.
     */
    public void updateSelection(boolean strict) {
        JamsTile jt = null;
        if (visible) {
            // Any failure reading the model leaves no tile.
            try {
                int mapX = controller.getMapModel().getX();
                int mapY = controller.getMapModel().getY();
                int mapZoom = controller.getMapModel().getZoom();
                if (mapZoom < minZoom) {
                    jt = null;
                } else {
                    jt = jamsByZoom[mapZoom];
                    // Same nearest-zoom search as getJamsForTile.
                    if (jt == null) {
                        int i = mapZoom - 1;
                        while (i >= minZoom) {
                            jt = jamsByZoom[i];
                            if (jt != null) {
                                break;
                            }
                            i--;
                        }
                        int j = mapZoom + 1;
                        while (j <= 17) {
                            JamsTile higher = jamsByZoom[j];
                            if (higher != null) {
                                if (jt == null || mapZoom - jt.zoom > higher.zoom - mapZoom) {
                                    jt = higher;
                                }
                                break;
                            }
                            j++;
                        }
                    }

                    // only jams covering the map center are used
                    if (jt != null
                        && !(mapX >= jt.left && mapX <= jt.left + jt.width
                        && mapY >= jt.top && mapY <= jt.top + jt.height))
                    {
                        jt = null;
                    }
                }
            } catch (Throwable t) {
                jt = null;
            }

            JamsInformer nearestInformer = null;
            if (jt != null) {
                if (jt.informerCount > 0) {
                    selectedInformer = jt.informers[0];

                    GeoPoint geo = controller.getMapModel().getPosition().getGeoPoint();
                    int nearest = -1;
                    double bestDist = Double.MAX_VALUE;
                    // Chooses the informer nearest the map center by CoordConversion.getDistance;
                    // null slots are skipped and the first of equal distances wins.
                    for (int iInf = 0; iInf < jt.informerCount; iInf++) {
                        JamsInformer informer = jt.informers[iInf];
                        if (informer != null) {
                            double dist = CoordConversion.getDistance(geo.getLat(), geo.getLon(), informer.lat, informer.lon);
                            if (dist < bestDist) {
                                bestDist = dist;
                                nearest = iInf;
                            }
                        }
                    }

                    nearestInformer = null;
                    if (nearest >= 0) {
                        nearestInformer = jt.informers[nearest];
                    }
                }

                // A covering tile without informers clears the selection; with no tile, only
                // non-strict mode clears it.
                selectedInformer = nearestInformer;
            } else if (!strict) {
                selectedInformer = null;
            }
        }

        // E.g. visible, no tile, no informer and a pending request gives true; once the request is
        // cleared it turns false.
        empty = jt == null
            && selectedInformer == null
            && (!requests.isEmpty() || styleConfig == null)
            && visible;
        controller.jamsInformerIsUpdated(selectedInformer);
        controller.notifyRepaint();
    }

    public boolean isJamsEmpty() {
        return empty;
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public DownloadJob onCreateDownloadJob(int type) {
        // Type 1 fetches the style file from the server Downloader.getServer(7) returns.
        if (type == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(Downloader.getServer(7));
            sb.append("/tjamstyles.gz");
            return new DownloadJob(1, sb.toString(), this);
        } else if (type == 2) {
            TilePosition pos = controller.getMapModel().getPosition();
            // Holds zoom, left, top, width and height of the requested region in model units;
            // onFinishDownload passes them to the JamsTile constructor.
            int[] area = new int[6];
            area[0] = pos.zoom;
            int width = controller.getWidth();
            int height = controller.getHeight();
            int shift = 23 - pos.zoom;
            width <<= shift;
            height <<= shift;
            int viewLeft = pos.x - (width >> 1);
            int viewTop = pos.y - (height >> 1);
            Point tlPoint = new Point();
            // The region reaches one view size past each side, three views wide: e.g. view width
            // 100 with viewLeft 1000 gives left 900, right 1200 and width 300.
            tlPoint.x = viewLeft - width;
            tlPoint.y = viewTop - height;
            area[1] = (int)tlPoint.x;
            area[2] = (int)tlPoint.y;
            // brPoint is the same object as tlPoint, so the top-left corner must be converted
            // before its x and y are overwritten.
            Point brPoint = tlPoint;
            GeoPoint tlGeo = CoordConversion.toLL(brPoint);
            brPoint.x = viewLeft + (width << 1);
            brPoint.y = viewTop + (height << 1);
            area[3] = (int)brPoint.x - area[1];
            area[4] = (int)brPoint.y - area[2];
            GeoPoint brGeo = CoordConversion.toLL(brPoint);
            String server = Downloader.getServer(7);
            int zoom = pos.zoom;
            String tlstr = Utils.formatCoordinate(tlGeo.getLat());
            tlstr = tlstr + Utils.formatCoordinate(tlGeo.getLon());
            tlstr = tlstr + Utils.formatCoordinate(brGeo.getLat());
            tlstr = tlstr + Utils.formatCoordinate(brGeo.getLon());
            tlstr = tlstr + pos.zoom;
            // packetid comes from Downloader.getPacketId over the formatted corners and zoom together with
            // the UUID bytes.
            long packetId = Downloader.getPacketId(tlstr.getBytes(), Downloader.getUUIDBytes());
            // Corners are sent as latitude and longitude, while the stored bounds stay in model
            // units.
            String url = server
                + "/jamsvec?zoom=" + zoom
                + "&tl_lat=" + Utils.formatCoordinate(tlGeo.getLat())
                + "&tl_lon=" + Utils.formatCoordinate(tlGeo.getLon())
                + "&br_lat=" + Utils.formatCoordinate(brGeo.getLat())
                + "&br_lon=" + Utils.formatCoordinate(brGeo.getLon())
                + "&packetid=" + packetId
                + "&gzip"
                + "&betajams";
            DownloadJob job = new DownloadJob(2, url, this);
            job.setExtra(area);
            return job;
        } else {
            return null;
        }
    }

    @Override
    public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
        boolean success = false;
        // Only an HTTP 200 reply with data is parsed; anything else is handled as a failure below.
        if (job.getResponseCode() == 200 && job.getData() != null) {
            InputStream is;
            is = new ByteArrayInputStream(job.getData());
            // Any received reply clears failed, even if parsing then fails and a last attempt sets
            // it again.
            failed = false;

            switch (job.getId()) {
                case 1:
                    InputStream gunzis = null;
                    try {
                        if (job.getData() != null) {
                            // Gzip is detected from the data, so plain replies are read as they
                            // are.
                            if (Utils.isGzipped(job.getData()))
                                gunzis = new GZIPInputStream(is);
                            else
                                gunzis = is;

                            styleConfig = new StyleConfigParser();
                            // Styles are read through Cp1251Reader, while the jams reply uses an
                            // InputStreamReader with the default charset.
                            XmlParser.parse(styleConfig, new Cp1251Reader(gunzis));
                            // styleConfig must be assigned before this call, because requestJams
                            // returns early while it is null.
                            if (visible) requestJams(controller.getMapModel().getPosition());
                            success = true;
                        }
                    } catch (final Throwable ignored) {
                        // A broken style file leaves styleConfig null, so the next visible update
                        // downloads it again.
                        styleConfig = null;
                    } finally {
                        if (gunzis != null) {
                            try { gunzis.close(); } catch (final IOException ignored) { }
                        }
                    }

                    // failed is set only when the last attempt also fails.
                    if (!success && lastAttempt) failed = true;
                    return success;
                case 2:
                    InputStream gunzis1 = null;
                    try {
                        if (job.getData() != null) {
                            if (Utils.isGzipped(job.getData())) {
                                gunzis1 = new GZIPInputStream(is);
                            } else {
                                gunzis1 = is;
                            }
                            int[] area = (int[])job.getExtra();
                            // The tile takes the area recorded in the job, not the current view.
                            JamsTile jt = new JamsTile(area[0], area[1], area[2], area[3], area[4]);
                            // A parse exception, such as a non-numeric time, skips storeJams and
                            // discards the tile.
                            XmlParser.parse(jt, new InputStreamReader(gunzis1));
                            storeJams(jt);
                            success = true;
                        }
                    } catch (final Throwable ignored) {
                    } finally {
                        if (gunzis1 != null) {
                            try { gunzis1.close(); } catch (final IOException ignored) { }
                        }
                    }

                    if (!success && lastAttempt) failed = true;
                    return success;
                default:
                    return success;
            }
        } else {
            // failed is set when visible and either already failed or getAttemptCount() is at least 4.
            failed = isVisible() && (failed || job.getAttemptCount() >= 4);

            synchronized (this) {
                // Clears the pending request so isRequested lets the next update retry.
                requests.clear();
            }

            updateSelection(true);
            return false;
        }
    }

    @Override
    public void onMapActionEvent(MapEvent event) {
        // Only event codes 3, 6 and 9 trigger a refresh.
        switch (event.getMsg()) {
            case 3:
            case 6:
            case 9:
                update(false);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            default:
                break;
        }
    }

    @Override
    public void onStartDownload(int type) {
    }

    @Override
    public void onStartup(StartupInfo info) {
        // requestJams depends on startup data, so update runs again once startup completes.
        update(false);
    }

    @Override
    public synchronized void setVisible(boolean myVisible) {
        // Showing the overlay starts the style or jams download through update; hiding it keeps
        // the stored jams and the current selection.
        visible = myVisible;
        update(false);
        controller.notifyRepaint();
    }

}
