/*
 * Carries the size and duration of one camera media file and turns them into display labels; a
 * fake instance yields null from both label methods.
 */
package com.nordevik.eaglecontroller;

import android.annotation.SuppressLint;

import java.util.Locale;

public class CameraMediaInfo {
    private static final String TAG = "CameraMediaInfo"  ;

    /**
     * Time scale that CameraRespond.getCameraMediaInfo divides the raw duration by to get the
     * seconds stored in dur.
     */
    public int vts;
    public int w; // width
    public int h; // height
    public int dur;// second

    public boolean fake = false;


    public Boolean compatibleWithAndroid(){
        return true;
    }


    public String resolutionText(){
        // Height is tested before width, so a 1920x1080 clip reads "1080P"; width labels apply
        // only to other heights, and anything unmatched prints the bare height, e.g. h 480 with w
        // 640 gives "480".
        if(!fake){
            if(h==1080){
                return "1080P";
            }else if(h==1440){
                return "1440P";
            }else if(h==720){
                return "720P";
            }else if(w==1920){
                return "1920P";
            }else if(w==2880){
                return "2160P";
            }else if(w==4096){
                return "4096P";
            }else if(w==3840){
                return "4K";
            }else if(w==848){
                return "WVGA";
            } else{
                return String.format(Locale.US, "%s", h);
            }
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    public String durationText(){
        if(!fake){
            // dur is in seconds and minutes are not wrapped, e.g. 3725 gives "62:05".
            int mm = dur / 60;
            int ss = (dur % 60);

            return String.format(Locale.US, "%02d:%02d", mm, ss);
        }
        return null;
    }
}
