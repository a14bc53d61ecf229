/*
 * Plays the story mode in a fixed order: NAME_ASCENDING runs the a_ to e_ tests alphabetically,
 * all on the one game in the JVM. They cover moving, climbing, dying and retrying, the pause menu,
 * finishing a level and the last level. Progress is saved to record stores under the same home, so
 * it carries from one test and one restart to the next. Level exits are reached by moving the
 * player with moveTo rather than by playing through.
 */
package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Actor type codes, matched against each actor's type field by Game.actors.
     */
    static final int EXIT_ZONE = 5, CHECKPOINT = 524304, LEDGE = 11;

    /** The level's exit: its command zone 255, or else the scene zone farthest from the player. */
    static Object exitZone() throws Exception {
        // Each exit zone gets a rank d. A par[2] of 255 ranks highest, and a par[2] of 251 ranks
        // by squared distance from the player. Any other value gets -1, which never beats the
        // starting farthest of -1 since the test is strict. On ties the first zone wins, and null
        // is returned if no zone has 255 or 251.
        Object exit = null;
        long farthest = -1;
        for (Object zone : Game.actors(EXIT_ZONE)) {
            int[] par = (int[]) Game.member(zone, "par");
            // Positions are in 1/256 px, so squares are taken in long. For a 251 zone 10 px to the
            // right and level with the player, dx is 2560 and d is 6553600.
            long dx = Game.intOf(zone, "x") - Game.intOf(Game.prince(), "x");
            long dy = Game.intOf(zone, "y") - Game.intOf(Game.prince(), "y");
            long d = par[2] == 255 ? Long.MAX_VALUE : par[2] == 251 ? dx * dx + dy * dy : -1;
            if (d > farthest) {
                farthest = d;
                exit = zone;
            }
        }
        return exit;
    }

    @Test
    public void a_storyStartsTheFirstLevelAndThePlayerRunsAndJumps() throws Exception {
        // playFirstLevel leaves level 0 running with its opening scene skipped.
        Game.playFirstLevel();
        assertEquals(0, Game.getInt("currentLevel"));
        Object prince = Game.prince();
        Game.waitFor(() -> (Game.intOf(Game.prince(), "flags") & 0x100000) != 0, 3000);
        int x = Game.intOf(prince, "x"), y = Game.intOf(prince, "y");
        Game.down(Game.RIGHT);
        Game.frames(6);
        Game.up(Game.RIGHT);
        // Six frames of running must move the player more than 10 px (10 * 256 in 1/256 px). The
        // player must then be on the same y as at the start.
        assertTrue("runs right", Game.intOf(prince, "x") > x + 10 * 256);
        Game.frames(4);
        int floor = Game.intOf(prince, "y");
        assertEquals("stays on the floor", y, floor);
        Game.down(Game.UP);
        // The jump must rise more than 8 px above the floor and then land back on exactly the same
        // y.
        Game.waitFor(() -> Game.intOf(Game.prince(), "y") < floor - 8 * 256, 2000);
        Game.up(Game.UP);
        Game.waitFor(() -> Game.intOf(Game.prince(), "y") == floor, 3000);

        Object ledge = Game.actors(LEDGE).get(0);
        // The player is placed 8 px left of the first ledge actor and given eight frames to settle
        // before UP grabs the ledge. Hanging is state 27.
        Game.setMember(prince, "x", Game.intOf(ledge, "x") - 8 * 256);
        Game.frames(8);
        Game.press(Game.UP);
        Game.waitFor(() -> Game.intOf(Game.prince(), "state") == 27, 3000);
        // An anim of 65 is mapped to 63 before the compare, so either sequence passes.
        assertEquals("hangs on sequence 63", 63, Game.intOf(prince, "anim") == 65 ? 63 : Game.intOf(prince, "anim"));
        Game.frames(4);
        Game.press(Game.UP);
        // A second UP climbs up. Back in state 1, the player's y must equal the ledge's y.
        Game.waitFor(() -> Game.intOf(Game.prince(), "state") == 1, 3000);
        assertEquals("climbed onto the ledge", Game.intOf(ledge, "y"), Game.intOf(prince, "y"));
    }

    @Test
    public void b_deathOpensTheRetryPanelAndRetryStartsAtTheCheckpoint() throws Exception {
        Game.playFirstLevel();
        // The first sand is taken by standing on it, before the checkpoint is reached. moveTo then
        // puts the player on the checkpoint, which becomes the spawn point once spawnX matches its
        // x.
        Game.moveTo(Game.actors(CombatTest.SAND).get(0));
        Game.waitFor(() -> Game.actors(CombatTest.SAND).isEmpty(), 3000);
        Object checkpoint = Game.actors(CHECKPOINT).get(0);
        Game.moveTo(checkpoint);
        Game.waitFor(() -> Game.getInt("spawnX") == Game.intOf(checkpoint, "x"), 2000);
        // Zero health kills the player. levelEndState 1 is the retry panel, and the player is in
        // state 9.
        Game.setMember(Game.prince(), "health", 0);
        Game.waitFor(() -> Game.getInt("levelEndState") == 1, 5000);
        assertEquals(9, Game.intOf(Game.prince(), "state"));
        // SOFT_RIGHT retries: retries goes to 1 and the panel closes. The player respawns at the
        // checkpoint's x with health 100, and the sand taken earlier is not put back.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, Game.getInt("retries"));
        assertEquals(0, Game.getInt("levelEndState"));
        assertEquals("back at the checkpoint", Game.intOf(checkpoint, "x"), Game.intOf(Game.prince(), "x"));
        assertEquals(100, Game.intOf(Game.prince(), "health"));
        assertTrue("the sand taken before the checkpoint stays taken", Game.actors(CombatTest.SAND).isEmpty());

        Game.setMember(Game.prince(), "health", 0);
        Game.waitFor(() -> Game.getInt("levelEndState") == 1, 5000);
        // After a second death, SOFT_LEFT leaves the level. The game may pass through state 20 on
        // its way to the Story menu (menuIndex 1).
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 20 || Game.state() == 6, 3000);
        Game.waitFor(() -> Game.state() == 6 && Game.getInt("menuIndex") == 1, 5000);
    }

    @Test
    public void c_pauseMenuResumesShowsOptionsAndHelpRestartsAndLeaves() throws Exception {
        Game.playFirstLevel();
        // SOFT_RIGHT during play opens the pause menu (state 17, menuIndex 5), and FIRE on its
        // first item resumes play.
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(17, 2000);
        assertEquals(5, Game.getInt("menuIndex"));
        Game.press(Game.FIRE);
        Game.waitState(16, 2000);

        // Calling hideNotify and then showNotify must leave the game paused in state 17.
        Game.call("hideNotify", new Class<?>[0]);
        Game.call("showNotify", new Class<?>[0]);
        Game.waitState(17, 2000);
        // Pause item 2 opens options (menuIndex 3), and SOFT_LEFT goes back to menuIndex 5. Pause
        // item 3 opens help (state 9), which also returns to state 17.
        Game.choose(2);
        assertEquals("options from the pause menu", 3, Game.getInt("menuIndex"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(5, Game.getInt("menuIndex"));
        Game.choose(3);
        Game.waitState(9, 2000);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(17, 2000);

        Game.down(Game.RIGHT);
        Game.frames(1);
        Game.up(Game.RIGHT);
        Game.choose(1);
        Game.waitState(16, 2000);
        Game.down(Game.RIGHT);
        Game.frames(6);
        Game.up(Game.RIGHT);
        // The x after six frames of running is kept. Pause item 4 (Restart) first asks in
        // menuIndex 8, and item 1 confirms, so after the level starts again the player must not be
        // at that x.
        int moved = Game.intOf(Game.prince(), "x");
        Game.press(Game.SOFT_RIGHT);
        Game.choose(4);
        assertEquals("restart asks first", 8, Game.getInt("menuIndex"));
        Game.choose(1);
        Game.waitState(16, 3000);
        Game.skipScene();
        assertNotEquals("the level starts over", moved, Game.intOf(Game.prince(), "x"));

        Game.press(Game.SOFT_RIGHT);
        // Pause item 5 (main menu) first asks in menuIndex 9. Confirming lands in the Story menu
        // (menuIndex 1).
        Game.choose(5);
        assertEquals("main menu asks first", 9, Game.getInt("menuIndex"));
        Game.choose(1);
        Game.waitFor(() -> Game.state() == 6 && Game.getInt("menuIndex") == 1, 5000);
    }

    @Test
    public void d_finishingALevelShowsItsEndingResultsBonusPageThenTheNextLevel() throws Exception {
        Game.playFirstLevel();
        Game.frames(10);
        // Standing on the exit zone ends level 0, and its ending scenes run in state 18. FIRE is
        // pressed until state 18 is left for the results in state 19.
        Game.moveTo(exitZone());
        Game.waitState(18, 3000);
        assertEquals(0, Game.getInt("endingIndex"));
        while (Game.state() == 18) {
            Game.press(Game.FIRE);
        }
        Game.waitState(19, 2000);
        Game.frames(2);
        // For example, 2 combo hits, 1 kill, 1200 elapsed frames and no retries give 1000 + 100 +
        // 100 - 120 - 0 = 1080. A negative total is shown as 0.
        int expected = 1000 + 50 * Game.getInt("comboHits") + 100 * Game.getInt("kills")
                - Game.getInt("elapsedFrames") / 10 - 500 * Game.getInt("retries");
        assertEquals(Math.max(0, expected), Game.getInt("levelScore"));
        assertEquals(true, Game.get("isNewBest"));
        assertEquals(2, Game.getInt("unlocked"));
        // Finishing level 0 unlocks a second level and opens bonus page 8. SOFT_RIGHT then goes to
        // the start screen of level 1.
        Game.press(Game.FIRE);
        Game.waitState(8, 2000);
        assertEquals("the newly earned bonus page", 8, Game.getInt("page"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitLevelStart();
        assertEquals(1, Game.getInt("currentLevel"));
        Game.press(Game.FIRE);
        Game.waitState(16, 3000);
        Game.mainMenu();

        // After a relaunch, the unlocked count and the level 0 best come back from the record
        // store. In Story the cursor now starts on Continue (item 1), which starts currentLevel 1.
        Game.restart();
        Game.mainMenu();
        assertEquals("progress is kept", 2, Game.getInt("unlocked"));
        assertTrue(((int[]) Game.get("bestLevelScores"))[0] > 0);
        Game.choose(1);
        assertEquals("Continue is enabled", 1, Game.getInt("selectedItem"));
        Game.press(Game.FIRE);
        Game.waitLevelStart();
        assertEquals("Continue starts the next level", 1, Game.getInt("currentLevel"));
        Game.mainMenu();
        // Story, item 2 goes through state 11, and FIRE reaches the level select (state 12). With
        // two levels unlocked, DOWN moves from level 1 to level 0.
        Game.choose(1);
        Game.choose(2);
        Game.waitState(11, 3000);
        Game.press(Game.FIRE);
        Game.waitState(12, 3000);
        Game.press(Game.DOWN);
        assertEquals("the level select wraps within the unlocked levels", 0, Game.getInt("currentLevel"));
        Game.press(Game.FIRE);
        Game.waitLevelStart();
        Game.mainMenu();
    }

    @Test
    public void e_afterTheLastLevelTimeAttackOpensAndTheCreditsRoll() throws Exception {
        Game.mainMenu();
        // unlocked is set to 10 to open every level. In state 11, UP from the first chapter wraps
        // to chapter index 3, and FIRE starts level 9.
        Game.set("unlocked", 10);
        Game.choose(1);
        Game.choose(2);
        Game.waitState(11, 3000);
        Game.press(Game.UP);
        assertEquals("chapter 4 holds the last level", 3, Game.getInt("chapter"));
        Game.press(Game.FIRE);
        Game.waitLevelStart();
        assertEquals(9, Game.getInt("currentLevel"));
        Game.press(Game.FIRE);
        Game.waitState(16, 3000);
        Game.skipScene();
        Game.moveTo(exitZone());
        // Reaching the exit may first play a cutscene, so the test waits for either that cutscene
        // or state 18 and skips any scene before stepping through the ending.
        Game.waitFor(() -> Game.state() == 18 || (Boolean) Game.get("cutscene"), 3000);
        Game.skipScene();
        Game.waitState(18, 3000);
        while (Game.state() == 18) {
            Game.press(Game.FIRE);
        }
        Game.waitState(19, 2000);
        // After the results, FIRE reaches state 21. The next FIRE sets stageLimit to 15 and shows
        // state 21 again, and a last FIRE rolls the credits (state 10). SOFT_LEFT then returns to
        // the main menu.
        Game.press(Game.FIRE);
        Game.waitState(21, 2000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("stageLimit") == 15, 2000);
        Game.waitState(21, 2000);
        Game.press(Game.FIRE);
        Game.waitState(10, 3000);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 6 && Game.getInt("menuIndex") == 0, 5000);
    }
}
