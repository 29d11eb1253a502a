package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.google.android.gms.maps.model.LatLng;

import net.dortenex.myfamily.model.log.Logger;

/**
 * Asks the direction service for a route from one point to another ("driving" or "walking") and
 * hands the Direction, or null when there is none, to the listener on the service's thread.
 */
public class BuildDirectionTask {
    private static final String SERVER_KEY = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";

    private final LatLng from;
    private final LatLng to;
    private final String mode;
    private final IDirectionResultListener listener;

    public BuildDirectionTask(Context context, LatLng from, LatLng to, String mode, IDirectionResultListener listener) {
        this.from = from;
        this.to = to;
        this.mode = mode;
        this.listener = listener;
    }

    public void execute() {
        GoogleDirection.withServerKey(SERVER_KEY)
                .from(from)
                .to(to)
                .transportMode(mode)
                .execute(new DirectionCallback() {
                    @Override
                    public void onDirectionSuccess(Direction direction, String rawBody) {
                        if (!direction.isOK())
                            Logger.msg("BuildDirectionTask", rawBody);
                        listener.onDirectionResult(direction.isOK() ? direction : null);
                    }

                    @Override
                    public void onDirectionFailure(Throwable t) {
                        Logger.msg("BuildDirectionTask", t.getMessage());
                        listener.onDirectionResult(null);
                    }
                });
    }

    public interface IDirectionResultListener {
        void onDirectionResult(Direction direction);
    }
}
