/*
 * Chat with one friend, whose name arrives as the FRIEND_NAME intent extra. Messages load through
 * LoadChatRequest and are sent through SendMessageRequest on eventBus, and the title-bar progress
 * is shown for each request. The ready flag blocks input while a send is pending, and
 * onRequestDone sets it back to true. A change in the hero's lastChatUpdate reloads page one, and
 * leaving the screen marks the friend's messages as read.
 */
package ru.dalvalio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;

import ru.dalvalio.android.api.requests.LoadChatRequest;
import ru.dalvalio.android.api.requests.SendMessageRequest;
import ru.dalvalio.android.components.GVListActivity;
import ru.dalvalio.android.model.Friend;
import ru.dalvalio.android.model.Hero;
import ru.dalvalio.android.persistent.FriendList;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.ChangeListener;
import ru.dalvalio.android.tools.ui.CommonDialogs;
import ru.dalvalio.android.tools.ui.ToolbarProgress;

public class ChatScreen extends GVListActivity {
	
	ChatAdapter messageAdapter;
	ToolbarProgress tabHelper;

	String friendName, heroName;
	EditText messageInput;

	int pageNumber = 1;
	private View sendButton;
	
	private ChangeListener heroListener = new ChatHeroListener(this);

	boolean canSend = false;
	boolean ready = true;
	
	public static void start(Activity activity, String friendName) {
		activity.startActivity(new Intent(activity, ChatScreen.class).putExtra("FRIEND_NAME", friendName));
	}
	
	/**
	 * heroName holds the last lastChatUpdate value seen here; only a different value triggers a
	 * reload of page 1, so hero updates with an unchanged value do nothing.
	 */
	static void onHeroChanged(ChatScreen screen, Hero hero) {
		if (!a.a.a.a.b_2.equals(screen.heroName, hero.lastChatUpdate)) {
			screen.heroName = hero.lastChatUpdate;
			screen.loadMessages(1, true);
		}
	}
	
	static void onRequestDone(ChatScreen screen, boolean success) {
		screen.ready = true;
	}
	
	/**
	 * The pageNumber parameter shadows the field; keepSign is handed to the load callback
	 * unchanged.
	 */
	final void loadMessages(int pageNumber, boolean keepSign) {
		this.tabHelper.show();
		this.eventBus.execute(new LoadChatRequest(friendName, pageNumber, new ChatLoadCallback(this, keepSign)));
	}
	
	static void sendMessage(ChatScreen screen) {
		String text = screen.messageInput.getText().toString();
		// Sends only when the check on the text returns false; otherwise nothing changes.
		if (!a.a.a.a.b_2.ao(text)) {
			screen.tabHelper.show();
			// ready stays false until onRequestDone runs, and updateSendState disables both the
			// button and the text field in the meantime, which blocks a second send of the same
			// text.
			screen.ready = false;
			screen.updateSendState();
			screen.eventBus.execute(new SendMessageRequest(screen.friendName, text, new ChatSendCallback(screen)));
		}
	}
	
	/**
	 * The send button needs both canSend and ready, while the input depends on ready alone.
	 */
	final void updateSendState() {
		sendButton.setEnabled(canSend && ready);
		messageInput.setEnabled(ready);
	}
	
	@Override
	public final void prepareView() {
		super.prepareView();
		setContentView(Layouts.chat_screen);
	}
	
	@Override
	protected final BaseAdapter[] createAdapters() {
		messageAdapter = new ChatAdapter(this, this);
		return new BaseAdapter[] {messageAdapter};
	}

	@Override
	protected final void onListReady() {
		super.onListReady();
		
		getTitleBar().setup();

		this.tabHelper = new ToolbarProgress(this, getTitleBar());

		// getExtras returns null when the intent carries no extras, so this screen must be opened
		// through start.
		friendName = getIntent().getExtras().getString("FRIEND_NAME");
		
		this.sendButton = this.findViewById(Ids.send_button);

		this.sendButton.setOnClickListener(new ChatSendClickListener(this));
		
		messageInput = (EditText) findViewById(Ids.message);
		
		messageInput.addTextChangedListener(new ChatTextWatcher(this));
	}

	@Override
	protected final void attachListeners() {
		this.eventBus.hero.addListener(heroListener);
	}

	@Override
	protected final void detachListeners() {
		this.eventBus.hero.removeListener(heroListener);
		// Only the first friend whose name matches is marked read, and the change is announced
		// once before the loop stops.
		for (Friend friend : (Iterable<Friend>) (FriendList) this.eventBus.friends.getValue()) {
			if (a.a.a.a.b_2.equals(friendName, friend.name)) {
				friend.hasUnread = false;
				this.eventBus.friends.notifyChanged();
				break;
			}
		}
	}
	
	public final String getFriendName() {
		return friendName;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Falls back to super when CommonDialogs has no dialog for this id.
		Dialog dialog = CommonDialogs.create(this, id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent("open_chat");
	}
	
}
