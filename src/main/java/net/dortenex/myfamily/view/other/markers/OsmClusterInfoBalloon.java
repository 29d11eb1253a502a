/*
 * An osmdroid info window that shows accuracy and time for a cluster's position when it opens. The
 * constructor lets InfoWindow inflate the given layout on the map view, then stores the cluster
 * and the selected position, which onOpen reads. For a cluster counted above one it shows the
 * stored position; otherwise it shows the first position in the cluster.
 */
package net.dortenex.myfamily.view.other.markers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.utils.Utils;

import org.osmdroid.views.MapView;

public class OsmClusterInfoBalloon extends org.osmdroid.views.overlay.infowindow.InfoWindow {

    /**
     * Context used for strings and for the time TextView added on each open.
     */
    Context context;
    public OsmClusterInfoBalloon(Context context,OsmCluster item, Position pos, int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        this.context = context;
        setCluster(item);
        setPosition(pos);
    }

    @Override
    public void onOpen(Object arg0) {
        LinearLayout lineForData = (LinearLayout)mView.findViewById(R.id.marker_div_texts);
        TextView txt_provider = (TextView)mView.findViewById(R.id.txt_provider);
        TextView txt_accuracy = (TextView)mView.findViewById(R.id.accuracy);

        // count is the cluster's public field, which OsmCluster never sets itself, so the code
        // that fills it decides which branch runs; the provider line is hidden in both branches.
        if(getCluster().count>1){
            txt_provider.setVisibility(View.GONE);

            txt_accuracy.setText(context.getString(R.string.user_lbl_accuracy_title) + ": " + String.valueOf(getPosition().Accuracy));
            txt_accuracy.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A new centered TextView with the formatted date is appended to marker_div_texts on
            // every open.
            TextView txtLastOnline = new TextView(context);
            txtLastOnline.setLayoutParams(params);
            txtLastOnline.setGravity(Gravity.CENTER_HORIZONTAL);
            txtLastOnline.setText(Utils.Time(getPosition().Date, false));
            lineForData.addView(txtLastOnline);

        }else{
            txt_provider.setVisibility(View.GONE);

            // With one position, accuracy and time come from the first entry of the cluster list,
            // which must not be empty.
            txt_accuracy.setText(context.getString(R.string.user_lbl_accuracy_title) + ": " + String.valueOf(getCluster().positions.get(0).Accuracy));
            txt_accuracy.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView txtLastOnline = new TextView(context);
            txtLastOnline.setLayoutParams(params);
            txtLastOnline.setGravity(Gravity.CENTER_HORIZONTAL);
            txtLastOnline.setText(Utils.Time(getCluster().positions.get(0).Date, false));
            lineForData.addView(txtLastOnline);
        }
    }

    @Override
    public void onClose() {

    }

    private OsmCluster cluster;
    private Position position;

    public OsmCluster getCluster() {
        return cluster;
    }

    public void setCluster(OsmCluster cluster) {
        this.cluster = cluster;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
