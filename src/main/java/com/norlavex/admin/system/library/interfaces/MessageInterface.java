package com.norlavex.admin.system.library.interfaces;

/**
 * 接收系统消息的回调函数
 * */

public interface MessageInterface {

    /**
     * 接收消息
     * @param messageID int 消息ID
     * */
    void onReceiveMessage(int messageID);

}
