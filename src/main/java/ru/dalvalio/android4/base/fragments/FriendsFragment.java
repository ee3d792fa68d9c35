/*
 * Shows the player's friends screen as a list of map-based rows: registration prompt, invite
 * buttons, guild council badge, the friend list with an optional name search, a blocked-friends
 * button and a server lookup of a typed god name. prepareItems rebuilds the whole row list from
 * the shared DalvalioApp state each time, and callers then hand it to the adapter and refresh it.
 * Typing in the action-bar search view sets searchQuery, which filterFriends applies. Past three
 * characters a search_god row starts a loader that checks the name and opens its page on success.
 * Long-pressing a friend stores that row in filter so the context-menu handler knows which friend
 * to act on.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.CellAdapter;
import app.achievements.DrawableIds;
import app.achievements.MobApi;
import app.achievements.OpponentTask;
import app.achievements.StringIds;
import app.util.AppHelpers;
import app.util.SimpleTextWatcher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.GuildCouncilActivity;
import ru.dalvalio.android4.base.activities.InviteFriendActivity;
import ru.dalvalio.android4.base.dialogs.FriendsDialog;

/**
 * Builds each row as an unmodifiable map whose "cell", "type" and "c_type" keys choose its view
 * and click action; friend rows carry the friend's own map under "object".
 */
public class FriendsFragment extends ReminderSheetFragment {
  /**
   * True only while the action-bar search item is expanded; filterFriends and the search_god rows
   * depend on it.
   */
  private Boolean searchMode = false;
  /**
   * Held in lower case, both by the query listener and by filterFriends, which lowercases it again
   * in place.
   */
  private String searchQuery = "";
  private Boolean searchable  = false;
  /**
   * Together with searchable, gates the in-list filter cell in prepareItems and the whole options
   * menu.
   */
  private Boolean menuEnabled = false;
  /**
   * True from the moment a name check starts until its result arrives or the query text changes;
   * switches the search_god button to a "searching" line.
   */
  private Boolean loading = false;

  /**
   * Identifies the name-check loader; onLoadFinished compares the returned "cmd" against it.
   */
  public final Integer loaderId = 1;
  /**
   * Static, so the last filter text is shared by every instance; the watcher in onCreateView
   * broadcasts only when the text differs from it.
   */
  public static String filterText = "";

  /**
   * Content check for DiffUtil: rows without an "object" compare as whole maps, while friend rows
   * count as unchanged only when the latest message id, is_new, the pin value "p" and heroname all
   * match, so other friend fields can change without a redraw.
   */
  private boolean matchesEntry(Map oldItem, Map newItem) {
    Map oldObject = (Map) oldItem.get("object");
    Map newObject = (Map) newItem.get("object");

    if (oldObject == null || newObject == null) {
      return oldItem.equals(newItem);
    }

    Map oldMsg = (Map) oldObject.get("msg");
    Map newMsg = (Map) newObject.get("msg");

    return Objects.equals(oldMsg != null ? oldMsg.get("id") : null,
        newMsg != null ? newMsg.get("id") : null) &&
        Objects.equals(oldObject.get("is_new"), newObject.get("is_new")) &&
        Objects.equals(oldObject.get("p"), newObject.get("p")) &&
        Objects.equals(oldObject.get("heroname"), newObject.get("heroname"));
  }

  /**
   * Identity key for DiffUtil: a friend is keyed by name, e.g. "fr:" plus the name, and any other
   * row by "c:" plus its c_type, cell and type, so two rows of the same kind count as the same
   * item even when their text differs.
   */
  private Object keyOf(Map item) {
    Map object = (Map) item.get("object");
    if (object != null) {
      return "fr:" + object.get("name");
    }
    return "c:" + item.get("c_type") + ":" + item.get("cell") + ":" + item.get("type");
  }

