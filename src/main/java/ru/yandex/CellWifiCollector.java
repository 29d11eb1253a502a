/*
 * Gathers the current GSM cell and nearby Wi-Fi access points into a LocationInfo. The constructor
 * registers this object as a phone-state listener, so the two callbacks keep cid, lac and signal
 * strength current. It also splits the network operator into mcc and mnc, and sets ready once
 * setup finishes. collect then snapshots these fields, adds a Wi-Fi scan string, and limits how
 * often new scans start through the static lastScanTime; close unregisters the listener.
 */
package ru.yandex;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public final class CellWifiCollector extends PhoneStateListener {

	private int cid;
	private int lac;
	private String mnc;
	private String mcc;
	private WifiManager wifi;
	private TelephonyManager telephony;
	private final boolean wifiEnabled;

	private int signalStrength;

	/**
	 * Shared by all instances and reset by each constructor, so a fresh collector starts a scan on
	 * its first collect with Wi-Fi on.
	 */
	public volatile static long lastScanTime = 0;
	/**
	 * Set only when the constructor's setup finishes without an exception; collect returns null
	 * while it stays false.
	 */
	private volatile boolean ready = false;
	private boolean hasSignal = false;

	public CellWifiCollector(Context context, boolean wifiEnabled) {
		lastScanTime = 0;
		this.wifiEnabled = wifiEnabled;

		try {

			telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTH);

			String networkOperator = telephony.getNetworkOperator();
			// The operator string is the three-digit MCC followed by the MNC; e.g. "25001" gives
			// mcc "250" and mnc "01". Without it no cell data can be reported, so the listener is
			// removed.
			if (networkOperator != null && networkOperator.length() > 3) {
				mcc = networkOperator.substring(0, 3);
				mnc = networkOperator.substring(3);
			} else {
				mnc = null;
				mcc = null;
				telephony.listen(this, PhoneStateListener.LISTEN_NONE);
			}

			if (this.wifiEnabled) {
				wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			ready = true;
		} catch (Exception e) {
		}

	}

	public int getSignalStrength(boolean isRegular) {
		if (isRegular) {
			return signalStrength;
		}
		// convert ASU to dBm
		return -113 + 2 * signalStrength;
	}

	public void close() {
		telephony.listen(this, PhoneStateListener.LISTEN_NONE);
		telephony = null;
	}

	public LocationInfo collect() {
		// Gives an unfinished constructor one 300 ms grace period before giving up with null.
		if (!ready) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			if (!ready)
				return null;
		}

		LocationInfo info = null;

		try {
			// Cell fields are filled only when operator codes were found; Wi-Fi data alone can
			// still produce an info without a cell part.
			if (mcc != null && mnc != null) {
				info = new LocationInfo();
				info.cellId = cid;
				info.lac = lac;
				info.mcc = mcc;
				info.mnc = mnc;
				info.signalStrength = getSignalStrength(false);
				info.hasSignal = hasSignal;
			}

			if (wifi != null) {
				if (wifi.isWifiEnabled()) {
					List<ScanResult> list = wifi.getScanResults();
					if (info == null) {
						info = new LocationInfo();
					}

					if (list != null && list.size() > 0) {
						StringBuilder sb = new StringBuilder(200);
						int count = list.size();

						for (int i = 0; i < count; i++) {
							ScanResult result = list.get(i);
							// Each access point becomes its upper-case BSSID without colons, a
							// colon and its level, joined by commas; e.g. aa:bb:cc:dd:ee:ff at -60
							// gives AABBCCDDEEFF:-60.
							char bssid[] = result.BSSID.toUpperCase().toCharArray();
							for (int j = 0; j < bssid.length; j++) {
								if (bssid[j] != ':') {
									sb.append(bssid[j]);
								}
							}
							sb.append(':').append(result.level);
							if (i < count - 1) {
								sb.append(',');
							}
						}
						info.wifiData = sb.toString();
					}

					// start a new scan at most every 30 seconds
					long time = System.currentTimeMillis();
					// A stored time ahead of the clock is reset to now without scanning.
					if (lastScanTime > time) {
						lastScanTime = time;
					} else if (time - lastScanTime > 30000) {
						lastScanTime = time;
						try {
							wifi.startScan();
						} catch (Throwable e) {
							// lastScanTime has already moved forward, so after a failed request
							// the next attempt still waits 30 seconds.
							try {
								Thread.sleep(300);
							} catch (Exception e1) {

							}
						}
					}

				}
			}
		} catch (Throwable e) {
		}
		return info;
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		if (location != null) {
			// Only GSM locations update lac and cid; other kinds keep the previous values.
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsmLocation = (GsmCellLocation) location;
				lac = gsmLocation.getLac();
				cid = gsmLocation.getCid();
				return;
			}

		}

	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		// Records that at least one strength report arrived, so a real zero can be told apart from
		// no report.
		hasSignal = true;
		signalStrength = asu;
	}

}
