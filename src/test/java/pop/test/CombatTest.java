/*
 * Drives the first level through the shared Game helper, placing the player by writing actor
 * fields directly and then feeding key presses and frames to check combat, pickups, traps, gates
 * and the sand power. Every test starts from a freshly loaded level, so field changes never carry
 * between tests. Positions are written in units of 1/256 px, which is why pixel distances are
 * multiplied by 256. first and faceFrom are the shared setup steps most tests use before pressing
 * keys.
 */
package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Enemies, combat, pickups, traps, gates and the sand power, on the first level, which holds one of each. */
public class CombatTest {
    /**
     * Actor type codes passed to Game.actors; only their use as lookup keys matters here.
     */
    static final int ENEMY = 458754, SPIKES = 131079, SWITCH = 6, BLADE = 131080, LOOSE = 9, GATE = 10,
            ACTION_SPOT = 524306, FLASK = 19, SAND = 196621;

    @Before
    public void inTheFirstLevel() throws Exception {
        Game.playFirstLevel();
    }

    /**
     * Returns the first actor of the given type, so each test relies on the first level holding at
     * least one of it.
     */
    static Object first(int type) throws Exception {
        return Game.actors(type).get(0);
    }

    /** Puts the player 20 px before the actor, facing it. */
    static void faceFrom(Object actor, int side) throws Exception {
        Object prince = Game.prince();
        // side 1 puts the player 20 px left of the actor and clears flag bit 0; side -1 puts him
        // 20 px right and sets it. Example: actor x 5120 with side 1 gives player x 0.
        Game.setMember(prince, "x", Game.intOf(actor, "x") - side * 20 * 256);
        Game.setMember(prince, "y", Game.intOf(actor, "y"));
        int flags = Game.intOf(prince, "flags");
        Game.setMember(prince, "flags", side > 0 ? flags & ~1 : flags | 1);
    }

