/*
 * Runs the app's main screen. It swaps feature fragments into the fragment_main container and
 * keeps the toolbar title, logo and Up arrow in step with the fragment back stack. It also routes
 * back presses, deep links and notification taps. Most coordination goes over the default
 * EventBus: onEvent overloads react to offline, site, profile, navigation and close events, and
 * some of those events are posted from this class itself. Static fields hold the fragment manager,
 * the current activity, the options menu and open dialogs, so they can be read without an
 * instance. Back-stack entry names double as feature action keys, and the title, menu visibility
 * and duplicate checks all read the top entry's name.
 */
package com.zenlatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.requirements.SystemRequirementsChecker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.layout.AccessFeatureItem;
import com.zenlatia.layout.CustomToolbarItem;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.seh.R;

import dagger.android.AndroidInjection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import unnamed.ActivityResultEvent;
import unnamed.AppUtils;
import unnamed.AvatarTransform;
import unnamed.BeaconTracker;
import unnamed.BookingSearchFragment;
import unnamed.BookingSearchTabletFragment;
import unnamed.BoolHolder;
import unnamed.CarouselEvent;
import unnamed.CloseFragmentEvent;
import unnamed.ConnectionException;
import unnamed.CurrentSiteEvent;
import org.greenrobot.eventbus.EventBus;
import unnamed.EventLoginFragment;
import unnamed.EventsLoginEvent;
import unnamed.ExternalBookingFragment;
import unnamed.FidelityAccountFragment;
import unnamed.LoginNameFragment;
import unnamed.LoginPasswordFragment;
import unnamed.MembershipAccountFragment;
import unnamed.MembershipLoginFragment;
import unnamed.UserLoginFragment;
import unnamed.OfflineEvent;
import unnamed.OfflineFragment;
import unnamed.OfflineRefreshEvent;
import unnamed.OnlineCheckinFragment;
import unnamed.OnlineCheckinPrescreenFragment;
import unnamed.PermissionResult;
import unnamed.PostStayFragment;
import unnamed.PreAccessFragment;
import unnamed.ProfileUpdatedEvent;
import unnamed.SearchTextFragment;
import unnamed.SearchTreeFragment;
import unnamed.SitesAroundEvent;
import unnamed.SitesListFragment;
import org.greenrobot.eventbus.Subscribe;
import unnamed.TextValue;
import unnamed.GeoSearchFragment;
import unnamed.AroundSiteDialog;
import unnamed.CurrentSiteDialog;
import unnamed.ToolbarHelper;

