/*
 * Plays stage 1 of the running game through Phone, which presses keys between loop frames, and
 * checks the battle fields after each step. Each test starts a fresh Phone and waits on fields
 * such as screen, battlePhase and the box flags rather than sleeping, so a step that never comes
 * fails with a timeout that names them. Some tests set hp or item counts directly before a press
 * so that the outcome is fixed.
 */
package Water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1: the hero starts at 2,2, enemies stand at 2,7 and 7,6, a chest at 4,2. */
public class BattleTest {
    @Test
    public void newGameLoadsStageOneAndPlaysItsIntro() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.menuItem(0);
        // Screen 4 is reached before the fade and the camera pan end, so all three must hold
        // before the first intro line is on show.
        phone.waitFor("the battle", () -> game.screen == 4 && game.fadeMode == 0 && game.cameraMoving == 0);
        assertEquals(1, game.stage);
        assertEquals(12, game.mapSize);
        assertEquals(2, game.enemyCount);
        assertEquals(2, game.heroes[0].row);
        assertEquals(2, game.heroes[0].column);
        assertEquals(1, game.dialogueActive);
        assertEquals(0, game.dialogueIndex);
        phone.press(Phone.SELECT);
        phone.waitFor("the second line", () -> game.dialogueIndex == 1);
        // talk presses SELECT until no line, message or reward box is left, which hands the first
        // turn to hero 0.
        phone.talk();
        assertEquals(0, game.battlePhase);
        assertEquals(1, game.heroes[0].ready);
        assertEquals(0, game.selectedHero);
    }

    @Test
    public void aHeroWalksItsPathAndGoingBackReturnsIt() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        phone.command(0);
        assertEquals(1, game.battlePhase);
        assertEquals(1, game.showRange);
        // Left and right step the cursor's row, so 6,2 is four presses to the right of the hero at
        // 2,2.
        phone.cursorTo(6, 2);
        phone.press(Phone.LEFT_SOFT);
        phone.menuOpen();
        assertEquals(6, game.heroes[0].row);
        assertEquals(2, game.heroes[0].column);
        assertEquals(1, game.heroes[0].moved);
        assertEquals(2, game.menuType);
        assertEquals(0, game.unitMap[2][2]);
        assertEquals(1, game.unitMap[6][2]);
        // The right soft key undoes the walk, and the unit map moves back with the hero.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the hero back", () -> game.heroes[0].row == 2);
        assertEquals(2, game.heroes[0].column);
        assertEquals(0, game.heroes[0].moved);
        assertEquals(1, game.heroes[0].ready);
        assertEquals(1, game.unitMap[2][2]);
        assertEquals(0, game.unitMap[6][2]);
    }

    @Test
    public void anAttackHurtsAndAFallenEnemyGivesItsReward() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        phone.walk(2, 6);
        phone.command(0);
        assertEquals(5, game.battlePhase);
        phone.cursorTo(2, 7);
        // Set after the cursor lands, so one hit fells the enemy whatever the roll.
        game.enemies[0].hp = 1;
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the reward box", () -> game.rewardBoxActive == 2);
        assertTrue(game.damageValue >= 10);
        assertEquals(0, game.enemies[0].status);
        assertEquals(0, game.heroes[0].ready);
        // The reward rolls within 50 to 69 and goes wholly to the hero's experience.
        assertTrue(game.battleRewards[0] >= 50 && game.battleRewards[0] < 70);
        assertEquals(game.battleRewards[0], game.heroes[0].experience);
    }

    @Test
    public void theFirstSkillRestoresTheHerosOwnStrength() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        game.heroes[0].hp = 20;
        phone.skill(0);
        assertEquals(3, game.menuType);
        phone.waitFor("the skill target", () -> game.battlePhase == 4);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the strength restored", () -> game.heroes[0].hp > 20);
        assertTrue(game.heroes[0].hp >= 100 && game.heroes[0].hp < 120);
        // The first skill costs 50 MP.
        assertEquals(game.heroes[0].maxMp - 50, game.heroes[0].mp);
        assertEquals(0, game.heroes[0].ready);
    }

    @Test
    public void aPotionHealsAndItsCountDrops() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        // equipment[60].level is the potion count; two are given so that one is left after use.
        game.equipment[60].level = 2;
        game.heroes[0].hp = 20;
        phone.command(3);
        phone.waitFor("the item list", () -> game.screen == 101 && game.menuTab == 3);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the item target", () -> game.screen == 4 && game.battlePhase == 6);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the potion used", () -> game.heroes[0].hp > 20);
        assertEquals(120, game.heroes[0].hp);
        assertEquals(1, game.equipment[60].level);
    }

    @Test
    public void waitingBesideAChestOpensIt() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        // tile % 32 keeps the low five bits, the tile kind, which is 8 for the chest at 4,2.
        assertEquals(8, game.mapTiles[4][2] % 32);
        phone.walk(3, 2);
        phone.command(3);
        phone.waitFor("the chest prompt", () -> game.confirmDialog > 0);
        assertEquals(15, game.confirmType);
        phone.answer(true);
        assertEquals(1, game.treasureFound);
        assertEquals(0, game.equipment[1].category);
        phone.talk();
        // Once the find is read, the tile kind drops to 0 and the flag clears.
        assertEquals(0, game.mapTiles[4][2] % 32);
        assertEquals(0, game.treasureFound);
    }
}
