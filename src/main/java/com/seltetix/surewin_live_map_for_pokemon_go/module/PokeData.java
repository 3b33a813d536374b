/*
 * Holds one map sighting read from JSON: its position, species number, an expiry string and
 * optional stat values. The expiry is parsed to a Date and the position to a LatLng on first
 * request, and both are cached. Equality compares the formatted number and coordinates, and getIV
 * turns the three stats into a percentage.
 */
package com.seltetix.surewin_live_map_for_pokemon_go.module;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.android.gms.maps.model.LatLng;
import com.seltetix.surewin_live_map_for_pokemon_go.CommonUtils;

import java.io.Serializable;
import java.util.Date;

public class PokeData implements Serializable {
    public static final Integer NOT_WILD = Integer.valueOf(0);
    public static final Integer IS_WILD = Integer.valueOf(1);
    private Double latitude;
    private Double longitude;
    private Integer number;
    /**
     * The JSON key is spelled exactly as shown, so input must use that spelling to fill
     * expireDate.
     */
    @JSONField(name = "exprieDate")
    private String expireDate;

    private Integer isWild;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    /**
     * Cache for the parsed expiry. It stays null while parsing fails, so each later call retries
     * the parse and returns null.
     */
    private Date expireDateObj;
    
    public Date getExpireDate() {
        if (expireDateObj == null) {
            try {
                expireDateObj = CommonUtils.getPokeExpireDateFormat().parse(expireDate);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return expireDateObj;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public Integer getIsWild() {
        return isWild;
    }

    public void setIsWild(Integer isWild) {
        this.isWild = isWild;
    }

    public boolean isWild() {
        return IS_WILD.equals(getIsWild());
    }

    public String getExpireDateStr() {
        return this.expireDate;
    }

    private Integer att;
    private Integer def;
    private Integer st;
    private Integer m1;
    private Integer m2;

    /**
     * These getters read a missing stat as 0, and getIV relies on that to detect that no stats
     * were sent.
     */
    public Integer getAtt() {
        return att == null ? 0 : att.intValue();
    }

    public void setAtt(Integer att) {
        this.att = att;
    }

    public Integer getDef() {
        return def == null ? 0 : def.intValue();
    }

    public void setDef(Integer def) {
        this.def = def;
    }

    public Integer getSt() {
        return st == null ? 0 : st.intValue();
    }

    public void setSt(Integer st) {
        this.st = st;
    }

    public Integer getM1() {
        return m1 == null ? 0 : m1.intValue();
    }

    public void setM1(Integer m1) {
        this.m1 = m1;
    }

    public Integer getM2() {
        return m2 == null ? 0 : m2.intValue();
    }

    public void setM2(Integer m2) {
        this.m2 = m2;
    }

    /**
     * transient keeps the cached LatLng out of Java serialization, and getPosition rebuilds it on
     * demand. Both coordinates must be non-null, because doubleValue is called on them.
     */
    private transient LatLng latLng;
    public LatLng getPosition() {
        if (latLng == null) {
            latLng = new LatLng(getLatitude().doubleValue(), getLongitude().doubleValue());
        }

        return latLng;
    }

    @Override
    public String toString() {
        // The key string is the number padded to three digits plus both coordinates with six
        // decimals; for example, 25 at 35.5, 139.7 gives 025::35.500000::139.700000.
        return String.format("%03d::%f::%f", this.getNumber(), this.getLatitude(), this.getLongitude());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isPokeData = (obj instanceof PokeData);
        // For arguments that are not PokeData, the result falls back to Object identity
        // comparison.
        boolean equals = super.equals(obj);
        if (isPokeData) {
            PokeData anotherPokeData = (PokeData) obj;
            equals = anotherPokeData.toString().equals(this.toString());
        }
        return equals;
    }

    public int getIV() {
        int iv = 0;
        int att = getAtt();
        int def = getDef();
        int st = getSt();
        if ((att > 0) || (def > 0) || (st > 0)) {
            // The stat sum is scaled against 45 with integer division; for example, 10+12+15 = 37
            // gives 3700/45 = 82. When all three stats are 0, the result stays 0.
            iv = (att + def + st) * 100 / 45;
        }
        return iv;
    }
}
