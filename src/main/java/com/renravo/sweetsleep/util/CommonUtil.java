/*
 * Maps a sound-scene id string to a drawable resource id from the app's generated R class, using a
 * single string switch. Ids with no matching case get 0.
 */
package com.renravo.sweetsleep.util;

import com.renravo.sweetsleep.R;

public class CommonUtil {

    /**
     * Matching is exact and case-sensitive, as with String.equals, so "Rain" or " rain" get no
     * icon. A null id throws NullPointerException when the switch evaluates it.
     */
    public static int getIconResourceId(String id) {
        // 0 stays as the result when no case matches, so callers can test for 0 to detect an
        // unknown id.
        int iconId = 0;
        switch (id) {
            case "beach":
                iconId = R.drawable.ic_beach;
                break;
            case "birds":
                iconId = R.drawable.ic_birds;
                break;
            case "cafeteria":
                iconId = R.drawable.ic_cafeteria;
                break;
            case "city":
                iconId = R.drawable.ic_city;
                break;
            case "eq":
                iconId = R.drawable.ic_eq;
                break;
            case "insect":
                iconId = R.drawable.ic_insect;
                break;
            case "lock":
                iconId = R.drawable.ic_lock;
                break;
            case "mountain":
                iconId = R.drawable.ic_mountain;
                break;
            case "music":
                iconId = R.drawable.ic_music;
                break;
            case "rain":
                iconId = R.drawable.ic_rain;
                break;
            case "raindrop":
                iconId = R.drawable.ic_raindrop;
                break;
            case "river":
                iconId = R.drawable.ic_river;
                break;
            case "thunder":
                iconId = R.drawable.ic_thunder;
                break;
            case "tree":
                iconId = R.drawable.ic_tree;
                break;
            case "underwater":
                iconId = R.drawable.ic_underwater;
                break;
            case "waterfall":
                iconId = R.drawable.ic_waterfall;
                break;
            case "wind":
                iconId = R.drawable.ic_wind;
                break;
            case "candle":
                iconId = R.drawable.ic_candle;
                break;
            case "bbq":
                iconId = R.drawable.ic_bbq;
                break;
            case "vacuum":
                iconId = R.drawable.ic_vacuum;
                break;
            case "leaf":
                iconId = R.drawable.ic_leaf;
                break;
            // This id does not follow the ic_<id> naming that the other cases use, so adding or
            // renaming ids needs each case checked by hand.
            case "clock":
                iconId = R.drawable.ic_se_clock;
                break;
            case "fire":
                iconId = R.drawable.ic_fire;
                break;
            case "frog":
                iconId = R.drawable.ic_frog;
                break;
            case "snow":
                iconId = R.drawable.ic_snow;
                break;
        }
        // For example, "snow" returns R.drawable.ic_snow, while "ocean" matches no case and
        // returns 0.
        return iconId;
    }



}
