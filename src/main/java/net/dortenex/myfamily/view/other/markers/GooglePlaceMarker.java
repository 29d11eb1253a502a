/*
 * Pairs a family place with the Google map marker drawn for it, so a tapped marker can be traced
 * back to its place; both fields start null.
 */
package net.dortenex.myfamily.view.other.markers;

import net.dortenex.myfamily.model.entity.family.FamilyPlace;

public class GooglePlaceMarker {

	private FamilyPlace place;
	private com.google.android.gms.maps.model.Marker marker;
	public GooglePlaceMarker(){
		
	}
	public com.google.android.gms.maps.model.Marker getMarker() {
		return marker;
	}
	public void setMarker(com.google.android.gms.maps.model.Marker marker) {
		this.marker = marker;
	}
	public FamilyPlace getPlace() {
		return place;
	}
	public void setPlace(FamilyPlace place) {
		this.place = place;
	}
}
