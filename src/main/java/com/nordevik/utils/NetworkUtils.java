/*
 * Reads the active network type from ConnectivityManager and combines it with the upgrade settings
 * held by UpgradeManager into a numeric state code. isConnectWiFi and isConnectMobile both go
 * through getConnectType, which returns -1 when nothing is connected.
 */
package com.nordevik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordevik.upgrade.UpgradeManager;

public class NetworkUtils {
    
    /**
    *
    * @param c
    * @return 是否连接WIFI
    */
    public static boolean isConnectWiFi(Context c) {
        // Only the active network counts; any other type, such as Ethernet, gives false here and
        // in isConnectMobile.
        if (getConnectType(c) == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isConnectMobile(Context c) {
        if (getConnectType(c) == ConnectivityManager.TYPE_MOBILE) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     *
     * @param c 上下文
     * @return -1：no connected active network.
     *          otherwise the type of the active network, e.g. TYPE_MOBILE or TYPE_WIFI.
     */
    public static int getConnectType(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connected active network this returns -1. Otherwise it returns a
        // ConnectivityManager TYPE_ constant.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()){
            return -1;
        } else {
            return networkInfo.getType();
        }
        
    }
    
    /**
     * With auto download on, Wi-Fi gives 0, and mobile gives 1 when cellular data is allowed or 3
     * when not. With it off, Wi-Fi gives 4 and mobile gives 5 or 7 likewise. Any other state,
     * including no connection, keeps the initial 0, so 0 also appears whenever nothing is
     * connected.
     */
    public static int getNetWorkStateCode(Context context) {
        int state = 0;
        UpgradeManager upgradeManager = UpgradeManager.getInstance(context);
        if (upgradeManager.getAutoDownloadStatus()) {
            if (NetworkUtils.isConnectWiFi(context)) {
                state = 0;
            } else if (NetworkUtils.isConnectMobile(context)) {
                if (upgradeManager.getUseCellularDataStatus()) {
                    state = 1;
                } else {
                    state = 3;
                }
            }
        } else { // auto upgrade is off
            if (NetworkUtils.isConnectWiFi(context)) {
                state = 4;
            } else if (NetworkUtils.isConnectMobile(context)) {
                if (upgradeManager.getUseCellularDataStatus()) {
                    state = 5;
                } else {
                    state = 7;
                }
            }
        }
        
        return state;
    }
}