    @Test
    public void attacksKillAnEnemyAndThreeQuickOnesAreACombo() throws Exception {
        Object enemy = first(ENEMY);
        int enemies = Game.getInt("enemyCount");
        faceFrom(enemy, 1);
        // Up to 12 attacks, stopping at the first kill, so the count of 1 below cannot be
        // overshot.
        for (int i = 0; i < 12 && Game.getInt("kills") == 0; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(1, Game.getInt("kills"));
        // The kill counter rises before the actor is removed, so the enemy count is checked only
        // once it has left the actor list.
        Game.waitFor(() -> !Game.actors(ENEMY).contains(enemy), 3000);
        assertEquals(enemies - 1, Game.getInt("enemyCount"));
        assertTrue("three quick attacks make a combo", Game.getInt("comboHits") > 0);
    }

    @Test
    public void anEnemyHitsThePlayerUntilHeDies() throws Exception {
        Object enemy = first(ENEMY);
        faceFrom(enemy, 1);
        // The first drop below full health shows the enemy attacks at all; the long wait then lets
        // it finish the player off.
        Game.waitFor(() -> Game.intOf(Game.prince(), "health") < 100, 5000);
        Game.waitFor(() -> Game.getInt("levelEndState") == 1, 30000);
        assertEquals(9, Game.intOf(Game.prince(), "state"));
        assertEquals(2, Game.getInt("delay"));
        // The right soft key retries, and the delay must fall back from 2 to 1.
        Game.press(Game.SOFT_RIGHT);
        assertEquals("a retry runs at normal speed", 1, Game.getInt("delay"));
    }

    @Test
    public void sandAndAFlaskAreTaken() throws Exception {
        Object prince = Game.prince();
        // The vars array is read live from the player, so later reads of vars[5] see the game's
        // changes.
        int[] vars = (int[]) Game.member(prince, "vars");
        vars[5] = 10;
        Object sand = first(SAND);
        Game.moveTo(sand);
        Game.waitFor(() -> !Game.actors(SAND).contains(sand), 2000);
        // Sand adds 25: 10 becomes 35.
        assertEquals(35, vars[5]);
        Game.setMember(prince, "health", 30);
        Object flask = first(FLASK);
        Game.moveTo(flask);
        Game.waitFor(() -> !Game.actors(FLASK).contains(flask), 2000);
        // The flask adds 50: 30 becomes 80.
        assertEquals(80, Game.intOf(prince, "health"));
    }

    @Test
    public void spikesAndABladeHurt() throws Exception {
        Game.moveTo(first(SPIKES));
        Game.waitFor(() -> Game.intOf(Game.prince(), "health") < 100, 3000);
        // Health is reset so the next wait measures only the blade's damage.
        Game.setMember(Game.prince(), "health", 100);
        Game.moveTo(first(BLADE));
        Game.waitFor(() -> Game.intOf(Game.prince(), "health") < 100, 8000);
    }

    @Test
    public void aSwitchAndAnActionSpotOpenGatesThatBlockedTheWay() throws Exception {
        for (Object gate : Game.actors(GATE)) {
            faceFrom(gate, 1);
            // Holding right for 8 frames must not carry the player past any closed gate.
            Game.down(Game.RIGHT);
            Game.frames(8);
            Game.up(Game.RIGHT);
            assertTrue("a closed gate blocks", Game.intOf(Game.prince(), "x") < Game.intOf(gate, "x"));
        }
        Game.moveTo(first(SWITCH));
        // The switch sets focusActor to the gate it opens; the reference is kept before focus
        // clears again.
        Game.waitFor(() -> Game.get("focusActor") != null, 3000);
        Object opened = Game.get("focusActor");
        Game.waitFor(() -> Game.get("focusActor") == null, 5000);
        faceFrom(opened, 1);
        // vars[4] of the gate is added to its y so the player stands at the height needed to walk
        // through.
        Game.setMember(Game.prince(), "y", Game.intOf(opened, "y") + ((int[]) Game.member(opened, "vars"))[4]);
        Game.down(Game.RIGHT);
        Game.frames(10);
        Game.up(Game.RIGHT);
        assertTrue("the open gate lets the player through", Game.intOf(Game.prince(), "x") > Game.intOf(opened, "x"));

        Object spot = first(ACTION_SPOT);
        Game.moveTo(spot);
        Game.frames(2);
        int[] par = (int[]) Game.member(spot, "par");
        // par[4] of the action spot picks the key it expects: 8 fire, 2 up, 6 down, 4 left, and
        // any other value right.
        Game.press(par[4] == 8 ? Game.FIRE : par[4] == 2 ? Game.UP : par[4] == 6 ? Game.DOWN : par[4] == 4 ? Game.LEFT : Game.RIGHT);
        // Success is a new focus on a different actor from the gate already opened.
        Game.waitFor(() -> Game.get("focusActor") != null && Game.get("focusActor") != opened, 3000);
    }

    @Test
    public void aLooseFloorFalls() throws Exception {
        Object loose = first(LOOSE);
        int y = Game.intOf(loose, "y");
        Game.setMember(Game.prince(), "x", Game.intOf(loose, "x"));
        // The player is placed 8 px above the loose floor, which must then drop and later be
        // removed.
        Game.setMember(Game.prince(), "y", y - 8 * 256);
        Game.waitFor(() -> Game.intOf(loose, "y") > y, 5000);
        Game.waitFor(() -> !Game.actors(LOOSE).contains(loose), 8000);
    }

    @Test
    public void theSandPowerFreezesEnemiesAndTrapsWhileThePlayerMovesThenRunsOut() throws Exception {
        Object prince = Game.prince();
        ((int[]) Game.member(prince, "vars"))[5] = 50;
        Object enemy = first(ENEMY);
        faceFrom(enemy, 1);
        // After facing the enemy the player is pulled back to 60 px, far enough that walking left
        // moves him away without contact.
        Game.setMember(prince, "x", Game.intOf(enemy, "x") - 60 * 256);
        Game.press('0');
        assertTrue((Boolean) Game.get("POP.Actor", "timeStopped"));
        assertTrue("the curtain closes", Game.getInt("curtainState") == 1 || Game.getInt("curtainState") == 2);
        // Using the power costs 25 of the 50 sand.
        assertEquals(25, ((int[]) Game.member(prince, "vars"))[5]);
        int ex = Game.intOf(enemy, "x"), px = Game.intOf(prince, "x");
        Game.down(Game.LEFT);
        Game.frames(5);
        Game.up(Game.LEFT);
        assertEquals("the enemy stands frozen", ex, Game.intOf(enemy, "x"));
        assertTrue("the player moves", Game.intOf(prince, "x") != px);
        // The power runs out by itself, within 15 s, and the curtain then reopens to state 0.
        Game.waitFor(() -> !(Boolean) Game.get("POP.Actor", "timeStopped"), 15000);
        assertFalse((Boolean) Game.get("POP.Actor", "powerActive"));
        Game.waitFor(() -> Game.getInt("curtainState") == 0, 3000);
    }
}
