/*
 * Plays time-attack runs in name order on the one running game. startRun enters a run through the
 * main menu, and clearStage wins a stage by moving the player onto enemies and sand and attacking,
 * not by playing it. Fields set by reflection (stageLimit, stage, savedTime, timeLeft) shape each
 * run, and they stay set for the tests that follow. taPhase is read as follows: 1 means play, 2
 * the stage results and 3 the ending.
 */
package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeAttackTest {
    /** Main menu, Time attack, then item (1 continue, 2 new), the loading screen and a key. */
    static void startRun(int item) throws Exception {
        // Main-menu item 2 is Time attack, and the given item then continues (1) or starts a new
        // run (2). The key waits for the loading screen (state 14) to have drawn a few frames, and
        // play counts as begun once the timer or the phase moves.
        Game.mainMenu();
        Game.choose(2);
        Game.choose(item);
        Game.waitFor(() -> Game.state() == 14 && Game.getInt("stateFrames") > 2, 10000);
        Game.press(Game.FIRE);
        Game.waitState(16, 3000);
        Game.waitFor(() -> Game.getInt("taTimer") > 1 || Game.getInt("taPhase") > 0, 5000);
    }

    /** Waits out the stage intro, then beats every enemy and takes every sand of the stage. */
    static void clearStage() throws Exception {
        // Each of up to 200 rounds first attacks the first enemy, facing it through
        // CombatTest.faceFrom. Health is topped up to 70 when it falls below 50, so the player
        // does not die. When no enemy is left, the first sand is taken; otherwise two frames pass.
        Game.waitFor(() -> Game.getInt("taPhase") == 1, 8000);
        for (int round = 0; round < 200 && Game.getInt("taPhase") == 1; round++) {
            if (!Game.actors(CombatTest.ENEMY).isEmpty()) {
                CombatTest.faceFrom(Game.actors(CombatTest.ENEMY).get(0), 1);
                Game.press(Game.FIRE);
                if (Game.intOf(Game.prince(), "health") < 50) {
                    Game.setMember(Game.prince(), "health", 70);
                }
            } else if (!Game.actors(CombatTest.SAND).isEmpty()) {
                Game.moveTo(Game.actors(CombatTest.SAND).get(0));
                Game.frames(2);
            } else {
                Game.frames(2);
            }
        }
        Game.waitFor(() -> Game.getInt("taPhase") == 2, 15000);
    }

    @Test
    public void a_beforeTheStoryIsDoneARunEndsAfterStageOne() throws Exception {
        startRun(2);
        assertEquals(1, Game.getInt("stage"));
        // timeLeft counts tenths of a second, so 600 is 1:00. After the stage, timeLeft must equal
        // savedTime.
        assertEquals("the timer starts at 1:00", 600, Game.getInt("timeLeft"));
        clearStage();
        Game.frames(2);
        assertEquals("40 s are added", Game.getInt("savedTime"), Game.getInt("timeLeft"));
        assertTrue(Game.getInt("totalScore") >= 1000);
        Game.press(Game.FIRE);
        // Without a raised stageLimit, FIRE on the results ends the run and leads to the main
        // menu, and bestScore must be above 0.
        Game.waitFor(() -> Game.state() == 6 && Game.getInt("menuIndex") == 0, 8000);
        assertTrue("the best score is kept", Game.getInt("bestScore") > 0);
    }

    @Test
    public void b_stagesFollowWithTheirResultsCarriedOverAndContinueResumes() throws Exception {
        // With stageLimit at 15, FIRE on the results goes on to stage 2. Health and score carry
        // over, and the timer may drop by at most 50 tenths (5 s) before it is read.
        Game.set("stageLimit", 15);
        startRun(2);
        clearStage();
        Game.frames(2);
        int score = Game.getInt("totalScore"), time = Game.getInt("timeLeft"), health = Game.getInt("savedHealth");
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("stage") == 2 && Game.getInt("taPhase") == 1, 8000);
        assertEquals("health goes on", health, Game.intOf(Game.prince(), "health"));
        assertEquals(score, Game.getInt("totalScore"));
        assertTrue(Game.getInt("timeLeft") <= time && Game.getInt("timeLeft") > time - 50);
        Game.mainMenu();
        Game.choose(2);
        // Once stage 2 is reached, the Time attack menu starts on Continue. SOFT_LEFT backs out,
        // and startRun(1) resumes at stage 2.
        assertEquals("Continue is enabled once stage 2 is reached", 1, Game.getInt("selectedItem"));
        Game.press(Game.SOFT_LEFT);
        startRun(1);
        Game.waitFor(() -> Game.getInt("taPhase") == 1, 8000);
        assertEquals(2, Game.getInt("stage"));
    }

    @Test
    public void c_theRunEndsWhenTimeRunsOutAndRestartGoesBackToStageOne() throws Exception {
        startRun(2);
        Game.waitFor(() -> Game.getInt("taPhase") == 1, 8000);
        // Half a second is left, so the time runs out and the panel shows levelEndState 2.
        // SOFT_RIGHT starts again at stage 1 with about 600 tenths, within 20 (2 s).
        Game.set("timeLeft", 5);
        Game.waitFor(() -> Game.getInt("levelEndState") == 2, 3000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.getInt("taPhase") == 1, 8000);
        assertEquals(1, Game.getInt("stage"));
        assertEquals(600, Game.getInt("timeLeft"), 20);
        // A death opens the retry panel (levelEndState 1), and SOFT_LEFT leaves to the menu screen
        // (state 6).
        Game.setMember(Game.prince(), "health", 0);
        Game.waitFor(() -> Game.getInt("levelEndState") == 1, 8000);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 6, 8000);
    }

    @Test
    public void d_afterStageFifteenTheEndingAndTheBonusPageThenTheMenu() throws Exception {
        Game.mainMenu();
        // stage and savedTime are set before Continue, so the run resumes at stage 15, the last
        // under stageLimit 15. Clearing it leads to the ending (taPhase 3), then bonus page 15 in
        // state 8, and then the main menu. The test ends on the best scores screen (state 7).
        Game.set("stageLimit", 15);
        Game.set("stage", 15);
        Game.set("savedTime", 600);
        startRun(1);
        assertEquals(15, Game.getInt("stage"));
        clearStage();
        Game.frames(2);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("taPhase") == 3, 3000);
        Game.frames(3);
        Game.press(Game.FIRE);
        Game.waitState(8, 3000);
        assertEquals(15, Game.getInt("page"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 6 && Game.getInt("menuIndex") == 0, 5000);
        Game.choose(4);
        Game.waitState(7, 2000);
    }
}
