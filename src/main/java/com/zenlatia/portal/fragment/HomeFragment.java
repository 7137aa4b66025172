/*
 * Builds the portal home screen: a promotions carousel with page dots, a weather tile and a
 * messages tile. On creation it records any cached offline file and requests the home data. The
 * success callback fills the carousel, starts a timer that advances it, and replaces the current
 * user's available languages. It then chains a second request for the weather, using the id parsed
 * from the response. Both tiles post PortalFeatureEvents to open their features. The slide timer
 * and task are static and shared, and error callbacks hide the splash screen.
 */
package com.zenlatia.portal.fragment;

import unnamed.*;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    private View weatherView;
    private RelativeLayout weatherIcon;
    private TextView weatherTemp;
    private LinearLayout messagesView;
    private ViewPager promotionsPager;
    private LinearLayout dotsLayout;
    private JSONArray promotions;
    /**
     * Cleared while the user drags the carousel and set again when scrolling goes idle, so the
     * timer does not move pages under the user's finger.
     */
    private boolean autoSlideEnabled = true;

    /**
     * Static, so one timer and one task exist across all HomeFragment instances; startAutoSlide
     * and onPause cancel the current ones.
     */
    private static Timer slideTimer;
    private static AutoSlideTask slideTask;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;

        final View v = inflater.inflate(R.layout.portal_fragment_home, container, false);
        clearSharedListeners();

        // Only cache-directory file names containing CACHE_READY count. The first match, or null
        // when there is none, becomes OfflineDownloader.cacheFile.
        File[] cacheFiles = getActivity().getCacheDir().listFiles((dir, filename) -> filename.contains("CACHE_READY"));

        //check if we have cached data
        OfflineDownloader.cacheFile = cacheFiles.length == 0 ? null : cacheFiles[0];

        // Posts an empty ticker message for the home screen.
        EventBus.getDefault().post(new TickerEvent(""));

        promotionsPager = (ViewPager)v.findViewById(R.id.vpPromotions);
        dotsLayout = (LinearLayout)v.findViewById(R.id.lDots);
        weatherView = v.findViewById(R.id.homeWeather);
        weatherIcon = (RelativeLayout)v.findViewById(R.id.iconWeather);
        weatherTemp = (TextView)v.findViewById(R.id.tvWeatherTemp);
        messagesView = (LinearLayout)v.findViewById(R.id.homeMessages);

        weatherView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the weather id, set only after the home response is parsed; until
                // then clicks do nothing.
                if (v.getTag() != null) {
                    EventBus.getDefault().post(new PortalFeatureEvent("/controllers/weather_smartphone.js#linkid="+v.getTag().toString()));
                }
            }
        });

        messagesView.setVisibility(View.VISIBLE);
        messagesView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                EventBus.getDefault().post(new PortalFeatureEvent("/controllers/messages_smartphone.js"));
            }
        });

        // onSuccess works through the response in order: promotions, then languages, then the
        // weather id that starts the second request. A JSONException at any step skips every step
        // after it.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseBody) {

                try {
                    String lastUpdate = responseBody.getString("date");

                    promotions = responseBody.getJSONArray("promotions");

                    // Autoslide for promotions
                    if (promotions.length() > 0) {
                        // Keeps exactly one dot enabled, the one whose index matches the selected
                        // page.
                        promotionsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override public void onPageScrolled(int i, float v, int i1) { }

                            @Override public void onPageSelected(int index) {
                                for (int i = 0; i < dotsLayout.getChildCount(); i++) {
                                    dotsLayout.getChildAt(i).setEnabled(i == index);
                                }
                            }

                            @Override public void onPageScrollStateChanged(int i) {
                                // State 0 is ViewPager's idle state and 1 is its dragging state;
                                // state 2, settling, leaves the flag unchanged.
                                if (i == 0) {
                                    autoSlideEnabled = true;
                                }
                                else if (i == 1) {
                                    autoSlideEnabled = false;
                                }
                            }
                        });

                        // Advances the carousel every 4 seconds.
                        startAutoSlide(4);
                    }

                    // The adapter, visibility and dots are set through runOnUiThread so that these
                    // views are only changed on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (promotions.length() > 0) {
                                PromotionPagerAdapter adapter = new PromotionPagerAdapter(getContext(), promotions);

                                promotionsPager.setAdapter(adapter);
                                promotionsPager.setVisibility(View.VISIBLE);

                                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Old dots are removed before one dot per promotion is added, so a
                                // repeated load does not duplicate them. Only the dot for the
                                // current page starts enabled.
                                dotsLayout.removeAllViews();
                                for (int i = 0; i < promotions.length(); i++) {
                                    View dot = inflater.inflate(R.layout.portal_pager_dot, dotsLayout, false);
                                    dotsLayout.addView(dot);
                                    dot.setEnabled(i == promotionsPager.getCurrentItem());
                                }
                            }

                            AppUtils.isTablet();
                        }
                    });

                    UserVisit uv = MainApp.getCurrentUser().getVisit();

                    // The language map is emptied, then refilled as name to code: first the
                    // current language from lang, then every entry of languages. A name appearing
                    // in both keeps the later code.
                    uv.availableLanguages.clear();

                    JSONObject lang = responseBody.getJSONObject("lang");

                    String code = lang.getString("name");
                    String locale = lang.getString("code");

                    // The user's language is set from the name field of the lang object.
                    MainApp.getCurrentUser().setLang(code);

                    UserVisit uvi = MainApp.getCurrentUser().getVisit();
                    uvi.availableLanguages.put(code, locale);


                    JSONArray languages = responseBody.getJSONArray("languages");
                    int arrayLength = languages.length();

                    for (int i = 0; i < arrayLength; i++) {
                        String languageCode = languages.getJSONObject(i).getString("name");
                        String languageLocale = languages.getJSONObject(i).getString("code");

                        UserVisit uvii = MainApp.getCurrentUser().getVisit();
                        uvii.availableLanguages.put(languageCode, languageLocale);
                    }

                    String weatherAPI = responseBody.getString("weatherAPI");

                    // The weather id is the text after the last slash of weatherAPI; for example,
                    // a value ending in /42 gives 42.
                    String[] tokens = weatherAPI.split ("/");
                    int weatherId = Integer.parseInt (tokens [tokens.length - 1]);

                    // Stores the id for the weather tile's click handler.
                    weatherView.setTag(weatherId);

                    ApiCallback weatherCallback = new ApiCallback() {
                        @Override public void onSuccess(JSONObject responseBody) {
                            // The fragment may be detached by the time the weather reply arrives;
                            // getActivity() is then null and the reply is ignored.
                            if (getActivity() != null) {
                                try {
                                    JSONObject currently = responseBody.getJSONObject("current");
                                    // optString returns an empty string for a missing field
                                    // instead of throwing.
                                    final String temp = currently.optString("tempC");
                                    final String tunit = currently.optString("tunit");
                                    final String icon = currently.optString("icon");

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            weatherTemp.setText(temp + "°" + tunit);
                                            weatherView.setVisibility(View.VISIBLE);
                                            // The icon size is 84 on tablets and 48 otherwise.
                                            WeatherIcons.setWeatherIcon(weatherIcon, icon, AppUtils.isTablet()?84: 48);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides the splash screen once and clears the static
                                    // reference, so later error callbacks find nothing to hide.
                                    if (PortalActivityMain.splashScreen != null) {
                                        PortalActivityMain.splashScreen.setVisibility(View.GONE);
                                        PortalActivityMain.splashScreen = null;
                                    }
                                }
                            });
                        }
                    };
                    // registerListener records the callback so that BaseFragment.onPause can
                    // cancel it, then returns the shared API client used to enqueue the request.
                    registerListener(weatherCallback).getWeather(weatherId).enqueue(weatherCallback);


                } catch (JSONException e) {
                }

            }

            @Override
            public void onError() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PortalActivityMain.splashScreen != null){
                            PortalActivityMain.splashScreen.setVisibility(View.GONE);
                            PortalActivityMain.splashScreen = null;
                        }
                    }
                });
            }
        };

        // Starts the home request; like the weather request, it is cancelled if the fragment
        // pauses first.
        registerListener(apiCallback).getHome().enqueue(apiCallback);

        return v;
    }

    @Override public void onResume() {
        super.onResume();
        // The offline downloader state is refreshed on both resume and pause.
        OfflineDownloader.getInstance().updateState();
    }

    @Override public void onPause() {
        super.onPause();
        OfflineDownloader.getInstance().updateState();

        // Clear the tasks
        if (slideTimer != null) {
            slideTimer.cancel();
            // Both are nulled so that the next startAutoSlide creates fresh ones, since a
            // cancelled Timer or TimerTask cannot be scheduled again.
            slideTimer = null;
        }

        if (slideTask != null) {
            slideTask.cancel();
            slideTask = null;
        }
    }

    /**
     * slideTime is in seconds. The first step runs immediately, then one runs every slideTime *
     * 1000 ms, for example 4000 ms for 4. Any previous timer and task are cancelled and replaced
     * by new ones.
     */
    public void startAutoSlide(int slideTime) {
        if (slideTimer != null) {
            slideTimer.cancel();
        }
        slideTimer = new Timer();

        if (slideTask != null) {
            slideTask.cancel();
        }
        slideTask = new AutoSlideTask((int)(Math.random() * 100.0));
        slideTimer.scheduleAtFixedRate(slideTask, 0, slideTime * 1000);
    }

    class AutoSlideTask extends TimerTask {
        private int position;

        public AutoSlideTask(int pos) {
            position = pos;
        }

        /**
         * Runs on the timer's background thread, so the page change is posted to the UI thread.
         * The tick is skipped while the user is dragging.
         */
        @Override public void run() {
            if (autoSlideEnabled) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (promotionsPager.getAdapter() != null) {
                            // Moves one page forward and wraps to the first; with 3 pages, item 2
                            // goes to (2 + 1) % 3 = 0. Nothing happens before an adapter is set.
                            int newPosition = (promotionsPager.getCurrentItem() + 1) % promotionsPager.getAdapter().getCount();
                            promotionsPager.setCurrentItem(newPosition);
                        }
                    }
                });
            }
        }
    }

}
