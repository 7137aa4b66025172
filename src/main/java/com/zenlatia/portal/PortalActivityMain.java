/*
 * Runs the portal screen for a logged-in visit. onCreate checks that a user, visit and hotel data
 * exist, then builds the toolbar, background images, splash text and either the tablet side list
 * or the phone menu pager. It gets a session id if none is stored, then calls loadPortalInfos.
 * loadPortalInfos fetches the portal description, turns its modules into navigation items, starts
 * a prefetch, wires search, resets caches when the visit changes, and then fills the menus and
 * opens the home feature on the UI thread. Navigation, ticker and offline changes arrive as
 * EventBus events, and back presses pass through navigateBack and updateForTopFragment, which read
 * the fragment back stack. Views, the fragment manager and flags sit in static fields that
 * onCreate fills, so the static methods depend on onCreate having run.
 */
package com.zenlatia.portal;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.model.UserVisit;
import com.zenlatia.seh.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import unnamed.PdfDownloadManager;
import unnamed.AppUtils;
import unnamed.ToolbarHelper;
import unnamed.OfflineEvent;
import unnamed.OfflineRefreshEvent;
import unnamed.NoNetworkException;
import unnamed.BlurTransformation;
import unnamed.AvatarTransform;
import unnamed.PrefetchTask;
import unnamed.FeatureAdapter;
import unnamed.MenuPagerAdapter;
import unnamed.OfflineDownloader;
import unnamed.ConversationActions;
import unnamed.PortalLayoutController;
import unnamed.FeatureNavigator;
import unnamed.SearchHelper;
import unnamed.TrackLogger;
import unnamed.InfoDialogFragment;
import unnamed.UserInfoDialog;
import unnamed.PortalFeatureEvent;
import unnamed.ActivityResultEvent;
import unnamed.PermissionResult;
import unnamed.TickerEvent;
import unnamed.SearchResultsFragment;
import com.zenlatia.portal.fragment.SettingsFragment;
import unnamed.SocialDialogFragment;
import unnamed.SiteDevice;
import unnamed.NavigationItem;
import unnamed.OfflineDownloadTask;

/**
 * Registers itself on EventBus in onCreate and unregisters in onDestroy; between the two, the
 * onEvent methods below receive posted navigation, ticker and offline events.
 */
public class PortalActivityMain extends AppCompatActivity {

    /**
     * Support fragment manager captured in onCreate. The static navigateBack and
     * updateForTopFragment use it directly or through getPortalFragmentManager, so they fail if it
     * was never set.
     */
    private static FragmentManager fragmentManager;
    /**
     * Both activity references point at the most recently created instance; the network callbacks
     * in loadPortalInfos reach the activity through currentActivity rather than through this.
     */
    public static FragmentActivity fragmentActivity;
    public static Activity currentActivity;
    /**
     * Dialogs created while stopped is true. onResume shows each one and then empties the set;
     * being a set, the same dialog instance added twice is shown once.
     */
    public static Set< DialogFragment > pendingDialogs = new HashSet < DialogFragment >();

    /**
     * Optional hook that navigateBack consults before popping; when it is set and returns false,
     * the back press does nothing further.
     */
    public static BackStackFunction backStackFunction;

    /**
     * Raw module array from the latest portalInfos answer, replaced on every successful call.
     */
    public static JSONArray modules;

    /**
     * Prefetch started by loadPortalInfos when nothing is prefetched yet and the device is online;
     * a PortalFeatureEvent for any feature other than "home" cancels it.
     */
    public static PrefetchTask prefetchTask;

    public static Toolbar toolbar;
    public static ProgressBar progressBar;
    public static ListView navigationList;
    public static ImageView backgroundImage, hidingBackgroundImage;

    public static SearchView searchView;

    /**
     * Activity-private preferences and their editor, both created in onCreate.
     */
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;

    public static View splashScreen;
    public static LinearLayout mainFragmentContainer;
    private static LinearLayout navigationMenu, showPagerLayout;
    private static FeatureAdapter menuAdapter;
    /**
     * One adapter per phone menu page, each holding up to eight navigation items; built in
     * loadPortalInfos and handed to menuPager.
     */
    private static FeatureAdapter[] pageAdapters;
    public static ViewPager menuPager;
    public static LinearLayout userMenuView;
    public static LinearLayout subMenu;
    private static boolean isResumed;
    public static PdfDownloadManager paperManager;
    /**
     * Set when the connectivity check in onCreate fails or an OfflineEvent arrives, and cleared by
     * OfflineRefreshEvent; while true, loadPortalInfos starts no prefetch.
     */
    public static boolean offline;
    /**
     * True between onStop and onResume; the offline event handlers then queue their dialogs in
     * pendingDialogs instead of showing them.
     */
    public static boolean stopped;


