package net.dortenex.myfamily.helpers.location;

import android.content.Context;

import net.dortenex.myfamily.helpers.location.provider.request.LocationRequestBuilder;
import net.dortenex.myfamily.location.LocationStatus;

/**
 * Entry to the device location: with(ctx).provider(builder)[.config(accuracy)][.oneFix()].start(callback)
 * until builder.stop(), and with(ctx).state().isEnabled().
 */
public class LocationClientProvider {

    private Context context;

    private LocationClientProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationClientProvider with(Context context) {
        return new LocationClientProvider(context);
    }

    /**
     * Binds the builder to this context; the builder is what starts and stops the updates.
     */
    public LocationRequestBuilder provider(LocationRequestBuilder builder) {
        return builder.context(context);
    }

    public LocationStatus state() {
        return LocationStatus.getInstance(context);
    }
}
