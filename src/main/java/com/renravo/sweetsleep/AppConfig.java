/*
 * Keeps the numbers of the free BGM and SE items in one shared instance. The instance is created
 * lazily: the first getInstance call builds it, and every later call returns that same object.
 */
package com.renravo.sweetsleep;

import java.util.ArrayList;

public class AppConfig {
    /**
     * Stays null until the first getInstance call.
     */
    private static AppConfig instance = null;

    /**
     * These lists are public and can be changed, so a change made by any caller is seen by every
     * holder of the instance.
     */
    public ArrayList<Integer> FREE_BGM_LIST = new ArrayList<>();
    public ArrayList<Integer> FREE_SE_LIST = new ArrayList<>();

    /**
     * The constructor is private, which forces callers through getInstance; it fills both lists
     * once, in a fixed order.
     */
    private AppConfig() {
        FREE_BGM_LIST.add(2);
        FREE_BGM_LIST.add(4);
        FREE_BGM_LIST.add(7);
        FREE_BGM_LIST.add(8);
        FREE_BGM_LIST.add(11);
        FREE_BGM_LIST.add(16);
        FREE_BGM_LIST.add(21);
        FREE_BGM_LIST.add(24);
        FREE_BGM_LIST.add(25);
        FREE_BGM_LIST.add(26);
        FREE_BGM_LIST.add(27);
        FREE_BGM_LIST.add(28);

        FREE_SE_LIST.add(2);
        FREE_SE_LIST.add(4);
        FREE_SE_LIST.add(7);
        FREE_SE_LIST.add(10);
        FREE_SE_LIST.add(15);
        FREE_SE_LIST.add(17);
        FREE_SE_LIST.add(18);
        FREE_SE_LIST.add(19);
        FREE_SE_LIST.add(20);
        FREE_SE_LIST.add(21);
        FREE_SE_LIST.add(22);
        FREE_SE_LIST.add(23);
        FREE_SE_LIST.add(24);
        FREE_SE_LIST.add(25);
        FREE_SE_LIST.add(25);
        FREE_SE_LIST.add(27);
        FREE_SE_LIST.add(28);
        FREE_SE_LIST.add(29);
        FREE_SE_LIST.add(30);
        FREE_SE_LIST.add(31);
        FREE_SE_LIST.add(32);
    }
    public static AppConfig getInstance(){
        if(instance == null){
            instance = new AppConfig();
        }

        return instance;
    }


}
