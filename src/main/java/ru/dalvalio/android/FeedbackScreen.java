/*
 * Form for sending feedback of a chosen type, with a title field and a message field. onCreate
 * records the hero level, wires the send, reset and type buttons, and starts in bug_report mode.
 * setFeedbackType then sets which fields show and how typing is capitalised. One Handler is shared
 * by the keyboard listener on the root layout and the focus listener on both inputs, so scrolling
 * to the input is posted rather than done at once. The hero listener is bound only while the
 * screen is attached.
 */
package ru.dalvalio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayoutThatDetectsSoftKeyboard;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ru.dalvalio.android.components.BackgroundDrawables;
import ru.dalvalio.android.components.GVActivity;
import ru.dalvalio.android.model.FeedbackType;
import ru.dalvalio.android.model.GameModel;
import ru.dalvalio.android.model.Hero;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.ChangeListener;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.ui.CommonDialogs;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class FeedbackScreen extends GVActivity {
	GameModel model;

	boolean keyboardOpen;
	int level;
	FeedbackType feedbackType;
	
	private ChangeListener heroListener = new FeedbackHeroListener(this);

	EditText messageInput, titleInput;
	private View sendButton;

	Toast toast = null;

	View.OnClickListener sendClickListener = new FeedbackSendClickListener(this);
	
	View.OnClickListener resetClickListener = new FeedbackResetClickListener(this);
	
	/**
	 * Posting runs the scroll later on the handler's queue instead of inside the current callback.
	 */
	static void scrollToInput(FeedbackScreen screen, Handler handler, ScrollView view) {
		handler.post(new FeedbackScrollRunnable(screen, view));
	}
	
	/**
	 * Needs messageInput and titleInput to be set already, because both are changed here.
	 */
	final void setFeedbackType(FeedbackType type) {
		feedbackType = type;
		
		((TextView) findViewById(Ids.feedback_type_title)).setText(type.title);
		
		boolean showTitle;
		// Bug reports and ideas hide the title field and its label; every other type shows them.
		switch (type) {
			case bug_report:
			case idea:
				showTitle = false;
				break;
			default:
				showTitle = true;
				break;
		}
		
		titleInput.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		ViewBinder.setVisible(this, Ids.feedback_title_label, showTitle);
		
		// For trophy, quest and the seven equip types, typed text is not capitalised; every other
		// type capitalises each sentence, so switching from quest to idea turns sentence
		// capitalisation back on.
		switch (type) {
    		case trophy:
    		case quest:
    		case equip_weapon:
    		case equip_shield:
    		case equip_head:
    		case equip_body:
    		case equip_arms:
    		case equip_legs:
    		case equip_talisman:
    			messageInput.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
    			break;
    		default:
    			messageInput.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
    			break;
		}
	}
	
	/**
	 * "input_method" is the system service name for InputMethodManager, and the message field's
	 * window token identifies the window whose keyboard is hidden.
	 */
	static void hideKeyboard(FeedbackScreen screen) {
		((InputMethodManager) screen.getSystemService("input_method"))
				.hideSoftInputFromWindow(screen.messageInput.getWindowToken(), 0);
	}
	
	static GVApplication getApp(FeedbackScreen screen) {
		return GVApplication.get(screen);
	}
	
	@Override
	protected final void attachListeners() {
		model.hero.addListener(heroListener);
	}

	@Override
	protected final void detachListeners() {
		model.hero.removeListener(heroListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(GVApplication.get(this).getSkin().getThemeId());
		model = GVApplication.get(this).getModel();
		// The hero level is read once here, so later level changes are not reflected in this
		// field.
		level = ((Hero) model.hero.getValue()).level;
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(BackgroundDrawables.create(getResources(), GVApplication.get(this).getSkin().getBackgroundId(), GVApplication.get(this).getBackgroundMode()));
		setContentView(Layouts.feedback_screen);
		getTitleBar().setup();
		
		this.sendButton = this.findViewById(Ids.feedback_send);
		this.sendButton.setOnClickListener(sendClickListener);
		
		messageInput = (EditText) findViewById(Ids.feedback_message);
		titleInput = (EditText) findViewById(Ids.feedback_title);
		// Called only after both inputs are found because setFeedbackType uses them; calling it
		// earlier would fail on null fields.
		setFeedbackType(FeedbackType.bug_report);
		
		findViewById(Ids.feedback_reset).setOnClickListener(resetClickListener);
		
		findViewById(Ids.feedback_type_button).setOnClickListener(new FeedbackTypeClickListener(this));
		
		// Created in onCreate on the main thread, so the runnables posted to it run on the UI
		// thread.
		Handler handler = new Handler();
		
		ScrollView scrollView = (ScrollView) findViewById(Ids.scroll);
		((LinearLayoutThatDetectsSoftKeyboard) findViewById(Ids.feedback_root)).a(new FeedbackKeyboardListener(this, handler, scrollView));
		
		View.OnFocusChangeListener focusListener = new FeedbackFocusListener(this, handler, scrollView);
		// The same listener serves both fields, so focusing either one triggers the same scroll.
		messageInput.setOnFocusChangeListener(focusListener);
		titleInput.setOnFocusChangeListener(focusListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = CommonDialogs.create(this, id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent("open_feedback_screen");		
	}
}
