/*
 * Preference screen that binds local options (skin, orientation lock, action confirmation)
 * directly, and loads server-side options asynchronously. onCreate wires the change listeners and
 * disables the show-voice, email and timezone entries with a loading summary. It then sends a
 * SettingsRequest whose response goes to four handlers, and a separate TimezonesRequest. The
 * static helpers let other code update preferences by key, and logout ends the session and opens
 * the logon screen.
 */
package ru.dalvalio.android;

import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.TimePickerPreference;

import java.util.ArrayList;

import ru.dalvalio.android.api.requests.SettingsRequest;
import ru.dalvalio.android.api.requests.TimezonesRequest;
import ru.dalvalio.android.components.GVActivity;
import ru.dalvalio.android.core.EventBus;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.GVLocalSettings;
import ru.dalvalio.android.tools.ResponseHandler;

public class SettingsScreen extends GVActivity.GVPreferenceActivity {

	/**
	 * Both start disabled with a loading summary; they are kept in fields so they can be updated
	 * once the settings response arrives.
	 */
	CheckBoxPreference showVoicePreference;
	Preference changeEmailPreference;


	EventBus session;

	private SettingsHelper helper;
	
	boolean pendingLogout = false;

	final Handler handler = new Handler();

	/**
	 * Returns null without throwing when no preference has this key.
	 */
	static CheckBoxPreference checkPreference(final SettingsScreen aScreen, final String aKey, final boolean aChecked) {
		final CheckBoxPreference lPreference = (CheckBoxPreference) aScreen.findPreference(aKey);
		if (lPreference != null) {
			lPreference.setChecked(aChecked);
		}
		return lPreference;
	}

	// Sets the text and notifies the change listener as if the user had entered it
	static EditTextPreference updateTextPreference(final SettingsScreen aScreen, final String aKey, final Object aValue) {
		// Unlike checkPreference, there is no null check, so a missing key throws. The value is
		// passed as a string, for example an Integer 5 as "5". The listener's return value is
		// ignored because the text is already set.
		final EditTextPreference lPreference = (EditTextPreference) aScreen.findPreference(aKey);
		lPreference.setText(aValue.toString());
		final Preference.OnPreferenceChangeListener lListener = lPreference.getOnPreferenceChangeListener();
		if (lListener != null) {
			lListener.onPreferenceChange(lPreference, aValue.toString());
		}
		return lPreference;
	}

	static TimePickerPreference updateTimePreference(final SettingsScreen aScreen, final String aKey, final String aValue) {
		return ((TimePickerPreference) aScreen.findPreference(aKey)).a(aValue);
	}

	/**
	 * Ends the session and finishes this screen before opening the logon screen with no
	 * description. This screen is not a LogonScreen, so start launches it unless a launch is
	 * already pending.
	 */
	static void logout(final SettingsScreen aScreen) {
		aScreen.session.logout();
		aScreen.finish();
		LogonScreen.start(aScreen, null);
	}

	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		// The session is assigned before super.onCreate, as in the other screens.
		session = GVApplication.get(this).getEventBus();

		// The theme is set before super.onCreate so it applies to the views created there.
		setTheme(StyleRes.settingsTheme);
		super.onCreate(aSavedInstanceState);

		addPreferencesFromResource(XmlRes.settings);
		getTitleBar().setup();
		
		CheckBoxPreference skinPref = (CheckBoxPreference)findPreference("skin_checkbox_preference");
		skinPref.setOnPreferenceChangeListener(new SkinChangeListener(this));
		// The checkbox is the inverse of isPlainSkin: checked means the skin is on.
		skinPref.setChecked(!(new GVLocalSettings(this)).isPlainSkin());
		
		CheckBoxPreference orientationCheckbox = (CheckBoxPreference)findPreference("screen_orientation_preference");
		orientationCheckbox.setOnPreferenceChangeListener(new OrientationChangeListener(this));
		orientationCheckbox.setChecked(GVApplication.get(this).getSettings().isOrientationLocked());

		// The helper is created before the handler list because HelperResponseHandler receives it.
		helper = new SettingsHelper(this, GVApplication.get(this)).init();

		final CheckBoxPreference lShowVoice = (CheckBoxPreference) findPreference("show_voice_checkbox_preference");
		// Disabled until the settings response provides the real value.
		lShowVoice.setEnabled(false);
		lShowVoice.setSummary(StringIds.loading);
		lShowVoice.setOnPreferenceChangeListener(new ShowVoiceChangeListener(this));

		showVoicePreference = lShowVoice;

		final CheckBoxPreference lNeedActionControl = (CheckBoxPreference)findPreference("need_control_action_confirmation");
		lNeedActionControl.setOnPreferenceChangeListener(new ConfirmationChangeListener(this));
		lNeedActionControl.setChecked(new GVLocalSettings(SettingsScreen.this).needsActionConfirmation());

		findPreference("logout_preference").setOnPreferenceClickListener(new LogoutClickListener(this));

		Preference changePasswordPreference = findPreference("change_password");
		boolean existPassword = GVApplication.get(SettingsScreen.this).isPasswordLocked();
		// Enabled only when the password is not locked; when it is locked, the summary says why.
		changePasswordPreference.setEnabled(!existPassword);
		changePasswordPreference.setSummary(
			existPassword ? getText(StringIds.changePasswordUnavailable) : ""
		);
		changePasswordPreference.setOnPreferenceClickListener(new ChangePasswordClickListener(this));

		changeEmailPreference = findPreference("change_email");
		changeEmailPreference.setEnabled(false);
		changeEmailPreference.setSummary(StringIds.loading);

		// The handlers are passed to the request in the order they are added here.
		ArrayList<ResponseHandler> settingsListeners = new ArrayList<ResponseHandler>();
		settingsListeners.add(new ShowVoiceHandler(this));
		settingsListeners.add(new HelperResponseHandler(helper));
		settingsListeners.add(new EmailHandler(this));
		settingsListeners.add(new ExtraOptionsHandler(this));
		session.send(new SettingsRequest(settingsListeners.toArray(new ResponseHandler[settingsListeners.size()])));

		// The timezone preference is handed to its handler, which can enable it once the list
		// arrives.
		Preference gviOptions = findPreference("timezones");
		gviOptions.setEnabled(false);
		gviOptions.setSummary(StringIds.loading);
		session.send(TimezonesRequest.create(new TimezonesHandler(this, gviOptions)));
	}
}
