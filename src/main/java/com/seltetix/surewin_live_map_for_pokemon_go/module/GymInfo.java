/*
 * Holds one gym from the map data: its id, name, team, coordinates, an optional raid and the
 * defending pokemon, with nested Raid and Pokemon types for the last two. All three are plain
 * Serializable beans, so a whole gym can travel as one object, such as the gym_info extra the
 * tests find on notification intents. getPosition and Raid.getEndDate work out their values on
 * first call and cache them in fields that the setters never clear.
 */
package com.seltetix.surewin_live_map_for_pokemon_go.module;

import com.google.android.gms.maps.model.LatLng;
import com.seltetix.surewin_live_map_for_pokemon_go.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class GymInfo implements Serializable {
    private String gym_id;
    private String name;
    private Integer team_id;
    private Double latitude;
    private Double longitude;
    /**
     * Null when the gym has no raid; the tests build an egg as a raid whose pokemon_id is null.
     */
    private Raid raid;
    private ArrayList<Pokemon> pokemon;

    public String getGym_id() {
        return gym_id;
    }

    public void setGym_id(String gym_id) {
        this.gym_id = gym_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTeam_id() {
        return team_id;
    }

    public void setTeam_id(Integer team_id) {
        this.team_id = team_id;
    }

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

    public Raid getRaid() {
        return raid;
    }

    public void setRaid(Raid raid) {
        this.raid = raid;
    }

    public ArrayList<Pokemon> getPokemon() {
        return pokemon;
    }

    public void setPokemon(ArrayList<Pokemon> pokemon) {
        this.pokemon = pokemon;
    }

    /**
     * Transient, so serialization skips it and a deserialized copy starts with null here, which
     * getPosition then rebuilds.
     */
    private transient LatLng latLng;
    /**
     * Builds the LatLng on the first call and returns that same object afterwards. Both
     * coordinates must be set by then, since unboxing a null Double throws NullPointerException.
     * Coordinates set after the first call do not change the position already built.
     */
    public LatLng getPosition() {
        if (latLng == null) {
            latLng = new LatLng(getLatitude().doubleValue(), getLongitude().doubleValue());
        }

        return latLng;
    }

    public static class Raid implements Serializable {
        private Integer level;
        private Integer pokemon_id;
        private Integer cp;
        /**
         * Kept as strings; only str_end is turned into a Date, by getEndDate.
         */
        private String str_start;
        private String str_end;

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }

        public Integer getPokemon_id() {
            return pokemon_id;
        }

        public void setPokemon_id(Integer pokemon_id) {
            this.pokemon_id = pokemon_id;
        }

        public Integer getCp() {
            return cp;
        }

        public void setCp(Integer cp) {
            this.cp = cp;
        }

        public String getStr_start() {
            return str_start;
        }

        public void setStr_start(String str_start) {
            this.str_start = str_start;
        }

        public String getStr_end() {
            return str_end;
        }

        public void setStr_end(String str_end) {
            this.str_end = str_end;
        }

        /**
         * Not transient, unlike latLng, so a parsed end date is serialized along with the raid.
         */
        private Date endDateObj;

        /**
         * Parses str_end with the shared expire-date format from CommonUtils on first use. Any
         * exception, including one from a null or malformed str_end, is printed and leaves the
         * result null. Because the cache is still null, the parse is tried again on every later
         * call.
         */
        public Date getEndDate() {
            if (endDateObj == null) {
                try {
                    endDateObj = CommonUtils.getPokeExpireDateFormat().parse(str_end);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return endDateObj;
        }
    }

    /**
     * One gym defender: species number, CP and trainer level, all boxed, so unset values stay
     * null.
     */
    public static class Pokemon implements Serializable {
        private Integer pokemon_id;
        private Integer pokemon_cp;
        private Integer trainer_level;

        public Integer getPokemon_id() {
            return pokemon_id;
        }

        public void setPokemon_id(Integer pokemon_id) {
            this.pokemon_id = pokemon_id;
        }

        public Integer getPokemon_cp() {
            return pokemon_cp;
        }

        public void setPokemon_cp(Integer pokemon_cp) {
            this.pokemon_cp = pokemon_cp;
        }

        public Integer getTrainer_level() {
            return trainer_level;
        }

        public void setTrainer_level(Integer trainer_level) {
            this.trainer_level = trainer_level;
        }
    }
}
