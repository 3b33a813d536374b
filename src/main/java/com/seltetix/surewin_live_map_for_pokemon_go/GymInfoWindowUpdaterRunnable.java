/*
 * Shows a custom info window for one gym marker and keeps it placed above that marker on screen.
 * startUpdate binds a marker and its GymInfo, fills the window's views through setContent, and
 * posts itself to the shared handler. run() then reposts itself every 100 ms and moves the window
 * when the marker's screen point changes. stopUpdate clears the binding, hides the window and
 * removes pending posts, and startUpdate calls it first, so one update loop runs per instance. The
 * window's layout params are cast to AbsoluteLayout params, and their x and y are set directly.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;

import java.util.ArrayList;

public class GymInfoWindowUpdaterRunnable implements Runnable {

    public static final int GYM_INFO_WINDOW_POSITION_UPDATE_TIME_IN_MILLISECOND = 100;
    private MainActivity activity;

    private Marker belongToMarker;
    private GymInfo belongToGymInfo;

    private View gymInfoWindow;

    private TextView gymName;
    private ImageView gymTeamIcon;
    private ImageView pokeIcon;
    private TextView pokeCp;
    private TextView pokeLevel;
    private TextView gymStartTime;
    private TextView gymEndTime;
    private TextView gymLocation;

    private ArrayList<View> rowList;
    private ArrayList<View> pokemonBlockList;

    private AbsoluteLayout.LayoutParams params;
    /**
     * Set by startUpdate so the first run() that finds the window sized makes it visible once;
     * later runs leave visibility alone.
     */
    private boolean showFlag = false;

    /**
     * Icon side in pixels (28 dp through CommonUtils.pxFromDp), also used as the marker height
     * when placing the window.
     */
    private int markerSize;
    /**
     * MIN_VALUE stands for no stored position yet.
     */
    private int prevX = Integer.MIN_VALUE;
    private int prevY = Integer.MIN_VALUE;

    public GymInfoWindowUpdaterRunnable(MainActivity activity, View infoWindow) {
        this.activity = activity;
        this.gymInfoWindow = infoWindow;
        markerSize = (int) CommonUtils.pxFromDp(activity, 28);

        // This same params object is edited and reapplied in every run() that moves the window.
        params = (AbsoluteLayout.LayoutParams) infoWindow.getLayoutParams();

        gymName = (TextView) infoWindow.findViewById(R.id.gym_name);
        gymTeamIcon = (ImageView) infoWindow.findViewById(R.id.gym_team_icon);
        pokeIcon = (ImageView) infoWindow.findViewById(R.id.poke_icon);
        pokeCp = (TextView) infoWindow.findViewById(R.id.poke_cp);
        pokeLevel = (TextView) infoWindow.findViewById(R.id.poke_level);
        gymStartTime = (TextView) infoWindow.findViewById(R.id.gym_start_time);
        gymEndTime = (TextView) infoWindow.findViewById(R.id.gym_end_time);
        gymLocation = (TextView) infoWindow.findViewById(R.id.gym_location);

        rowList = new ArrayList<>();
        rowList.add(infoWindow.findViewById(R.id.row_1));
        rowList.add(infoWindow.findViewById(R.id.row_2));
        rowList.add(infoWindow.findViewById(R.id.row_3));

        // Six blocks in row order, left then right: 0 and 1 are row 1, 2 and 3 row 2, 4 and 5 row
        // 3; setContent fills them by index from the gym's pokemon list.
        pokemonBlockList = new ArrayList<>();

        for (View row : rowList) {
            pokemonBlockList.add(row.findViewById(R.id.left_block));
            pokemonBlockList.add(row.findViewById(R.id.right_block));
        }

    }

    public void startUpdate(Marker marker, GymInfo gymInfo) {

        // Clears the stored position and any pending run, so switching markers starts a fresh
        // placement.
        stopUpdate();

        this.belongToMarker = marker;
        this.belongToGymInfo = gymInfo;

        showFlag = true;

        setContent();
        // The first run() happens on a later handler turn, after setContent has filled the views.
        CommonUtils.HANDLER.post(this);
    }

    public void stopUpdate() {

        prevX = Integer.MIN_VALUE;
        prevY = Integer.MIN_VALUE;

        this.belongToMarker = null;
        this.belongToGymInfo = null;
        // Stays GONE until run() finds the window measured and shows it.
        gymInfoWindow.setVisibility(View.GONE);
        CommonUtils.HANDLER.removeCallbacks(this);
    }

    public void setContent(){

        // Does nothing when no gym is bound, for example after stopUpdate.
        if(belongToGymInfo != null){

            gymName.setText(belongToGymInfo.getName());

            int gymTeamIconResId;
            // Team 1 is blue, 2 is red, and any other value is yellow.
            if (belongToGymInfo.getTeam_id() == 1) {
                gymTeamIconResId = R.drawable.blue_large;
            } else if (belongToGymInfo.getTeam_id() == 2) {
                gymTeamIconResId = R.drawable.red_large;
            } else {
                gymTeamIconResId = R.drawable.yellow_large;
            }

            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat
                    .getDrawable(activity, gymTeamIconResId);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, markerSize, markerSize, false);

            gymTeamIcon.setImageBitmap(bitmap);

            Integer pokeNo = belongToGymInfo.getRaid().getPokemon_id();

            // With a raid Pokémon number its icon is looked up by name; without one the activity's
            // egg icon is used.
            if (pokeNo != null) {

                String pokeIconName = CommonUtils.getPokeIconName(pokeNo);
                int pokeIconResId = activity.getResources().getIdentifier(pokeIconName,
                        "drawable", activity.getPackageName());

                // If no drawable matches, bitmap still holds the scaled team icon, and that is
                // what pokeIcon shows.
                if (pokeIconResId > 0) {
                    BitmapDrawable pokeBitmapDrawable = (BitmapDrawable) ContextCompat
                            .getDrawable(activity, pokeIconResId);

                    bitmap = pokeBitmapDrawable.getBitmap();

                    bitmap = Bitmap.createScaledBitmap(bitmap, markerSize, markerSize, false);
                }

            } else {
                bitmap = activity.getEggIcon(belongToGymInfo);
            }

            pokeIcon.setImageBitmap(bitmap);

            GymInfo.Raid raid = belongToGymInfo.getRaid();

            // A missing raid or CP shows "-", and the level below follows the same rule.
            if(raid != null && raid.getCp() != null){
                pokeCp.setText("" + raid.getCp());
            }else{
                pokeCp.setText("-");
            }

            if(raid != null && raid.getLevel() != null){
                pokeLevel.setText("" + raid.getLevel());
            }else{
                pokeLevel.setText("-");
            }

            String strStart = "-";
            if(raid != null && raid.getStr_start() != null){

                strStart = raid.getStr_start();
                if(strStart.contains("1970")){
                    strStart = "-";
                }else{
                    // Keeps the text after the last space before the first colon, for example "Tue
                    // 14:30" gives idx1 6, idx2 3 and "14:30"; with no colon both indexes are -1
                    // and the whole string is kept.
                    int idx1 = strStart.indexOf(":");
                    int idx2 = strStart.lastIndexOf(" ", idx1);

                    strStart = strStart.substring(idx2 + 1);
                }

            }
            gymStartTime.setText(strStart);

            String strEnd = "-";
            if(raid != null && raid.getStr_end() != null){
                strEnd = raid.getStr_end();
                if(strEnd.contains("1970")){
                    strEnd = "-";
                }else{
                    // Same trimming as the start time above.
                    int idx1 = strEnd.indexOf(":");
                    int idx2 = strEnd.lastIndexOf(" ", idx1);

                    strEnd = strEnd.substring(idx2 + 1);
                }

            }
            gymEndTime.setText(strEnd);

            ArrayList<GymInfo.Pokemon> pokemons = belongToGymInfo.getPokemon();

            // Blocks beyond the list size are hidden, for example four defenders fill blocks 0 to
            // 3 and hide 4 and 5; entries past the sixth are not shown.
            for(int i = 0; i < pokemonBlockList.size(); i++){

                View block = pokemonBlockList.get(i);

                if(i >= pokemons.size()){
                    block.setVisibility(View.GONE);
                }else{

                    block.setVisibility(View.VISIBLE);
                    GymInfo.Pokemon pokemon = pokemons.get(i);

                    ImageView pokeIcon = (ImageView) block.findViewById(R.id.poke_icon);
                    String pokeIconName = CommonUtils.getPokeIconName(pokemon.getPokemon_id());
                    int pokeIconResId = activity.getResources().getIdentifier(pokeIconName,
                            "drawable", activity.getPackageName());

                    // If no drawable matches, the block's icon keeps whatever it showed before.
                    if(pokeIconResId > 0){
                        BitmapDrawable pokeBitmapDrawable = (BitmapDrawable) ContextCompat
                                .getDrawable(activity, pokeIconResId);

                        bitmap = pokeBitmapDrawable.getBitmap();

                        bitmap = Bitmap.createScaledBitmap(bitmap, markerSize, markerSize, false);

                        pokeIcon.setImageBitmap(bitmap);

                    }

                    TextView pokeName = (TextView) block.findViewById(R.id.poke_name);
                    String pokeNameStr = CommonUtils.getPokeName(activity, pokemon.getPokemon_id());
                    pokeName.setText(pokeNameStr);

                    TextView pokeCp = (TextView) block.findViewById(R.id.poke_cp);
                    pokeCp.setText("" + pokemon.getPokemon_cp());

                    TextView pokeLevel = (TextView) block.findViewById(R.id.poke_level);
                    pokeLevel.setText("" + pokemon.getTrainer_level());

                }

            }

            // %f prints six decimals and uses the default locale, so the decimal separator follows
            // the device settings.
            String locationStr = String.format("%f,%f", belongToGymInfo.getLatitude(), belongToGymInfo.getLongitude());
            gymLocation.setText(locationStr);

        }

    }

    @Override
    public void run() {

        // Reposted first so the loop continues even when this call returns early; only stopUpdate
        // ends it.
        CommonUtils.HANDLER.postDelayed(this, GYM_INFO_WINDOW_POSITION_UPDATE_TIME_IN_MILLISECOND);

        int myInfoWindowWidth = gymInfoWindow.getWidth();
        int myInfoWindowHeight = gymInfoWindow.getHeight();
        // A width or height of 0 means the view is not laid out yet; INVISIBLE, unlike GONE, still
        // lets layout measure it.
        if (myInfoWindowWidth == 0 || myInfoWindowHeight == 0) {

            // keep the info window hidden until it has a size
            gymInfoWindow.setVisibility(View.INVISIBLE);
            return;
        } else if (showFlag) {
            gymInfoWindow.setVisibility(View.VISIBLE);
            showFlag = false;
        }

        if (belongToMarker != null && gymInfoWindow.getVisibility() == View.VISIBLE) {

            Point targetPosition = activity.getMapToScreenPosition(belongToMarker.getPosition());

            int x = targetPosition.x;
            int y = targetPosition.y;

            if (x == prevX && y == prevY) {
                // position not changed, so do nothing
                return;
            }

            // adjust position
            x = x - (myInfoWindowWidth / 2);
            // Centres the window on the marker point and puts its bottom half a marker above it,
            // for example point (500, 800), width 300, height 200 and markerSize 56 give (350,
            // 572).
            y = y - ((markerSize / 2) + myInfoWindowHeight);

            prevX = x;
            prevY = y;

            params.x = x;
            params.y = y;

            gymInfoWindow.setLayoutParams(params);
        }
    }

    /**
     * Null when no gym is bound.
     */
    public Marker getBelongToMarker() {
        return belongToMarker;
    }

    public GymInfo getBelongToGymInfo() {
        return belongToGymInfo;
    }
}
