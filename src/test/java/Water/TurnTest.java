/*
 * Plays stage 1 through a Phone driver and checks the battle state that each action leaves: ending
 * the turn, turning the map, the system menu's entries, and a defeat followed by a retry. Each
 * test builds its own Phone and starts a new game, so nothing carries over between them.
 */
package Water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1: the hero starts at 2,2, enemies stand at 2,7 and 7,6, a chest at 4,2. */
public class TurnTest {
    @Test
    public void endingTheTurnLetsEveryEnemyWalkAndAttack() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        phone.cursorTo(5, 4);
        phone.command(2);
        phone.answer(true);
        phone.waitFor("the enemy phase", () -> game.battlePhase == 9);
        phone.waitFor("the player's turn", () -> game.battlePhase == 0 && game.playerTurnBanner == 1);
        // Enemy 0 began at 2,7, so a row plus column distance of 1 from the hero's 2,2 means it
        // stopped beside the hero, for example at 2,3.
        assertEquals(1, Math.abs(game.enemies[0].row - 2) + Math.abs(game.enemies[0].column - 2));
        assertTrue(game.heroes[0].hp < game.heroes[0].maxHp);
        assertTrue(game.enemies[1].row != 7 || game.enemies[1].column != 6);
        assertEquals(1, game.heroes[0].ready);
    }

    @Test
    public void theMapTurnsAndKeyZeroFindsTheHero() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        phone.cursorTo(2, 7);
        phone.press(Phone.RIGHT_SOFT);
        // In the stage layout a square r,c moves to c,11-r: the hero goes from 2,2 to 2,9, and
        // enemy 0 goes from 2,7 to 7,9.
        phone.waitFor("the turned map", () -> game.heroes[0].column == 9 && game.fadeMode == 0);
        assertEquals(2, game.heroes[0].row);
        assertEquals(7, game.enemies[0].row);
        assertEquals(9, game.enemies[0].column);
        assertEquals(8, game.mapTiles[2][7] % 32);
        phone.press('0');
        phone.waitFor("the cursor on the hero", () -> game.cursorRow == 2 && game.cursorColumn == 9);
    }

    @Test
    public void theSystemMenuOpensStatusConditionsAndLeaves() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        phone.cursorTo(5, 4);
        phone.command(0);
        phone.waitFor("the status screen", () -> game.screen == 101);
        assertEquals(0, game.menuTab);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the battle", () -> game.screen == 4);
        phone.command(1);
        phone.waitFor("the conditions", () -> game.messageBoxActive == 2);
        phone.talk();
        phone.command(3);
        assertEquals(10, game.confirmType);
        phone.answer(true);
        phone.toMenu();
    }

    @Test
    public void losingTheHeroOffersToRetryTheStage() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        // With 1 hp left, the damage that the first test sees heroes[0] take in the enemy phase is
        // enough to defeat the hero.
        game.heroes[0].hp = 1;
        phone.cursorTo(5, 4);
        phone.command(2);
        phone.answer(true);
        phone.waitFor("the defeat prompt", () -> game.confirmDialog > 0);
        assertEquals(14, game.confirmType);
        assertEquals(0, game.heroes[0].status);
        phone.answer(true);
        phone.battle();
        // Retrying keeps stage 1 and puts the hero back alive, at full hp and on the starting row.
        assertEquals(1, game.stage);
        assertEquals(1, game.heroes[0].status);
        assertEquals(game.heroes[0].maxHp, game.heroes[0].hp);
        assertEquals(2, game.heroes[0].row);
    }
}
