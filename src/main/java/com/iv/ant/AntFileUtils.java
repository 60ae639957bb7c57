/*
 * Maps URL paths onto files under an app folder on external storage, and handles existence checks,
 * writes, copies, text reads and clearing. A URL path is split into the folder just above the file
 * and the file name, which ensureFolder or buildAbsolutePath place under APP_ROOT_FOLDER.
 * ensureFolder is shared by writes and copies; it creates folders on demand and returns null when
 * storage is unmounted or a folder can't be made. Most failures print a stack trace and return
 * false, null or an ERR_ code.
 */
package com.iv.ant;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

public final class AntFileUtils {

	private static final String TAG = "AntFileUtils";
	private static final boolean DEBUG = AntConfig.DebugLog;

	public final static String APP_ROOT_FOLDER = ".AntZCamera";
	/**
	 * Returned by saveImageToStorage; success is ERR_NONE, which is -1.
	 */
	public static final int ERR_NONE = -1;
	public static final int ERR_UNKONWN = 0;
	public static final int ERR_MOUNT_FAIL = 1;
	public static final int ERR_READONLY = 2;
	public static final int ERR_IO_ERROR = 3;
	public static final int ERR_NO_SPACE = 4;
	public static final int ERR_NOT_FOUND = 5;

	public static String folderNameFromUrl(URL url) {
		return folderNameFromUrl(url.getPath());
	}

	// returns the name of the folder that directly contains the file in the url path
	public static String folderNameFromUrl(String url) {
		// For "/img/2x/a.jpg" last is 7 and second is 4, giving "2x". With only a leading '/' the
		// result is empty, and with no '/' at all substring throws.
		int second = url.lastIndexOf('/', (url.lastIndexOf('/') - 1));
		int last = url.lastIndexOf('/');
		return url.substring(second + 1, last);
	}

	public static String folderPathOfFile(String path) {
		// For "/a/b/c.txt" this gives "/a/b".
		int foldIndex = path.lastIndexOf('/');
		return path.substring(0, foldIndex);
	}

	public static String fileNameFromUrl(URL url) {
		return fileNameFromUrl(url.getPath());
	}

	// returns the part of the url path after the last '/'
	public static String fileNameFromUrl(String url) {
		return url.substring((url.lastIndexOf('/') + 1));
	}

	/**
	 * Only the last two path segments count: "/x/img/a.jpg" is looked up as img/a.jpg under the
	 * app root. Returns false when storage is unmounted.
	 */
	public static boolean checkFileExists(URL url) {
		String folderName = folderNameFromUrl(url);
		String fileName = fileNameFromUrl(url);
		File file;
		boolean rtn;

		String filePath = buildAbsolutePath(folderName, fileName);
		if (filePath == null) {
			rtn = false;
		} else {
			file = new File(filePath);
			rtn = file.exists();
		}

		if (DEBUG)
			Log.d(TAG, "checkFileExist:" + rtn);

		return rtn;
	}

	public static boolean checkFileExists(String filePath) {
		File file;
		boolean rtn;

		if (filePath == null) {
			rtn = false;
		} else {
			file = new File(filePath);
			rtn = file.exists();
		}

		if (DEBUG)
			Log.d(TAG, "checkFileExist:" + rtn);

		return rtn;
	}

