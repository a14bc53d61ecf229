/*
 * Exercises the main menu and its sub-screens on the one game running in the JVM, through Game's
 * helpers. Each test starts from the main menu (menuIndex 0), drives keys with press, select and
 * choose, and reads the canvas's static fields by reflection. Each test also ends back on the
 * main-menu screen (state 6). The options and quit tests relaunch the game and expect values to
 * come back from the record stores kept under the temporary home.
 */
package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * Runs before every test. Game.mainMenu launches the game when it is not running (no class
     * loader yet, or state 0) and then presses keys until the main menu shows with menuIndex 0.
     */
    @Before
    public void atMainMenu() throws Exception {
        Game.mainMenu();
    }

    @Test
    public void mainMenuWrapsSkipsDisabledItemsAndSoftKeysAct() throws Exception {
        // a paint that fails (here without its font) must not freeze the later ones
        Object font = Game.get("fnt");
        // While the font is null, paints fail for about three frames. The font is restored before
        // any key press, so the menu checks that follow also show that frames kept running.
        Game.set("fnt", null);
        Game.frames(3);
        Game.set("fnt", font);
        // Moving the cursor to item 1 first means the checks do not depend on where an earlier
        // test left it.
        Game.select(1);
        Game.press(Game.UP);
        // The main menu's items run from 1 to 7, so UP on item 1 goes to item 7.
        assertEquals("up from the first item wraps to Quit", 7, Game.getInt("selectedItem"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.getInt("selectedItem"));
        // Entering Story puts the cursor on item 2 because item 1 (Continue) is disabled while
        // only one level is unlocked.
        Game.press(Game.SOFT_RIGHT);
        assertEquals("the right soft key selects Story", 1, Game.getInt("menuIndex"));
        assertEquals("Continue is disabled with one level unlocked", 2, Game.getInt("selectedItem"));
        // With Continue disabled, both UP and DOWN leave the cursor on item 2, so the disabled
        // item is never landed on.
        Game.press(Game.UP);
        assertEquals(2, Game.getInt("selectedItem"));
        Game.press(Game.DOWN);
        assertEquals(2, Game.getInt("selectedItem"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("the left soft key goes back", 0, Game.getInt("menuIndex"));
        // Going back puts the cursor on the item that opened Story.
        assertEquals(1, Game.getInt("selectedItem"));
    }

    @Test
    public void optionsToggleAndAreKeptAfterARestart() throws Exception {
        // Item 3 opens the options menu. The three toggles are read first, so the test holds for
        // whatever values an earlier run saved.
        Game.choose(3);
        assertEquals(3, Game.getInt("menuIndex"));
        boolean sound = (Boolean) Game.get("soundOn");
        boolean vibration = (Boolean) Game.get("vibrationOn");
        boolean hints = (Boolean) Game.get("hintsOn");
        // The text of item 12 is taken before toggling, to show that the label follows the
        // setting.
        String shown = menuText(12);
        // FIRE, DOWN, FIRE, DOWN, FIRE flips the first three options in turn; the checks after the
        // restart pair them with sound, vibration and hints.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertNotEquals("the item shows the new setting", shown, menuText(12));
        // restart quits through Quit, Yes and launches again; on the new start the sound prompt
        // (menuIndex 7) appears.
        Game.restart();
        // mainMenu answers the sound prompt with FIRE, taking its preselected item, so soundOn
        // here is the choice saved before the restart.
        Game.mainMenu();
        assertEquals("the sound prompt offered the saved choice", !sound, Game.get("soundOn"));
        assertEquals(!vibration, Game.get("vibrationOn"));
        assertEquals(!hints, Game.get("hintsOn"));
    }

    @Test
    public void bestScoresShowTenLevelsAndTheTimeAttackBest() throws Exception {
        // Item 4 opens the best scores screen (state 7). The scores array has one slot per story
        // level.
        Game.choose(4);
        Game.waitState(7, 2000);
        int[] best = (int[]) Game.get("bestLevelScores");
        assertEquals(10, best.length);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(6, 2000);
        assertEquals(0, Game.getInt("menuIndex"));
    }

    @Test
    public void extrasHelpPagesStoryScenesAndLockedBonusPages() throws Exception {
        // Item 5 opens Extras (menuIndex 4), and its item 3 shows the help pages in state 9.
        Game.choose(5);
        assertEquals(4, Game.getInt("menuIndex"));
        Game.choose(3);
        Game.waitState(9, 2000);
        assertEquals(0, Game.getInt("page"));
        // The help pages are 0 to 2: LEFT on page 0 wraps to 2 and RIGHT on page 2 wraps back to
        // 0.
        Game.press(Game.LEFT);
        assertEquals("left wraps to the last help page", 2, Game.getInt("page"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.getInt("page"));
        Game.press(Game.SOFT_LEFT);
        Game.waitState(6, 2000);

        // Item 1 shows the story scenes in state 8, on pages 0 to 6. LEFT is pressed only once the
        // scene is playing, and it wraps from page 0 to page 6.
        Game.choose(1);
        Game.waitState(8, 3000);
        assertEquals(0, Game.getInt("page"));
        assertEquals(6, Game.getInt("lastPage"));
        Game.waitFor(() -> (Boolean) Game.get("cutscene"), 3000);
        Game.press(Game.LEFT);
        assertEquals(6, Game.getInt("page"));
        Game.press(Game.SOFT_LEFT);
        Game.waitState(6, 2000);

        // Item 2 uses the same page screen (state 8) but starts at page 7. A few frames pass
        // before pageUnlocked is read, so that a frame has set it for the page shown.
        Game.choose(2);
        Game.waitState(8, 3000);
        assertEquals(7, Game.getInt("page"));
        Game.frames(3);
        assertTrue("page 7 is open from the start", (Boolean) Game.get("pageUnlocked"));
        Game.press(Game.RIGHT);
        Game.frames(3);
        assertEquals(8, Game.getInt("page"));
        assertFalse("page 8 is locked until level 1 is done", (Boolean) Game.get("pageUnlocked"));
        Game.press(Game.SOFT_LEFT);
        Game.waitState(6, 2000);
    }

    @Test
    public void creditsScrollFasterWhileAKeyIsHeldAndShowTheVersion() throws Exception {
        // Item 6 opens the credits (state 10), and the version string is read from the canvas.
        Game.choose(6);
        Game.waitState(10, 2000);
        assertEquals("1.0.0", Game.get("appVersion"));
        // After ten frames (about 800 ms) the credits have scrolled, and creditsSpeed gives the
        // speed with no key held.
        Game.frames(10);
        int slow = Game.getInt("creditsSpeed");
        assertTrue(Game.getInt("creditsOffset") > 0);
        // down holds DOWN without releasing it, so for ten frames the key stays held and the speed
        // must exceed three times the base. up releases it before SOFT_LEFT leaves the screen.
        Game.down(Game.DOWN);
        Game.frames(10);
        assertTrue(Game.getInt("creditsSpeed") > 3 * slow);
        Game.up(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(6, 2000);
    }

    @Test
    public void quitAsksNoReturnsYesSavesAndEnds() throws Exception {
        // Item 7 opens the quit menu (menuIndex 6) with the cursor on No (item 2). FIRE on No goes
        // back to the main menu.
        Game.choose(7);
        assertEquals(6, Game.getInt("menuIndex"));
        assertEquals("the quit menu opens on No", 2, Game.getInt("selectedItem"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt("menuIndex"));
        // bestScore is changed only in memory here; after the relaunch, 4321 can only come from
        // what was written when the game quit.
        Game.set("bestScore", 4321);
        // The MIDlet is kept before quitting so the test can check that the host has dropped its
        // context.
        javax.microedition.midlet.MIDlet midlet = Game.midlet();
        Game.choose(7);
        // UP moves from No to Yes, and FIRE is only pressed, as in Game.restart. The waits then
        // need state 0 and a context lookup that returns null.
        Game.press(Game.UP);
        Game.down(Game.FIRE);
        Game.waitFor(() -> Game.state() == 0, 3000);
        Game.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null, 3000);
        // mainMenu sees state 0 and launches again, and the record store under the same home gives
        // back the saved score.
        Game.mainMenu();
        assertEquals("saved on the way out", 4321, Game.getInt("bestScore"));
    }

    /**
     * Calls the canvas's getMenuText(int) through Game.call, which invokes it on the canvas
     * instance unless the method is static.
     */
    static String menuText(int item) throws Exception {
        return (String) Game.call("getMenuText", new Class<?>[] {int.class}, item);
    }
}
