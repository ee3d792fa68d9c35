/*
 * Registration form for a user name, a hero name, two gender choices and acceptance of the terms,
 * with server-side name checks and an optional social registration button. Focus and editor
 * listeners on each name field share a watcher, and the check methods trim the name and send a
 * check request only when it differs from the last one checked. updateSubmitEnabled combines the
 * name validity flags, both gender selections and the terms box to enable submit. register
 * disables submit and sends a RegisterRequest built from the form. The static helpers work on a
 * screen passed in, reading and writing its package-visible fields.
 */
package ru.dalvalio.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.RadioGroup;

import ru.dalvalio.android.api.ApiResult;
import ru.dalvalio.android.api.NameCheckResult;
import ru.dalvalio.android.api.requests.CheckHeroNameRequest;
import ru.dalvalio.android.api.requests.CheckUserNameRequest;
import ru.dalvalio.android.api.requests.RegisterRequest;
import ru.dalvalio.android.components.EditTextWithComment;
import ru.dalvalio.android.components.GVActivity;
import ru.dalvalio.android.core.AuthState;
import ru.dalvalio.android.core.Credentials;
import ru.dalvalio.android.core.EventBus;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.Logger;
import ru.dalvalio.android.tools.ui.Dialogs;

public class RegistrationScreen extends GVActivity {

	/**
	 * Returns "unknown" when neither id is checked, including when no button is selected, because
	 * getCheckedRadioButtonId then returns -1.
	 */
	static String genderOf(final RadioGroup aRadioGroup, final int aMaleId, final int aFemaleId) {
		final int lId = aRadioGroup.getCheckedRadioButtonId();
		if (lId == aMaleId) {
			return "male";
		} else if (lId == aFemaleId) {
			return "female";
		} else {
			return "unknown";
		}
	}

	/**
	 * Counts the raw field text, so the limit is 20 characters. Besides returning true, it shows
	 * the error on the field itself.
	 */
	static boolean isNameTooLong(final EditTextWithComment aEditText) {
		if (aEditText.getText().length() > 20) {
			aEditText.showError(StringIds.nameTooLong);
			return true;
		}
		return false;
	}

	/**
	 * The title is always set; the message is added only when the b_2.ar check on it passes.
	 */
	static void showRegistrationError(final RegistrationScreen aScreen, final ApiResult aResult, final String aMessage) {
		if (!aScreen.isFinishing()) {
			final AlertDialog.Builder lBuilder = new AlertDialog.Builder(aScreen).setTitle(StringIds.registrationFailed);
			if (a.a.a.a.b_2.ar(aMessage)) {
				lBuilder.setMessage(aMessage);
			}
			lBuilder.setNeutralButton(StringIds.ok, Dialogs.dismissListener).show();
		}
	}

	/**
	 * Marks the check finished first, then shows one of three specific outcomes; any other result
	 * gets the generic error. Only the field changes here; the valid and available flags are left
	 * untouched.
	 */
	static void showNameCheckResult(final RegistrationScreen aScreen, final EditTextWithComment aField, final NameCheckResult aResult) {
		aField.setCheckFinished(true);
		switch (aResult) {
			case success:
				aField.showOk();
				break;
			case already_taken:
				aField.showError(StringIds.nameAlreadyTaken);
				break;
			case invalid_chars:
				aField.showError(StringIds.nameInvalidChars);
				break;
			default:
				aField.showError(StringIds.nameCheckError);
				break;
		}
	}

	/**
	 * lastUserName is set to the submitted name so that saveCredentials later stores the same
	 * name.
	 */
	static void register(final RegistrationScreen aScreen) {
		final String lUserName = a.a.a.a.b_2.av(aScreen.userNameField.getText());
		aScreen.lastUserName = lUserName;
		final String lUserGender = genderOf(aScreen.genderGroup, ViewIdRes.userGenderMale, ViewIdRes.userGenderFemale);
		final String lHeroName = a.a.a.a.b_2.av(aScreen.heroNameField.getText());
		final String lHeroGender = genderOf(aScreen.heroGenderGroup, ViewIdRes.heroGenderMale, ViewIdRes.heroGenderFemale);
		Logger.debug("Register user name %s gender %s\n\t with hero name %s gender %s",
				lUserName, lUserGender, lHeroName, lHeroGender);
		// Submit is disabled before sending, so a second tap cannot send another request.
		aScreen.submitButton.setEnabled(false);
		final EventBus lSession = aScreen.session;
		// The request carries the device key, the social-auth token and the locale alongside the
		// form values.
		final String lDeviceKey = GVApplication.get(aScreen).getDeviceKey();
		final String lToken = GVApplication.get(aScreen).socialAuth.getToken();
		GVApplication.get(aScreen);
		final String lLocale = GVApplication.getLocale();
		final RegisterCallback lCallback = new RegisterCallback(aScreen);
		lSession.send(new RegisterRequest(lUserName, lUserGender, lHeroName, lHeroGender, lDeviceKey, lToken, lLocale, lCallback));
	}

