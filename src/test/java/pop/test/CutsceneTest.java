/*
 * Checks level cutscenes: opening scenes that hand control to the player or can be skipped with
 * the right soft key, ending scenes that finish the level either way, a hint scene that appears
 * only after repeated retries, and the scene viewers reached from the main menu. Each test polls
 * the cutscene flag and the cutsceneActors slots through Game, waiting for a scene to start, for
 * its actors to be placed, or for it to end before pressing keys.
 */
package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {
    /**
     * Reads the game's cutscene flag; true while a scene plays.
     */
    static boolean cutscene() throws Exception {
        return (Boolean) Game.get("cutscene");
    }

    @Test
    public void anOpeningScenePlaysWithHintsThenHandsOverToThePlayer() throws Exception {
        Game.enterLevel(0);
        Game.waitFor(CutsceneTest::cutscene, 3000);
        // Slot 0 holds the scene's player figure; its starting x is kept to prove the scene moved
        // it.
        Object standIn = ((Object[]) Game.get("cutsceneActors"))[0];
        assertNotNull("slot 0 stands in for the player", standIn);
        int x = Game.intOf(standIn, "x");
        boolean[] hint = {false};
        Game.waitFor(() -> {
            // The hint may show only briefly, so any poll that sees hintText at 0 or above is
            // remembered in a one-element array, which the lambda can change.
            hint[0] |= Game.getInt("hintText") >= 0;
            return !cutscene();
        }, 20000);
        assertTrue("a hint was shown", hint[0]);
        Object prince = Game.prince();
        // After the scene the player must be in state 1 or 27.
        assertTrue(Game.intOf(prince, "state") == 1 || Game.intOf(prince, "state") == 27);
        assertTrue("the scene moved its actor", Game.intOf(prince, "x") != x);
        Game.frames(4);
        int px = Game.intOf(prince, "x");
        Game.down(Game.RIGHT);
        Game.frames(8);
        Game.up(Game.RIGHT);
        assertTrue("the player has control: x " + px + " to " + Game.intOf(prince, "x"), Game.intOf(prince, "x") > px);
    }

    @Test
    public void theRightSoftKeySkipsAnOpeningScene() throws Exception {
        Game.enterLevel(2);
        Game.waitFor(CutsceneTest::cutscene, 3000);
        // Skipping waits until slot 0 is filled, so the key lands in a running scene.
        Game.waitFor(() -> ((Object[]) Game.get("cutsceneActors"))[0] != null, 3000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> !cutscene(), 2000);
        assertEquals(16, Game.state());
    }

    @Test
    public void anEndingSceneFinishesTheLevelAndSkippingFinishesItToo() throws Exception {
        Game.enterLevel(1);
        Game.frames(5);
        Game.moveTo(StoryTest.exitZone());
        Game.waitFor(CutsceneTest::cutscene, 3000);
        // Letting the ending scene play to its end must reach state 18; skipping one below must
        // reach state 19.
        Game.waitFor(() -> Game.state() == 18, 30000);
        Game.mainMenu();

        Game.enterLevel(3);
        Game.frames(5);
        Game.moveTo(StoryTest.exitZone());
        Game.waitFor(CutsceneTest::cutscene, 3000);
        Game.waitFor(() -> ((Object[]) Game.get("cutsceneActors"))[0] != null, 3000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 19, 3000);
    }

    @Test
    public void theLastLevelShowsItsHintSceneAfterTheSecondRetry() throws Exception {
        Game.enterLevel(9);
        // Each pass waits out any scene, kills the player, waits for the level-end state and
        // retries with the right soft key; after the second retry scene 1 must be playing.
        for (int retry = 1; retry <= 2; retry++) {
            Game.waitFor(() -> !cutscene(), 20000);
            Game.setMember(Game.prince(), "health", 0);
            Game.waitFor(() -> Game.getInt("levelEndState") == 1, 8000);
            Game.press(Game.SOFT_RIGHT);
        }
        assertTrue(cutscene());
        assertEquals(1, Game.getInt("cutsceneIndex"));
    }

    @Test
    public void theSceneViewersLoopTheirPagesAndShowLockedOnes() throws Exception {
        Game.mainMenu();
        int level = Game.getInt("currentLevel");
        // Current level is forced to 1 for the first viewer check and restored afterwards.
        Game.set("currentLevel", 1);
        Game.choose(5);
        Game.choose(1);
        Game.waitState(8, 3000);
        Game.waitFor(() -> Game.getInt("replayStepCount") > 2, 5000);
        // '5' must neither leave the viewer nor change the current level.
        Game.press('5');
        Game.frames(3);
        assertEquals("5 does not skip in the viewer after level 1", 8, Game.state());
        assertEquals(1, Game.getInt("currentLevel"));
        Game.set("currentLevel", level);
        // Pages 0 to 6 are checked in turn; the seventh right press must wrap to page 0.
        for (int page = 0; page < 7; page++) {
            assertEquals(page, Game.getInt("page"));
            Game.waitFor(() -> Game.getInt("replayStepCount") > 2, 5000);
            Game.press(Game.RIGHT);
        }
        assertEquals("right wraps to the first page", 0, Game.getInt("page"));
        int[] last = {0};
        Game.waitFor(() -> {
            int steps = Game.getInt("replayStepCount");
            // A drop in the step count means the page restarted; last starts at 0, so the first
            // poll never counts.
            boolean again = steps < last[0];
            last[0] = steps;
            return again;
        }, 20000);
        assertTrue("the page plays again", cutscene());
        // Back to the menu (state 6), then the second viewer, whose opening page is unlocked.
        Game.press(Game.SOFT_LEFT);
        Game.waitState(6, 3000);
        Game.choose(2);
        Game.waitState(8, 3000);
        Game.frames(2);
        assertTrue((Boolean) Game.get("pageUnlocked"));
        Game.press(Game.LEFT);
        Game.frames(2);
        // Left from there lands on page 15, which must be locked.
        assertEquals(15, Game.getInt("page"));
        assertTrue("page 15 is locked until time attack is done", !(Boolean) Game.get("pageUnlocked"));
    }
}
