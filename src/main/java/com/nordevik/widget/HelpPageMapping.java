/*
 * Maps help page keys to the layout, action bar title and options-menu icon resources that the
 * pager fragments show. Keys are grouped into ordered arrays, one per help flow, which the pager
 * adapter walks by position. Layout ids come from a static map that is built lazily and rebuilt
 * whenever the default locale's language differs from the one cached at the last build. The
 * Chinese layouts are chosen for the language code in LANGUAGE_CODE_STRING and the English ones
 * for every other language. Titles and icons are chosen by comparing the key directly, with no map
 * and no locale check.
 */
package com.nordevik.widget;

import com.nordevik.eagle.R;

import java.util.HashMap;
import java.util.Locale;

public class HelpPageMapping {
    private static final String TAG = "HelpPageMapping";
    /**
     * Compared against Locale.getLanguage(), which returns only the language part, so both zh_CN
     * and zh_TW select the Chinese layouts.
     */
    private static final String LANGUAGE_CODE_STRING = "zh";

    /*wifi help*/
    public static final String HELP_CONNECT_WIFI_01_PAGE = "help_connect_wifi_01";
    public static final String HELP_CONNECT_WIFI_02_PAGE = "help_connect_wifi_02";
    public static final String HELP_CONNECT_WIFI_03_PAGE = "help_connect_wifi_03";
    /**
     * Order matters because the adapter uses the array index as the pager position, so position 0
     * shows HELP_CONNECT_WIFI_01_PAGE.
     */
    public static final String[] PAGES_WIFI_HELP = {
            HELP_CONNECT_WIFI_01_PAGE,
            HELP_CONNECT_WIFI_02_PAGE,
            HELP_CONNECT_WIFI_03_PAGE
    };

    /* bluetooth help*/
    public static final String HELP_CONNECT_BLUETOOTH_01_PAGE = "help_connect_bluetooth_01";
    public static final String HELP_CONNECT_BLUETOOTH_02_PAGE = "help_connect_bluetooth_02";
    public static final String HELP_CONNECT_BLUETOOTH_03_PAGE = "help_connect_bluetooth_03";
    public static final String HELP_CONNECT_BLUETOOTH_04_PAGE = "help_connect_bluetooth_04";
    public static final String HELP_CONNECT_BLUETOOTH_05_PAGE = "help_connect_bluetooth_05";
    public static final String HELP_CONNECT_BLUETOOTH_06_PAGE = "help_connect_bluetooth_06";
    /**
     * Six steps in pager order; only the first has its own title, and steps 02 to 06 fall through
     * to the shared title in getActionBarTitle.
     */
    public static final String[] PAGES_BLE_HELP = {
            HELP_CONNECT_BLUETOOTH_01_PAGE,
            HELP_CONNECT_BLUETOOTH_02_PAGE,
            HELP_CONNECT_BLUETOOTH_03_PAGE,
            HELP_CONNECT_BLUETOOTH_04_PAGE,
            HELP_CONNECT_BLUETOOTH_05_PAGE,
            HELP_CONNECT_BLUETOOTH_06_PAGE
    };

    /* bluetooth passcode help */
    public static final String HELP_BLE_PASSCODE_PAGE = "help_ble_passcode";
    /**
     * A single-entry flow, so the pager shows exactly one page.
     */
    public static final String[] PAGES_BLE_PASSCODE_HELP = {
            HELP_BLE_PASSCODE_PAGE
    };

    /*change wifi ssid and passcode help */
    public static final String HELP_CHANGE_SSID_PASSCODE_01_PAGE = "help_change_ssid_passcode_01";
    public static final String HELP_CHANGE_SSID_PASSCODE_02_PAGE = "help_change_ssid_passcode_02";
    public static final String[] PAGES_CHANGE_SSID_HELP = {
            HELP_CHANGE_SSID_PASSCODE_01_PAGE, HELP_CHANGE_SSID_PASSCODE_02_PAGE
    };

    /**
     * Key to layout resource id for the language last loaded; stays null until the first
     * getLayoutResIdByKey call.
     */
    private static HashMap<String, Integer> sLayoutHashMap;
    private static HashMap<String, Integer> sFragmentTitleMap;
    private static HashMap<String, Integer> sOptionMenuIconMap;

    /**
     * Language the maps were last built for; it starts null, so the first lookup always triggers
     * loadView.
     */
    private static String mCurrentLanguage;

    private HelpPageMapping() {
    }

    /**
     * Replaces the maps with fresh ones rather than clearing them, and records the language before
     * filling, so later lookups in the same language reuse them.
     */
    private static void loadView() {
        sLayoutHashMap = new HashMap<>();
        sFragmentTitleMap = new HashMap<>();
        sOptionMenuIconMap = new HashMap<>();
        String current_language = Locale.getDefault().getLanguage();
        mCurrentLanguage = current_language;

        // Any other language, for example "fr", gets the English layouts.
        if (LANGUAGE_CODE_STRING.equals(current_language)) {
            loadChineseView();
        } else {
            loadEnglishView();
        }
    }

