package net.dortenex.myfamily.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyMember;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.network.Response.RFamily;
import net.dortenex.myfamily.model.network.Response.RMember;
import net.dortenex.myfamily.model.network.Response.RUser;
import net.dortenex.myfamily.model.network.Response.RUserPosition;
import net.dortenex.myfamily.model.tasks.CheckSubsTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on, and the slips of the first commit that gave wrong results.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelSlipsTest extends ModelTestBase {

    private static List<Long> familyIds(List<Family> families) {
        List<Long> ids = new ArrayList<>();
        for (Family family : families)
            ids.add(family.getFamilyID());
        return ids;
    }

    private static List<String> texts(List<FamilyMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (FamilyMessage message : messages)
            texts.add(message.getText());
        return texts;
    }

    private Family storedFamily(long id) {
        for (Family family : SQLite.getInstance(app).FamiliesSelect()) {
            if (family.getFamilyID() == id)
                return family;
        }
        return null;
    }

    /** A family of the master and one more user, Kid, standing at the given point. */
    private User familyWithKid(long familyId, double lat, double lng) {
        Model model = Model.getInstance();
        model.CreateNewFamily(app, familyId, "Home", 1);
        User kid = new User(9000 + familyId, "Kid");
        kid.setPosition(new Position(lat, lng, 5));
        model.master.getUsers().add(kid);
        SQLite.getInstance(app).UserInsert(kid);
        model.GetFamilyById(familyId).getMembers().add(new FamilyMember(kid.getPublicId()));
        SQLite.getInstance(app).FamilyInsertMembers(model.GetFamilyById(familyId));
        return kid;
    }

    @Test
    public void familiesFollowTheServersList() {
        Model model = Model.getInstance();
        model.CreateNewFamily(app, 601, "A", 1);
        model.CreateNewFamily(app, 602, "B", 1);
        List<RFamily> server = new ArrayList<>();
        for (long id : new long[]{601, 603}) {
            RFamily family = new RFamily();
            family.FamilyId = id;
            family.Name = "F" + id;
            family.Members.add(new RMember());
            server.add(family);
        }

        // as many families as before, one of them another
        model.UpdateFamiliesData(app, server);
        assertEquals(Arrays.asList(601L, 603L), familyIds(model.master.getFamilies()));
        assertEquals(Arrays.asList(601L, 603L), familyIds(SQLite.getInstance(app).FamiliesSelect()));
        // a family first received by sync keeps its members after a restart
        assertEquals(1, storedFamily(603).getMembers().size());

        model.UpdateFamiliesData(app, new ArrayList<RFamily>());
        assertTrue(model.master.getFamilies().isEmpty());
        assertTrue(SQLite.getInstance(app).FamiliesSelect().isEmpty());
    }

    @Test
    public void userListHoldingTheMasterStoresTheOthers() {
        Model model = Model.getInstance();
        List<RUser> server = new ArrayList<>();
        for (long id : new long[]{model.master.getPublicId(), 7001}) {
            RUser user = new RUser();
            user.PublicID = id;
            user.Name = "U" + id;
            user.Position = new RUserPosition();
            server.add(user);
        }
        model.UpdateUsersData(app, server);
        assertEquals("U7001", model.GetUserById(7001).getName());
        assertEquals(1, SQLite.getInstance(app).SelectUsers().size());
    }

    @Test
    public void authorExcludingAMemberKeepsTheFamilyAndItsPlaces() {
        User kid = familyWithKid(503, 55.7, 37.5);
        Family family = Model.getInstance().GetFamilyById(503);
        Model.getInstance().AddNewPlace(app, family, "School", 200, 3, 55.75, 37.6);

        Model.getInstance().ExitMember(app, family, kid.getPublicId());
        drain();
        assertEquals(1, storedFamily(503).getPlaces().size());
        assertNotNull(Model.getInstance().GetFamilyById(503));
    }

    @Test
    public void firstMessageFromANewUserIsNotified() throws Exception {
        twoDevicesInOneFamily("push-a", "push-b");
        switchDevice("push-a");
        assertNull(Model.getInstance().GetUserById(bId));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());

        Model.getInstance().NewPushMessage(app, familyId, "On my way", 5, bId);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++)
            Thread.sleep(10);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("On my way", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void deletingAMessageDeletesThatOneOnly() {
        Model model = Model.getInstance();
        Family family = model.CreateNewFamily(app, 701, "Home", 1);
        for (String text : new String[]{"one", "two", "three", "four"})
            model.AddNewMessage(app, family, text, 0, 0);
        // "one" has the server id that is the local id of "two"; "three" and "four" are unsent
        FamilyMessage one = family.getMessages().get(0);
        one.setServer_id(family.getMessages().get(1).getFamilyMessageId());
        SQLite.getInstance(app).MessageUpdate(701, one);

        model.DeleteMessage(app, family, family.getMessages().get(1).getFamilyMessageId());
        model.DeleteMessage(app, family, family.getMessages().get(1).getFamilyMessageId());
        assertEquals(Arrays.asList("one", "four"), texts(family.getMessages()));
        assertEquals(Arrays.asList("one", "four"), texts(SQLite.getInstance(app).MessagesSelect(701)));
    }

    @Test
    public void lineAnotherMemberDeletedStaysDeleted() throws Exception {
        twoDevicesInOneFamily("delete-a", "delete-b");
        Model.getInstance().AddNewMessage(app, family(), "Picking up Masha at 17:30", bId, 0);
        Model.getInstance().AddNewMessage(app, family(), "Bread and milk, please", bId, 0);
        drain();
        switchDevice("delete-a");
        Model.getInstance().UpdateMessages(app, familyId);
        drain();
        List<FamilyMessage> messages = family().getMessages();
        Model.getInstance().DeleteMessage(app, family(), messages.get(messages.size() - 1).getFamilyMessageId());
        drain();

        Model.getInstance().UpdateMessages(app, familyId);
        drain();
        assertFalse(texts(family().getMessages()).contains("Bread and milk, please"));
        assertTrue(texts(family().getMessages()).contains("Picking up Masha at 17:30"));
    }

    @Test
    public void oldMessagesAreTrimmedToTheNewestFifty() {
        Model model = Model.getInstance();
        Family family = model.CreateNewFamily(app, 801, "Home", 1);
        for (int i = 0; i < 55; i++)
            model.AddNewMessage(app, family, "m" + i, 0, 0);

        model.DeleteOldMessage(app, family);
        for (List<FamilyMessage> messages : Arrays.asList(family.getMessages(), SQLite.getInstance(app).MessagesSelect(801))) {
            assertEquals(50, messages.size());
            assertEquals("m5", messages.get(0).getText());
            assertEquals("m54", messages.get(49).getText());
        }
    }

    @Test
    public void photoCleanupKeepsTheUsersTenNewest() {
        SQLite db = SQLite.getInstance(app);
        long kid = familyWithKid(802, 55.75, 37.62).getPublicId();
        List<String> newest = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            db.InsertPhotoFromCamera(kid, "p" + i);
            if (i >= 2)
                newest.add("p" + i);
        }
        db.InsertPhotoFromCamera(kid + 1, "other");

        db.DeletePhotoFromCamera(kid);
        List<String> photos = null;
        for (User user : db.SelectUsers()) {
            if (user.getPublicId() == kid)
                photos = user.listPhotoFromCamera;
        }
        assertEquals(newest, photos);
    }

    @Test
    public void eachPlaceIsEditedAndDeletedOnItsOwn() {
        User kid = familyWithKid(502, 55.7, 37.5);
        Family family = Model.getInstance().GetFamilyById(502);
        FamilyPlace school = Model.getInstance().AddNewPlace(app, family, "School", 200, 3, 55.75, 37.6);
        Model.getInstance().AddNewPlace(app, family, "Park", 500, 4, 55.71, 37.55);

        Model.getInstance().EditPlaceListUsers(app, kid, school, false, false);
        List<FamilyPlace> stored = storedFamily(502).getPlaces();
        assertEquals("", stored.get(0).getNotifyInUsersToString());
        assertEquals(String.valueOf(kid.getPublicId()), stored.get(1).getNotifyInUsersToString());

        Model.getInstance().DeletePlace(app, family, school);
        stored = storedFamily(502).getPlaces();
        assertEquals(1, stored.size());
        assertEquals("Park", stored.get(0).getName());
    }

    @Test
    public void memberComingToAndLeavingAPlaceIsAnnouncedOnce() {
        User kid = familyWithKid(504, 55.70, 37.50);
        Family family = Model.getInstance().GetFamilyById(504);
        Model.getInstance().AddNewPlace(app, family, "School", 200, 3, 55.75, 37.60);

        Model.getInstance().CheckPlaces(app);   // first sight: outside, nothing to say
        kid.setPosition(new Position(55.7505, 37.6005, 5));
        Model.getInstance().CheckPlaces(app);
        Model.getInstance().CheckPlaces(app);
        assertEquals(1, family.getMessages().size());
        assertTrue(family.getMessages().get(0).getText().endsWith(" School"));

        kid.setPosition(new Position(55.70, 37.50, 5));
        Model.getInstance().CheckPlaces(app);
        assertEquals(2, family.getMessages().size());
        // the state survives a restart
        assertEquals(kid.getPublicId() + ":0", storedFamily(504).getPlaces().get(0).getCurrentStateUserToString());
    }

    @Test
    public void joinLineDoesNotHideTheNextMessage() throws Exception {
        twoDevicesInOneFamily("join-line-a", "join-line-b");
        Model.getInstance().AddNewMessage(app, family(), "one", bId, 0);
        drain();
        switchDevice("join-line-a");
        Model.getInstance().UpdateMessages(app, familyId);
        drain();
        Navigator.notifyUserJoined(app, familyId);   // as a "member" push does
        drain();

        switchDevice("join-line-b");
        Model.getInstance().AddNewMessage(app, family(), "two", bId, 0);
        drain();
        switchDevice("join-line-a");
        Model.getInstance().UpdateMessages(app, familyId);
        drain();
        List<String> texts = texts(family().getMessages());
        assertEquals("two", texts.get(texts.size() - 1));
        assertEquals(3, texts.size());
    }

    @Test
    public void purchaseCheckKeepsTheServersVerdict() {
        Model.getInstance().master.setIs_premium(true);   // as the purchase screen does
        Model.getInstance().UpdateMasterData(app);

        new CheckSubsTask("{\"productId\":\"premium_1_rus\"}", "signature").execute();
        drain();
        assertFalse(Model.getInstance().master.is_premium());
        assertFalse(SQLite.getInstance(app).MasterSelect().is_premium());
    }
}
