/*
 * Shows one family's chat and lets the user send and delete messages. onCreate reads the familyId
 * extra, looks the family up in the Model singleton and fills a RecyclerView through the inner
 * MessageAdapter. Sending, resuming and the model all lead to onUpdateView, which switches between
 * the empty-state div and the list, replaces the adapter contents and scrolls to the end. The
 * activity and its adapter share the family field: rows are drawn from it and deletions are made
 * against it. onResume sets the family's countMTE to 0 and asks the model to update this family's
 * messages; onPause zeroes the count again.
 */
package net.dortenex.myfamily.view.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.BackgroundUtils;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.utils.UniversalRecyclerAdapter;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeManager;

/**
 * Holds one Family for the whole life of the screen, and every handler below reads it from here,
 * including the adapter's delete dialog.
 */
public class ChatActivity extends BaseActivity
{
    /**
     * Set only in onCreate; when the lookup returns null the activity finishes, and the view
     * binding and listener setup below are skipped.
     */
    Family family;                        // the family showed in this chat
    /**
     * Its contents are swapped as a whole by replaceMessages rather than updated item by item.
     */
    MessageAdapter adapter;               // the messageAdapter for chat

    // linked UI elements
    RelativeLayout noMessageDiv;          // the div shown when there are no messages
    TextView familyText;                  // family messenger text
    TextView familyTitle;                 // title of chat
    RelativeLayout borderTitle;           // upper part of the chat
    RelativeLayout borderCenter;          // central part of the chat
    RelativeLayout sendButton;            // button send message
    RecyclerView recyclerView;            // chat messages visualizer
    LinearLayout composerContainer;       // container for message edit text and send button
    LinearLayout messengerDiv;            // div containing edit text and border
    EditText messageText;                 // text edit element
    RelativeLayout messageDiv;            // div of everything of the message input

