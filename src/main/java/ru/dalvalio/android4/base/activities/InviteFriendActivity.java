/*
 * Runs the screen for sending an invitation to a friend by email. It shows how many invites are
 * left from the shared hero state, and the send menu action packs the entered address and message
 * into a Bundle for a loader. The loader calls the invite API on a background thread and returns a
 * map holding the command id and the JSON reply. onLoadFinished shows the server's description as
 * a toast, and closes the screen when the status is "success".
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.R;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.StringIds;
import app.achievements.ThemedActivity;
import app.util.Toaster;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.HashMap;

import org.json.JSONObject;

import ru.dalvalio.android4.base.themes.ThemeManager;

public class InviteFriendActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<HashMap> {
    private EditText emailField;
    private EditText messageField;
    private TextView invitesLeftView;
    /**
     * Only loader id in use; onCreateLoader makes its API call, and onLoadFinished acts on a
     * reply, only when the id or "cmd" value equals this one (0).
     */
    private Integer loaderId = 0;

    /**
     * The Bundle keys "email" and "msg" must match the keys that loadInBackground reads back from
     * its args.
     */
    void sendInvite(String email, String message) {
        Bundle args = new Bundle();

        args.putString("email", email);
        args.putString("msg", message);

        this.initLoader(this.loaderId, args, this);
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {}

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap response) {
        if(response != null) {
            Integer cmd = (Integer) response.get("cmd");
            JSONObject objResponse = (JSONObject) response.get("response");

            // A missing "response" entry means the API call returned null; nothing is shown in
            // that case.
            if (cmd == loaderId && objResponse != null) {
                String status = objResponse.optString("status");
                String desc = objResponse.optString("desc");

                if(desc != null && desc.length() > 0) Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                if(status.equals("success")) finish();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // picks up the current theme's attributes.
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        this.emailField = (EditText) findViewById(R.id.invite_email);
        this.messageField = (EditText) findViewById(R.id.invite_message);
        this.invitesLeftView = (TextView) findViewById(R.id.invites_left);

        Integer invites = DalvalioApp.heroState.getInt("invites_left");

        // The count from heroState is filled into the invites_left_format string, for example 3
        // gives that template with 3 substituted.
        this.invitesLeftView.setText(String.format(this.getString(R.string.invites_left_format), invites));

        this.addProgressView(1);
        setupToolbar(getString(R.string.invite_friend_title));
        int sivs = R.id.main_layout; applyInsetsPadding(findViewById(sivs), true, true, true, true, true); findViewById(sivs).setBackgroundResource(ThemeManager.color_by_name("bg_image"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.invite_friend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just closes the screen.
        if (id == android.R.id.home) { finish(); return true; }
        if (id == R.id.action_send_invite) {
            // The field text is read at tap time and sent as is, so an empty address still goes to
            // the server, which reports any problem through "desc".
            sendInvite(emailField.getText().toString(), messageField.getText().toString());
        }
        // After a send the selection still falls through to the superclass, and its return value
        // is used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, Bundle args) {
        // id and args are captured from this call, so each loader instance sends the values that
        // were bundled when it was created.
        AsyncTaskLoader<HashMap>  loader = new AsyncTaskLoader<HashMap> (getBaseContext()) {
            @Override
            public HashMap loadInBackground() {
                HashMap resp = new HashMap();
                resp.put("cmd", id);

                if(id == loaderId) {
                    // "i_page" is passed to the API as a fixed third argument alongside the
                    // address and message.
                    JSONObject result  = MobApi.inviteFriend(args.getString("email"), args.getString("msg"), "i_page");
                    if(result != null) resp.put("response", result);
                }

                return resp;
            }
        };

        // forceLoad starts the background load at once, because this AsyncTaskLoader has no cached
        // result and would otherwise wait to be started.
        loader.forceLoad(); return loader;
    }
}
