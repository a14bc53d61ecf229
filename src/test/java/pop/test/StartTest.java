package pop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSplashLoadingThenSoundPromptThenMenu() throws Exception {
        Game.start();
        Game.waitFor(() -> Game.state() == 6, 30000);
        System.out.println("menu " + Game.getInt("menuIndex") + " axis " + Game.getInt("axis"));
    }
}
