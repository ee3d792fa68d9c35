package app.achievements;

import app.util.DateParser;
import app.util.JsonConverter;
import app.util.Toaster;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FriendsManager {

    // command ids
    private final Integer _acceptCmd = 3, _declineCmd = 6, _removeCmd = 4, _fetchCmd = 1, _fetchMoreCmd = 5, _refreshCmd = 2,
            _pinCmd = 7, _inviteCmd = 8, _blockCmd = 9;
    private final Integer _unblockCmd = 10;

    // state
    private HashMap _friendsByName = new HashMap();
    public ArrayList _friendList = new ArrayList();
    private Integer _savedMid, _knownMid, _savedMidCount, _pinnedCount;
    private Boolean _dirty, _loading, _refreshing;
    public Boolean _initialState;
    // Pinned friends first, then by message
    private final Comparator<Map> pinnedFirst = new Comparator<Map>() {
        @Override
        public int compare(Map o1, Map o2) {
            // if both are pinned use msg
            if (o2.get("p") != null && o1.get("p") != null)
                return compareMessages(o1, o2);
            // if only one is , that goes first
            else if (o2.get("p") == null && o1.get("p") != null)
                return -1;
            else if (o2.get("p") != null && o1.get("p") == null)
                return 1;
                // none are pinned use msg
            else
                return compareMessages(o1, o2);
        }
    };


    FriendsManager() {
        resetState();
        // get the existing friend list and id, if we have them
        String user = DalvalioApp.preferences.getUserName();
        if (null != user && user.length() > 0) {
            String js = DalvalioApp.preferences.getString(cacheKey());
            String key = cacheKey();
            if (js != null && js.length() > 0) {
                JSONArray json = null;
                try {
                    json = new JSONArray(js);
                    // load the list stored in preferences, then drop it from there
                    applyUpdate(parseFriends(json, false), false, null);
                    DalvalioApp.preferences.remove(cacheKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // try to load from disk
            else if (!loadJsonCache()) {
                try {
                    FileInputStream fis = DalvalioApp.instance.openFileInput(key);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    _friendsByName = (HashMap) ois.readObject();
                    _dirty = true; // so it goes to JSON
                    applyUpdate(buildFullUpdate(new ArrayList()), false, null); // to get names etc
                    ois.close();
                    fis.close();
                } catch (OptionalDataException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                }  // ignore, normal
                catch (IOException e) {
                    e.printStackTrace();
                }
            }


            _knownMid = _savedMid = DalvalioApp.preferences.getInt(String.format("%s_mid", key));
            _savedMidCount = DalvalioApp.preferences.getInt(String.format("%s_midn", key));

        }
    }

    private void resetState() {
        _savedMid = _savedMidCount = -1;
        _pinnedCount = 0;
        _loading = _refreshing = false;
        _initialState = true; // until we get our first update
        _knownMid = -1;
        _dirty = false;
    }

    private String cacheFileName() {
        return String.format("%s.json", cacheKey());
    }

    private void saveCache() {
        // N.B. Must capture all members into locals so that all correspond to the data
        // even if other threads continue to run while this one is saving.

        // Build new JSON from the (new) friend list object:
        final HashMap copy = new HashMap(_friendsByName);
        final Integer mid = _savedMid, midn = _savedMidCount;
        final String key = cacheKey();
        final String file = cacheFileName();
        new Thread(new Runnable() {
            public void run() {

                byte[] data;
                try {
                    JSONObject jo = (JSONObject) JsonConverter.convertToJson(copy);
                    data = jo.toString().getBytes("UTF-8");
                    FileOutputStream fos = DalvalioApp.instance.openFileOutput(file, Context.MODE_PRIVATE);
                    fos.write(data);
                    fos.close();

                    DalvalioApp.preferences.putInt(String.format("%s_mid", key), mid);
                    DalvalioApp.preferences.putInt(String.format("%s_midn", key), midn);

                    _knownMid = mid;
                    _dirty = false;

                    // remove the old serialized cache file
                    DalvalioApp.instance.deleteFile(key);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void applyUpdate(FriendsUpdate update, Boolean forced, Integer mid) {

        if (update == null)
            return;

        _initialState = false;
        if (update.changed) {
            _friendsByName = update.byName;
            _friendList = update.list;
            _pinnedCount = update.pinned;
            broadcastFriendsChanged();
            // then send the friend update notifications
            for (String name : update.newNames)
                broadcastFriendUpdate(name);
        }
        // If the update isn't "changed", we might still need to raise a "completed" event.
        else if (forced != null && forced) {
            broadcastFriendsChanged();
        }
        boolean changedOrForced = false;
        // the mid is updated after the data has been applied
        if (mid != null) {
            changedOrForced = (_savedMid == null || !_savedMid.equals(mid));
            _savedMid = mid;
        }
        if ((forced != null && forced) || changedOrForced) {
            Intent i = new Intent("friends_update_completed");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(i);
        }
    }


    private boolean loadJsonCache() {
        try {
            FileInputStream fis = DalvalioApp.instance.openFileInput(cacheFileName());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int c;
            while ((c = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, c);
            }
            fis.close();
            JSONObject json = new JSONObject(bos.toString("UTF-8"));
            _friendsByName = new HashMap(JsonConverter.toMap(json));
            applyUpdate(buildFullUpdate(new ArrayList()), false, null); // to get names etc
            //Note: Intentionally not marking as dirty because this data is already on disk!
            return true;
        } catch (FileNotFoundException e) {
            /*ignore, normal!*/
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void broadcastFriendUpdate(String name) {
        Intent i = new Intent("friend_update");
        i.putExtra("name", name);
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(i);
    }

    private void broadcastFriendsChanged() {
        Intent i = new Intent("friends_update");
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(i);
    }

    private long sentAtMillis(Map m) {
        Object msms = m.get("sent_at_ms");
        if (msms instanceof Number)
            return ((Number) msms).longValue();
        long result = -1;
        String s = (String) m.get("sent_at");
        if (s != null && s.length() > 0)
            result = DateParser.parse(s).getMillis();
        m.put("sent_at_ms", result);
        return result;
    }

    private int compareMessages(Map o1, Map o2) {

        Map om1 = (Map) o1.get("msg");
        Map om2 = (Map) o2.get("msg");
        if (om1 != null && om2 != null) {
            // show later messages at top
            return Long.compare(sentAtMillis(om2), sentAtMillis(om1));
        } else if (om1 == null && om2 != null) {
            // and if the other is not null that wins
            return 1;
        } else if (om2 == null && om1 != null) {
            // if one is other wins
            return -1;
        } else {
            // if neither has a message, winner is earlier in namespace
            String n1 = (String) o1.get("name");
            String n2 = (String) o2.get("name");
            return n1.compareTo(n2);
        }
    }


    private String cacheKey() {
        return String.format("fr_upd_%s", DalvalioApp.preferences.getUserName().toLowerCase(DalvalioApp.locale));
    }

    private ArrayList<Map> sortedFriends(Map namedFriends) {
        ArrayList<Map> result = new ArrayList<Map>();
        for (Object o : namedFriends.values())
            result.add((Map) o);
        Collections.sort(result, pinnedFirst);
        return result;
    }

    private FriendsUpdate parseFriends(JSONArray friendArray, boolean isBuildingEntireList) {
        try {
            // marshall to strongly typed Map/List for code simplicity
            ArrayList friendObjects = (ArrayList) JsonConverter.toList(friendArray);
            if (isBuildingEntireList) {
                return buildFullUpdate(friendObjects);
            } else {
                return buildDiffUpdate(friendObjects);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private FriendsUpdate buildDiffUpdate(ArrayList input) {


        // if our current list is empty the entire result is not reported as new because
        // we have no reference point to determine new-ness.
        FriendsUpdate result = new FriendsUpdate();
        boolean bootstrapping, knownChange = false;
        ArrayList<String> newFriendArray = new ArrayList<String>();
        HashMap nbn = new HashMap();
        Integer pinnedCount = 0;
        String loginName = DalvalioApp.heroState.getName().toLowerCase();
        bootstrapping = (_friendList.size() == 0 && input.size() > 1);
        knownChange = (input.size() != _friendList.size());


        for (int idx = 0; idx < input.size(); idx++) {
            Map m1 = (Map) input.get(idx),
                    m2;

            String name = (String) m1.get("name");
            m2 = (Map) _friendsByName.get(name);
            if (m2 != null) {
                boolean diffFound = false;
                Map mm1 = (Map) m1.get("msg"), mm2 = (Map) m2.get("msg");
                Boolean r1 = false, r2 = false;

                if (mm1 != null)
                    r1 = (Boolean) mm1.get("read");
                if (mm2 != null)
                    r2 = (Boolean) mm2.get("read");

                if ((m2.get("p") == null && m1.get("p") != null) || (m2.get("p") != null && m1.get("p") == null)) {
                    diffFound = true;
                    // preserve the newness if any
                    if (m2.get("is_new") != null)
                        m1.put("is_new", m2.get("is_new"));
                }

                // keep track of all pinned things
                if (m1.get("p") != null) {
                    pinnedCount++;
                }

                // check for new messages or missing messages
                if (mm2 == null && mm1 != null) {
                    // new message
                    diffFound = true;
                    String from = (String) mm1.get("from");
                    Boolean readState = (Boolean) mm1.get("read");
                    m1.put("is_new", !from.toLowerCase().equals(loginName) && readState == null); // the friend's first message is new, one's own is not
                    newFriendArray.add(name);
                } else if (mm2 != null && mm1 == null) {
                    diffFound = true; // message removed
                } else if (mm2 != null && mm1 != null) {
                    // both present, determine if its old to new
                    Integer mm1id = (Integer) mm1.get("id");
                    if (!mm2.get("id").equals(mm1id)) {
                        // new message!
                        diffFound = true;
                        String from = (String) mm1.get("from");
                        if (!from.toLowerCase().equals(loginName) && null == r1) m1.put("is_new", true);
                        newFriendArray.add(name);
                    }
                    // same message, check the read state
                    else if (r1 != null) {
                        if (r2 != null && r1 != r2)
                            diffFound = true;
                        if (r1 && (r2 == null || r1 != r2)) {
                            // the read has flipped from unread to read
                            diffFound = true;
                            m1.put("is_new", false);
                        } else if (!r1 || !r2) { // if they are both read we can skip it
                            m1.put("is_new", true);
                            newFriendArray.add(name);
                        }
                    }
                }

                // keep the incoming object if it differs, otherwise the existing one
                if (diffFound) {
                    knownChange = true;
                    nbn.put(name, m1);
                } else {
                    nbn.put(name, m2);
                }
            } else {
                knownChange = true;
                // check this message and set new to false if it is old or already read
                Map firstMessage = (Map) m1.get("msg");
                if (firstMessage != null) {
                    Boolean read = (Boolean) firstMessage.get("read");
                    org.joda.time.Days age = org.joda.time.Days.daysBetween(DateParser.parse((String) firstMessage.get("sent_at")), new org.joda.time.DateTime());
                    if ((age.getDays() <= 90) && (read == null || !read)) {
                        // within 90 days and not read: new unless the logged-in hero sent it
                        if (!((String) firstMessage.get("from")).toLowerCase().equals(loginName))
                            m1.put("is_new", true);
                    } else {
                        // 90+ days, or already read, so we don't want to show it as new
                        m1.put("is_new", false);
                    }
                }
                nbn.put(name, m1);
                if (!bootstrapping)
                    newFriendArray.add(name);
            }
        }
        result.changed = knownChange;
        result.byName = nbn;
        result.list = input;
        result.pinned = pinnedCount;
        result.newNames = newFriendArray;
        return result;
    }

    // merges the given entries into a copy of the current friends
    private FriendsUpdate buildFullUpdate(ArrayList friendsList) {
        FriendsUpdate result = new FriendsUpdate();
        HashMap byName = new HashMap(_friendsByName);


        ArrayList<String> newFriendArray = result.newNames;
        String loginName = DalvalioApp.heroState.getName();
        boolean changeDetected = false;
        Integer pinnedCount = 0;
        for (int idx = 0; idx < friendsList.size(); idx++) {
            Map m1 = (Map) friendsList.get(idx),
                    m2;

            String name = (String) m1.get("name");
            changeDetected = false;

            m2 = (Map) byName.get(name);
            // if its NOT currently keyed, it is added to the list directly
            if (m2 == null) {
                // set new to false if the message was already read
                Map m = (Map) m1.get("msg");
                if (m != null) {
                    Boolean read = (Boolean) m.get("read");
                    if (read != null && read) {
                        m1.put("is_new", false);
                    }
                }


                byName.put(name, m1);
                newFriendArray.add(name);
            } else {
                // known friend: determine whether the incoming data differs from ours

                if ((m2.get("p") == null && m1.get("p") != null) || (m2.get("p") != null && m1.get("p") == null))
                    changeDetected = true;

                Map mm1 = (Map) m1.get("msg"), mm2 = (Map) m2.get("msg");
                if (mm2 == null && mm1 != null) {
                    changeDetected = true;  // message exists now it didn't before
                    String from = (String) mm1.get("from");
                    Boolean readState = (Boolean) mm1.get("read");
                    m1.put("is_new", !from.equalsIgnoreCase(loginName) && readState == null); // the friend's first message is new, one's own is not
                } else if (mm2 != null && mm1 == null) {
                    changeDetected = true;
                } else if (mm2 != null && mm1 != null) {
                    // check for new message

                    Integer mm2id = (Integer) mm2.get("id"), mm1id;
                    mm1id = (Integer) mm1.get("id");
                    String from = (String) mm1.get("from");
                    Boolean readState = (Boolean) mm1.get("read");
                    Boolean wasNew = (Boolean) m2.get("is_new");

                    if ((wasNew != null && wasNew) && (readState == null) && (from.equals(name))) {
                        // already new: only a newer message counts as a change
                        if (mm1id > mm2id) {
                            changeDetected = true;
                            m1.put("is_new", true);
                        }
                    } else if (!mm2id.equals(mm1id)) {
                        changeDetected = true;  // id is different
                        if (from.equals(name) && readState == null) m1.put("is_new", true); // mark as new because it came from them
                    }
                }
                if (changeDetected) {
                    byName.put(name, m1);
                    newFriendArray.add(name);
                }
            }
        }
        ArrayList unsorted;
        if (_friendList.size() == _friendsByName.size()) {
            // build off existing list and re-insert the changed entries in order
            unsorted = new ArrayList(_friendList);
            Map m1;
            for (String newFriendName : newFriendArray) {
                m1 = (Map) byName.get(newFriendName);
                // first find and remove from existing list
                for (int foundit = 0; foundit < unsorted.size(); foundit++) {
                    if (newFriendName.equals(((Map) unsorted.get(foundit)).get("name"))) {
                        unsorted.remove(foundit);
                        break;
                    }
                }

                // insert at its sorted position
                int fidx = 0;
                while (fidx < unsorted.size() && pinnedFirst.compare(m1, (Map) unsorted.get(fidx)) >= 0)
                    fidx++;
                unsorted.add(fidx, m1);
            }
        } else {
            unsorted = sortedFriends(byName);
        }


        // regardless we must account for pinned members and keep track of count
        for (Object o : unsorted) {
            Map m1 = (Map) o;
            if (m1.get("p") != null)
                pinnedCount++;
        }

        result.byName = byName;
        result.list = unsorted;
        result.pinned = pinnedCount;
        result.changed = Boolean.TRUE;
        return result;
    }


    //
    // Public API (all requests)
    //

    public void requestRefresh() {
        // If its already on the way, we don't stack requests on it.
        if (!_refreshing) {
            _refreshing = true;
            Bundle b = new Bundle();
            b.putInt("cmd", _refreshCmd);
            new FriendsTask().execute(b);
        }
    }

    public JSONArray getCachedFriends() {
        Long expireAt = DalvalioApp.preferences.getLong("fr_chft");
        if (null != expireAt) {
            String json = DalvalioApp.preferences.getString("fr_chf");
            if (null != json && json.length() > 0) {
                long now = System.currentTimeMillis() / 1000;
                if (now - expireAt < 300) {
                    try {
                        return new JSONArray(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }


    public void inviteMonster(String m) {
        Bundle b = new Bundle();
        b.putString("monster_name", m);
        b.putInt("cmd", _inviteCmd);
        new FriendsTask().execute(b);
    }

    public Boolean hasFriend(String name) {
        return _friendsByName.get(name) != null ? true : false;
    }

    public Boolean isFriend(String name) {
        return hasFriend(name);
    }

    public boolean isNewMessageFrom(String name) {
        return isNewFriend(name);
    }

    public void markAsRead(String name) {
        markSeen(name);
    }

    public void setPinned(String friendName, Boolean pinState) {
        pinFriend(friendName, pinState);
    }

    public void sendMonsterName(String m) {
        inviteMonster(m);
    }

    // takes a god off the list of blocked friends
    public void deleteBlockedFriend(String friendName) {
        Bundle b = new Bundle();
        b.putString("friend_name", friendName);
        b.putInt("cmd", _unblockCmd);
        new FriendsTask().execute(b);
    }

    // mutes (or unmutes) the notifications of a friend's messages, kept per friend
    public void toggleFriendMute(String friendName) {
        String key = String.format("fr_mute_%s", friendName);
        DalvalioApp.preferences.putBool(key, !DalvalioApp.preferences.getBool(key, false));
    }

    public boolean isNewFriend(String name) {
        boolean result = false;
        if (_friendsByName != null) {
            Map o = (Map) _friendsByName.get(name);
            if (o != null) {
                Boolean ms = (Boolean) o.get("is_new");
                if (ms != null)
                    result = ms;
            }
        }
        return result;
    }

    public Boolean isPinned(String name) {
        if (_friendsByName.get(name) != null && ((Map) _friendsByName.get(name)).get("p") != null) {
            return true;
        }
        return false;
    }

    public void markSeen(String name) {
        if (_friendsByName != null) {
            Map o = (Map) _friendsByName.get(name);
            if (o != null) {
                // mark seen in our list
                o.put("is_new", false);
            }
        }
    }

    public void saveIfChanged() {
        if (_savedMid.equals(_knownMid) && !_dirty)
            return;
        saveCache();
    }

    public void pinFriend(String friendName, Boolean pinState) {

        Bundle b = new Bundle();
        b.putString("friend_name", friendName);
        b.putBoolean("p", pinState);
        b.putInt("cmd", _pinCmd);
        new FriendsTask().execute(b);

    }

    public void blockFriend(String friendName) {

        Bundle b = new Bundle();
        b.putString("friend_name", friendName);
        b.putInt("cmd", _blockCmd);
        new FriendsTask().execute(b);
    }

    public void cacheFriendsChf(JSONArray chf) {
        DalvalioApp.preferences.putString("fr_chf", chf.toString());
        DalvalioApp.preferences.putLong("fr_chft", new Long(System.currentTimeMillis() / 1000));
    }

    //
    // Public API (response commands)
    //
    public void declineFriend(String friendName) {
        Bundle b = new Bundle();
        b.putString("friend_name", friendName);
        b.putInt("cmd", _declineCmd);
        new FriendsTask().execute(b);
    }

    public void acceptFriend(String friendName) {
        Bundle b = new Bundle();
        b.putString("friend_name", friendName);
        b.putInt("cmd", _acceptCmd);
        new FriendsTask().execute(b);
    }

    public void removeFriend(String friendName) {
        Bundle b = new Bundle();
        b.putString("friend_name", friendName);
        b.putInt("cmd", _removeCmd);
        new FriendsTask().execute(b);
    }

    // If the count moved by a small amount matching the mid, fetch just those entries.
    // Returns true if a request was started.
    public boolean checkLoadMore(Integer mid, Integer count) {

        if (_friendsByName == null || _friendsByName.size() <= 0 || _loading)
            return false;

        // nothing new, nothing to do
        if (_savedMidCount.equals(count))
            return false;

        // short "count" means new messages
        int shortCount = count - _savedMidCount + _pinnedCount;
        // outside the max
        int dl = mid - _savedMid + _pinnedCount;
        // save the last count for the next check.
        _savedMidCount = count;

        // If we're still waiting on the initial friend download, skip.
        if (_initialState)
            return false;

        // only fetch small consistent updates
        if (shortCount > 0 && shortCount == dl && shortCount < 10) {
            _loading = true;
            Bundle b = new Bundle();
            b.putInt("cmd", _fetchMoreCmd);
            b.putInt("mid", mid);
            b.putInt("limit", shortCount);
            new FriendsTask().execute(b);
            return true;
        }

        return false;
    }

    // a new mid triggers a forced refresh
    public void requestRefreshForMid(Integer freshMid) {
        if (!_savedMid.equals(freshMid) && !_loading) {
            _loading = true;
            Bundle b = new Bundle();
            b.putInt("cmd", _refreshCmd);
            b.putInt("mid", freshMid);
            new FriendsTask().execute(b);
        }
    }

    // clear state and cache
    public void clear() {
        _friendsByName = new HashMap();
        _friendList = new ArrayList();
        resetState();
        DalvalioApp.preferences.remove("fr_chf");
        DalvalioApp.preferences.remove("fr_chft");
    }

    // Parse result structure
    private static class FriendsUpdate {
        public HashMap byName;
        public ArrayList list; // sorted friend list
        public Boolean changed = false;
        public ArrayList<String> newNames = new ArrayList<String>();
        Integer pinned;
    }

    private class FriendsTask extends AsyncTask<Bundle, Void, Map> {
        @Override
        protected Map doInBackground(Bundle... bs) {
            // synchronously calls the api method
            Bundle b = bs[0];
            String name;
            boolean flag;
            JSONObject response = null;
            HashMap result = new HashMap();

            Integer cmd = b.getInt("cmd");
            // a refresh is a forced fetch
            if (cmd == _refreshCmd) {
                cmd = _fetchCmd;
                result.put("forced", true);
            }

            if (cmd == _fetchCmd) {
                response = MobApi.getFriends(-1);
                result.put("mid", b.getInt("mid"));
            } else if (cmd == _acceptCmd) {
                name = b.getString("friend_name");
                response = MobApi.deleteFriend(name, true);
            } else if (cmd == _declineCmd) {
                name = b.getString("friend_name");
                response = MobApi.deleteFriend(name, false);
            } else if (cmd == _blockCmd) {
                name = b.getString("friend_name");
                response = MobApi.deleteFriendByName(name, false);
            } else if (cmd == _removeCmd) {
                name = b.getString("friend_name");
                response = MobApi.deleteFriend(name, true);
            } else if (cmd == _fetchMoreCmd) {
                response = MobApi.getFriends(b.getInt("limit")); // the count to fetch
                result.put("mid", b.getInt("mid"));
            } else if (cmd == _pinCmd) {
                name = b.getString("friend_name");
                flag = b.getBoolean("p");
                response = MobApi.pinFriend(name, flag);
                result.put("friend_name", name);
                result.put("p", flag);
            } else if (cmd == _inviteCmd) {
                String monsterName = b.getString("monster_name");
                HashMap data = new HashMap();
                data.put("value", monsterName);
                response = MobApi.sendGodCommand("invite_monster", data);
                result.put("monster_name", monsterName);
            }
            if (cmd.equals(_unblockCmd)) {
                response = MobApi.deleteBlockedFriend(b.getString("friend_name"));
            }
            // return the call's response and the operation, for post processing
            result.put("cmd", cmd);
            if (response != null) {
                result.put("response", response);

                if ((cmd == _fetchCmd || cmd == _fetchMoreCmd) && response.optString("status", "error").equals("success")) {
                    JSONArray friendArray = response.optJSONArray("friends");
                    if (friendArray != null) {
                        FriendsUpdate parsed = parseFriends(friendArray, cmd == _fetchMoreCmd);
                        if (parsed != null)
                            result.put("upd", parsed);
                    }
                }
            }


            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                JSONObject response = (JSONObject) result.get("response");
                Integer cmd = (Integer) result.get("cmd");

                if (response != null) {
                    String status = response.optString("status", "error");
                    if (cmd == _fetchCmd || cmd == _fetchMoreCmd) {

                        if (status.equals("success")) {
                            Boolean forced = (Boolean) result.get("forced");
                            Integer mid = (Integer) result.get("mid");
                            applyUpdate((FriendsUpdate) result.get("upd"), forced, mid);
                        }
                    } else if (cmd.equals(_acceptCmd) || cmd.equals(_declineCmd) || cmd.equals(_removeCmd)) {
                        if (!status.equals("success")) {
                            Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.generic_error), Toaster.ToastDuration.Long);
                        }
                    } else if (cmd.equals(_blockCmd) || cmd.equals(_unblockCmd)) {
                        String desc = response.optString("desc", "");
                        if (desc.length() > 0)
                            Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                    } else if (cmd.equals(_pinCmd)) {
                        // show the display message
                        String desc = response.optString("desc", "");
                        if (desc.length() > 0)
                            Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                        // notify listeners about the pinned friend
                        String friendName = (String) result.get("friend_name");
                        Boolean pinState = (Boolean) result.get("p");
                        Intent intent = new Intent("pinned_finished");
                        intent.putExtra("friend_name", friendName);
                        intent.putExtra("p", pinState);
                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                    }

                    // any response clears both request flags
                    _loading = _refreshing = false;
                    String inviteDesc = response.optString("desc", "");
                    if (cmd.equals(_inviteCmd) && inviteDesc.length() > 0)
                        Toaster.show(DalvalioApp.getContext(), inviteDesc, Toaster.ToastDuration.Long);
                } else {
                    // a request that got no answer may be made again
                    _loading = _refreshing = false;

                    if (response != null && cmd == _inviteCmd) {
                        String desc = response.optString("desc", "");
                        if (desc.length() > 0)
                            Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                    } else {
                        Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.generic_error), Toaster.ToastDuration.Long);
                    }
                }
            } else {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.generic_error), Toaster.ToastDuration.Long);
            }
        }
    }
}
