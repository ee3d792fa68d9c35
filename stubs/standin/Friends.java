/*
 * Part of the stand-in game server (see GameServer): friends, private messages and the guild council (issue 10).
 */
package standin;

class Friends {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
