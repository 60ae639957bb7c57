/*
 * Holds one firmware record and turns "major.minor" version strings into comparable integers. The
 * result is major×1000 + minor, so "0.10" gives 10 and sorts after "0.09", which gives 9. The
 * record also builds local file names from its fields.
 */
package com.nordevik.upgrade;

public class CameraFirmware {
    public final static boolean RELEASED_WITH_Z_CAMERA_FIRMWARE = false;
    public final static int INVALID_VERSION = -1;
    public final static String NEED_TO_UNZIP_FIRMWARE_MAX_VERSION = "0.3";
    public final static String USER_CAN_CANCEL_FIRMWARE_MIN_VERSION = "0.5";
    public final static String CAPTURE_DRIVE_MODE_OLD_API_MAX_VERSION = "0.09";
    public final static String CAPTURE_DRIVE_MODE_NEW_API_MIN_VERSION = "0.10";
    public final static String UNZIP_FIRMWARE_FILE_END = "bin";
    public final static String ZIP_FIRMWARE_FILE_END = "zbin";
    /**
     * Describes the firmware bundled in assets: version "4.1" (4001), asset path
     * "firmware/E1fw.zbin", and the asset flag set.
     */
    public final static CameraFirmware ASSETS_CAMERA_FIRMWARE = new CameraFirmware("Zcamera",
            "E1", "4.1", "E1fw.zbin", "", "", "", "firmware/E1fw.zbin", true);

    public String mName;
    public String mModel;
    public String mVersion;
    public String mPath;
    public String mReleaseDate;
    public String mMD5;
    public String mBinName;
    public String mLocalPath;
    public String mLastCheckForUpdate;
    public boolean mAssetFrimware;

    public CameraFirmware() {
    }

    public CameraFirmware(String name, String model, String version, String binName, String path,
            String releaseDate, String md5, String localPath, boolean assetFrimware) {
        mName = name;
        mModel = model;
        mVersion = version;
        mPath = path;
        mReleaseDate = releaseDate;
        mMD5 = md5;
        mBinName = binName;
        mLocalPath = localPath;
        mAssetFrimware = assetFrimware;
    }

    /**
     * The shorter constructors fill in the defaults: an empty localPath and an asset flag of
     * false.
     */
    public CameraFirmware(String name, String model, String version, String binName, String path,
            String releaseDate, String md5, String localPath) {
        this(name, model, version, binName, path, releaseDate, md5, localPath, false);
    }

    public CameraFirmware(String name, String model, String version, String binName, String path,
            String releaseDate, String md5) {
        this(name, model, version, binName, path, releaseDate, md5, "");
    }

    public int getVersion() {
        return getVersion(mVersion);
    }

    /**
     * True when the given version is lower than this one. For example, this "4.1" (4001) against
     * "4.0" (4000) is true, and against "4.1" it is false.
     */
    public boolean needUpgrade(String version) {
        int otherVersion = getVersion(version);
        return otherVersion < getVersion();
    }

    /**
     * Reads only the first two dot-separated parts, so "1.2.3" gives 1002 and "3" gives 3000. A
     * part that is not a number, or an empty string, returns -1.
     */
    public static int getVersion(String version) {
        int x = 0;
        int y = 0;
        String[] nums = version.split("\\.");
        try {
            if (nums.length > 0) {
                x = Integer.valueOf(nums[0]).intValue();
            }
            if (nums.length > 1) {
                y = Integer.valueOf(nums[1]).intValue();
            }
        } catch (NumberFormatException e) {
            return INVALID_VERSION;
        }

        return getVersion(x, y);
    }

    /**
     * For example, ("E1", "4.1", "abc", "E1fw.zbin") gives "E1_4.1_abc_E1fw.zbin"; a null part is
     * appended as the text "null".
     */
    public static String generateLocalFirmwareName(String model, String version, String md5,
            String binName) {
        StringBuffer result = new StringBuffer();
        result.append(model).append("_").append(version).append("_").append(md5).append("_")
                .append(binName);
        return result.toString();
    }

    private static int getVersion(int x, int y) {
        return x * 1000 + y;
    }
}
