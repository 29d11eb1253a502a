/*
 * Pairs a user with the Google map marker that shows them, letting code go from a marker back to
 * its user; both fields start null.
 */
package net.dortenex.myfamily.view.other.markers;

import net.dortenex.myfamily.model.entity.user.AbstractUser;

public class GoogleUserMarker {

	private AbstractUser user;
	private com.google.android.gms.maps.model.Marker  marker;
	
	public com.google.android.gms.maps.model.Marker getMarker() {
		return marker;
	}
	
	public void setMarker(com.google.android.gms.maps.model.Marker marker) {
		this.marker = marker;
	}
	
	public AbstractUser getUser() {
		return user;
	}
	
	public void setUser(AbstractUser user) {
		this.user = user;
	}
	
}
