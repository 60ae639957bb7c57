package com.nordevik.ble;

/**
 * GATT UUIDs of the camera's Bluetooth remote service. Lower case: the respond
 * characteristics are compared as strings with UUID.toString().
 */
public class GattUtil {
    // camera service and its characteristics
    public static final String EAGLE_SERVICE = "6e0a0001-5a1c-4c8e-9b2f-3d7e41a5c0b1";
    public static final String EAGLE_REQUEST_MCU = "6e0a0002-5a1c-4c8e-9b2f-3d7e41a5c0b1";
    public static final String EAGLE_RESPOND_MCU = "6e0a0003-5a1c-4c8e-9b2f-3d7e41a5c0b1";
    public static final String EAGLE_REQUEST_A9 = "6e0a0004-5a1c-4c8e-9b2f-3d7e41a5c0b1";
    public static final String EAGLE_RESPOND_A9 = "6e0a0005-5a1c-4c8e-9b2f-3d7e41a5c0b1";
    public static final String EAGLE_OTHER5 = "6e0a0006-5a1c-4c8e-9b2f-3d7e41a5c0b1";
    public static final String EAGLE_OTHER6 = "6e0a0007-5a1c-4c8e-9b2f-3d7e41a5c0b1";

    // standard Bluetooth SIG UUIDs
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_NOTIFICATION_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
}
