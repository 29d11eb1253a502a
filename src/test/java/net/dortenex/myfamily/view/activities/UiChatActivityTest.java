package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The family chat opened from the map menu: a sent message shows in the list, a long press
 * deletes it after confirmation; messages are ordered by the server's id.
 */
@RunWith(RobolectricTestRunner.class)
public class UiChatActivityTest extends UiTestBase {

    @Test
    public void sendsAMessageAndDeletesItOnConfirmation() throws Exception {
        twoDevicesInOneFamily("chat-a", "chat-b");
        Navigator.openChat(app, familyId);
        ChatActivity chat = follow(ChatActivity.class);

        ((EditText) chat.findViewById(R.id.message_text)).setText("Dinner at seven");
        chat.findViewById(R.id.send_message).performClick();
        drain();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messenger_recycler_view);
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("Dinner at seven", ((TextView) list.getChildAt(0).findViewById(R.id.messenger_msg_text)).getText().toString());
        assertEquals(1, family().getMessagesVisible().size());

        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drain();
        assertEquals(0, family().getMessagesVisible().size());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.no_message_div).getVisibility());
    }

    @Test
    public void sortsMessagesByServerIdWhateverTheirDates() throws Exception {
        switchDevice("sort");
        new CreateFamilyTask(app, "Home", 2, id -> familyId = id).execute();
        drain();
        Navigator.openChat(app, familyId);
        ChatActivity chat = follow(ChatActivity.class);

        FamilyMessage first = new FamilyMessage("first", 1), second = new FamilyMessage("second", 1);
        first.setServer_id(5);
        first.setDate(2000);
        second.setServer_id(6);
        second.setDate(1000);
        ArrayList<FamilyMessage> messages = new ArrayList<>(Arrays.asList(second, first));
        chat.sortMessages(messages);
        assertEquals(Arrays.asList(first, second), messages);
    }
}
