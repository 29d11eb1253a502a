package net.dortenex.myfamily.view.other.markers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserGrouperTest {

    private static User at(long id, double lat) {
        User user = new User(id, "User " + id);
        user.setPosition(new Position(lat, 37.61, 10));
        return user;
    }

    @Test
    public void aChainOfThreeNearbyUsersPlacesEachUserOnce() {
        // first near second, second near third, first and third apart
        User first = at(1, 55.750), second = at(2, 55.751), third = at(3, 55.752);
        for (List<AbstractUser> order : Arrays.<List<AbstractUser>>asList(
                Arrays.<AbstractUser>asList(first, second, third), Arrays.<AbstractUser>asList(first, third, second))) {
            List<AbstractUser> placed = new ArrayList<>();
            for (Object item : UserGrouper.groupNearbyUsers(order)) {
                if (item instanceof UserCluster)
                    placed.addAll(((UserCluster) item).getUsers());
                else
                    placed.add((AbstractUser) item);
            }
            assertEquals(order + " placed as " + placed, 3, placed.size());
            assertTrue(placed.containsAll(order));
        }
    }
}