    /**
     * Maps the "icon" key a module carries to the glyph character shown for it; loadPortalInfos
     * uses a space for keys not listed here.
     */
    private static HashMap< String, Character > iconGlyphs = new HashMap < String, Character >();
    /**
     * Filled once when the class loads. Entry order does not matter in a HashMap, and adding a key
     * a second time would replace its earlier glyph.
     */
    static
    {
        iconGlyphs.put("restaurant-icon",      '\uE000');
        iconGlyphs.put("home",                 '\uE001');
        iconGlyphs.put("breakfast",            '\uE002');
        iconGlyphs.put("shopping",             '\uE003');
        iconGlyphs.put("bed",                  '\uE004');
        iconGlyphs.put("settings",             '\uE005');
        iconGlyphs.put("partners",             '\uE006');
        iconGlyphs.put("rss",                  '\uE007');
        iconGlyphs.put("room-service",         '\uE008');
        iconGlyphs.put("games",                '\uE009');
        iconGlyphs.put("link",                 '\uE00A');
        iconGlyphs.put("messages",             '\uE00B');
        iconGlyphs.put("kiosk",                '\uE00D');
        iconGlyphs.put("map",                  '\uE00E');
        iconGlyphs.put("weather",              '\uE00F');
        iconGlyphs.put("reportage",            '\uE010');
        iconGlyphs.put("hotel",                '\uE011');
        iconGlyphs.put("concierge",            '\uE012');
        iconGlyphs.put("sport",                '\uE013');
        iconGlyphs.put("boutique",             '\uE014');
        iconGlyphs.put("more",                 '\uE016');
        iconGlyphs.put("spa",                  '\uE017');
        iconGlyphs.put("partner-icon",         '\uE018');
        iconGlyphs.put("events",               '\uE019');
        iconGlyphs.put("business",             '\uE01A');
        iconGlyphs.put("informations",         '\uE01C');
        iconGlyphs.put("transport",            '\uE01D');
        iconGlyphs.put("sharengo",             '\uE03b');
        iconGlyphs.put("trip-advisor",         '\uE079');
        iconGlyphs.put("bw",                   '\uE03A');
        iconGlyphs.put("art",                  '\uE021');
        iconGlyphs.put("billing",              '\uE050');
        iconGlyphs.put("bar",                  '\uE026');
        iconGlyphs.put("beach",                '\uE043');
        iconGlyphs.put("bell",                 '\uE075');
        iconGlyphs.put("rain",                 '\uE044');
        iconGlyphs.put("booking",              '\uE015');
        iconGlyphs.put("cablecar",             '\uE04D');
        iconGlyphs.put("calendar",             '\uE02B');
        iconGlyphs.put("chocolate",            '\uE028');
        iconGlyphs.put("horse",                '\uE01E');
        iconGlyphs.put("golf",                 '\uE07C');
        iconGlyphs.put("kids",                 '\uE022');
        iconGlyphs.put("meeting",              '\uE02E');
        iconGlyphs.put("movies",               '\uE027');
        iconGlyphs.put("party",                '\uE020');
        iconGlyphs.put("plan",                 '\uE02D');
        iconGlyphs.put("radio",                '\uE07A');
        iconGlyphs.put("reading",              '\uE02F');
        iconGlyphs.put("skiing",               '\uE04E');
        iconGlyphs.put("swimming",             '\uE02C');
        iconGlyphs.put("taxi",                 '\uE02A');
        iconGlyphs.put("train",                '\uE07B');
        iconGlyphs.put("technical",            '\uE01F');
        iconGlyphs.put("tourism",              '\uE023');
        iconGlyphs.put("tv",                   '\uE024');
        iconGlyphs.put("webcam",               '\uE029');
        iconGlyphs.put("wines",                '\uE025');
        iconGlyphs.put("timeline",             '\uE0A1');
        iconGlyphs.put("logout",               '\uE031');
        iconGlyphs.put("mountain",             '\uE0b1');
        iconGlyphs.put("smileys",              '\uE0b2');
        iconGlyphs.put("checkin",              '\uE0b4');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Statics are assigned first so that the code below and the callbacks it starts can reach
        // this instance.
        currentActivity = this;
        fragmentActivity = this;
        isResumed = true;
        AppUtils.initLogging();
        // Registration comes before the guard below, so an instance that finishes at once is still
        // registered and is unregistered again in onDestroy.
        EventBus.getDefault().register(this);

        // Every later step dereferences the user, the visit and its hotel data; without them the
        // activity closes without building any layout.
        if (MainApp.getCurrentUser() == null || MainApp.getCurrentUser().getVisit() == null || MainApp.getCurrentUser().getVisit().hotelDatas == null)
        {
            finish();
            return;
        }

        // The light theme has to be set before setContentView, because only views inflated after
        // setTheme pick it up.
        if ("light".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("theme")))
            this.setTheme(R.style.LuMainThemeLight);

