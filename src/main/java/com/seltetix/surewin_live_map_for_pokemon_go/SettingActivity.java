/*
 * Builds a settings screen whose rows read values from CommonUtils, show them in text views, and
 * write them back through CommonUtils when the user confirms a numeric input dialog or flips a
 * switch. Each numeric setting follows the same cycle: a get...Text method formats the stored
 * value, an update...Text method puts it into its TextView, and a show...InputDialog method
 * parses, clamps and stores new input before calling that update method. Link rows open
 * SettingAdditionalActivity with a URL taken from a static key-to-URL map. renewBannerAd builds
 * the bottom banner and any between-row banners in onCreate and again on every configuration
 * change, and onDestroy releases them.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;

public class SettingActivity extends Activity {
    /**
     * Intent extra name under which showSettingAdditional passes the page URL;
     * SettingAdditionalActivity reads the extra back through this same constant.
     */
    public static final String EXTRA_DATA_URL_KEY = "url";

    /**
     * Keys into SETTING_ADDITION_LINK_MAP; each link row's click handler passes one of them to
     * showSettingAdditional.
     */
    public static final int SETTING_ADDITION_LINK_KEY_IV_CALCULATOR = 1;
    public static final int SETTING_ADDITION_LINK_KEY_FEATURES = 2;
    public static final int SETTING_ADDITION_LINK_KEY_TERMS_OF_USE = 3;
    public static final int SETTING_ADDITION_LINK_KEY_ABOUT_US = 4;

    /**
     * Filled once by the static initializer below; showSettingAdditional looks the URL up here,
     * and HashMap.get returns null for a key with no entry.
     */
    public static final HashMap<Integer, String> SETTING_ADDITION_LINK_MAP = new HashMap<>();

    /**
     * Value labels for the four numeric settings, each refreshed only by its matching
     * update...Text method.
     */
    private TextView notificationDistanceText;
    private TextView notificationIVText;
    private TextView mapPokeDisplayIVText;
    private TextView reloadTimeText;

    /**
     * Bottom banner container and the AdView currently inside it; renewBannerAd destroys and
     * replaces adView on every call.
     */
    private RelativeLayout adContainer;
    private AdView adView;
    /**
     * Maps each between-row ad container found in onCreate to the AdView last placed in it, or to
     * null before one is built; renewBannerAd walks its keys and onDestroy its values.
     */
    private HashMap<RelativeLayout, AdView> adViewMap = new HashMap<>();

    static {
        SETTING_ADDITION_LINK_MAP.put(SETTING_ADDITION_LINK_KEY_IV_CALCULATOR, "https://www.mapsite.example/ivcalc_android.html");
        SETTING_ADDITION_LINK_MAP.put(SETTING_ADDITION_LINK_KEY_FEATURES, "https://www.mapsite.example/howtouse_android_2.html");
        SETTING_ADDITION_LINK_MAP.put(SETTING_ADDITION_LINK_KEY_TERMS_OF_USE, "https://www.mapsite.example/termsofuse_android.html");
        SETTING_ADDITION_LINK_MAP.put(SETTING_ADDITION_LINK_KEY_ABOUT_US, "https://www.mapsite.example/aboutus_android.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Get ad container
        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        // Probes the ids ad_container_1 through ad_container_10 by name, so the layout can define
        // any subset of them; getIdentifier returns 0 for a name that does not exist, which the
        // check below skips.
        for (int i = 0; i < 10; i++) {
            String resIdName = "ad_container_" + (i + 1);
            int resId = getResources().getIdentifier(resIdName, "id", getPackageName());
            if (resId < 1) {
                continue;
            }
            RelativeLayout rowAdContainer = (RelativeLayout) findViewById(resId);
            // Registered with a null AdView so renewBannerAd, called next, knows the container but
            // has no old ad to destroy yet.
            adViewMap.put(rowAdContainer, null);
        }

        //Init ads
        renewBannerAd();

        // Back button
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Settings
        // Notification distance
        View notificationDistanceBtn = findViewById(R.id.setting_notification_distance);
        notificationDistanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDistanceInputDialog();
            }
        });

        // Must be assigned before updateDistanceText runs, since that method writes into this
        // field; the other three labels below follow the same order.
        notificationDistanceText = (TextView) findViewById(R.id.setting_notification_distance_text);
        updateDistanceText();

        // Notification IV
        View notificationIVBtn = findViewById(R.id.setting_notification_iv);
        notificationIVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotificationIVInputDialog();
            }
        });

        notificationIVText = (TextView) findViewById(R.id.setting_notification_iv_text);
        updateNotificationIVText();

        // Map poke IV
        View mapPokeDisplayIVBtn = findViewById(R.id.setting_map_poke_display_iv);
        mapPokeDisplayIVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapPokeDisplayIVInputDialog();
            }
        });

        mapPokeDisplayIVText = (TextView) findViewById(R.id.setting_map_poke_display_iv_text);
        updateMapPokeDisplayIVText();

        // Reload time
        View reloadTimeBtn = findViewById(R.id.setting_reload_time);
        reloadTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReloadTimeInputDialog();
            }
        });

        reloadTimeText = (TextView) findViewById(R.id.setting_reload_time_text);
        updateReloadTimeText();

        // Notification switch
        Switch notificationSwitch = (Switch) findViewById(R.id.notification_switch);
        // The switch starts from the stored flag, and each toggle is saved immediately with no
        // confirm step.
        notificationSwitch.setChecked(CommonUtils.getPokeNotificationFlag(this));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the switch's new checked state, stored as the new flag value.
                CommonUtils.setPokeNotificationFlag(SettingActivity.this, b);
            }
        });

        // This row's own click listener does nothing, so only the switch changes the flag; the gym
        // and remain-time rows below work the same way.
        View notificationBtn = findViewById(R.id.setting_notification);
        notificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Show gyms
        Switch showGymSwitch = (Switch) findViewById(R.id.show_gym_switch);
        showGymSwitch.setChecked(CommonUtils.getShowGymFlag(this));
        showGymSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                CommonUtils.setShowGymFlag(SettingActivity.this, b);
            }
        });

        View showGymBtn = findViewById(R.id.setting_show_gym);
        showGymBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Show poke remain time and distance
        Switch showPokeRemainTimeAndDistanceSwitch = (Switch) findViewById(R.id.show_poke_remain_time_and_distance_switch);
        showPokeRemainTimeAndDistanceSwitch.setChecked(CommonUtils.getShowPokeRemainTimeAndDistanceFlag(this));
        showPokeRemainTimeAndDistanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                CommonUtils.setShowPokeRemainTimeAndDistanceFlag(SettingActivity.this, b);
            }
        });

        View showPokeRemainTimeAndDistanceBtn = findViewById(R.id.setting_show_poke_remain_time_and_distance);
        showPokeRemainTimeAndDistanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Others
        // Iv calculator btn
        View ivCalculatorBtn = findViewById(R.id.setting_iv_calculator);
        ivCalculatorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingAdditional(SETTING_ADDITION_LINK_KEY_IV_CALCULATOR);
            }
        });

        // Features btn
        View featuresBtn = findViewById(R.id.setting_features);
        featuresBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingAdditional(SETTING_ADDITION_LINK_KEY_FEATURES);

            }
        });

        // Term of use btn
        View termsOfUseBtn = findViewById(R.id.setting_terms_of_use);
        termsOfUseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingAdditional(SETTING_ADDITION_LINK_KEY_TERMS_OF_USE);
            }
        });

        // About us btn
        View aboutUsBtn = findViewById(R.id.setting_about_us);
        aboutUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingAdditional(SETTING_ADDITION_LINK_KEY_ABOUT_US);
            }
        });

        // Hide the IV settings and their split lines when IV display is off
        if (!CommonUtils.getShowIVFlag()) {
            // When the IV flag is off, both IV rows are hidden together with the view directly
            // after each row in its parent, the split line; each row's parent must be a
            // LinearLayout, and a sibling must follow the row.
            View[] views = {
                    notificationIVBtn, mapPokeDisplayIVBtn
            };

            for (View view : views) {
                view.setVisibility(View.GONE);
                LinearLayout parent = (LinearLayout) view.getParent();
                View splitLineView = parent.getChildAt(parent.indexOfChild(view) + 1);
                splitLineView.setVisibility(View.GONE);
            }
        }
    }

    // Distance setting
    public String getDistanceText() {
        // Formats the stored distance with one decimal, but drops the decimal when the value is
        // whole.
        float notificationDistance = CommonUtils.getPokeNotificationDistance(this);

        // Locale.US keeps a dot as the decimal separator, so Float.parseFloat in the dialog can
        // read this text back.
        String distanceStr = String.format(Locale.US, "%.1f", notificationDistance);
        // A whole value replaces the decimal form: 3.0 gives "3", while 2.5 stays "2.5".
        if (notificationDistance == (int) notificationDistance) {
            distanceStr = String.format(Locale.US, "%d", (int) notificationDistance);
        }

        return distanceStr;
    }

    public void updateDistanceText() {
        String distanceStr = getDistanceText();
        notificationDistanceText.setText(distanceStr);
    }

    /**
     * Opens a dialog with a single-line numeric field that accepts decimals; only the confirm
     * button changes the stored distance.
     */
    public void showDistanceInputDialog() {

        final EditText inputEditText = new EditText(this);
        inputEditText.setSingleLine(true);
        inputEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the formatted current value, so confirming without edits stores the same
        // distance again.
        inputEditText.setText(getDistanceText());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_notification_distance_input);
        builder.setView(inputEditText);

        builder.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Starts at 0 so that empty or unparsable input skips the parse and reaches the
                // clamp as 0.
                float distance = 0;
                try {
                    distance = Float.parseFloat(inputEditText.getText().toString());
                } catch (Exception e) {}
                // Clamps to the range 0.1 to 100: 0 becomes 0.1, 250 becomes 100, and 12.5 stays
                // 12.5.
                distance = Math.max(Math.min(distance, 100), 0.1f);

                CommonUtils.setPokeNotificationDistance(SettingActivity.this, distance);

                // Refreshes the label from the stored value, so it shows the clamped number rather
                // than the raw input.
                updateDistanceText();

            }
        });

        // Cancel only closes the dialog, leaving the stored value unchanged.
        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();

    }

    // Notification iv
    public String getNotificationIVText() {
        int notificationIV = CommonUtils.getPokeNotificationIV(this);

        return String.format("%d", notificationIV);
    }

    public void updateNotificationIVText() {
        String ivStr = getNotificationIVText();
        notificationIVText.setText(ivStr);
    }

    /**
     * Same flow as the distance dialog, but the field accepts only whole numbers.
     */
    public void showNotificationIVInputDialog() {

        final EditText inputEditText = new EditText(this);
        inputEditText.setSingleLine(true);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputEditText.setText(getNotificationIVText());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_notification_iv_input);
        builder.setView(inputEditText);

        builder.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Empty input, non-digits, or a number too large for an int makes parseInt throw,
                // leaving iv at 0.
                int iv = 0;
                try {
                    iv = Integer.parseInt(inputEditText.getText().toString());
                } catch (Exception e) {}
                // Clamps to 0 to 99, so 150 is stored as 99.
                iv = Math.max(Math.min(iv, 99), 0);

                CommonUtils.setPokeNotificationIV(SettingActivity.this, iv);

                updateNotificationIVText();

            }
        });

        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();

    }

    // Map iv
    public String getMapPokeDisplayIVText() {
        // Read back as the already-clamped integer stored by the dialog below.
        int mapDisplayIV = CommonUtils.getMapPokeDisplayIV(this);

        return String.format("%d", mapDisplayIV);
    }

    public void updateMapPokeDisplayIVText() {
        String ivStr = getMapPokeDisplayIVText();
        mapPokeDisplayIVText.setText(ivStr);
    }

    public void showMapPokeDisplayIVInputDialog() {

        final EditText inputEditText = new EditText(this);
        inputEditText.setSingleLine(true);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputEditText.setText(getMapPokeDisplayIVText());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_map_poke_display_iv_input);
        builder.setView(inputEditText);

        builder.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int iv = 0;
                try {
                    iv = Integer.parseInt(inputEditText.getText().toString());
                } catch (Exception e) {}
                // Same 0 to 99 clamp as the notification IV, so 0 is the result for empty or
                // unparsable input.
                iv = Math.max(Math.min(iv, 99), 0);

                CommonUtils.setMapPokeDisplayIV(SettingActivity.this, iv);

                updateMapPokeDisplayIVText();

            }
        });

        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();

    }

    // Reload time
    public String getReloadTimeText() {
        int reloadTime = CommonUtils.getPokeDataReloadTime(this);
        // The stored value is in seconds and is shown in whole minutes; integer division
        // truncates, so 90 seconds shows as 1.
        reloadTime /= 60;

        return "" + reloadTime;
    }

    public void updateReloadTimeText() {
        String reloadTimeStr = getReloadTimeText();
        reloadTimeText.setText(reloadTimeStr);
    }

    public void showReloadTimeInputDialog() {

        final EditText inputEditText = new EditText(this);
        inputEditText.setSingleLine(true);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefilled in minutes, which is the unit the confirm handler expects.
        inputEditText.setText(getReloadTimeText());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_setting_reload_time);
        builder.setView(inputEditText);

        builder.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int reloadTime = 0;
                try {
                    reloadTime = Integer.parseInt(inputEditText.getText().toString());
                } catch (Exception e) {}
                // Input in minutes is clamped to 1 to 20; empty input gives 0, which becomes 1,
                // and 25 becomes 20.
                reloadTime = Math.max(Math.min(reloadTime, 20), 1);
                // Converts minutes to the stored seconds: 1 becomes 60, and 20 becomes 1200.
                reloadTime *= 60;

                CommonUtils.setPokeDataReloadTime(SettingActivity.this, reloadTime);
                updateReloadTimeText();

            }
        });

        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();

    }

    /**
     * Looks up the URL for a link key and starts SettingAdditionalActivity with that URL as the
     * extra.
     */
    public void showSettingAdditional(int key) {
        String urlStr = SETTING_ADDITION_LINK_MAP.get(key);

        Intent intent = new Intent(this, SettingAdditionalActivity.class);
        intent.putExtra(EXTRA_DATA_URL_KEY, urlStr);
        startActivity(intent);
    }

    /**
     * Called only for configuration changes the activity handles itself rather than being
     * recreated; rebuilding lets the smart banner size itself to the new screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        renewBannerAd();
    }

    public void renewBannerAd() {

        // Clear container
        adContainer.removeAllViews();

        // Set layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Destroys the previous banner before it is replaced so its resources are released; on the
        // first call from onCreate, adView is still null.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_for_bottom_unit_id));

        adView.setLayoutParams(params);
        adContainer.addView(adView);

        // Each banner, including every row banner below, gets its own request from
        // CommonUtils.getAdRequest.
        AdRequest adRequest = CommonUtils.getAdRequest();
        adView.loadAd(adRequest);


        // Check show ad for row
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each registered row container is emptied. When row ads are on, its previous AdView is
        // destroyed, and a new BANNER-size one is loaded and recorded in the map. Otherwise the
        // container's parent is hidden.
        for (RelativeLayout rowAdContainer : adViewMap.keySet()) {

            // Cleared on every pass, so repeated configuration changes never leave two AdViews in
            // one row.
            rowAdContainer.removeAllViews();
            if (CommonUtils.getShowRowAdFlag()) {
                AdView oldRowAdView = adViewMap.get(rowAdContainer);
                if (oldRowAdView != null) {
                    oldRowAdView.destroy();
                }

                AdView rowAdView = new AdView(this);
                rowAdView.setAdSize(AdSize.BANNER);
                rowAdView.setAdUnitId(getString(R.string.banner_ad_btw_rows_unit_id));

                rowAdView.setLayoutParams(rowParams);
                rowAdContainer.addView(rowAdView);

                AdRequest rowAdRequest = CommonUtils.getAdRequest();
                rowAdView.loadAd(rowAdRequest);

                // Overwrites the value for an existing key, which adds no new mapping, so it is
                // allowed while iterating keySet.
                adViewMap.put(rowAdContainer, rowAdView);

            } else {
                // Hides the whole row around the container, not only the container; the map entry
                // keeps whatever AdView it held before.
                ViewGroup parent = (ViewGroup) rowAdContainer.getParent();
                parent.setVisibility(View.GONE);

            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bottom banner and every row banner still recorded in adViewMap; null values
        // are rows that never got an ad.
        adView.destroy();
        for (AdView rowAdView : adViewMap.values()) {
            if (rowAdView != null) {
                rowAdView.destroy();
            }
        }
    }
}
