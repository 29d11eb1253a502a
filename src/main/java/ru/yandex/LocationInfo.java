/*
 * Carries one location query in both directions: the cell and Wi-Fi fields filled by
 * CellWifiCollector, and the result parsed from an XML response. parse runs XmlParser with this
 * object as handler. An error tag sets status 1 and captures the text that follows, while a
 * coordinates tag gives latitude, longitude, their projected pixel position and an optional
 * accuracy distance. equals and hashCode compare only the request side.
 */
package ru.yandex;

import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class LocationInfo extends TextHandler {

	public String mnc;

	public String mcc;

	public int distance;

	public float longitude;

	public float latitude;

	public long pixelY;

	public long pixelX;

	private boolean readingText = false;
	private boolean done;

	public String text;

	public int status;

	public int signalStrength;
	public boolean hasSignal;
	public String wifiData;

	public int lac;
	public int cellId;

	public boolean isError() {
		return status == 1;
	}

	/**
	 * Returns whether an error tag or a complete coordinates tag was handled. Parsing exceptions
	 * are swallowed, so a broken stream yields false unless such a tag came first.
	 */
	public boolean parse(InputStream in) {

		try {
			done = false;
			XmlParser.parse(this, new InputStreamReader(in));
		} catch (Throwable t) {
		}
		return done;
	}

	@Override
	public void handleText(String text) {

	}

	@Override
	public void handleTextWithAttributes(String tag, StringPairTable attrs) {

		if (tag.equals("error")) {
			status = 1;
			readingText = true;
			done = true;
			return;
		}
		if (tag.equals("coordinates")) {
			try {
				latitude = Float.parseFloat(attrs.get("latitude"));
				longitude = Float.parseFloat(attrs.get("longitude"));
				GeoPoint g = new GeoPoint(latitude, longitude);
				Point p = null;
				// toXY gets a null point and its result is kept; the second call below passes that
				// same point and reads it back, so pixelX and pixelY are copied first.
				p = CoordConversion.toXY(g, p);
				pixelX = p.x;
				pixelY = p.y;

				// optional second point gives the accuracy radius in pixels
				try {
					float nLatitude = Float.parseFloat(attrs.get("nlatitude"));
					float nLongitude = Float
							.parseFloat(attrs.get("nlongitude"));

					g = new GeoPoint(nLatitude, nLongitude);
					CoordConversion.toXY(g, p);

					long dX = pixelX - p.x;
					long dY = pixelY - p.y;
					// e.g. a second point 30 px right and 40 px down gives 50. Missing or bad
					// n-attributes leave 0 but the coordinates still count as done.
					distance = (int) Math.sqrt(dX * dX + dY * dY);
				} catch (Exception e) {
					distance = 0;
				}

				done = true;
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void handleChars(char[] ch, int length) {
		// Only text after an error tag is kept; a later chunk replaces an earlier one.
		if (readingText) {
			text = new String(ch, 0, length);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}

		LocationInfo info = (LocationInfo) o;
		if (mcc == null) {
			if (info.mcc != null) {
				return false;
			}
		} else if (!mcc.equals(info.mcc)) {
			return false;
		}
		if (mnc == null) {
			if (info.mnc != null) {
				return false;
			}
		} else if (!mnc.equals(info.mnc)) {
			return false;
		}
		if (cellId != info.cellId) {
			return false;
		}
		if (lac != info.lac) {
			return false;
		}

		// Wi-Fi strings matter only when at least one side has one; then both must be present and
		// equal.
		if (wifiData != null || info.wifiData != null) {
			if (wifiData == null || !wifiData.equals(info.wifiData)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Uses only cellId and lac, which equals also compares, so equal objects share a hash.
		int result = 51 + cellId;
		result = 17 * result + lac;
		return result;
	}

}
