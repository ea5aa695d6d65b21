package com.norlavex.admin.system.library.interfaces;

/**
 * 碎片事件监听器，用于碎片在完成数据装载后触发相关事件
 * */

public interface FragmentInterface {

    /**
     * 当碎片视图加载完毕触发这个方法
     * @param state 状态值
     * */
    void onViewLoadingCompleted(int state);

}
