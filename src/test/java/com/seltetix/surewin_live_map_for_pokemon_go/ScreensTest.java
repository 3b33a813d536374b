/*
 * Drives the screens opened from MainActivity: the filter, notification settings, statistics and
 * its detail page, and settings with its dialogs and link pages, plus the banner and list ads on
 * each screen. open clicks a button, takes the intent the source activity started, checks its
 * target class and starts that activity with that intent, so each screen gets the intent the app
 * built. List rows are built straight from the adapter and dialogs are answered through the latest
 * AlertDialog, so checks read the stored state after each action.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    <T extends Activity> T open(Activity from, View button, Class<T> cls) {
        assertTrue(button.performClick());
        idle(20);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        return open(from, from.findViewById(id), cls);
    }

    static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.poke_list);
        // Asks the adapter for a fresh row view, so rows beyond the visible screen work and each
        // call reflects the adapter's current state; after a tick is clicked, re-reading it shows
        // the stored choice rather than the clicked view.
        return list.getAdapter().getView(position, null, list);
    }

    static View tick(Activity screen, int position) {
        return row(screen, position).findViewById(R.id.tick_selection);
    }

    static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    /** Confirms the latest dialog, with its prefilled text when input is null. */
    static void enter(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (input != null) {
            ((EditText) shadowOf(dialog).getView()).setText(input);
        }
        // Confirms with the positive button, then idles so that the dialog's result reaches the
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    static void assertTicks(Activity screen, boolean activated) {
        // Checks only the first 20 rows.
        for (int i = 0; i < 20; i++) {
            assertEquals(activated, tick(screen, i).isActivated());
        }
    }

    @Test
    public void filterScreenChoosesWhatTheMapShows() throws Exception {
        startServer(1, Arrays.asList(), poke(16, LAT, LNG, 20, 1, 1, 1), poke(19, LAT + 0.001, LNG, 20, 1, 1, 1));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);
        // The "poke" object of the poke_data.json asset holds one name per number and sets the
        // list's expected length.
        JSONObject names = JSON.parseObject(new String(context.getAssets().open("poke_data.json").readAllBytes(),
                "UTF-8")).getJSONObject("poke");

        FilterActivity filter = open(main, R.id.poke_filter_btn, FilterActivity.class);
        assertEquals(names.size(), ((ListView) filter.findViewById(R.id.poke_list)).getAdapter().getCount());
        // Row 18 holds number 19, so each row's position is one below its poke number.
        assertEquals(names.getString("19"), rowText(filter, 18, R.id.pokeNameTxt));
        click(filter, R.id.filterBtnNone);
        assertTicks(filter, false);
        click(filter, R.id.filterBtnAll);
        assertTicks(filter, true);
        click(filter, R.id.backBtn);
        // Leaving after All stores every number exactly once: the size of the stored set equals
        // the name count.
        assertEquals(names.size(), new HashSet<>(CommonUtils.getPokeFilterList(context)).size());

        filter = open(main, R.id.poke_filter_btn, FilterActivity.class);
        click(filter, R.id.filterBtnNone);
        assertTicks(filter, false);
        tick(filter, 18).performClick();
        tick(filter, 15).performClick();
        // Number 16 is ticked twice and ends up off, so only 19 is stored.
        tick(filter, 15).performClick();
        assertTrue(tick(filter, 18).isActivated());
        assertFalse(tick(filter, 15).isActivated());
        click(filter, R.id.backBtn);
        assertEquals(Arrays.asList(19), CommonUtils.getPokeFilterList(context));

        // Delivers the filter's result to MainActivity as cancelled; the main screen still loads
        // again, and only the one number-19 poke passes the filter.
        shadowOf(main).receiveResult(filter.getIntent(), Activity.RESULT_CANCELED, null);
        waitForLoad(main);
        List<Marker> shown = markers(main, PokeData.class);
        assertEquals(1, shown.size());
        assertEquals(19, (int) ((PokeData) shown.get(0).getTag()).getNumber());
    }

    @Test
    public void notificationSettingsTickNumbersAndClampDistance() throws Exception {
        startServer(1, Arrays.asList());
        MainActivity main = startMain();
        NotificationSettingActivity screen = open(main, R.id.poke_notification_btn, NotificationSettingActivity.class);
        tick(screen, 15).performClick();
        tick(screen, 18).performClick();
        // Number 1 is ticked twice and ends up off, leaving 16 and 19 for the stored list checked
        // at the end.
        tick(screen, 0).performClick();
        tick(screen, 0).performClick();
        assertFalse(tick(screen, 0).isActivated());

        click(screen, R.id.notification_distance_container);
        enter("250");
        // 250 is clamped to the maximum of 100, and an empty entry falls to the minimum of 0.1.
        assertEquals("100", text(screen, R.id.notification_distance_txt));
        click(screen, R.id.notification_distance_container);
        enter("");
        assertEquals("0.1", text(screen, R.id.notification_distance_txt));
        assertEquals(0.1f, CommonUtils.getPokeNotificationDistance(context), 1e-6);
        // Under a German default locale, confirming the prefilled text unchanged must still store
        // 2.5, so the prefilled number has to parse back correctly in that locale.
        Locale.setDefault(Locale.GERMANY);
        click(screen, R.id.notification_distance_container);
        enter("2.5");
        click(screen, R.id.notification_distance_container);
        enter(null);
        assertEquals(2.5f, CommonUtils.getPokeNotificationDistance(context), 1e-6);

        click(screen, R.id.backBtn);
        assertEquals(Arrays.asList(16, 19), CommonUtils.getPokeNotificationList(context));
    }

    @Test
    public void statisticsShowLoadedCountsAndOpenDetailPage() throws Exception {
        startServer(1, Arrays.asList(), poke(16, LAT, LNG, 20, 1, 1, 1), poke(16, LAT, LNG + 0.01, 20, 1, 1, 1),
                poke(19, LAT + 0.01, LNG, 20, 1, 1, 1));
        MainActivity main = startMain();
        PokeStatisticActivity statistic = open(main, R.id.poke_statistic_btn, PokeStatisticActivity.class);
        // Counts come from the loaded pokes: two of number 16 at row 15, one of 19 at row 18 and
        // none of 1.
        assertEquals("(2)", rowText(statistic, 15, R.id.pokeCountTxt));
        assertEquals("(1)", rowText(statistic, 18, R.id.pokeCountTxt));
        assertEquals("(0)", rowText(statistic, 0, R.id.pokeCountTxt));
        // When started without the counts from the main screen, rows show empty count text.
        PokeStatisticActivity withoutCounts = start(PokeStatisticActivity.class,
                new Intent(context, PokeStatisticActivity.class));
        assertEquals("", rowText(withoutCounts, 15, R.id.pokeCountTxt));

        PokeStatisticDetailActivity detail = open(statistic,
                row(statistic, 15).findViewById(R.id.poke_statistic_btn), PokeStatisticDetailActivity.class);
        // The detail page receives the row's number as poke_no and loads that number's stats page.
        assertEquals(16, detail.getIntent().getIntExtra("poke_no", -1));
        String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("stats.jsp?id=16"));
    }

    @Test
    public void settingsDialogsClampSwitchesStoreAndLinksOpen() throws Exception {
        startServer(1, Arrays.asList());
        MainActivity main = startMain();
        SettingActivity setting = open(main, R.id.setting_btn, SettingActivity.class);
        int[][] rows = {{R.id.setting_notification_distance, R.id.setting_notification_distance_text},
                {R.id.setting_notification_iv, R.id.setting_notification_iv_text},
                {R.id.setting_map_poke_display_iv, R.id.setting_map_poke_display_iv_text},
                {R.id.setting_reload_time, R.id.setting_reload_time_text}};
        // Each row's first entry is too large and is clamped to the maximum, while an empty entry
        // falls to the minimum: distance gives 100 and 0.1, both IV rows give 99 and 0, and reload
        // gives 20 and 1.
        String[][] inputOutputs = {{"250", "100", "0.1"}, {"150", "99", "0"}, {"150", "99", "0"}, {"30", "20", "1"}};
        for (int i = 0; i < rows.length; i++) {
            click(setting, rows[i][0]);
            enter(inputOutputs[i][0]);
            assertEquals(inputOutputs[i][1], text(setting, rows[i][1]));
            click(setting, rows[i][0]);
            enter("");
            assertEquals(inputOutputs[i][2], text(setting, rows[i][1]));
        }
        assertEquals(0.1f, CommonUtils.getPokeNotificationDistance(context), 1e-6);
        // The reload row shows 1 but stores 60.
        assertEquals(60, CommonUtils.getPokeDataReloadTime(context));
        Locale.setDefault(Locale.GERMANY);
        click(setting, R.id.setting_notification_distance);
        enter("2.5");
        click(setting, R.id.setting_notification_distance);
        enter(null);
        assertEquals(2.5f, CommonUtils.getPokeNotificationDistance(context), 1e-6);

        // Each switch starts on, so one click turns its stored flag off.
        for (int id : new int[]{R.id.notification_switch, R.id.show_gym_switch,
                R.id.show_poke_remain_time_and_distance_switch}) {
            setting.findViewById(id).performClick();
        }
        assertFalse(CommonUtils.getPokeNotificationFlag(context));
        assertFalse(CommonUtils.getShowGymFlag(context));
        assertFalse(CommonUtils.getShowPokeRemainTimeAndDistanceFlag(context));

        Set<String> urls = new HashSet<>();
        for (int id : new int[]{R.id.setting_iv_calculator, R.id.setting_features, R.id.setting_terms_of_use,
                R.id.setting_about_us}) {
            SettingAdditionalActivity page = open(setting, id, SettingAdditionalActivity.class);
            urls.add(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        // Between them, the four link pages load the same set of URLs as
        // SETTING_ADDITION_LINK_MAP's values.
        assertEquals(new HashSet<>(SettingActivity.SETTING_ADDITION_LINK_MAP.values()), urls);
    }

    @Test
    public void ivControlsHideWhenConfigTurnsIvOff() throws Exception {
        // With 0 in place of 1, the served config turns IV off: the high-IV button, both IV
        // settings rows and the view right after each one are hidden, while the reload row stays
        // visible.
        startServer(0, Arrays.asList());
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.high_iv_only_btn).getVisibility());
        SettingActivity setting = open(main, R.id.setting_btn, SettingActivity.class);
        for (int id : new int[]{R.id.setting_notification_iv, R.id.setting_map_poke_display_iv}) {
            View ivRow = setting.findViewById(id);
            LinearLayout parent = (LinearLayout) ivRow.getParent();
            assertEquals(View.GONE, ivRow.getVisibility());
            assertEquals(View.GONE, parent.getChildAt(parent.indexOfChild(ivRow) + 1).getVisibility());
        }
        assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_reload_time).getVisibility());
    }

    @Test
    public void everyScreenHasBannerRebuiltOnConfigChangeAndRowAds() throws Exception {
        startServer(1, Arrays.asList());
        MainActivity main = startMain();
        PokeStatisticActivity statistic = open(main, R.id.poke_statistic_btn, PokeStatisticActivity.class);
        SettingActivity setting = open(main, R.id.setting_btn, SettingActivity.class);
        List<Activity> screens = new ArrayList<>(Arrays.asList(main, statistic, setting,
                open(main, R.id.poke_filter_btn, FilterActivity.class),
                open(main, R.id.poke_notification_btn, NotificationSettingActivity.class),
                open(statistic, row(statistic, 0).findViewById(R.id.poke_statistic_btn), PokeStatisticDetailActivity.class),
                open(setting, R.id.setting_about_us, SettingAdditionalActivity.class)));
        for (Activity screen : screens) {
            // The filter screen keeps its banner in relativeFilterAds; every other screen uses
            // ad_container.
            ViewGroup box = screen.findViewById(screen instanceof FilterActivity ? R.id.relativeFilterAds : R.id.ad_container);
            View banner = box.getChildAt(0);
            assertTrue(banner instanceof AdView);
            // A configuration change must replace the banner with a new AdView, leaving exactly
            // one child.
            screen.onConfigurationChanged(screen.getResources().getConfiguration());
            assertEquals(1, box.getChildCount());
            assertTrue(box.getChildAt(0) instanceof AdView);
            assertNotSame(banner, box.getChildAt(0));
            if (screen.findViewById(R.id.poke_list) != null) {
                for (int i : new int[]{0, 7, 8, 16}) {
                    ViewGroup rowAd = row(screen, i).findViewById(R.id.ad_container);
                    // Of rows 0, 7, 8 and 16, only 8 and 16 hold an AdView in their own
                    // ad_container.
                    assertEquals(i == 8 || i == 16, rowAd.getChildCount() == 1 && rowAd.getChildAt(0) instanceof AdView);
                }
            }
        }
        // The main screen's high-IV container and the settings screen's ad_container_1 carry
        // banners too.
        assertTrue(((ViewGroup) main.findViewById(R.id.ad_container_high_iv)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) setting.findViewById(R.id.ad_container_1)).getChildAt(0) instanceof AdView);
    }
}
