package net.dortenex.myfamily.model.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter showing each item as its icon followed by its name.
 */
public class SpinnerArrayAdapter<T extends SpinnerArrayAdapter.Item> extends ArrayAdapter<T> {

    public interface Item {
        String getName();
        int getIcon();
    }

    public SpinnerArrayAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind((TextView) super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind((TextView) super.getDropDownView(position, convertView, parent), position);
    }

    private TextView bind(TextView view, int position) {
        T item = getItem(position);
        view.setText(item.getName());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        view.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
