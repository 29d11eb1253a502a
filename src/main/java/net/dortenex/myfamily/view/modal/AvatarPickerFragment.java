/*
 * Shows a modal that lets the user pick a profile avatar: either the uploaded photo, if one is
 * set, or one of 44 built-in drawables, with a button to pick a new photo from the gallery.
 * onCreateView inflates the layout, tints the buttons with the theme colour, wires the handlers
 * and calls buildAvatarList, which fills the container with one tile per choice. Each tile's click
 * handler writes the choice into the shared Model master user, saves and sends it, tells any
 * registered view listener to refresh, and then closes the modal through closeModal.
 */
package net.dortenex.myfamily.view.modal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.PermissionHelper;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.EditUserTask;
import net.dortenex.myfamily.model.utils.CircleTransform;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;

public class AvatarPickerFragment extends Fragment {

    /**
     * Row that buildAvatarList fills with tiles; clearAvatars empties it first, so a rebuild never
     * adds duplicates.
     */
    LinearLayout container;
    FrameLayout emptySpace;
    LinearLayout addPhotoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_modal_avatar, viewGroup, false);

        container = (LinearLayout) view.findViewById(R.id.modal_main_layer);
        emptySpace = (FrameLayout) view.findViewById(R.id.modal_empty_space);
        View exitBtn = view.findViewById(R.id.exit_m_window);
        addPhotoButton = (LinearLayout) view.findViewById(R.id.btn_add_photo);

        try {
            // getCurrent() gives the drawable for the current state, which must be a LayerDrawable
            // with a btn_shape layer; if a cast fails or a lookup returns null, the catch below
            // leaves the default colour.
            GradientDrawable gd = (GradientDrawable) ((LayerDrawable) exitBtn.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            gd.setColor(ThemeManager.currentTheme.primaryColor);

            GradientDrawable gd_btn = (GradientDrawable) ((LayerDrawable) addPhotoButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            gd_btn.setColor(ThemeManager.currentTheme.primaryColor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { closeModal(); }
        });

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without storage permission it only asks for it and keeps the modal open, so
                    // the user must tap again once it is granted.
                    if (PermissionHelper.getInstance().hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The gallery opens before the modal is removed, while getActivity() still
                        // returns the host.
                        openGallery(getActivity());
                        closeModal();
                    }
                    else {
                        PermissionHelper.getInstance().requestStoragePermission(getContext());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        buildAvatarList();

        return view;
    }

    public void openGallery(Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Uses the activity's startActivityForResult, so the picked image arrives in the
        // activity's onActivityResult with request code 1, not in this fragment.
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    private void buildAvatarList() {

        // Removes any earlier tiles so the list can be rebuilt without doubling.
        clearAvatars();
        // Read once here; the loop compares it with each built-in index to place the
        // current-choice marker.
        final int curIconIdx = Model.getInstance().master.getPicIndex();
        final ArrayList<RelativeLayout> avatars = new ArrayList<>();

        // Tile edge of 80 dp in pixels, for example 160 px at a density of 2.
        int size = Utils.GetPxFromDp(getContext(), 80);
        // The photo tile is added only when the trimmed image URL is non-empty, and it goes before
        // the built-in tiles.
        if(!Model.getInstance().master.getImageUrl().trim().equals("")) {
            final RelativeLayout layer = new RelativeLayout(getContext());
            layer.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
            layer.setFocusable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                layer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.focusable));
            }
            layer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Drops Picasso's cached copy of the old photo so a later photo under the
                        // same URL is loaded fresh.
                        Picasso.with(getActivity()).invalidate(Model.getInstance().master.getImageUrl());
                        // Clearing the photo and setting index 0 makes the user fall back to the
                        // first built-in avatar.
                        Model.getInstance().master.setImageAvatar("");
                        Model.getInstance().master.setPicIndex(0);
                        // The model is changed before it is saved and sent by EditUserTask, so
                        // both see the new values.
                        Model.getInstance().UpdateMasterData(getContext());
                        new EditUserTask().execute();
                        if(Model.getInstance().listenerUpdateView!=null)
                            Model.getInstance().listenerUpdateView.onUpdateView();

                        closeModal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView dimg = new ImageView(getContext());
            dimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dimg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Picasso.with(getContext()).load(Model.getInstance().master.getImageUrl())
                    .resize(size, size).centerCrop().transform(new CircleTransform()).placeholder(R.drawable.progress).into(dimg);

            layer.addView(dimg);
            container.addView(layer);
        }

        // Builds one tile for each of the 44 drawables named default_0 to default_43, found by
        // name at runtime.
        for(byte i=0;i<44;i++){

            RelativeLayout ll = new RelativeLayout(getContext());
            ll.setLayoutParams(new RelativeLayout.LayoutParams(size, size));

            ImageView img = new ImageView(getContext());
            // getIdentifier returns 0 when no drawable of that name exists, leaving the tile
            // blank.
            int idx = getResources().getIdentifier("drawable/default_" + i, "drawable", getActivity().getPackageName());
            img.setImageResource(idx);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ll.setFocusable(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                ll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.focusable));
            }
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The photo tile is never added to avatars, so the index here is the
                        // tile's position among the built-in ones and equals the i used for its
                        // drawable, e.g. the tile for default_5 gives 5.
                        int indx = avatars.indexOf(v);
                        Model.getInstance().master.setPicIndex(indx);
                        Model.getInstance().master.setImageAvatar("");
                        Model.getInstance().UpdateMasterData(getContext());
                        new EditUserTask().execute();
                        if(Model.getInstance().listenerUpdateView!=null)
                            Model.getInstance().listenerUpdateView.onUpdateView();

                        closeModal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ll.addView(img);

            // add current marker
            if(curIconIdx == i && Model.getInstance().master.getImageUrl().trim().equals("")) {
                // Size and margins are raw pixels, not dp: a 100 by 5 bar, 10 px above the tile's
                // bottom edge.
                RelativeLayout.LayoutParams lineP = new RelativeLayout.LayoutParams(100, 5);
                lineP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lineP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lineP.setMargins(0, 0, 0, 10);

                View line = new View(getContext());
                line.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
                line.setLayoutParams(lineP);
                ll.addView(line);
            }

            container.addView(ll);
            // Added to avatars in the same order as to the container, which keeps indexOf in the
            // click handler equal to the drawable number.
            avatars.add(ll);
        }
    }

    public void closeModal(){
        // Removes whatever fragment is in the drawer_layout container; this modal is expected to
        // be hosted there. If that container is empty, nothing happens.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    private void clearAvatars(){
        if(container!=null)
            container.removeAllViews();
    }
}
