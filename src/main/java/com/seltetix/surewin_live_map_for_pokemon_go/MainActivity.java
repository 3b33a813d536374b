package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeRegionCount;
import com.seltetix.view.MyImageButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        EasyPermissions.PermissionCallbacks {

    private static final int CLICK_COUNT_TO_SHOW_INTERSTITIAL_AD = 10;
    // The bit that turns an axis into its negative direction (AXIS_MINUS_X is AXIS_X with it set).
    private static final int AXIS_MSB = SensorManager.AXIS_MINUS_X ^ SensorManager.AXIS_X;
    public static final int POKE_FILTER_LIST_REQUEST = 1;
    public static final int POKE_NOTIFICATION_LIST_REQUEST = 2;
    public static final int POKE_SETTING_REQUEST = 3;
    public static final int POKE_STATISTIC_REQUEST = 4;

    private boolean isAdShowing = false;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;

    private RelativeLayout adContainer;
    private RelativeLayout adContainer2;

    private LayoutInflater layoutInflater;

    private View rootLayout;
    private View loadingView;
    private View myLocationBtn;
    private View pokeFilterBtn;
    private AnimationDrawable pokeFilterBtnAnimation;
    private View pokeNotificationBtn;
    private View pokeStatisticBtn;
    private View filterRubblishBtn;
    private View highIvOnlyBtn;
    private TextView totalPokeNumTxt;
    private TextView remainRefreshTimeTxt;
    private ImageView reloadBtn;
    private AnimationDrawable reloadBntAnimation;
    private View moreBtn;
    private View morePart;
    private View closeMoreBtn;
    private View clearMarkerBtn;
    private View addMarkerBtn;
    private View settingBtn;

    private ScrollView nearestPokeNotifyListScroll;
    private LinearLayout nearestPokeNotifyListLayout;

    private View highIVPokeListContainer;
    private LinearLayout hightIVPokeListLayout;

    boolean isLoadingPokeData = false;

    private LoadPokeDataThread loadPokeDataThread;
    private CountDownReloadPokeDataThread countDownReloadPokeDataThread;

    private AdView adView;
    private AdView adView2;

    private InterstitialAd interstitialAd;

    private GoogleMap mMap;
    private MapCameraIdleHandler mapCameraIdleHandler;

    private View pokeInfoWindow;
    private View gymInfoWindow;

    private GoogleApiClient mGoogleApiClient;
    private LocationManager locationMgr;
    private LocationRequest mLocationRequest;

    private Marker myLocationMarker = null;
    private boolean zoomToMyLocationFlag = false;

    private Marker customLocationMarker = null;

    private float[] accelerometerValues = new float[3];
    private float[] magneticFieldValues = new float[3];

    private ArrayList<Marker> clusterMarkerList = new ArrayList<Marker>();
    private ArrayList<Marker> pokeMarkerList = new ArrayList<Marker>();
    private ArrayList<Marker> gymMarkerList = new ArrayList<Marker>();
    private Marker pokeCountInRegionMarker = null;

    private PokeMarkerUpdaterRunnable pokeMarkerUpdater;
    private PokeInfoWindowUpdaterRunnable pokeInfoWindowUpdater;
    private GymInfoWindowUpdaterRunnable gymInfoWindowUpdater;
    private GymMarkerUpdaterRunnable gymMarkerUpdater;

    private AlertDialog confirmExitDialog;

    private UpdateNearestPokeNotifyListThread updateNearestPokeNotifyListThread;
    private UpdateHighIVListThread updateHighIVListThread;

    private HashMap<String, Integer> pokeNumMap;

    private PokeData zoomToPokeData;
    private GymInfo zoomToGymInfo;

    private int currClickCount = 0;

    /**
     * Stores the latest accelerometer and magnetometer readings, and turns them into a heading for
     * myLocationMarker on every event from either sensor.
     */
    private SensorEventListener sensorEvenListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // The values are cloned so later events cannot overwrite the stored reading.
                magneticFieldValues = sensorEvent.values.clone();
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = sensorEvent.values.clone();
            }
            updateSelfDirection();
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // Builds the rotation matrix from both readings, remaps it for the screen rotation and
        // device tilt, and applies the azimuth to the marker. It does nothing while there is no
        // own-location marker.
        private void updateSelfDirection() {
            if (myLocationMarker != null) {
                float[] values = new float[3];
                float[] R = new float[9];
                float[] outR = new float[9];
                SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);

                int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
                int X_Axis = 0;
                int Y_Axis = 0;
                // A negative Z reading means gravity points out of the back of the screen, so the
                // screen faces down. AXIS_MSB selects the negative direction of an axis, which
                // flips the remap for that case.
                boolean isUpSideDown = (accelerometerValues[2] < 0);
                // Values 0 to 3 are the display's quarter turns, Surface.ROTATION_0 to
                // ROTATION_270. Each case picks the axes so the azimuth is measured against the
                // screen's current up direction.
                switch (screenRotation) {
                    case 0:
                        X_Axis = SensorManager.AXIS_X;
                        Y_Axis = SensorManager.AXIS_Y;

                        if (isUpSideDown) {
                            X_Axis = X_Axis | AXIS_MSB;
                        }

                        // With more than 6 m/s² of gravity along the screen's long axis (gravity
                        // is about 9.8), the device is held more upright than flat. Y is then
                        // remapped to Z, so the heading follows where the back of the device
                        // points.
                        if (Math.abs(accelerometerValues[1]) > 6) {
                            Y_Axis = SensorManager.AXIS_Z;
                            if (isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        } else {
                            Y_Axis = SensorManager.AXIS_Y;
                            if (isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        }
                        break;
                    case 1:
                        X_Axis = SensorManager.AXIS_Y;
                        Y_Axis = SensorManager.AXIS_X;

                        if (isUpSideDown) {
                            X_Axis = X_Axis | AXIS_MSB;
                        }

                        // In landscape the screen's vertical axis is sensor X, so the upright test
                        // reads index 0.
                        if (Math.abs(accelerometerValues[0]) > 6) {
                            Y_Axis = SensorManager.AXIS_Z;
                            if (!isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        } else {
                            Y_Axis = SensorManager.AXIS_X;
                            if (!isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        }
                        break;
                    case 2:
                        X_Axis = SensorManager.AXIS_X;
                        Y_Axis = SensorManager.AXIS_Y;

                        if (!isUpSideDown) {
                            X_Axis = X_Axis | AXIS_MSB;
                        }

                        if (Math.abs(accelerometerValues[1]) > 6) {
                            Y_Axis = SensorManager.AXIS_Z;
                            if (!isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        } else {
                            Y_Axis = SensorManager.AXIS_Y;
                            if (!isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        }
                        break;
                    case 3:
                        X_Axis = SensorManager.AXIS_Y;
                        Y_Axis = SensorManager.AXIS_X;

                        if (!isUpSideDown) {
                            X_Axis = X_Axis | AXIS_MSB;
                        }

                        if (Math.abs(accelerometerValues[0]) > 6) {
                            Y_Axis = SensorManager.AXIS_Z;
                            if (isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        } else {
                            Y_Axis = SensorManager.AXIS_X;
                            if (isUpSideDown) {
                                Y_Axis = Y_Axis | AXIS_MSB;
                            }
                        }
                        break;
                    default:
                        X_Axis = SensorManager.AXIS_X;
                        Y_Axis = SensorManager.AXIS_Y;

                        if (isUpSideDown) {
                            X_Axis = X_Axis | AXIS_MSB;
                        }

                        if (isUpSideDown) {
                            Y_Axis = SensorManager.AXIS_Y | AXIS_MSB;
                        } else {
                            Y_Axis = SensorManager.AXIS_Y;
                        }
                        break;
                }
                SensorManager.remapCoordinateSystem(R, X_Axis, Y_Axis, outR);
                SensorManager.getOrientation(outR, values);
                // values[0] is the azimuth in radians, for example 1.5708 rad becomes 90 degrees.
                // Rotate gestures are off, so map north stays up and the angle is applied
                // unconverted.
                float az = (float) Math.toDegrees(values[0]);
                myLocationMarker.setRotation(az);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        loadingView = findViewById(R.id.loading_view);
        // setOnClickListener makes a view clickable even with a null listener, so the loading
        // overlay swallows taps instead of passing them to the map below.
        loadingView.setOnClickListener(null);

        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        adContainer2 = (RelativeLayout) findViewById(R.id.ad_container_high_iv);

        // No load is started here directly. The first loadPokeData runs from the interstitial
        // listener, which is reached both when the ad closes and when it fails to load.
        renewBannerAd();

        showInterstitialAd();
        currClickCount = 0;

        // initLocationService must run before onStart, which connects mGoogleApiClient. initLayout
        // must precede initMap, whose info-window setup inflates with layoutInflater. initSensor
        // must precede onResume, which registers the sensors.
        initLocationService();

        initLayout();

        initMap();

        initSensor();

        forTesting();
    }

    /**
     * 初始化布局
     */
    public void initLayout() {
        // rootLayout must be set before the layout listeners registered in initBottomPartLayout
        // and initLeftPartLayout.
        rootLayout = findViewById(R.id.root_layout);
        layoutInflater = this.getLayoutInflater();
        initTopPartLayout();
        initBottomPartLayout();
        initLeftPartLayout();
        initHighIVListLayout();
    }

    public void initTopPartLayout() {
        // 我的位置
        myLocationBtn = findViewById(R.id.my_location_btn);
        myLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's activated state doubles as the tracking flag; startUpdateMyLocation
                // and stopUpdateMyLocation set it.
                boolean isMyLocationActived = myLocationBtn.isActivated();
                if (isMyLocationActived) {
                    stopUpdateMyLocation();
                } else {
                    startUpdateMyLocation();
                }
            }
        });

        // 精灵过滤
        pokeFilterBtn = findViewById(R.id.poke_filter_btn);
        pokeFilterBtn.setBackgroundResource(R.drawable.btn_filter_animation);
        pokeFilterBtnAnimation = (AnimationDrawable) pokeFilterBtn.getBackground();
        pokeFilterBtnAnimation.start();
        pokeFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setVisible with restart=true rewinds to the first frame, so stop leaves the
                // button on that frame. The hint animation is not restarted after the first click.
                pokeFilterBtnAnimation.setVisible(true, true);
                pokeFilterBtnAnimation.stop();

                Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
                startActivityForResult(intent, POKE_FILTER_LIST_REQUEST);
            }
        });

        // 精灵通知
        pokeNotificationBtn = findViewById(R.id.poke_notification_btn);
        pokeNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
                startActivityForResult(intent, POKE_NOTIFICATION_LIST_REQUEST);
            }
        });

        // 统计数据
        pokeStatisticBtn = findViewById(R.id.poke_statistic_btn);
        pokeStatisticBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PokeStatisticActivity.class);
                // pokeNumMap is null until the first count load succeeds.
                intent.putExtra(PokeStatisticActivity.EXTRA_NAME_POKE_NUM_MAP, pokeNumMap);
                startActivityForResult(intent, POKE_STATISTIC_REQUEST);
            }
        });

        // 更多操作
        morePart = findViewById(R.id.more_part);

        moreBtn = findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMoreSetting();
            }
        });

        closeMoreBtn = findViewById(R.id.close_more_btn);
        closeMoreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeMoreSetting();
            }
        });

        // 清除标记
        clearMarkerBtn = findViewById(R.id.clear_marker_btn);
        clearMarkerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearCustomLocationMarker();
            }
        });

        // 添加标记
        addMarkerBtn = findViewById(R.id.add_marker_btn);
        addMarkerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleAddCustomMarker();
            }
        });

        // 设置
        settingBtn = findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivityForResult(intent, POKE_SETTING_REQUEST);
            }
        });
    }

    public void initBottomPartLayout() {
        // 刷新按钮
        reloadBtn = (ImageView) findViewById(R.id.reload_btn);
        reloadBtn.setBackgroundResource(R.drawable.btn_refresh_animation);
        reloadBntAnimation = (AnimationDrawable) reloadBtn.getBackground();
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isLoadingPokeData is set by showLoading and cleared by hideLoading, so taps
                // during a load are ignored.
                if (!isLoadingPokeData) {
                    loadPokeData();
                }
            }
        });

        remainRefreshTimeTxt = (TextView) findViewById(R.id.remain_refresh_time_txt);
        totalPokeNumTxt = (TextView) findViewById(R.id.total_poke_num_txt);

        // 仅显示高IV精灵
        highIvOnlyBtn = findViewById(R.id.high_iv_only_btn);
        highIvOnlyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean flag = !view.isActivated();
                updateShowHighIvOnly(flag);
            }
        });
        // The stored choice only restores the button state. When IV display is off, the button is
        // hidden and loadDetail ignores the stored choice as well.
        highIvOnlyBtn.setActivated(CommonUtils.getHighIvOnlyFlag(this));
        if (!CommonUtils.getShowIVFlag()) {
            highIvOnlyBtn.setVisibility(View.GONE);
        }

        // 过滤无价值精灵
        filterRubblishBtn = findViewById(R.id.filter_rubbish_btn);
        filterRubblishBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean flag = !view.isActivated();
                updateFilterRubbish(flag);
            }
        });
        filterRubblishBtn.setActivated(CommonUtils.getFilerRubbishFlag(this));

        // 宽度调整
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener stays registered and fires on every layout pass. The flag limits the
            // sizing to the first pass, after the root has a real width; without it, bottomMargin
            // would grow by rectHeight on every pass.
            private boolean flag = false;

            @Override
            public void onGlobalLayout() {
                if (!flag) {
                    flag = true;

                    int screenWidth = rootLayout.getWidth();

                    // Both boxes take 40% of the width at a 734:156 ratio. For example, a width of
                    // 1080 gives 432 wide and 432*156/734 = 91 high.
                    int rectWidth = 40 * screenWidth / 100;
                    int rectHeight = rectWidth * 156 / 734;

                    // 原始尺寸时要过滤一下
                    if (rectHeight > 156) {
                        rectHeight = 156;
                        rectWidth = 734;
                    }

                    // The text is 80% of the box height and the margin is 25% of its width. A
                    // 432x91 box gives 72 px text and a 108 px margin.
                    int textSize = 80 * rectHeight / 100;
                    int textMargin = 25 * rectWidth / 100;

                    View remainRefreshTimeBg = findViewById(R.id.remain_refresh_time_bg);
                    // The empty listener makes the counter background consume taps, so they do not
                    // reach the map.
                    remainRefreshTimeBg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)
                            remainRefreshTimeBg.getLayoutParams();
                    lp1.width = rectWidth;
                    lp1.height = rectHeight;

                    View totalPokeNumBg = findViewById(R.id.total_poke_num_bg);
                    totalPokeNumBg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)
                            totalPokeNumBg.getLayoutParams();
                    lp2.width = rectWidth;
                    lp2.height = rectHeight;

                    remainRefreshTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams)
                            remainRefreshTimeTxt.getLayoutParams();
                    lp3.leftMargin = textMargin;

                    totalPokeNumTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams)
                            totalPokeNumTxt.getLayoutParams();
                    lp4.rightMargin = textMargin;

                    View bottomPart = findViewById(R.id.bottom_btn_part);
                    RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams)
                            bottomPart.getLayoutParams();
                    // This raises the bottom buttons by the counter height so they sit above the
                    // two boxes.
                    lp5.bottomMargin += rectHeight;
                }
            }
        });
    }

    public void initLeftPartLayout() {
        nearestPokeNotifyListScroll = (ScrollView) findViewById(R.id.nearest_notify_list_scroll);
        nearestPokeNotifyListLayout = (LinearLayout) findViewById(R.id.nearest_notify_list_content);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // This is a one-shot sizing like the bottom part. It needs the counter background's
            // measured height.
            private boolean flag = false;

            @Override
            public void onGlobalLayout() {
                if (!flag) {
                    flag = true;
                    int padding = 10;
                    int paddingLR = padding / 2;
                    // Padding is in pixels: 10 on top and 5 on each side. The bottom padding
                    // equals the counter background's height, so the last entry can scroll clear
                    // of it.
                    int paddingBottom = findViewById(R.id.total_poke_num_bg).getHeight();
                    nearestPokeNotifyListLayout.setPadding(paddingLR, padding, paddingLR, paddingBottom);
                }
            }
        });

        View button = findViewById(R.id.toggle_nearest_notify_list_btn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleNearestPokeNotifyList();
            }
        });
    }

    public void toggleNearestPokeNotifyList() {
        // Opening this list closes the high-IV list, so the two toggles never show both lists
        // together.
        int visibility = View.VISIBLE;
        if (nearestPokeNotifyListScroll.getVisibility() == View.GONE) {
            visibility = View.VISIBLE;
            hideHighIVList();
        } else {
            visibility = View.GONE;
        }
        nearestPokeNotifyListScroll.setVisibility(visibility);
    }

    public void hideNearestPokeNotifyList() {
        nearestPokeNotifyListScroll.setVisibility(View.GONE);
    }

    public void initHighIVListLayout() {
        highIVPokeListContainer = findViewById(R.id.high_iv_list_container);
        hightIVPokeListLayout = (LinearLayout) findViewById(R.id.high_iv_list_content);

        View button = findViewById(R.id.toggle_high_iv_list_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHighIVList();
            }
        });
        if (!CommonUtils.getShowIVFlag()) {
            button.setVisibility(View.GONE);
        }
    }

    public void toggleHighIVList() {
        int visibility = View.VISIBLE;
        // Opening the high-IV list closes the nearest list.
        if (highIVPokeListContainer.getVisibility() == View.GONE) {
            visibility = View.VISIBLE;
            hideNearestPokeNotifyList();
        } else {
            visibility = View.GONE;
        }
        highIVPokeListContainer.setVisibility(visibility);
    }

    public void hideHighIVList() {
        highIVPokeListContainer.setVisibility(View.GONE);
    }

    /*
     * 显示读取标记
     */
    public void showLoading() {
        // The flag guards the reload button and is cleared only by hideLoading.
        isLoadingPokeData = true;
        reloadBntAnimation.start();
    }

    /*
     * 隐藏读取标记
     */
    public void hideLoading() {
        // Rewinds the refresh animation to its first frame before stopping it.
        reloadBntAnimation.setVisible(true, true);
        reloadBntAnimation.stop();
        isLoadingPokeData = false;
    }

    /*
     * 显示更多操作功能
     */
    public void showMoreSetting() {
        morePart.setVisibility(View.VISIBLE);
    }

    /*
     * 关闭更多操作功能
     */
    public void closeMoreSetting() {
        morePart.setVisibility(View.GONE);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // While an interstitial is showing, launches with a positive request code are dropped.
        // Every launch that goes through stops loading and timers, because onActivityResult starts
        // a fresh load on return whatever the result code.
        if (!isAdShowing || requestCode <= 0) {
            super.startActivityForResult(intent, requestCode);
            stopLoadPokeData();
        }
    }

    public void stopLoadPokeData() {
        // Stops all marker and info-window updaters, cancels the load, the countdown and the
        // nearest-list expiry thread, and resets the loading state. It runs before leaving through
        // startActivityForResult and in onDestroy.
        pokeMarkerUpdater.stopUpdate();
        gymMarkerUpdater.stopUpdate();
        pokeInfoWindowUpdater.stopUpdate();
        gymInfoWindowUpdater.stopUpdate();
        cancelLoadPokeData();
        cancelCountDown();
        cancelUpdateNearestPokeNofifyList();
        hideLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadPokeData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // SMART_BANNER height depends on the current width, so both banners are rebuilt after a
        // configuration change.
        renewBannerAd();
    }

    /*
     * 更新广告
     */
    public void renewBannerAd() {
        // The container is emptied and the old view destroyed before the replacement is added, so
        // only one banner lives in each container.
        adContainer.removeAllViews();

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_for_bottom_unit_id));
        adView.setLayoutParams(adParams);
        adContainer.addView(adView);

        AdRequest adRequest = CommonUtils.getAdRequest();
        adView.loadAd(adRequest);

        adContainer2.removeAllViews();

        if (adView2 != null) {
            adView2.destroy();
        }
        // The second banner exists only while IV display is on. Otherwise its container stays
        // empty.
        if (CommonUtils.getShowIVFlag()) {
            adView2 = new AdView(this);
            adView2.setAdSize(AdSize.SMART_BANNER);
            adView2.setAdUnitId(getString(R.string.banner_ad_for_bottom_unit_id));
            adView2.setLayoutParams(adParams);
            adContainer2.addView(adView2);

            adRequest = CommonUtils.getAdRequest();
            adView2.loadAd(adRequest);
        }
    }

    /*
     * 显示Interstitial广告
     */
    public void showInterstitialAd() {
        // A new interstitial is created on each call and shown as soon as it loads. isAdShowing
        // stays true from here until the ad closes or fails, and blocks startActivityForResult
        // meanwhile.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        AdRequest adRequest = CommonUtils.getAdRequest();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                isAdShowing = false;
                loadPokeData();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Failure takes the same path as closing, so data loading goes on when no ad is
                // available.
                onAdClosed();
            }
        });
        isAdShowing = true;
        interstitialAd.loadAd(adRequest);
    }

    /*
     * 初始化地图
     */
    public void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously; mMap stays null until onMapReady.
        mapFragment.getMapAsync(this);

        initMyInfoWindow();
        initGymInfoWindow();

        // These updaters must exist before stopLoadPokeData can run.
        pokeMarkerUpdater = new PokeMarkerUpdaterRunnable(this);
        gymMarkerUpdater = new GymMarkerUpdaterRunnable(this);
    }

    /*
     * 初始化精灵信息Window
     */
    public void initMyInfoWindow() {
        // 精灵信息Window
        pokeInfoWindow = findViewById(R.id.my_info_window);
        // The empty listener makes the window consume taps, so a tap inside it never reaches the
        // map click handler, which hides both windows.
        pokeInfoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不做处理
            }
        });
        View pokeInfoWindowContent = layoutInflater.inflate(R.layout.poke_info_window, null);
        ((RelativeLayout) pokeInfoWindow).addView(pokeInfoWindowContent);
        pokeInfoWindowUpdater = new PokeInfoWindowUpdaterRunnable(this, pokeInfoWindow);
    }

    /*
     * 初始化道馆信息Window
     */
    public void initGymInfoWindow() {
        gymInfoWindow = findViewById(R.id.gym_info_window);
        // The empty listener keeps taps inside the gym window from reaching the map, as for the
        // poke window.
        gymInfoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不做处理
            }
        });
        View gymInfoWindowContent = layoutInflater.inflate(R.layout.gym_info_window, null);
        ((RelativeLayout) gymInfoWindow).addView(gymInfoWindowContent);
        gymInfoWindowUpdater = new GymInfoWindowUpdaterRunnable(this, gymInfoWindow);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // With rotate gestures off, map north is always screen up, which the heading marker relies
        // on.
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        LatLng initLatLng = new LatLng(22.352734, 114.1277);
        // The camera starts at this position at zoom 11 until own location or a zoom target moves
        // it.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initLatLng, 11));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap places a custom marker only while add mode is on. Every tap closes both
                // info windows.
                addCustomLocationMarker(latLng);
                hidePokeInfoWindow();
                hideGymInfoWindow();
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default marker handling, which moves the camera
                // to the marker; true consumes the click. Markers without a PokeData or GymInfo
                // tag return true.
                boolean flag = true;
                Object obj = marker.getTag();

                if (obj instanceof PokeData) {
                    flag = !showPokeInfoWindow(marker);
                    hideGymInfoWindow();
                } else if (obj instanceof GymInfo) {
                    flag = !showGymInfoWindow(marker);
                    hidePokeInfoWindow();
                }

                return flag;
            }
        });

        mapCameraIdleHandler = new MapCameraIdleHandler(this);
        mMap.setOnCameraIdleListener(mapCameraIdleHandler);
    }

    public GoogleMap getmMap() {
        return mMap;
    }

    /*
     * 要求读取精灵数据
     */
    public void loadPokeData() {
        loadPokeData(true);
    }

    /*
     * 要求读取精灵数据
     */
    public void loadPokeData(boolean notificationFlag) {
        // Any running load is cancelled before the new thread starts. The cancelled thread's
        // afterLoaded then skips the countdown and the list refreshes, so only the newest load
        // schedules the next one.
        showLoading();
        cancelLoadPokeData();

        loadPokeDataThread = new LoadPokeDataThread(notificationFlag);
        loadPokeDataThread.start();
    }

    /*
     * 取消加载读取数据的进程
     */
    public void cancelLoadPokeData() {
        if (loadPokeDataThread != null) {
            loadPokeDataThread.cancel();
        }
    }

    /*
     * 取消计时读取数据进程
     */
    public void cancelCountDown() {
        if (countDownReloadPokeDataThread != null) {
            countDownReloadPokeDataThread.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates need a connected client, so the connection is opened each time the
        // activity starts.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor listeners are registered only while the activity is in the foreground.
        mSensorManager.unregisterListener(sensorEvenListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(sensorEvenListener, mAccelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(sensorEvenListener, mMagneticField,
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed before disconnecting, because removal is attempted only while the
        // client is connected.
        stopUpdateMyLocation();
        mGoogleApiClient.disconnect();
        CommonUtils.cancelAllNotification(this);
        stopLoadPokeData();
        cancelUpdateHighIVPokeList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        // Either extra, both or neither may be present. Each one present triggers its own zoom.
        if (extra != null) {
            PokeData pokeData = (PokeData) extra.get("poke_data");
            if (pokeData != null) {
                zoomToPoke(pokeData);
            }
            GymInfo gymInfo = (GymInfo) extra.get("gym_info");
            if (gymInfo != null) {
                zoomToGym(gymInfo);
            }
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;

        // Back events are consumed and never reach the default handling, so the activity closes
        // only through the dialog's positive button.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            exitApp();
        }else{
            flag = super.dispatchKeyEvent(event);
        }

        return flag;
    }

    public void exitApp() {
        // The dialog is built once and reused on later back presses.
        if (confirmExitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.txt_confirm_exit_app);
            builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.txt_no, null);
            confirmExitDialog = builder.create();
        }
        confirmExitDialog.show();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    /*
     * 初始化位置服务
     */
    public void initLocationService() {

        locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Normal updates arrive every 10 s; faster ones from other requests are accepted down to 2
        // s.
        mLocationRequest.setInterval(10000);        // 10 seconds, in milliseconds
        mLocationRequest.setFastestInterval(2000);
    }

    /**
     * 开始更新自己的位置
     */
    public void startUpdateMyLocation() {
        boolean hasPermission = checkPermission();
        if (!hasPermission) {
            // Uses request code 123. When the permission is granted, onPermissionsGranted calls
            // this method again.
            EasyPermissions.requestPermissions(this, getString(R.string.txt_location_required),
                    123, CommonUtils.REQUIRED_PERMISSION);
        } else {
            boolean gpsEnabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // With GPS off, only a notice is shown and tracking is not started. The button stays
            // inactive.
            if (!gpsEnabled) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(R.string.txt_request_gps);
                alertBuilder.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                alertBuilder.create().show();
            } else {
                // Own location and the custom marker are exclusive, so starting tracking removes
                // the custom marker and ends add mode.
                clearCustomLocationMarker();
                myLocationBtn.setActivated(true);
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
                // The flag is set after requesting updates, so the next fix zooms once, whether it
                // comes from the last known location below or from the first update.
                zoomToMyLocationFlag = true;

                Location loc = getLastKnownLocation();
                if (loc != null) {
                    updateLocation(loc);
                }
            }
        }
    }

    /**
     * Among enabled providers, returns the fix with the smallest accuracy radius in metres. A
     * SecurityException counts as no fix, and the result is null when no provider has one.
     */
    private Location getLastKnownLocation() {
        Location bestLocation = null;
        locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationMgr.getProviders(true);
        for (String provider : providers) {
            Location loc = null;
            try {
                loc = locationMgr.getLastKnownLocation(provider);
            } catch (SecurityException ex) {

            }
            if (loc == null) {
                continue;
            }
            if (bestLocation == null || loc.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = loc;
            }
        }
        return bestLocation;
    }

    /**
     * 停止更新自己的位置
     */
    public void stopUpdateMyLocation() {
        // removeLocationUpdates is called only on a connected client. The button and marker are
        // reset either way.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        myLocationBtn.setActivated(false);
        if (myLocationMarker != null) {
            myLocationMarker.remove();
            myLocationMarker = null;
        }
    }

    /**
     * 更新我的位置
     */
    public void updateLocation(Location loc) {
        LatLng targetLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        // The marker is created on the first fix and only moved afterwards. The icon is 22 dp
        // square and anchored at its centre, so rotation turns it around the position. zIndex 1.2
        // keeps it above poke (1.0) and gym (0.8) markers.
        if (myLocationMarker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(targetLatLng);

            String iconName = "blue_arrow";
            int iconResId = this.getResources().getIdentifier(iconName, "drawable", this.getPackageName());
            int markerIconSize = (int) CommonUtils.pxFromDp(this, 22);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), iconResId);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), markerIconSize, markerIconSize, false)));
            markerOption.zIndex(1.2f);
            markerOption.anchor(0.5f, 0.5f);

            myLocationMarker = mMap.addMarker(markerOption);
        }
        myLocationMarker.setPosition(targetLatLng);
        if (zoomToMyLocationFlag) {
            float zoomLeve = mMap.getCameraPosition().zoom;
            // Zooms to at least 17 but never zooms out. A camera at 18 stays at 18.
            zoomLeve = Math.max(zoomLeve, 17);
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(targetLatLng, zoomLeve);
            mMap.animateCamera(cu);
        }
        // The flag is cleared after every fix, so later fixes only move the marker.
        zoomToMyLocationFlag = false;
    }

    /**
     * 获取位置标记
     */
    public Marker getLocationMarker(){
        // Own location wins over the custom marker. It is null when neither exists; distances then
        // show N/A and notifications are skipped.
        Marker locationMarker = null;
        if(myLocationMarker != null){
            locationMarker = myLocationMarker;
        }else if(customLocationMarker != null){
            locationMarker = customLocationMarker;
        }
        return locationMarker;
    }

    /**
     * 切换手动添加
     */
    public void toggleAddCustomMarker(){
        boolean isActive = this.addMarkerBtn.isActivated();
        addMarkerBtn.setActivated(!isActive);
    }

    /**
     * 取消手动添加
     */
    public void turnOffAddCustomMarker(){
        addMarkerBtn.setActivated(false);
    }

    /**
     * 添加手动标记
     */
    public void addCustomLocationMarker(LatLng latlng){
        // clearCustomLocationMarker also turns add mode off, so each activation places exactly one
        // marker and replaces the previous one. Tracking is stopped to keep the two exclusive.
        if(addMarkerBtn.isActivated()){
            clearCustomLocationMarker();
            stopUpdateMyLocation();
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(latlng);
            markerOption.zIndex(1.2f);
            customLocationMarker = mMap.addMarker(markerOption);
        }
    }

    /**
     * 清除手动标记
     */
    public void clearCustomLocationMarker(){
        turnOffAddCustomMarker();
        if(customLocationMarker != null){
            customLocationMarker.remove();
            customLocationMarker = null;
        }
    }

    public void initSensor() {
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean checkPermission() {
        return EasyPermissions.hasPermissions(this, CommonUtils.REQUIRED_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        startUpdateMyLocation();
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        stopUpdateMyLocation();
    }

    public void refreshNearestPokeNotifyList() {
        CommonUtils.loadRarePoke(new CommonUtils.LoadRarePokeCallback() {
            public void success(ArrayList<PokeData> rarePokeList) {
                // The list is rebuilt from scratch on every refresh.
                nearestPokeNotifyListLayout.removeAllViews();

                HashMap<PokeData, View> pokeIconBtnMap = new HashMap<PokeData, View>();
                for (final PokeData pokeData : rarePokeList) {
                    int pokeNo = pokeData.getNumber();
                    final String iconName = CommonUtils.getPokeIconName(pokeNo);
                    final int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());

                    // Inflated without a parent, the row has no layout params until addView
                    // assigns LinearLayout.LayoutParams. That is why the margins are set after
                    // addView.
                    View btnView = layoutInflater.inflate(R.layout.rare_poke_list_item_layout, null);
                    MyImageButton iconImg = (MyImageButton) btnView.findViewById(R.id.poke_icon);
                    iconImg.setImageResource(iconResId);

                    TextView ivTxt = (TextView) btnView.findViewById(R.id.iv_txt);
                    int iv = pokeData.getIV();
                    // The IV text is set only for values above 0; otherwise the layout's default
                    // text stays.
                    if (iv > 0) {
                        ivTxt.setText("" + iv);
                        int ivTxtColor = CommonUtils.getIVTextColor(iv);
                        ivTxt.setTextColor(ivTxtColor);
                    }
                    // Both the icon and the whole row zoom to the entry, and each tap counts
                    // toward the interstitial.
                    iconImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            countShowInterstitialAd();
                            zoomToPoke(pokeData);
                        }
                    });

                    btnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            countShowInterstitialAd();
                            zoomToPoke(pokeData);
                        }
                    });

                    nearestPokeNotifyListLayout.addView(btnView);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnView.getLayoutParams();
                    lp.topMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 10);
                    lp.bottomMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 10);
                    lp.leftMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 20);
                    lp.rightMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 20);

                    pokeIconBtnMap.put(pokeData, btnView);
                }
                // The previous expiry thread is cancelled so only one thread tracks this list.
                cancelUpdateNearestPokeNofifyList();
                updateNearestPokeNotifyListThread = new UpdateNearestPokeNotifyListThread(pokeIconBtnMap);
                updateNearestPokeNotifyListThread.start();
            }

            public void fail(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public void cancelUpdateNearestPokeNofifyList() {
        if (updateNearestPokeNotifyListThread != null) {
            updateNearestPokeNotifyListThread.cancel();
        }
    }


    public void refreshHighIVPokeList() {
        CommonUtils.loadHighIVPoke(new CommonUtils.LoadHighIVPokeCallback() {
            public void success(ArrayList<PokeData> highIVPokeList) {
                hightIVPokeListLayout.removeAllViews();

                HashMap<PokeData, View> pokeIconBtnMap = new HashMap<PokeData, View>();
                for (final PokeData pokeData : highIVPokeList) {
                    int pokeNo = pokeData.getNumber();
                    final String iconName = CommonUtils.getPokeIconName(pokeNo);
                    final int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());

                    // The same row layout is used as in the nearest list, with half the margins.
                    View btnView = layoutInflater.inflate(R.layout.rare_poke_list_item_layout, null);
                    MyImageButton iconImg = (MyImageButton) btnView.findViewById(R.id.poke_icon);
                    iconImg.setImageResource(iconResId);

                    TextView ivTxt = (TextView) btnView.findViewById(R.id.iv_txt);
                    int iv = pokeData.getIV();
                    if (iv > 0) {
                        ivTxt.setText("" + iv);
                        int ivTxtColor = CommonUtils.getIVTextColor(iv);
                        ivTxt.setTextColor(ivTxtColor);
                    }
                    iconImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            countShowInterstitialAd();
                            zoomToPoke(pokeData);
                        }
                    });

                    btnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            countShowInterstitialAd();
                            zoomToPoke(pokeData);
                        }
                    });

                    hightIVPokeListLayout.addView(btnView);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnView.getLayoutParams();
                    lp.topMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 5);
                    lp.bottomMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 5);
                    lp.leftMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 10);
                    lp.rightMargin = (int) CommonUtils.pxFromDp(MainActivity.this, 10);

                    pokeIconBtnMap.put(pokeData, btnView);
                }
                // The previous expiry thread is cancelled so only one thread tracks the high-IV
                // list.
                cancelUpdateHighIVPokeList();
                updateHighIVListThread = new UpdateHighIVListThread(pokeIconBtnMap);
                updateHighIVListThread.start();
            }

            public void fail(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public void cancelUpdateHighIVPokeList() {
        if (updateHighIVListThread != null) {
            updateHighIVListThread.cancel();
        }
    }

    public void zoomToPoke(PokeData pokeData){
        final LatLng targetLatLng = pokeData.getPosition();
        // An open window stays only if it already shows this entry.
        if(!pokeData.equals(pokeInfoWindowUpdater.getBelongToPokeData())){
            hidePokeInfoWindow();
        }

        CameraPosition currCameraPosition = mMap.getCameraPosition();
        double currCameraLat = currCameraPosition.target.latitude;
        double currCameraLng = currCameraPosition.target.longitude;
        // "%f" with Locale.US keeps six decimals with a dot, so 1.2345678 becomes 1.234568.
        // LatLng.equals compares exact doubles, so the camera counts as already on the target only
        // when both agree at that precision.
        currCameraLat = Double.parseDouble(String.format(Locale.US, "%f", currCameraLat)) ;
        currCameraLng = Double.parseDouble(String.format(Locale.US, "%f", currCameraLng)) ;
        final LatLng currCameraLatLng = new LatLng(currCameraLat, currCameraLng);
        float currZoomLevel = currCameraPosition.zoom;
        // The camera never zooms out; it goes to at least 17.
        float zoomToLevel = Math.max(currZoomLevel, 17);

        Collection<Marker> markerColl = CollectionUtils.select(pokeMarkerList, new Predicate<Marker>() {
            @Override
            public boolean evaluate(Marker marker) {
                return marker.getPosition().equals(targetLatLng);
            }
        });
        // When the camera already sits on the marker, the window is opened at once. Otherwise the
        // camera moves, and zoomToPokeData lets the next marker load that contains this entry open
        // the window.
        if(markerColl.size() > 0 && currCameraLatLng.equals(targetLatLng)){
            Marker targetMarker = (Marker)markerColl.toArray()[0];
            showPokeInfoWindow(targetMarker);
        }else{
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, zoomToLevel));
        }
        zoomToPokeData = pokeData;
    }

    public void zoomToGym(GymInfo gymInfo){
        final LatLng targetLatLng = gymInfo.getPosition();
        if(!gymInfo.equals(gymInfoWindowUpdater.getBelongToGymInfo())){
            hideGymInfoWindow();
        }

        CameraPosition currCameraPosition = mMap.getCameraPosition();
        double currCameraLat = currCameraPosition.target.latitude;
        double currCameraLng = currCameraPosition.target.longitude;
        // Rounded to six decimals for the same exact comparison as in zoomToPoke.
        currCameraLat = Double.parseDouble(String.format(Locale.US, "%f", currCameraLat)) ;
        currCameraLng = Double.parseDouble(String.format(Locale.US, "%f", currCameraLng)) ;
        final LatLng currCameraLatLng = new LatLng(currCameraLat, currCameraLng);
        float currZoomLevel = currCameraPosition.zoom;
        float zoomToLevel = Math.max(currZoomLevel, 17);

        Collection<Marker> markerColl = CollectionUtils.select(gymMarkerList, new Predicate<Marker>() {
            @Override
            public boolean evaluate(Marker marker) {
                return marker.getPosition().equals(targetLatLng);
            }
        });
        if(markerColl.size() > 0 && currCameraLatLng.equals(targetLatLng)){
            Marker targetMarker = (Marker)markerColl.toArray()[0];
            showGymInfoWindow(targetMarker);
        }else{
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, zoomToLevel));
        }
        zoomToGymInfo = gymInfo;
    }

    public void sendNotification(){
        // Needs the notification setting on, a location marker, and a non-empty notification list.
        if(CommonUtils.getPokeNotificationFlag(this)){
            Marker locationMarker = getLocationMarker();
            ArrayList<Integer> pokeNotificationList = CommonUtils.getPokeNotificationList(this);
            if(locationMarker != null && pokeNotificationList.size() > 0) {
                CommonUtils.loadNotificationPoke(MainActivity.this, new CommonUtils.LoadNotificationPokeCallback() {
                    public void success(ArrayList<PokeData> pokeNotificationList) {
                        // The location is read again because the marker may have moved or gone
                        // while the request ran.
                        Marker locationMarker = getLocationMarker();
                        if (locationMarker != null) {
                            LatLng myPosition = locationMarker.getPosition();

                            HashMap<PokeData, Marker> pokeMarkerMap = new HashMap<>();
                            HashMap<PokeData, PokeData> pokePokeDataMap = new HashMap<>();

                            float notificationDistance = CommonUtils.getPokeNotificationDistance(MainActivity.this);
                            int notificationIV = CommonUtils.getPokeNotificationIV(MainActivity.this);

                            // 先过滤，再排序
                            ArrayList<PokeData> notificationPokeDataList = new ArrayList<PokeData>();
                            HashMap<PokeData, Float> notificationPokeDataDistanceMap = new HashMap<PokeData, Float>();

                            // Previous poke notifications are cleared first, so only the current
                            // batch is shown.
                            CommonUtils.cancelAllPokeNotification(MainActivity.this);
                            for (PokeData pokeData : pokeNotificationList) {
                                int pokeNo = pokeData.getNumber();
                                double pokeLat = pokeData.getLatitude();
                                double pokeLng = pokeData.getLongitude();
                                float[] result = new float[1];
                                Location.distanceBetween(pokeLat, pokeLng, myPosition.latitude, myPosition.longitude, result);
                                // distanceBetween returns metres, and this converts them to km:
                                // 1500 m becomes 1.5. It is compared with notificationDistance in
                                // km.
                                float distance = result[0] / 1000;
                                if(distance > notificationDistance){
                                    continue;
                                }
                                int iv = pokeData.getIV();
                                if(iv >= notificationIV){
                                    notificationPokeDataList.add(pokeData);
                                    notificationPokeDataDistanceMap.put(pokeData, distance);
                                }
                            }

                            // The sort keeps entries of the same number next to each other, higher
                            // numbers first, and the nearest first within a number.
                            Collections.sort(notificationPokeDataList, new Comparator<PokeData>() {
                                @Override
                                public int compare(PokeData data1, PokeData data2) {
                                    int poke1No = data1.getNumber();
                                    int poke2No = data2.getNumber();
                                    int result = 0;
                                    if (poke1No == poke2No) {
                                        float poke1Distance = notificationPokeDataDistanceMap.get(data1);
                                        float poke2Distance = notificationPokeDataDistanceMap.get(data2);
                                        result = (int) Math.signum(poke1Distance - poke2Distance);
                                    } else {
                                        result = poke2No - poke1No;
                                    }
                                    return result;
                                }
                            });

                            HashMap<Integer, Integer> pokeNotificationCountMap = new HashMap<>();
                            for(PokeData pokeData : notificationPokeDataList){
                                int pokeId = pokeData.getNumber();
                                Integer currCount = pokeNotificationCountMap.get(pokeId);
                                if(currCount == null){
                                    currCount = 0;
                                }
                                // At most 3 notifications are sent per number in each batch.
                                if (currCount < 3) {
                                    currCount = currCount + 1;
                                    pokeNotificationCountMap.put(pokeId, currCount);
                                    float distance = notificationPokeDataDistanceMap.get(pokeData);
                                    CommonUtils.notifyPokeAppear(MainActivity.this, pokeData, distance);
                                }
                            }
                        }
                    }

                    public void fail(Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
    }

    public void sendNotificationGym(ArrayList<GymInfo> gymInfoList){
        if(CommonUtils.getPokeNotificationFlag(this)){
            Marker locationMarker = getLocationMarker();
            ArrayList<Integer> pokeNotificationList = CommonUtils.getPokeNotificationList(this);
            if(locationMarker != null && pokeNotificationList.size() > 0) {
                // Gym notifications are cleared only when the requirements above hold.
                CommonUtils.cancelAllGymNotification(this);

                LatLng myPosition = locationMarker.getPosition();
                float notificationDistance = CommonUtils.getPokeNotificationDistance(this);

                // 先过滤，再排序
                ArrayList<GymInfo> notificationGymInfoList = new ArrayList<GymInfo>();
                HashMap<GymInfo, Float> notificationGymInfoDistanceMap = new HashMap<GymInfo, Float>();
                for(GymInfo gymInfo : gymInfoList){
                    // Only raids with a known pokemon id in the notification list are considered.
                    Integer pokeNo = gymInfo.getRaid().getPokemon_id();
                    if(pokeNo == null){
                        continue;
                    }
                    if(!pokeNotificationList.contains(pokeNo)){
                        continue;
                    }
                    double gymLat = gymInfo.getLatitude();
                    double gymLng = gymInfo.getLongitude();
                    float[] result = new float[1];
                    Location.distanceBetween(gymLat, gymLng, myPosition.latitude, myPosition.longitude, result);
                    // Metres are converted to km, as for poke notifications.
                    float distance = result[0] / 1000;
                    if(distance > notificationDistance){
                        continue;
                    }
                    notificationGymInfoList.add(gymInfo);
                    notificationGymInfoDistanceMap.put(gymInfo, distance);
                }
                Collections.sort(notificationGymInfoList, new Comparator<GymInfo>() {
                    @Override
                    public int compare(GymInfo data1, GymInfo data2) {
                        Integer poke1No = data1.getRaid().getPokemon_id();
                        Integer poke2No = data2.getRaid().getPokemon_id();
                        int result = 0;
                        if(poke1No == null && poke2No == null){
                            result = 0;
                        }else if(poke1No == null){
                            result = 1;
                        }else if(poke2No == null){
                            result = -1;
                        }else{
                            float gym1Distance = notificationGymInfoDistanceMap.get(data1);
                            float gym2Distance = notificationGymInfoDistanceMap.get(data2);
                            if(gym1Distance == gym2Distance){
                                result = poke2No - poke1No;
                            }else{
                                result = (int) Math.signum(gym2Distance - gym1Distance);
                            }
                        }
                        return result;
                    }
                });

                for(GymInfo gymInfo : notificationGymInfoList){
                    float distance = notificationGymInfoDistanceMap.get(gymInfo);
                    CommonUtils.notifyGymAppear(MainActivity.this, gymInfo, distance);
                }
            }
        }
    }

    public void addGymMarker(ArrayList<GymInfo> gymInfoList){
        boolean showGYMFlag = CommonUtils.getShowGymFlag(this);
        if(!showGYMFlag){
            removeGymMaker();
        }else{
            float zoomLevel = mMap.getCameraPosition().zoom;
            float cameraDisplayArea = getMapCameraDisplayArea();
            // Cluster mode needs both zoom below 15 and a visible area of at least 12941250 m².
            // This must match the test in loadDetail, or gyms and pokes would use different modes.
            boolean showClusterFlag = zoomLevel < 15;
            showClusterFlag &= (cameraDisplayArea >= 12941250);
            if(showClusterFlag){
                removeGymMaker();
            }else{
                // 上一次显示
                HashMap<LatLng, Marker> lastTimeGymMarkerLatLntMap = new HashMap<LatLng, Marker>();
                for(Marker marker : gymMarkerList){
                    LatLng latLng = marker.getPosition();
                    lastTimeGymMarkerLatLntMap.put(latLng, marker);
                }
                gymMarkerList.clear();

                // 这一次显示
                final ArrayList<LatLng> thisTimeGymMarkerLatLngList = new ArrayList<LatLng>();
                for(GymInfo gymInfo : gymInfoList){
                    LatLng markerLatLng = gymInfo.getPosition();
                    thisTimeGymMarkerLatLngList.add(markerLatLng);
                    // A gym at a position already shown keeps its marker as it is. New positions
                    // get a marker with zIndex 0.8, below poke markers.
                    Marker marker = lastTimeGymMarkerLatLntMap.get(markerLatLng);
                    if(marker == null){
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(markerLatLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getGymIconBitmap(gymInfo, false)));
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.zIndex(0.8f);
                        marker = mMap.addMarker(markerOptions);
                        marker.setTag(gymInfo);
                    }
                    gymMarkerList.add(marker);
                    // The zoom target is matched by gym id. Its window opens 300 ms after the
                    // marker is placed, and the target is cleared after every load whether it was
                    // found or not.
                    if(zoomToGymInfo != null && zoomToGymInfo.getGym_id().equals(gymInfo.getGym_id())){
                        final Marker targetMarker = marker;
                        CommonUtils.HANDLER.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showGymInfoWindow(targetMarker);
                            }
                        }, 300);
                    }
                }
                zoomToGymInfo = null;
                // keySet() is a live view of the map, so filterInverse deletes every position that
                // is shown again from lastTimeGymMarkerLatLntMap itself. The keys left over are
                // the gyms that are gone, and their markers are still looked up from the same map
                // below.
                Set<LatLng> setForRemove = lastTimeGymMarkerLatLntMap.keySet();
                CollectionUtils.filterInverse(setForRemove, new Predicate<LatLng>() {
                    @Override
                    public boolean evaluate(LatLng latLng) {
                        return thisTimeGymMarkerLatLngList.contains(latLng);
                    }
                });
                for(LatLng latLng : setForRemove){
                    Marker marker = lastTimeGymMarkerLatLntMap.get(latLng);
                    marker.remove();
                    hideGymInfoWindow(marker);
                }

                gymMarkerUpdater.startUpdate(gymMarkerList);
            }
        }
    }

    public Bitmap getGymIconBitmap(GymInfo gymInfo, boolean showMoreFlag){
        return getGymIconBitmap(gymInfo, true, showMoreFlag);
    }

    public Bitmap getGymIconBitmap(GymInfo gymInfo, boolean showNumberFlag, boolean showMoreFlag){
        int markerIconSize = (int) CommonUtils.pxFromDp(this, 22);
        // The icon is 22 dp scaled by 1.5. At 2 px per dp that is 44 px, then 66 px, with 33 px
        // count boxes and 26.4 px text.
        markerIconSize = (int)(markerIconSize * 1.5);

        View markerView = layoutInflater.inflate(R.layout.gym_marker_icon_layout, null);

        int gymTeamIconResId;
        // Team 1 is blue and 2 is red; any other value, including none, is yellow.
        if(gymInfo.getTeam_id() == 1){
            gymTeamIconResId = R.drawable.blue_large;
        }else if(gymInfo.getTeam_id() == 2){
            gymTeamIconResId = R.drawable.red_large;
        }else{
            gymTeamIconResId = R.drawable.yellow_large;
        }
        ImageView gymTeamIconImg = (ImageView) markerView.findViewById(R.id.gym_team_icon);
        BitmapDrawable bitmapDrawableGymTeamIcon = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), gymTeamIconResId);
        Bitmap bmpGymTeamIcon = bitmapDrawableGymTeamIcon.getBitmap();
        bmpGymTeamIcon = Bitmap.createScaledBitmap(bmpGymTeamIcon, markerIconSize, markerIconSize, false);
        gymTeamIconImg.setImageBitmap(bmpGymTeamIcon);

        ImageView pokeIconImg = (ImageView) markerView.findViewById(R.id.poke_icon);
        Bitmap bmpPokeIcon = null;
        Integer pokeNo = gymInfo.getRaid().getPokemon_id();
        if(pokeNo == null){
            bmpPokeIcon = getEggIcon(gymInfo);
        }else {
            String pokeIconName = CommonUtils.getPokeIconName(pokeNo);
            int pokeIconResId = this.getResources().getIdentifier(pokeIconName, "drawable", this.getPackageName());
            // getIdentifier returns 0 for a missing drawable. In that case bmpPokeIcon stays null
            // and the image is left empty.
            if (pokeIconResId > 0) {
                BitmapDrawable bitmapDrawablePokeIcon = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), pokeIconResId);
                bmpPokeIcon = bitmapDrawablePokeIcon.getBitmap();
                bmpPokeIcon = Bitmap.createScaledBitmap(bmpPokeIcon, markerIconSize, markerIconSize, false);
            }
        }
        pokeIconImg.setImageBitmap(bmpPokeIcon);

        TextView pokeNumTextView = (TextView)markerView.findViewById(R.id.poke_num);
        TextView gymLevelTextView = (TextView)markerView.findViewById(R.id.gym_level);
        if(showNumberFlag) {
            pokeNumTextView.setVisibility(View.VISIBLE);
            gymLevelTextView.setVisibility(View.VISIBLE);

            pokeNumTextView.setText("" + gymInfo.getPokemon().size());
            int pokeNumSize = markerIconSize / 2;
            pokeNumTextView.setWidth(pokeNumSize);
            pokeNumTextView.setHeight(pokeNumSize);
            pokeNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pokeNumSize * 0.8f);

            gymLevelTextView.setText("" + gymInfo.getRaid().getLevel());
            gymLevelTextView.setWidth(pokeNumSize);
            gymLevelTextView.setHeight(pokeNumSize);
            gymLevelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pokeNumSize * 0.8f);
        }else{
            pokeNumTextView.setVisibility(View.GONE);
            gymLevelTextView.setVisibility(View.GONE);
        }

        // 有效时间
        TextView remainTimeTextView = (TextView)markerView.findViewById(R.id.gym_remain_time);
        View distancePart = markerView.findViewById(R.id.gym_distance_part);
        if(showMoreFlag) {
            remainTimeTextView.setVisibility(View.VISIBLE);
            distancePart.setVisibility(View.VISIBLE);

            Date expireDate = gymInfo.getRaid().getEndDate();
            Date now = new Date();
            // For example, 125000 ms left gives 125 s and 2 min, shown as "2:05". The background
            // is blue because 60 ≤ 125 < 180.
            long remainTime = expireDate.getTime() - now.getTime();
            int remainSecond = (int) TimeUnit.MILLISECONDS.toSeconds(remainTime);
            int remainMin = (int) TimeUnit.MILLISECONDS.toMinutes(remainTime);
            remainTimeTextView.setText(String.format("%d:%02d", remainMin, remainSecond % 60));

            int remainTimeBackgroundResId;
            // Under 1 minute, including already expired, is red; under 3 minutes is blue;
            // otherwise green.
            if(remainSecond < 60){
                remainTimeBackgroundResId = R.drawable.rounded_corner_with_red_bg;
            }else if(remainSecond < 60 * 3){
                remainTimeBackgroundResId = R.drawable.rounded_corner_with_blue_bg;
            }else{
                remainTimeBackgroundResId = R.drawable.rounded_corner_with_green_bg;
            }
            remainTimeTextView.setBackgroundResource(remainTimeBackgroundResId);

            TextView distanceTextView = (TextView)markerView.findViewById(R.id.gym_distance);
            String distanceStr = "N/A";
            Marker locationMarker = getLocationMarker();
            if(locationMarker != null){
                double pokeLat = gymInfo.getLatitude();
                double pokeLng = gymInfo.getLongitude();
                LatLng myPosition = locationMarker.getPosition();
                float[] result = new float[1];
                Location.distanceBetween(pokeLat, pokeLng, myPosition.latitude, myPosition.longitude, result);
                float distance = result[0] / 1000;
                // The distance is in km with two decimals, formatted in the default locale.
                distanceStr = String.format("%.2f", distance);
            }
            distanceTextView.setText(distanceStr);
        }else{
            remainTimeTextView.setVisibility(View.GONE);
            distancePart.setVisibility(View.GONE);
        }

        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setContentView(markerView);
        iconGenerator.setBackground(null);

        return iconGenerator.makeIcon();
    }

    public Bitmap getEggIcon(GymInfo gymInfo){
        Integer level = gymInfo.getRaid().getLevel();
        return getEggIcon(level);
    }

    public Bitmap getEggIcon(Integer level){
        int markerIconSize = (int) CommonUtils.pxFromDp(this, 22);
        int eggIconResId;
        // Level 5 gets the legendary egg, 3 and 4 the rare egg, and every other level the normal
        // egg.
        if (level == 5) {
            eggIconResId = R.drawable.egg_legendary;
        } else if (level == 4 || level == 3) {
            eggIconResId = R.drawable.egg_rare;
        } else {
            eggIconResId = R.drawable.egg_normal;
        }

        BitmapDrawable bitmapDrawablePokeIcon = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), eggIconResId);

        return Bitmap.createScaledBitmap(bitmapDrawablePokeIcon.getBitmap(), markerIconSize, markerIconSize, false);
    }

    public void loadGymMarker(final boolean notificationFlag){
        CommonUtils.loadGymInfo(new CommonUtils.LoadGymInfoCallback() {
            @Override
            public void success(ArrayList<GymInfo> gymInfoList) {
                // Markers are limited to the visible bounds and null entries are skipped.
                // Notifications get the full list.
                final LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                ArrayList<GymInfo> gymInfoInRegionList = new ArrayList<GymInfo>();
                for(GymInfo gymInfo : gymInfoList) {
                    if (gymInfo != null){
                        LatLng pokeLatLng = gymInfo.getPosition();
                        if(latLngBounds.contains(pokeLatLng)) {
                            gymInfoInRegionList.add(gymInfo);
                        }
                    }
                }
                addGymMarker(gymInfoInRegionList);
                if(notificationFlag){
                    sendNotificationGym(gymInfoList);
                }
            }

            @Override
            public void fail(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public void removeGymMaker(){
        for(Marker marker : gymMarkerList){
            marker.remove();
        }
        gymMarkerList.clear();
    }


    /*
     * 获得精灵图标Bitmap
     */
    public Bitmap getPokeIconBitmap(PokeData pokeData, boolean showMoreFlag) {
        Bitmap result = null;
        if (!showMoreFlag) {
            result = getPokeIconOnlyBitmap(pokeData);
        } else {
            result = getPokeIconWithMoreInfoBitmap(pokeData);
        }
        return result;
    }

    /*
     * 获得未知而精灵图标
     */
    public Bitmap getUnknownPokeIconBitmap(){
        int markerIconSize = (int) CommonUtils.pxFromDp(this, 28);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_alert_0);
        return Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), markerIconSize, markerIconSize, false);
    }

    /*
     * 获得精灵图标Bitmap
     * 这版本只显示精灵图标
     */
    public Bitmap getPokeIconOnlyBitmap(PokeData pokeData){
        Bitmap result;
        String iconName = CommonUtils.getPokeIconName(pokeData.getNumber());
        int iconResId = this.getResources().getIdentifier(iconName, "drawable", this.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so the alert icon is used
        // instead.
        if (iconResId <= 0) {
            result = getUnknownPokeIconBitmap();
        } else {
            int markerIconSize = (int) CommonUtils.pxFromDp(this, 28);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), iconResId);
            result = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), markerIconSize, markerIconSize, false);
        }
        return result;
    }

    /*
     * 获得精灵图标Bitmap
     * 这版本也要显示剩余时间以及距离信息
     */
    public Bitmap getPokeIconWithMoreInfoBitmap(PokeData pokeData){
        Bitmap result;
        String iconName = CommonUtils.getPokeIconName(pokeData.getNumber());
        int iconResId = this.getResources().getIdentifier(iconName, "drawable", this.getPackageName());
        if (iconResId <= 0) {
            result = getUnknownPokeIconBitmap();
        } else {
            // Uses the same 28 dp icon size as the icon-only version. Time and distance follow the
            // rules of the gym icon.
            int markerIconSize = (int) CommonUtils.pxFromDp(this, 28);
            IconGenerator iconGenerator = new IconGenerator(this);
            View markerViewOfThis = layoutInflater.inflate(R.layout.poke_marker_icon_layout, null);

            ImageView imageViewForThis = (ImageView) markerViewOfThis.findViewById(R.id.poke_icon);
            Bitmap bmp = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), iconResId)).getBitmap();
            bmp = Bitmap.createScaledBitmap(bmp, markerIconSize, markerIconSize, false);
            imageViewForThis.setImageBitmap(bmp);

            // 剩余时间
            Date expireDate = pokeData.getExpireDate();
            Date now = new Date();
            long remainTime = expireDate.getTime() - now.getTime();
            int remainSecond = (int) TimeUnit.MILLISECONDS.toSeconds(remainTime);
            int remainMin = (int) TimeUnit.MILLISECONDS.toMinutes(remainTime);

            TextView remainTimeTextView = (TextView) markerViewOfThis.findViewById(R.id.poke_remain_time);
            remainTimeTextView.setText(String.format("%d:%02d", remainMin, remainSecond % 60));
            int remainTimeBackgroundResId;
            if(remainSecond < 60){
                remainTimeBackgroundResId = R.drawable.rounded_corner_with_red_bg;
            }else if(remainSecond < 60 * 3){
                remainTimeBackgroundResId = R.drawable.rounded_corner_with_blue_bg;
            }else{
                remainTimeBackgroundResId = R.drawable.rounded_corner_with_green_bg;
            }
            remainTimeTextView.setBackgroundResource(remainTimeBackgroundResId);

            // 距离
            TextView distanceTextView = (TextView)markerViewOfThis.findViewById(R.id.poke_distance);
            String distanceStr = "N/A";
            Marker locationMarker = getLocationMarker();
            if(locationMarker != null){
                double pokeLat = pokeData.getLatitude();
                double pokeLng = pokeData.getLongitude();
                LatLng myPosition = locationMarker.getPosition();
                float[] resultOfDistance = new float[1];
                Location.distanceBetween(pokeLat, pokeLng, myPosition.latitude, myPosition.longitude, resultOfDistance);
                float distance = resultOfDistance[0] / 1000;
                distanceStr = String.format("%.2f", distance);
            }
            distanceTextView.setText(distanceStr);

            iconGenerator.setContentView(markerViewOfThis);
            iconGenerator.setBackground(null);
            result = iconGenerator.makeIcon();
        }
        return result;
    }

    /*
     * 移除精灵标记
     */
    public void removePokeMarker(Marker marker){
        // The window is checked before the marker is removed from the list and the map.
        hidePokeInfoWindow(marker);
        pokeMarkerList.remove(marker);
        marker.remove();
    }

    /*
     * 移除区域中精灵数量标记
     */
    public void removePokeCountInRegionMarker(){
        if(pokeCountInRegionMarker != null){
            pokeCountInRegionMarker.remove();
            pokeCountInRegionMarker = null;
        }
    }

    /*
     * 设置剩余刷新时间
     */
    public void setRemainRefreshTimeText(String text){
        remainRefreshTimeTxt.setText(text);
    }

    /*
     * 获取坐标在显示屏幕的位置
     */
    public Point getMapToScreenPosition(LatLng latLng){
        return mMap.getProjection().toScreenLocation(latLng);
    }

    public boolean showPokeInfoWindow(Marker marker){
        boolean result = false;
        Object obj = marker.getTag();
         if(obj != null && obj instanceof PokeData){
             PokeData pokeData = (PokeData) obj;
             pokeInfoWindowUpdater.startUpdate(marker, pokeData);
             result = true;
        }
        return result;
    }

    public void hidePokeInfoWindow(){
        hidePokeInfoWindow(null);
    }
    /**
     * A null marker hides the window unconditionally. Otherwise it is hidden only when it belongs
     * to no marker or to one at the same position.
     */
    public void hidePokeInfoWindow(Marker marker){
        if(marker != null){
            LatLng markerLatLng = marker.getPosition();
            Marker infoWindowMarker = pokeInfoWindowUpdater.getBelongToMarker();
            if(infoWindowMarker != null){
                LatLng infoWindowMarkerLatLng = pokeInfoWindowUpdater.getBelongToMarker().getPosition();
                if(!markerLatLng.equals(infoWindowMarkerLatLng)){
                    return;
                }
            }
        }
        pokeInfoWindowUpdater.stopUpdate();
    }

    public boolean showGymInfoWindow(Marker marker){
        boolean result = false;
        Object obj = marker.getTag();
        if(obj != null && obj instanceof GymInfo){
            GymInfo gymInfo = (GymInfo) obj;
            gymInfoWindowUpdater.startUpdate(marker, gymInfo);

            // 将地图中心移动到信息窗口显示上方，使信息窗口显示在显示幕的中央偏下
            View mapView = findViewById(R.id.map);
            int mapViewHeight = mapView.getHeight();
            int markerIntSize = (int) CommonUtils.pxFromDp(MainActivity.this, 28);
            Point markerPointOnScreen = mMap.getProjection().toScreenLocation(marker.getPosition());
            Point targetPoint = new Point();
            targetPoint.x = markerPointOnScreen.x;
            targetPoint.y = markerPointOnScreen.y - mapViewHeight / 2 + markerIntSize * 2 + reloadBtn.getHeight();

            LatLng targetLatLng = mMap.getProjection().fromScreenLocation(targetPoint);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(targetLatLng));
        }
        return result;
    }

    public void hideGymInfoWindow(){
        hideGymInfoWindow(null);
    }
    /**
     * Uses the same matching rule as hidePokeInfoWindow: null hides unconditionally, otherwise the
     * positions must match.
     */
    public void hideGymInfoWindow(Marker marker){
        if(marker != null){
            LatLng markerLatLng = marker.getPosition();
            Marker infoWindowMarker = gymInfoWindowUpdater.getBelongToMarker();
            if(infoWindowMarker != null){
                LatLng infoWindowMarkerLatLng = gymInfoWindowUpdater.getBelongToMarker().getPosition();
                if(!markerLatLng.equals(infoWindowMarkerLatLng)){
                    return;
                }
            }
        }
        gymInfoWindowUpdater.stopUpdate();
    }


    /*
     * 获得Map镜头面积
     */
    public float getMapCameraDisplayArea(){
        // The visible region is treated as a rectangle. The height is measured along the west edge
        // and the width along the south edge, both in metres, so 3000 m by 4000 m gives 12000000
        // m².
        LatLng southwest =  mMap.getProjection().getVisibleRegion().latLngBounds.southwest;
        LatLng northeast =  mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        float[] resultOfDistance = new float[1];
        Location.distanceBetween(southwest.latitude, southwest.longitude, northeast.latitude, southwest.longitude, resultOfDistance);
        float height = resultOfDistance[0];
        Location.distanceBetween(southwest.latitude, southwest.longitude, southwest.latitude, northeast.longitude, resultOfDistance);
        float width = resultOfDistance[0];
        return width * height;
    }

    /*
     * 点击次数累加之后，检查是否需要显示Interstitial Ad
     */
    public void countShowInterstitialAd(){
        // Every 10th counted tap requests an interstitial, and the count starts again from zero.
        currClickCount++;
        if(currClickCount >= CLICK_COUNT_TO_SHOW_INTERSTITIAL_AD){
            currClickCount = 0;
            showInterstitialAd();
        }
    }

    /*
     * 更新是否仅显示高IV精灵
     */
    public void updateShowHighIvOnly(boolean flag){
        highIvOnlyBtn.setActivated(flag);
        CommonUtils.setHighIvOnlyFlag(this, flag);
        loadPokeData();
    }

    /*
     * 更新是否过滤无价值精灵
     */
    public void updateFilterRubbish(boolean flag){
        filterRubblishBtn.setActivated(flag);
        CommonUtils.setFilterRubbishFlag(this, flag);
        loadPokeData();
    }

    class LoadPokeDataThread extends Thread {
        private boolean isCancelled = false;
        private boolean loadPokeDataShowMoreFlag = false;

        private boolean notificationFlag;

        public LoadPokeDataThread(boolean notificationFlag){
            this.notificationFlag = notificationFlag;
        }

        /**
         * Pending HTTP requests are aborted, the flag makes afterLoaded skip its work, and
         * interrupt wakes the thread if it is blocked.
         */
        public void cancel() {
            CommonUtils.cancelAllHttpRequest();
            isCancelled = true;
            this.interrupt();
        }

        /**
         * run only starts the chain: counts first, then details from the count callback. All later
         * work happens in callbacks.
         */
        public void run() {
            cancelCountDown();
            loadTotalPokeNum();
        }

        public void loadDetail(){
            // Map reads and view changes are posted through CommonUtils.HANDLER rather than run on
            // this thread.
            CommonUtils.HANDLER.post(new Runnable() {
                public void run() {
                    // Shows "-" until the countdown started in afterLoaded writes the remaining
                    // time.
                    setRemainRefreshTimeText("-");
                    float zoomLevel = mMap.getCameraPosition().zoom;

                    float cameraDisplayArea = getMapCameraDisplayArea();
                    boolean showClusterFlag = zoomLevel < 15;
                    showClusterFlag &= (cameraDisplayArea >= 12941250);

                    if (showClusterFlag) {
                        hidePokeInfoWindow();
                        hideGymInfoWindow();
                        loadPokeRegionCount();
                        removeGymMaker();
                    } else {
                        boolean showMoreFlag = CommonUtils.getShowPokeRemainTimeAndDistanceFlag(MainActivity.this);
                        // Time and distance icons are used only with the setting on and at zoom
                        // 18.5 or closer.
                        showMoreFlag &= (zoomLevel >= 18.5f);
                        boolean isHighIvOnly = CommonUtils.getHighIvOnlyFlag(getApplicationContext());
                        // The stored high-IV choice applies only while IV display is on.
                        if(isHighIvOnly && CommonUtils.getShowIVFlag()){
                            loadHighIVPokeOnly(showMoreFlag);
                        }else{
                            loadPokeInRegion(showMoreFlag);
                        }
                        removePokeCountInRegionMarker();
                    }

                    boolean showGYMFlag = CommonUtils.getShowGymFlag(MainActivity.this);
                    if(!showGYMFlag){
                        removeGymMaker();
                    }
                    // Gyms load in both modes; addGymMarker removes its own markers in cluster
                    // mode.
                    loadGymMarker(notificationFlag);
                }
            });
        }

        /*
         * 读取各种类型精灵的数量
         */
        public void loadTotalPokeNum() {
            CommonUtils.loadPokeNum(new CommonUtils.LoadPokeNumCallback() {
                public void success(final HashMap<String, Integer> pokeNumMap) {
                    // Kept for the statistics screen. The total is the sum of all counts: {a=3,
                    // b=4} shows 7.
                    MainActivity.this.pokeNumMap = pokeNumMap;
                    int totalCount = 0;
                    for (String key : pokeNumMap.keySet()) {
                        totalCount += pokeNumMap.get(key);
                    }
                    totalPokeNumTxt.setText("" + totalCount);

                    loadDetail();
                }

                public void fail(Exception ex) {
                    ex.printStackTrace();
                    // As in the other loads: end the loading state and count down to the next try.
                    afterLoaded();
                }
            });
        }

        /*
         * 读取各个地区精灵数量（地图拉远在模糊显示时使用该功能）
         */
        public void loadPokeRegionCount() {
            CommonUtils.loadPokeRegionCount(new CommonUtils.LoadPokeRegionCountCallback() {
                public void success(ArrayList<PokeRegionCount> pokeRegionCountList) {
                    // 清除原来标记
                    for(Marker marker : pokeMarkerList){
                        marker.remove();
                    }
                    pokeMarkerList.clear();

                    // 上一次显示
                    HashMap<LatLng, Marker> lastTimeClusterMarkerLatLngMap = new HashMap<LatLng, Marker>();
                    for(Marker marker : clusterMarkerList){
                        LatLng latLng = marker.getPosition();
                        lastTimeClusterMarkerLatLngMap.put(latLng, marker);
                    }
                    clusterMarkerList.clear();

                    // 这一次显示
                    final ArrayList<LatLng> thisTimeClusterMarkerLatLngList = new ArrayList<LatLng>();
                    for (PokeRegionCount regionCount : pokeRegionCountList) {
                        // Regions with a count below 1 get no marker, and any old marker there is
                        // removed as stale.
                        if(regionCount.getCount() < 1){
                            continue;
                        }
                        LatLng markerLatLng = regionCount.getPosition();
                        thisTimeClusterMarkerLatLngList.add(markerLatLng);
                        View markerView = layoutInflater.inflate(R.layout.poke_cluster_icon_layout, null);
                        TextView pokeNumTextView = (TextView)markerView.findViewById(R.id.poke_cluster_num);
                        pokeNumTextView.setText("" + regionCount.getCount());

                        IconGenerator iconGenerator = new IconGenerator(MainActivity.this);
                        iconGenerator.setContentView(markerView);
                        iconGenerator.setBackground(null);

                        Marker marker = lastTimeClusterMarkerLatLngMap.get(markerLatLng);
                        if(marker == null){
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(markerLatLng);
                            markerOptions.anchor(0.5f, 0.5f);
                            markerOptions.zIndex(1.0f);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
                            marker = mMap.addMarker(markerOptions);
                        }else{
                            // A reused cluster marker gets a new icon because its count may have
                            // changed.
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
                        }

                        clusterMarkerList.add(marker);
                    }

                    // This works as for gyms: the live keySet loses every position shown again, so
                    // the remaining keys are the regions that vanished or dropped to a count below
                    // 1.
                    Set<LatLng> setForRemove = lastTimeClusterMarkerLatLngMap.keySet();
                    CollectionUtils.filterInverse(setForRemove, new Predicate<LatLng>() {
                        @Override
                        public boolean evaluate(LatLng latLng) {
                            return thisTimeClusterMarkerLatLngList.contains(latLng);
                        }
                    });
                    for(LatLng latLng : setForRemove){
                        Marker marker = lastTimeClusterMarkerLatLngMap.get(latLng);
                        marker.remove();
                    }

                    // The single counter is shown only when no cluster marker falls inside the
                    // view.
                    loadPokeCountInRegion();

                    afterLoaded();
                }

                public void fail(Exception ex) {
                    ex.printStackTrace();

                    afterLoaded();
                }
            });
        }

        /*
         * 读取这个地区的精灵数量
         */
        public void loadPokeCountInRegion() {
            LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

            boolean hasMarkerInRegionFlag = false;
            for(Marker marker : clusterMarkerList){
                // Stops at the first cluster inside the visible bounds.
                hasMarkerInRegionFlag |= latLngBounds.contains(marker.getPosition());
                if(hasMarkerInRegionFlag){
                    break;
                }
            }

            if (hasMarkerInRegionFlag) {
                removePokeCountInRegionMarker();
            } else {
                CommonUtils.loadPokeCountInRegion(latLngBounds, new CommonUtils.LoadPokeCountInRegionCallback() {
                    public void success(final Integer pokeCountInRegion) {
                        if(pokeCountInRegion < 1){
                            removePokeCountInRegionMarker();
                        }else{
                            View markerView = layoutInflater.inflate(R.layout.poke_cluster_icon_layout, null);
                            TextView pokeNumTextView = (TextView)markerView.findViewById(R.id.poke_cluster_num);
                            pokeNumTextView.setText("" + pokeCountInRegion);
                            IconGenerator iconGenerator = new IconGenerator(MainActivity.this);
                            iconGenerator.setContentView(markerView);
                            iconGenerator.setBackground(null);
                            final Bitmap clusterIcon = iconGenerator.makeIcon();
                            final BitmapDescriptor clusterIconDescriptor = BitmapDescriptorFactory.fromBitmap(clusterIcon);

                            if (pokeCountInRegionMarker == null) {
                                MarkerOptions markerOptions = new MarkerOptions();
                                // The counter sits at the camera target and moves with it on every
                                // refresh.
                                markerOptions.position(mMap.getCameraPosition().target);
                                markerOptions.anchor(0.5f, 0.5f);
                                markerOptions.zIndex(1.0f);
                                markerOptions.icon(clusterIconDescriptor);
                                pokeCountInRegionMarker = mMap.addMarker(markerOptions);
                            } else {
                                pokeCountInRegionMarker.setIcon(clusterIconDescriptor);
                                pokeCountInRegionMarker.setPosition(mMap.getCameraPosition().target);
                            }
                        }
                    }
                    public void fail(final Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }

        /*
        * 读取地区的精灵数据
       */
        public void loadPokeInRegion(boolean showMoreFlag) {
            LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            boolean filerRubbishFlag = CommonUtils.getFilerRubbishFlag(getApplicationContext());
            // The flag is kept on the thread because loadPokeDataCallback is shared by both load
            // paths.
            loadPokeDataShowMoreFlag = showMoreFlag;
            CommonUtils.loadPokeInRegion(latLngBounds, filerRubbishFlag, loadPokeDataCallback);
        }

        /*
        * 读取地区的高IV精灵数据
       */
        public void loadHighIVPokeOnly(boolean showMoreFlag) {
            LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            loadPokeDataShowMoreFlag = showMoreFlag;
            CommonUtils.loadHighIvPokeOnly(latLngBounds, loadPokeDataCallback);
        }

        private CommonUtils.LoadPokeDataCallback loadPokeDataCallback = new CommonUtils.LoadPokeDataCallback() {
            public void success(ArrayList<PokeData> pokeDataList) {
                // 消除群聚标记
                for(Marker marker : clusterMarkerList){
                    marker.remove();
                }
                clusterMarkerList.clear();

                // 为上次显示的精灵进行分类
                HashMap<String, Marker> lastTimePokeMarkerMap = new HashMap<String, Marker>();
                for(Marker marker : pokeMarkerList){
                    PokeData pokeData = (PokeData) marker.getTag();
                    lastTimePokeMarkerMap.put(pokeData.toString(), marker);
                }
                pokeMarkerList.clear();

                // 这一次显示要保留的精灵分类
                final ArrayList<String> thisTimePokeMarkerList = new ArrayList<String>();

                final ArrayList<Integer> pokeFilterList = CommonUtils.getPokeFilterList(MainActivity.this);
                final int mapPokeDisplayIV = CommonUtils.getMapPokeDisplayIV(MainActivity.this);
                final ArrayList<Integer> rarePokeList = CommonUtils.getPokeRareList();

                // 过滤精灵数据
                Collection<PokeData> filteredPokeDataColl = CollectionUtils.select(pokeDataList, new Predicate<PokeData>() {
                    @Override
                    public boolean evaluate(PokeData pokeData) {
                        int pokeNum = pokeData.getNumber();
                        int pokeIV = pokeData.getIV();
                        // An entry is kept when its number is in the filter list and either its IV
                        // reaches the display minimum or its number is rare.
                        return pokeFilterList.contains(pokeNum) && (pokeIV >= mapPokeDisplayIV || rarePokeList.contains(pokeNum));
                    }
                });

                for (PokeData pokeData : new ArrayList<PokeData>(filteredPokeDataColl)) {
                    // 过滤过期精灵
                    Date expireDate = pokeData.getExpireDate();
                    Date now = new Date();
                    // Expired entries are skipped, so their markers are removed as stale below.
                    if (now.after(expireDate)) {
                        continue;
                    }

                    // 放入这次显示要保留的标冀
                    String pokeDataKey = pokeData.toString();
                    thisTimePokeMarkerList.add(pokeDataKey);

                    Bitmap bitmap = getPokeIconBitmap(pokeData, loadPokeDataShowMoreFlag);
                    Marker marker = lastTimePokeMarkerMap.get(pokeDataKey);
                    if(marker != null){
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }else{
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(pokeData.getPosition());
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.zIndex(1.0f);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        marker = mMap.addMarker(markerOptions);

                    }
                    // The tag is set on every pass, so a reused marker carries the newest
                    // PokeData.
                    marker.setTag(pokeData);
                    pokeMarkerList.add(marker);
                    // The window for the zoom target opens 300 ms after its marker is placed. The
                    // target is cleared after each load.
                    if(zoomToPokeData != null && zoomToPokeData.equals(pokeData)){
                        final Marker targetMarker = marker;
                        CommonUtils.HANDLER.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPokeInfoWindow(targetMarker);
                            }
                        }, 300);
                    }
                }
                zoomToPokeData = null;

                // Removing keys from this view also removes them from lastTimePokeMarkerMap. Only
                // markers whose toString() key was not seen in this load stay to be removed.
                Set<String> setForRemove = lastTimePokeMarkerMap.keySet();
                CollectionUtils.filterInverse(setForRemove, new Predicate<String>() {
                    @Override
                    public boolean evaluate(String pokeDataKey) {
                        return thisTimePokeMarkerList.contains(pokeDataKey);
                    }
                });
                for(String pokeDataKey : setForRemove){
                    Marker marker = lastTimePokeMarkerMap.get(pokeDataKey);
                    marker.remove();
                    hidePokeInfoWindow(marker);
                }

                // 更新标记
                pokeMarkerUpdater.startUpdate(pokeMarkerList);
                afterLoaded();
            }

            public void fail(Exception ex) {
                ex.printStackTrace();
                afterLoaded();
            }
        };

        /*
         * 一次读取完成后调用
         */
        public void afterLoaded() {
            // A cancelled thread skips all of this, including hideLoading, and leaves it to the
            // newer load.
            if (!isCancelled) {
                int pokeDataReloadTime = CommonUtils.getPokeDataReloadTime(MainActivity.this);
                countDownReloadPokeDataThread = new CountDownReloadPokeDataThread(MainActivity.this, pokeDataReloadTime);
                countDownReloadPokeDataThread.start();

                refreshNearestPokeNotifyList();
                refreshHighIVPokeList();

                if (notificationFlag) {
                    sendNotification();
                }

                hideLoading();
            }
        }
    }

    class UpdateNearestPokeNotifyListThread extends Thread {
        private boolean isCancelled = false;

        private LinkedHashMap<PokeData, View> pokeIconBtnLinkedMap;

        /**
         * Entries are sorted by expiry, earliest first. LinkedHashMap keeps that order, so the
         * first key is always the next to expire.
         */
        public UpdateNearestPokeNotifyListThread(HashMap<PokeData, View> pokeIconBtnMap) {
            ArrayList<PokeData> pokeDataList = new ArrayList<PokeData>(pokeIconBtnMap.keySet());
            Collections.sort(pokeDataList, new Comparator<PokeData>() {
                @Override
                public int compare(PokeData pokeData1, PokeData pokeData2) {
                    return pokeData1.getExpireDate().compareTo(pokeData2.getExpireDate());
                }
            });
            this.pokeIconBtnLinkedMap = new LinkedHashMap<PokeData, View>();
            for (PokeData pokeData : pokeDataList) {
                this.pokeIconBtnLinkedMap.put(pokeData, pokeIconBtnMap.get(pokeData));
            }
        }

        public void cancel() {
            this.isCancelled = true;
            this.interrupt();
        }

        @Override
        public void run() {
            while (!isCancelled && pokeIconBtnLinkedMap.size() > 0) {
                final PokeData pokeData = (PokeData) pokeIconBtnLinkedMap.keySet().toArray()[0];
                final View iconBtn = pokeIconBtnLinkedMap.remove(pokeData);
                long currentDate = new Date().getTime();
                long expireDate = pokeData.getExpireDate().getTime();
                // An entry that has already expired sleeps 0 ms and is removed at once.
                long subTime = Math.max(expireDate - currentDate, 0);
                try {
                    // cancel interrupts this sleep. The flag check after it stops the removal of a
                    // row from a list that has been rebuilt.
                    Thread.sleep(subTime);
                } catch (Exception ex) {

                }
                if (isCancelled) {
                    break;
                }
                CommonUtils.HANDLER.post(new Runnable() {
                    public void run() {
                        nearestPokeNotifyListLayout.removeView(iconBtn);
                    }
                });
            }
        }
    }

    class UpdateHighIVListThread extends Thread {
        private boolean isCancelled = false;

        private LinkedHashMap<PokeData, View> pokeIconBtnLinkedMap;

        /**
         * Uses the same expiry ordering as the nearest list.
         */
        public UpdateHighIVListThread(HashMap<PokeData, View> pokeIconBtnMap) {
            ArrayList<PokeData> pokeDataList = new ArrayList<PokeData>(pokeIconBtnMap.keySet());
            Collections.sort(pokeDataList, new Comparator<PokeData>() {
                @Override
                public int compare(PokeData pokeData1, PokeData pokeData2) {
                    return pokeData1.getExpireDate().compareTo(pokeData2.getExpireDate());
                }
            });
            this.pokeIconBtnLinkedMap = new LinkedHashMap<PokeData, View>();
            for (PokeData pokeData : pokeDataList) {
                this.pokeIconBtnLinkedMap.put(pokeData, pokeIconBtnMap.get(pokeData));
            }
        }

        public void cancel() {
            this.isCancelled = true;
            this.interrupt();
        }

        @Override
        public void run() {
            while (!isCancelled && pokeIconBtnLinkedMap.size() > 0) {
                final PokeData pokeData = (PokeData) pokeIconBtnLinkedMap.keySet().toArray()[0];
                final View iconBtn = pokeIconBtnLinkedMap.remove(pokeData);
                long currentDate = new Date().getTime();
                long expireDate = pokeData.getExpireDate().getTime();
                // An entry that has already expired sleeps 0 ms and is removed at once.
                long subTime = Math.max(expireDate - currentDate, 0);
                try {
                    Thread.sleep(subTime);
                } catch (Exception ex) {

                }
                // After a cancel, no row is removed from the rebuilt list.
                if (isCancelled) {
                    break;
                }
                CommonUtils.HANDLER.post(new Runnable() {
                    public void run() {
                        hightIVPokeListLayout.removeView(iconBtn);
                    }
                });
            }
        }
    }

    public void forTesting(){

    }
}
