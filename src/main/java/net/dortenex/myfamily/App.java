package net.dortenex.myfamily;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.e;

import net.dortenex.myfamily.model.tasks.GetCurrentVersionTask;

public class App extends android.support.e.b_2 {
    private e tracker;

    /**
     * Synchronized so that concurrent callers share one lazily created tracker instead of racing
     * to build two.
     */
    public synchronized e getTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.b_2 instance = com.google.android.gms.analytics.b_2.a(this);
            tracker = instance.a("UA-XXXXXXXXX-X");
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Saved user and family data are loaded before anything else in startup that may read the
        // model.
        Navigator.initData(this);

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
