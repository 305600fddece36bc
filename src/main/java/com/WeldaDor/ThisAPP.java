/*
 * Holds the app-wide user profile and option flags as public String fields on the Application
 * object, which lasts as long as the process. Screens such as SettingsPage read and overwrite
 * these fields directly. onCreate stores the instance in a static field so that getContext can
 * return it without a Context.
 */
package com.WeldaDor;

import android.app.Application;

/**
 * 这就是本APP，一个全局变量类
 * 统一管理本APP的各项数据
 */
public class ThisAPP extends Application {

    /**
     * Static handle to the Application instance.
     */
    private static ThisAPP mApplication;
    //本设备蓝牙MAC地址
    public String cDeviceBTMAC = "";
    //本设备WiFi直连口MAC地址
    public String cDeviceWiFiP2P0Mac = "";
    //本人头像文件名
    public String cUserAvatarFilename = "";
    //本人Bio
    public String cUserBio = "";
    //本人私钥
    public String cUserPrkey = "";
    //本人公钥
    public String cUserPukey = "";
    //本人备注
    public String cUserRemark = "";
    //本人ID
    public String cUserid = "";
    //本人昵称
    public String cUsernickname = "";
    //启用WiFi直连
    public String UseWiFi = "";
    //启用Bluetooth
    public String UseBlueTooth = "";
    //显示在界面上的吐司数量
    public String savedMsgNumberValue = "";
    //最外部的文件夹目录
    public String mainFolderName = "";
    //服务数据库里当前节点在线数量
    public String CurrentConnectedNodesNumber = "0";
    //登录成功
    public String goodPassword = "";
    //登录失败
    public String badPassword = "";
    //登录标志
    public String logined = "0";
    //p2p声音提示标志，内传提示音开启标志
    public String p2psound = "0";
    //上一次发出声音的时间戳
    public String lastbeeptimestamp = "99999999";

    /**
     * 获取当前的上下文，用于资源访问
     */
    public static ThisAPP getContext() {
        // Returns null until onCreate has stored the instance.
        return mApplication;
    }


    /**
     * 初始化
     */
    @Override
    public void onCreate() {
        // Stored before super.onCreate runs.
        mApplication = this;
        super.onCreate();
    }
}