  /**
   * The lists are read by index, so they must not change while DiffUtil runs over them.
   */
  private DiffUtil.Callback createDiffCallback(final ArrayList<Map> oldItems, final ArrayList<Map> newItems) {
    return new DiffUtil.Callback() {
      @Override
      public int getOldListSize() { return oldItems.size(); }
      @Override
      public int getNewListSize() { return newItems.size(); }

      @Override
      public boolean areContentsTheSame(int oldPos, int newPos) {
        return matchesEntry(oldItems.get(oldPos), newItems.get(newPos));
      }

      @Override
      public boolean areItemsTheSame(int oldPos, int newPos) {
        return Objects.equals(keyOf(oldItems.get(oldPos)), keyOf(newItems.get(newPos)));
      }
    };
  }

  /**
   * These static accessors give code outside the class read and write access to the private search
   * and loading state.
   */
  static Boolean getSearchable(FriendsFragment fragment) { return fragment.searchable; }
  static Boolean getSearchMode(FriendsFragment fragment) { return fragment.searchMode; }
  private String getSearchQuery() { return searchQuery; }

  private void setSearchMode(Boolean searchMode) { this.searchMode = searchMode; }
  private void setLoading(Boolean loading) { this.loading = loading; }
  private void setSearchQuery(String searchQuery) { this.searchQuery = searchQuery; }
  static String getSearchQuery(FriendsFragment fragment) { return fragment.searchQuery; }
  static void setSearchMode(FriendsFragment fragment, Boolean searchMode) { fragment.searchMode = searchMode; }
  static void setLoading(FriendsFragment fragment, Boolean loading) { fragment.loading = loading; }
  static void setSearchQuery(FriendsFragment fragment, String searchQuery) { fragment.searchQuery = searchQuery; }

  static DiffUtil.Callback diffCallbackFor(FriendsFragment fragment, ArrayList<Map> oldItems, ArrayList<Map> newItems) {
    return fragment.createDiffCallback(oldItems, newItems);
  }

  /**
   * Outside search mode, or with an empty query, returns the shared friend list itself, not a
   * copy. Otherwise it keeps friends whose name or heroname contains the query, ignoring case: a
   * query "ab" keeps a friend named "Zabc". Null entries and friends with neither field are
   * skipped.
   */
  private ArrayList<Map> filterFriends() {
    ArrayList<Map> fr = DalvalioApp.userData._friendList;
    if (searchMode && searchQuery.length() > 0) {
      ArrayList<Map> filtered_friends = new ArrayList<>(fr.size());
      for (Map f : fr) {
        if (f != null) {
          String nm = f.get("name") != null ? ((String) f.get("name")).toLowerCase(DalvalioApp.locale) : null;
          String gnm = f.get("heroname") != null ? ((String) f.get("heroname")).toLowerCase(DalvalioApp.locale) : null;
          // Lowercases the stored query itself, so it stays lower case after this call.
          searchQuery = searchQuery.toLowerCase(DalvalioApp.locale);
          if ((nm != null && nm.contains(searchQuery)) || (gnm != null && gnm.contains(searchQuery))) {
            filtered_friends.add(f);
          }
        }
      }
      return filtered_friends;
    } else {
      return fr;
    }
  }

  /**
   * Puts the name under "godname", the key onCreateLoader reads.
   */
  private void searchGod(String godName) {
    Bundle args = new Bundle();
    args.putString("godname", godName);
    startLoader(loaderId, args, this);
  }

  /**
   * Marks the search as running and restarts the loader, so a newer search replaces one still
   * pending. With no LoaderManager nothing starts and loading keeps its old value; the result is
   * false in both cases.
   */
  @Override
  protected boolean startLoader(Integer id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
    LoaderManager lm = getLoaderManager();
    if (lm != null) {
      Map<Integer, Boolean> m = new HashMap<>();
      m.put(id, true);
      loading = true;
      lm.restartLoader(id, args, callbacks);
    }
    return false;
  }

