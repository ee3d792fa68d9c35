/*
 * Part of the stand-in game server (see GameServer): the hero screen's Control tab: god commands, fight checks (issue 5).
 */
package standin;

class Control {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
