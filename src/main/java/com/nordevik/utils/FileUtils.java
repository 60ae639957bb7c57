/*
 * Locates, creates and checks files in the app's storage folder, saves image bytes and bitmaps
 * there, reports storage size, and builds share intents. The static APP_ROOT_FOLDER and
 * mDefaultPath, changed through setStorageFolder, decide the root that ensureFolder,
 * buildAbsolutePath and getStorageRoot use. When mDefaultPath is true the folder sits under the
 * external storage directory; otherwise APP_ROOT_FOLDER is a path by itself. A capture URL path is
 * split by folderNameFromUrl and fileNameFromUrl, and saveImageToStorage runs ensureFolder and
 * storageWritable before writing. Capacity strings come from StatFs block counts, scaled by
 * getSize.
 */
package com.nordevik.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.gallery.local.ThumbnailItem;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FileUtils {
    private final static String TAG = "FileUtils";
	private static final boolean DEBUG = false;
	
	/**
	 *cache file padding for saving file to disk
	 */
	public static final String CACHE_FILE_PADDING = ".cache";
	
	public static final String FIRMWARE_FOLDER = ".firmware";
	
    /**
     * Default root folder, it is Zcamera/ 
     */
	public static final String DEFAULT_APP_ROOT_FOLDER = "Zcamera";
	
    /**
     * App root folder on external storage, this folder is started from storage root.
     * For example, if the root folder is "Zcamera", it is %STORAGEROOT%/Zcamera
     */
	public static String APP_ROOT_FOLDER = DEFAULT_APP_ROOT_FOLDER;
	/**
	 * When true, APP_ROOT_FOLDER is a folder name placed under the external storage directory;
	 * when false it is taken as a complete path. ensureFolder, buildAbsolutePath and
	 * getStorageRoot read it, and setStorageFolder sets it.
	 */
	public static boolean mDefaultPath = false;
	/**
	 * Step between units in byte2KB, kb2MB, mb2GB and getSize, so sizes are binary: 1 KB is 1024
	 * bytes.
	 */
	public static final int CAPACITY_CHANGE_RATE = 1024;
	/**
	 * Same value as the -1 that getTotalCapacityLong and getAvailableCapacityLong return when
	 * storage is not mounted; the Str methods compare against it and return null.
	 */
	public static final int CALCULATE_CAPACITY_ERROR = -1;
	/**
	 * saveImageToStorage passes this, so saved files go straight into the root folder and the
	 * folder name taken from the URL is not used.
	 */
	public static final boolean USE_SHORT_PATH = true;
    
    /**
     * error code: means no error, is very good :D
     */
    public static final int ERR_NONE = -1;
    
    /**
     * error code: unknown error
     */
    public static final int ERR_UNKONWN = 0;
    
    /**
     * error code: unable to mount storage
     */
    public static final int ERR_MOUNT_FAIL = 1;
    
    /**
     * error code: storage read only
     */
    public static final int ERR_READONLY = 2;
    
    /**
     * error code: IO error
     */
    public static final int ERR_IO_ERROR = 3;
    
    /**
     * error code: no space on storage
     */
    public static final int ERR_NO_SPACE = 4;
    /**
     * error code: no can't find the file
     */
    public static final int ERR_NOT_FOUND = 5;
    
    
    
    /**
     * Returned by getFileMime, where .MOV also maps to the MP4 type; share and shareMutiple treat
     * both video types as video.
     */
    public static final String FILE_MIME_JPG = "image/jpg";
    public static final String FILE_MIME_MP4 = "video/mp4";
    public static final String FILE_MIME_MSVIDEO = "video/x-msvideo";
    
    
    ///***** APIs for SD card *********************************************************///

    /**
     * get folder name from capture url
     */
    public static String folderNameFromUrl(URL url) {
    	String path = url.getPath();
    	return folderNameFromUrl(path);
    }

    /**
     * Returns the text between the last two '/' characters, e.g. "/DCIM/100A/IMG_1.JPG" gives
     * "100A". With a single leading slash such as "/IMG_1.JPG" it gives an empty string. The
     * string must contain at least one '/', or substring throws StringIndexOutOfBoundsException.
     */
    public static String folderNameFromUrl(String url){
    	int index2 = url.lastIndexOf('/');
    	int index1 = url.lastIndexOf('/', index2-1);
    	
    	String result = url.substring(index1+1, index2);
    	return result;
    }
    
    /**
     * get file name from capture url
     */
    public static String fileNameFromUrl(URL url) {
    	String path = url.getPath();
    	return fileNameFromUrl(path);
    }

    /**
     * Returns everything after the last '/', e.g. "/DCIM/100A/IMG_1.JPG" gives "IMG_1.JPG". With
     * no '/', lastIndexOf is -1 and the whole string comes back; a trailing '/' gives an empty
     * name.
     */
    public static String fileNameFromUrl(String url) {
    	int index = url.lastIndexOf('/');
    	String result = url.substring(index+1);
    	
    	return result;
    }
    
    /**
     * check file exists by Url
     * @param url url prefix is "http://", his or her was "file://"
     * @return
     */
    public static boolean checkFileExists(URL url) {
		String folder = folderNameFromUrl(url);
		String fileName = fileNameFromUrl(url);
		
		// The short path form ignores the folder, so this checks for the file name directly under
		// the app root, the same place saveImageToStorage writes it.
		String absPath = buildAbsolutePath(folder, fileName, true);
		boolean ret;
		// buildAbsolutePath returns null when external storage is not mounted, which counts as not
		// existing.
		if (null == absPath) {
			ret = false;
		} else {
			File file = new File(absPath);
			ret = file.exists();
		}
		
		return ret;
    }
    
    /**
     * check file exists by absolute path
     * @param path path prefix is "file://"
     * @return
     */
    public static boolean checkFileExists(String path) {
    	boolean ret;
    	if (null == path) {
    		ret = false;
    	} else {
    		File file = new File(path);
    		ret = file.exists();
    	}
    	
    	return ret;
    }

    /**
     * make sure the file path is exists, otherwise create it
     * @param camera The folder name
     * @param useShortPath
     * @return
     */
    public static File ensureFolder(String camera, boolean useShortPath) {
    	File ret = null;
    	
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		File rootDir;
    		// Same root choice as buildAbsolutePath and getStorageRoot, so a folder created here
    		// matches the paths those methods build.
    		if (mDefaultPath) {
	    		File dir = Environment.getExternalStorageDirectory();
	        	rootDir = new File(dir, APP_ROOT_FOLDER);
    		} else {
    			rootDir = new File(APP_ROOT_FOLDER);
    		}
        	if (!rootDir.exists()) {
        		// mkdir creates only the last level, so with mDefaultPath false every parent of
        		// APP_ROOT_FOLDER must already exist; the exists check that follows returns null
        		// when creation failed.
        		rootDir.mkdir();
        	}
        	
        	if (!rootDir.exists()) {
        		//unable to create
        		return ret;
        	}
        	
        	// With the short path the camera folder is neither created nor checked, and the root
        	// itself is returned.
        	if (!useShortPath) {
        		ret = new File(rootDir, camera);
            	if (!ret.exists()) {
            		ret.mkdir();
            	}
            	if (!ret.exists()) {
            		//unable to create
            		ret = null;
            	}
        	} else {
        		ret = rootDir;
        	}
    	}
    	
    	return ret;
    }
    
    /**
     * build file absolute path
     */
	public static String buildAbsolutePath(String camera, String fileName, boolean useShortPath) {
		String ret = null;
		
		String state = Environment.getExternalStorageState();
		// Returns null unless external storage is mounted, whichever root mode is in use.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcard = Environment.getExternalStorageDirectory();
			String rootPath = sdcard.getPath();
			
			StringBuilder filePathBuilder = new StringBuilder();
			
			// Example with storage root "/sd", APP_ROOT_FOLDER "Zcamera" and mDefaultPath true:
			// the short form is "/sd/Zcamera/IMG_1.JPG", and the long form with camera "100A" is
			// "/sd/Zcamera/100A/IMG_1.JPG". With mDefaultPath false and APP_ROOT_FOLDER
			// "/mnt/ext/cam", the short form is "/mnt/ext/cam/IMG_1.JPG".
			if (useShortPath) {
				if (mDefaultPath) {
					filePathBuilder.append(rootPath).append("/").append(APP_ROOT_FOLDER).append("/").append(fileName);
				} else {
					filePathBuilder.append(APP_ROOT_FOLDER).append("/").append(fileName);
				}
	        	
	        	ret = filePathBuilder.toString();
			} else {
				if (mDefaultPath) {
					filePathBuilder.append(rootPath).append("/").append(APP_ROOT_FOLDER).append("/").append(camera).append("/").append(fileName);
				} else {
					filePathBuilder.append(APP_ROOT_FOLDER).append("/").append(camera).append("/").append(fileName);
				}
	        	
	        	ret = filePathBuilder.toString();
			}
		}
		
		return ret;
	}
    
    /**
     * Tests writability by actually writing five bytes to a ".writable" file in storageRoot; any
     * IOException, including failure to open the file, leaves the result false.
     */
    public static boolean storageWritable(File storageRoot) {
        File testFile = null;
        boolean writable = false;
        try {
            testFile = new File(storageRoot, ".writable");
            BufferedOutputStream bosTest = new BufferedOutputStream(
                    new FileOutputStream(testFile));
            byte[] buf = {'t', 'e', 's', 't', '!'};
            try {
                bosTest.write(buf, 0, buf.length);
            } finally {
                // Closing and deleting in finally removes the test file even when write throws;
                // the exception still reaches the catch, so the result stays false.
                bosTest.close();
                testFile.delete();
            }
            writable = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return writable;
    }
    
    /**
     * Check URL is indicate a raw file
     * @param url
     * @return true when raw file
     */
    public static boolean isRawFile(URL url){        
        return isRawFile(url.getPath());
    }
    
    /**
     * judge URL is indicate a full jpeg, neither a raw file nor a thumbnail
     */
    public static boolean isValidJpeg(URL url){
        // The raw check looks at the path only, while isThumb reads the whole URL text so that a
        // "thumb=1" query parameter is seen.
        if (isRawFile(url.getPath())) {
            return false;
        }
        if (isThumb(url)) {
            return false;
        }
        return true;
    }
    
    public static boolean isThumb(URL url) {
    	return isThumb(url.toString());
    }
    
    public static boolean isThumb(String url) {
    	if (url.contains("thumb=1")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isRawFile(String url){
        // Matches only upper-case .CR2 and .NEF endings, so "img.cr2" is not treated as raw.
        return url.endsWith(".CR2") || url.endsWith(".NEF"); 
    }
    
    /**
     * Save bitmap to disk file
     * @param bmp
     * @param filter
     * @return file path
     */
    public static String saveBitmap(Bitmap bmp, String filter) {
        String fileName = null;
        
        if(bmp != null){
            // The filter string becomes the file name under DCIM. The path is returned on
            // success, and null when bmp is null or writing failed.
            File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // filter is the whole file name, extension included, placed directly in the public
            // DCIM folder; the folder is not created here.
            String baseFile = fileDir.getPath() + File.separator + filter;
            fileName = baseFile;
            FileOutputStream bufferOut = null;
            try{
                File file = new File(baseFile);
                // An older file of the same name is removed first, so a save always replaces it.
                if (file.exists()) {
                    file.delete();
                }
                
                bufferOut = new FileOutputStream(file);
                // Always JPEG at quality 100, whatever extension the name has; if compress reports
                // failure the method returns null, though the stream is still flushed and closed.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, bufferOut)) {
                    fileName = null;
                }
                bufferOut.flush();
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fileName = null;
            } catch (IOException e) {
                e.printStackTrace();
                fileName = null;
            }finally{
                if(bufferOut != null){
                    try {
                        bufferOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return fileName;
    }
    
    /**
     * Save response result to disk file
     * @param url
     * @param buffer
     * @param size
     * @return error code: -1: it it successful; 1: mount failed; 2: read only; 3: IO error; 4: no space; 5: not found
     */
    public static int saveImageToStorage(URL url, byte[] buffer, int size) {
    	int ret = ERR_UNKONWN;
    	
        String camera = folderNameFromUrl(url);
        String fileName = fileNameFromUrl(url);

        // ensureFolder also returns null when storage is not mounted or the root cannot be
        // created; both cases give ERR_MOUNT_FAIL.
        File dir = ensureFolder(camera, USE_SHORT_PATH);
        if (null == dir) {
        	ret = ERR_MOUNT_FAIL;
        	return ret;
        }
        
        if (!storageWritable(dir)) {
        	//SD card was reported failed.
        	ret = ERR_READONLY;
        	return ret;
        }

    	// FileOutputStream below truncates a file that already has this name, so the new bytes
    	// replace its content.
    	File file = new File(dir, fileName);
    	if (file.exists()) {
    	}
    	
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			try {
				// Writes the first size bytes of buffer. A size larger than buffer.length throws
				// IndexOutOfBoundsException, which the Exception branch turns into ERR_IO_ERROR.
				bos.write(buffer, 0, size);
				ret = ERR_NONE;
			} finally {
				bos.close();
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before the general Exception catch so that failing to open the
			// file reports ERR_NOT_FOUND.
			e.printStackTrace();
			ret = ERR_NOT_FOUND;
		} catch (Exception e) {
			e.printStackTrace();
			ret = ERR_IO_ERROR;
		}
        
        return ret;
    }
    
    public static File renameFileByTimeStamp(File fileName) {
    	File fileDir = fileName.getParentFile();
    	String fileNameString = fileName.getName();
    	// Only the time of day is used, in the default time zone, so two renames of the same name
    	// within one second produce the same target.
    	SimpleDateFormat parser = new SimpleDateFormat("_HHmmss", Locale.getDefault());
    	Date date = new Date();
    	String newDate = parser.format(date);
    	// Splits on every dot: "IMG_1.JPG" at 14:30:05 becomes "IMG_1_143005.JPG". With three
    	// parts, "a.b.c" becomes "a_143005.b"; any other count keeps the name unchanged and only
    	// logs.
    	String[] tempStr = fileNameString.split("\\.");
    	if (tempStr.length == 3 || tempStr.length == 2) {
    		fileNameString = tempStr[0] + newDate + "." + tempStr[1];
    	} else {
    		Log.e(TAG, "rename file failed, never!!!");
    	}
    	
    	File newFile = new File(fileDir, fileNameString);
    	// The renameTo result is not checked; the new File is returned whether or not the rename
    	// happened.
    	fileName.renameTo(newFile);
    	
    	return newFile;
    }
    
    /**
     * Load bitmap from given file, return null if failed
     * @param pathName
     * @return
     */
    public static Bitmap loadBitmapFromDiskFile(String pathName) {
    	final int mThumbSize = 1024;
    	
    	final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDither = true; 
        //We use the same size for width and height
        opt.inSampleSize = Utils.computeSampleSizeFromFile(pathName, mThumbSize, mThumbSize);
        // Forced false so decodeFile returns pixels, not just bounds; ARGB_8888 keeps four bytes
        // per pixel.
        opt.inJustDecodeBounds = false;
        Bitmap resultBmp = BitmapFactory.decodeFile(pathName, opt);
        
        // decodeFile returns null for a missing or undecodable file; the sample size is logged and
        // null is passed back to the caller.
        if (resultBmp == null) {
        	Log.d(TAG, "Decode fail, opt.inSampleSize:" + opt.inSampleSize);
        }
        
        return resultBmp;
    }

    /**.
     * 文件是否存在
     * @param filePath
     * @return
     */
    public static boolean isFileExist(String filePath){
        boolean bExist = false;
        // Besides a non-empty path, external storage must be mounted; otherwise false is returned
        // whatever path is given.
        if(filePath != null && !filePath.equals("")
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File file = new File(filePath);
                bExist = file.exists();
        }
        return bExist;
    }
    
    /**.
     * 删除文件
     * @param filePath
     */
    public static boolean deleteFile(String filePath){
        boolean bok = false;
        if(filePath != null && !filePath.equals("")){
            File file = new File(filePath);
            // isFile is false for a directory or a missing path, so those return false without any
            // delete attempt.
            if(file.isFile()){
                bok = file.delete();
            }
        }
        return bok;
    }
    
    /**
     * Judging whether the SDcard mount
     * @return
     */
    public static boolean sdcardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 获取默认 保存路径 包含sdcard路径.
     * @return
     */
    public static String getDefaultPath() {
        // Always built from DEFAULT_APP_ROOT_FOLDER, so it ignores a folder set through
        // setStorageFolder; getStorageRoot gives the configured one.
        String sdCardPath = (FileUtils.getSdcardPath()+File.separator+FileUtils.DEFAULT_APP_ROOT_FOLDER);
        return sdCardPath;
    }
    
    /**
     * 默认路径设置 (sdcard+app folder)
     */
    public static File getStorageRoot() {
    	File res = null;
        // Same root rule as ensureFolder and buildAbsolutePath, but nothing is created or checked.
        if (mDefaultPath) {
            res = new File(FileUtils.getSdcardPath()+File.separator+APP_ROOT_FOLDER);
        } else {
            res = new File(APP_ROOT_FOLDER);
        }
        return res;
    }
    
    /**
     * 获取总容量,byte
     * @return
     */
    public static long getTotalCapacityLong(){
        if (!sdcardMounted()) {
            return -1;
        }
        
        long blockSize = getBlockSize();
        // Block count times block size, both from the StatFs of the external storage directory,
        // computed in long: 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
        long total = getTotalBlocks() * blockSize;
        return total;
    }
	@SuppressWarnings("deprecation")
	private static long getTotalBlocks(){
        File path = Environment.getExternalStorageDirectory();
        StatFs statfs = new StatFs(path.getPath());
        final long totalBlocks;
        // The long getters exist only from API 18 (JELLY_BEAN_MR2); older devices use the int
        // versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            totalBlocks = statfs.getBlockCount();
        }else{
            totalBlocks = statfs.getBlockCountLong();
        }
        return totalBlocks;
    }
    
    public static String getFileMime(String path){
        // Upper-casing with Locale.US makes the match case-insensitive without locale-specific
        // letter changes, so ".avi" still becomes ".AVI".
        if(path.toUpperCase(Locale.US).endsWith(".JPG")){
            return FILE_MIME_JPG;
        }else if(path.toUpperCase(Locale.US).endsWith(".MOV")){
            return FILE_MIME_MP4;
        }else if(path.toUpperCase(Locale.US).endsWith(".MP4")){
            return FILE_MIME_MP4;
        }else if(path.toUpperCase(Locale.US).endsWith(".AVI")){
            return FILE_MIME_MSVIDEO;
        }else{
            // Any other or missing extension is reported as the JPEG type.
            return FILE_MIME_JPG;
        }
    }
    
    /**.
     * 获取总容量,String
     * @return
     */
    public static String getTotalCapacityStr (){
        long totalCapacity = FileUtils.getTotalCapacityLong();
        // A -1 from getTotalCapacityLong, meaning storage is not mounted, gives null instead of a
        // size string.
        if((totalCapacity) != FileUtils.CALCULATE_CAPACITY_ERROR){
            return FileUtils.getSize(totalCapacity);
        }
        else{
            return null;
        }
    }
    
    /**.
     * 获取可用容量 long 
     */
    private static long getAvailableCapacityLong() {
        if (!sdcardMounted()) {
            return -1;
        }
        
        long blockSize = getBlockSize();
        long available = getAvailableBlocks() * blockSize;
        return available;
    }
    
    @SuppressWarnings("deprecation")
    private static long getBlockSize(){
        File path = Environment.getExternalStorageDirectory();
        StatFs statfs = new StatFs(path.getPath());
        final long blockSize;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            blockSize = statfs.getBlockSize();
        }else{
            blockSize = statfs.getBlockSizeLong();
        }
        return blockSize;
    }
    
    @SuppressWarnings("deprecation")
    private static long getAvailableBlocks(){
        File path = Environment.getExternalStorageDirectory();
        StatFs statfs = new StatFs(path.getPath());
        final long availableBlocks;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            availableBlocks = statfs.getAvailableBlocks();
        }else{
            availableBlocks = statfs.getAvailableBlocksLong();
        }
        return availableBlocks;
    }
    
    /**
     * 获取可用容量 String
     * @return
     */
    public static String getAvailableCapacityStr (){
        long availableCapacity = FileUtils.getAvailableCapacityLong();
        if((availableCapacity) != FileUtils.CALCULATE_CAPACITY_ERROR){
            return FileUtils.getSize(availableCapacity);
        }
        else{
            return null;
        }
    }
    
    /**
     * 获取默认路径
     */
    public static String getDefaultStoragePath() {
    	File sdCardFile = Environment.getExternalStorageDirectory();
    	File file = new File(sdCardFile, DEFAULT_APP_ROOT_FOLDER);
    	
    	return file.getPath();
    }
    
    /**
     * 获取sdcard 路径
     * @return
     */
    public static String getSdcardPath (){
        //需要 支持 非 默认路径
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    /**
     * 能否创建文件夹.
     * @param path
     * @return true 表示 可用,false 表示不可写
     */
    public static boolean createable(String path) {
        boolean res;
        int i;
        
        res = false;
        if (path != null && !path.equals("")) {
            // Tries up to twice to create a "test" subfolder and removes it on success. mkdir also
            // fails when "test" already exists, so an existing entry of that name makes the result
            // false.
            for (i=0; i<2; i++) {
                if(new File(path+File.separator+"test").mkdir()){
                    new File(path+File.separator+"test").delete();
                    res = true;
                    break;
                }
            }
        }
        
        return res;
    }
    
    /**
     * 默认路径设置
     */
    public static void setStorageFolder(String path, boolean defaultPath) {
        // Changes shared static state that ensureFolder, buildAbsolutePath, getStorageRoot and
        // checkFileExists read, so call it before them. path is a folder name when defaultPath is
        // true, otherwise a full path.
        mDefaultPath = defaultPath;
        APP_ROOT_FOLDER = path;
    }
    
    /**
     * byte转换kb
     */
    public static double byte2KB(long sum){
        // The division is done in double, so the fraction is kept: 1536 bytes gives 1.5.
        return (double) sum/CAPACITY_CHANGE_RATE;
    }
    
    /**
     * kb转换mb
     */
    public static double kb2MB(double sum){
        return sum/CAPACITY_CHANGE_RATE;
    }
    
    /**
     * mb转换gb
     */
    public static double mb2GB(double sum){
        return sum/CAPACITY_CHANGE_RATE;
    }
    
    /**
     * 数据大小单位转换
     */
    public static String getSize(long byteSum){
        String strSize = null;        
        double KBSum;
        double MBSum;
        double GBSum;
        KBSum = byte2KB(byteSum);
        // Picks the largest unit whose value stays at least 1. For 1536 bytes, 1.5 KB divided by
        // 1024 is below 1, giving "1.5KB". For 5,368,709,120 bytes, 5,242,880 KB becomes 5120 MB,
        // then 5 GB, giving "5.0GB". Because getDecimal returns a double, trailing zeros are
        // dropped.
        if(KBSum / CAPACITY_CHANGE_RATE < 1){
            strSize = getDecimal(KBSum, 2) + "KB";
        }else{
            MBSum = kb2MB(KBSum);
            if(MBSum / CAPACITY_CHANGE_RATE < 1){
                strSize = getDecimal(MBSum, 2) + "MB";
            }else{
                GBSum = mb2GB(MBSum);
                strSize = getDecimal(GBSum, 2) + "GB";
            }
        }
        
        return strSize;
    }
    
    /**
     * 获取保留小数
     * @param dobData
     * @param bit
     * @return
     */
    public static double getDecimal(double dobData, int bit){
        // new BigDecimal(double) keeps the exact binary value, then setScale rounds half up to bit
        // places: 4.8828125 with bit 2 gives 4.88, and 2.5 with bit 0 gives 3.0.
        BigDecimal bd = new BigDecimal(dobData);
        BigDecimal bigDbl = null;        
        bigDbl = bd.setScale(bit, BigDecimal.ROUND_HALF_UP);        
        return bigDbl.doubleValue();
    }
    
    /**
     * 分享数据
     * @param mContext
     * @param msgTitle
     */
    public static void share(Context mContext, String activityTitle, String msgTitle, String msgText, String imgPath){
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(imgPath==null || imgPath.equals("")){
            intent.setType("text/plain"); // 纯文本
        }else{
            File f = new File(imgPath);
            if(f!=null && f.exists() && f.isFile()){
                if(FileUtils.getFileMime(imgPath).equals(FileUtils.FILE_MIME_MP4)
                        || FileUtils.getFileMime(imgPath).equals(FileUtils.FILE_MIME_MSVIDEO)){
                    intent.setType("video/*");
                }else{
                    intent.setType("image/*");
                }
                Uri u = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActiveUtils.startActivity(mContext, Intent.createChooser(intent, activityTitle));
    }
    
    /**
     * 分享多个数据，只处理纯图片和纯视频的情况
     */
    public static void shareMutiple(Context context,List<ThumbnailItem> sharingContentList,
            String sharingSubject,String sharingText, String sharingTitle,String activityTitle) {
        // A null or empty list returns without showing a chooser.
        if (sharingContentList == null || sharingContentList.size() == 0) {
            return;
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); 
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        
        int videoCount;
        int imageCount;
        videoCount = imageCount = 0;
        
        //Convert path String to Uri and count how many image/video
        for (int i = 0; i < sharingContentList.size(); i++) {
            ThumbnailItem item = sharingContentList.get(i);
            if (FileUtils.getFileMime(item.path).equals(FileUtils.FILE_MIME_MP4)
                    || FileUtils.getFileMime(item.path).equals(FileUtils.FILE_MIME_MSVIDEO)) {
                videoCount++;
            } else {
                imageCount++;
            }
            
            // A file:// URI, built as share() builds it.
            imageUris.add(Uri.fromFile(new File(item.path)));
        }
        
        //Set the type according to the content type, we cannot set the type as video/* and image/* at the same time.
        if(videoCount == 0 && imageCount != 0){//All are images
            intent.setType("image/*");
        } else if (videoCount != 0 && imageCount == 0) {//All are videos
            intent.setType("video/*");
        } else {//Must both have videos and images
            // The list is non-empty and each item counts as either video or image, so reaching
            // here means both kinds are present.
            intent.setType("*/*");
        }
        
        // All URIs go in one EXTRA_STREAM list, in the same order as sharingContentList.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.putExtra(Intent.EXTRA_SUBJECT, sharingSubject);
        intent.putExtra(Intent.EXTRA_TEXT, sharingText);
        intent.putExtra(Intent.EXTRA_TITLE, sharingTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActiveUtils.startActivity(context, Intent.createChooser(intent, activityTitle));
    }
    
    
    /**
     * Null is ignored and an IOException from close is printed, not thrown, so this can sit in
     * finally blocks.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
