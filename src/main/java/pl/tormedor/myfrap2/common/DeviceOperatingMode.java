/*
 * Turns the index of an upload-interval option, from the arrayTypeOfDeviceUploadTimes string
 * array, into seconds between uploads.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;

import pl.tormedor.myfrap2.R;

public class DeviceOperatingMode {

    public static String[] getAvailableStringOptions(Context ctx) {
        return ctx.getResources().getStringArray(R.array.arrayTypeOfDeviceUploadTimes);
    }

    /**
     * Index 4 and any index outside 0–8 fall through to 300 seconds. For example, index 6 gives 60
     * × 12 = 720 and index 9 gives 300. Order here must follow the string array's order.
     */
    public static int stringOptionToUploadTimeInSeconds(int optionIndex) {
        int seconds = 300;
        switch (optionIndex)
        {
            case 0://"every 30 seconds",  // 0
                seconds = 30;
                break;
            case 1://"every minute",      // 1
                seconds = 60;
                break;
            case 2://"every 2 minutes",   // 2
                seconds = 60 * 2;
                break;
            case 3://"every 3 minutes",   // 3
                seconds = 60 * 3;
                break;
            case 5://"every 8 minutes",   // 5
                seconds = 60 * 8;
                break;
            case 6://"every 12 minutes",  // 6
                seconds = 60 * 12;
                break;
            case 7://"every half hour",   // 7
                seconds = 60 * 30;
                break;
            case 8://"every hour",        // 8
                seconds = 60 * 60;
                break;
            case 4://"every 5 minutes",   // 4
                break;
            default://every 5 minutes
                break;
        }
        return seconds;
    }
}
