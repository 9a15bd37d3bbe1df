/*
 * Checks the battle rules by calling the game's own methods on a live stage: damage rolls, the
 * move range and path, the save slot layout, levelling, the second skills, refused actions and how
 * stages 4 and 6 end. Each test reaches a stage through Phone first so units and tables are
 * loaded. It then overwrites the fields a rule reads, which keeps the expected ranges fixed
 * against the rolls.
 */
package Water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void damageFollowsTheElementCycleTheFloorAndTheArmour() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        for (int a = 0; a < 5; a++) {
            // The five elements form a cycle where a beats (a + 1) % 5, so 4 beats 0; none beats
            // itself or the one before it.
            assertTrue(game.elementBeats(a, (a + 1) % 5));
            assertFalse(game.elementBeats((a + 1) % 5, a));
            assertFalse(game.elementBeats(a, a));
        }
        UnitState hero = game.heroes[0];
        UnitState enemy = game.enemies[0];
        hero.element = 0;
        enemy.element = 3;
        enemy.defense = 500;
        // Defence 500 against the hero's attack still deals the floor of 10.
        assertEquals(10, game.heroDamage(0, 0));
        hero.attack = 200;
        enemy.defense = 100;
        for (int i = 0; i < 20; i++) {
            // Attack 200 against defence 100 must stay within 101 to 110 over 20 tries.
            int plain = game.heroDamage(0, 0);
            assertTrue(plain > 100 && plain <= 110);
        }
        enemy.element = 1;
        for (int i = 0; i < 20; i++) {
            int strong = game.heroDamage(0, 0);
            assertTrue(strong >= 111 && strong <= 130);
        }
        game.equipment[0].element = 4;
        game.equipment[0].level = 2;
        enemy.element = 0;
        for (int i = 0; i < 20; i++) {
            int stoned = game.heroDamage(0, 0);
            // A level 2, element 4 stone on weapon entry 0 beats the enemy's element 0 and lifts
            // the range to 121 to 154.
            assertTrue(stoned >= 121 && stoned <= 154);
        }
        enemy.attack = 200;
        hero.defense = 100;
        hero.element = 2;
        enemy.element = 0;
        game.equipment[50].element = 4;
        game.equipment[50].level = 3;
        for (int i = 0; i < 20; i++) {
            int guarded = game.enemyDamage(0, 0);
            // Armour entry 50 carries a level 3, element 4 stone against the enemy's element 0;
            // the bounds work out to 101 * 41 / 100 = 41 and 110 * 70 / 100 = 77.
            assertTrue(guarded >= 101 * 41 / 100 && guarded <= 110 * 70 / 100);
        }
    }

    @Test
    public void climbingCostsMoreUnitsBlockAndTheRadiusBoundsTheRange() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        // Raises cell 2,3 while keeping tile kind 0, since 2 * 32 % 32 is 0.
        game.mapTiles[2][3] = 2 * 32;
        game.rangeOriginRow = 2;
        game.rangeOriginColumn = 2;
        game.blockMode = 0;
        game.rangeRadius = 5;
        game.computeMoveRange();
        assertTrue(game.inRange(2, 3));
        // Climbing onto the raised cell costs 4, while 3,3, two flat steps away, costs only 2.
        assertEquals(4, game.pathCost);
        assertTrue(game.inRange(3, 3));
        assertEquals(2, game.pathCost);
        assertTrue(game.inRange(2, 4));
        assertEquals(4, game.pathCost);
        assertTrue(game.inRange(5, 4));
        // With radius 5 the range ends at 5,4, five steps from 2,2, while 6,4 is six.
        assertFalse(game.inRange(6, 4));
        assertFalse(game.inRange(4, 2));
        // 4,2, where stage 1 keeps its chest, and the origin cell are both left out.
        assertFalse(game.inRange(2, 2));
        game.rangeOriginColumn = 3;
        game.rangeRadius = 1;
        game.computeMoveRange();
        assertTrue(game.inRange(2, 4));
        // Stepping down from the raised cell to 2,4 costs 1.
        assertEquals(1, game.pathCost);
        game.rangeOriginColumn = 2;
        game.rangeRadius = 6;
        game.computeMoveRange();
        // 2,7 holds an enemy and is refused, while 3,7 beside it stays reachable.
        assertFalse(game.inRange(2, 7));
        assertTrue(game.inRange(3, 7));
        assertTrue(game.buildPath(2, 0, 99));
        assertEquals(2, game.pathLength);
        assertEquals(1, game.pathSteps[0]);
        assertEquals(1, game.pathSteps[1]);
    }

    @Test
    public void aSlotKeepsItsLayoutThroughTheRecordStore() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.toMenu();
        game.stage = 5;
        game.equipment[41].category = 4;
        game.equipment[41].index = 1;
        game.equipment[41].element = 3;
        game.equipment[41].level = 2;
        game.heroes[4].weaponSlot = 41;
        game.heroes[4].level = 6;
        game.heroes[4].experience = 77;
        game.equipment[64].level = 7;
        game.stones[2] = 3;
        game.storeSlot(1);
        // Slot 1 starts at 61; these offsets pin where piece data, item counts, stones, hero 4's
        // level and slots and the stage land, with 99 standing for the empty armour slot.
        assertEquals(32, game.saveData[61 + 4 * 5 + 1]);
        assertEquals(99, game.saveData[61 + 1 * 5 + 1]);
        assertEquals(7, game.saveData[61 + 34]);
        assertEquals(3, game.saveData[61 + 37]);
        assertEquals(6, game.saveData[61 + 56]);
        assertEquals(41, game.saveData[61 + 58]);
        assertEquals(99, game.saveData[61 + 59]);
        assertEquals(5, game.saveData[121]);
        game.writeSaves();
        // Zeroed so that the stage can come back only through the record store.
        game.saveData[121] = 0;
        game.loadSaves();
        game.initEquipment();
        game.stage = 1;
        game.loadSlot(1);
        assertEquals(5, game.stage);
        assertEquals(3, game.equipment[41].element);
        assertEquals(2, game.equipment[41].level);
        assertEquals(1, game.equipment[41].index);
        assertEquals(4, game.equipment[41].owner);
        assertEquals(-1, game.equipment[1].category);
        assertEquals(41, game.heroes[4].weaponSlot);
        assertEquals(-1, game.heroes[4].armorSlot);
        assertEquals(6, game.heroes[4].level);
        assertEquals(77, game.heroes[4].experience);
        assertEquals(7, game.equipment[64].level);
        assertEquals(3, game.stones[2]);
        // Attack is rebuilt from the base stat, six levels of growth and the weapon's bonus.
        assertEquals(UnitTable.unitStats[4][3] + 6 * UnitTable.unitGrowth[4][3] + BattleCanvas.equipmentBonus[21], game.heroes[4].attack);
    }

    @Test
    public void experienceRaisesLevelsAndLevelThreeBringsTheSecondSkill() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        UnitState hero = game.heroes[0];
        game.attackingHero = 0;
        game.damagedUnit = 10;
        hero.experience = 99;
        hero.level = 2;
        game.grantBattleRewards();
        // From 99 at level 2 the reward lifts the hero to level 3 with experience 0, and
        // battleRewards[1] holds the new level.
        assertEquals(3, hero.level);
        assertEquals(0, hero.experience);
        assertEquals(3, game.battleRewards[1]);
        assertEquals(2, hero.skillCount);
        assertEquals(120 + 3 * 30, hero.maxHp);
        // The level-up refills HP to the new maximum, 120 + 3 * 30 = 210.
        assertEquals(hero.maxHp, hero.hp);
        hero.level = 4;
        game.grantBattleRewards();
        // At level 4 the same reward stays under 20 experience and no level is reported.
        assertTrue(hero.experience < 20);
        assertEquals(0, game.battleRewards[1]);
        hero.level = 1;
        hero.experience = 0;
        game.enemies[0].kind = 1;
        game.grantBattleRewards();
        // Enemy kind 1 gives enough to go from level 1 to 2, which still leaves one skill.
        assertEquals(2, hero.level);
        assertEquals(1, hero.skillCount);
    }

    @Test
    public void theSecondSkillsHealAnAllyWidenTheRangeAndCharge() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.toMenu();
        for (int i = 0; i < 5; i++) {
            game.heroes[i].level = 3;
        }
        // Level 3 for all five heroes gives each its second skill in the stage 3 save.
        phone.saveAt(3);
        phone.continueFromSlot();
        game.heroes[0].hp = 30;
        phone.cursorTo(3, 2);
        // Hero 2 at 3,2 heals hero 0 at 2,2 from 30 to between 160 and 179, for 100 MP.
        phone.skill(1);
        phone.waitFor("the heal target", () -> game.battlePhase == 4);
        phone.cursorTo(2, 2);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the heal", () -> game.heroes[0].hp > 30);
        assertTrue(game.heroes[0].hp >= 160 && game.heroes[0].hp < 180);
        assertEquals(game.heroes[2].maxMp - 100, game.heroes[2].mp);
        phone.cursorTo(2, 3);
        phone.skill(1);
        phone.waitFor("the wide range", () -> game.battlePhase == 5);
        assertEquals(5, game.rangeRadius);
        // The radius grows to 5, so 2,8, five columns away, is in.
        assertTrue(game.inRange(2, 8));
        phone.press(Phone.RIGHT_SOFT);
        phone.menuOpen();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the closed menu", () -> game.commandMenuOpen == 0 && game.popupOpen == 0);
        game.enemies[2].hp = 999;
        game.enemies[2].defense = 0;
        game.enemies[2].element = 3;
        phone.cursorTo(2, 2);
        phone.walk(6, 3);
        phone.command(1);
        phone.menuOpen();
        phone.down(1);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the strike range", () -> game.battlePhase == 5);
        phone.cursorTo(7, 3);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the charge", () -> game.battlePhase == 10);
        phone.waitFor("the strike", () -> game.enemies[2].hp < 999);
        int attack = game.heroes[0].attack;
        // With defence 0, the loss must lie between attack * 15 / 10 and (attack + 10) * 15 / 10.
        assertTrue(999 - game.enemies[2].hp >= (attack) * 15 / 10 && 999 - game.enemies[2].hp <= (attack + 10) * 15 / 10);
        assertEquals(game.heroes[0].maxMp - 100, game.heroes[0].mp);
    }

    @Test
    public void tooLittleMpAnEmptyItemAndAnEmptySlotAreRefused() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.newGame();
        // One MP short of the 50 cost: the menu stays open in phase 0 and MP is untouched.
        game.heroes[0].mp = 49;
        phone.skill(0);
        phone.frames(4);
        assertEquals(2, game.commandMenuOpen);
        assertEquals(0, game.battlePhase);
        assertEquals(49, game.heroes[0].mp);
        phone.press(Phone.RIGHT_SOFT);
        phone.menuOpen();
        phone.down(3);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the item list", () -> game.screen == 101 && game.menuTab == 3);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(3);
        assertEquals(101, game.screen);
        // With no potions the item list ignores the press and stays on screen 101.
        assertEquals(0, game.equipment[60].level);
        phone.press(Phone.RIGHT_SOFT);
        phone.menuOpen();
        phone.press(Phone.RIGHT_SOFT);
        phone.cursorTo(5, 4);
        phone.command(3);
        // Waiting at 5,4 raises a prompt; accepting it leaves the battle for the main menu.
        phone.answer(true);
        phone.menuItem(1);
        phone.waitFor("the load screen", () -> game.screen == 102);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(10);
        // Loading this slot is refused: the load screen stays and no fade starts.
        assertEquals(102, game.screen);
        assertEquals(0, game.fadeMode);
    }

    @Test
    public void escapingOnStageFourAndClearingStageSixEndTheirStages() throws Exception {
        Phone phone = new Phone();
        BattleCanvas game = phone.game;
        phone.toMenu();
        game.heroes[0].level = 10;
        phone.saveAt(4);
        phone.continueFromSlot();
        // 11,2 is the cell the hero escapes from further down.
        assertEquals(4, game.mapTiles[11][2]);
        phone.cursorTo(2, 2);
        phone.walk(9, 2);
        phone.command(3);
        phone.cursorTo(5, 6);
        phone.command(2);
        phone.answer(true);
        // Confirming the prompt ends the turn; the wait lasts until phase 0 returns with the
        // player banner shown and its timer done.
        phone.waitFor("the player's turn", () -> game.battlePhase == 0 && game.playerTurnBanner == 1 && game.turnBannerTimer == 0);
        phone.cursorTo(9, 2);
        phone.walk(11, 2);
        phone.command(3);
        phone.talk();
        phone.answer(false);
        phone.battle();
        assertEquals(5, game.stage);
        game.stage = 6;
        game.storeSlot(0);
        game.writeSaves();
        phone.cursorTo(5, 5);
        phone.command(3);
        phone.answer(true);
        phone.continueFromSlot();
        for (int i = 0; i < game.enemyCount; i++) {
            // Only the third enemy is left standing, at 1 HP, so one strike clears stage 6.
            game.enemies[i].status = i == 2 ? 1 : 0;
        }
        game.enemies[2].hp = 1;
        phone.cursorTo(2, 2);
        phone.walk(6, 3);
        phone.command(0);
        phone.cursorTo(7, 3);
        phone.press(Phone.LEFT_SOFT);
        phone.talk();
        phone.toMenu();
        // Clearing stage 6 returns to the main menu with the stage back at 1.
        assertEquals(1, game.stage);
    }
}
