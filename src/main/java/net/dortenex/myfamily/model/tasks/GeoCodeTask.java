package net.dortenex.myfamily.model.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.log.Logger;

/**
 * The address of the user's position for display: the geocoder's first line, "lat, lng" when it
 * has none, "-" while the user has no position.
 */
public class GeoCodeTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final AbstractUser user;
    private final ICallbackGeoCodeTask callback;

    public GeoCodeTask(Context context, AbstractUser user, ICallbackGeoCodeTask callback) {
        this.context = context;
        this.user = user;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        Position position = user.getPosition();
        if (position == null || (position.Lat == 0 && position.Lng == 0))
            return "-";
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(position.Lat, position.Lng, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null)
                return addresses.get(0).getAddressLine(0);
        } catch (Exception e) {
            Logger.msg("GeoCodeTask", e.toString());
        }
        return String.format(Locale.US, "%.5f, %.5f", position.Lat, position.Lng);
    }

    @Override
    protected void onPostExecute(String address) {
        callback.callback(address);
    }

    public interface ICallbackGeoCodeTask {
        void callback(String address);
    }
}
