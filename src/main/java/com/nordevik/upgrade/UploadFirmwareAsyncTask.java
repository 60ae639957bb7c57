/*
 * Uploads a camera firmware image in the background as one multipart/form-data HTTP POST,
 * publishes progress as it goes, and returns one of the STATUS_ codes. When the request's version
 * compares at or below "0.3", a ".zbin" image is first unzipped to a ".bin" file, and the upload
 * filename is renamed to match. A bundled asset is copied to a local folder before unzipping, and
 * that copy is deleted afterwards. doInBackground stores the request and the asset firmware in
 * fields that the helper methods read, so those helpers depend on it having run first. The
 * connection and stream fields are closed both by doInBackground's finally block and by
 * disConnect.
 */
package com.nordevik.upgrade;

import android.content.Context;

import com.nordevik.eaglecontroller.CameraRespond;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Progress values are Longs published in the order percent, bytes sent, total bytes; the result is
 * a STATUS_ code.
 */
public class UploadFirmwareAsyncTask extends AsyncTask<UploadFirmwareAsyncTask.UploadRequest, Long, Integer> {

    public static class UploadRequest {
        public Context context;
        public String url;
        public String fileName;
        public String filePath;
        public String firmwareVersion;
    }

    public static final String TAG = "UploadFirmwareAsyncTask";

    /**
     * Timeouts are in milliseconds: 8 seconds to connect and 2 minutes to wait on reads.
     */
    public static final int CONNECT_TIMEOUT = 8 * 1000;
    public static final int OPERATION_TIMEOUT = 2 * 60 * 1000;

    /**
     * Zero means success; each negative value names a different failure and is returned directly
     * from doInBackground.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_BAD_REQUEST_ERROR = -1;
    public static final int STATUS_ERROR = -2;
    public static final int STATUS_DECODE_ERROR = -3;
    public static final int STATUS_DECODE_ZIP_FILE_LOSE = -4;
    public static final int STATUS_CANCEL = -5;

    /**
     * These are fields rather than locals so that disConnect can reach the live connection and
     * streams.
     */
    HttpURLConnection conn = null;
    OutputStream os = null;
    InputStream is = null;

