/*
 * Carries app settings: a server list, a list of rare numbers, and flags for showing ads and IV.
 * isShowAds and isShowIV turn the integer flags into booleans and treat null or any value other
 * than 1 as off.
 */
package com.seltetix.surewin_live_map_for_pokemon_go.module;

import java.util.ArrayList;

public class SurewinConfig {

    public static final Integer SHOW_ADS_FLAG_SHOW = 1;
    public static final Integer SHOW_IV_FLAG_SHOW = 1;
    private Integer showads;
    private ArrayList<String> server;
    private ArrayList<Integer> rarelist;
    private Integer showiv;

    public Integer getShowads() {
        return showads;
    }

    public void setShowads(Integer showads) {
        this.showads = showads;
    }

    public boolean isShowAds() {
        // Calling equals on the constant keeps a null flag from throwing.
        return SHOW_ADS_FLAG_SHOW.equals(getShowads());
    }

    public ArrayList<String> getServer() {
        return server;
    }

    public void setServer(ArrayList<String> server) {
        this.server = server;
    }

    public ArrayList<Integer> getRarelist() {
        return rarelist;
    }

    public void setRarelist(ArrayList<Integer> rarelist) {
        this.rarelist = rarelist;
    }

    public Integer getShowiv() {
        return showiv;
    }

    public void setShowiv(Integer showiv) {
        this.showiv = showiv;
    }

    public boolean isShowIV() {
        return SHOW_IV_FLAG_SHOW.equals(getShowiv());
    }
}
