/*
 * Reverse-geocodes one GeoPoint through the download framework. onCreateDownloadJob builds the
 * request URL from the point. When the job ends, onFinishDownload parses the response into a fresh
 * GeoCode and reports it to the listener. handleResponse accepts only an HTTP 200 body, unwraps it
 * when the bytes look gzipped, and passes it to a pull parser. The parser copies the attributes of
 * an object element found inside addresses inside result.
 */
package ru.yandex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public class GeoCodeHandler implements DownloadHandler {

	private GeoCodeListener listener;
	private GeoPoint point;

	public GeoCodeHandler(GeoCodeListener listener, GeoPoint point) {
		this.listener = listener;
		this.point = point;
	}

	/**
	 * Tracks nesting in state: 0 before any result, 1 inside result, 2 inside addresses, 3 inside
	 * an object. Each object reached this way overwrites the fields of ref, so with several
	 * objects the last one read wins.
	 */
	private static void parseResponse(InputStream response, GeoCode ref) throws IOException, XmlPullParserException {
		String tag_addresses = "addresses";
		String tag_result = "result";
		String tag_object = "object";

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(response, null);

		int eventType = xpp.getEventType();
		int state = 0;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				// A result start tag sets state 1 from any state, which restarts the nesting.
				if (name.equals(tag_result)) {
					state = 1;
				} else if (state == 1 && name.equals(tag_addresses)) {
					state = 2;
				} else if (state == 2 && name.equals(tag_object)) {
					state = 3;							
					ref.setKind(xpp.getAttributeValue(null, "kind"));
					int zoom = 0;
					try {
						// A missing or non-numeric zoomid makes parseInt throw, so zoom stays 0.
						zoom = Integer.parseInt(xpp.getAttributeValue(null, "zoomid"));
					} catch (Exception e) {
					}
					ref.setZoom(zoom);
					GeoPoint coord = null;
					try {
						coord = Utils.parseGeoPoint(xpp.getAttributeValue(null, "ll"), true);
					} catch (Exception e) {
					}

					// When ll is absent or cannot be parsed, the point and XY already in ref are
					// left unchanged.
					if (coord != null) {									
						ref.setGeoPoint(coord);
						ref.setXY(CoordConversion.toXY(coord, null));
					}

					ref.setTitle(xpp.getAttributeValue(null, "title"));
					ref.setSubtitle(xpp.getAttributeValue(null, "subtitle"));
				}
			} else if (eventType == XmlPullParser.END_TAG) {							
				String name = xpp.getName();
				if (state == 3 && name.equals(tag_object)) {
					state = 2;
				} else if (state == 2 && name.equals(tag_addresses)) {
					state = 1;
				}
			}
			eventType = xpp.next();
		}		
	}
	
	/**
	 * Returns true only when parsing finished. Any Throwable from the GZIPInputStream header check
	 * or from the parser is swallowed and gives false.
	 */
	public boolean handleResponse(DownloadJob dj, GeoCode ref) {
		if (dj.getResponseCode() == 200) {
			if (dj.getData() != null) {
				InputStream responseStream = null;
				InputStream stream = new ByteArrayInputStream(dj.getData());
				try {
					if (dj.getData() != null) {
						if (Utils.isGzipped(dj.getData())) {
							responseStream = new GZIPInputStream(stream);
						} else {
							responseStream = stream;
						}
						parseResponse(responseStream, ref);
					}
					return true;
				} catch (final Throwable th) {
				} finally {
					// Closing the outer stream also closes the ByteArrayInputStream that a
					// GZIPInputStream wraps.
					if (responseStream != null) {
						try {
							responseStream.close();
						} catch (final IOException e) {
						}
					}					
				}
			}
		}
		return false;
	}
	
	@Override
	public DownloadJob onCreateDownloadJob(int requestId) {
		String download_server = Downloader.getServer(2);
		final String version = "2";

		StringBuilder url = new StringBuilder(download_server)
			.append("/geocode?")
			.append("ll=").append(Utils.formatCoordinate(point.getLat())).append(',').append(Utils.formatCoordinate(point.getLon()))
			.append("&ver=").append(version)
			.append("&gzip");

		return new DownloadJob(1, url.toString(), this);
	}

	@Override
	public boolean onFinishDownload(DownloadJob dj, boolean canceled) {
		GeoCode result = new GeoCode(); 
		if (handleResponse(dj, result)) {
			listener.onFinishGeoCode(result);
			return true;
		} else if (canceled) {
			listener.onFinishGeoCode(null);
			return true;
		}
		return false;
	}

	@Override
	public void onStartDownload(int mRequestId) {
	}
}
