/*
 * Holds the app's single in-memory state: the local user (master) with that user's families, known
 * users, places and messages. It keeps this state in step with the local SQLite store and with a
 * remote server. Callers get the one instance through getInstance, then call LoadMaster or
 * CreateNewUser, LoadFamilies and LoadUsers; nearly every later method reads master, so it must be
 * set first. Most edits change the in-memory lists and the database together and start the
 * matching server call as a background task. Sync results arrive through UpdateFamiliesData and
 * UpdateUsersData, and push messages arrive through NewPushMessage and PushNewUser into
 * SaveMessagePush. A registered OnUpdateViewListener is told when the screen needs redrawing.
 */
package net.dortenex.myfamily.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import okhttp3.OkHttpClient;

import d.a.a.GsonConverterFactory;
import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyMember;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.network.Response.RFamily;
import net.dortenex.myfamily.model.network.Response.RUser;
import net.dortenex.myfamily.model.tasks.CreateNewInviteTask;
import net.dortenex.myfamily.model.tasks.CreateNewMessageTask;
import net.dortenex.myfamily.model.tasks.CreateUserTask;
import net.dortenex.myfamily.model.tasks.DeleteFamilyTask;
import net.dortenex.myfamily.model.tasks.DeleteMessageTask;
import net.dortenex.myfamily.model.tasks.ExitMemberTask;
import net.dortenex.myfamily.model.tasks.GetUserTask;
import net.dortenex.myfamily.model.tasks.SyncTask;
import net.dortenex.myfamily.model.tasks.UpdateMessagesTask;
import net.dortenex.myfamily.model.utils.PushParameters;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.view.modal.InviteHelper3Fragment;
import net.dortenex.myfamily.view.modal.InviteFragment;

public class Model {

    private static final String TAG = "Model";

    /**
     * Created on the first getInstance call and then reused, together with the Retrofit client
     * that the constructor builds.
     */
    static private Model instance = null;

    /**
     * One-shot flag read by GetFamilyUsers. GetFamilyUsersWithoutMaster sets it, and it is cleared
     * after the master is skipped or when the listing ends, so later plain calls include the
     * master again.
     */
    private boolean withoutMaster = false;

    public Boolean tryPremium = false;

    // the server's address when the system property myfamily.api_url is not set
    private static final String API_URL = "https://203.0.113.10";

    /**
     * The device's own user. It stays null until LoadMaster finds a stored row or CreateNewUser
     * builds one.
     */
    public Master master;

    /**
     * Shared Retrofit instance: JSON goes through the Gson converter, and HTTP goes through the
     * long-timeout OkHttp client from getClient.
     */
    public Retrofit apiClient;

    /**
     * Optional UI callback. Every notifying method checks it for null first, so leaving it unset
     * only skips the redraw.
     */
    public OnUpdateViewListener listenerUpdateView;

    public static Model getInstance( )
    {
        if(instance == null)
            instance = new Model();
        return instance;
    }

    private Model() {
        Logger.msg(TAG, "InitModel");

        /**
         * Подключение к Retrofit
         */
        InitApiClient();
    }

    /**
     * Reads the stored master. It returns false and leaves master null when no row exists, so the
     * caller can call CreateNewUser instead. When the master exists but has not finished its first
     * sync, it starts server-side creation. That start only happens while online, and a later
     * LoadMaster call tries again as long as the flag is still unset. The method returns true
     * either way.
     */
    public boolean LoadMaster(Context context){
         master =  SQLite.getInstance(context).MasterSelect();
         if(master == null){
             Logger.msg(TAG, "Пользователя нет в базе");
             return false;
         }
         if( !master.is_first_sync() ){

             CreateUserTask(context);
         }

         return true;
    }

    /**
     * Replaces the master's family list with the stored families. It returns true only when at
     * least one family was loaded.
     */
    public boolean LoadFamilies(Context context){
        master.setFamilies( SQLite.getInstance(context).FamiliesSelect() );

        if(master.getFamilies().size() > 0)
        {
            return true;
        }

        return false;
    }

    public void LoadUsers(Context context){
        master.setUsers( SQLite.getInstance(context).SelectUsers() );
    }

    /**
     * Replaces master with a new Master built from the context, even if the insert then fails. A
     * returned row ID of -1 is treated as failure.
     */
    public boolean CreateNewUser(Context context){
        master = new Master(context);

        long id = SQLite.getInstance(context).MasterInsert(master);

        return id != -1;
    }

