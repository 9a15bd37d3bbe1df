package Water;

/**
 * 单位状态
 */
public class UnitState {

    /** 当前气力 */
    int mp;

    /** 单位类型 (索引) */
    int type;

    /** 攻击力 */
    int attack;

    /** 防御力 */
    int defense;

    /** 移动范围 (敏捷, 上限 10) */
    int moveRange;

    /** 当前生命 */
    int hp;

    /** 属性 */
    int element;

    /** 最大生命 */
    int maxHp;

    /** 等级 */
    int level;

    /** 地图参考 */
    byte[][] grid;

    /** 本回合可行动 (1) */
    int ready;

    /** 本回合已移动 */
    int moved = 0;
    int armorSlot;

    /** 经验值 */
    int experience;

    /** 攻击范围类型 */
    int moveShape;

    /** 最大气力 */
    int maxMp;

    /** 已学技能数 */
    int skillCount;

    /** 敌人种类 (1..4) */
    int kind = 0;
    int weaponSlot;
    int status;
    int placed;
    int direction = 0;
    int row = 0;
    int rank = 1;
    int classId;
    int column = 0;
    BattleCanvas game;

    /**
     * Column indexes into the table rows: 0 class, 5 move range and 7 element.
     */
    public UnitState(BattleCanvas game, int type) {
        this.grid = game.mapTiles;
        this.game = game;
        this.row = 0;
        this.type = type;
        ready = 0;
        status = 0;
        placed = 0;
        direction = 0;


        classId = UnitTable.unitStats[this.type][0];
        moveShape = UnitTable.unitStats[this.type][5];
        element = UnitTable.unitStats[this.type][7];
        // These hp and mp values are replaced by updateStats(1) below.
        hp = 100;
        mp = 20;
        skillCount = 1;
        level = 1;
        experience = 0;
        // A units digit of 0 gives the base equipmentBonus slot for this type.
        weaponSlot = this.type * 10;
        // The value -1 skips the defense bonus in updateStats.
        armorSlot = -1;

        updateStats(1);
    }

    /**
     * 根据等级和装备重新计算属性
     */
    void updateStats(int restore) {
        maxHp = UnitTable.unitStats[type][1] + level * UnitTable.unitGrowth[type][1];
        maxMp = UnitTable.unitStats[type][2] + level * UnitTable.unitGrowth[type][2];
        attack = UnitTable.unitStats[type][3] + level * UnitTable.unitGrowth[type][3];
        defense = UnitTable.unitStats[type][4] + level * UnitTable.unitGrowth[type][4];
        // Agility growth is halved by integer division and capped at 10.
        moveRange = Math.min(10, UnitTable.unitStats[type][6] + (level * UnitTable.unitGrowth[type][6]) / 2);

        if (restore == 1) {
            hp = maxHp;
            mp = maxMp;
        }

        // 根据装备修改攻击和防御
        if (type < 5) {
            if (weaponSlot != -1) {
                // Attack uses slots type*5 plus 0 to 9, and defense uses slots from 25 on.
                attack += BattleCanvas.equipmentBonus[type * 5 + weaponSlot % 10];
            }
            // This is skipped when the value is 0 or -1.
            if (armorSlot > 0) {
                defense += BattleCanvas.equipmentBonus[5 * 5 + armorSlot % 10];
            }
        }

        // Levels 3 and above know the second skill.
        if (level > 2) {
            skillCount = 2;
        } else {
            skillCount = 1;
        }
    }
}
