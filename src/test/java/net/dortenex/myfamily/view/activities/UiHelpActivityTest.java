package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebResourceRequest;
import android.widget.LinearLayout;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

/**
 * The drawer every screen has: its items open the help page and the other screens, and the
 * header photo opens the avatar picker. The help page stays when one of its images fails.
 */
@RunWith(RobolectricTestRunner.class)
public class UiHelpActivityTest extends UiTestBase {

    @Test
    public void drawerOpensHelpAndTheOtherScreens() throws Exception {
        switchDevice("help");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_help);
        HelpActivity help = follow(HelpActivity.class);
        assertEquals(help.getString(R.string.url_help), shadowOf(help.webView).getLastLoadedUrl());
        assertEquals(help.getString(R.string.help_action_title), help.getSupportActionBar().getTitle().toString());

        drawer(help, R.id.nav_home);
        started(MainActivity.class);
        drawer(help, R.id.nav_premium);
        started(PremiumActivity.class);
        drawer(help, R.id.nav_invite);
        started(InviteActivity.class);
        drawer(help, R.id.nav_settings);
        started(SettingsActivity.class);
    }

    @Test
    public void failedImageLeavesTheHelpPage() throws Exception {
        switchDevice("help-image");
        Navigator.openHelp(app);
        HelpActivity help = follow(HelpActivity.class);
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(help.webView).getWebViewClient().onReceivedError(help.webView, image, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(help.getString(R.string.url_help), shadowOf(help.webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void headerPhotoPicksAnAvatar() throws Exception {
        switchDevice("avatar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_photo_div).performClick();
        drain();
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("ModalAvatar");
        LinearLayout avatars = (LinearLayout) picker.getView().findViewById(R.id.modal_main_layer);
        assertEquals(44, avatars.getChildCount());

        avatars.getChildAt(7).performClick();
        drain();
        assertEquals(7, Model.getInstance().master.getPicIndex());
        assertEquals(7, SQLite.getInstance(app).MasterSelect().getPicIndex());
    }
}
