/*
 * Part of the stand-in game server (see GameServer): push registration, achievements, tutorial (issue 12).
 */
package standin;

class Push {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