	// Trims the user name and asks the server about it when it has changed
	static void checkUserName(final RegistrationScreen aScreen) {
		// The field is rewritten only when trimming changed it. A name over the limit is marked
		// invalid without a request. A name equal to the last one checked reuses the stored
		// availability instead of asking the server again.
		if (!aScreen.isFinishing()) {
			final String lName = a.a.a.a.b_2.av(aScreen.userNameField.getText());
			if (!a.a.a.a.b_2.equals(aScreen.userNameField.getText(), lName)) {
				aScreen.userNameField.setText(lName);
			}
			if (isNameTooLong(aScreen.userNameField)) {
				aScreen.userNameValid = false;
				aScreen.updateSubmitEnabled();
			} else if (a.a.a.a.b_2.equals(lName, aScreen.lastUserName)) {
				aScreen.userNameValid = aScreen.userNameAvailable;
				aScreen.updateSubmitEnabled();
			} else {
				// lastUserName is updated before the online test, so it records this name even
				// when no request is sent.
				aScreen.lastUserName = lName;
				if (aScreen.isOnline()) {
					aScreen.userNameField.setCheckFinished(false);
					aScreen.userNameField.showHint(StringIds.nameChecking);
					final EventBus lSession = aScreen.session;
					GVApplication.get(aScreen);
					final String lLocale = GVApplication.getLocale();
					final UserNameCheckCallback lCallback = new UserNameCheckCallback(aScreen);
					lSession.send(new CheckUserNameRequest(lName, lLocale, lCallback));
				}
			}
		}
	}

	// Trims the hero name and asks the server about it when it has changed
	static void checkHeroName(final RegistrationScreen aScreen) {
		// Same flow as checkUserName, using the hero name field, lastHeroName and
		// heroNameAvailable.
		if (!aScreen.isFinishing()) {
			final String lName = a.a.a.a.b_2.av(aScreen.heroNameField.getText());
			if (!a.a.a.a.b_2.equals(aScreen.heroNameField.getText(), lName)) {
				aScreen.heroNameField.setText(lName);
			}
			if (isNameTooLong(aScreen.heroNameField)) {
				aScreen.heroNameValid = false;
				aScreen.updateSubmitEnabled();
			} else if (a.a.a.a.b_2.equals(lName, aScreen.lastHeroName)) {
				aScreen.heroNameValid = aScreen.heroNameAvailable;
				aScreen.updateSubmitEnabled();
			} else {
				aScreen.lastHeroName = lName;
				if (aScreen.isOnline()) {
					aScreen.heroNameField.setCheckFinished(false);
					aScreen.heroNameField.showHint(StringIds.nameChecking);
					final EventBus lSession = aScreen.session;
					GVApplication.get(aScreen);
					final String lLocale = GVApplication.getLocale();
					final HeroNameCheckCallback lCallback = new HeroNameCheckCallback(aScreen);
					lSession.send(new CheckHeroNameRequest(lName, lLocale, lCallback));
				}
			}
		}
	}

	/**
	 * Stores the last submitted user name with the device key, then tells the application the user
	 * is logged in.
	 */
	static void saveCredentials(final RegistrationScreen aScreen) {
		new Credentials(aScreen.lastUserName, GVApplication.get(aScreen).getDeviceKey()).save(aScreen);
		GVApplication.get(aScreen).onLoggedIn();
	}

	EditTextWithComment userNameField;
	EditTextWithComment heroNameField;
	RadioGroup genderGroup;
	RadioGroup heroGenderGroup;
	Button submitButton;

	private CheckBox termsCheckBox;
	private CheckedTextView termsText;

	EventBus session;

	/**
	 * The last names sent for checking or registration; the check methods compare against them to
	 * skip repeated requests.
	 */
	String lastUserName = "";
	String lastHeroName = "";

