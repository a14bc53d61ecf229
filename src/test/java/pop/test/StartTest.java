/*
 * Checks a launch from the intro to the sound prompt: the order of states passed through, the
 * loading bar, and that the prompt's answer is saved and preselected after a restart.
 */
package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSplashesLoadingThenSoundPromptKeepsTheChoice() throws Exception {
        Game.launch();
        List<Integer> seen = new ArrayList<>();
        int maxLoad = 0;
        // Polls every 5 ms. State 2 maps to 20 plus its page, so each splash page counts as a
        // step, and a value is added only when it differs from the last one recorded.
        while (!(Game.state() == 6 && Game.getInt("menuIndex") == 7)) {
            int s = Game.state() == 2 ? 20 + Game.getInt("page") : Game.state();
            // state 6 is set a moment before its menu (7, the sound prompt) that ends the loop
            if (s != 0 && s != 6 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) {
                seen.add(s);
            }
            maxLoad = Math.max(maxLoad, Game.getInt("load"));
            Thread.sleep(5);
        }
        assertEquals("intro, three splash pages, loading bar", "[1, 20, 21, 22, 4]", seen.toString());
        assertTrue(maxLoad > 20);
        assertEquals("nothing saved: No is preselected", 2, Game.getInt("selectedItem"));
        // UP moves from No to Yes, and FIRE sets sound on and moves to state 5. The next FIRE
        // leads to the main menu.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitState(5, 3000);
        assertEquals(true, Game.get("soundOn"));
        Game.press(Game.FIRE);
        Game.waitState(6, 3000);
        assertEquals(0, Game.getInt("menuIndex"));

        Game.mainMenu();
        // After the relaunch the prompt preselects the saved Yes (item 1). DOWN moves to No, which
        // turns sound off.
        Game.restart();
        Game.waitFor(() -> Game.state() == 6 && Game.getInt("menuIndex") == 7, 40000);
        assertEquals("the saved Yes is preselected after a restart", 1, Game.getInt("selectedItem"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(5, 3000);
        assertEquals(false, Game.get("soundOn"));
    }
}
