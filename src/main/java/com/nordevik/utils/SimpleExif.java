/*
 * parseExif walks the JPEG marker segments to the APP1 Exif segment, records where its TIFF header
 * starts and where the segment ends, and calls parseTiff, which sets the byte order and reads IFD0
 * and then the Exif sub-IFD through readIfd. format turns each entry into text stored in mTags,
 * which parseExif clears first, so a later call replaces earlier results.
 */
package com.nordevik.utils;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the EXIF block of a JPEG held in memory: the APP1 "Exif" segment, its TIFF header, IFD0
 * and the Exif sub-IFD. Values are kept as display strings by tag number; FNumber, ExposureTime,
 * ISO and ExposureBias get camera-style text ("F2.8", "1/250s", "ISO 100", "+0.3EV").
 */
public class SimpleExif {
    private static final String TAG = "SimpleExif";
    private static final int TAG_EXIF_IFD = 34665;
    private static final int TAG_EXPOSURE_TIME = 33434;
    private static final int TAG_F_NUMBER = 33437;
    private static final int TAG_ISO = 34855;
    private static final int TAG_EXPOSURE_BIAS = 37380;
    /**
     * Bytes per value, indexed by TIFF field type 1 to 12; index 0 is unused, and readIfd skips
     * types outside 1..12.
     */
    private static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private final byte[] mBuf;
    private final int mLen;
    /**
     * Buffer index of the TIFF header; every IFD and value offset in the EXIF data counts from
     * here.
     */
    private int mTiff;
    private int mEnd;
    private boolean mLittle;
    /**
     * Insertion order keeps the log in read order; an Exif sub-IFD tag replaces the value of an
     * IFD0 tag with the same number.
     */
    private final Map<Integer, String> mTags = new LinkedHashMap<Integer, String>();

    public SimpleExif(byte[] buf, int len) {
        mBuf = buf;
        mLen = Math.min(len, buf.length);
    }

    /**
     * Returns true when the JPEG has an APP1 EXIF segment whose IFD0 could be read.
     */
    public boolean parseExif() {
        mTags.clear();
        if (mLen < 4 || u8(0) != 0xFF || u8(1) != 0xD8) {
            return false;
        }
        int pos = 2;
        while (pos + 4 <= mLen && u8(pos) == 0xFF) {
            int marker = u8(pos + 1);
            if (marker == 0xFF) {           // fill byte
                pos++;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) { // image data starts: no EXIF
                return false;
            }
            // The big-endian length counts itself but not the marker, so the next marker sits at
            // pos + 2 + segLen; an APP0 of length 16 at 2 moves pos to 20.
            int segLen = (u8(pos + 2) << 8) | u8(pos + 3);
            if (marker == 0xE1 && pos + 10 <= mLen && mBuf[pos + 4] == 'E' && mBuf[pos + 5] == 'x'
                    && mBuf[pos + 6] == 'i' && mBuf[pos + 7] == 'f' && mBuf[pos + 8] == 0) {
                // The TIFF header starts after the two length bytes and the six-byte Exif
                // identifier.
                mTiff = pos + 10;
                mEnd = Math.min(mLen, pos + 2 + segLen);
                return parseTiff();
            }
            pos += 2 + segLen;
        }
        return false;
    }

    public void logParsedExif() {
        for (Map.Entry<Integer, String> e : mTags.entrySet()) {
            Log.d(TAG, e.getKey() + " = " + e.getValue());
        }
    }

    /**
     * The value of the tag as text, or null if the image does not carry it.
     */
    public String getTagValue(int tag) {
        return mTags.get(tag);
    }

    private boolean parseTiff() {
        if (mTiff + 8 > mEnd) {
            return false;
        }
        if (mBuf[mTiff] == 'I' && mBuf[mTiff + 1] == 'I') {
            mLittle = true;
        } else if (mBuf[mTiff] == 'M' && mBuf[mTiff + 1] == 'M') {
            mLittle = false;
        } else {
            return false;
        }
        if (u16(mTiff + 2) != 42 || !readIfd(u32(mTiff + 4))) {
            return false;
        }
        // format returned the Exif IFD pointer as decimal text; it is removed from the tags and
        // parsed back into an offset.
        String exifIfd = mTags.remove(TAG_EXIF_IFD);
        if (exifIfd != null) {
            // Its result is ignored: IFD0 tags stay even when the sub-IFD lies outside the
            // segment.
            readIfd(Long.parseLong(exifIfd));
        }
        return true;
    }