	/**
	 * The valid flags feed updateSubmitEnabled; the available flags are copied into them when the
	 * same name is checked again.
	 */
	boolean userNameValid = false;
	boolean userNameAvailable = false;
	boolean heroNameValid = false;
	boolean heroNameAvailable = false;

	Handler handler = new Handler();

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Forwards every activity result to social auth.
		GVApplication.get(this).socialAuth.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected final boolean requiresLogin() {
		return false;
	}

	@Override
	protected final boolean hasMenu() {
		return false;
	}

	@Override
	protected final boolean hasActionBar() {
		return false;
	}

	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		// The session is assigned before super.onCreate, so it is already set while the base
		// class's onCreate runs.
		session = GVApplication.get(this).getEventBus();
		super.onCreate(aSavedInstanceState);

		setContentView(LayoutIds.registrationScreen);

		userNameField = (EditTextWithComment) findViewById(ViewIdRes.userName);
		UserNameWatcher userNameWatcher = new UserNameWatcher(RegistrationScreen.this);
		// Focus and editor listeners share one watcher per field.
		userNameField.addListener(new UserNameFocusListener(RegistrationScreen.this, userNameWatcher))
			.addListener(new UserNameEditorListener(RegistrationScreen.this, userNameWatcher));

		heroNameField = (EditTextWithComment) findViewById(ViewIdRes.heroName);
		HeroNameWatcher heroNameWatcher = new HeroNameWatcher(RegistrationScreen.this);
		heroNameField.addListener(new HeroNameFocusListener(RegistrationScreen.this, heroNameWatcher))
				.addListener(new HeroNameEditorListener(RegistrationScreen.this, heroNameWatcher));

		// One checker serves both gender groups, so a change in either one reaches the same code.
		ButtonsChecker checker = new ButtonsChecker(RegistrationScreen.this);

		genderGroup = (RadioGroup) findViewById(ViewIdRes.userGender);
		genderGroup.setOnCheckedChangeListener(checker);
		heroGenderGroup = (RadioGroup) findViewById(ViewIdRes.heroGender);
		heroGenderGroup.setOnCheckedChangeListener(checker);

		submitButton = (Button) findViewById(ViewIdRes.registerButton);
		submitButton.setOnClickListener(new SubmitListener(RegistrationScreen.this));

		Analytics.logEvent("open_registration", new Object[0]);

		termsCheckBox = (CheckBox)findViewById(ViewIdRes.termsCheckbox);
		termsCheckBox.setOnCheckedChangeListener(new TermsCheckListener(RegistrationScreen.this));

		termsText = (CheckedTextView)findViewById(ViewIdRes.termsText);
		SpannableString content = new SpannableString(termsText.getText());
		// The underline spans the whole terms text.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		termsText.setText(content);
		termsText.setOnClickListener(new TermsClickListener(RegistrationScreen.this));

		View regStartButton = findViewById(ViewIdRes.socialRegisterButton);
		// The social registration button is hidden when AuthState.isAvailable is false. Otherwise
		// it gets a click listener, and social-auth listeners are added.
		if(!AuthState.isAvailable()) {
			regStartButton.setVisibility(View.GONE);
		} else {
			regStartButton.setOnClickListener(new SocialRegisterClickListener(RegistrationScreen.this));
			GVApplication.get(this).socialAuth.addListener(new SocialStateListener(RegistrationScreen.this, regStartButton));
			GVApplication.get(this).socialAuth.addLoginListener(new SocialLoginListener(RegistrationScreen.this));
		}
	}

	/**
	 * Shows the no-connection dialog when offline, and also while finishing; the return value
	 * depends only on the connection.
	 */
	final boolean isOnline() {
		final boolean result = GVApplication.get(this).hasConnection();
		if (!result || isFinishing()) {
			new AlertDialog.Builder(this).setMessage(StringIds.noConnection).setNeutralButton(StringIds.ok, Dialogs.dismissListener).show();
		}
		return result;
	}

	final void updateSubmitEnabled() {
		// Submit needs both names valid, a choice in each gender group (an id of 0 or more, since
		// -1 means none) and the terms box checked.
		boolean result = heroNameValid && userNameValid && genderGroup.getCheckedRadioButtonId() >= 0
			&& heroGenderGroup.getCheckedRadioButtonId() >= 0 && termsCheckBox.isChecked();

		submitButton.setEnabled(result);
	}
}
