/*
 * Shows a date picker dialog that starts on today's date and passes the chosen date to the
 * listener given to newInstance. On Lollipop and later the dialog uses an AppCompat light dialog
 * theme. On API 21–22 for one manufacturer, the context is first wrapped in a Holo light dialog
 * theme. Older API levels use the plain constructor.
 */
package net.dortenex.myfamily.view.modal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import java.util.Calendar;

import net.dortenex.myfamily.R;

public class DatePickerFragment extends DialogFragment {
    /**
     * Set only by newInstance and kept only in this field, not in the fragment arguments.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0). DatePickerDialog uses the same convention,
        // so the value is passed through as is.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ContextThemeWrapper ownerActivity = getActivity();
            // If the manufacturer check throws, the exception is printed and the plain activity
            // stays the context.
            try{if (isSamsungLegacy()){ownerActivity = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);}}catch (Exception ex){ex.printStackTrace();}
            dialog = new DatePickerDialog(ownerActivity, R.style.Theme_AppCompat_Light_Dialog, dateSetListener, year, month, day);
        }
        else
        {
            dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        }
        return dialog;
    }

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener dateSetListener) {
        DatePickerFragment dateFragment = new DatePickerFragment();
        dateFragment.dateSetListener = dateSetListener;
        return dateFragment;
    }
    private static boolean isSdkInRange(int from, int to) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Both bounds are inclusive: isSdkInRange(21, 22) is true for SDK 21 and 22 only.
        return (from <= sdk) && (sdk <= to);
    }
    // Samsung devices on API 21-22 get the picker wrapped in a Holo Light dialog theme
    private static boolean isSamsungLegacy() {
        String manuufacturer = android.os.Build.MANUFACTURER;
        return manuufacturer.equalsIgnoreCase("samsung")
                && isSdkInRange(21, 22);
    }

}