  /**
   * Replaces items with a fresh list on every call, so callers must reassign adapter.items
   * afterwards. Order: filter cell, invite row, monster row, guild council, friends or an
   * empty-state line, the blocked button, then the name-search rows.
   */
  @Override
  protected void prepareItems() {
    items = new ArrayList<>();

    // While the registration flag is on, only the prompt and its hint are shown and every later
    // row is skipped.
    if (DalvalioApp.heroState.isDmoOn()) {
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
        put("cell", "center_italic");
        put("type", "finish_reg");
        put("loc_id", R.string.finish_registration);
        put("c_type", CellAdapter.CELL_CENTER_ITALIC);
      }}));
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
        put("cell", "center_text");
        put("type", "string");
        put("loc_id", R.string.finish_registration_hint);
        put("c_type", CellAdapter.CELL_CENTER_TEXT);
        put("click_disabled", 1);
      }}));
      return;
    }

    if (menuEnabled != null && menuEnabled && searchable != null && searchable) {
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
        put("cell", "friends_filter");
        put("type", "friends_filter");
        put("c_type", CellAdapter.CELL_FRIENDS_FILTER);
        put("value", getSearchQuery());
      } }));
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "dummy");
        put("type", "string");
        put("c_type", CellAdapter.CELL_DUMMY);
      } }));
    }

    // invites_left also decides the invite_monster button further down.
    final Integer invites_left = DalvalioApp.heroState.getInt("invites_left");
    if (invites_left != null && invites_left > 0) {
      final String message_prefix = getContext().getString(R.string.invite_friend_format);
      final String ff_invite_active = String.format(message_prefix, invites_left);
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "button");
        put("type", "invite_friend");
        put("value", ff_invite_active);
        put("c_type",CellAdapter.CELL_BUTTON);
      } }));
    } else {
      final String ff_invite_inactive = getContext().getString(R.string.no_invites_left);
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "center_text");
        put("type", "string");
        put("value", ff_invite_inactive);
        put("c_type",CellAdapter.CELL_CENTER_TEXT);
        put("click_disabled", 1);
      } }));
    }

    // At level 12 and above: a player who already named a monster sees that name as plain text;
    // otherwise the invite_monster button appears only while invites remain.
    if (DalvalioApp.heroState.getInt("level") >= 12) {
      String inv_m = DalvalioApp.heroState.getString2("inv_m");
      if (inv_m != null && inv_m.length() > 0) {
        String din = getString(R.string.invited_monster_format);
        din = String.format(din,inv_m);
        final String monster_name = din;
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
          put("cell", "center_text");
          put("type", "string");
          put("value", monster_name);
          put("c_type", CellAdapter.CELL_CENTER_TEXT);
          put("click_disabled", 1);
        } }));
      } else if (invites_left != null && invites_left > 0) {
        String din = getString(R.string.invite_monster);
        final String monster_name = din;
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
          put("cell", "button");
          put("type", "invite_monster");
          put("value", monster_name);
          put("c_type", CellAdapter.CELL_BUTTON);
        }}));
      }
    }

    String gc_name = DalvalioApp.heroState.getClan();
    if (gc_name != null && gc_name.length() > 0){
      final String gc_updates;
      // The badge is the count of new council messages, gcMidSaved minus gcMid, and stays empty
      // when either is null, gcMid is 0 or nothing is new. Example: 410 and 400 give "10"; 1500
      // and 400 give 1100, shown as "999+", and a difference of exactly 999 also shows "999+".
      if(DalvalioApp.heroState.gcMidSaved != null && DalvalioApp.heroState.gcMid != null && DalvalioApp.heroState.gcMid != 0 && DalvalioApp.heroState.gcMidSaved > DalvalioApp.heroState.gcMid) {
        int updates = DalvalioApp.heroState.gcMidSaved - DalvalioApp.heroState.gcMid;
        gc_updates = (updates < 999 ? ((Integer) updates).toString(): "999+");
      }
      else
        gc_updates = "";
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "button");
        put("type", "guild_council");
        put("loc_id", R.string.guild_council);
        put("badge", gc_updates);
        put("c_type", CellAdapter.CELL_BADGE_BUTTON);
      }}));
    }

    // Each friend row wraps the friend's map unchanged, so keyOf and matchesEntry read its fields
    // directly.
    ArrayList<Map> filtered_friends = filterFriends();
    if (filtered_friends != null && filtered_friends.size() > 0) {
      for (Map f : filtered_friends) {
        final Map<String, Object> friend = f;
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
          put("cell","friend");
          put("type","string");
          put("object",friend);
          put("c_type",CellAdapter.CELL_FRIEND);
        }}));
      }

      String m_footer = getContext().getString(R.string.friends_footer);
      final String footer = m_footer;
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "footer");
        put("type", "string");
        put("value", footer);
        put("c_type",CellAdapter.CELL_FOOTER);
      }}));
    } else if (DalvalioApp.userData._initialState != null && !DalvalioApp.userData._initialState) {
      String m_error = getContext().getString(R.string.friends_error);
      final String error = m_error;
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "center_text");
        put("type", "string");
        put("value", error);
        put("c_type",CellAdapter.CELL_CENTER_TEXT);
        put("click_disabled", 1);
      }}));
    } else if (searchMode != null && searchMode) {
      String m_sr = getContext().getString(R.string.friends_search_empty);
      final String sr = m_sr;
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "center_text");
        put("type", "string");
        put("value", sr);
        put("c_type",CellAdapter.CELL_CENTER_TEXT);
        put("click_disabled", 1);
      }}));
    } else {
      String m_nf = getContext().getString(R.string.no_friends);
      final String nf = m_nf;
      items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
        put("cell", "center_text");
        put("type", "string");
        put("value", nf);
        put("c_type",CellAdapter.CELL_CENTER_TEXT);
        put("click_disabled", 1);
      }}));
    }

    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
      put("cell", "button");
      put("type", "show_blocked");
      put("loc_id", R.string.FRIENDS_TITLE);
      put("c_type", CellAdapter.CELL_BUTTON);
    }}));

    // A server lookup is offered only for queries of three or more characters; during a lookup the
    // button is replaced by a non-clickable "searching" line.
    if (searchMode && searchQuery.length() >= 3) {
      if (!loading) {
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
          put("cell", "button");
          put("type", "search_god");
          put("loc_id", R.string.search_god);
          put("c_type", CellAdapter.CELL_BUTTON);
        } }));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "dummy");
                put("type", "string");
                put("c_type", CellAdapter.CELL_DUMMY);
              }
            }));
      } else {
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
          put("cell", "center_text");
          put("type", "string");
          put("loc_id", R.string.searching_god);
          put("c_type", CellAdapter.CELL_CENTER_TEXT);
          put("click_disabled", 1);
        } }));
      }
    }
  }

  /**
   * Only registers the update receiver for three local broadcast actions; the rows themselves are
   * built by prepareItems. filter_update is the action the filter field's watcher sends.
   */
  @Override
  protected void loadItems() {
    receiver =  new FriendsUpdateReceiver(this);
    LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver,new IntentFilter("friends_update"));
    LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver,new IntentFilter("gc_update"));
    LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver,new IntentFilter("filter_update"));
  }

  @Override
  public void onLoaderReset(Loader<HashMap> loader) { }

  /**
   * Runs on the main thread with the loader's map. On a "success" status the god page opens for
   * the current query, and in every case the rows are rebuilt so the "searching" line turns back
   * into the button.
   */
  @Override
  public void onLoadFinished(Loader<HashMap> loader, HashMap m) {
    if (m != null) {
      final Integer cmd = (Integer) m.get("cmd");
      final JSONObject result = (JSONObject) m.get("response");
      if (cmd == loaderId) {
        if (result != null) {
          String status = result.optString("status");
          if (status != null && status.equals("success")) {
            GVBrowser.openGodPage(getHostActivity(), searchQuery);
            loading = false;
          }
        }
        loading = false; // a search that failed ends too
        prepareItems();
        adapter.items = items;
        // Refreshes the whole list instead of diffing, since every row may have changed.
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Group 7 is the group addContextMenuItems uses, and filter holds the friend row that was
   * long-pressed. Item ids: 0 copy name, 15 block, 28 challenge, 14 open page, 16 remove friend,
   * 33 remove from blocked, 34 pin, 35 unpin.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getGroupId()!= 7) return false;
    if (filter != null) {
      String cell_type = (String) filter.get("cell");
      // Menus are only built for friend rows, but filter is rechecked here before "object" is
      // read.
      if (cell_type.equals("friend")) {
        Map o = (Map) filter.get("object");
        final String fname = (String) o.get("name");
        switch (item.getItemId()) {
          case 0:  // Copy name
            AppHelpers.copyToClipboard(fname);
            return true;
          case 15:
            String delete_string = getString(R.string.ban_friend_confirm);
            delete_string = String.format(delete_string, fname);
            new android.app.AlertDialog.Builder(getHostActivity())
                .setTitle(R.string.confirm_title)
                .setMessage(delete_string)
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    try {
                      // An IllegalArgumentException from dismissing is ignored so closing the
                      // dialog cannot crash the screen.
                      dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                  }
                })
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // The block runs only after the player confirms; the named friend comes from
                    // the row captured at menu time.
                    DalvalioApp.userData.blockFriend(fname);
                  }
                })
                .show();
            return true;
          case 28: // Challenge to fight
            final String iname = fname;
            new android.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.challenge_confirm, fname))
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // The challenge is sent in the background with the friend's name under
                    // "godname".
                    Bundle args = new Bundle();
                    args.putString("godname", iname);
                    (new OpponentTask()).execute(args);
                  }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // do nothing
                  }
                })
                .show();
            return true;
          case 14: // Open in browser
            GVBrowser.openGodPage(getHostActivity(), fname);
            return true;
          case 16:
            new android.app.AlertDialog.Builder(getHostActivity())
                .setTitle(R.string.delete_friend)
                .setMessage(R.string.delete_friend_confirm)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    try {
                      dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                  }
                })
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // The removal happens only on confirmation; this dialog's message is fixed and
                    // does not include the name.
                    DalvalioApp.userData.removeFriend(fname);
                  }
                })
                .show();
            return true;
          case 33:
            String delete_blocked_string = getString(R.string.delete_blocked_friend_confirm);
            delete_blocked_string = String.format(delete_blocked_string, fname);
            new android.app.AlertDialog.Builder(getHostActivity())
                .setTitle(R.string.confirm_title)
                .setMessage(delete_blocked_string)
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    try {
                      dialog.dismiss();
                    } catch (IllegalArgumentException e) { }
                  }
                })
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    DalvalioApp.userData.deleteBlockedFriend(fname);
                  }
                })
                .show();
            return true;
          case 34: // Pin
            // Pinning changes the friend's "p" value, which both addContextMenuItems and the diff
            // check read.
            DalvalioApp.userData.setPinned(fname, true);
            return true;
          case 35: // Unpin
            DalvalioApp.userData.setPinned(fname, false);
            return true;
          default:
            // Ids with no case here, such as the disabled countdown item 29, go to the base
            // handler.
            return super.onContextItemSelected(item);
        }
      } else {
        return false;
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The if-else chain is overridden by the line that follows it, so searchable is always false and
   * the options menu builds the action-bar search view. Options-menu callbacks are enabled so
   * onCreateOptionsMenu is called.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Configuration config = getResources().getConfiguration();
    if (!DalvalioApp.initialized && config.orientation == Configuration.ORIENTATION_PORTRAIT) searchable = true;
    else if (getResources().getBoolean(R.bool.use_logo)) searchable = false;
    else searchable = true;
    // always use the action bar search instead of the filter cell
    searchable = false;
    menuEnabled = true;
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
    if (!menuEnabled) return;
    if (!searchable) {
      // The search view is built with the action bar's themed context so it matches the bar's
      // styling; this assumes the host activity has a support action bar.
      Context actionBarContext = getHostActivity().getSupportActionBar().getThemedContext();
      final SearchView searchView = new SearchView(actionBarContext);
      searchView.setQueryHint(getContext().getString(R.string.search_hint));
      final MenuItem searchItem = menu.add("Search");
      searchItem.setIcon(R.drawable.search)
          .setActionView(searchView)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

      MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
          // Expanding only turns search mode on; the rows are rebuilt on the first query change.
          setSearchMode(true);
          return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
          // Collapsing ends search mode and rebuilds the full list; searchQuery keeps its text,
          // but filterFriends ignores it outside search mode.
          setSearchMode(false);
          prepareItems();
          adapter.items = items;
          adapter.notifyDataSetChanged();
          return true;
        }
      });

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
          // Each edit cancels the "searching" state so the search_god button reflects the new
          // query, then lowercases the query and rebuilds the rows.
          setLoading(false);
          setSearchQuery(query.toLowerCase(DalvalioApp.locale));
          prepareItems();
          adapter.items = items;
          adapter.notifyDataSetChanged();
          return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
          // Submitting only drops focus; returning false leaves the default handling in place.
          searchView.clearFocus();
          return false;
        }
      });
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // The layout id is assigned before the base onCreateView call.
    layoutResId = R.layout.fragment_friends;
    View vw = super.onCreateView(inflater, parent, savedInstanceState);

    EditText et = vw.findViewById(R.id.filter_text);
    // Broadcasts filter_update with the new text in "f_string" only when it differs from the
    // static filterText, so repeated identical values send nothing.
    et.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String ft = s.toString();
        if (!ft.equals(filterText)) {
          filterText = ft;
          Intent i = new Intent("filter_update");
          i.putExtra("f_string", ft);
          LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
        }
      }
    });

    return vw;
  }

  /**
   * Dispatches on the row's type; friend rows have type "string", so they are matched by their
   * cell name instead. Rows marked click_disabled carry types no branch handles.
   */
  @Override
  public void onCellClick(View v, int vId, Map item){
    String itemName = (String) item.get("cell");
    String itemType = (String) item.get("type");
    if (itemType.equals("invite_friend")) {
        Intent in_friend = new Intent(getHostActivity(), InviteFriendActivity.class);
        startActivity(in_friend);
    } else if (itemType.equals("invite_monster")) {
        showMonsterNameDialog();
    } else if (itemType.equals("guild_council")) {
        Intent intent = new Intent(getHostActivity(), GuildCouncilActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("guild_name", DalvalioApp.heroState.getClan());
        intent.putExtras(bundle);
        if (isAdded()) startActivity(intent);
    } else if (itemName.equals("friend")) {
        Map o = (Map) item.get("object");
        final String fname = (String) o.get("name");
        // The friend is marked seen before the message screen opens; isAdded keeps a detached
        // fragment from starting it.
        DalvalioApp.userData.markSeen(fname);
        Intent intent = new Intent(getHostActivity(), FriendMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("friend_name", fname);
        intent.putExtras(bundle);
        if (isAdded()) startActivity(intent);
    } else if (itemType.equals("show_blocked")) {
      FragmentManager fm = getSupportFragmentManager();
      FriendsDialog fd = new FriendsDialog();
      String tag = "blocked_friends_dialog";
      fd.show(fm, tag);
    } else if (itemType.equals("search_god")) {
      // Looks up the query as typed into the search view, already in lower case.
      searchGod(searchQuery);
    } else if (itemType.equals("finish_reg")) {
      // Opens the registration page on the configured host.
      GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.getHost(), "/login/register_finish");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    reloadData();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * The network check runs on a background thread; the response is tagged with the loader id under
   * "cmd" so onLoadFinished can match it. args must hold "godname", and searchGod always supplies
   * it. forceLoad starts the work as soon as the loader is created.
   */
  @Override
  public Loader<HashMap> onCreateLoader(final int id, final Bundle args) {
    final Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(getActivity()) {
      @Override
      public HashMap loadInBackground() {
        HashMap response = new HashMap();
        response.put("cmd", id);
        String godName = args.getString("godname");
        response.put("response", id == loaderId ? MobApi.checkGnName(godName) : null);
        return response;
      }
    };
    loader.forceLoad();
    return loader;
  }

  /**
   * Builds the long-press menu only for friend rows and stores the row in filter for
   * onContextItemSelected. Copy name and open page are always offered; challenge needs a hero not
   * in an arena fight, with health above 0, at level 10 or above and arena not disabled.
   */
  @Override
  public void addContextMenuItems (ContextMenu cMenu, int pos){
    if (pos >= items.size()) return;
    Map item = (Map) items.get(pos);
    String cell_type = (String) item.get("cell");
    if (!cell_type.equals("friend")) return;
    filter = item;
    cMenu.add(7, 0, 0,getText(R.string.copy_name));  //Copy name

    cMenu.add(7, 14, 0, getText(R.string.open_god_page));  //Open in browser

    Integer level = DalvalioApp.heroState.getInt("level");
    Boolean is_fighting = DalvalioApp.heroState.getFlag("arena_fight");
    Integer hp = DalvalioApp.heroState.getInt("health");
    // hp and level are unboxed, so the hero state must hold both values.
    if(is_fighting != null && !is_fighting && hp > 0) {
      Boolean arena_disabled = DalvalioApp.heroState.getFlag("is_arena_disabled");
      if(level >= 10 && !arena_disabled) {
        Integer chfr_after = DalvalioApp.heroState.getInt("chfr_after");
        // chfr_after is a wait in seconds, shown as a disabled countdown item. Example: 5400 gives
        // 1 hour and ceil(90 - 60) = 30 minutes; 59 gives 0 hours, so the minutes-only format with
        // ceil(0.98) = 1.
        if(chfr_after > 0) {
          int fight_after_hours = chfr_after / 3600;
          int fight_after_minutes = (int)Math.ceil(chfr_after /60.0f - fight_after_hours * 60);
          String chf_after_text ;
          if (fight_after_hours > 0)
            chf_after_text = String.format(getString(R.string.hours_minutes_format), fight_after_hours, fight_after_minutes);
          else
            chf_after_text = String.format(getString(R.string.minutes_format), fight_after_minutes);
          MenuItem an = cMenu.add(7, 29, 0, String.format("%s %s", getString(R.string.challenge_after), chf_after_text));
          an.setEnabled(false);
        } else {
          // With no wait left, the challenge item appears only when the server flags it as
          // available.
          Boolean can_fight = DalvalioApp.heroState.getFlag("is_chf_available");
          if (can_fight != null && can_fight) {
            cMenu.add(7, 28, 0, getString(R.string.challenge));
          }
        }
      }
    }
    Map o = (Map) item.get("object");
    // A non-null "p" means the friend is pinned, so only the unpin item is offered; otherwise only
    // pin.
    if (o.get("p") != null) cMenu.add(7, 35, 0, getText(R.string.unpin_friend));
    else cMenu.add(7, 34, 0, getText(R.string.pin_friend));
    cMenu.add(7, 15, 0, getText(R.string.ban_friend));
    cMenu.add(7, 33, 0, getText(R.string.delete_blocked_friend));  //Remove from blocked
    cMenu.add(7, 16, 0, getText(R.string.delete_friend));

  }

  /**
   * Reports to the base class that this list supports pull-to-refresh.
   */
  @Override
  public Boolean usesSwipeRefresh() {
    return true;
  }
}
