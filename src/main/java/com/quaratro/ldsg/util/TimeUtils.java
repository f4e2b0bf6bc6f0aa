/*
 * Answers whether the current local time falls inside a daily window, and whether today is
 * switched on in an array of per-weekday flags.
 */
package com.quaratro.ldsg.util;

import java.util.Calendar;

public class TimeUtils {


    /**
     * timeWindow holds start hour, start minute, end hour and end minute. Both edge minutes count
     * as outside, so for 9:30 to 17:00 the result is true at 9:45 but false at 9:30 and at 17:00.
     */
    public static boolean isWithinTimeWindow(int[] timeWindow) {
        int currentHour;
        int currentMinute;
        int startHour;
        int startMin;
        int endHour;
        int endMin;
        boolean result;

        Calendar c = Calendar.getInstance();
        currentHour = c.get(Calendar.HOUR_OF_DAY);
        currentMinute = c.get(Calendar.MINUTE);

        result = false;

        startHour = timeWindow[0];
        startMin = timeWindow[1];
        endHour = timeWindow[2];
        endMin = timeWindow[3];


        if (startHour <= endHour) {
            if (currentHour > startHour && currentHour < endHour) {
                result = true;
            } else if (currentHour == startHour) {
                if (currentMinute > startMin && (currentHour < endHour || currentMinute < endMin)) {
                    result = true;
                }
            } else if (currentHour == endHour) {
                if (currentMinute < endMin) {
                    result = true;
                }
            }
        } else {
            // window wraps past midnight
            if ((currentHour > startHour && currentHour <= 24) || (currentHour < endHour && currentHour >= 0)) {
                result = true;
            } else if (currentHour == startHour) {
                if (currentMinute > startMin) {
                    result = true;
                }
            } else if (currentHour == endHour) {
                if (currentMinute < endMin) {
                    result = true;
                }
            }

        }

        return result;

    }

    public static boolean isDayEnabled(String[] weekPref) {



        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. So weekPref needs seven entries
        // starting at Sunday, with "1" marking an enabled day.
        int day=c.get(Calendar.DAY_OF_WEEK);
        int index=day-1;
        return weekPref[index].equals("1");
    }
}
