/*
 * Builds the Android views used as map markers: a tappable round avatar, a named user pin, a strip
 * of avatars for a user cluster, a place pin and a track dot, and renders a view into a bitmap.
 * Each builder creates or inflates a layout, recolors the shape layers of its background with
 * ThemeManager.currentTheme colors, and fills avatars through Picasso or a default_<index>
 * drawable. The class keeps no state of its own. It reads the current theme and the master user of
 * the Model singleton when each icon is built, so later theme changes do not reach icons already
 * made.
 */
package net.dortenex.myfamily.view.other.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.utils.CircleTransform;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.activities.MapGoogleActivity;
import net.dortenex.myfamily.view.activities.MapOSMActivity;
import net.dortenex.myfamily.view.activities.MapYandexActivity;

public class IconFactory {

    /**
     * Returns a 56 dp round button holding the user's avatar; on any exception inside, the stack
     * trace is printed and the layout is returned as far as it was built, possibly without its
     * image.
     */
    public RelativeLayout createMapUserIcon(final BaseActivity activity, final AbstractUser user){
        RelativeLayout rl = new RelativeLayout(activity);
        try {
            int size = Utils.GetPxFromDp(activity, 56);
            RelativeLayout.LayoutParams params = new LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl.setLayoutParams(params);
            // The background set here is what the ring recolor below reads back.
            rl.setBackgroundResource(R.drawable.btn_round_icon_user);

            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap fixes the shared zoom at 18 before asking the hosting map activity to
                    // select the user; activities of other types only get the zoom change.
                    Model.getInstance().master.setCurrent_zoom((float) 18);

                    if (activity instanceof MapGoogleActivity) {
                        ((MapGoogleActivity) activity).selectUser(user);
                    } else if (activity instanceof MapYandexActivity) {
                        ((MapYandexActivity) activity).selectUser(user);
                    } else if (activity instanceof MapOSMActivity) {
                        ((MapOSMActivity) activity).selectUser(user);
                    }
                }
            });

            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The background must resolve to a LayerDrawable with a btn_shape GradientDrawable
            // layer; otherwise the casts throw and the catch below ends the build.
            Drawable background = rl.getBackground();
            LayerDrawable layerDrawable = (LayerDrawable) background.getCurrent();
            GradientDrawable itemRing = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.btn_shape);

            itemRing.setColor(Color.WHITE);
            itemRing.setStroke(Utils.GetPxFromDp(activity,1), ThemeManager.currentTheme.primaryColor);

            // A null or blank image URL falls back to the drawable named default_ plus the user's
            // picture index; otherwise Picasso loads the image asynchronously, showing the
            // progress drawable until a 56 dp center-cropped circle arrives.
            if (user.getImageUrl() != null && !user.getImageUrl().trim().equals("")) {

                int imgSize = Utils.GetPxFromDp(activity, 56);
                com.squareup.picasso.Picasso.with(activity).load(user.getImageUrl())
                        .resize(imgSize, imgSize)
                        .centerCrop()
                        .placeholder(R.drawable.progress)
                        .transform(new CircleTransform())
                        .into(imageView);
            } else {
                imageView.setImageResource(activity.getResources().getIdentifier("drawable/default_" + user.getPicIndex(), "drawable", activity.getPackageName()));
            }
            imageView.bringToFront();
            rl.addView(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rl;
    }

    /**
     * Inflates the icon_view_user pin with the user's avatar and name inside a wrap-content
     * layout; a failed ring recolor is caught and the pin is still returned.
     */
    public RelativeLayout createUserLabelIcon(Context context, AbstractUser user){
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rP = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(rP);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout iconViewUser = (LinearLayout) inflater.inflate(R.layout.icon_view_user, null, false);
        RelativeLayout icon_color_circle = (RelativeLayout) iconViewUser.findViewById(R.id.icon_color_circle);
        ImageView icon_image_user = (ImageView) iconViewUser.findViewById(R.id.icon_image_user);
        RelativeLayout icon_triangle_user = (RelativeLayout) iconViewUser.findViewById(R.id.icon_triangle_user);
        TextView icon_name = (TextView) iconViewUser.findViewById(R.id.icon_name);

        // The master user, matched by public id, is labelled with the you string; others show
        // their name, or the default name when it is empty.
        if(user.getPublicId() == Model.getInstance().master.getPublicId())
            icon_name.setText(context.getString(R.string.you));
        else
            icon_name.setText(!user.getName().equals("") ? user.getName() : Utils.getDefaultName(context));

        try{
            Drawable background = icon_color_circle.getBackground();
            LayerDrawable layerDrawable = (LayerDrawable) background.getCurrent();
            GradientDrawable itemRing = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.btn_shape);

            itemRing.setColor(Color.WHITE);
            itemRing.setStroke(Utils.GetPxFromDp(context,1), ThemeManager.currentTheme.primaryColor);

        }catch(Exception ex){ex.printStackTrace();}

        icon_image_user.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (user.getImageUrl() != null && !user.getImageUrl().trim().equals("")) {
            // Avatars here are loaded at 50 dp, against 56 dp in the round button and 40 dp in
            // clusters.
            int imgSize = Utils.GetPxFromDp(context, 50);
            com.squareup.picasso.Picasso.with(context).load(user.getImageUrl()).
                    resize(imgSize, imgSize).
                    centerCrop().
                    placeholder(R.drawable.progress).
                    transform(new CircleTransform()).
                    into(icon_image_user);
        } else {
            int icon = context.getResources().getIdentifier("drawable/default_" + user.getPicIndex(), "drawable", context.getPackageName());
            icon_image_user.setImageResource(icon);
        }
        icon_image_user.bringToFront();

        rl.addView(iconViewUser);
        return rl;

    }

    /**
     * Inflates the cluster pin and fills its first row with one column per user of the cluster, in
     * the order getUsers returns them; the white ring and the primary-colored triangle are applied
     * inside a try, so a drawable of another shape only skips the recolor.
     */
    public RelativeLayout createClusterIcon(final Context context, final UserCluster cluster){

        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rP = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(rP);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout iconViewUser = (RelativeLayout) inflater.inflate(R.layout.icon_view_cluster_user, null, false);
        LinearLayout cluster_div = (LinearLayout) iconViewUser.findViewById(R.id.cluster_div);
        RelativeLayout icon_triangle_user = (RelativeLayout) iconViewUser.findViewById(R.id.icon_triangle_user);
        LinearLayout cluster_div_bottom = (LinearLayout) iconViewUser.findViewById(R.id.cluster_div);
        LinearLayout cluster_line1 = (LinearLayout) iconViewUser.findViewById(R.id.cluster_line1);

        try{
            Drawable background = cluster_div.getBackground();
            LayerDrawable layerDrawable = (LayerDrawable) background.getCurrent();
            GradientDrawable mainRing = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.btn_shape);

            mainRing.setColor(Color.WHITE);
            mainRing.setStroke(Utils.GetPxFromDp(context,1), ThemeManager.currentTheme.primaryColor);

            Drawable triangle = icon_triangle_user.getBackground();
            LayerDrawable layerDrawableTriangle = (LayerDrawable) triangle.getCurrent();
            // The triangle layer is a RotateDrawable; the current state of its inner drawable is
            // the GradientDrawable that gets the primary color.
            RotateDrawable triangleRing = (RotateDrawable) layerDrawableTriangle.findDrawableByLayerId(R.id.triangle_shape_bottom);

            GradientDrawable triangleShape = (GradientDrawable) triangleRing.getDrawable().getCurrent();

            triangleShape.setColor(ThemeManager.currentTheme.primaryColor);

        }catch(Exception ex){ex.printStackTrace();}

        // One 44 dp params object is shared by every avatar image in the loop.
        RelativeLayout.LayoutParams params = new LayoutParams(Utils.GetPxFromDp(context, 44), Utils.GetPxFromDp(context, 44));

        for(AbstractUser user: cluster.getUsers()){

            // Each column stacks a 10 sp centered name over the avatar; two users give two columns
            // added to cluster_line1.
            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            TextView text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setPadding(5,5,5,0);

            if(user.getPublicId() == Model.getInstance().master.getPublicId())
                text.setText(context.getString(R.string.you));
            else
                text.setText(!user.getName().equals("") ? user.getName() : Utils.getDefaultName(context));

            ImageView image = new ImageView(context);
            image.setLayoutParams(params);
            // The 2 dp padding on every side leaves a 40 dp picture inside the 44 dp frame, which
            // matches the 40 dp Picasso resize below.
            int bPadding = Utils.GetPxFromDp(context, 2);
            image.setPadding(bPadding, bPadding, bPadding, bPadding);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            if (user.getImageUrl() != null && !user.getImageUrl().trim().equals("")) {
                int imgSize = Utils.GetPxFromDp(context, 40);
                com.squareup.picasso.Picasso.with(context).load(user.getImageUrl()).
                        resize(imgSize, imgSize).
                        centerCrop().
                        placeholder(R.drawable.progress).
                        transform(new CircleTransform()).
                        into(image);
            } else {
                int icon = context.getResources().getIdentifier("drawable/default_" + user.getPicIndex(), "drawable", context.getPackageName());
                image.setImageResource(icon);
            }

            mainLayout.addView(text);
            mainLayout.addView(image);
            cluster_line1.addView(mainLayout);
        }

        rl.addView(iconViewUser);
        return rl;

    }

    /**
     * Builds a place pin whose circle is filled with the primary color and whose image is the
     * drawable named icon_ plus the place's icon resource; the circle recolor sits outside any
     * try, so a background that is not the expected layer list throws to the caller, while a
     * triangle recolor failure is only printed.
     */
    public RelativeLayout createPlaceIcon(Context context, FamilyPlace place){

        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rP = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(rP);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout iconViewPlace = (LinearLayout) inflater.inflate(R.layout.icon_view_place, null, false);
        RelativeLayout icon_circle = (RelativeLayout) iconViewPlace.findViewById(R.id.icon_circle);
        ImageView icon_image = (ImageView) iconViewPlace.findViewById(R.id.icon_image);
        RelativeLayout icon_triangle = (RelativeLayout) iconViewPlace.findViewById(R.id.icon_triangle);

        Drawable background = icon_circle.getBackground();
        LayerDrawable layerDrawable = (LayerDrawable) background.getCurrent();
        GradientDrawable itemRing = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.btn_shape);

        itemRing.setColor(ThemeManager.currentTheme.primaryColor);

        // getIdentifier looks the drawable up by name at run time, so icon names come from the
        // place data.
        int icon = context.getResources().getIdentifier("drawable/icon_" + place.getIconResource(), "drawable", context.getPackageName());
        icon_image.setImageResource(icon);
        try{

            Drawable triangle = icon_triangle.getBackground();
            LayerDrawable layerDrawableTriangle = (LayerDrawable) triangle.getCurrent();
            RotateDrawable triangleRing = (RotateDrawable) layerDrawableTriangle.findDrawableByLayerId(R.id.triangle_shape_bottom);

            GradientDrawable triangleShape = (GradientDrawable) triangleRing.getDrawable().getCurrent();

            triangleShape.setColor(ThemeManager.currentTheme.primaryColor);

        }catch(Exception ex){ex.printStackTrace();}

        rl.addView(iconViewPlace);
        return rl;

    }

    /**
     * Builds a small track point: the icon_view_track circle filled with the primary color, ringed
     * 1 dp in the theme's shadow color and drawn at 90 percent opacity.
     */
    public RelativeLayout createTrackIcon(Context context){
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams lP = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(lP);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.icon_view_track, null, false);
        RelativeLayout icon_color_circle = (RelativeLayout) ll.findViewById(R.id.icon_color_circle);

        Drawable background = icon_color_circle.getBackground();
        LayerDrawable layerDrawable = (LayerDrawable) background.getCurrent();
        GradientDrawable itemRing = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.btn_shape);

        itemRing.setColor(ThemeManager.currentTheme.primaryColor);
        itemRing.setStroke(Utils.GetPxFromDp(context,1), ThemeManager.currentTheme.shadowColor);

        ll.setAlpha(0.9f);

        rl.addView(ll);
        return rl;
    }

    /**
     * Renders a view offscreen into a bitmap, returning null if any step throws.
     */
    public Bitmap createBitmapFromView(View view) {
        Bitmap bitmap = null;
        try{
            // A raw 50 carries no MeasureSpec mode bits, so both dimensions are measured as
            // UNSPECIFIED and the view takes its own content size; the layout then places it at
            // 0,0 with that size.
            view.measure(50, 50);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // The drawing cache is built at auto-scale quality and turned into the returned
            // bitmap.
            view.buildDrawingCache(true);
            bitmap = Bitmap.createBitmap(view.getDrawingCache(true));

        }catch(Exception ex){ex.printStackTrace();}

        return bitmap;
    }
}
