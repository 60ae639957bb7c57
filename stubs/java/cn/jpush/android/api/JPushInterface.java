package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the push SDK's JPushInterface (a push service; the SDK is not served). It keeps the
 * tags the app sets and answers the callback with them; pushes reach the app as broadcasts with
 * the actions below, sent by whoever plays the push service (a test, or adb by hand).
 */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** Tags the push service accepts: letters, digits and _!@#$&*+=.| , 1 to 40 characters. */
    private static final Pattern VALID_TAG = Pattern.compile("[\\p{L}0-9_!@#$&*+=.|]{1,40}");

    private static Set<String> sTags = Collections.emptySet();

    public static void init(Context context) {
    }

    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : tags) {
            if (tag != null && VALID_TAG.matcher(tag).matches()) {
                valid.add(tag);
            }
        }
        return valid;
    }

    public static Set<String> getTags() {
        return sTags;
    }

    public static void setTags(Context context, Set<String> tags, final TagAliasCallback callback) {
        sTags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, null, sTags);
                }
            });
        }
    }
}
