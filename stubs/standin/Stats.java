/*
 * Part of the stand-in game server (see GameServer): the Stats tab and its dialogs: motto, names, pets, trader, relics, lab, maps, upgrades, souls (issue 8).
 */
package standin;

class Stats {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        return null;
    }
}
