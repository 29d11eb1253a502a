// Stand-in for Google Play services' ConnectionResult (play-services-base): the reason a connection failed. The
// stand-in client never fails, and the app reads nothing from it.
package com.google.android.gms.common;

public final class ConnectionResult {
}
