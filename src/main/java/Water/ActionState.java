package Water;

// 动作状态
public class ActionState {
    /**
     * The value -1 means nothing is selected. reset returns every field to these defaults.
     */
    int category = -1; // 选定的单位
    int index = 0; // 滚动
    int element = 0;   // 翻页
    int level = 0;  // 计数
    int owner = -1; // 单位索引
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
