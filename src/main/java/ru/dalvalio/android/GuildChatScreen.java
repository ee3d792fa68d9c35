/*
 * Displays the guild chat as a list, lets the user type and send messages, and keeps the input
 * field, send button and write menu item in step with the chat state the event bus reports.
 * onActivate registers chatListener and requests a refresh. Request callbacks and the listener
 * pass a GuildChatState into applyChatState, which updates the flags, shows any error, refills
 * chatAdapter and performs a scroll if one is pending. The scrollPending flag is shared:
 * onListReady, sendMessage and requestScroll set it, and applyChatState consumes it once. Sending
 * clears notSending until markSendFinished restores it.
 */
package ru.dalvalio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayoutThatDetectsSoftKeyboard;
import android.widget.ListView;

import ru.dalvalio.android.components.GVListActivity;
import ru.dalvalio.android.components.GuildMessageDialog;
import ru.dalvalio.android.components.MenuHandler;
import ru.dalvalio.android.model.GuildChatState;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.DataListener;
import ru.dalvalio.android.tools.RequestCallback;
import ru.dalvalio.android.tools.ui.Dialogs;
import ru.dalvalio.android.tools.ui.ProgressHelper;

public class GuildChatScreen extends GVListActivity {
    /**
     * Registered in onActivate and removed in onDeactivate, so chat updates reach the screen only
     * while it is active.
     */
    private final DataListener chatListener = new GuildChatListener(this);

    GuildChatAdapter chatAdapter;
    ProgressHelper progressHelper;

    EditText messageField;
    private View sendButton;

    /**
     * Starts true so that the setInputEnabled(false) call in onListReady sees a change and
     * actually disables the field and swaps its hint.
     */
    boolean inputEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs; setMenuEnabled stores the flag either way, and
     * onCreateOptionsMenu applies it when the item is created.
     */
    private MenuItem menuItem;
    boolean menuEnabled = true;


    /**
     * Position handed to ScrollToPositionRunnable the next time applyChatState finds scrollPending
     * set.
     */
    int lastPosition = 0;
    boolean scrollPending;
    boolean pendingRefresh;

    /**
     * Acts only on a change, so repeated states with the same value do not reset the hint. It sets
     * the field's enabled state from this flag alone, while updateControls also requires
     * notSending.
     */
    final void setInputEnabled(boolean enabled){
        if(inputEnabled != enabled) {
            inputEnabled = enabled;
            messageField.setEnabled(inputEnabled);
            messageField.setHint(inputEnabled ? R.string.chat_input : R.string.chat_disabled);
        }
    }

    final void setMenuEnabled(boolean enabled){
        if(menuEnabled != enabled) {
            menuEnabled = enabled;
            if(menuItem != null) menuItem.setEnabled(menuEnabled);
        }
    }

    /**
     * These two flags drive updateControls: the send button needs text and no send in flight, and
     * the field needs no send in flight and input enabled.
     */
    boolean hasMessage = false;
    boolean notSending = true;
    Handler handler = new Handler();
    int savedCount,savedFlagX,savedFlagY;

    /**
     * silentUpdate is false for the refresh in requestChat and true for the send in sendMessage.
     */
    static RequestCallback createCallback(final GuildChatScreen screen, final boolean silentUpdate) {
        return new ChatCallback(screen, silentUpdate);
    }

    static void applyChatState(final GuildChatScreen screen, final GuildChatState state) {
        screen.setInputEnabled(state.isInputEnabled());
        screen.setMenuEnabled(state.isWriteEnabled());
        // The error dialog appears only when the state carries an error whose shouldShow reports
        // true.
        if (state.getError() != null && state.getError().shouldShow()) {
            screen.showMessage(state.getError().description);
        }
        screen.chatAdapter.setMessages(state.getMessages());
        if (screen.scrollPending) {
            final int position = screen.lastPosition;
            // The scroll is posted to the handler so it runs after the current call returns and
            // after setMessages has been applied. Clearing the flag makes one request produce
            // exactly one scroll.
            screen.handler.post(new ScrollToPositionRunnable(screen, position));
            screen.scrollPending = false;
        }
    }

