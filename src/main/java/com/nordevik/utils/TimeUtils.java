/*
 * Formats and parses dates with SimpleDateFormat: dd/MM/yyyy strings for today and for
 * comparisons, a long date with a short weekday name from milliseconds, and a timestamp suffix for
 * names. Each method builds its own formatter, so no formatter is shared between calls.
 */
package com.nordevik.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
    private static final String TAG = "TimeUtils";

    private static final String[] WEEKS_CHINESE = {"周日", "周一", "周二", "周三", "周四", "周五", "周六" };
    private static final String[] WEEKS_ENGLISH ={"Sun", "Mon", "Tues", "Wed", "Thur", "Fri", "Sat" };
    /**
     * Filled once by the static block with English short month names; index 0 is January.
     */
    public static String[] MONTH_SHORT_ENGLISH = new String[12];
    static {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // Day 1 keeps set(MONTH) from rolling over: on the 31st, setting February would otherwise
        // move to March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for(int i=0;i<12;i++){
            cal.set(Calendar.MONTH, i);
            MONTH_SHORT_ENGLISH[i] = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        }
    }

    /**
     * 获取当前日期
     * @return
     */
    public static String getDateStr(){
        SimpleDateFormat mFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return mFormat.format(new Date());
    }
    
    public static long getDateLong(){
        return new Date().getTime();
    }
    
    /**
     * 根据字符串获取date
     * @param datestr
     * @return
     */
    public static Date getDateByStr(String datestr){
        SimpleDateFormat mFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date date = null;
        try {
            // A string that does not parse gives null after the stack trace is printed.
            date = mFormat.parse(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    
    public static String getDateFromMillis(String millisStr, boolean chinese){
        long millis = 0;
        try {
            // Long.decode also accepts hex ("0x…") and leading-zero octal, so "010" is 8 ms. Bad
            // text counts as 0, as ThumbnailItem sorts it; a null string throws NullPointerException.
            millis = Long.decode(millisStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "get date error");
            e.printStackTrace();
        }
        
        Date mdate = new Date(millis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(mdate);
        SimpleDateFormat sdf;
        String[] weeks;
        if(chinese){
            sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
            weeks = WEEKS_CHINESE;
        }else{
            sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            weeks = WEEKS_ENGLISH;
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the week
        // arrays, which start with Sunday. The date uses the default time zone.
        String dateStr = sdf.format(cal.getTime()) + " " + weeks[cal.get(Calendar.DAY_OF_WEEK)-1];
        return dateStr;
    }

    /**
     * 比较时间的大小
     * @param time1 时间1，格式必须是dd/MM/yyyy
     * @param time2 时间2，格式必须是dd/MM/yyyy
     * @return 当时间1小于时间2或格式不符时，返回true
     */
    public static boolean timeCompare(String time1,String time2){
        boolean flag = true;
        //验证时间格式
        Pattern p = Pattern.compile("^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
        Matcher matcher1 = p.matcher(time1);
        Matcher matcher2 = p.matcher(time2);
        // If either string does not fit two digits, two digits, four digits, the result stays
        // true. The pattern checks digit positions only, and equal dates give false.
        if(matcher1.matches() && matcher2.matches()){
            Date date1 = getDateByStr(time1);
            Date date2 = getDateByStr(time2);
            int c = date1.compareTo(date2);
            if(c<0){//当日期1小于日期2时
                flag = true;//时间符合要求
            }else{
                flag = false;//大于等于要求判为不符合
            }
        }
        return flag;
    }
    
    public static String getStringToday(){
        StringBuilder dateStr = new StringBuilder();
        dateStr.append("_");
        
        Date currentTime = new Date();    
        // No locale is passed, so the default locale formats the date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");  
        String dateString = formatter.format(currentTime); 
        dateStr.append(dateString);
        
        dateStr.append("_");
        
        String time = String.valueOf(System.currentTimeMillis());
        int len = time.length();
        // Takes the last six digits of the epoch milliseconds, so the result is "_", yyyyMMdd, "_"
        // and six digits; millis ending in 123456 add "123456".
        String milliSeconds = time.substring(len-6);
        dateStr.append(milliSeconds);
        
        return new String(dateStr);
    }
}
