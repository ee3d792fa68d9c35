/*
 * Part of the stand-in game server (see GameServer): settings, notification settings and the charge shop (issue 11).
 */
package standin;

class Settings {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
