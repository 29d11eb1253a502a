package net.dortenex.myfamily.model.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * A TableLayout whose RadioButtons (inside its TableRows) act as one radio group: checking one,
 * by a tap or by setChecked(true), unchecks the others and tells the listener.
 */
public class RadioGroupTableLayout extends TableLayout implements CompoundButton.OnCheckedChangeListener {

    public interface ICheckedChange {
        void onCheckedChange();
    }

    public RadioButton activeRadioButton;
    private ICheckedChange changeListener;

    public RadioGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChangeListener(ICheckedChange changeListener) {
        this.changeListener = changeListener;
    }

    public int getCheckedRadioButtonId() {
        return activeRadioButton != null ? activeRadioButton.getId() : View.NO_ID;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    View child = ((ViewGroup) row).getChildAt(j);
                    if (child instanceof RadioButton) {
                        ((RadioButton) child).setOnCheckedChangeListener(this);
                    }
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked) return;

        activeRadioButton = (RadioButton) button;
        // activeRadioButton may also be set by hand, so every other button is cleared, not just it.
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    View child = ((ViewGroup) row).getChildAt(j);
                    if (child instanceof RadioButton && child != button) {
                        ((RadioButton) child).setChecked(false);
                    }
                }
            }
        }

        if (changeListener != null) {
            changeListener.onCheckedChange();
        }
    }
}
