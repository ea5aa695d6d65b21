package com.norlavex.admin.system.library.interfaces;

import com.norlavex.admin.entity.sub.LocationEntity;

/**
 * 收到经纬度信息时的回调函数
 * */

public interface LocationMapInterface {

    /**
     * 选取地图位置时触发此函数
     * @param location 选取的地址
     * */
    void pickMapLocation(LocationEntity location);

}