    final void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setNeutralButton(R.string.close, null).show();
    }

    // The flag is not used; a scroll is always requested.
    static void requestScroll(final GuildChatScreen screen, final boolean flag) {
        screen.scrollPending = true;
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GuildChatScreen.class));
    }

    // The flag is not used; sending is always marked as finished.
    static void markSendFinished(final GuildChatScreen screen, final boolean flag) {
        screen.notSending = true;
    }

    static RequestCallback createSendCallback(final GuildChatScreen screen) {
        return new SendCallback(screen);
    }

    static void sendMessage(final GuildChatScreen screen) {
        final String message = screen.messageField.getText().toString();
        // Nothing is sent when b_2.aq reports true for the text. Otherwise progress is shown and
        // the controls lock before the request goes out.
        if (!a.a.a.a.b_2.aq(message)) {
            screen.progressHelper.showProgress();
            screen.notSending = false;
            // With notSending now false, updateControls disables both the send button and the
            // field until markSendFinished sets it back.
            screen.updateControls();
            screen.eventBus.guildChat.send(message, createCallback(screen, true));
            // Set so that the state arriving after the send scrolls the list.
            screen.scrollPending = true;
        }
    }

    final void updateControls(){
        sendButton.setEnabled(hasMessage && notSending);
        messageField.setEnabled(notSending && inputEnabled);
    }

    private void requestChat(boolean resetMarker) {
        // Every call shows progress and asks the event bus for a refresh with a non-silent
        // callback.
        progressHelper.showProgress();
        eventBus.guildChat.refresh(true, createCallback(this, false));
    }

    @Override
    public final void prepareView() {
        super.prepareView();
        setContentView(R.layout.guild_chat);
    }

    @Override
    protected final BaseAdapter[] createAdapters() {
        // The adapter is assigned to chatAdapter in the same expression, so applyChatState can
        // reach it later.
        return new BaseAdapter[] {
                chatAdapter = new GuildChatAdapter(this, this)
        };

    }

    @Override
    protected final void onListReady() {
        super.onListReady();
        getActionBarHelper().setup();
        progressHelper = new ProgressHelper(this, getActionBarHelper());
        sendButton = findViewById(R.id.send_button);

        messageField = findViewById(R.id.message);
        sendButton.setOnClickListener(new SendClickListener(this));
        updateControls();
        messageField.addTextChangedListener(new MessageTextWatcher(this));
        messageField.setOnKeyListener(new MessageKeyListener(this));

        // Input and menu stay disabled until a chat state from the first refresh enables them.
        setInputEnabled(false);
        setMenuEnabled(false);

        LinearLayoutThatDetectsSoftKeyboard detector = findViewById(R.id.content_layout);
        detector.a(new KeyboardListener(this));

        final ListView listView = getListView();
        final View scrollFlag = findViewById(R.id.scroll_flag);

        listView.setOnScrollListener(new ChatScrollListener(this, scrollFlag));

        // Ensures that the first state arriving after setup scrolls the list.
        scrollPending = true;
    }

    @Override
    protected final void onActivate() {
        eventBus.guildChat.addListener(chatListener);
        requestChat(true);
    }

    @Override
    protected final void onDeactivate() {
        eventBus.guildChat.removeListener(chatListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog = Dialogs.create(this, id);
        // Ids for which Dialogs.create yields null fall back to the superclass.
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        final int openChatId = R.string.write_message;
        final int openChatIconId = R.drawable.ic_menu_write;

        inflater.inflate(R.menu.chat_menu, menu);
        // The write item is forced visible, with its title and icon set from code.
        menu.findItem(R.id.menu_write).setVisible(true).
                setTitle(openChatId).setIcon(openChatIconId);
        menuItem = menu.findItem(R.id.menu_write);
        // Applies any state that setMenuEnabled stored before the menu existed.
        menuItem.setEnabled(menuEnabled);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        // Write opens GuildMessageDialog and refresh repeats the chat request. Any other item goes
        // to MenuHandler, whose result is returned.
        if(id == R.id.menu_write) {
            new GuildMessageDialog(this, eventBus).show();
        } else if (id == R.id.menu_refresh) {
            requestChat(true);
        }
        else result = MenuHandler.onItemSelected(this,item);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.track("open_guild_chat");
    }
}