    /**
     * Both loaders put the same twelve keys (1 passcode, 3 wifi, 6 bluetooth and 2 SSID pages), so
     * every key in the four page arrays resolves in either language.
     */
    private static void loadChineseView() {
        sLayoutHashMap.put(HELP_BLE_PASSCODE_PAGE, R.layout.viewpager_help_bluetooth_passcode_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_01_PAGE, R.layout.viewpager_help_wifi_01_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_02_PAGE, R.layout.viewpager_help_wifi_02_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_03_PAGE, R.layout.viewpager_help_wifi_03_cn_layout);

        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_01_PAGE, R.layout.viewpager_help_bluetooth_01_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_02_PAGE, R.layout.viewpager_help_bluetooth_02_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_03_PAGE, R.layout.viewpager_help_bluetooth_03_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_04_PAGE, R.layout.viewpager_help_bluetooth_04_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_05_PAGE, R.layout.viewpager_help_bluetooth_05_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_06_PAGE, R.layout.viewpager_help_bluetooth_06_cn_layout);

        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_01_PAGE, R.layout.viewpager_help_change_ssid_passcode_01_cn_layout);
        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_02_PAGE, R.layout.viewpager_help_change_ssid_passcode_02_cn_layout);

    }

    private static void loadEnglishView() {
        sLayoutHashMap.put(HELP_BLE_PASSCODE_PAGE, R.layout.viewpager_help_bluetooth_passcode_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_01_PAGE, R.layout.viewpager_help_wifi_01_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_02_PAGE, R.layout.viewpager_help_wifi_02_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_03_PAGE, R.layout.viewpager_help_wifi_03_en_layout);

        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_01_PAGE, R.layout.viewpager_help_bluetooth_01_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_02_PAGE, R.layout.viewpager_help_bluetooth_02_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_03_PAGE, R.layout.viewpager_help_bluetooth_03_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_04_PAGE, R.layout.viewpager_help_bluetooth_04_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_05_PAGE, R.layout.viewpager_help_bluetooth_05_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_06_PAGE, R.layout.viewpager_help_bluetooth_06_en_layout);

        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_01_PAGE, R.layout.viewpager_help_change_ssid_passcode_01_en_layout);
        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_02_PAGE, R.layout.viewpager_help_change_ssid_passcode_02_en_layout);

    }

    /**
     * Example: after the device language changes from "en" to "zh", the next call sees the
     * mismatch, rebuilds the map and returns the _cn layout. The key must be one of the page
     * constants, because any other key maps to null and unboxing that to int throws
     * NullPointerException.
     */
    public static int getLayoutResIdByKey(String key) {
        String currentLanguage = Locale.getDefault().getLanguage();

        if (!currentLanguage.equals(mCurrentLanguage)) {
            loadView();
        }
        return sLayoutHashMap.get(key);
    }

    /**
     * The key must be non-null, since equals is called on it. Wifi pages 02 and 03 share the
     * step-two title, and both SSID pages share one title. Bluetooth pages 02 to 06 and any
     * unmatched key end in the last branch. Android resolves the returned string id per locale, so
     * no language check is needed here.
     */
    public static int getActionBarTitle(String key) {
        if (key.equals(HelpPageMapping.HELP_CONNECT_WIFI_01_PAGE)) {
            return R.string.help_wifi_step_one;
        } else if (key.equals(HelpPageMapping.HELP_CONNECT_WIFI_02_PAGE) ||
                key.equals(HelpPageMapping.HELP_CONNECT_WIFI_03_PAGE)) {
            return R.string.help_wifi_step_two;
        } else if (key.equals(HelpPageMapping.HELP_CHANGE_SSID_PASSCODE_01_PAGE) ||
                key.equals(HelpPageMapping.HELP_CHANGE_SSID_PASSCODE_02_PAGE)) {
            return R.string.help_change_wifi_passcode_step_all;
        } else if (key.equals(HelpPageMapping.HELP_CONNECT_BLUETOOTH_01_PAGE)) {
            return R.string.help_bluetooth_step_one;
        } else if (key.equals(HelpPageMapping.HELP_BLE_PASSCODE_PAGE)) {
            return R.string.help_bluetooth_passcode;
        }
        else {
            return R.string.help_bluetooth_step_other;
        }

    }

    /**
     * The first page of the wifi and bluetooth flows and the passcode page get the camera icon;
     * every other key, unknown ones included, gets the phone icon.
     */
    public static int getOptionMenuIcon(String key) {
        if (key.equals(HelpPageMapping.HELP_CONNECT_BLUETOOTH_01_PAGE) ||
                key.equals(HelpPageMapping.HELP_CONNECT_WIFI_01_PAGE) ||
                key.equals(HelpPageMapping.HELP_BLE_PASSCODE_PAGE))  {
            return R.drawable.ic_menu_camera;
        }
        else {
            return R.drawable.ic_menu_phone;
        }
    }
}