    private UploadRequest uplaodRequest;
    private CameraFirmware assetsFirmware;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Only conn is set back to null here, so a later call closes is and os again.
     */
    public void disConnect() {
        if (this.conn != null) {
            this.conn.disconnect();
            this.conn = null;
        }

        try {
            if (this.is != null) {
                this.is.close();
            }
            if (this.os != null) {
                this.os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(UploadRequest... requests) {
        // This must be set before the helpers run, because decompressZbin compares its input
        // against this asset path.
        assetsFirmware = CameraFirmware.ASSETS_CAMERA_FIRMWARE;

        // Only the first request is used; any further ones are ignored.
        uplaodRequest = requests[0];
        if (uplaodRequest == null) {
            return STATUS_BAD_REQUEST_ERROR;
        }

        String uploadUrl = uplaodRequest.url;
        String fileName = uplaodRequest.fileName;
        String filePath = uplaodRequest.filePath;
        String version = uplaodRequest.firmwareVersion;

        if(this.isNeedDecompressZbin(version)) {
            boolean shouldBreak = false;
            // The asset path is not a file on disk, so the existence check applies only to other
            // paths; a missing file gives STATUS_DECODE_ZIP_FILE_LOSE.
            if (!filePath.equals(assetsFirmware.mLocalPath)) {
                shouldBreak = !FileUtils.isFileExist(filePath);
            }
            if (shouldBreak) {
                return STATUS_DECODE_ZIP_FILE_LOSE;
            }
            if (filePath.endsWith("zbin")) {
                // 修改文件名
                if (fileName.endsWith("zbin")) {
                    // String.replace changes every occurrence, so "a_zbin.zbin" becomes
                    // "a_bin.bin".
                    fileName = fileName.replace("zbin", "bin");
                }
                // 解压文件
                filePath = this.decompressZbin(filePath);
                // decompressZbin returns null when the input is empty or the run is cancelled, and
                // "" on an I/O error; both cases map to STATUS_DECODE_ERROR.
                if (filePath == null || filePath.equals("") || fileName == null) {
                    return STATUS_DECODE_ERROR;
                }
            }
        }

        Integer resultCode = STATUS_OK;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(OPERATION_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            // The head below starts with "--" plus this boundary, and the closing line adds "--"
            // at both ends, so all three strings must stay in step.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryDOAy9SslKABNpPuK");

            // After unzipping, filePath points at the extracted file, so only an untouched asset
            // path is opened through AssetManager.
            if (filePath.equals(assetsFirmware.mLocalPath)) {
                is = uplaodRequest.context.getAssets().open(filePath);
            } else {
                is = fileToStream(filePath);
            }

            // If no stream could be opened, nothing is sent and the result is STATUS_ERROR.
            if (fileName != null && is != null) {
                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("--").append("----WebKitFormBoundaryDOAy9SslKABNpPuK").append("\r\n");
                stringBuilder.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + "\r\n");
                stringBuilder.append("Content-Type: application/octet-stream").append("\r\n");
                stringBuilder.append("\r\n");

                String head = stringBuilder.toString();
                String end = "\r\n" + "------WebKitFormBoundaryDOAy9SslKABNpPuK--" + "\r\n";

                // The body size is taken from available(). For example, a 150-byte head, 2,000,000
                // available bytes and the 46-byte end give 2,000,196.
                int contentLenght = head.getBytes().length + is.available() + end.getBytes().length;

                // In fixed-length mode the connection streams the body without buffering it, and
                // the bytes written must add up exactly to this count.
                conn.setFixedLengthStreamingMode(contentLenght);
                os = new DataOutputStream(conn.getOutputStream());
                os.write(head.getBytes());

                int BUFFER_SIZE = 1024 * 1024; // 1MB
                byte[] buffer = new byte[BUFFER_SIZE];

                long len = 0;
                long total_len = 0;
                long alreadUPSize = 0;
                int lastPercent = 0;
                int percent = 0;

                // The total is captured once, before any reads, so it stays fixed as the
                // denominator for the percentages.
                total_len = is.available();
                while ((len = is.read(buffer)) != -1) {
                    if (this.isCancelled()) {
                        resultCode = STATUS_CANCEL;
                        break;
                    }

                    alreadUPSize += len;
                    os.write(buffer, 0, (int) len);

                    if (total_len > 0) {
                        // Exact equality forces 100 so float rounding cannot leave the final value
                        // at 99. For example, 3,000,000 of 10,000,000 bytes gives 30.
                        percent = (alreadUPSize == total_len) ? 100 : (int) ((float) alreadUPSize * 100 / (float) total_len);
                    } else {
                        // When no total is known, every chunk reports 100 with both sizes set to
                        // zero.
                        percent = 100;
                        alreadUPSize = total_len = 0;
                    }

                    if (percent >= 100) {
                        percent = 100;
                    }
                    // A computed 0 is published as 1. For example, 0.5 MB of 200 MB gives 0, so 1
                    // is published and lastPercent becomes 1; the check below then skips that
                    // chunk.
                    if (percent == 0) {
                        this.publishProgress(1L, alreadUPSize, total_len);
                        lastPercent = 1;
                    }
                    // A report is published only when the percent has not dropped below the last
                    // value published.
                    if (percent >= lastPercent) {
                        this.publishProgress((long) percent, alreadUPSize, total_len);
                        lastPercent = percent;
                    } else {
                        continue;
                    }
                }

                // On cancel, the closing boundary is not written and no response is read.
                if (!this.isCancelled()) {
                    os.write(end.getBytes());
                    os.flush();

                    bis = new BufferedInputStream(conn.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    // The whole response is read with the platform charset, and CameraRespond
                    // decides success; a rejection gives STATUS_BAD_REQUEST_ERROR.
                    while ((len = bis.read(buffer)) != -1) {
                        sb.append(new String(buffer, 0, (int) len));
                    }
                    String respondMsg = sb.toString();

                    if (!CameraRespond.parseUploadResponseCode(respondMsg)) {
                        resultCode = STATUS_BAD_REQUEST_ERROR;
                    }

                    if (bis != null) {
                        bis.close();
                    }
                }

                is.close();
                if (!this.isCancelled()) {
                    os.close();
                }
            } else {
                resultCode = STATUS_ERROR;
            }
        } catch (MalformedURLException e) {
            resultCode = STATUS_BAD_REQUEST_ERROR;
            e.printStackTrace();
        } catch (ProtocolException e) {
            resultCode = STATUS_BAD_REQUEST_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            resultCode = STATUS_ERROR;
            e.printStackTrace();
        } finally {
            // Streams that were already closed above are closed again here, quietly, on every
            // path.
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(is);
            FileUtils.closeQuietly(os);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resultCode;
    }

    /**
     * Returns null for a null, empty or missing path, or when opening fails; doInBackground then
     * returns STATUS_ERROR.
     */
    private InputStream fileToStream(String filePath) {
        InputStream is = null;
        if (filePath != null && !filePath.equals("")) {
            File f = new File(filePath);
            if (f.exists()) {
                try {
                    is = new BufferedInputStream(new FileInputStream(f));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return is;
    }

    /**
     * Both versions go through CameraFirmware.getVersion; an equal version also returns true.
     */
    private boolean isNeedDecompressZbin(String camVersion) {
        int ver = CameraFirmware.getVersion(camVersion);
        int targetVer = CameraFirmware.getVersion("0.3");

        if (ver <= targetVer) {
            return true;
        }
        return false;
    }

    /**
     * The output path is the input path with "zbin" replaced by "bin". Every file entry is written
     * to that same path, so the last file entry in the archive is the one left on disk. Returns
     * null for an empty input, a failed asset copy or a cancel.
     */
    private String decompressZbin(String zbinFilePath) {
        String destionPath = null;
        byte[] extractBuffer = new byte[1024];
        if (zbinFilePath != null && !zbinFilePath.equals("")) {
            String zbinPath = zbinFilePath;
            // FileInputStream cannot open an asset, so the asset is first copied to local storage.
            if (zbinPath.equals(assetsFirmware.mLocalPath)) {
                zbinPath = generateAssetsFirmwareLocalFile(zbinFilePath);
            }
            if (zbinPath != null) {
                destionPath = zbinPath.replace("zbin", "bin");
                ZipInputStream zipStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    InputStream is = new FileInputStream(zbinPath);
                    zipStream = new ZipInputStream(is);
                    ZipEntry entry = zipStream.getNextEntry();

                    while (entry != null && destionPath != null) {
                        if (!entry.isDirectory()) {
                            File tempFlie = new File(destionPath);
                            fileOutputStream = new FileOutputStream(tempFlie);
                            int count = 0;

                            while ((count = zipStream.read(extractBuffer)) > 0) {
                                if (this.isCancelled()) {
                                    // Setting this to null also ends the outer entry loop, so a
                                    // cancel stops the whole extraction.
                                    destionPath = null;
                                    break;
                                }
                                fileOutputStream.write(extractBuffer, 0, count);
                            }

                            fileOutputStream.close();
                        }
                        entry = zipStream.getNextEntry();
                    }

                    zipStream.closeEntry();
                    zipStream.close();

                    // Only the temporary copy of the asset is removed; a ".zbin" file supplied by
                    // the caller is left in place.
                    if (zbinFilePath.equals(assetsFirmware.mLocalPath)) {
                        // 删除从assets复制出的压缩文件
                        FileUtils.deleteFile(zbinPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    destionPath = "";
                } finally {
                    FileUtils.closeQuietly(fileOutputStream);
                    FileUtils.closeQuietly(zipStream);
                }
            }
        }

        return destionPath;
    }

    /**
     * Copies the asset into the ".firmware" folder and returns the copy's absolute path; returns
     * null if the folder is unavailable or an I/O error occurs. On cancel, the partial file is
     * deleted.
     */
    private String generateAssetsFirmwareLocalFile(String assetsFirmwareFile) {
        File firmwareDir = FileUtils.ensureFolder(".firmware", false);
        // lastIndexOf gives -1 when there is no '/', so the whole name is kept; "fw/cam.zbin"
        // becomes "cam.zbin".
        String localFirmwareFileName = assetsFirmwareFile.substring(assetsFirmwareFile.lastIndexOf("/") + 1);

        if (firmwareDir != null) {
            File localFirmwareFIle = new File(firmwareDir, localFirmwareFileName);
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            try {
                fos = new FileOutputStream(localFirmwareFIle);
                bis = new BufferedInputStream(uplaodRequest.context.getAssets().open(assetsFirmwareFile));
                byte[] buffer = new byte[1024 * 1024]; // 1M
                int len = 0;
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    fos.flush();
                    if (this.isCancelled() == true) {
                        localFirmwareFIle.delete();
                        break;
                    }
                }
                return localFirmwareFIle.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }
}
