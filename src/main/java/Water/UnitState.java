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

    /** 敏捷 (上限 10) */
    int agility;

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

    /** 行动阶段计数 */
    int actionCount;

    /** 移动计数 */
    int moveCount = 0;
    int targetIndex;

    /** 经验值 */
    int experience;

    /** 移动范围 */
    int moveRange;

    /** 最大气力 */
    int maxMp;

    /** 攻击次数 */
    int hitCount;

    /** 冷却时间 */
    int cooldown = 0;
    int formation;
    int stun;
    int buffTurns;
    int flag = 0;
    int phase = 0;
    int rank = 1;
    int classId;
    int turn = 0;
    BattleCanvas game;

    /**
     * Column indexes into the table rows: 0 class, 5 move range and 7 element.
     */
    public UnitState(BattleCanvas game, int type) {
        this.grid = game.mapTiles;
        this.game = game;
        this.phase = 0;
        this.type = type;
        actionCount = 0;
        stun = 0;
        buffTurns = 0;
        flag = 0;


        classId = UnitTable.unitStats[this.type][0];
        moveRange = UnitTable.unitStats[this.type][5];
        element = UnitTable.unitStats[this.type][7];
        // These hp and mp values are replaced by recalculate(1) below.
        hp = 100;
        mp = 20;
        hitCount = 1;
        level = 1;
        experience = 0;
        // A units digit of 0 gives the base itemPrices slot for this type.
        formation = this.type * 10;
        // The value -1 skips the defense bonus in recalculate.
        targetIndex = -1;

        recalculate(1);
    }

    /**
     * 根据等级和装备重新计算属性
     */
    void recalculate(int restore) {
        maxHp = UnitTable.unitStats[type][1] + level * UnitTable.unitGrowth[type][1];
        maxMp = UnitTable.unitStats[type][2] + level * UnitTable.unitGrowth[type][2];
        attack = UnitTable.unitStats[type][3] + level * UnitTable.unitGrowth[type][3];
        defense = UnitTable.unitStats[type][4] + level * UnitTable.unitGrowth[type][4];
        // Agility growth is halved by integer division and capped at 10.
        agility = Math.min(10, UnitTable.unitStats[type][6] + (level * UnitTable.unitGrowth[type][6]) / 2);

        if (restore == 1) {
            hp = maxHp;
            mp = maxMp;
        }

        // 根据装备修改攻击和防御
        if (type < 5) {
            if (formation != -1) {
                // Attack uses slots type*5 plus 0 to 9, and defense uses slots from 25 on.
                attack += game.itemPrices[type * 5 + formation % 10];
            }
            // This is skipped when the value is 0 or -1.
            if (targetIndex > 0) {
                defense += game.itemPrices[5 * 5 + targetIndex % 10];
            }
        }

        // Levels 3 and above hit twice.
        if (level > 2) {
            hitCount = 2;
        } else {
            hitCount = 1;
        }
    }
}
