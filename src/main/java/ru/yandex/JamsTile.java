/*
 * Parses one jams reply for an area at a given zoom as the XML callback target: element callbacks
 * set a section and a state, and the next character callback reads the value that state names.
 * Metadata sets the update and expiry intervals and a JamsMeta, informer elements append
 * JamsInformer objects, and each track's coordinate text becomes a JamTrack. The tracks and
 * informers arrays grow by doubling, with only the first trackCount and informerCount slots
 * filled. TrafficJamOverlay checks error and meta before storing the tile and uses isUpdateDue and
 * isJamsExpired to decide when to refetch or drop it.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsTile extends TextHandler {
    /**
     * Gives each new tile the next uid.
     */
    private static int idCounter = 0;
    public final int uid;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    /**
     * Reference point for isUpdateDue and isJamsExpired, set at construction.
     */
    public long createdAt;
    public byte zoom;
    /**
     * In milliseconds; like jamsExpire it stays 0 unless parsed, which makes the tile due right
     * after creation.
     */
    private int nextUpdate;
    public int jamsExpire;
    public int trackCount;
    public JamTrack[] tracks;
    public JamsMeta meta;
    public int informerCount;
    public JamsInformer[] informers;
    /**
     * Stays -1 unless tjam_tracks carries a numeric error; any other value makes TrafficJamOverlay
     * reject the tile.
     */
    public int error;
    // the night mode the tracks' cached styles were looked up for
    boolean nightStyles;
    /**
     * What the next handleChars call reads: 3 time, 4 next_update, 5 informer_expire_in, 6
     * jams_expire_in, 7 retry_timeout, 9 track coordinates; other values read nothing.
     */
    private int state;
    private long time;
    private int styleId;
    private float avgSpeed;
    private int streetCategory;
    /**
     * Current part of the document: 1 meta, 2 tracks, 8 informers, 0 none.
     */
    private int section;

    public JamsTile(int zoomParam, int leftParam, int topParam, int widthParam, int heightParam) {
        error = -1;
        zoom = (byte)zoomParam;
        left = leftParam;
        top = topParam;
        width = widthParam;
        height = heightParam;
        uid = idCounter++;
        tracks = new JamTrack[50];
        informers = new JamsInformer[20];
        // time starts as the creation time, so a JamsMeta built before any time value still has
        // one.
        time = createdAt = System.currentTimeMillis();
    }

    @Override
    public void handleText(String name) {
        // Both names reset the section to 0; meta also snapshots time into a new JamsMeta, so
        // without a meta name meta stays null and the overlay rejects the tile.
        if (name.equals("meta")) {
            section = 0;
            meta = new JamsMeta(time);
        } else if (name.equals("jam_informers")) {
            section = 0;
        }
    }

    @Override
    public void handleTextWithAttributes(String qName, StringPairTable attrs) {
        // Reset first so character data after an unrecognised element is ignored.
        state = 0;
        // While the section is 2 every element returns here and only track is recognised; only a
        // meta or jam_informers name in handleText moves the section away from 2.
        if (section == 2) {
            if (qName.equals("track")) {
                state = 9;

                try {
                    // A missing or bad style_id keeps the previous track's value, 0 for the first
                    // track.
                    styleId = Integer.parseInt(attrs.get("style_id"));
                } catch (Exception e) {
                }

                // avg_speed falls back to -1 and street_category to 1 when absent, empty or not a
                // number.
                String avgSpeedStr = attrs.get("avg_speed");
                if (avgSpeedStr != null && !avgSpeedStr.equals("")) {
                    try {
                        avgSpeed = Float.parseFloat(avgSpeedStr);
                    } catch (final NumberFormatException ignored) {
                        avgSpeed = -1.0F;
                    }
                } else {
                    avgSpeed = -1.0F;
                }

                String catStr = attrs.get("street_category");
                if (catStr != null && !catStr.equals("")) {
                    try {
                        streetCategory = Integer.parseInt(catStr);
                    } catch (final NumberFormatException ignored) {
                        streetCategory = 1;
                    }
                } else {
                    streetCategory = 1;
                }
            }
            return;
        } else if (qName.equals("tracks")) {
            section = 2;
            state = 2;
            return;
        } else if (qName.equals("tjam_tracks")) {
            try {
                // An empty or missing error gives -1; a non-numeric one leaves error unchanged.
                String errStr = attrs.get("error");
                if (errStr != null && errStr.trim().length() > 0) {
                    error = Integer.parseInt(errStr);
                } else {
                    error = -1;
                }
            } catch (Exception e) {
            }
            return;
        } else if (qName.equals("meta")) {
            section = 1;
            state = 1;
            return;
        } else if (section == 1) {
            if (qName.equals("time")) {
                state = 3;
            } else if (qName.equals("next_update")) {
                state = 4;
            } else if (qName.equals("informer_expire_in")) {
                state = 5;
            } else if (qName.equals("jams_expire_in")) {
                state = 6;
            } else if (qName.equals("retry_timeout")) {
                state = 7;
            } else if (qName.equals("jam_informers")) {
                // jam_informers nested in meta switches to the informer section.
                section = 8;
                state = 8;
            }
            return;
        } else if (section == 8) {
            if (qName.equals("informer")) {
                // An informer with a missing or unparsable lat, lon or value is skipped.
                try {
                    double lat = Double.parseDouble(attrs.get("lat"));
                    double lon = Double.parseDouble(attrs.get("lon"));
                    int value = Integer.parseInt(attrs.get("value"));
                    String color = attrs.get("color");
                    JamsInformer inf = new JamsInformer(lat, lon, value, color);
                    if (informerCount >= informers.length) {
                        JamsInformer[] newInformers = new JamsInformer[informers.length << 1];
                        System.arraycopy(informers, 0, newInformers, 0, informers.length);
                        informers = newInformers;
                    }

                    informers[informerCount] = inf;
                    informerCount++;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void handleChars(char[] ch, int length) {
        String tempString = null;
        // Track text is parsed straight from the char array, so no String is made for it.
        if (state != 9) {
            tempString = new String(ch, 0, length);
        }

        // Only the first character chunk after an element is read, because state is reset to 0 at
        // the end.
        switch (state) {
            case 1:
            case 2:
            case 8:
            default:
                break;
            case 3:
                // A non-numeric time throws out of this method.
                time = Long.parseLong(tempString);
                break;
            case 4:
                try {
                    // Seconds to milliseconds, e.g. 90 gives 90000; a bad value gives two minutes.
                    nextUpdate = Integer.parseInt(tempString) * 1000;
                } catch (Exception e) {
                    nextUpdate = 2 * 60 * 1000;
                }
                break;
            case 5:
            case 7:
                try {
                    Integer.parseInt(tempString);
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    // E.g. 300 gives 300000; a bad value gives ten minutes.
                    jamsExpire = Integer.parseInt(tempString) * 1000;
                } catch (Exception e) {
                    jamsExpire = 10 * 60 * 1000;
                }
                break;
            case 9:
                // Any Throwable drops only this track; tracks already stored stay.
                try {
                    Thread.yield();
                    // length / 7 is only the initial capacity, e.g. 700 chars give 100 ints;
                    // addPoint grows it as needed.
                    JamTrack track = new JamTrack(styleId, avgSpeed, streetCategory, length / 7);
                    int copyStates = 0;
                    int lastPos = 0;
                    GeoPoint pt = new GeoPoint();

                    int i;
                    char c;
                    double coord;
                    // space-separated "lat lon" pairs
                    for (i = 0; i < length; ++i) {
                        c = ch[i];
                        if (c == ' ') {
                            // Each space ends a number and numbers alternate latitude then
                            // longitude, a point being added at every longitude; e.g. "55.7 37.6
                            // 55.8 37.7" adds the first point in the loop and the second after it.
                            coord = Utils.parseDouble(ch, lastPos, i);
                            if (copyStates == 0) {
                                copyStates = 1;
                                pt.setLat(coord);
                            } else {
                                copyStates = 0;
                                pt.setLon(coord);
                                track.addPoint(pt);
                            }

                            lastPos = i + 1;
                        }
                    }
                    // the last longitude has no space after it
                    if (copyStates == 1) {
                        pt.setLon(Utils.parseDouble(ch, lastPos, length));
                        track.addPoint(pt);
                    }

                    if (trackCount >= tracks.length) {
                        JamTrack[] newTracks = new JamTrack[tracks.length << 1];
                        System.arraycopy(tracks, 0, newTracks, 0, tracks.length);
                        tracks = newTracks;
                    }

                    // The scratch point is only needed while points are added.
                    track.scratch = null;
                    tracks[trackCount] = track;
                    trackCount += 1;
                } catch (Throwable ignored) {
                }
        }

        state = 0;
    }

    boolean isUpdateDue() {
        // Measured from createdAt, not the parsed time; e.g. nextUpdate 120000 makes the tile due
        // two minutes after it was built.
        return System.currentTimeMillis() > createdAt + nextUpdate;
    }

    boolean isJamsExpired() {
        // Also measured from createdAt, so with jamsExpire 600000 the tile expires ten minutes
        // after construction.
        return System.currentTimeMillis() > createdAt + jamsExpire;
    }


}
