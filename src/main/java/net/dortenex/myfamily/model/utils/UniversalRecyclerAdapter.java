package net.dortenex.myfamily.model.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.model.entity.family.Family;

/**
 * RecyclerView adapter over a list of items, each row inflated from getLayoutRes() and bound by
 * onBindView. Subclasses register themselves as the rows' click and long-click listener.
 */
public abstract class UniversalRecyclerAdapter extends RecyclerView.Adapter<UniversalRecyclerAdapter.RVHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    public static class RVHolder extends RecyclerView.ViewHolder {
        public RVHolder(View itemView) {
            super(itemView);
        }
    }

    private final ArrayList<Object> items = new ArrayList<>();

    public abstract int getLayoutRes();

    public abstract void onBindView(RVHolder holder, int pos, int viewType, Object item);

    public void SetFamily(Family family) {
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<?> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public RVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RVHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false));
    }

    @Override
    public void onBindViewHolder(RVHolder holder, int position) {
        onBindView(holder, position, getItemViewType(position), items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
