package net.dortenex.myfamily;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Random;

import net.dortenex.myfamily.helpers.AlarmHelper;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.SyncTask;
import net.dortenex.myfamily.model.utils.PushParameters;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.view.modal.InviteFragment;
import net.dortenex.myfamily.view.activities.AlarmActivity;
import net.dortenex.myfamily.view.activities.ChatActivity;
import net.dortenex.myfamily.view.activities.CreateFamilyActivity;
import net.dortenex.myfamily.view.activities.GetStartedActivity;
import net.dortenex.myfamily.view.activities.HelpActivity;
import net.dortenex.myfamily.view.activities.InviteActivity;
import net.dortenex.myfamily.view.activities.MainActivity;
import net.dortenex.myfamily.view.activities.MapGoogleActivity;
import net.dortenex.myfamily.view.activities.MapOSMActivity;
import net.dortenex.myfamily.view.activities.MapYandexActivity;
import net.dortenex.myfamily.view.activities.PhotoListActivity;
import net.dortenex.myfamily.view.activities.PremiumActivity;
import net.dortenex.myfamily.view.activities.SettingsActivity;
import net.dortenex.myfamily.view.activities.VoIPActivity;

public class Navigator {

    /**
     * Runs at application start. If no saved master record loads, this is treated as a first run:
     * a new user is created, and the server task is queued only if that creation succeeds.
     */
    public static void initData(Context context){
        // нужно инициализировать данные из памяти
        // Загружаем данные и пользователе и списке семей
        if(!Model.getInstance().LoadMaster(context)){
            if(Model.getInstance().CreateNewUser(context)) {
                Model.getInstance().CreateUserTask(context);
            }
        }
        else {
            // Users and families are loaded only after the master record loads.
            Model.getInstance().LoadUsers(context);
            Model.getInstance().LoadFamilies(context);
        }

        // перезапускаем аларманы по времени
        AlarmHelper.restartAlarms(context);
    }

    /**
     * Each open method does nothing when the context is already the target activity, which avoids
     * stacking a duplicate screen. A null context is also ignored.
     */
    public static void openGetStarted(Context context){
        if(context instanceof GetStartedActivity)
            return;

        if(context != null){
            try {
                Intent tmp = new Intent(context, GetStartedActivity.class);
                context.startActivity(tmp);
            }
            catch(Exception e){
                // If the start screen cannot be opened, the main screen is tried instead.
                openMain(context);
                e.printStackTrace();
            }
        }
    }

