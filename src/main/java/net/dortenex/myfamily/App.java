package net.dortenex.myfamily;

import android.content.Intent;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.Tracker;

import net.dortenex.myfamily.model.tasks.GetCurrentVersionTask;
import net.dortenex.myfamily.services.PushService;

public class App extends android.support.multidex.MultiDexApplication {
    private Tracker tracker;

    /**
     * Synchronized so that concurrent callers share one lazily created tracker instead of racing
     * to build two.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics instance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            tracker = instance.newTracker("UA-XXXXXXXXX-X");
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Saved user and family data are loaded before anything else in startup that may read the
        // model.
        Navigator.initData(this);

        // The push service takes the server's messages and the push token while the app runs.
        startService(new Intent(this, PushService.class));

        // Ad and version-check failures are caught so they cannot stop the application from
        // starting.
        try {
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            new GetCurrentVersionTask(this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