/**
 * Registered on the default EventBus from onCreate until onDestroy, so the onEvent handlers below
 * only fire while an instance is alive.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and returned by currentFragmentManager; it is null until the first onCreate
     * and afterwards points at the most recently created activity's manager.
     */
    private static FragmentManager fragmentManager;
    /**
     * Each dialog reference is kept so the matching event handler can dismiss a still-visible
     * earlier copy before showing a new one, instead of stacking them.
     */
    private static DialogFragment sitesCurrentDialog;
    private static DialogFragment sitesAroundDialog;
    private static DialogFragment eventsLoginDialog;
    /**
     * Captured in onCreateOptionsMenu; the ProfileUpdatedEvent handler writes the user name and
     * avatar into its action views and does nothing while it is null.
     */
    private static Menu optionsMenu;
    /**
     * Optional guard read by the CloseFragmentEvent handler: when set and it returns false, the
     * back request is ignored entirely.
     */
    public static BackStackFunction backPressCondition;
    /**
     * Read by the booking-cancel popup item; a null or empty value makes that item do nothing.
     */
    public static String bookingUrl = "";
    /**
     * Set in onCreate and onCreateOptionsMenu, cleared in onDestroy; updateActionBar skips
     * invalidating the menu while it is null.
     */
    public static Activity currentActivity;
    public static Toolbar toolbar;
    private View featuresView;
    private static boolean stateFlag;
    /**
     * Limits the automatic opening of the poststay screen to once per onCreate: reset there, set
     * the first time the BoolHolder handler posts the poststay action.
     */
    private static boolean poststayShown;
    private FirebaseAnalytics analytics;
    /**
     * Maps back-stack entry names to toolbar titles; rebuilt in onCreate from two parallel string
     * arrays, so key i pairs with value i.
     */
    private static HashMap<String, String> fragmentTitles = new HashMap<>();
    /**
     * Holds the data URI of a launching VIEW intent, or null; it is written only in onCreate.
     */
    public static Uri pendingUri;
    /**
     * Filled by AndroidInjection.inject at the top of onCreate, so it is null before that;
     * trackNotificationEvent sends its request through it.
     */
    @Inject
    public Api.LuApi luApi;

    /**
     * Sets up injection, the event subscription, analytics, the toolbar and the feature registry,
     * then starts user registration or site loading and beacon setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // dagger-android requires injection before super.onCreate, so luApi is ready for anything
        // that runs during restoration.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        // Stored before any event handler can run, because those handlers reach the manager only
        // through currentFragmentManager.
        fragmentManager = getSupportFragmentManager();

        AppUtils.initLogging();
        AppUtils.applyScreenOrientation(MainActivity.this);

        //subscribe Bus
        EventBus.getDefault().register(this);

        //track screen default
        analytics = FirebaseAnalytics.getInstance(this);
        // "Home" is the default screen name; the bookingSearch and membershipLogin actions set
        // their own names later.
        analytics.setCurrentScreen(this, "Home", null);

        //handle deepLinking Intents
        String appLinkAction = getIntent().getAction();
        Uri appLinkData = getIntent().getData();
        // Only a VIEW intent carrying data counts as a deep link; anything else sets the static
        // field to null, so a URI from an earlier instance is not carried over.
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
            pendingUri = appLinkData;
        } else {
            pendingUri = null;
        }

        setContentView(R.layout.main);
        getWindow().setBackgroundDrawable(null);
        // Reset per creation, so a recreated activity may open the poststay screen once again.
        poststayShown=false;

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {

            setSupportActionBar(toolbar);
            // Any non-empty font_name resource switches the toolbar to the serif typeface; the
            // resource's text itself is only checked for length.
            if (getApplicationContext().getString(R.string.font_name).length() > 0) {
                AppUtils.applyToolbarFont(toolbar, Typeface.SERIF);
            }
            // When the logo flag is "true", the text title is hidden and the ab_image_title custom
            // view is shown in its place.
            if (getResources().getString(R.string.has_action_bar_logo).equals("true") && getSupportActionBar() != null) {
                getSupportActionBar().setCustomView(R.layout.ab_image_title);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                ToolbarHelper.padLogo(toolbar, MainActivity.this);
            }
        }
        // An always_show_actionbar value of "false" hides the toolbar completely; the title logic
        // below still updates it.
        if (getString(R.string.always_show_actionbar).equals("false")) {
            toolbar.setVisibility(View.GONE);
        }


        // Builds the current user's accessFeatures map from the layout; this map later drives the
        // active-feature counts in updateActionBar and the BoolHolder handler.
        LinearLayout accessFeatures = findViewById(R.id.accessFeatures);
        if (accessFeatures != null) {
            collectAccessFeatures(accessFeatures);
        }
        // Stays null when the layout has no accessFeatures view.
        featuresView = accessFeatures;

        currentActivity = MainActivity.this;
        fragmentTitles = AppUtils.buildMapFromArrays(MainActivity.this, R.array.fragments_title_key, R.array.fragments_title_values);
        // Every back-stack change re-runs updateActionBar, so the title, Up arrow and menu follow
        // whichever entry is on top.
        fragmentManager.addOnBackStackChangedListener(() -> updateActionBar(getSupportFragmentManager(), getSupportActionBar(), toolbar));

        // An unregistered user is registered with the screen's max and min sizes. A registered
        // user loads sites only on a fresh start (no saved state, empty back stack) and only when
        // the device is registered or auto_login is "false".
        if (!MainApp.getCurrentUser().isRegistered()) {
            MainApp.getCurrentUser().register(AppUtils.getMaxScreenSize(this), AppUtils.getMinScreenSize(this));
        } else {
            if (savedInstanceState == null && fragmentManager.getBackStackEntryCount() == 0 && (MainApp.getCurrentUser().registeredDevice || MainApp.getInstance().getString(R.string.auto_login).equals("false"))) {
                try {
                    MainApp.getCurrentUser().userSites(false);
                    analytics.setUserId(MainApp.getCurrentUser().getId());
                } catch (ConnectionException e) {
                    // A connection failure while loading sites falls back to a new registration
                    // rather than leaving the user without sites.
                    MainApp.getCurrentUser().register(AppUtils.getMaxScreenSize(this), AppUtils.getMinScreenSize(this));
                }
            }
        }

        //Estimote.
        SystemRequirementsChecker.check(MainActivity.this, missingRequirements -> {
            if (missingRequirements.size() == 0) {
                EstimoteSDK.initialize(getApplicationContext(), getString(R.string.estimote_app_id), getString(R.string.estimote_app_token));
                EstimoteSDK.enableDebugLogging(true);
                // The beacons manager is created only when none exists yet, which keeps a single
                // instance across activity recreations.
                if (MainApp.getCurrentUser()!=null
                && MainApp.getCurrentUser().isBeaconsManagerNull()){
                    MainApp.getCurrentUser().getBeaconsManager();
                    BeaconTracker.checkRequirements(false,currentActivity);
                }
            }
        });
    }

    /**
     * Depth-first walk of the view tree. An AccessFeatureItem is recorded under its action and not
     * searched further. Other ViewGroups are descended into. If two items share an action, the one
     * met later replaces the earlier one in the map.
     */
    public static void collectAccessFeatures(ViewGroup group) {
        for (int i = 0, count = group.getChildCount(); i < count; ++i) {
            View view = group.getChildAt(i);
            if (view instanceof AccessFeatureItem) {
                AccessFeatureItem featureItem = (AccessFeatureItem) view;
                MainApp.getCurrentUser().accessFeatures.put(featureItem.getAction(), featureItem);
            } else if (view instanceof ViewGroup) {
                collectAccessFeatures((ViewGroup) view);
            }
        }
    }

    /**
     * Chooses between a "home" look (main title or logo, no Up arrow) and a "screen" look
     * (per-entry title, Up arrow) from the top back-stack entry and how many features are active,
     * then refreshes the options menu.
     */
    public void updateActionBar(FragmentManager fm, ActionBar actionBar, Toolbar toolbar) {
        boolean isBackStatus;
        // An empty stack, or a top entry named preaccess_screen, counts as home.
        isBackStatus = fm.getBackStackEntryCount() > 0 && !fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals("preaccess_screen");

        // Counts features that are active and have an action; the result decides whether a
        // single-feature app shows screens with the home look.
        int activeFeatures = 0;
        for (Map.Entry<String, AccessFeatureItem> featureItem : MainApp.getCurrentUser().accessFeatures.entrySet()) {
            if (featureItem.getValue().isActive() && featureItem.getValue().getAction() != null)
                activeFeatures++;
        }

        // Stays empty when the stack is empty, so the name checks below simply fail.
        String stackBackTag = "";
        if (fm.getBackStackEntryCount() >= 1) {
            stackBackTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        }

        // The home look wins when not in a back state, or when at most one feature is active,
        // except for searchText (unless app_code is newrest) and any externalBooking entry.
        // Example: one active feature with "sitesList" on top gives the home look; with
        // "externalBooking" on top it takes the screen look and shows Up.
        if (!isBackStatus || (activeFeatures <= 1 && !(stackBackTag.equals("searchText")
                && !(MainActivity.currentActivity.getString(R.string.app_code).equals("newrest")))
                && !(stackBackTag.contains("externalBooking")))) {
            actionBar.setTitle(MainApp.getInstance().getString(R.string.main_activity_title));
            if (MainApp.getInstance().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                ToolbarHelper.padLogo(toolbar, MainActivity.currentActivity);
            }
            actionBar.setDisplayHomeAsUpEnabled(false);

            // On seh tablets the feature column is hidden on the home look and shown again for
            // listed screens other than enterPortal.
            if (MainApp.getInstance().getString(R.string.app_code).equals("seh") && AppUtils.isTablet()) {
                featuresView.setVisibility(View.GONE);
            }
        } else {
            // Only these entry names, or names containing "membership", get the screen look; any
            // other top entry leaves the bar as it was, apart from the menu refresh.
            if (Arrays.asList(
                    "searchGeo",
                    "searchTree",
                    "searchText",
                    "loginKey",
                    "loginPassword",
                    "sitesList", "poststay",
                    "fidelityAccount",
                    "userLogin",
                    "bookingSearch",
                    "bookingSearchResult",
                    "externalBooking",
                    "externalWebsite",
                    "enterPortal",
                    "preOnlineCheckin",
                    "onlineCheckin").contains(stackBackTag)
                    || stackBackTag.contains("membership")) {
                if (!(stackBackTag.equals("enterPortal"))
                        && MainApp.getInstance().getString(R.string.app_code).equals("seh") && AppUtils.isTablet()) {
                    featuresView.setVisibility(View.VISIBLE);
                }
                if (fm.getBackStackEntryCount() > 0) {
                    // The title is looked up in fragmentTitles by entry name; an empty mapped
                    // value leaves the previous title in place.
                    StringBuilder entryName = new StringBuilder().append(fragmentTitles.get(stackBackTag));
                    if (entryName.length() > 0)
                        actionBar.setTitle(entryName.toString());
                    actionBar.setDisplayShowTitleEnabled(true);
                    if (MainApp.getInstance().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                    actionBar.setDisplayHomeAsUpEnabled(true);
                } else {
                    if (MainApp.getInstance().getString(R.string.booking_engine).equals("true")) {
                        //hide action bar title
                        if (MainApp.getInstance().getResources().getString(R.string.has_action_bar_logo).equals("true")) {
                            actionBar.setDisplayShowCustomEnabled(true);
                            actionBar.setDisplayShowTitleEnabled(false);
                            ToolbarHelper.padLogo(toolbar, MainActivity.currentActivity);
                        } else {
                            actionBar.setTitle("");
                        }
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                }
                // Every listed screen except externalWebsite gets the title entry animation.
                if (!stackBackTag.equals("externalWebsite")) {
                    ToolbarHelper.animateTitleIn(toolbar, 2);
                }
            }
        }

        //invalidate options menu to hide or show programmatically,calls onPrepareOptionsMenu
        if (!(currentActivity == null) && !currentActivity.isDestroyed()) {
            currentActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Runs on the posting thread. It clears the whole back stack and shows the offline screen as
     * the single "offline" entry; allowing state loss lets this commit even after the activity has
     * saved its state.
     */
    @Subscribe()
    public void onEvent(OfflineEvent event) {

        AppUtils.popAllBackStack(currentFragmentManager());

        currentFragmentManager().beginTransaction()
                .replace(R.id.fragment_main, new OfflineFragment())
                .addToBackStack("offline")
                .commitAllowingStateLoss();
    }

    /**
     * Clears the stack and reloads the user's sites; as in onCreate, a connection failure falls
     * back to registration.
     */
    @Subscribe()
    public void onEvent(OfflineRefreshEvent event) {

        AppUtils.popAllBackStack(currentFragmentManager());
        try {
            MainApp.getCurrentUser().userSites(false);
        } catch (ConnectionException e) {
            MainApp.getCurrentUser().register(AppUtils.getMaxScreenSize(MainActivity.currentActivity), AppUtils.getMinScreenSize(MainActivity.currentActivity));
        }
    }

    /**
     * The new intent is not stored with setIntent, so getIntent and onResume still see the
     * original launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A notification intent carries a "target" extra: the app navigates there and reports an
        // "open" event with the extras' udid and csid.
        if(intent.getExtras() != null && intent.getExtras().containsKey("target")) {
            navigateTo(intent.getExtras().getString("target"), intent.getExtras().getString("link_external"));
            trackNotificationEvent(intent.getExtras().getString("udid"), intent.getExtras().getString("csid"), "open");
        }

        if(intent.getData() != null){
            handleDeepLink(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data is cleared after handling, so resuming again does not start the same visit
        // twice.
        if(getIntent().getData() != null){
            handleDeepLink(getIntent());
            getIntent().setData(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On seh tablets the soft keyboard is set not to resize or pan the window.
        if (MainApp.getInstance().getString(R.string.app_code).equals("seh") && AppUtils.isTablet()) {
            LinearLayout wrapperFeatures = currentActivity.findViewById(R.id.wrapperFeatures);
            currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            Log.d("height", "height" + AppUtils.getMinScreenSize(this) + "//" + wrapperFeatures.getMinimumHeight());
        }
    }

    /**
     * Handles both hardware back and toolbar Up. Example: with preaccess_screen "false" and one
     * entry, the activity finishes instead of popping to an empty container. A top entry named
     * preaccess_screen, or an empty stack, also finishes. Otherwise one entry is popped.
     */
    @Subscribe()
    public void onEvent(CloseFragmentEvent event) {
        // Defaults to closing when no backPressCondition is set.
        Boolean show=true;
        AppUtils.hideKeyboard(currentActivity);
        if (backPressCondition != null) {
            show = backPressCondition.call();
        }
        if (show) {
            if (getString(R.string.preaccess_screen).equals("false") && currentFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else if (currentFragmentManager().getBackStackEntryCount() > 0
                    && !currentFragmentManager().getBackStackEntryAt(currentFragmentManager().getBackStackEntryCount() - 1).getName().equals("preaccess_screen")) {
                currentFragmentManager().popBackStack();
            } else {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CarouselEvent carouselEvent) {
        // Only when display_carrousel is "true": the welcome slider starts and this activity
        // finishes, so back from the slider does not return here.
        if (getString(R.string.display_carrousel).equals("true")) {
            Intent intent = new Intent(this, WelcomeSliderActivity.class);
            currentActivity.startActivity(intent);
            currentActivity.finish();
        }
    }

    /**
     * Pushes the current user's name and avatar into the menu's action views; it is posted at the
     * end of onCreateOptionsMenu so every freshly built menu gets filled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProfileUpdatedEvent event) {
        if (MainApp.getCurrentUser() != null) {
            if (optionsMenu != null) {
                ((TextView) optionsMenu.findItem(R.id.user_name)
                        .getActionView()
                        .findViewById(R.id.tvUserName)).setText(MainApp.getCurrentUser().getName());

                // Picasso loads the avatar asynchronously and applies AvatarTransform before
                // placing it in the image view.
                if (MainApp.getCurrentUser().getAvatar() != null) {
                    Picasso.with(this)
                            .load(MainApp.getCurrentUser().getAvatar())
                            .transform(new AvatarTransform())
                            .into((ImageView) optionsMenu.findItem(R.id.user_avatar).getActionView().findViewById(R.id.ivUserAvatar));
                }
            }
        }
    }

    /**
     * Decides the landing screen. A current site posts CurrentSiteEvent. Otherwise a site on
     * location posts SitesAroundEvent, then either the pre-access screen is shown or the active
     * features decide what opens. Finally any notification target in the launching intent is
     * handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BoolHolder event) {
        if (MainApp.getCurrentUser().siteCurrent != null && MainApp.getCurrentUser().siteCurrent.getKey() != null) {
            EventBus.getDefault().post(new CurrentSiteEvent());
        } else {
            if (MainApp.getCurrentUser().siteOnSite != null && MainApp.getCurrentUser().siteOnSite.getKey() != null) {
                EventBus.getDefault().post(new SitesAroundEvent());
            }
            if (getString(R.string.preaccess_screen).equals("true")) {
                currentFragmentManager().beginTransaction()
                        .replace(R.id.fragment_main, new PreAccessFragment())
                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .addToBackStack("preaccess_screen")
                        .commitAllowingStateLoss();
            } else {
                // True only when a poststay feature exists, is active, and its extras hold true
                // under "visited+key".
                Boolean isPoststay = MainApp.getCurrentUser().accessFeatures.containsKey("poststay") && MainApp.getCurrentUser().accessFeatures.get("poststay").isActive() && MainApp.getCurrentUser().accessFeatures.get("poststay").getExtras().getBoolean("visited+key", false);
                String key = "";
                int nActive = 0;
                // Each feature's invalidate is called before isActive is read. Map keys are
                // unique, so every active entry with a non-null key is counted once and key ends
                // as the last one counted.
                for (Map.Entry<String, AccessFeatureItem> featureItem : MainApp.getCurrentUser().accessFeatures.entrySet()) {
                    featureItem.getValue().invalidate();
                    if (featureItem.getValue().isActive())
                        if (featureItem.getKey() != null && (key == null || !key.equals(featureItem.getKey()))) {
                            ++nActive;
                            key = featureItem.getKey();
                        }
                }

                // Example: active searchText and bookingSearch give nActive 2 and the feature
                // column is shown; only sitesList active gives nActive 1, the column is hidden and
                // TextValue("sitesList") opens that screen directly.
                if (nActive>1) {
                    featuresView.setVisibility(View.VISIBLE);

                }
                // Tablets with zero or several active features and no poststay get the pre-access
                // screen.
                if (nActive != 1 && !isPoststay && AppUtils.isTablet()) {
                    currentFragmentManager().beginTransaction()
                            .replace(R.id.fragment_main, new PreAccessFragment())
                            .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                            .addToBackStack("preaccess_screen")
                            .commitAllowingStateLoss();
                }
                if (nActive == 1) {
                    featuresView.setVisibility(View.GONE);
                    EventBus.getDefault().post(new TextValue(key));
                } else {
                    if (isPoststay) {
                        featuresView.setVisibility(View.GONE);
                        if (!poststayShown) {
                            poststayShown = true;
                            EventBus.getDefault().post(new TextValue("poststay"));
                        }
                    }
                }
            }
        }

        // The target extras are removed after use, so a later BoolHolder event does not navigate
        // again.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("target")) {
            navigateTo(getIntent().getExtras().getString("target"), getIntent().getExtras().getString("link_external"));
            trackNotificationEvent(getIntent().getExtras().getString("udid"), getIntent().getExtras().getString("csid"), "open");
            getIntent().removeExtra("target");
            getIntent().removeExtra("link_external");
        }
    }

    /**
     * Maps an action key to its fragment and pushes it. It runs on the posting thread. An action
     * with no case leaves fragment null, so nothing is committed, though the feature highlighting
     * still changes.
     */
    @Subscribe()
    public void onEvent(TextValue event) {
        String action = event.getValue();
        Fragment fragment = null;

        // Highlights the feature matching the action and clears the others; an entry with a null
        // key is always marked selected.
        for (Map.Entry<String, AccessFeatureItem> featureItem : MainApp.getCurrentUser().accessFeatures.entrySet()) {
            if (featureItem.getKey() == null || action.equals(featureItem.getKey()))
                featureItem.getValue().setSelected(true);
            else
                featureItem.getValue().setSelected(false);
        }

        switch (action) {
            case "searchGeo":
                fragment = new GeoSearchFragment();
                break;

            case "searchText":
                fragment = new SearchTextFragment();
                break;

            case "searchTree":
                fragment = new SearchTreeFragment();
                // The stored search tree is passed as a string argument only when one exists.
                if (MainApp.getCurrentUser().searchTree != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tree", MainApp.getCurrentUser().searchTree.toString());
                    fragment.setArguments(bundle);
                }
                break;

            case "sitesList":
                fragment = new SitesListFragment();
                break;

            case "poststay":
                fragment = new PostStayFragment();
                break;

            case "loginKey":
                fragment = new LoginNameFragment();
                break;

            case "loginPassword":
                fragment = new LoginPasswordFragment();
                break;

            case "eventsLogin":
                // On tablets the events login opens as a dialog through EventsLoginEvent, so no
                // fragment is pushed.
                if (AppUtils.isTablet()) {
                    EventsLoginEvent eventLogin = new EventsLoginEvent();
                    EventBus.getDefault().post(eventLogin);
                } else {
                    fragment = new EventLoginFragment();
                }
                break;

            case "bookingSearch":
                analytics.setCurrentScreen(MainActivity.this, "Booking Search", null);
                if (AppUtils.isTablet()) {
                    fragment = new BookingSearchTabletFragment();
                } else {
                    fragment = new BookingSearchFragment();
                }
                break;

            case "membershipLogin":
                analytics.setCurrentScreen(MainActivity.this, "Login Membership", null);
                // A non-empty membership URL means the user already has an account screen to open;
                // otherwise the login form is shown.
                if (MainApp.getCurrentUser().getMembershipUrl().length() > 0) {
                    fragment = new MembershipAccountFragment();
                } else {
                    fragment = new MembershipLoginFragment();
                }
                break;

            case "fidelityAccount":
                fragment = new FidelityAccountFragment();
                break;

            case "preOnlineCheckin":
                fragment = new OnlineCheckinPrescreenFragment();
                break;
            case "onlineCheckin":
                fragment = new OnlineCheckinFragment();
                break;

            case "externalBooking":
                fragment = new ExternalBookingFragment();
                break;
            case "userLogin":
                fragment = new UserLoginFragment();
                break;
        }

        // This local copy hides the static field of the same name but holds the same manager.
        FragmentManager fragmentManager = currentFragmentManager();
        //prevent duplicates by checking backstack entries
        if (fragment != null) {
            // The entry is named after the action, which is what updateActionBar and
            // fragmentTitles key on. If that action is already on top, nothing is pushed. Example:
            // opening searchText twice leaves a single searchText entry.
            if(fragmentManager.getBackStackEntryCount() == 0 || !fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals(action))
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .replace(R.id.fragment_main, fragment)
                        .addToBackStack(action)
                        .commitAllowingStateLoss();
        }
    }

    /**
     * Replaces any visible current-site dialog. For newrest, unless the user has logged out, it
     * starts a visit on the current site's key, skipping an empty key. Otherwise it shows
     * CurrentSiteDialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentSiteEvent event) {
        if (sitesCurrentDialog != null && sitesCurrentDialog.isVisible()) {
            sitesCurrentDialog.dismiss();
        }

        // Work is skipped once the manager is destroyed, since a dialog cannot be shown through it
        // then.
        if (!currentFragmentManager().isDestroyed()) {
            if (getString(R.string.app_code).equals("newrest") && !MainApp.getCurrentUser().hasLoggedOut) {
                String sck = MainApp.getCurrentUser().siteCurrent.getKey();
                if (!sck.equals("")) {
                    MainApp.getCurrentUser().startVisit(sck, "current");
                }
            } else {
                sitesCurrentDialog = new CurrentSiteDialog();
                sitesCurrentDialog.show(currentFragmentManager().beginTransaction(), "sitesCurrent");
            }
        }
    }

    /**
     * Same replace-then-show pattern as the current-site dialog, tagged "sitesAround".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SitesAroundEvent event) {

        if (sitesAroundDialog != null && sitesAroundDialog.isVisible()) {
            sitesAroundDialog.dismiss();
        }

        if (!currentFragmentManager().isDestroyed()) {
            sitesAroundDialog = new AroundSiteDialog();
            sitesAroundDialog.show(currentFragmentManager().beginTransaction(), "sitesAround");
        }
    }

    /**
     * Shows the events login as a dialog; it is reached from the tablet path of the eventsLogin
     * action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventsLoginEvent event) {

        if (eventsLoginDialog != null && eventsLoginDialog.isVisible()) {
            eventsLoginDialog.dismiss();
        }

        if (!currentFragmentManager().isDestroyed()) {
            eventsLoginDialog = new EventLoginFragment();
            eventsLoginDialog.show(currentFragmentManager().beginTransaction(), "eventsLogin");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
        We have to propagate the result in any of the activities started directly by the current fragment.
        */
        ActivityResultEvent event = new ActivityResultEvent(requestCode, resultCode, data);
        // super is not called, so the result reaches listeners only through ActivityResultEvent.
        EventBus.getDefault().post(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        /*
        Permission result might be asked directly from the current fragment. To handle this we need
        to propagate back a result to the required fragment
        */
        PermissionResult event = new PermissionResult(requestCode, permissions, grantResults);
        // super is not called here either; subscribers match requestCode themselves.
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Only the activity reference is cleared; the static manager, menu and dialog fields keep
        // their last values.
        currentActivity = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the toolbar menu and wires each CustomToolbarItem by its action string; "none"
     * items stay unwired. It also sets each item's visibility from whether the screen is at home.
     * It runs again after each invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ab_menu, menu);
        optionsMenu = menu;
        currentActivity = MainActivity.this;
        MenuItem item;
        String action;

        for (int i = 0, count = menu.size(); i < count; ++i) {
            item = menu.getItem(i);
            if ((item != null)
                    && (item.getActionView() instanceof CustomToolbarItem)) {

                CustomToolbarItem customToolbarItem = (CustomToolbarItem) item.getActionView();

                action = customToolbarItem.getAction();
                if (!action.equals("none")) {

                    customToolbarItem.setClickable(true);
                    // The listener reads the action from the clicked view at click time, so one
                    // lambda serves every item.
                    customToolbarItem.setOnClickListener(v -> {
                        switch (((CustomToolbarItem) v).getAction()) {
                            case "popupMenu":
                                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                                popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
                                popupMenu.setOnMenuItemClickListener(menuItem -> {
                                    AlertDialog dialog;
                                    switch (menuItem.getItemId()) {
                                        case R.id.it_version:
                                            String versionName = "";
                                            // If the package lookup fails, the version name stays
                                            // empty and the dialog still opens.
                                            try {
                                                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                            } catch (PackageManager.NameNotFoundException e) {
                                            }
                                            // The message combines the platform SDK level, the app
                                            // version name and the user's device id.
                                            new AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
                                                    .setTitle(getString(R.string.label_settings_version))
                                                    .setMessage(
                                                            "e-Concierge" +
                                                                    " : " +
                                                                    Build.VERSION.SDK_INT +
                                                                    "-" + versionName +
                                                                    "\n" + "\u00A9" + " Example Apps & Example Hotels" +
                                                                    "\n" +
                                                                    MainApp.getCurrentUser().getDeviceId()
                                                    )
                                                    .setPositiveButton(R.string.button_close, (dialogInterface, which) -> dialogInterface.dismiss())
                                                    .create().show();
                                            break;
                                        case R.id.it_legals:
                                            dialog = new AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
                                                    .setTitle(getString(R.string.label_settings_legals))
                                                    .setMessage(Html.fromHtml(getString(R.string.label_menu_bw_legal_notive)))
                                                    .setPositiveButton(R.string.button_close, (dialogInterface, which) -> dialogInterface.dismiss())
                                                    .create();
                                            dialog.show();
                                            // The message view is looked up after show(), once the
                                            // dialog's views exist; LinkMovementMethod then makes
                                            // the HTML links tappable.
                                            TextView textView = dialog.findViewById(android.R.id.message);
                                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                                            textView.setLinksClickable(true);
                                            break;
                                        case R.id.it_support:
                                            dialog = new AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
                                                    .setTitle(getString(R.string.label_settings_support))
                                                    .setMessage(Html.fromHtml(getString(R.string.label_menu_support)))
                                                    .setPositiveButton(R.string.button_close, (dialogInterface, which) -> dialogInterface.dismiss())
                                                    .create();
                                            dialog.show();
                                            TextView supportMessageView = dialog.findViewById(android.R.id.message);
                                            // The support text uses SpanClickMovementMethod
                                            // instead, which reacts only to taps on clickable
                                            // spans.
                                            supportMessageView.setMovementMethod(SpanClickMovementMethod.shared());

                                            supportMessageView.setClickable(true);
                                            supportMessageView.setLongClickable(true);
                                            supportMessageView.setLinksClickable(true);
                                            break;
                                        case R.id.it_help:
                                            // Returning to help restarts the welcome slider and
                                            // finishes this activity.
                                            Intent intent = new Intent(currentActivity, WelcomeSliderActivity.class);
                                            currentActivity.startActivity(intent);
                                            currentActivity.finish();
                                            break;
                                        case R.id.it_advisor:
                                            dialog = new AlertDialog.Builder(currentActivity, R.style.Theme_AlertDialog)
                                                    .setTitle(getString(R.string.label_settings_advisor))
                                                    .setMessage(Html.fromHtml(getString(R.string.label_menu_bw_advisor)))
                                                    .setPositiveButton(R.string.button_close, (dialogInterface, which) -> dialogInterface.dismiss())
                                                    .create();
                                            dialog.show();
                                            TextView advisorMessageView = dialog.findViewById(android.R.id.message);
                                            advisorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                            advisorMessageView.setLinksClickable(true);
                                            break;

                                        case R.id.it_share:
                                            // Shares a plain-text store link built from this app's
                                            // package name through the system chooser.
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                                    "https://play.google.com/store/apps/details?id=" + getPackageName());
                                            sendIntent.setType("text/plain");
                                            startActivity(sendIntent);
                                            break;

                                        // Opens ExternalBookingFragment with the stored booking
                                        // URL as argument, named "externalBooking" so
                                        // updateActionBar gives it the screen look.
                                        case R.id.it_booking_cancel:
                                            if (bookingUrl != null && bookingUrl.length() > 0) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("bookingUrl", bookingUrl);

                                                ExternalBookingFragment externalBookingFragment = new ExternalBookingFragment();
                                                externalBookingFragment.setArguments(bundle);
                                                getSupportFragmentManager().beginTransaction()
                                                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                                        .replace(R.id.fragment_main, externalBookingFragment)
                                                        .addToBackStack("externalBooking")
                                                        .commitAllowingStateLoss();
                                            }
                                            break;

                                        case R.id.clear_user:
                                            MainApp.getCurrentUser().clearUser(currentActivity);
                                            break;
                                    }

                                    return true;
                                });
                                popupMenu.show();
                                break;

                            case "logout":
                                MainApp.getCurrentUser().clearUser(currentActivity);
                                break;

                            case "showCarrousel":
                                EventBus.getDefault().post(new CarouselEvent());
                                break;
                        }
                    });
                }
                // Each item decides for itself whether to show, given true at home (empty stack or
                // preaccess_screen on top) and false on any pushed screen.
                menu.getItem(i).setVisible(customToolbarItem.isVisible(fragmentManager.getBackStackEntryCount() == 0 || fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("preaccess_screen")));
            }
        }

        // Fills the new menu's name and avatar views through the profile handler.
        EventBus.getDefault().post(new ProfileUpdatedEvent());
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            // Hardware back takes the same CloseFragmentEvent path as toolbar Up.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                EventBus.getDefault().post(new CloseFragmentEvent());
            }
        }
        // Back is consumed, so it never reaches the default handling, and closing always goes
        // through CloseFragmentEvent. Other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * matches() requires the whole path to fit, and group 2 is everything after "/key/", slashes
     * included. Example: "/key/ABC" starts a visit on "ABC"; "/open/key/ABC" does not match;
     * "/key/" starts a visit with an empty key.
     */
    public void handleDeepLink(Intent intent){
        //path format: /key/<key>
        String pathSegment = intent.getData().getPath();
        Pattern pattern = Pattern.compile("(/key/)(.*)");
        Matcher matcher = pattern.matcher(pathSegment);
        boolean b = matcher.matches();
        if(b){
            String key = matcher.group(2);

            //start a visit if the key is valid
            MainApp.getCurrentUser().startVisit(key, "current");
        }
    }

    /**
     * Up posts CloseFragmentEvent; every item selection is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            EventBus.getDefault().post(new CloseFragmentEvent());
        }
        return true;
    }

    /**
     * Null before the first onCreate; after a recreation it returns the newest activity's manager.
     */
    public static FragmentManager currentFragmentManager() {
        return fragmentManager;
    }

    /**
     * Touch handling for text views that should only react to ClickableSpans; touches elsewhere
     * are left to the view.
     */
    public static  class SpanClickMovementMethod extends BaseMovementMethod {
        private static SpanClickMovementMethod instance;

        /**
         * A single instance is created on first use and reused by every caller.
         */
        public static SpanClickMovementMethod shared() {
            if (instance == null) {
                instance = new SpanClickMovementMethod();
            }

            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Press highlights the span under the finger by selecting its range; release fires its
            // onClick.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Converts view coordinates to layout coordinates: padding is subtracted and
                // scroll added. Example: a touch at x 120 with left padding 20 and no scroll reads
                // layout x 100.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Spans covering the touched character offset; only the first one is used.
                ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

                if (spans.length > 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(spans[0]),
                                buffer.getSpanEnd(spans[0]));
                    }
                    return true;
                }

                // A press or release off any span clears a selection left from an earlier press.
                Selection.removeSelection(buffer);
            }

            // Returning false lets the TextView handle moves, cancels and off-span taps itself.
            return false;
        }

        @Override
        public boolean canSelectArbitrarily() {
            return false;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            // A fresh text starts with no highlighted span.
            Selection.removeSelection(text);
        }
    }

    /**
     * Reports a notification event with the user's auth, the notification id and the concierge id;
     * nothing is sent when the concierge id is empty.
     */
    public void trackNotificationEvent(String notificationId, String concierge, String event) {
        if(!concierge.equals(""))
            try {
                JSONObject body = new JSONObject();
                body.put("auth", MainApp.getCurrentUser().getAuth());
                body.put("udid", notificationId);
                body.put("csid", concierge);
                body.put("event", event);


                // The request runs on a new thread and its result is observed on the main thread;
                // errors only print a stack trace.
                RequestBody bodys = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
                luApi.trackNotificationEvent(bodys)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {}, Throwable::printStackTrace);
            } catch (Exception e) {
            }

    }

    /**
     * Maps a notification target to a screen: "external" opens ExternalActivity with the link;
     * book, econcierge and fidelity push the same fragments, under the same entry names, as the
     * matching feature actions; "home" pops back to the bottom entry. Unknown targets do nothing,
     * and no duplicate check is made.
     */
    public void navigateTo(String to, String externalLink) {
        if(to.equals("external")) {
            Intent intent = new Intent(currentActivity, ExternalActivity.class);
            intent.putExtra("url", externalLink);
            startActivity(intent);
        } else {
            Fragment fragmentToNavigate = null;
            String fragmentName = "";

            if(to.equals("book")) {
                fragmentToNavigate = (AppUtils.isTablet()) ? new BookingSearchTabletFragment() : new BookingSearchFragment();
                fragmentName = "bookingSearch";
            } else if(to.equals("econcierge")) {
                fragmentToNavigate = new SearchTextFragment();
                fragmentName = "searchText";
            } else if(to.equals("fidelity")) {
                fragmentName = "membershipLogin";
                if (MainApp.getCurrentUser().getMembershipUrl().length() > 0) {
                    fragmentToNavigate = new MembershipAccountFragment();
                } else {
                    fragmentToNavigate = new MembershipLoginFragment();
                }
            } else if(to.equals("home")) {
                FragmentManager fragmentManager = MainActivity.currentFragmentManager();
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 1) {
                    // The pop count is fixed before the loop, and immediate pops run
                    // synchronously. Example: four entries give three pops, leaving only the
                    // bottom entry.
                    for(int i = 0, popCount = fragmentManager.getBackStackEntryCount() - 1; i < popCount; i++) {
                        fragmentManager.popBackStackImmediate();
                    }
                }
            }

            FragmentManager fragmentManager = MainActivity.currentFragmentManager();
            // "home" and unknown targets leave this null, so no transaction is committed.
            if(fragmentToNavigate != null) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .replace(R.id.fragment_main, fragmentToNavigate)
                        .addToBackStack(fragmentName)
                        .commitAllowingStateLoss();
            }
        }
    }
}
