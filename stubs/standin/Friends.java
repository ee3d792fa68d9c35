/*
 * Part of the stand-in game server (see GameServer): friends, private messages and the guild council.
 * Each player keeps a Social record (World.Account.social): friends (pinned or not), blocked gods, the private
 * messages sent and received, invitations, the gods challenged, and the guild whose council the hero sits in.
 * The hero state carries m_id (changes with every change of the friend list) and m_idn (the number of messages),
 * from which the app decides to fetch the friends again; gc_mid is the guild council's latest message.
 */
package standin;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {
    static final AtomicInteger messageIds = new AtomicInteger();
    static final int PAGE = 25;
    static final List<String> REACTIONS = List.of("👍", "❤", "😂");

    /** What the server keeps of one player for this area. */
    public static class Social {
        /** Friends by god name, true when pinned. */
        public final Map<String, Boolean> friends = new LinkedHashMap<>();
        public final Set<String> blocked = new HashSet<>();
        /** Private messages sent and received, oldest first; each side holds its own list of the shared messages. */
        public final List<Message> messages = new ArrayList<>();
        public final List<JSONObject> invitations = new ArrayList<>();
        /** Hero names of the gods this one challenged to a fight. */
        public final List<String> challenged = new ArrayList<>();
        public Guild guild;
        /**
         * Changes with every change of the friend list (hero field m_id): a new message moves it by one, as it moves
         * the number of messages (m_idn), so that the app fetches only the newest entries; any other change moves it
         * further, so that the app fetches the whole list.
         */
        public int version;
        /** The next friend-list requests that go unanswered, as an overloaded server leaves them. */
        public int unavailable;

        synchronized void changed() {
            version += 100;
        }

        synchronized void messaged() {
            version++;
        }
    }

    public static class Message {
        public final int id = messageIds.incrementAndGet();
        public final String from, to, text, sentAt = OffsetDateTime.now().toString();
        public boolean read;
        public String reaction = "";

        Message(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    /** A guild's council: its messages, topic, banned gods and the gods that keep it. */
    public static class Guild {
        public final String name;
        public String topic = "";
        public final List<Post> posts = new ArrayList<>();
        /** Banned gods, with the message they were banned for. */
        public final Map<String, String> banned = new LinkedHashMap<>();
        public final Set<String> moderators = new HashSet<>();

        public Guild(String name) {
            this.name = name;
        }
    }

    public static class Post {
        public final int id;
        public final String author, text, time = OffsetDateTime.now().toString();
        /** The reaction of each god who reacted. */
        public final Map<String, String> reactions = new LinkedHashMap<>();

        Post(int id, String author, String text) {
            this.id = id;
            this.author = author;
            this.text = text;
        }
    }

    /** Makes two players friends (both lists). */
    public static synchronized void befriend(World.Account a, World.Account b) {
        a.social.friends.putIfAbsent(b.god, false);
        b.social.friends.putIfAbsent(a.god, false);
        a.social.changed();
        b.social.changed();
    }

    /** Pins a friend to the top of the list, or unpins them. */
    public static synchronized void pin(World.Account a, String friend, boolean pinned) {
        a.social.friends.put(friend, pinned);
        a.social.changed();
    }

    /** A private message, as the sender's app sends it. */
    public static synchronized Message send(World.Account from, World.Account to, String text) {
        Message m = new Message(from.god, to.god, text);
        from.social.messages.add(m);
        to.social.messages.add(m);
        from.social.messaged();
        to.social.messaged();
        return m;
    }

    /** Seats the hero in the guild's council. */
    public static synchronized void join(World.Account a, Guild g, boolean moderator) throws JSONException {
        a.social.guild = g;
        a.hero.put("clan", g.name);
        if (moderator) {
            g.moderators.add(a.god);
        }
    }

    /** A council message, as the author's app posts it. */
    public static synchronized Post post(Guild g, World.Account author, String text) {
        Post p = new Post(g.posts.size() + 1, author.god, text);
        g.posts.add(p);
        return p;
    }

    /** The hero state's fields of this area. */
    static synchronized void heroState(World.Account a, JSONObject state) throws JSONException {
        state.getJSONObject("hero").put("m_id", a.social.version).put("m_idn", a.social.messages.size());
        if (a.social.guild != null && a.social.guild.posts.size() > 0) {
            state.put("gc_mid", a.social.guild.posts.size());
        }
    }

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static synchronized Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        JSONObject in = r.obj();
        switch (r.path) {
            case "/mob/get_friends":
                if (a.social.unavailable > 0) {
                    a.social.unavailable--;
                    return null;
                }
                return friendList(w, a, in.optInt("l", -1));
            case "/mob/pin_friend": {
                String name = in.optString("name");
                if (!a.social.friends.containsKey(name)) {
                    return notFriend(name);
                }
                pin(a, name, in.optBoolean("p"));
                return ok(in.optBoolean("p") ? name + " is pinned to the top of your list." : name + " is no longer pinned.");
            }
            case "/mob/delete_friend": {
                World.Account f = w.server.account(in.optString("name"));
                if (f == null || !a.social.friends.containsKey(f.god)) {
                    return notFriend(in.optString("name"));
                }
                unfriend(a, f);
                if (in.optBoolean("del")) {
                    return ok(f.god + " is no longer your friend.");
                }
                a.social.blocked.add(f.god);
                return ok(f.god + " is blocked.");
            }
            case "/mob/blocked_friends": {
                JSONArray list = new JSONArray();
                for (String name : a.social.blocked) {
                    list.put(new JSONObject().put("name", name).put("heroname", w.server.account(name).heroName));
                }
                return GameServer.status("success", list.length() == 0 ? "You have blocked no one." : null).put("friends", list);
            }
            case "/mob/del_blocked_friend": {
                World.Account f = w.server.account(in.optString("friend_name"));
                if (f == null || !a.social.blocked.remove(f.god)) {
                    return GameServer.status("error", in.optString("friend_name") + " is not blocked.");
                }
                befriend(a, f);
                return ok(f.god + " is your friend again.");
            }
            case "/mob/invite_friend":
                return invite(w, a, in);
            case "/mob/gn_check": {
                World.Account f = w.server.account(in.optString("u"));
                return f == null ? GameServer.status("error", "There is no god named " + in.optString("u") + ".")
                        : ok(null).put("god", f.god).put("hero", f.heroName);
            }
            case "/mob/god_command":
                return godCommand(w, a, in);
            case "/mob/chf_past":
                return ok(null).put("a", new JSONArray(a.social.challenged));
            case "/mob/get_msg_for_friend":
                return conversation(w, a, in);
            case "/mob/send_msg": {
                World.Account f = w.server.account(in.optString("to"));
                if (f == null || !a.social.friends.containsKey(f.god)) {
                    return notFriend(in.optString("to"));
                }
                if (in.optString("msg").trim().isEmpty()) {
                    return GameServer.status("error", "The message is empty.");
                }
                send(a, f, in.optString("msg"));
                return ok(null);
            }
            case "/mob/delete_msg": {
                Message m = message(a, in.optInt("id"));
                if (m == null) {
                    return GameServer.status("error", "There is no such message.");
                }
                a.social.messages.remove(m);
                a.social.changed();
                return ok(null);
            }
            case "/mob/delete_msgs_friend": {
                String name = in.optString("name");
                a.social.messages.removeIf(m -> m.from.equals(name) || m.to.equals(name));
                a.social.changed();
                return ok(null);
            }
            case "/mob/add_msg_reaction": {
                Message m = message(a, in.optInt("id"));
                if (m == null || m.from.equals(a.god) || !REACTIONS.contains(in.optString("c"))) {
                    return GameServer.status("error", "You cannot react to this message.");
                }
                // the same reaction again takes it back
                m.reaction = m.reaction.equals(in.optString("c")) ? "" : in.optString("c");
                return ok(null).put("r", m.reaction);
            }
            default:
                return r.path.startsWith("/mob/gc_") ? council(w, a, r.path, in) : null;
        }
    }

    static JSONObject ok(String desc) throws JSONException {
        return GameServer.status("success", desc);
    }

    static JSONObject notFriend(String name) throws JSONException {
        return GameServer.status("error", name + " is not your friend.");
    }

    static void unfriend(World.Account a, World.Account f) {
        a.social.friends.remove(f.god);
        f.social.friends.remove(a.god);
        a.social.changed();
        f.social.changed();
    }

    static Message message(World.Account a, int id) {
        for (Message m : a.social.messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** The latest message between the player and the friend. */
    public static Message latest(World.Account a, String friend) {
        Message last = null;
        for (Message m : a.social.messages) {
            if (m.from.equals(friend) || m.to.equals(friend)) {
                last = m;
            }
        }
        return last;
    }

    /** The friends, pinned first, then by their latest message; "l" asks for the first l of them only. */
    static JSONObject friendList(World w, World.Account a, int limit) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : a.social.friends.entrySet()) {
            World.Account f = w.server.account(e.getKey());
            JSONObject o = new JSONObject().put("name", f.god).put("heroname", f.heroName)
                    .put("hg", f.heroGender.startsWith("f") ? "f" : "m");
            if (e.getValue()) {
                o.put("p", 1);
            }
            Message m = latest(a, f.god);
            if (m != null) {
                JSONObject msg = new JSONObject().put("id", m.id).put("from", m.from).put("msg", m.text).put("sent_at", m.sentAt);
                o.put("msg", m.read ? msg.put("read", true) : msg);
            }
            list.add(o);
        }
        list.sort((x, y) -> {
            if (x.has("p") != y.has("p")) {
                return x.has("p") ? -1 : 1;
            }
            if (x.has("msg") != y.has("msg")) {
                return x.has("msg") ? -1 : 1;
            }
            return x.has("msg") ? Integer.compare(y.optJSONObject("msg").optInt("id"), x.optJSONObject("msg").optInt("id"))
                    : x.optString("name").compareTo(y.optString("name"));
        });
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && (limit <= 0 || i < limit); i++) {
            out.put(list.get(i));
        }
        return ok(null).put("friends", out);
    }

    /** One page of the messages with a friend, newest first; page 1 with "r" marks the friend's messages read. */
    static JSONObject conversation(World w, World.Account a, JSONObject in) throws JSONException {
        World.Account f = w.server.account(in.optString("name"));
        if (f == null || !a.social.friends.containsKey(f.god)) {
            return notFriend(in.optString("name"));
        }
        List<Message> all = new ArrayList<>();
        for (Message m : a.social.messages) {
            if (m.from.equals(f.god) || m.to.equals(f.god)) {
                all.add(0, m);
                if (in.optInt("r") == 1 && m.from.equals(f.god) && !m.read) {
                    m.read = true;
                    a.social.changed();
                    f.social.changed();
                }
            }
        }
        JSONArray msgs = new JSONArray();
        int page = Math.max(1, in.optInt("page", 1));
        for (int i = (page - 1) * PAGE; i < all.size() && i < page * PAGE; i++) {
            Message m = all.get(i);
            msgs.put(new JSONObject().put("id", m.id).put("from", m.from).put("msg", m.text).put("sent_at", m.sentAt).put("r", m.reaction));
        }
        return ok(null).put("msgs", msgs).put("ar", new JSONArray(REACTIONS));
    }

    /** An invitation by e-mail (the invite page), or a god name from the game's screens that becomes a friend. */
    static JSONObject invite(World w, World.Account a, JSONObject in) throws JSONException {
        String to = in.optString("email").trim();
        if ("i_page".equals(in.optString("src")) || to.contains("@")) {
            if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return GameServer.status("error", "This is not an e-mail address.");
            }
            int left = a.hero.optInt("invites_left");
            if (left <= 0) {
                return GameServer.status("error", "You have no invitations left.");
            }
            a.hero.put("invites_left", left - 1);
            a.social.invitations.add(new JSONObject().put("email", to).put("msg", in.optString("msg")));
            return ok("The invitation was sent to " + to + ".");
        }
        World.Account f = w.server.account(to);
        if (f == null || f == a) {
            return GameServer.status("error", "There is no god named " + to + ".");
        }
        if (a.social.friends.containsKey(f.god)) {
            return GameServer.status("error", f.god + " is already your friend.");
        }
        if (f.social.blocked.contains(a.god)) {
            return GameServer.status("error", f.god + " does not accept you as a friend.");
        }
        a.social.blocked.remove(f.god);
        befriend(a, f);
        return ok(f.god + " is now your friend.");
    }

    /** The god commands of this area: invite the hero's monster, challenge a friend; null for the others. */
    static JSONObject godCommand(World w, World.Account a, JSONObject in) throws JSONException {
        String action = in.optString("action");
        if (action.equals("invite_monster")) {
            a.commands.add(action);
            String monster = in.optString("value");
            if (a.hero.optInt("level") < 12) {
                return GameServer.status("error", "Monsters may be invited from level 12.");
            }
            if (a.hero.optInt("invites_left") <= 0) {
                return GameServer.status("error", "You have no invitations left.");
            }
            if (!monster.equals(a.hero.optString("monster_name"))) {
                return GameServer.status("error", "Your hero is not fighting " + monster + " now.");
            }
            a.hero.put("inv_m", monster).put("invites_left", a.hero.optInt("invites_left") - 1);
            return ok(monster + " has been invited to the world of gods.");
        }
        if (action.equals("chf")) {
            a.commands.add(action);
            World.Account f = w.server.account(in.optString("opp"));
            String refusal = f == null || !a.social.friends.containsKey(f.god) ? in.optString("opp") + " is not your friend."
                    : a.hero.optInt("level") < 10 ? "Heroes fight duels from level 10."
                    : a.hero.optBoolean("arena_fight") ? "Your hero is fighting already."
                    : a.hero.optInt("chfr_after") > 0 ? "You may challenge again later." : null;
            if (refusal != null) {
                return GameServer.status("error", null).put("display_string", refusal);
            }
            f.hero.put("chf_pending", a.god);
            a.hero.put("chfr_after", 3600).put("is_chf_available", false);
            a.social.challenged.add(f.heroName);
            return ok(null).put("display_string", f.god + " has been challenged to a duel.");
        }
        return null;
    }

    /** The guild council: /mob/gc_... */
    static JSONObject council(World w, World.Account a, String path, JSONObject in) throws JSONException {
        Guild g = a.social.guild;
        if (g == null) {
            return GameServer.status("error", "Your hero is not in a guild.");
        }
        boolean keeper = g.moderators.contains(a.god);
        switch (path) {
            case "/mob/gc_get_messages": {
                JSONArray msgs = new JSONArray();
                for (int i = g.posts.size() - 1; i >= 0 && msgs.length() < PAGE && g.posts.get(i).id > in.optInt("sid"); i--) {
                    msgs.put(post(g.posts.get(i), a));
                }
                boolean banned = g.banned.containsKey(a.god);
                return GameServer.status("success", banned ? "You are banned from the council." : null).put("msg", msgs)
                        .put("t", g.topic).put("wr_p", !banned).put("ext_p", keeper).put("r_p", new JSONArray(REACTIONS));
            }
            case "/mob/gc_post": {
                if (g.banned.containsKey(a.god)) {
                    return GameServer.status("error", "You are banned from the council.");
                }
                if (in.optString("msg").trim().isEmpty()) {
                    return GameServer.status("error", "The message is empty.");
                }
                post(g, a, in.optString("msg"));
                return ok(null);
            }
            case "/mob/gc_reaction": {
                int id = in.optInt("id");
                if (id < 1 || id > g.posts.size() || !REACTIONS.contains(in.optString("c"))) {
                    return GameServer.status("error", "You cannot react to this message.");
                }
                Post p = g.posts.get(id - 1);
                if (in.optString("c").equals(p.reactions.get(a.god))) {
                    p.reactions.remove(a.god);
                } else {
                    p.reactions.put(a.god, in.optString("c"));
                }
                return post(p, a).put("status", "success");
            }
            case "/mob/gc_ban":
            case "/mob/gc_banned":
            case "/mob/gc_unban":
                return keeper ? ban(w, a, g, path, in) : GameServer.status("error", "Only the council's keepers may do this.");
            default:
                return null;
        }
    }

    static JSONObject ban(World w, World.Account a, Guild g, String path, JSONObject in) throws JSONException {
        String name = in.optString("u");
        if (path.equals("/mob/gc_ban")) {
            if (name.equals(a.god) || w.server.account(name) == null) {
                return GameServer.status("error", "You cannot ban " + name + ".");
            }
            g.banned.put(name, in.optString("m"));
            return ok(name + " is banned from the council.");
        }
        if (path.equals("/mob/gc_unban")) {
            return g.banned.remove(name) == null ? GameServer.status("error", name + " is not banned.")
                    : ok(name + " may write in the council again.");
        }
        JSONArray gods = new JSONArray();
        for (Map.Entry<String, String> e : g.banned.entrySet()) {
            gods.put(new JSONObject().put("u", e.getKey()).put("h", w.server.account(e.getKey()).heroName).put("r", e.getValue()).put("a", true));
        }
        return ok(null).put("gods", gods);
    }

    /** A council message as the given god sees it: reactions counted, their own reaction marked. */
    static JSONObject post(Post p, World.Account viewer) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String c : p.reactions.values()) {
            counts.put(c, String.valueOf(counts.optInt(c) + 1));
        }
        JSONObject o = new JSONObject().put("id", p.id).put("u", p.author).put("t", p.time).put("m", p.text).put("r", counts);
        return p.reactions.containsKey(viewer.god) ? o.put("rs", p.reactions.get(viewer.god)) : o;
    }
}
