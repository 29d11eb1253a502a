package net.dortenex.myfamily.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.network.Response.RInvite;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;
import net.dortenex.myfamily.model.tasks.CreateNewInviteTask;
import net.dortenex.myfamily.model.tasks.InviteFamilyTask;
import net.dortenex.myfamily.model.tasks.SyncTask;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Runs the app's model against the backend stand-in, started in this process on a free loopback
 * port. A "device" is an install with its own ANDROID_ID and database; switchDevice restarts the
 * app as another one.
 */
public abstract class ModelTestBase {
    protected static BackendServer backend;
    private static String apiUrl;

    protected Application app;
    private String device = "first";

    protected long familyId, aId, bId;
    protected int inviteCode;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
        apiUrl = System.setProperty("myfamily.api_url", "http://127.0.0.1:" + backend.port());
        forgetModel();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        forgetModel();
        if (apiUrl == null)
            System.clearProperty("myfamily.api_url");
        else
            System.setProperty("myfamily.api_url", apiUrl);
        backend.stop();
    }

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        drain();
    }

    @After
    public void stopApp() throws Exception {
        drain();
        forgetModel();
    }

    /**
     * The model and its database helper are process singletons; each test's app starts them anew.
     */
    private static void forgetModel() throws Exception {
        for (Class<?> type : new Class<?>[]{Model.class, SQLite.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) instanceof SQLite)
                ((SQLite) instance.get(null)).CloseSQLite();
            instance.set(null, null);
        }
    }

    /**
     * Waits until the app's tasks have run, with what they post to the main thread.
     */
    protected static void drain() {
        try {
            for (int i = 0; i < 4; i++) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                }.execute().get(30, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Restarts the app as the device with this ANDROID_ID (a fresh install the first time); the
     * database of the device before it is kept aside.
     */
    protected void switchDevice(String id) throws Exception {
        drain();
        forgetModel();
        File db = app.getDatabasePath("myFamily.db");
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(db.getPath() + suffix).renameTo(new File(db.getParent(), device + ".db" + suffix));
            new File(db.getParent(), id + ".db" + suffix).renameTo(new File(db.getPath() + suffix));
        }
        device = id;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        Navigator.initData(app);
        drain();
    }

    protected Family family() {
        return Model.getInstance().GetFamilyById(familyId);
    }

    /**
     * Device a creates a family and gets an invite code; device b joins with that code and syncs.
     * The app is device b afterwards.
     */
    protected void twoDevicesInOneFamily(String a, String b) throws Exception {
        switchDevice(a);
        aId = Model.getInstance().master.getPublicId();
        new CreateFamilyTask(app, "Home", 2, id -> familyId = id).execute();
        drain();
        new CreateNewInviteTask(familyId, (result, code) -> inviteCode = code).execute();
        drain();

        switchDevice(b);
        bId = Model.getInstance().master.getPublicId();
        RInvite[] invite = {null};
        new InviteFamilyTask(result -> invite[0] = result).execute(inviteCode);
        drain();
        assertEquals(0, invite[0].ErrorCode);
        assertEquals(familyId, invite[0].FamilyId);
        new SyncTask(app, null).execute();
        drain();
    }
}
