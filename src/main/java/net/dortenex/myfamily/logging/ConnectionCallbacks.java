package net.dortenex.myfamily.logging;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Callback set for a Google Play services connection: connected, suspended with a cause code, or
 * failed.
 */
public interface ConnectionCallbacks {
  void onConnected(Bundle bundle);

  void onConnectionSuspended(int cause);

  void onConnectionFailed(ConnectionResult connectionResult);
}
