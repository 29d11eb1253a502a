/*
 * Supplies the body of a Google Maps info window for a track marker. Each request inflates a fresh
 * view, hides the provider line and fills in an accuracy line and a centred date line. The values
 * come from the cluster and position fields set beforehand, and which of the two is read depends
 * on the cluster's count; the Marker argument itself is ignored.
 */
package net.dortenex.myfamily.view.other.markers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.utils.Utils;

/**
 * Builds the info window content for a track marker. setContext, setCluster and setPosition must
 * be called before the window is shown, or getInfoContents throws NullPointerException.
 */
public class TrackInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Read on every getInfoContents call: its count always, and its first position only when count
     * is 1 or less.
     */
    private GoogleCluster cluster;
    /**
     * Read only when the cluster's count is above 1; it then supplies both the accuracy and the
     * date shown.
     */
    private Position position;
    Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public GoogleCluster getCluster() {
        return cluster;
    }

    public void setCluster(GoogleCluster cluster) {
        this.cluster = cluster;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated on every call, so the date views added below never pile up across
        // windows.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.icon_view_track_info_window, null);

        LinearLayout divTexts = (LinearLayout)v.findViewById(R.id.marker_div_texts);
        TextView txtProvider = (TextView)v.findViewById(R.id.txt_provider);
        TextView txtAccuracy = (TextView)v.findViewById(R.id.accuracy);

        // A merged cluster (count above 1) shows the separately set position; otherwise the
        // cluster's first position is shown, so its positions list must not be empty.
        if(getCluster().count > 1) {
            txtProvider.setVisibility(View.GONE);

            txtAccuracy.setText(context.getString(R.string.user_lbl_accuracy_title) + ": " + String.valueOf(getPosition().Accuracy));
            txtAccuracy.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TextView txtDate = new TextView(context);
            txtDate.setLayoutParams(divParams);
            txtDate.setGravity(Gravity.CENTER_HORIZONTAL);
            txtDate.setText(Utils.Time(getPosition().Date, false));
            divTexts.addView(txtDate);

        }else{
            txtProvider.setVisibility(View.GONE);

            txtAccuracy.setText(context.getString(R.string.user_lbl_accuracy_title) + ": " + String.valueOf(getCluster().positions.get(0).Accuracy));
            txtAccuracy.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TextView txtDate = new TextView(context);
            txtDate.setLayoutParams(divParams);
            txtDate.setGravity(Gravity.CENTER_HORIZONTAL);
            txtDate.setText(Utils.Time(getCluster().positions.get(0).Date, false));
            divTexts.addView(txtDate);

        }

        return v;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes Google Maps draw its default window frame around the view from
        // getInfoContents.
        return null;
    }
}
