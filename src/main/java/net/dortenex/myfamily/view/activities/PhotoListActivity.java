package net.dortenex.myfamily.view.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.utils.Utils;

/**
 * The camera photos of one member (extra "UserID"), one under the other.
 */
public class PhotoListActivity extends BaseActivity {

    AbstractUser user;
    LinearLayout photosDiv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        setupNavigationView();

        user = Model.getInstance().GetUserById(getIntent().getLongExtra("UserID", 0));
        if (user == null) {
            finish();
            return;
        }

        photosDiv = (LinearLayout) findViewById(R.id.photo_list_div);
        if (user.listPhotoFromCamera != null) {
            for (String url : user.listPhotoFromCamera) {
                ImageView image = new ImageView(this);
                image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                image.setAdjustViewBounds(true);
                Picasso.with(this).load(url).placeholder(R.drawable.progress).into(image);
                photosDiv.addView(image);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupToolbar();
        applyThemeColors();
    }

    @Override
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(!user.getName().trim().equals("") ? user.getName() : Utils.getDefaultName(this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
