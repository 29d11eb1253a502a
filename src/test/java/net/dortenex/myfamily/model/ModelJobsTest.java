package net.dortenex.myfamily.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.entity.family.FamilyMember;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.network.Response.RInvite;
import net.dortenex.myfamily.model.tasks.CreateUserTask;
import net.dortenex.myfamily.model.tasks.InviteFamilyTask;
import net.dortenex.myfamily.model.tasks.LoadTrackingTask;
import net.dortenex.myfamily.model.tasks.SyncLocationTask;
import net.dortenex.myfamily.model.tasks.SyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The model's jobs from the app's own code against the backend stand-in, with two devices.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest extends ModelTestBase {

    @Test
    public void freshInstallCreatesItsUser() throws Exception {
        switchDevice("fresh");
        Master master = Model.getInstance().master;
        assertTrue(master.is_first_sync());
        assertEquals(master.getPublicId(), SQLite.getInstance(app).MasterSelect().getPublicId());
        long publicId = master.getPublicId();

        // the server knows the device by its UID: registering again gives the same user
        new CreateUserTask(app).execute();
        drain();
        assertEquals(publicId, Model.getInstance().master.getPublicId());
        switchDevice("other");
        assertTrue(Model.getInstance().master.getPublicId() != publicId);
    }

    @Test
    public void secondDeviceJoinsByTheFirstOnesCode() throws Exception {
        twoDevicesInOneFamily("join-a", "join-b");

        assertEquals("Home", family().getName());
        assertEquals(aId, family().getAuthorId());
        List<Long> members = new ArrayList<>();
        for (FamilyMember member : family().getMembers())
            members.add(member.getPublicId());
        assertEquals(Arrays.asList(aId, bId), members);
        assertTrue(Model.getInstance().GetUserById(aId) instanceof User);

        RInvite[] again = {null, null};
        new InviteFamilyTask(result -> again[0] = result).execute(inviteCode);
        new InviteFamilyTask(result -> again[1] = result).execute(0);
        drain();
        assertEquals(2, again[0].ErrorCode);
        assertEquals(1, again[1].ErrorCode);
    }

    @Test
    public void messageSentByOneIsReadByTheOther() throws Exception {
        twoDevicesInOneFamily("msg-a", "msg-b");
        Model.getInstance().AddNewMessage(app, family(), "Dinner at seven", bId, 0);
        drain();

        switchDevice("msg-a");
        Model.getInstance().UpdateMessages(app, familyId);
        drain();
        List<FamilyMessage> messages = family().getMessages();
        FamilyMessage read = messages.get(messages.size() - 1);
        assertEquals("Dinner at seven", read.getText());
        assertEquals(bId, read.getAuthorId());
        List<FamilyMessage> stored = SQLite.getInstance(app).MessagesSelect(familyId);
        assertEquals(read.getServer_id(), stored.get(stored.size() - 1).getServer_id());
    }

    @Test
    public void positionSyncedByOneShowsAsTheOthersMemberPosition() throws Exception {
        twoDevicesInOneFamily("pos-a", "pos-b");
        Model.getInstance().master.setPosition(new Position(55.7512, 37.6184, 12));
        new SyncLocationTask(app, family()).execute();
        drain();

        switchDevice("pos-a");
        new SyncLocationTask(app, family()).execute();
        drain();
        Position seen = Model.getInstance().GetUserById(bId).getPosition();
        assertEquals(55.7512, seen.Lat, 1e-9);
        assertEquals(37.6184, seen.Lng, 1e-9);
        assertEquals(12, seen.Accuracy, 1e-6);
        for (User user : SQLite.getInstance(app).SelectUsers()) {
            if (user.getPublicId() == bId)
                assertEquals(55.7512, user.getPosition().Lat, 1e-9);
        }
    }

    @Test
    public void historyComesBackForADay() throws Exception {
        twoDevicesInOneFamily("hist-a", "hist-b");
        Calendar day = Calendar.getInstance();
        // yesterday 23:00, today 9:00, today 8:00
        for (int[] at : new int[][]{{-1, 23}, {0, 9}, {0, 8}}) {
            Calendar time = (Calendar) day.clone();
            time.add(Calendar.DATE, at[0]);
            time.set(Calendar.HOUR_OF_DAY, at[1]);
            time.set(Calendar.MINUTE, 0);
            Position position = new Position(50 + at[1], 30, 5);
            position.Date = time.getTimeInMillis();
            Model.getInstance().master.setPosition(position);
            new SyncLocationTask(app, family()).execute();
            drain();
        }

        switchDevice("hist-a");
        new SyncTask(app, null).execute();
        drain();
        List<Position> track = new ArrayList<>();
        new LoadTrackingTask(app, day, Model.getInstance().GetUserById(bId), (points, user) -> track.addAll(points)).execute();
        drain();
        assertEquals(2, track.size());
        assertEquals(58, track.get(0).Lat, 1e-9);
        assertEquals(59, track.get(1).Lat, 1e-9);
    }
}