    private boolean readIfd(long offset) {
        long dir = mTiff + offset;
        if (offset < 8 || dir + 2 > mEnd) {
            return false;
        }
        int count = u16((int) dir);
        for (int i = 0; i < count; i++) {
            int entry = (int) dir + 2 + 12 * i;
            if (entry + 12 > mEnd) {
                break;
            }
            int tag = u16(entry);
            int type = u16(entry + 2);
            long n = u32(entry + 4);
            // Unknown types, empty values and counts above 65535 are skipped, which also keeps
            // size within int range.
            if (type <= 0 || type >= TYPE_SIZE.length || n <= 0 || n > 0xFFFF) {
                continue;
            }
            // Values of four bytes or less sit in the entry: one RATIONAL (8 bytes) is read at its
            // offset, two SHORTs (4) inline.
            long size = TYPE_SIZE[type] * n;
            long data = size <= 4 ? entry + 8 : mTiff + u32(entry + 8);
            if (data + size > mEnd) {
                continue;
            }
            String value = format(tag, type, (int) n, (int) data);
            if (value != null) {
                mTags.put(tag, value);
            }
        }
        return true;
    }

    private String format(int tag, int type, int n, int data) {
        if (type == 2) {                    // ASCII
            int end = data;
            while (end < data + n && mBuf[end] != 0) {
                end++;
            }
            return new String(mBuf, data, end - data).trim();
        }
        if (type == 5 || type == 10) {      // (S)RATIONAL: first value only
            // For SRATIONAL the int cast sign-extends, so a stored -2/3 stays negative.
            long num = type == 5 ? u32(data) : (int) u32(data);
            long den = type == 5 ? u32(data + 4) : (int) u32(data + 4);
            if (den == 0) {
                return null;
            }
            double v = (double) num / den;
            switch (tag) {
                case TAG_F_NUMBER:
                    return "F" + decimal(v);
                case TAG_EXPOSURE_TIME:
                    // E.g. 1/250 gives v 0.004 and "1/250s"; 10/2500 rounds to 250 and gives the
                    // same text; 2/1 gives "2s".
                    return (v < 1 && num > 0) ? "1/" + Math.round(den / (double) num) + "s" : decimal(v) + "s";
                case TAG_EXPOSURE_BIAS:
                    // E.g. 1/3 gives "+0.3EV", -2/3 gives "-0.7EV", and zero prints as "0EV"
                    // without a sign.
                    return (num == 0 ? "0" : String.format(Locale.US, "%+.1f", v)) + "EV";
                default:
                    return decimal(v);
            }
        }
        if (type == 7) {                    // UNDEFINED: kept only when it is short printable text
            if (n > 32) {
                return null;
            }
            for (int i = 0; i < n; i++) {
                if (mBuf[data + i] < 0x20 || mBuf[data + i] > 0x7E) {
                    return null;
                }
            }
            return new String(mBuf, data, n);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(n, 8); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(integer(type, data + i * TYPE_SIZE[type]));
        }
        return tag == TAG_ISO ? "ISO " + sb : sb.toString();
    }

    private long integer(int type, int pos) {
        // Types 6, 8 and 9 are sign-extended; the others read unsigned.
        switch (type) {
            case 3:
                return u16(pos);
            case 4:
                return u32(pos);
            case 6:
                return mBuf[pos];
            case 8:
                return (short) u16(pos);
            case 9:
                return (int) u32(pos);
            default:
                return u8(pos);
        }
    }

    private static String decimal(double v) {
        // One decimal place, with a trailing ".0" dropped: 2.8 stays "2.8", 4.0 becomes "4".
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private int u8(int pos) {
        return mBuf[pos] & 0xFF;
    }

    private int u16(int pos) {
        return mLittle ? u8(pos) | (u8(pos + 1) << 8) : (u8(pos) << 8) | u8(pos + 1);
    }

    private long u32(int pos) {
        // Built from two 16-bit halves, so the result is unsigned, 0 to 4294967295.
        long lo = u16(mLittle ? pos : pos + 2);
        long hi = u16(mLittle ? pos + 2 : pos);
        return (hi << 16) | lo;
    }
}
