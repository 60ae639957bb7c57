package com.nordevik.wifi;

import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * One row of the Wi-Fi list: a saved network (built from its WifiConfiguration) or a new one
 * (built from a ScanResult, with a fresh configuration for addNetwork()).
 */
public class WifiAccessPoint {

    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    /** Number of steps of the row's level-list icon (levels 0..3). */
    private static final int LEVEL_STEPS = 4;

    /** Unquoted SSID. */
    public String ssid;
    /** 0 = open; other values need a password. */
    public int security;

    private WifiConfiguration mConfig;
    private boolean mNewConfig;
    private boolean mWeyeFeyeAp;
    private int mRssi = Integer.MAX_VALUE;
    private WifiInfo mInfo;
    private DetailedState mState;

    public WifiAccessPoint(WifiConfiguration config) {
        ssid = removeDoubleQuotes(config.SSID);
        security = getSecurity(config);
        mConfig = config;
        mNewConfig = false;
    }

    public WifiAccessPoint(ScanResult result) {
        ssid = result.SSID;
        security = getSecurity(result);
        mRssi = result.level;
        mConfig = new WifiConfiguration();
        mConfig.SSID = WifiActivity.convertToQuotedString(ssid);
        switch (security) {
            case SECURITY_NONE:
                mConfig.allowedKeyManagement.set(KeyMgmt.NONE);
                break;
            case SECURITY_WEP:
                mConfig.allowedKeyManagement.set(KeyMgmt.NONE);
                mConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                mConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case SECURITY_PSK:
                mConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                break;
            default:
                mConfig.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                mConfig.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                break;
        }
        mNewConfig = true;
    }

    private static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
            return SECURITY_PSK;
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
            return SECURITY_EAP;
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    private static int getSecurity(ScanResult result) {
        String security = WifiActivity.getScanResultSecurity(result);
        if (WifiActivity.WEP.equals(security))
            return SECURITY_WEP;
        if (WifiActivity.PSK.equals(security))
            return SECURITY_PSK;
        if (WifiActivity.EAP.equals(security))
            return SECURITY_EAP;
        return SECURITY_NONE;
    }

    /** The detailed state while this is the current connection, else null. */
    public DetailedState getState() {
        return mState;
    }

    /** Signal level 0..3 for the level-list icon, or -1 when out of range. */
    public int getLevel() {
        if (mRssi == Integer.MAX_VALUE)
            return -1;
        return WifiManager.calculateSignalLevel(mRssi, LEVEL_STEPS);
    }

    public WifiConfiguration getConfig() {
        return mConfig;
    }

    public boolean isNewConfig() {
        return mNewConfig;
    }

    public void setNewConfig(boolean newConfig) {
        mNewConfig = newConfig;
    }

    public void setWeyeFeyeAp(boolean weyeFeyeAp) {
        mWeyeFeyeAp = weyeFeyeAp;
    }

    /** Takes the connection's info and state when it is this network; otherwise clears them. */
    public void update(WifiInfo info, DetailedState state) {
        if (info != null && ssid != null && ssid.equals(removeDoubleQuotes(info.getSSID()))) {
            mInfo = info;
            mRssi = info.getRssi();
            mState = state;
        } else {
            mInfo = null;
            mState = null;
        }
    }

    /** Takes the scan result's signal when it has the same SSID and security. */
    public boolean update(ScanResult result) {
        if (ssid != null && ssid.equals(result.SSID) && security == getSecurity(result)) {
            if (mInfo == null)
                mRssi = result.level;
            return true;
        }
        return false;
    }

    public boolean checkSameConfigure(WifiAccessPoint other) {
        return other != null && security == other.security
                && ssid != null && ssid.equals(other.ssid);
    }

    /** Puts the password into the configuration field of this network's security. */
    public void updatePassword(String password) {
        switch (security) {
            case SECURITY_WEP:
                int length = password.length();
                // WEP-40, WEP-104 and WEP-232 keys may be given in hex
                if ((length == 10 || length == 26 || length == 58)
                        && password.matches("[0-9A-Fa-f]*"))
                    mConfig.wepKeys[0] = password;
                else
                    mConfig.wepKeys[0] = WifiActivity.convertToQuotedString(password);
                mConfig.wepTxKeyIndex = 0;
                break;
            case SECURITY_PSK:
                // a 64 digit hex string is the raw key
                if (password.matches("[0-9A-Fa-f]{64}"))
                    mConfig.preSharedKey = password;
                else
                    mConfig.preSharedKey = WifiActivity.convertToQuotedString(password);
                break;
            case SECURITY_EAP:
                mConfig.enterpriseConfig.setPassword(password);
                break;
            default:
                break;
        }
    }

    /** Strips one pair of surrounding double quotes; null stays null. */
    public static String removeDoubleQuotes(String string) {
        if (string == null)
            return null;
        int length = string.length();
        if (length > 1 && string.charAt(0) == '"' && string.charAt(length - 1) == '"')
            return string.substring(1, length - 1);
        return string;
    }
}
