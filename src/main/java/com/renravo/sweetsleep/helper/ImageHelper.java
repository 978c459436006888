package com.renravo.sweetsleep.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;

/**
 * The backgrounds the chooser offers and the one it saved. BACKGROUNDS and BACKGROUNDS_BLURRED are
 * parallel: index i in one is the blurred twin of index i in the other.
 */
public class ImageHelper {

    public static final int[] BACKGROUNDS = {
            R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4};
    public static final int[] BACKGROUNDS_BLURRED = {
            R.drawable.bg_1_blur, R.drawable.bg_2_blur, R.drawable.bg_3_blur, R.drawable.bg_4_blur};

    private static final String PREF_BACKGROUND_INDEX = "prefBackgroundIndex";

    public static int getBackgroundImage() {
        return BACKGROUNDS[getBackgroundIndex()];
    }

    public static int getBackgroundImageBlurred() {
        return BACKGROUNDS_BLURRED[getBackgroundIndex()];
    }

    public static void setBackgroundIndex(int index) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PREF_BACKGROUND_INDEX, index);
        editor.commit();
    }

    /**
     * The first background until the chooser saves another.
     */
    private static int getBackgroundIndex() {
        return getPreferences().getInt(PREF_BACKGROUND_INDEX, 0);
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyAppApplication.getContext());
    }
}