        setContentView(R.layout.portal_activity_main);
        // The layout draws its own background images, so the window drawable behind them is
        // removed.
        getWindow().setBackgroundDrawable(null);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(MainApp.getCurrentUser().getVisit().getSite().getName());
            // The serif toolbar font is applied only when the font_name string resource is not
            // empty.
            if (getApplicationContext().getString(R.string.font_name).length() > 0)
                AppUtils.applyToolbarFont(toolbar, Typeface.SERIF);
        }

        paperManager = new PdfDownloadManager();
        // Récupère le gestionnaire de Fragments
        fragmentManager = getSupportFragmentManager();
        backgroundImage = (ImageView) findViewById(R.id.portal_background);
        hidingBackgroundImage = (ImageView) findViewById(R.id.portal_hiding_background);

        // This progress bar is found by an id defined in the Facebook SDK resources, not in the
        // app's own R.
        progressBar = (ProgressBar) findViewById(com.facebook.R.id.progress_bar);
        splashScreen = findViewById(R.id.splashScreen);
        TextView welcomeText = (TextView) splashScreen.findViewById(R.id.welcomeText);
        navigationMenu = (LinearLayout) findViewById(R.id.navigation_menu);

        mainFragmentContainer = (LinearLayout) findViewById(R.id.fragment_portal_main);

        subMenu = (LinearLayout) findViewById(R.id.subMenu);

        // Tablets get a ListView menu and an offline download bar; phones get a paged menu with
        // three shortcut buttons for menu toggle, home and messages.
        if (AppUtils.isTablet())
        {
            navigationList = (ListView) findViewById(R.id.lv_navigation);
            navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    // The name view's tag carries the value posted as PortalFeatureEvent, and the icon
                    // view's tag carries the id used to highlight the selection.
                    EventBus.getDefault().post(new PortalFeatureEvent(((String) view.findViewById(R.id.tvFeatureName).getTag())));
                    menuAdapter.setSelectedId((Integer) view.findViewById(R.id.ivFeatureIcon).getTag());
                    menuAdapter.notifyDataSetChanged();
                }
            });

            // The powered-by footer appears only when startContract is exactly "true"; equals is
            // called on the stored value, so that key has to be present in hotelDatas.
            if (MainApp.getCurrentUser().getVisit().hotelDatas.get("startContract").equals("true"))
            {
                View poweredByView = this.getLayoutInflater().inflate(R.layout.poweredby_menu, navigationList, false);
                poweredByView.findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
                navigationList.addFooterView(poweredByView);
            }

            // When fragments already exist here, the social menu is set up now; otherwise
            // loadPortalInfos sets it up after filling the menu, so exactly one of the two places
            // runs it.
            if (!fragmentManager.getFragments().isEmpty())
                setupSocialMenu();

            OfflineDownloader.getInstance().init(
                    (LinearLayout) findViewById(R.id.llDlOffline),
                    (TextView) findViewById(R.id.tvOffline),
                    (LuFontIcon) findViewById(R.id.iconOffline),
                    (ProgressBar) findViewById(R.id.spinnerOffline),
                    (ProgressBar) findViewById(R.id.offlineProgressBar)
            );
        }
        else
        {
            showPagerLayout = (LinearLayout) findViewById(R.id.navigation_show_pager);
            menuPager = (ViewPager) findViewById(R.id.navigation_menu_pager);
            // Screen orientation is applied only in the phone branch.
            AppUtils.applyScreenOrientation(this);

            showPagerLayout.findViewById(R.id.btnPagerMenu).setOnClickListener(view -> PortalLayoutController.toggleBottomBar());
            showPagerLayout.findViewById(R.id.btnPagerHome).setOnClickListener(view -> FeatureNavigator.openFeature("/controllers/home_smartphone"));
            showPagerLayout.findViewById(R.id.btnPagerMsg).setOnClickListener(view -> FeatureNavigator.openFeature("/controllers/messages_smartphone"));


            OfflineDownloader.getInstance().init(
                    (LinearLayout) findViewById(R.id.llDlOffline),
                    (TextView) findViewById(R.id.tvOffline),
                    (LuFontIcon) findViewById(R.id.iconOffline),
                    (ProgressBar) findViewById(R.id.spinnerOffline),
                    (ProgressBar) findViewById(R.id.offlineProgressBar)
            );

        }

        // Replaces the {SITENAME} placeholder of the layout's welcome text with the site name,
        // e.g. "Welcome to {SITENAME}" with site "Lake" becomes "Welcome to Lake".
        welcomeText.setText(welcomeText.getText().toString().replace("{SITENAME}", MainApp.getCurrentUser().getVisit().getSite().getName()));

        preferences = getPreferences(Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The layout controller receives its containers before the back stack listener below is
        // registered, since that listener calls the controller's show and hide methods through
        // updateForTopFragment.
        PortalLayoutController.init(navigationMenu, mainFragmentContainer, (FrameLayout) findViewById(R.id.rl_fragment_container), toolbar, subMenu);
        PortalLayoutController.setNotifBar((LinearLayout) findViewById(R.id.navigation_show_pager));

        // When a Facebook login token exists, its token string and expiry in milliseconds are
        // copied to the user, and the device record is updated.
        if (AccessToken.getCurrentAccessToken() != null)
        {
            MainApp.getCurrentUser().setAccessToken(AccessToken.getCurrentAccessToken().getToken(), AccessToken.getCurrentAccessToken().getExpires().getTime());
            MainApp.getCurrentUser().updateDevice();
        }

        // checkConnectivity signals no network by throwing NoNetworkException; the only effect
        // here is the offline flag, and startup continues.
        try
        {
            AppUtils.checkConnectivity();
        }
        catch (NoNetworkException nne)
        {
            offline = true;
        }
        // Every back stack change re-runs updateForTopFragment, which adapts the bars and
        // background to the new top entry.
        fragmentManager.addOnBackStackChangedListener(() -> updateForTopFragment());

        // A stored session id lets the portal load at once; with an empty one a session is
        // requested first, and loadPortalInfos runs only after it succeeds.
        if (MainApp.getCurrentUser().getVisit().getSessionId().length() > 0)
        {
            loadPortalInfos(true);
        }
        else
        {
            MainApp.portalApi.getSessionId(MainApp.getCurrentUser().getVisit().getApiSession(), "").enqueue(new Callback < ResponseBody >()
            {
                @Override
                public void onResponse(final Call < ResponseBody > call, Response < ResponseBody > rsp)
                {
                    JSONObject json = AppUtils.parseJsonResponse(rsp);
                    try
                    {
                        MainApp.getCurrentUser().getVisit().setSessionId(json.getString("session"));
                        // The sessionId file is written only while it is empty, so the first
                        // session id stays on disk even though the in-memory id is replaced on
                        // each request.
                        if (AppUtils.readInternalFile("sessionId").isEmpty())
                            AppUtils.writeInternalFile("sessionId", json.getString("session"));
                        loadPortalInfos(true);
                    }
                    catch (JSONException e)
                    {
                        // If the answer lacks "session", loadPortalInfos is never called and the
                        // menus stay empty.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(final Call < ResponseBody > call, Throwable t)
                {
                    // On a network failure the loading indicator is hidden and nothing is retried.
                    unnamed.ApiCallback.hideLoading();
                }
            });
        }

        // Map data is requested only while the visit has no map categories, so it is fetched once
        // per visit.
        if (MainApp.getCurrentUser().getVisit().getMapCategories().size() == 0)
            MainApp.getCurrentUser().getVisit().mapData();
    }

    /**
     * Fetches the portal description and rebuilds features, devices, menus and backgrounds from
     * it. updateFragment false makes the home feature open even when fragments already exist, as
     * after an OfflineRefreshEvent.
     */
    public void loadPortalInfos(final boolean updateFragment)
    {
        MainApp.portalApi.portalInfos().enqueue(new Callback < ResponseBody >()
        {
            @Override
            public void onResponse(final Call < ResponseBody > call, Response < ResponseBody > rsp)
            {
                JSONObject json = AppUtils.parseJsonResponse(rsp);
                try
                {
                    // Clearing first makes a repeated call rebuild the feature list instead of
                    // appending to it. Keys read with getString, getBoolean or getJSONArray are
                    // required: a missing one throws JSONException, which skips every later step,
                    // menu setup included.
                    MainApp.getCurrentUser().getVisit().clientFeatures.clear();
                    modules = json.getJSONArray("modules");
                    List< PrefetchTask.PrefetchRequest > prefetches = new ArrayList < PrefetchTask.PrefetchRequest >();

                    // On tablets, modules of type settings and more are dropped. The trailing ";"
                    // checks whole types, e.g. "settings;" matches but a type "set" gives "set;",
                    // which does not. On phones the empty list matches no type.
                    String modulesBlackList = AppUtils.isTablet() ? "settings;more;" : "";

                    // The prefetch list always starts with one request having an empty name and
                    // zero ids.
                    prefetches.add(new PrefetchTask.PrefetchRequest("", 0, 0));

                    // Modules without an "id" get fallback ids counting down, -1, -2 and so on, so
                    // they stay distinct from one another.
                    for (int i = 0, fallbackId = 0; i < modules.length(); i++)
                    {
                        String module = modules.getString(i);
                        JSONObject moduleJson = new JSONObject(module);

                        if (modulesBlackList.contains(moduleJson.getString("type") + ";"))
                            continue;

                        // A known icon such as "spa" yields its glyph; an unknown or unlisted icon
                        // key yields a space character.
                        char iconGlyph = iconGlyphs.containsKey(moduleJson.getString("icon")) ? iconGlyphs.get(moduleJson.getString("icon")) : ((char) 0x0020);

                        // The id is parsed from the "id" string when present; the other fields use
                        // optString and optBoolean, so absent keys become "" and false.
                        MainApp.getCurrentUser().getVisit().clientFeatures.add(new NavigationItem(moduleJson.has("id") ? Integer.parseInt(moduleJson.getString("id")) : (--fallbackId), moduleJson.optString("type"), moduleJson.optString("name"), iconGlyph, moduleJson.optString("title"), moduleJson.optString("link"), moduleJson.optString("shortTitle"), moduleJson.optBoolean("allowOffline")));

                        // Each module that has an id gets its own prefetch request while nothing
                        // has been prefetched yet.
                        if (!AppUtils.isPrefetched(currentActivity.getApplicationContext(), 0, 0) && moduleJson.has("id"))
                            prefetches.add(new PrefetchTask.PrefetchRequest(moduleJson.getString("name"), moduleJson.getInt("id"), 0));
                    }

                    Log.d("OfflineService", "applyPortalInfos !");

                    // The prefetch runs only when nothing is prefetched and the device is online,
                    // and it receives every request gathered above as an Object array.
                    if (!AppUtils.isPrefetched(currentActivity.getApplicationContext(), 0, 0) && !offline)
                    {
                        prefetchTask = new PrefetchTask(currentActivity);
                        prefetchTask.execute(prefetches.toArray());
                        Log.d("OfflineService", "asyncTaskPrefetch begin !");
                    }

                    // tabOpacity is stored as a string in siteConfig; the user's language from
                    // _session.user.lang then sets the locale.
                    MainApp.getCurrentUser().getVisit().siteConfig.put("tabOpacity", json.getString("tabOpacity"));
                    AppUtils.setLocale(json.getJSONObject("_session").getJSONObject("user").getString("lang"), currentActivity);

                    // Search is enabled only when the server sends "search": true. It is wired on
                    // phones only, through the toolbar item inflated from menu_search; tablets use
                    // the search view in the layout. Posted on the toolbar, so that it runs after
                    // the toolbar's own pending menu creation even when this answer comes first.
                    if (json.has("search") && !json.isNull("search") && json.getBoolean("search") && currentActivity != null)
                    {
                        toolbar.post(new Runnable()
                        {
                            public void run()
                            {
                                if (!AppUtils.isTablet())
                                {
                                    // menu_search is inflated only on phones in
                                    // onCreateOptionsMenu, which is why this lookup sits inside
                                    // the phone check.
                                    MenuItem searchViewItem = toolbar.getMenu().findItem(R.id.menu_search);
                                    searchViewItem.setVisible(true);

                                    SearchManager mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                                    searchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);
                                    // The action view starts collapsed, so only the search icon
                                    // shows until it is tapped.
                                    MenuItemCompat.collapseActionView(searchViewItem);
                                    searchView.setSearchableInfo(mSearchManager.getSearchableInfo(getComponentName()));

                                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                                    {
                                        @Override
                                        public boolean onQueryTextSubmit(String query)
                                        {
                                            // Returning false leaves submission to the
                                            // SearchView's default handling, which uses the
                                            // searchable info set above.
                                            return false;
                                        }

                                        @Override
                                        public boolean onQueryTextChange(String newText)
                                        {
                                            // Each change of the query text, including clearing
                                            // it, runs a new search with the second argument 0.
                                            SearchHelper.search(newText, 0);
                                            return false;
                                        }
                                    });

                                    searchView.setOnSearchClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            SearchResultsFragment f = new SearchResultsFragment();
                                            PortalLayoutController.applyThemeBackground();
                                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                            // The search fragment is pushed only when the back
                                            // stack already has entries and its top is not
                                            // "search", so repeated taps do not stack duplicates.
                                            // commitAllowingStateLoss lets the transaction commit
                                            // even after the state has been saved.
                                            if (getPortalFragmentManager().getBackStackEntryCount() > 0 &&
                                                    !"search".equals(getPortalFragmentManager().getBackStackEntryAt(getPortalFragmentManager().getBackStackEntryCount() - 1).getName()))
                                            {
                                                getPortalFragmentManager().beginTransaction()
                                                        .replace(R.id.fragment_portal_main, f, "search")
                                                        .addToBackStack("search").commitAllowingStateLoss();
                                            }

                                        }
                                    });
                                    searchView.setIconified(true);
                                    searchView.setIconifiedByDefault(true);

                                    ((EditText) searchView.findViewById(com.facebook.R.id.search_src_text)).setHintTextColor(Color.GRAY);
                                }
                            }
                        });
                    }

                    // When "social" is present, its facebook.userIsVisible boolean is required and
                    // sets the user's Facebook visibility.
                    if (json.has("social"))
                    {
                        JSONObject social = json.getJSONObject("social");
                        MainApp.getCurrentUser().setFbVisibility(social.getJSONObject("facebook").getBoolean("userIsVisible"));
                    }

                    // The release header, when present, is stored as the user's version.
                    if (rsp.headers().get("X-ZenlaTia-Release") != null)
                        MainApp.getCurrentUser().setVersion(rsp.headers().get("X-ZenlaTia-Release"));

                    // A marker file named LAST_VISIT_ID plus the visit id records whose data the
                    // caches hold. Example: marker LAST_VISIT_ID12 with current id 15 evicts the
                    // HTTP cache, clears the app cache, deletes the old marker and creates
                    // LAST_VISIT_ID15.
                    int siteID = MainApp.getCurrentUser().getVisit().getId();
                    File[] fileCaches = currentActivity.getCacheDir().listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            if (name.contains("LAST_VISIT_ID"))
                                return true;
                            return false;
                        }
                    });
                    // Only the first matching marker is compared; the same visit id leaves all
                    // caches untouched.
                    if (fileCaches.length != 0)
                    {
                        if (!fileCaches[0].getName().equals("LAST_VISIT_ID" + siteID))
                        {
                            try
                            {
                                // An IOException while evicting is only printed; clearing the app
                                // cache and replacing the marker still go ahead.
                                MainApp.responseCache.evictAll();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            AppUtils.clearCache(getApplicationContext());
                            fileCaches[0].delete();
                            File f = new File(currentActivity.getCacheDir(), "LAST_VISIT_ID" + siteID);

                            try
                            {
                                f.createNewFile();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // With no marker yet, one is created without clearing anything, as on the
                        // first start.
                        File f = new File(currentActivity.getCacheDir(), "LAST_VISIT_ID" + siteID);

                        try
                        {
                            f.createNewFile();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // rewardsLink falls back to "" when absent. setupSocialMenu reads it as
                    // UserVisit.rewardsLink, so it is assigned before the UI runnable below can
                    // call that method.
                    MainApp.getCurrentUser().getVisit().rewardsLink = json.optString("rewardsLink");

                    // canWriteMessage is a required boolean; the unread message count is loaded
                    // right after it.
                    MainApp.getCurrentUser().getVisit().canWriteMessage = json.getBoolean("canWriteMessage");
                    ConversationActions.loadUnreadCount();


                    // The device list is cleared and rebuilt from "devices", each entry needing
                    // both an id and a name.
                    MainApp.getCurrentUser().getVisit().siteDevices.clear();
                    JSONArray devices = json.getJSONArray("devices");
                    for (int i = 0; i < devices.length(); i++)
                    {
                        JSONObject device = devices.getJSONObject(i);
                        MainApp.getCurrentUser().getVisit().siteDevices.add(new SiteDevice(device.getString("id"), device.getString("name")));
                    }

                    if (AppUtils.isTablet())
                        menuAdapter = new FeatureAdapter(currentActivity, MainApp.getCurrentUser().getVisit().clientFeatures);
                    else
                    {
                        // Phones split the features into pages of eight: 19 features give ceil(19
                        // / 8.0) = 3 pages holding 8, 8 and 3 items.
                        int numPages = (int) Math.ceil(MainApp.getCurrentUser().getVisit().clientFeatures.size() / 8.0);
                        pageAdapters = new FeatureAdapter[numPages];

                        for (int i = 0, j = 0; i < numPages; i++)
                        {
                            List< NavigationItem > pageModules = new ArrayList < NavigationItem >();

                            // The inner loop always runs eight times and stops adding once i * 8 +
                            // j passes the list end. Items arrive in order, so j always equals the
                            // page's current size and add(j, ...) appends.
                            for (j = 0; j < 8; j++)
                            {
                                if ((i * 8 + j) < MainApp.getCurrentUser().getVisit().clientFeatures.size())
                                    pageModules.add(j, MainApp.getCurrentUser().getVisit().clientFeatures.get(i * 8 + j));
                            }

                            pageAdapters[i] = new FeatureAdapter(currentActivity, pageModules);
                        }
                    }

                    // Background urls, logout flags and idMethods use opt getters, so absent keys
                    // store "" or false.
                    MainApp.getCurrentUser().getVisit().backgroundUrl = json.optString("backgroundUrl");
                    MainApp.getCurrentUser().getVisit().blurredBackgroundUrl = json.optString("blurredBackgroundUrl");

                    MainApp.getCurrentUser().getVisit().logoutAllowed = json.optBoolean("logoutAllowed");
                    MainApp.getCurrentUser().getVisit().logoutInMenu = json.optBoolean("logoutInMenu");

                    MainApp.getCurrentUser().getVisit().hotelDatas.put("idMethods", json.optString("idMethods"));

                    if (currentActivity != null)
                    {
                        // View changes go through runOnUiThread, which runs at once when called on
                        // the UI thread and is queued otherwise.
                        currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The blurred background is tinted white at alpha 160 in the light
                                // theme and black at alpha 120 otherwise, then drawn into
                                // hidingBackgroundImage.
                                int maskColor;
                                if ("light".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("theme")))
                                    maskColor = Color.argb(160, 255, 255, 255);
                                else
                                    maskColor = Color.argb(120, 0, 0, 0);
                                Picasso.with(currentActivity).load(MainApp.getCurrentUser().getVisit().blurredBackgroundUrl).transform(new BlurTransformation(maskColor)).into(hidingBackgroundImage);

                                try
                                {
                                    if (AppUtils.isTablet())
                                    {
                                        // The tablet list gets its adapter; the social menu is set
                                        // up here only when no fragment exists, complementing the
                                        // check in onCreate.
                                        navigationList.setAdapter(menuAdapter);
                                        if (fragmentManager.getFragments().isEmpty())
                                            setupSocialMenu();
                                    }
                                    else
                                        menuPager.setAdapter(new MenuPagerAdapter(currentActivity, pageAdapters));

                                    // backgroundUrl is read again with getString and resized to
                                    // the image view's size; a JSONException here is caught inside
                                    // this runnable and skips opening home and tracking.
                                    Picasso.with(currentActivity).load(AppUtils.resizeImageUrl(json.getString("backgroundUrl"), backgroundImage)).placeholder(R.drawable.background_choose_screen).into(backgroundImage);

                                    // Home opens when no fragment exists or updateFragment is
                                    // false; otherwise, with more than one fragment and a non-null
                                    // second one, only the bars and background are refreshed.
                                    if (fragmentManager.getFragments().isEmpty() || !updateFragment)
                                        FeatureNavigator.openFeature("/controllers/home_smartphone");
                                    else if (fragmentManager.getFragments().size() > 1 && fragmentManager.getFragments().get(1) != null)
                                        updateForTopFragment();

                                    // The portal opening is tracked with an empty bundle.
                                    TrackLogger.trackEvent("openportal", new Bundle());
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(final Call < ResponseBody > call, Throwable t)
            {
                // On a network failure the loading indicator is hidden, and features and menus
                // keep their previous content.
                unnamed.ApiCallback.hideLoading();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Storing the new intent lets onResume, which follows, read its extras instead of the ones
        // from the launching intent.
        setIntent(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        stopped = false;
        isResumed = true;
        // Dialogs queued while stopped are shown now. The set is emptied after the loop, not
        // during it, because removing elements while iterating a HashSet with for-each throws
        // ConcurrentModificationException.
        for (DialogFragment dialog : pendingDialogs)
            dialog.show(getPortalFragmentManager(), "dialog_to_show");

        pendingDialogs.clear();

        final Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // A "show" extra opens that feature. A "file" extra opens the paper with its title and
            // is then removed, so the file opens on only one resume.
            if (extras.getString("show") != null)
                FeatureNavigator.openFeature(extras.getString("show"));
            if (extras.getString("file") != null)
            {
                PdfDownloadManager.openFile(extras.getString("file"), extras.getString("paperTitle"));
                getIntent().removeExtra("file");
            }

        }

        // A cache-dir file whose name contains CACHE_READY marks ready offline data; cacheFile
        // becomes that file, or null when none exists.
        File[] fileCaches = currentActivity.getCacheDir().listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.contains("CACHE_READY"))
                    return true;
                return false;
            }
        });
        OfflineDownloader.cacheFile = fileCaches.length != 0 ? fileCaches[0] : null;
    }

    /**
     * Back is consumed and goes through navigateBack; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A null event is consumed without any action.
        if (event == null)
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            navigateBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow takes the same path as the back key.
            case android.R.id.home:
                navigateBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The View argument is ignored; this only forwards to navigateBack.
     */
    public void goBack(View view)
    {
        navigateBack();
        return;
    }

    /**
     * First collapses an open phone search view. Then backStackFunction may veto the step. Then it
     * pops when more than one entry remains, or opens home otherwise; e.g. with one entry home
     * opens instead of emptying the stack.
     */
    public static void navigateBack()
    {
        if (!AppUtils.isTablet() && searchView != null && !searchView.isIconified())
        {
            searchView.setIconified(true);
            return;
        }

        boolean canGoBack;
        if (backStackFunction != null)
            canGoBack = backStackFunction.call();
        else
            canGoBack = true;
        if (canGoBack)
        {
            if (fragmentManager.getBackStackEntryCount() > 1)
                fragmentManager.popBackStack();
            else
                FeatureNavigator.openFeature("/controllers/home_smartphone");
        }
    }

    @Subscribe
    public void onEvent(final TickerEvent event)
    {
        // The title work runs on the UI thread because EventBus delivers on the posting thread by
        // default. An empty message restores the site name and hides the up arrow; any other
        // message becomes the capitalized title with an up arrow.
        runOnUiThread(() -> {
            PortalLayoutController.applyToolbarBackground(false);

            if (event.getMessage().length() == 0)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setTitle(AppUtils.capitalize(MainApp.getCurrentUser().getVisit().getSite().getName()));
            }
            else
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(AppUtils.capitalize(event.getMessage()));
            }
        });
    }


    @Subscribe
    public void onEvent(final PortalFeatureEvent event)
    {
        // On tablets loadPortalInfos drops the "more" module, so the "more" branch below relies on
        // the phone layout's menuPager being set.
        String data = event.getValue();

        // "more" moves to the next menu page and wraps around. With 3 pages, going from item 2
        // gives (2 + 1) % 3 = 0.
        if (data.equals("more"))
            menuPager.setCurrentItem((menuPager.getCurrentItem() + 1) % menuPager.getAdapter().getCount());
        else if (data.equals("logout"))
            MainApp.getCurrentUser().getVisit().siteLogout(currentActivity);
        else
        {
            // The back stack is emptied before opening, so the chosen feature becomes the only
            // level under it.
            if (getPortalFragmentManager().getBackStackEntryCount() >= 1)
                FeatureNavigator.popAllBackStack(getPortalFragmentManager());
            FeatureNavigator.openFeature(data);
            // Opening any feature other than "home" cancels a running prefetch.
            if (!data.contentEquals("home") && prefetchTask != null && !prefetchTask.isCancelled())
                prefetchTask.cancel(true);
        }
    }

    @Subscribe
    public void onEvent(OfflineEvent event)
    {
        // Marks the app offline and shows the offline dialog, or queues it when stopped; an
        // offline download that is running has its service stopped.
        offline = true;
        DialogFragment dialog = InfoDialogFragment.newInstance(getString(R.string.offline_title), getString(R.string.offline_text));
        if (stopped)
            pendingDialogs.add(dialog);
        else
            dialog.show(fragmentActivity.getSupportFragmentManager(), "dialog_offline");

        if (OfflineDownloader.serviceIntent != null && OfflineDownloadTask.downloading)
            stopService(OfflineDownloader.serviceIntent);
    }

    @Subscribe
    public void onEvent(OfflineRefreshEvent event)
    {
        // Marks the app online, shows or queues the online dialog, and reloads the portal with
        // updateFragment false, which reopens the home feature.
        offline = false;
        DialogFragment dialog = InfoDialogFragment.newInstance(getString(R.string.online_title), getString(R.string.online_text), getString(R.string.ic_network_online));
        if (stopped)
            pendingDialogs.add(dialog);
        else
            dialog.show(fragmentActivity.getSupportFragmentManager(), "dialog_online");

        ((PortalActivityMain) currentActivity).loadPortalInfos(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("onCreateoptions", "Menu ok ");
        // Tablets inflate the settings and user actions and take the search view from the layout;
        // phones inflate only menu_search, whose item loadPortalInfos shows when the server
        // enables search.
        if (AppUtils.isTablet())
        {
            getMenuInflater().inflate(R.menu.menu_portal_home, menu);
            MenuItem item = menu.findItem(R.id.abSettings);
            MenuItem item_user = menu.findItem(R.id.abUser);

            LinearLayout lLayout = (LinearLayout) item.getActionView();

            userMenuView = (LinearLayout) item_user.getActionView();
            // The user's avatar is loaded into the user action view with the avatar
            // transformation.
            Picasso.with(currentActivity).load(MainApp.getCurrentUser().getAvatar()).transform(new AvatarTransform()).into((ImageView) userMenuView.findViewById(R.id.tvUserAvatar));

            lLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SettingsFragment dialog = new SettingsFragment();
                    dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTransparent);
                    // The settings dialog is frameless with a transparent style and is shown
                    // through a new transaction on the portal fragment manager.
                    dialog.show(fragmentManager.beginTransaction(), "settings_fragment");
                    return;
                }
            });

            userMenuView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    UserInfoDialog dialog = UserInfoDialog.newInstance(null, null, 31, 0);
                    dialog.show(fragmentActivity.getSupportFragmentManager(), "dialog_user_infos");
                    return;
                }
            });

            // The tablet search view comes from the layout; navigateBack collapses the search view
            // only on phones, so this one is left alone there.
            searchView = (SearchView) currentActivity.findViewById(R.id.svPortalSearch);
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_search, menu);
        }
        return true;
    }

    /**
     * Only on tablets: shows the social entry, shows the rewards entry when a rewards link exists,
     * and shows the location entry when the lexicon_locatesite string is not empty.
     */
    public void setupSocialMenu()
    {
        if (AppUtils.isTablet())
        {
            LinearLayout social = (LinearLayout) subMenu.findViewById(R.id.llSocial);
            social.setVisibility(View.VISIBLE);
            social.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SocialDialogFragment dialog = new SocialDialogFragment();
                    dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTransparent);
                    dialog.show(fragmentManager.beginTransaction(), "social_fragment");
                }
            });

            if (!UserVisit.rewardsLink.isEmpty())
            {
                LinearLayout formsContainer = (LinearLayout) subMenu.findViewById(R.id.llRewards);
                formsContainer.setVisibility(View.VISIBLE);
                formsContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Inside this tablet-only branch the ternary yields form_browser, e.g.
                        // link abc opens /controllers/form_browser#linkid=abc.
                        FeatureNavigator.openFeature("/controllers/form_" + (AppUtils.isTablet() ? "browser" : "smartphone") + "#linkid=" + UserVisit.rewardsLink);
                    }
                });
            }

            if (MainApp.getInstance().getResources().getString(R.string.lexicon_locatesite).length() > 0)
            {
                LinearLayout showLocation = (LinearLayout) subMenu.findViewById(R.id.llShowLocation);
                showLocation.setVisibility(View.VISIBLE);
                showLocation.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        FeatureNavigator.openFeature("/module/map/");
                    }
                });
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // From here until onResume, offline dialogs are queued in pendingDialogs rather than
        // shown.
        stopped = true;
        isResumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isResumed = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adapts bars, background and marquee to the name of the top back stack entry. With more than
     * one entry and an unnamed top, nothing changes. An empty stack gives "", which takes the
     * general branch. On tablets "map" also takes the general branch, and "social" leaves
     * everything as it is.
     */
    public static void updateForTopFragment()
    {
        int backStackCount = getPortalFragmentManager().getBackStackEntryCount();
        if (backStackCount > 1 && getPortalFragmentManager().getBackStackEntryAt(backStackCount - 1).getName() == null) return;
        String stackName = backStackCount > 0 ? getPortalFragmentManager().getBackStackEntryAt(backStackCount - 1).getName() : "";

        if (backStackCount >= 1)
            Log.d("stack fragment", "ok" + getPortalFragmentManager().getBackStackEntryAt(backStackCount - 1).getName());
        if (stackName.contentEquals("map") && !AppUtils.isTablet())
        {
            // Phone map view: the bottom bar is hidden, the background image is cleared and the
            // toolbar marquee is stopped.
            PortalLayoutController.hideBottomBar();
            backgroundImage.setImageDrawable(null);
            ToolbarHelper.disableMarquee(toolbar);
        }
        else if (stackName.equals("home"))
        {
            // Home shows both bars, the portal background and the marquee; on phones the bottom
            // bar animates in and the pager toggle is hidden.
            PortalLayoutController.showBottomBar();
            PortalLayoutController.applyBackground();
            ToolbarHelper.enableMarquee(toolbar);
            if (showPagerLayout != null)
            {
                PortalLayoutController.animateBottomBarIn();
                showPagerLayout.setVisibility(View.GONE);
            }
            PortalLayoutController.showTopBar();
        }
        else if (!stackName.contentEquals("social"))
        {
            // Any other feature uses the theme background and hides the top bar; on phones the
            // bottom bar animates out and the pager toggle appears.
            PortalLayoutController.showBottomBar();
            PortalLayoutController.applyThemeBackground();
            ToolbarHelper.disableMarquee(toolbar);
            if (showPagerLayout != null)
            {
                PortalLayoutController.animateBottomBarOut();
                showPagerLayout.setVisibility(View.VISIBLE);
            }
            PortalLayoutController.hideTopBar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Activity results are posted as an event, so any subscriber can handle them.
        ActivityResultEvent event = new ActivityResultEvent(requestCode, resultCode, data);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission results are posted as an event in the same way for subscribers.
        PermissionResult event = new PermissionResult(requestCode, permissions, grantResults);
        EventBus.getDefault().post(event);
    }

    /**
     * Returns the manager stored by onCreate; null before any instance has been created.
     */
    public static FragmentManager getPortalFragmentManager()
    {
        return fragmentManager;
    }
}
