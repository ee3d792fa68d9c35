/*
 * Part of the stand-in game server (see GameServer): the Inventory, Pantheons and Menu tabs, about, hints, pages, feedback, app update (issue 9).
 */
package standin;

class Menu {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