    /**
     * Does nothing when offline. No retry is queued here.
     */
    public void CreateUserTask(Context context){
        if( IsOnline(context) ) {
            CreateUserTask createUserTask =  new CreateUserTask(context);
            createUserTask.execute();
        }
    }


    /**
     * Обработка ошибок и вывод в лог
     */
    public void ErrorEvent(String msg){
        // Logs only non-empty messages. A null msg makes equals throw, and that exception is
        // caught below, so nothing is logged for it.
        try {
            if(!msg.equals(""))
                Log.e(TAG, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVersionApp(Context context) {
        // Returns the installed versionName, or "" when the package lookup throws.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds an ID from ANDROID_ID, with a prefix that records which extra source was appended. On
     * SDK 21 or lower the result is "ADI-" + ANDROID_ID + the lowercased telephony device ID. On
     * newer systems it is "ADM-" + the lowercased MAC from Utils.getMacAddr when non-null, else
     * "ADP-" + the build ID, else "AD-" + ANDROID_ID alone.
     */
    public String GetUniqueId(Context context){
        String andoid_id = "";
        try {
            andoid_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // An empty ANDROID_ID gets a random "AR-" ID instead. If the value is null, equals
            // throws, which lands in the catch block below with the same kind of fallback.
            if(andoid_id.equals("")){
                andoid_id= "AR-"+System.currentTimeMillis()+ (new Random().nextLong());
            }
            else {
                if (Build.VERSION.SDK_INT <= 21) {

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = tm.getDeviceId();

                    andoid_id = "ADI-" + andoid_id + deviceId.toLowerCase();
                } else {
                    String adId = Utils.getMacAddr();
                    if (adId != null) {
                        andoid_id = "ADM-" + andoid_id + adId.toLowerCase();
                    } else {
                        adId = Utils.getBuildId();
                        if (adId != null) {
                            andoid_id = "ADP-" + andoid_id + adId;
                        }
                        else{
                            andoid_id = "AD-" + andoid_id;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The fallback mixes the current time with a random long, so it differs on every call.
            // Repeated calls on the same device therefore do not return the same value.
            andoid_id = "AR-"+System.currentTimeMillis()+ (new Random().nextLong());
            Log.d(TAG,"Не получилось получить уникальный ID ");
        }

        return andoid_id;
    }

    /**
     * Returns only the language part of the default locale, for example "en" for en_US.
     */
    public String GetLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * True only when an active network exists and reports itself connected. Having no active
     * network at all gives false.
     */
    public boolean IsOnline(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Подключение к Retrfit - сервера
     */
    private void InitApiClient(){

        // The base URL comes from the system property myfamily.api_url when set, otherwise
        // API_URL. Retrofit's builder throws if that string is not a valid HTTP URL.
        apiClient =  new Retrofit.Builder()
                .baseUrl( System.getProperty("myfamily.api_url", API_URL) )
                .addConverterFactory( GsonConverterFactory.create() )
                .client( getClient() )
                .build();
    }

    private OkHttpClient getClient() {

        // Both the connect and read timeouts are four minutes, so a stalled request can hold its
        // task for up to that long in each phase.
        return new OkHttpClient.Builder()
                .connectTimeout( 4, TimeUnit.MINUTES )
                .readTimeout(  4, TimeUnit.MINUTES )
                .build();
    }


    /**
     * Обновление пользователя в БД
     */
    public void UpdateMasterData(Context context){
        // Writes the current master through the singleton, which is the same object as this.
        SQLite.getInstance(context).MasterUpdate( getInstance().master );
    }

    /**
     * После вызова обновления пользователей и профиля, обновляет данные семьи
     */
    public void UpdateFamiliesData(Context context, List<RFamily> familyData){
        // Reconciles local families with the server list in two passes. For example, local {1, 2}
        // and server {2, 3} give: 1 deleted from memory and the DB, 2 updated, 3 inserted with its
        // members. An empty familyData deletes every local family. An exception stops the work
        // partway, and it is only logged through ErrorEvent.
        try {

            //Удаляем локально (и в БД) семьи, которых нет на сервере
            Iterator<Family> iterator = master.getFamilies().iterator();
            // Deleting through Iterator.remove lets the list shrink during the loop. A remove call
            // on the list inside a for-each would throw ConcurrentModificationException.
            while (iterator.hasNext()) {
                Family family = iterator.next();
                boolean find = false;
                for (RFamily familyApi : familyData) {
                    if (familyApi.FamilyId == family.getFamilyID()) {
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    //Удаляем семью
                    iterator.remove();
                    SQLite.getInstance(context).FamilyDelete(family);
                }
            }

            // This pass runs after the deletions, so GetFamilyById only sees families that
            // survived them.
            for (RFamily familyApi : familyData) {
                Family family = GetFamilyById(familyApi.FamilyId);
                if (family != null) {
                    family.Update(context, familyApi);
                } else {
                    family = new Family(familyApi);
                    master.getFamilies().add(family);
                    //Добавляем семью в БД
                    SQLite.getInstance(context).FamiliesInsert(family);
                    SQLite.getInstance(context).FamilyInsertMembers(family);
                }
            }
        } catch (Exception e) {
            ErrorEvent("Ошибка обновления семей: " + e.getMessage());
        }

    }

    /**
     * Обновление пользователей после синхронизации
     */
    public void UpdateUsersData(Context context, List<RUser> userData){

        try {

            for(RUser user: userData){
                // Null entries and the master's own record are skipped. Because of that skip,
                // GetUserById never returns the master here, so the cast to User below holds.
                if(user == null || user.PublicID == master.getPublicId()){
                    continue;
                }
                User this_user = (User) this.GetUserById(user.PublicID);

                if(this_user != null){
                    this_user.Update(context, user);
                    //Обновить данные в БД
                    SQLite.getInstance(context).UserUpdate(this_user);
                }
                else {
                    //Добавить локально
                    this_user = new User(context, user);
                    master.getUsers().add(this_user);

                    //Добавить в БД
                    SQLite.getInstance(context).UserInsert(this_user);

                }
            }

        } catch (Exception e) {
            // Any exception ends processing for the remaining users and is logged only at debug
            // level.
            Log.d(TAG,"Ошибка обновления пользователей в Sync запросе");
        }

    }


    /**
     *
     ****         Получение данных
     *
     */

    //Получение семьи по ID
    public Family GetFamilyById(long familyID){

        // Linear scan by ID. It returns null when no family matches, and also when the scan throws
        // (for example while master is null).
        Family family = null;
        try {
            for (Family f : master.getFamilies()) {
                if(f != null && f.getFamilyID() == familyID){
                    family = f;
                    break;
                }
            }
        } catch (Exception e) {
            ErrorEvent("Ошибка поиска семьи по ID "+e.getMessage());
        }

        return family;
    }
    //Получение пользователя по ID
    public AbstractUser GetUserById(long publicID) {
        // The master's own ID returns master itself, because the master is not kept in the users
        // list. Other IDs are looked up by linear search, and null is returned when there is no
        // match.
        User user = null;
        try {
            if(publicID == master.getPublicId())
                return master;

            for (User u : master.getUsers()) {
                if(u != null && u.getPublicId() == publicID){
                    user = u;
                    break;
                }
            }
        } catch (Exception e) {
            ErrorEvent("Ошибка поиска по ID "+e.getMessage());
        }

        return user;
    }

    /**
     * Получение пользователей из семьи без мастера
     */
    public ArrayList<AbstractUser> GetFamilyUsersWithoutMaster(Family family, boolean withoutMaster){
        // Sets the one-shot flag and delegates; GetFamilyUsers clears it again.
        this.withoutMaster = withoutMaster;
        return GetFamilyUsers( family );
    }
    /**
     * Получение всех пользователей соответсвующих семье. Может исключат из списка текущего пользователя (мастера)
     */

    public ArrayList<AbstractUser> GetFamilyUsers(Family family){

        // Maps family members to locally known users in member order and drops members with no
        // local user. With the flag set, only the first member matching the master is skipped.
        ArrayList<AbstractUser> abstractUsers = new ArrayList<>();

        for(FamilyMember m: family.getMembers()){
            if( master.getPublicId() == m.getPublicId() && withoutMaster){
                //Пропустить мастера
                withoutMaster = false;
                continue;
            }

            AbstractUser user = Model.getInstance().GetUserById( m.getPublicId() );
            if(user != null){
                abstractUsers.add( user );
            }
        }
        // Clears the flag even when the master was not a member, so it cannot leak into the next
        // call.
        withoutMaster = false;

        return abstractUsers;
    }

    /**
     *
     *
     **** Добавление новых данных
     *
     */

    /**
     * Создание семейства
     */
    public Family CreateNewFamily(Context context, long familyID, String name, int icon) {
        // The master is added as the first member (AddMember also stores the members) before the
        // family is added to the list and its own row is inserted.
        Family family = new Family( familyID, name, icon );

        //Добавление пользователя локально текущего
        AddMember(context, family, master.getPublicId());

        master.getFamilies().add( family );

        //Добавлюсь в БД
        SQLite.getInstance(context).FamiliesInsert( family );

        return family;
    }

    /**
     * Добавление нового участника в семейство локально
     * Если такого участника нет тогда его не добавить.
     */
    public void AddMember(Context context, Family family, long publicID){
        // Only IDs known locally (the master or someone in the users list) are added; unknown IDs
        // are ignored silently. There is no duplicate check, so the same ID added twice appears
        // twice. The whole family's member set is written through FamilyInsertMembers.
        AbstractUser user = GetUserById(publicID);
        if(user != null) {
            family.getMembers().add(new FamilyMember(publicID));
            SQLite.getInstance(context).FamilyInsertMembers(family);
        }
    }

    public void CheckBatteryLevel(Context context){

        try {
            // With a null receiver, registerReceiver returns the last sticky battery intent
            // without registering anything.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;

            // Converts to a percentage. For example, level 45 with scale 50 gives 90.0, which is
            // stored truncated as 90.
            float battery = (float) level / (float) scale * 100.0f;
            Logger.msg(TAG,"Уровень батареи " + (int) battery);

            getInstance().master.setBattary( (int) battery );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * DELETE
     *
     */

    /**
     * Удаляю семью
     */
    public void DeleteFamily(Context context, Family family){

        // The server delete runs in the background. The family is removed locally and from the DB
        // right away, without waiting for the task's result.
        new DeleteFamilyTask(family).execute();

        master.getFamilies().remove( family );
        SQLite.getInstance(context).FamilyDelete( family );
    }

    /**
     * Удаление пользователя из семьи
     */
    public void ExitMember(Context context, Family family, long userID){

        // Only when the master is the one leaving is the family dropped locally and from the DB.
        // In every case the server exit task runs.
        if(userID == master.getPublicId() ){
             //Если я вышел
            master.getFamilies().remove( family );

            //Удаляю семью из БД
            SQLite.getInstance(context).FamilyDelete(family);
        }

        new ExitMemberTask( family, userID ).execute();
    }

    /**
     * Добавляем инвайт
     */
    public void AddInvite(InviteFragment iFragment, Family family, CreateNewInviteTask.ICallbackCreateNewInviteTask iCallbackCreateNewInviteTask){

        // A null family does nothing; the invite result is delivered through the given callback.
        // The overload below has the same body for the other fragment type.
        if(family != null) {
            try {
                new CreateNewInviteTask( family.getFamilyID(), iCallbackCreateNewInviteTask ).execute();


            } catch (Exception e) {
                SyncTask syncTask = new SyncTask(iFragment.getContext(), null);

                e.printStackTrace();
            }
        }
    }
    public void AddInvite(InviteHelper3Fragment iHelper3Fragment, Family family, CreateNewInviteTask.ICallbackCreateNewInviteTask iCallbackCreateNewInviteTask){

        if(family != null) {
            try {
                new CreateNewInviteTask( family.getFamilyID(), iCallbackCreateNewInviteTask ).execute();

            } catch (Exception e) {
                SyncTask syncTask = new SyncTask(iHelper3Fragment.getContext(), null);

                e.printStackTrace();
            }
        }

    }

    /**
     * Добавление нового места в локщию
     */
    public FamilyPlace AddNewPlace(Context context, Family family, String name, int distance, int icon, double lat, double lng) {

        //Логика добавления локально

        FamilyPlace familyPlace = new FamilyPlace(name, lat, lng, distance, icon);
        // Links the place to its family by ID before it is stored.
        familyPlace.setFamilyId( family.getFamilyID() );

        //Установка уведомлений по умолчанию
        for(FamilyMember m: family.getMembers()){
            // Every other locally known member is subscribed by default to both enter and exit
            // notifications. The master is excluded, which keeps the User casts below valid.
            if(m.getPublicId() == master.getPublicId() ){
                continue;
            }
            AbstractUser user = Model.getInstance().GetUserById( m.getPublicId() );
            if(user != null){
                familyPlace.getNotifyInUsers().add( (User) user);
                familyPlace.getNotifyOutUsers().add( (User) user );
            }
        }

        family.getPlaces().add( familyPlace );

        //Добавляю место в БД
        SQLite.getInstance(context).PlaceInsert( familyPlace );

        return familyPlace;
    }

    public void DeletePlace(Context context, Family family, FamilyPlace familyPlace){

        // Removes the place from memory and from the DB, then asks the UI to redraw.
        family.getPlaces().remove( familyPlace );

        //Удаление из БД
        SQLite.getInstance(context).PlaceDelete( familyPlace );
        if(listenerUpdateView != null)
            listenerUpdateView.onUpdateView();
    }

    /**
     * Removes the user from both lists and then re-adds according to the flags. For example, inp
     * true and outp false leaves the user only in the enter list. A null place changes nothing.
     * Membership tests rely on User equality.
     */
    public void EditPlaceListUsers(Context context, User user, FamilyPlace place, boolean inp, boolean outp){
        if(place != null) {
            Boolean inpPlace = place.getNotifyInUsers().contains(user);
            Boolean outpPlace = place.getNotifyOutUsers().contains(user);

            if (inpPlace) {
                place.getNotifyInUsers().remove(user);
            }
            if (outpPlace) {
                place.getNotifyOutUsers().remove(user);
            }

            if (inp) {
                place.getNotifyInUsers().add(user);
            }
            if (outp) {
                place.getNotifyOutUsers().add(user);
            }

            //Обновление уведомлений в БД
            SQLite.getInstance(context).PlaceUpdate(place);
        }
    }

    public void CheckPlaces(Context context) {

        // For each place of every family, runs the enter check and then the exit check.
        for(Family f: master.getFamilies()){
            for(FamilyPlace place: f.getPlaces()){
                place.IsInPlace(context, f);
                place.IsOutPlace(context, f);
            }
        }
    }

    /**
     * Handles a push about a new member. The message is saved as if sent by the master, the
     * family's count is increased, a sound plays, the view redraws, and a notification is posted
     * with the family name and an icon named "icon_" plus the family icon number. An unknown
     * familyID gives a null family, and the resulting exception is caught before anything changes.
     */
    public void PushNewUser(Context context, long familyID, String message, long pushMsgID) {

        try {
            Family family = GetFamilyById(familyID);

            //Увеличиваем счетчик уведомлений у семейства
            family.setCountMTE( family.getCountMTE() + 1 );

            //Добавляю сообщение как сообщение от Мастера

            //Добавление локально в список сообщений
            SaveMessagePush(context, family, message, master.getPublicId(), pushMsgID);

            Navigator.playChatSound(context);
            if (listenerUpdateView != null)
                listenerUpdateView.onUpdateView();

            PushParameters pushParameters = new PushParameters();
            pushParameters.setTitle(family.getName());
            pushParameters.setMessage(message);
            // getIdentifier returns 0 when no drawable has that name.
            pushParameters.setIcon(context.getResources().getIdentifier("drawable/icon_" + family.getIcon(), "drawable", context.getPackageName()));

            Navigator.sendPushNotification(context, pushParameters);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Событие об новом сообщение
     * WARNING! Только для PUSH
     */
    public void NewPushMessage(Context context, long familyID, String message, long pushMsgID, long userId){
        // Handles an incoming chat push for a family. An unknown familyID throws at the counter
        // update, and the catch block leaves everything unchanged.
        try {

            Family family = Model.getInstance().GetFamilyById(familyID);

            AbstractUser fromUser = Model.getInstance().GetUserById(userId);

            if (fromUser == null) {
                //Если юзера нет тогда получить что бы был ник и аватарка для оповещения
                GetUserTask getUserTask = new GetUserTask(context, userId);
                // get() blocks the calling thread until the user fetch finishes, so the lookup
                // below can find the sender's name and avatar.
                getUserTask.execute().get();
                fromUser = Model.getInstance().GetUserById(userId);
            }

            //Увеличиваем счетчик уведомлений у семейства
            family.setCountMTE(family.getCountMTE() + 1);
            //Добавление локально в список сообщений
            SaveMessagePush(context, family, message, userId, pushMsgID);

            if (listenerUpdateView != null)
                listenerUpdateView.onUpdateView();

            // In the background, a notification titled with the sender's name (or the default name
            // when empty) is posted, and only if the sender is known. In the foreground, only the
            // "myfamily_play_sound_base" broadcast is sent.
            if (!Utils.isAppOnForeground(context)) {

                if(fromUser != null) {

                    PushParameters pushParameters = new PushParameters();

                    String title = "";
                    if( !fromUser.getName().equals("") ){
                        title = fromUser.getName();
                    }
                    else
                    {
                        title = Utils.getDefaultName(context);
                    }

                    pushParameters.setTitle(title);
                    pushParameters.setMessage(message);
                    pushParameters.setIcon( context.getResources().getIdentifier("drawable/icon_"+family.getIcon(), "drawable", context.getPackageName()) );

                    Navigator.sendPushNotification(context, pushParameters);
                }

            } else {
                context.sendBroadcast(new Intent("myfamily_play_sound_base"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Сохранение сообщения при получении PUSH сообщения
     */
    public void SaveMessagePush(Context mContext, Family family, String message, long userId, long pushMsgID){

        try {
            //Добавляю в список сообщений текущей семьи
            FamilyMessage familyMessage;

            // Deduplicates by server ID: if any stored message already has this ID, the method
            // returns without saving.
            for(FamilyMessage m: family.getMessages()){
                if( m.getServer_id() == pushMsgID){
                    //Такое сообщение уже есть
                    return;
                }
            }

            // A push message ID of 0 is never saved.
            if(pushMsgID != 0) {
                familyMessage = new FamilyMessage(message, userId);

                familyMessage.setServer_id(pushMsgID);

                // Stores under the family's cache ID and keeps the returned row ID as the
                // message's local ID.
                long msgId = SQLite.getInstance(mContext).MessageInsert(family.getCacheID(), familyMessage);

                familyMessage.setFamilyMessageId(msgId);

                family.getMessages().add(familyMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the message by its local ID. Only messages that already have a server ID above 0 are
     * deleted on the server as well.
     */
    public void DeleteMessage(Context context, Family family, long msgID){
        try {
            for(FamilyMessage msg: family.getMessages()){

                if(msg.getFamilyMessageId() == msgID){

                    if(msg.getServer_id() > 0) {
                        new DeleteMessageTask(context, msg).execute();
                    }

                    family.getMessages().remove(msg);

                    //Удаляем из БД
                    SQLite.getInstance(context).MessageDelete(family, msg.getFamilyMessageId());

                    if( listenerUpdateView != null)
                        listenerUpdateView.onUpdateView();
                    // Leaving the loop right after the remove is required, since continuing a
                    // for-each over a list just changed would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void DeleteAllMessage(Context context, Family family){

        // Does not remove anything: each message is hidden by setting visible to 0, and its DB row
        // is updated.
        for(FamilyMessage msg: family.getMessages()) {
            msg.setVisible(0);
            SQLite.getInstance(context).MessageUpdate( family.getFamilyID(), msg );
        }
        if( listenerUpdateView != null)
            listenerUpdateView.onUpdateView();
    }

    public void DeleteOldMessage(Context context, Family family){

        try {

        // Runs only above 50 messages. It walks from the end and inserts each message at the
        // front, so the 50 newest are kept in their original order. For example, with 53 messages,
        // indexes 3 to 52 are kept. The DB is then pruned for the family.
        if(family.getMessages().size() > 50) {

            ArrayList<FamilyMessage> familyMessages = new ArrayList<>();
            for (int i = family.getMessages().size(); i > 0; i--) {

                familyMessages.add( 0, family.getMessages().get( i-1 ) );

                if(familyMessages.size() >= 50 )
                    break;
            }

            family.setMessages( familyMessages );


            SQLite.getInstance(context).DeleteOldMessage( family.getFamilyID() );

        }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void UpdateMessages(Context context, long familyID){
        // An unknown family ID does nothing.
        Family family = GetFamilyById(familyID);
        if(family != null){
            new UpdateMessagesTask( context, family).execute();
        }
    }

    public void AddNewMessage(final Context mContext, final Family family,final String message, long userId, long familyMsgId) {

        // Inserts into the DB first so the message gets its local ID, then appends it in memory.
        // Only a non-zero userId also creates the message on the server; userId 0 keeps it local.
        try {

            //Добавляю в список сообщений текущей семьи
            FamilyMessage familyMessage = new FamilyMessage(message, userId);

            //Добавление локально в список сообщений
            long msgId = SQLite.getInstance(mContext).MessageInsert(family.getFamilyID(), familyMessage);

            familyMessage.setFamilyMessageId( msgId );

            family.getMessages().add(familyMessage);

            if( userId != 0) {

                //Создание на стороне сервера
                CreateNewMessageTask createNewMessageTask = new CreateNewMessageTask(mContext, family.getFamilyID(), familyMessage);
                createNewMessageTask.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void ReleaseModel(Context context){
        // Closes the database helper; the singleton and its in-memory data remain.
        SQLite.getInstance(context).CloseSQLite();
    }

    /**
     * Callback the UI implements to redraw after local data changes.
     */
    static public interface OnUpdateViewListener{
        public void onUpdateView();
    }
}
