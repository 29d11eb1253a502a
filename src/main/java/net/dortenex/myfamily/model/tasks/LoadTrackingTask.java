package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RUserPosition;

import retrofit2.Call;

/**
 * The user's track on the given day (local time, midnight to midnight), oldest point first: the
 * server's, or the points stored here when the server gave none.
 */
public class LoadTrackingTask extends ApiTask<Void, List<RUserPosition>> {
    private final Context context;
    private final AbstractUser user;
    private final ITrackingResultListener listener;
    private final long from;
    private final long to;

    public LoadTrackingTask(Context context, Calendar day, AbstractUser user, ITrackingResultListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        from = start.getTimeInMillis();
        start.add(Calendar.DATE, 1);
        to = start.getTimeInMillis();
    }

    @Override
    protected Call<List<RUserPosition>> call(Api api, Void... params) {
        return api.history(Request.body("UserId", user.getPublicId(), "From", from, "To", to));
    }

    @Override
    protected void onPostExecute(List<RUserPosition> track) {
        ArrayList<Position> points = new ArrayList<>();
        if (track != null) {
            for (RUserPosition r : track) {
                Position position = new Position(r.Lat, r.Lng, r.Accuracy);
                position.Provider = r.Provider;
                position.Satellites = r.Satellites;
                position.Date = r.Time;
                points.add(position);
            }
        } else {
            for (Position position : SQLite.getInstance(context).SelectHistory(user.getPublicId())) {
                if (position.Date >= from && position.Date < to)
                    points.add(position);
            }
        }
        Collections.sort(points, new Comparator<Position>() {
            @Override
            public int compare(Position a, Position b) {
                return Long.compare(a.Date, b.Date);
            }
        });
        listener.onTrackingResult(points, user);
    }

    public interface ITrackingResultListener {
        void onTrackingResult(ArrayList<Position> points, AbstractUser user);
    }
}
