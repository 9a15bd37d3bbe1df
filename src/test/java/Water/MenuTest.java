/*
 * Drives the six-item main menu: its wrapping cursor, the help, about and sound panels, and the
 * exit item.
 */
package Water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownWalkTheSixItemsAndWrap() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // Up from the first item wraps to the last, 5; seven downs from 0 land on 7 % 6 = 1.
        phone.up(1);
        assertEquals(5, phone.game.mainMenuIndex);
        phone.down(1);
        assertEquals(0, phone.game.mainMenuIndex);
        phone.down(7);
        assertEquals(1, phone.game.mainMenuIndex);
    }

    @Test
    public void helpScrollsAndClosesAndAboutShowsItsOwnText() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.menuItem(2);
        phone.waitFor("the open panel", () -> game.menuOverlay == 2);
        assertEquals(2, game.menuPage);
        // Each down press scrolls the help text 15 up, so two give -30 and one up then gives -15.
        phone.down(2);
        assertEquals(-30, game.scrollOffset);
        phone.up(1);
        assertEquals(-15, game.scrollOffset);
        phone.press(Phone.SELECT);
        phone.waitFor("the closed panel", () -> game.menuOverlay == 0);
        phone.menuItem(3);
        phone.waitFor("the open panel", () -> game.menuOverlay == 2);
        assertEquals(1, game.menuPage);
        assertEquals(0, game.scrollOffset);
    }

    @Test
    public void settingsTurnTheMusicOffAndOnAgain() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.menuItem(4);
        phone.waitFor("the sound panel", () -> game.menuOverlay == 2);
        assertEquals(3, game.menuPage);
        // Right picks the off choice; left soft confirms it, closes the panel and stops the MIDI
        // player.
        phone.right(1);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the closed panel", () -> game.menuOverlay == 0);
        assertFalse(MusicPlayer.enabled);
        assertTrue(game.gameLoop.sound.midiPlayer.getState() != Player.STARTED);
        // The cursor still rests on the sound item, so one press reopens the panel.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the sound panel", () -> game.menuOverlay == 2);
        phone.left(1);
        phone.press(Phone.LEFT_SOFT);
        assertTrue(MusicPlayer.enabled);
        assertEquals(Player.STARTED, game.gameLoop.sound.midiPlayer.getState());
    }

    @Test
    public void exitQuitsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.up(1);
        phone.frames(1);
        // keyPressed is called directly, since press waits for two more frames that never come
        // once the loop ends.
        phone.game.keyPressed(Phone.LEFT_SOFT);
        phone.game.gameLoop.join(5000);
        assertFalse(phone.game.gameLoop.isAlive());
        // Exit ends the loop without clearing running, unlike pausing in CampaignTest.
        assertTrue(phone.game.running);
    }
}
