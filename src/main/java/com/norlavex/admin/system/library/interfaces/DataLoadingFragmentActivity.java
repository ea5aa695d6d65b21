/*
 * Base activity for a load-then-show screen. startLoadingProcedures runs the three
 * view-preparation hooks in order, then loads from the local database or the server, as
 * checkDataSource decides. Subclasses set dataStatus and strLastUpdate as loading progresses and
 * call checkDataWithView. That method switches between the content panel and the system-info panel
 * for the current status and, when READY, calls fillDataIntoView. panelContent, panelSysInfo and
 * tvLastUpdate must be assigned before checkDataWithView runs.
 */
package com.norlavex.admin.system.library.interfaces;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.norlavex.admin.R;

public abstract class DataLoadingFragmentActivity extends FragmentActivity {
    public enum STATUS {
        IDLE, // 空闲
        LOADING, // 正在加载
        READY, // 加载完毕
        INVALID // 加载失败
    }

    protected CoordinatorLayout panelContent; // 加载完毕后主视图
    protected TextView panelSysInfo; // 系统信息视图
    protected TextView tvLastUpdate; // 最后刷新信息视图
    /**
     * Starts at IDLE, for which checkDataWithView changes nothing.
     */
    protected STATUS dataStatus = STATUS.IDLE; // 当前状态
    protected String strLastUpdate = "";

    protected void startLoadingProcedures() {
        // 初始化
        prepareViewBasic();
        prepareViewComponents();
        prepareViewFragments();

        // true selects loadDataFromDB and false selects loadDataFromServer; loading starts only
        // after all three prepare hooks have returned.
        if (checkDataSource()) {
            // 加载本地数据库
            loadDataFromDB();
        } else {
            // 从服务器获取数据
            loadDataFromServer();
        }
    }

    protected abstract void prepareViewBasic();

    protected abstract void prepareViewComponents();

    protected abstract void prepareViewFragments();

    protected abstract boolean checkDataSource();

    protected abstract void loadDataFromDB();

    protected abstract void loadDataFromServer();

    protected abstract void fillDataIntoView();

    /**
     * 内部函数，根据DataStatus调整组件
     * 当DataStatus==READY时显示panelContent视图
     * 当DataStatus==LOADING时显示panelSysInfo，并加载加载动画效果
     * 当DataStatus==INVALID时显示panelSysInfo，并显示错误信息
     */
    protected void checkDataWithView() {
        if (dataStatus == STATUS.READY) {
            // 显示 最后更新时间
            tvLastUpdate.setText(getString(R.string.common_last_update, strLastUpdate));
            tvLastUpdate.setVisibility(View.VISIBLE);
            // 隐藏 系统提示
            panelSysInfo.clearAnimation();
            panelSysInfo.setVisibility(View.GONE);
            // 显示 内容
            if (panelContent.getVisibility() == View.GONE) {
                panelContent.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.system_anim_fade_in);
                panelContent.startAnimation(animation);
            }
            fillDataIntoView();
        } else if (dataStatus == STATUS.INVALID) {
            // Visibility is left untouched, so if the last call was LOADING the info panel stays
            // on screen, now showing the failure text.
            panelSysInfo.clearAnimation();
            panelSysInfo.setText(getString(R.string.common_loading_failed));
        } else if (dataStatus == STATUS.LOADING) {
            // 隐藏 主内容
            panelContent.clearAnimation();
            panelContent.setVisibility(View.GONE);
            // 显示 并更新 系统提示
            panelSysInfo.setVisibility(View.VISIBLE);
            panelSysInfo.clearAnimation();
            panelSysInfo.setText(getString(R.string.common_loading));
            // 开始动画
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.system_anim_loading);
            panelSysInfo.startAnimation(animation);
        }
    }

}
