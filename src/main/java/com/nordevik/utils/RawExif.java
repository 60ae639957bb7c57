package com.nordevik.utils;

import android.util.Log;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Locates the embedded JPEG preview of a raw file from the head of the file. TIFF-based raws
 * (CR2, NEF, DNG, ARW, SRW, PEF) are walked IFD by IFD, following next-IFD links and SubIFDs;
 * JPEGInterchangeFormat/Length pairs and single JPEG strips are candidates and the largest wins.
 * "CR" is taken as CR3 (ISO media boxes), whose preview sits in the PRVW box. CRW is not handled:
 * its directory is at the end of the file, which a head-of-file read never reaches.
 */
public class RawExif {
    private static final String TAG = "RawExif";
    private static final int MAX_IFDS = 32;

    public enum RC_CODE {
        RC_OK,
        /** Part of the structure lies past the valid length; a range may already be known. */
        RC_NEED_MORE_DATD,
        RC_FAIL
    }

    private final byte[] mBuf;
    private final int mLen;
    private String mType = "";
    private boolean mLittle;
    private boolean mNeedMore;
    private long mJpegStart = -1;
    private long mJpegLength;

    public RawExif(byte[] buf, int validLen) {
        mBuf = buf;
        mLen = Math.min(validLen, buf.length);
    }

    /**
     * Takes the format from the URL's extension: CR2, NEF, DNG, ARW, SRW, PEF, or CR for CR3.
     */
    public void setType(URL url) {
        String path = url.getPath().toUpperCase(Locale.US);
        String ext = path.substring(path.lastIndexOf('.') + 1);
        mType = ext.startsWith("CR") && !ext.equals("CR2") ? "CR" : ext;
    }

    public RC_CODE parseExif() {
        mNeedMore = false;
        mJpegStart = -1;
        mJpegLength = 0;
        boolean parsed;
        if (mLen >= 8 && mBuf[4] == 'f' && mBuf[5] == 't' && mBuf[6] == 'y' && mBuf[7] == 'p') {
            parsed = parseCr3();
        } else {
            parsed = parseTiff();
        }
        Log.d(TAG, mType + " parsed:" + parsed + " more:" + mNeedMore + " range:" + getJpegRange());
        if (!parsed) {
            return mNeedMore ? RC_CODE.RC_NEED_MORE_DATD : RC_CODE.RC_FAIL;
        }
        if (mNeedMore) {
            return RC_CODE.RC_NEED_MORE_DATD;
        }
        return mJpegStart >= 0 ? RC_CODE.RC_OK : RC_CODE.RC_FAIL;
    }

    /**
     * The embedded JPEG as an HTTP Range value, "bytes=start-end" with end inclusive; null until
     * found.
     */
    public String getJpegRange() {
        if (mJpegStart < 0) {
            return null;
        }
        return String.format(Locale.US, "bytes=%d-%d", mJpegStart, mJpegStart + mJpegLength - 1);
    }

    private boolean parseTiff() {
        if (mLen < 8) {
            mNeedMore = true;
            return false;
        }
        if (mBuf[0] == 'I' && mBuf[1] == 'I') {
            mLittle = true;
        } else if (mBuf[0] == 'M' && mBuf[1] == 'M') {
            mLittle = false;
        } else {
            return false;
        }
        int magic = u16(2);
        // 42 is TIFF; 0x55 is the Panasonic variant, which keeps the same IFD layout.
        if (magic != 42 && magic != 0x55) {
            return false;
        }
        ArrayDeque<Long> queue = new ArrayDeque<Long>();
        Set<Long> seen = new HashSet<Long>();
        queue.add(u32(4));
        while (!queue.isEmpty() && seen.size() < MAX_IFDS) {
            long ifd = queue.poll();
            if (ifd < 8 || !seen.add(ifd)) {
                continue;
            }
            readIfd(ifd, queue);
        }
        return true;
    }

