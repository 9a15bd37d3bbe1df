package Water;

// 动作状态
public class ActionState {
    /**
     * The value -1 means nothing is selected. reset returns every field to these defaults.
     */
    int selection = -1; // 选定的单位
    int scroll = 0; // 滚动
    int page = 0;   // 翻页
    int count = 0;  // 计数
    int index = -1; // 单位索引
    int active = 0; // 是否活动

    public ActionState() {
        reset();
    }

    public void reset() {
        selection = -1;
        page = 0;
        count = 0;
        scroll = 0;
        index = -1;
        active = 0;
        
    }
}
