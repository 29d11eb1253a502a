package net.dortenex.myfamily.view.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.utils.UniversalRecyclerAdapter;
import net.dortenex.myfamily.theme.ThemeManager;

/**
 * Home screen: the master's families, a tap opens the family's map, the add button creates a new
 * family. Opened with the extra "CacheID" (SOS notification) it goes straight to that family's map.
 */
public class MainActivity extends BaseActivity {

    RecyclerView familyList;
    FamilyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupNavigationView();
        navigationView.getMenu().getItem(0).setChecked(true);

        familyList = (RecyclerView) findViewById(R.id.family_list);
        familyList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FamilyAdapter();
        familyList.setAdapter(adapter);

        findViewById(R.id.btn_new_family).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openCreateFamily(activity);
            }
        });

        long cacheId = getIntent().getLongExtra("CacheID", 0);
        if (Model.getInstance().GetFamilyById(cacheId) != null) {
            Navigator.openMap(this, cacheId, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyThemeColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onUpdateView();
    }

    @Override
    public void onUpdateView() {
        super.onUpdateView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(Model.getInstance().master.getFamilies());
            }
        });
    }

    /**
     * One row per family: its icon, its name and the count of unread messages.
     */
    private class FamilyAdapter extends UniversalRecyclerAdapter {

        @Override
        public int getLayoutRes() {
            return android.R.layout.activity_list_item;
        }

        @Override
        public void onBindView(RVHolder holder, int pos, int viewType, Object item) {
            Family family = (Family) item;
            ImageView icon = (ImageView) holder.itemView.findViewById(android.R.id.icon);
            icon.setImageResource(getResources().getIdentifier("drawable/icon_" + family.getIcon(), "drawable", getPackageName()));
            icon.setColorFilter(ThemeManager.currentTheme.primaryColor);
            TextView name = (TextView) holder.itemView.findViewById(android.R.id.text1);
            name.setText(family.getCountMTE() > 0 ? family.getName() + " (" + family.getCountMTE() + ")" : family.getName());
            holder.itemView.setTag(family);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Navigator.openMap(activity, ((Family) view.getTag()).getFamilyID(), false);
        }
    }
}