    private void readIfd(long ifd, ArrayDeque<Long> queue) {
        if (ifd + 2 > mLen) {
            mNeedMore = true;
            return;
        }
        int count = u16((int) ifd);
        long dirEnd = ifd + 2 + 12L * count;
        if (dirEnd + 4 > mLen) {
            mNeedMore = true;
            return;
        }
        long jifOffset = -1, jifLength = 0, stripOffset = -1, stripLength = 0;
        int compression = 0, photometric = -1;
        for (int i = 0; i < count; i++) {
            int entry = (int) ifd + 2 + 12 * i;
            int tag = u16(entry);
            int type = u16(entry + 2);
            long n = u32(entry + 4);
            switch (tag) {
                case 259:
                    compression = (int) value(type, entry);
                    break;
                case 262:
                    photometric = (int) value(type, entry);
                    break;
                case 273:
                    stripOffset = n == 1 ? value(type, entry) : -1;
                    break;
                case 279:
                    stripLength = n == 1 ? value(type, entry) : 0;
                    break;
                case 513:
                    jifOffset = value(type, entry);
                    break;
                case 514:
                    jifLength = value(type, entry);
                    break;
                case 330: {             // SubIFDs: one offset inline, several in an array
                    int size = type == 3 ? 2 : 4;
                    long array = n * size <= 4 ? entry + 8 : u32(entry + 8);
                    if (array + n * size > mLen) {
                        mNeedMore = true;
                        break;
                    }
                    for (int k = 0; k < n; k++) {
                        queue.add(size == 2 ? (long) u16((int) array + k * 2) : u32((int) array + k * 4));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        candidate(jifOffset, jifLength);
        // A single strip counts only when it holds a viewable JPEG: old-style JPEG (6) or JPEG (7)
        // in RGB/YCbCr. JPEG-compressed CFA or linear raw data is not a preview.
        if (compression == 6 || (compression == 7 && (photometric == 2 || photometric == 6))) {
            candidate(stripOffset, stripLength);
        }
        queue.add(u32((int) dirEnd));
    }

    private void candidate(long offset, long length) {
        if (offset <= 0 || length <= 0 || length <= mJpegLength) {
            return;
        }
        // When the start is already in the buffer it must be a JPEG SOI.
        if (offset + 1 < mLen && ((mBuf[(int) offset] & 0xFF) != 0xFF || (mBuf[(int) offset + 1] & 0xFF) != 0xD8)) {
            return;
        }
        mJpegStart = offset;
        mJpegLength = length;
    }

    /**
     * CR3: top-level boxes are walked up to the uuid box holding the PRVW preview box.
     */
    private boolean parseCr3() {
        mLittle = false;
        long pos = 0;
        while (true) {
            if (pos + 8 > mLen) {
                mNeedMore = true;
                return false;
            }
            long size = u32((int) pos);
            int header = 8;
            if (size == 1) {
                if (pos + 16 > mLen) {
                    mNeedMore = true;
                    return false;
                }
                size = (u32((int) pos + 8) << 32) | u32((int) pos + 12);
                header = 16;
            }
            boolean uuid = type((int) pos + 4, "uuid");
            if (type((int) pos + 4, "mdat") || size < header && size != 0) {
                return false;
            }
            if (uuid) {
                // The PRVW box follows the 16-byte uuid and a few bytes of header.
                long limit = Math.min(pos + header + 64, mLen - 4);
                for (long p = pos + header + 16; p < limit; p++) {
                    if (type((int) p, "PRVW")) {
                        return prvw(p - 4);
                    }
                }
                if (pos + header + 64 > mLen) {
                    mNeedMore = true;
                    return false;
                }
            }
            if (size == 0) {
                return false;
            }
            pos += size;
        }
    }

    private boolean prvw(long box) {
        long end = box + u32((int) box);
        long limit = Math.min(box + 64, mLen - 2);
        for (long p = box + 8; p < limit; p++) {
            if ((mBuf[(int) p] & 0xFF) == 0xFF && (mBuf[(int) p + 1] & 0xFF) == 0xD8) {
                long length = u32((int) p - 4);
                mJpegStart = p;
                mJpegLength = (length > 0 && p + length <= end) ? length : end - p;
                return true;
            }
        }
        mNeedMore = box + 64 > mLen;
        return false;
    }

    private boolean type(int pos, String type) {
        for (int i = 0; i < 4; i++) {
            if (mBuf[pos + i] != type.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private long value(int type, int entry) {
        return type == 3 ? u16(entry + 8) : u32(entry + 8);
    }

    private int u16(int pos) {
        int a = mBuf[pos] & 0xFF, b = mBuf[pos + 1] & 0xFF;
        return mLittle ? a | (b << 8) : (a << 8) | b;
    }

    private long u32(int pos) {
        long lo = u16(mLittle ? pos : pos + 2);
        long hi = u16(mLittle ? pos + 2 : pos);
        return (hi << 16) | lo;
    }
}
