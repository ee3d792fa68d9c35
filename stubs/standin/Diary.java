/*
 * Part of the stand-in game server (see GameServer): the Diary tab: voices, signs, challenges, reminders, travel notifications (issue 6).
 */
package standin;

class Diary {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