    /**
     * Order matters here: the family must be resolved before the adapter is built, and every view
     * must be bound before the try block and the send listener use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupNavigationView();
        // A missing extra yields 0, which is passed to GetFamilyById like any other id; only a
        // null result ends the screen.
        long family_id = getIntent().getLongExtra("familyId", 0);
        family = Model.getInstance().GetFamilyById(family_id);
        if (family == null)
        {
            finish();
            return;
        }

        // set resized keyboard mode
        ChatActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // UI elements
        messageDiv = (RelativeLayout) findViewById(R.id.message_div);
        composerContainer = (LinearLayout) findViewById(R.id.message_composer_container);
        messengerDiv = (LinearLayout) findViewById(R.id.messenger_linear_div);
        messageText = (EditText) findViewById(R.id.message_text);
        sendButton = (RelativeLayout) findViewById(R.id.send_message);
        noMessageDiv = (RelativeLayout) findViewById(R.id.no_message_div);
        familyTitle = (TextView) findViewById(R.id.family_messenger_title);
        borderTitle = (RelativeLayout) findViewById(R.id.border_title);
        borderCenter = (RelativeLayout) findViewById(R.id.border_center);
        familyText = (TextView) findViewById(R.id.family_messenger_text);
        recyclerView = (RecyclerView) findViewById(R.id.messenger_recycler_view);

        try
        {
            // Old messages are pruned in the model before the first list is built, so the adapter
            // starts with what remains of getMessagesVisible.
            Model.getInstance().DeleteOldMessage(ChatActivity.this, family);
            // With setStackFromEnd the list fills from the bottom, so a short chat sits next to
            // the composer and new rows appear at the end.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            ((LinearLayoutManager) layoutManager).setStackFromEnd(true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new MessageAdapter();
            // SetFamily is called before replaceMessages, so the adapter's family is set before
            // any row binds.
            adapter.SetFamily(family);
            adapter.replaceMessages(family.getMessagesVisible());
            recyclerView.setAdapter(adapter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // send message button
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Because the text is trimmed first, input made only of spaces counts as empty and
                // sends nothing; the box keeps its text in that case and in the offline case.
                String message = messageText.getText().toString().trim();
                if (message.equals(""))
                {
                    return;
                }
                // activity is the field inherited from BaseActivity; when offline, a dialog is
                // shown and nothing is sent.
                boolean isOnline = Model.getInstance().IsOnline(activity);
                if (!isOnline)
                {
                    Navigator.showDialog(activity, getString(R.string.family_messanger_no_internet),
                            getString(R.string.ok), null, null);
                    return;
                }
                // fade the send button out and restore it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // The fade runs only from Jelly Bean on, because withEndAction needs that API
                    // level; the end action sets alpha back to 1 after 100 ms, and older devices
                    // skip the effect but still send.
                    sendButton.animate().setDuration(100).alpha(0.0f).withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendButton.setAlpha(1.0f);
                        }
                    });
                }
                // do send the message
                Model.getInstance().AddNewMessage(
                        activity,
                        family,
                        message,
                        Model.getInstance().master.getPublicId(),
                        System.currentTimeMillis()
                );
                // update a view
                ChatActivity.this.onUpdateView();
                // reset the message text
                messageText.setText("");
            }
        });
        SetupUIKeyboard(recyclerView);
    }

    /**
     * The toolbar and theme colors are set on every start rather than once in onCreate, so the
     * colors follow ThemeManager.currentTheme as it is at each start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.msg("ChatActivity", "onStart");
        // setup toolbar
        setupToolbar();
        applyThemeColors();
    }

    /**
     * Refreshes the list first, then zeroes the count and asks the model to update messages for
     * this family id; any exception is only printed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.msg("ChatActivity", "onResume");
        try
        {
            ChatActivity.this.onUpdateView();
            if (family != null)
            {
                family.setCountMTE(0);
            }
            Model.getInstance().UpdateMessages(activity, family.getFamilyID());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Because setCountMTE(0) runs on both resume and pause, the value is 0 both when the chat is
     * entered and when it is left.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            if (family != null)
            {
                family.setCountMTE(0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.msg("ChatActivity", "onStop " + "ОЧИСТКА ПАМЯТИ");
    }

    /**
     * May be called from any thread: the work is posted with runOnUiThread, so views are touched
     * only on the main thread.
     */
    @Override
    public void onUpdateView()
    {
        super.onUpdateView();
        try
        {
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // After each run, exactly one of noMessageDiv and recyclerView is visible.
                        if (family.getMessagesVisible().size() == 0)
                        {
                            noMessageDiv.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        else
                        {
                            recyclerView.setVisibility(View.VISIBLE);
                            noMessageDiv.setVisibility(View.GONE);
                            // getMessagesVisible builds a new list each time, so this sort leaves
                            // the shown order as stored, the order the messages arrived in.
                            sortMessages(family.getMessagesVisible());
                            adapter.replaceMessages(family.getMessagesVisible());
                            // Scrolls to the last index, size minus one; with 5 messages, for
                            // example, it goes to position 4, the bottom row.
                            recyclerView.scrollToPosition(family.getMessagesVisible().size() - 1);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        Logger.msg("ChatActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Replaces BaseActivity's toolbar setup instead of calling super: it binds R.id.toolbar into
     * the inherited toolbar field before configuring the action bar.
     */
    @Override
    public void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(this.getString(R.string.action_chat));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        // Stores the inflated menu in the inherited menu field.
        this.menu = menu;
        return true;
    }

    /**
     * Each handled id returns true so the event stops here; any other id falls through to
     * BaseActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.action_clear_chat)
        {
            Model.getInstance().DeleteAllMessage(activity, family);
            return true;
        }
        else if (id == R.id.action_help)
        {
            Navigator.openHelp(activity);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Paints the composer and both border bars with the theme's primary color and gives the input
     * box a new opaque white shape with an 8 px radius on each call; if anything throws, it is
     * printed and the remaining steps are skipped.
     */
    @Override
    public void applyThemeColors()
    {
        super.applyThemeColors();
        try
        {
            composerContainer.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            borderTitle.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            borderCenter.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xffffffff);
            shape.setCornerRadius(8.0f);
            BackgroundUtils.setBackground(messengerDiv, shape);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts the passed list in place with Collections.sort and returns nothing. For example,
     * server ids 7 and 3 put 3 first; two messages that both have server id 5 and dates 200 and
     * 100 put date 100 first.
     */
    public void sortMessages(ArrayList<FamilyMessage> messages)
    {
        // order the messages by server id and date
        Collections.sort(messages, new Comparator()
        {
            @Override
            public int compare(Object message1, Object message2)
            {
                return compareMessages((FamilyMessage) message1, (FamilyMessage) message2);
            }

            // Orders by server id; only equal server ids are ordered by date, and equal messages
            // give 0. An exception while reading the fields counts as a being greater.
            public int compareMessages(FamilyMessage a, FamilyMessage b)
            {
                try
                {
                    if (a.getServer_id() != b.getServer_id())
                    {
                        return a.getServer_id() > b.getServer_id() ? 1 : -1;
                    }
                    if (a.getDate() != b.getDate())
                    {
                        return a.getDate() > b.getDate() ? 1 : -1;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * message adapter extension
     */
    private class MessageAdapter extends UniversalRecyclerAdapter
    {
        Family family; // the family which messages are visualized

        /**
         * Each item is cast to FamilyMessage, so the adapter must be filled only with message
         * lists through replaceMessages.
         */
        @Override
        public void onBindView(RVHolder holder, int pos, int viewType, Object item)
        {
            FamilyMessage message = (FamilyMessage) item;
            bindMessage(holder, pos, viewType, message);
        }

        /**
         * Rows are recycled, so both branches set the visibility of both date views, the name
         * visibility, the gravity, the colors and the text, overwriting whatever the previous
         * message left behind.
         */
        public void bindMessage(RVHolder holder, int pos, int viewType, final FamilyMessage message)
        {
            final LinearLayout bubble = (LinearLayout) holder.itemView.findViewById(R.id.bubble);
            final TextView text = (TextView) holder.itemView.findViewById(R.id.messenger_msg_text);
            final TextView date = (TextView) holder.itemView.findViewById(R.id.messenger_msg_date);
            final TextView dateright = (TextView) holder.itemView.findViewById(R.id.messenger_msg_date_right);
            final RelativeLayout triangle = (RelativeLayout) holder.itemView.findViewById(R.id.triangle);
            final TextView msgName = (TextView) holder.itemView.findViewById(R.id.messenger_msg_name);

            // Own messages are those whose author id equals the master user's public id. They go
            // right in light gray with dark text, with the date in the left view. Other messages
            // go left in the theme color with white text, the sender name and the date in the
            // right view.
            Boolean isOwn = message.getAuthorId() == Model.getInstance().master.getPublicId();
            // if the sender is the user, the right triangle is painted, otherwise the left one
            if (isOwn)
            {
                triangle.setBackgroundResource(R.drawable.triangle_right);
                // The triangle background is a layer list holding a rotated shape, and this chain
                // of casts reaches that GradientDrawable to recolor it, so the drawable resource
                // must keep this structure or the casts fail.
                LayerDrawable drawable = (LayerDrawable) triangle.getBackground().getCurrent();
                RotateDrawable rotateDrawable = (RotateDrawable) drawable.findDrawableByLayerId(R.id.triangle_shape_right);
                GradientDrawable shape = (GradientDrawable) rotateDrawable.getDrawable().getCurrent();
                shape.setColor(Color.LTGRAY);
                // A new GradientDrawable on each bind gives every text view its own background
                // object.
                GradientDrawable gradient = new GradientDrawable();
                gradient.setCornerRadius(4.0f);
                gradient.setColor(Color.LTGRAY);
                BackgroundUtils.setBackground(text, gradient);
                msgName.setVisibility(View.GONE);
                bubble.setGravity(Gravity.RIGHT | Gravity.END);
                text.setTextColor(Color.DKGRAY);
                date.setText(Utils.DateWithDayWrite(message.getDate()));
                date.setVisibility(View.VISIBLE);
                dateright.setVisibility(View.GONE);
            }
            else
            {
                triangle.setBackgroundResource(R.drawable.triangle_left);
                LayerDrawable drawable = (LayerDrawable) triangle.getBackground().getCurrent();
                // The left triangle uses the layer id triangle_shape, not triangle_shape_right,
                // and takes the theme color current at bind time.
                RotateDrawable rotateDrawable = (RotateDrawable) drawable.findDrawableByLayerId(R.id.triangle_shape);
                GradientDrawable shape = (GradientDrawable) rotateDrawable.getDrawable().getCurrent();
                shape.setColor(ThemeManager.currentTheme.primaryColor);
                GradientDrawable gradient = new GradientDrawable();
                gradient.setCornerRadius(4.0f);
                gradient.setColor(ThemeManager.currentTheme.primaryColor);
                BackgroundUtils.setBackground(text, gradient);
                text.setTextColor(Color.WHITE);
                msgName.setGravity(Gravity.LEFT | Gravity.START);
                msgName.setVisibility(View.VISIBLE);
                bubble.setGravity(Gravity.LEFT | Gravity.START);
                dateright.setText(Utils.DateWithDayWrite(message.getDate()));
                date.setVisibility(View.GONE);
                dateright.setVisibility(View.VISIBLE);
            }
            text.setText(message.getText());

            // The name is looked up on every bind. A sender whose name is blank after trimming
            // also gets the default name, and own messages still get a name text even though the
            // view is hidden.
            AbstractUser sender = Model.getInstance().GetUserById(message.getAuthorId());
            if (sender != null)
            {
                msgName.setText(!sender.getName().trim().equals("") ? (sender.getName()) : Utils.getDefaultName(activity));
            }
            else
            {
                // An author the model does not know gets the default name, not a recycled row's.
                msgName.setText(Utils.getDefaultName(activity));
            }
            // The row keeps the message id under the TagForElementId key, and onLongClick reads it
            // back to know which message to delete.
            holder.itemView.setTag(R.string.TagForElementId, message.getFamilyMessageId());
            // The adapter itself is the click and long-click listener for every row.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        }

        @Override
        public void SetFamily(Family family)
        {
            this.family = family;
        }

        /**
         * Shows a confirm dialog, and only its positive button deletes. The tag is cast to long,
         * so it must hold the id set in bindMessage. Returning true consumes the long press.
         */
        @Override
        public boolean onLongClick(final View view)
        {
            final Object tag = view.getTag(R.string.TagForElementId);

            Navigator.showDialogWithCancel(activity,
                    getString(R.string.family_messenger_del_msg),
                    getString(R.string.family_messenger_del_yes),
                    getString(R.string.btn_cancel),
                    null,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)/*Да*/
                        {
                            // animate the clicked message to disappear
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                // On Jelly Bean and later the row fades for 500 ms, and its alpha
                                // is set back to 1 before the delete, so the reused view is
                                // visible again; older devices delete at once.
                                view.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        view.setAlpha(1.0f);
                                        // delete the message
                                        Model.getInstance().DeleteMessage(ChatActivity.this.activity, ChatActivity.this.family, (long) tag);
                                    }
                                });
                            }
                            else
                            {
                                // delete the message
                                Model.getInstance().DeleteMessage(ChatActivity.this.activity, ChatActivity.this.family, (long) tag);
                            }
                        }
                    },
                    null
            );
            return true;
        }

        /**
         * Keeps the base adapter's click handling, then hides the soft keyboard, so tapping any
         * message closes it.
         */
        @Override
        public void onClick(View view)
        {
            super.onClick(view);
            try
            {
                if (ChatActivity.this.activity != null)
                {
                    ChatActivity.this.activity.hideKeyboard();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Clears first and then adds, so an empty list leaves the adapter empty; size() is called
         * on the argument, so it must not be null.
         */
        public void replaceMessages(ArrayList<FamilyMessage> messages)
        {
            clear();
            if (messages.size() > 0)
            {
                addAll(messages);
            }
        }

        /**
         * Every row, own or not, inflates the same div_chat_card layout, and bindMessage chooses
         * the side.
         */
        @Override
        public int getLayoutRes()
        {
            return R.layout.div_chat_card;
        }
    }

}