	/**
	 * Each step re-checks exists() rather than the mkdir result, so a folder that is already there
	 * passes. mkdirs lets newFolder span levels such as "a/b". A null newFolder returns the root;
	 * null comes back if storage is unmounted or a folder can't be made.
	 */
	public static File ensureFolder(String newFolder) {
		File defaultFolder = null;
		File storDir = null;
		File resultFolder = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			defaultFolder = Environment.getExternalStorageDirectory();
			storDir = new File(defaultFolder, APP_ROOT_FOLDER);
			if (!storDir.exists())
				storDir.mkdir();
			if (!storDir.exists())
				return resultFolder;

			if (newFolder == null)
				return storDir;
			resultFolder = new File(storDir, newFolder);
			if (!resultFolder.exists()) {
				resultFolder.mkdirs();
			}
			if (!resultFolder.exists()) {
				return null;
			}
		} else {
			// error mounting sdcard.
			resultFolder = null;
		}
		return resultFolder;
	}

	/**
	 * Builds the string only and touches no file. Null parts are skipped, and the result is null
	 * when storage is not mounted.
	 */
	public static String buildAbsolutePath(String folderName, String fileName) {
		String absoluteFilePath = null;
		File extDir = null;
		String extPath = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			extDir = Environment.getExternalStorageDirectory();
			extPath = extDir.getPath();

			StringBuilder sb = new StringBuilder();
			sb.append(extPath).append("/").append(APP_ROOT_FOLDER);
			if (folderName != null)
				sb.append("/").append(folderName);
			if (fileName != null)
				sb.append("/").append(fileName);
			absoluteFilePath = sb.toString();
		}
		return absoluteFilePath;
	}

	/**
	 * Writes five bytes to a ".writable" file and deletes it; any IOException gives false.
	 */
	public static boolean storageWritable(File folder) {
		BufferedOutputStream bosTest = null;
		// check writable ------------
		try {
			File fileTest = new File(folder, ".writable");
			bosTest = new BufferedOutputStream(new FileOutputStream(fileTest));
			bosTest.write("test!".getBytes(), 0, 5);
			bosTest.close();
			fileTest.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (DEBUG)
			Log.d(TAG, "folderName=" + folder.getPath() + " .writable ok");
		return true;
	}

	/**
	 * Mount is checked, then writability, before any image byte is written, so each failure gets
	 * its own code. A file of the same name is overwritten. If len exceeds buf the write throws
	 * and ERR_IO_ERROR is returned.
	 */
	public static int saveImageToStorage(URL url, byte[] buf, int len) {

		if (DEBUG)
			Log.d(TAG, "saveImageToStorage Start");

		String folderName = folderNameFromUrl(url);
		String fileName = fileNameFromUrl(url);
		File folder = ensureFolder(folderName);
		if (folder == null) {
			// check mount
			return ERR_MOUNT_FAIL;
		}
		if (!storageWritable(folder)) {
			// check writable
			return ERR_READONLY;
		}

		// write image file ---------
		File fileImage = new File(folder, fileName);
		if (fileImage.exists()) {
			if (DEBUG)
				Log.d(TAG, "old file exist, override !");
		}
		BufferedOutputStream bosImage = null;
		int rtn = ERR_NONE;
		try {
			bosImage = new BufferedOutputStream(
					new FileOutputStream(fileImage));
			bosImage.write(buf, 0, len);
			if (DEBUG)
				Log.d(TAG, "saveImageToStorage Done!!!");
			bosImage.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			rtn = ERR_NOT_FOUND;
		} catch (Exception e) {
			e.printStackTrace();
			// Open failures are caught above, so reaching here means the stream was opened and
			// still needs closing.
			try {
				bosImage.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			rtn = ERR_IO_ERROR;
		}
		return rtn;

	}

	/**
	 * Errors are only printed; the finally closes the stream even when the write fails.
	 */
	public static void writeDisk(String path, String name, byte[] data) {
		File targetFile = null;
		try {
			targetFile = AntFileUtils.ensureFolder(path);
			File of = new File(targetFile, name);
			FileOutputStream foss = new FileOutputStream(of);
			try {
				foss.write(data);
			} finally {
				foss.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With moved true, the source is deleted only after the copy has finished and both streams are
	 * closed. Any I/O failure returns false and keeps the source.
	 */
	public static boolean copyFile(String fromPath, String name, String toPath, boolean moved) {
		File fromFile = null;
		File toFile = null;
		try {
			fromFile = AntFileUtils.ensureFolder(fromPath);
			toFile = AntFileUtils.ensureFolder(toPath);
			File inf = new File(fromFile, name);
			File outf = new File(toFile, name);
			FileInputStream fis = new FileInputStream(inf);
			try {
				FileOutputStream fos = new FileOutputStream(outf);
				try {
					int read;
					byte[] buf = new byte[1024];
					while ((read = fis.read(buf)) > 0) {
						fos.write(buf, 0, read);
					}
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
			
			if (moved) {
				inf.delete();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Lines are appended without their terminators, so newlines are dropped. Returns null if the
	 * file can't be read, and an empty string for an empty file.
	 */
	public static String readJsonFileAsString(String filePath) {
		String rtnString = null;
		StringBuffer bufString = new StringBuffer();

		try {

			File inf = new File(filePath);
			FileReader fr = new FileReader(inf);
			BufferedReader br = new BufferedReader(fr, 8);

			try {
				String buf;
				while ((buf = br.readLine()) != null) {
					if (DEBUG)
						Log.d(TAG, "file buf>>" + buf);
					bufString.append(buf);
				}
			} finally {
				br.close();
				fr.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return rtnString;
		} catch (IOException e) {
			e.printStackTrace();
			return rtnString;
		}

		rtnString = bufString.toString();
		return rtnString;
	}
	
	public static void emptyDir(String path) {
		File dir = new File(path);
		emptyDir(dir);
	}
	
	
	/**
	 * Deletes every plain file in the tree but leaves the directories themselves.
	 */
	public static void emptyDir(File file) {
		if (file.isDirectory()){
			File[] subs = file.listFiles();
			
			for(int i = 0; i < subs.length; i++) {
				emptyDir(subs[i]);
			}
		} else {
			file.delete();
		}
	}

}
