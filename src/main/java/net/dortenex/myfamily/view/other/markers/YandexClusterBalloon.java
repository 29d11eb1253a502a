/*
 * A Yandex balloon that shows accuracy and time for a clustered position. The constructor anchors
 * it at the cluster's point and keeps the cluster and the chosen position. It also registers the
 * balloon as its own listener, so the map kit calls onBalloonShow on it. inflateView supplies the
 * model layout that onBalloonShow fills each time the balloon appears.
 */
package net.dortenex.myfamily.view.other.markers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.utils.Utils;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class YandexClusterBalloon extends BalloonItem implements OnBalloonListener {

    /**
     * Used for the accuracy label string and to create the time row.
     */
    Context context;

    public YandexClusterBalloon(Context context,YandexCluster item, Position pos) {
        super(context, item.getGeoPoint());
        this.context = context;
        setCluster(item);
        setPosition(pos);
        // Without this registration, none of the listener methods below would be called for this
        // balloon.
        setOnBalloonListener(this);
    }

    /**
     * Cluster and position are set once in the constructor and read on each show.
     */
    private YandexCluster cluster;
    private Position position;
    // the time row of the last show, replaced on the next one
    private TextView txtLastOnline;

    @Override
    public void inflateView(Context context) {
        // The inflated track info window becomes the model view group that onBalloonShow searches
        // by id.
        model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.icon_view_track_info_window, null);
    }

    @Override
    public void onBalloonShow(BalloonItem balloonItem) {

        LinearLayout lineForData = (LinearLayout) model.findViewById(R.id.marker_div_texts);
        TextView txt_provider = (TextView) model.findViewById(R.id.txt_provider);
        TextView txt_accuracy = (TextView) model.findViewById(R.id.accuracy);
        lineForData.removeView(txtLastOnline);

        // With count above one, the stored position supplies accuracy and date; count is a field
        // that YandexCluster never sets itself, so the caller decides this branch.
        if(getCluster().count>1){
            txt_provider.setVisibility(View.GONE);
            txt_accuracy.setText(this.context.getString(R.string.user_lbl_accuracy_title) + ": " + String.valueOf(getPosition().Accuracy));
            txt_accuracy.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            txtLastOnline = new TextView(this.context);
            txtLastOnline.setLayoutParams(params);
            txtLastOnline.setGravity(Gravity.CENTER_HORIZONTAL);
            txtLastOnline.setText(Utils.Time(getPosition().Date, false));
            // Each show adds the time row anew; the one of the last show was removed above.
            lineForData.addView(txtLastOnline);

        }else{

            txt_provider.setVisibility(View.GONE);

            // A single-position cluster reads its first list entry, so positions must hold at
            // least one item here.
            txt_accuracy.setText(context.getString(R.string.user_lbl_accuracy_title) + ": " + String.valueOf(getCluster().positions.get(0).Accuracy));
            txt_accuracy.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            txtLastOnline = new TextView(context);
            txtLastOnline.setLayoutParams(params);
            txtLastOnline.setGravity(Gravity.CENTER_HORIZONTAL);
            txtLastOnline.setText(Utils.Time(getCluster().positions.get(0).Date, false));
            lineForData.addView(txtLastOnline);
        }

    }

    /**
     * Hiding, clicks and animations need no handling, so these callbacks are empty.
     */
    @Override
    public void onBalloonHide(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View view) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {

    }


    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {

    }
    /**
     * Every comparison returns 0, so this balloon ranks equal to any other.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }


    public YandexCluster getCluster() {
        return cluster;
    }

    public void setCluster(YandexCluster cluster) {
        this.cluster = cluster;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

}
