package net.dortenex.myfamily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import tiles.TileServer;

/**
 * The app's host: starts the app the way a device does, under Robolectric. It brings up the backend and tile
 * stand-ins from stubs/ on loopback and points the app's settings at them, registers the billing stand-in where
 * the app binds it, creates the App, launches the manifest's launcher activity and runs the main looper in real
 * time, following each activity and service the app starts. Each screen reached is printed and saved as a PNG in
 * target/screens/. Run: mvn -q test-compile exec:exec [-Dseconds=N]
 */
public class LaunchApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Host {
        @BeforeClass
        public static void servers() throws Exception {
            BackendServer backend = BackendServer.start(0);
            System.setProperty("myfamily.api_url", "http://127.0.0.1:" + backend.port() + "/");
            TileServer tiles = new TileServer(0);
            tiles.start();
            System.setProperty("yandexmapkit.host", tiles.getUrl());
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            BillingServiceStandIn billing = Robolectric.setupService(BillingServiceStandIn.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing.onBind(bind));

            File screens = new File("target/screens");
            screens.mkdirs();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 15);
            int count = 0, startId = 0;
            Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
            Activity current = null;
            while (System.currentTimeMillis() < end) {
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    current = Robolectric.buildActivity(screen, next).setup().get();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                    File png = new File(screens, String.format("%02d-%s.png", ++count, screen.getSimpleName()));
                    save(current.getWindow().getDecorView(), png);
                    System.out.println("screen: " + screen.getName() + " -> " + png.getPath());
                }
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(app).getNextStartedActivity();
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    if (service.getComponent() == null)
                        continue;
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    ServiceController<? extends Service> running = services.get(type);
                    if (running == null) {
                        services.put(type, running = Robolectric.buildService(type, service).create());
                        System.out.println("service: " + type.getName());
                    }
                    running.withIntent(service).startCommand(0, ++startId);
                }
            }
        }

        private static void save(View view, File png) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
