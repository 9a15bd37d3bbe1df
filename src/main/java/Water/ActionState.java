package Water;

// 动作状态
public class ActionState {
    /**
     * The value -1 means nothing is selected. reset returns every field to these defaults.
     */
    int category = -1; // 类别, -1 为空
    int index = 0; // 类内编号
    int element = 0;   // 五行属性
    int level = 0;  // 强化等级, 道具为数量
    int owner = -1; // 持有者, -1 为无
    int active = 0; // 是否活动

    public ActionState() {
        reset();
    }

    public void reset() {
        category = -1;
        element = 0;
        level = 0;
        index = 0;
        owner = -1;
        active = 0;
        
    }
}
