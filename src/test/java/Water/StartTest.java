/*
 * Drives a fresh Phone from start-up to the main menu, then times GameLoop's frame sleep on its
 * own. The first test needs the screen field to reach 0, 1 and 88 in that order before the menu,
 * then checks what loading left behind.
 */
package Water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLogoAndLoadingLeadToTheMainMenuWithMusic() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.waitFor("the logo", () -> game.screen == 0);
        phone.waitFor("the logo animation", () -> game.screen == 1);
        phone.waitFor("the loading screen", () -> game.screen == 88);
        phone.toMenu();
        assertEquals(48, game.loadProgress);
        assertTrue(game.titleImage != null && game.tileImages[26] != null && game.heroSprites[59] != null);
        assertTrue(game.helpLineCount > 13 && game.aboutLineCount > 13);
        assertTrue(MusicPlayer.enabled);
        assertEquals(Player.STARTED, game.gameLoop.sound.midiPlayer.getState());
    }

    @Test
    public void aFrameThatWorkedSleepsOnlyWhatIsLeftOfItsTime() throws Exception {
        GameLoop loop = new GameLoop(null, null);
        loop.sleepFrame();
        // The 20 ms pause counts as work done in the frame before the timed call, which must still
        // wait at least 30 ms.
        Thread.sleep(20);
        long start = System.currentTimeMillis();
        loop.sleepFrame();
        assertTrue(System.currentTimeMillis() - start >= 30);
    }
}
