package com.baidu.duer.dcs.util;

public class StatisticsHelper {
    private static final StatisticsHelper INSTANCE = new StatisticsHelper();

    public static StatisticsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Screen click events are named "...Clicked", e.g. LinkClicked.
     */
    public boolean isClickEvent(String eventName) {
        return eventName != null && eventName.endsWith("Clicked");
    }
}
