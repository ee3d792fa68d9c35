/*
 * Part of the stand-in game server (see GameServer): the fight tabs: duel, dungeon, sail, royale (issue 7).
 */
package standin;

class Fights {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
