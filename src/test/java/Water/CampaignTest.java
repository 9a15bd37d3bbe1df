/*
 * Checks what carries across stages: the status screen's equip and strengthen actions, the step
 * from a won stage to the next, the save and continue round trip through the record store, and the
 * loop stopping when the display is hidden or the MIDlet paused. Several tests set up a campaign
 * with Phone.saveAt, which writes slot 0 at a chosen stage with the game's own save code. They
 * then resume it through the Continue item.
 */
package Water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CampaignTest {
    @Test
    public void theStatusScreenSwitchesHeroesEquipsAndStrengthens() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.toMenu();
        // Two stones of kind 0 and one of kind 1 feed the strengthen steps at the end.
        game.stones[0] = 2;
        game.stones[1] = 1;
        phone.saveAt(3);
        phone.continueFromSlot();
        phone.cursorTo(6, 1);
        phone.command(0);
        phone.waitFor("the status screen", () -> game.screen == 101);
        // The '9' and '7' keys step the selection forward and back.
        phone.press('9');
        assertEquals(1, game.menuSelection);
        phone.press('7');
        assertEquals(0, game.menuSelection);
        int attack = game.heroes[0].attack;
        phone.right(1);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, game.confirmType);
        phone.answer(true);
        assertEquals(-1, game.heroes[0].weaponSlot);
        // Taking the weapon off removes its 5 attack, and equipping it again restores that attack.
        assertEquals(attack - 5, game.heroes[0].attack);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, game.confirmType);
        phone.answer(true);
        assertEquals(0, game.heroes[0].weaponSlot);
        assertEquals(attack, game.heroes[0].attack);
        phone.right(3);
        assertEquals(4, game.menuTab);
        phone.press('9');
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, game.confirmType);
        phone.answer(true);
        phone.press(Phone.LEFT_SOFT);
        phone.answer(true);
        // Two confirmed strengthens spend both kind 0 stones and bring the weapon to level 2.
        assertEquals(2, game.equipment[0].level);
        assertEquals(0, game.stones[0]);
        phone.press('9');
        phone.press(Phone.LEFT_SOFT);
        phone.answer(true);
        // The kind 1 stone then sets the weapon's element to 1 and drops its level to 1.
        assertEquals(1, game.equipment[0].element);
        assertEquals(1, game.equipment[0].level);
    }

    @Test
    public void victoryPlaysTheOutroGivesTheRewardAndOpensTheNextStage() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.winStageOne();
        phone.waitFor("the save prompt", () -> game.confirmDialog > 0);
        assertEquals(12, game.confirmType);
        assertEquals(2, game.stage);
        assertEquals(0, game.equipment[1].category);
        // The victory fills equipment entry 1 and hands out stones of at least one kind.
        assertTrue(game.stones[0] + game.stones[1] + game.stones[2] + game.stones[3] + game.stones[4] > 0);
        phone.answer(false);
        phone.battle();
        // Stage 2 adds a second hero at row 3 against three enemies.
        assertEquals(2, game.partySize);
        assertEquals(1, game.heroes[1].status);
        assertEquals(3, game.heroes[1].row);
        assertEquals(3, game.enemyCount);
    }

    @Test
    public void savingWritesBothSlotsToTheRecordStore() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.winStageOne();
        phone.answer(true);
        phone.waitFor("the save screen", () -> game.screen == 202 && game.fadeMode == 0);
        phone.down(1);
        phone.press(Phone.LEFT_SOFT);
        // Slots are 61 ints each with the stage last, so the second slot now holds stage 2 and the
        // first holds 0.
        assertEquals(2, savedInts()[61 + 60]);
        assertEquals(0, savedInts()[60]);
        phone.press(Phone.LEFT_SOFT);
        // Saving over a used slot raises prompt 13 first; the level set while it is open is what
        // lands at offset 40 of the slot.
        assertEquals(13, game.confirmType);
        game.heroes[0].level = 4;
        phone.answer(true);
        assertEquals(4, savedInts()[61 + 40]);
        phone.press(Phone.RIGHT_SOFT);
        phone.battle();
        assertEquals(2, game.stage);
    }

    static int[] savedInts() throws Exception {
        RecordStore store = RecordStore.openRecordStore("wmsaver", false);
        // Reads the first record of the game's store as 122 ints, two slots of 61, and then checks
        // that it is the only record.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        int[] ints = new int[122];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = input.readInt();
        }
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        return ints;
    }

    @Test
    public void continueRestoresTheSavedCampaign() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.toMenu();
        game.heroes[2].level = 3;
        game.heroes[2].experience = 40;
        game.stones[4] = 5;
        game.equipment[61].level = 2;
        phone.saveAt(3);
        game.heroes[2].level = 1;
        game.stones[4] = 0;
        game.equipment[61].level = 0;
        phone.continueFromSlot();
        assertEquals(3, game.stage);
        assertEquals(4, game.partySize);
        assertEquals(3, game.heroes[2].level);
        assertEquals(40, game.heroes[2].experience);
        // Level 3 comes back with its second skill, and weapon entry 0 is linked to hero 0 both
        // ways.
        assertEquals(2, game.heroes[2].skillCount);
        assertEquals(5, game.stones[4]);
        assertEquals(2, game.equipment[61].level);
        assertEquals(0, game.heroes[0].weaponSlot);
        assertEquals(0, game.equipment[0].owner);
    }

    @Test
    public void hidingStopsTheMusicAndPausingStopsTheLoop() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.toMenu();
        // Putting another screen on the display counts as hiding the canvas.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        phone.waitFor("the music to stop", () -> !MusicPlayer.enabled);
        assertTrue(game.gameLoop.sound.midiPlayer.getState() != Player.STARTED);
        // Pausing through the MicroEmulator bridge ends the loop thread and clears running.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        game.gameLoop.join(5000);
        assertFalse(game.gameLoop.isAlive());
        assertFalse(game.running);
    }
}