    public static void openMain(Context context){
        if(context instanceof MainActivity)
            return;

        if(context != null){
            try {
                Intent tmp = new Intent(context, MainActivity.class);
                context.startActivity(tmp);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void openPremium(Context context, boolean isClickBuy){
        if(context instanceof PremiumActivity)
            return;

        if(context != null){
            try {
                Intent tmp = new Intent(context, PremiumActivity.class);
                tmp.putExtra("isClickBuy", isClickBuy);
                context.startActivity(tmp);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    public static void openSettings(Context context){
        if(context instanceof SettingsActivity)
            return;

        if(context != null){
            try {
                Intent tmp = new Intent(context, SettingsActivity.class);
                context.startActivity(tmp);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void openInvite(Context context){
        if(context instanceof InviteActivity)
            return;

        if(context != null){
            try {
                Intent tmp = new Intent(context, InviteActivity.class);
                context.startActivity(tmp);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void openHelp(Context context){
        if(context instanceof HelpActivity)
            return;

        if(context != null){
            try {
                Intent tmp = new Intent(context, HelpActivity.class);
                context.startActivity(tmp);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog is shown only when the context is a BaseActivity; see showDialogWithCancel.
     */
    public static void showRatingDialog(final Context context)
    {
        Navigator.showDialogWithCancel(context, context.getString(R.string.rating_body), context.getString(R.string.rating_ok), context.getString(R.string.rating_cancel), context.getString(R.string.rating_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // if tabet not have Google play
                    // This activity will allow us to download applications what we need from any site browser.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        }, null);
    }

    /**
     * Only ActivityNotFoundException is handled, for example when no mail client exists. The user
     * then gets an error dialog that shows the address.
     */
    public static void sendFeedbackEmail(Context context) {

        try {
            String[] TO = {context.getString(R.string.email)};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.ask_title));
            emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.ask_body));

            emailIntent.setType("application/octet-stream");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.d("Frontend", e.getMessage());
            Navigator.showDialog(context, context.getString(R.string.ask_error) + " " + context.getString(R.string.email), context.getString(R.string.ok), context.getString(R.string.error), null);
        }
    }

    /**
     * Unlike most open methods, this one does not catch start failures.
     */
    public static void openCreateFamily(Context context){
        if(context instanceof CreateFamilyActivity)
            return;

        if(context != null) {
            Intent tmp = new Intent(context, CreateFamilyActivity.class);
            context.startActivity(tmp);
        }
    }

    /**
     * The activity is chosen by the saved map type. Every map screen starts a new task and clears
     * the stack, so back does not return to the caller. The Yandex screen receives no "helper"
     * extra. Any other map type opens nothing.
     */
    public static void openMap(Context context, long familyId, boolean isHelper){
        switch(Model.getInstance().master.getMap_type()){
            case OSMCicle:
            case OSMNormal:
                if(context instanceof MapOSMActivity)
                    return;

                if(context != null) {
                    Intent tmp = new Intent(context, MapOSMActivity.class);
                    tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Новая задача с очисткой стека
                    tmp.putExtra("familyId", familyId);
                    tmp.putExtra("helper", isHelper);
                    context.startActivity(tmp);
                }
                break;
            case GoogleGibrid:
            case GoogleNormal:
            case GoogleSputnik:
                if(context instanceof MapGoogleActivity)
                    return;

                if(context != null) {
                    Intent tmp = new Intent(context, MapGoogleActivity.class);
                    tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Новая задача с очисткой стека
                    tmp.putExtra("familyId", familyId);
                    tmp.putExtra("helper", isHelper);
                    context.startActivity(tmp);
                }
                break;
            case YandexNarod:
            case YandexNormal:
            case YandexSputnik:
                if(context instanceof MapYandexActivity)
                    return;

                if(context != null) {
                    Intent tmp = new Intent(context, MapYandexActivity.class);
                    tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Новая задача с очисткой стека
                    tmp.putExtra("familyId", familyId);
                    context.startActivity(tmp);
                }
                break;
        }
    }

    public static void openChat(Context context, long familyId){
        if(context instanceof ChatActivity)
            return;

        if(context != null) {
            Intent tmp = new Intent(context, ChatActivity.class);
            tmp.putExtra("familyId", familyId);
            context.startActivity(tmp);
        }
    }

    /**
     * There is no null check here, so a null context fails when the intent is built.
     */
    public static void openPhotoList(Context context, long userId){
        if(context instanceof PhotoListActivity)
            return;

        Intent pl = new Intent(context, PhotoListActivity.class);
        pl.putExtra("UserID", userId);
        context.startActivity(pl);
    }

    public static void openAlarm(Context context, long familyId){
        if(context instanceof AlarmActivity)
            return;

        Intent al = new Intent(context, AlarmActivity.class);
        al.putExtra("familyId", familyId);

        context.startActivity(al);
    }

    /**
     * This ID is reassigned on every push. Random values range from 0 to 998, so they never reuse
     * 999, which is kept for the alarm notification.
     */
    private static int lastNotificationId = 0;

    /**
     * Builds and posts the notification on a new background thread, so the method returns at once.
     */
    public static void sendPushNotification(final Context context, final PushParameters parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The counter result is overwritten right after by the random value below, so only
                // the random value is used as the ID.
                if(lastNotificationId < 3)
                    lastNotificationId++;
                else
                    lastNotificationId = 0;

                //получение случайного номера в пределах от 0 до 998
                lastNotificationId = new Random().nextInt(999);

                Intent intent = new Intent(context, MainActivity.class);
                // Whatever intent the parameters held is replaced, so a tap always opens the main
                // screen.
                parameters.setIntent(intent);

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, parameters.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

                // заголовок, текст, автоотмена, интент, тикер, маленькая иконка
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                        .setContentTitle(parameters.getTitle())
                        .setContentText(parameters.getMessage())
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setTicker(parameters.getTitle())
                        .setSmallIcon(parameters.getIcon());

                // Большая иконка необязательна, ошибка её получения не мешает уведомлению
                try {
                    Bitmap bIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                    if(bIcon != null)
                        nb.setLargeIcon(bIcon);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                if (parameters.isVibrate()) {
                    // The pattern alternates off and on times in milliseconds: start at once,
                    // vibrate 100, pause 200, vibrate 300.
                    long[] vibration_pattern = {0, 100, 200, 300};
                    nb.setVibrate(vibration_pattern);
                }

                // A white light, on for 300 ms and off for 100 ms.
                if (parameters.isLight()) {
                    // light
                    nb.setLights(Color.WHITE, 300, 100);
                }

                nm.notify(lastNotificationId, nb.build());
            }
        }).start();
    }

    /**
     * Replaces the contents of the drawer layout with the invite fragment under the tag
     * "ModalInvite". The commit is asynchronous.
     */
    public static void showInviteFragment(BaseActivity context, Family family){
        try {
            FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();

            InviteFragment modalFragment = new InviteFragment();
            modalFragment.setFamily(family);
            ft.replace(R.id.drawer_layout, modalFragment, "ModalInvite");
            ft.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null user fails when its public ID is read.
     */
    public static void openVoIP(Context context, AbstractUser user){
        if(context instanceof VoIPActivity)
            return;

        Intent tmp = new Intent(context, VoIPActivity.class);
        tmp.putExtra("UserID", user.getPublicId());
        context.startActivity(tmp);
    }

    /**
     * Pushes the join message, then starts a sync with no callback. Lines made here take a negative
     * id, which no server message has.
     */
    public static void notifyUserJoined(Context context, long familyId){
        try {
            String message = context.getString(R.string.user_come_in_family);
            long messageId = -System.nanoTime();
            Model.getInstance().PushNewUser(context, familyId, message, messageId);

            SyncTask task = new SyncTask(context, null);
            task.execute();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An empty name is replaced by the default name. Only an exact empty string counts, unlike the
     * trimmed check in sendAlarmNotification.
     */
    public static void notifyUserArrived(Context context, String place, AbstractUser user, Family family){
        try {
            String message = (user.getName().equals("") ? Utils.getDefaultName(context) : user.getName()) + " " +
                    context.getString(R.string.user_come_in_1) + " " + place;

            long messageId = -System.nanoTime();
            Model.getInstance().NewPushMessage(context, family.getFamilyID(), message, messageId, user.getPublicId());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void notifyUserLeft(Context context, String place, AbstractUser user, Family family){
        try {
            String message = (user.getName().equals("") ? Utils.getDefaultName(context) : user.getName()) + " " +
                    context.getString(R.string.user_come_out_1) + " " + place;

            long messageId = -System.nanoTime();
            Model.getInstance().NewPushMessage(context, family.getFamilyID(), message, messageId, user.getPublicId());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The alarm is dropped without notice when the family or user is unknown, or when the user has
     * alarms turned off.
     */
    public static void sendAlarmNotification(final Context context, final long userId, final long familyId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Family family = Model.getInstance().GetFamilyById(familyId);
                if(family == null)
                    return;

                final AbstractUser user = Model.getInstance().GetUserById(userId);
                if(user == null)
                    return;

                if(!user.is_alarm())
                    return;

                // The name is trimmed here, so a name of only spaces also falls back to the
                // default name.
                String userName = (user.getName().trim().equals("") ? Utils.getDefaultName(context) : user.getName());

                PushParameters parameters = new PushParameters();
                parameters.setTitle(context.getString(R.string.alarm_title));
                parameters.setMessage(userName + " " + context.getString(R.string.alarm_message));

                Resources res = context.getResources();
                // The small icon is looked up by name from the family icon. For example, icon 3
                // gives "drawable/icon_3". A name that is not found yields ID 0.
                String iconName = "icon_" + family.getIcon();

                parameters.setIcon(res.getIdentifier("drawable/" + iconName, "drawable", context.getPackageName()));

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("CacheID", family.getCacheID());

                // This request code is 0, the same as for ordinary pushes, so both notifications
                // share one pending intent slot.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // заголовок, текст, интент, тикер, приоритет, категория, цвет, маленькая иконка
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                        .setContentTitle(parameters.getTitle())
                        .setContentText(parameters.getMessage())
                        .setContentIntent(contentIntent)
                        .setTicker(parameters.getTitle())
                        .setPriority(Notification.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setColor(Color.RED)
                        .setSmallIcon(parameters.getIcon());

                // Большая иконка необязательна, ошибка её получения не мешает уведомлению
                try {
                    Bitmap bIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                    if(bIcon != null)
                        nb.setLargeIcon(bIcon);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                nb.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.soundalarm));

                try {
                    // Times are in milliseconds, starting at once: three 200 ms pulses, three 1000
                    // ms pulses, then three 200 ms pulses, each with a 100 ms gap.
                    long[] vibration_pattern = {0, 200, 100, 200, 100, 200, 100, 1000, 100, 1000, 100, 1000, 100, 200, 100, 200, 100, 200, 100};
                    nb.setVibrate(vibration_pattern);

                    // Будим экран который может еще быть заблокирован
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                    // The wake lock has a 15000 ms timeout, so it ends by itself without an
                    // explicit release.
                    wl.acquire(15000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The fixed ID 999 means a new alarm replaces any alarm still shown, and it never
                // clashes with the random push IDs.
                nm.notify(999, nb.build());
            }
        }).start();
    }

    /**
     * The chat screen gets its own sound. Other BaseActivity contexts get the general sound, and
     * any other context plays nothing.
     */
    public static void playChatSound(final Context context){
        if(context instanceof ChatActivity) {
            ((ChatActivity) context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer mp = MediaPlayer.create(context, R.raw.soundinchat);
                            mp.start();
                        }
                    }
            );
        }
        else if(context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer mp = MediaPlayer.create(context, R.raw.soundinfon);
                            mp.start();
                        }
                    }
            );
        }
    }

    /**
     * The context must be a BaseActivity. Any other context causes a ClassCastException, which is
     * caught, so no dialog appears.
     */
    public static void showDialog(final Context context, final String message, final String okText, final String title, final DialogInterface.OnClickListener onClickListener){
        try {
            ((BaseActivity) context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            // A null listener gives a button that only closes the dialog.
                            builder.setPositiveButton(okText, onClickListener);
                            builder.create();
                            builder.show();
                        }
                    }
            );
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void showDialogWithCancel(final Context context, final String message, final String okText, final String cancelText, final String title, final DialogInterface.OnClickListener okOnClick, final DialogInterface.OnClickListener cancelOnClick){
        try {
            ((BaseActivity) context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setPositiveButton(okText, okOnClick);
                            builder.setNegativeButton(cancelText, cancelOnClick);
                            builder.create();
                            builder.show();
                        }
                    }
            );
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 is what the calling activity sees when it returns from the settings screen.
     */
    public static void openAppSettings(Context context){
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            ((BaseActivity)context).startActivityForResult(settingsIntent, 1);
        }
        catch(Exception e){
            Logger.msg("Frontend", e.getMessage());
        }
    }

    public static void checkForUpdate(final Context context)
    {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version = pInfo.versionCode;

            // The dialog appears only when the installed version code is lower than the current
            // version stored in the model.
            if(version < Model.getInstance().master.getCurrentVersion()) {
                showDialogWithCancel(
                        context,
                        context.getString(R.string.version_text),
                        context.getString(R.string.version_btn),
                        context.getString(R.string.version_later),
                        context.getString(R.string.version_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                // To count with Play market backstack, After pressing back button,
                                // to taken back to our application, we need to add following flags to intent.
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    context.startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    // if tabet not have Google play
                                    // This activity will allow us to download applications what we need from any site browser.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                                }
                            }
                        },
                        null
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
