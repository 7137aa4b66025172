/*
 * Builds, once per process at startup, the shared network, image, logging and font setup that the
 * rest of the app reads through static fields. onCreate runs Dagger injection first, because the
 * injected brand provider and connectivity receiver are used straight after. It then builds a
 * disk-cached image client for Picasso and a response-cached API client whose interceptor attaches
 * the current user's session id, and layers several Retrofit interfaces on that client. All the
 * static handles stay null until onCreate has run, and the current user is held statically and
 * created on demand.
 */
package com.zenlatia;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.zenlatia.fonticon.TypefaceHolder;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import unnamed.AppServices;
import unnamed.ApiCallback;
import unnamed.CacheHeaderInterceptor;
import unnamed.CacheInterceptor;
import unnamed.ConnectivityReceiver;
import unnamed.DaggerAppComponent;
import unnamed.FontLoader;
import unnamed.HttpLogConfig;
import unnamed.KeyValue;
import unnamed.LoggerInitializer;
import unnamed.OkHttpDownloader;
import unnamed.AppUtils;
import unnamed.ThreadPools;

/**
 * Main application class.
 */
public class MainApp extends MultiDexApplication implements HasActivityInjector {
    /**
     * Filled by the Dagger component in onCreate and returned from activityInjector(), which is
     * how activities get injected.
     */
    @Inject
    public DispatchingAndroidInjector<Activity> activityInjector;

    /**
     * Injected copy that onCreate moves into the static brandProvider, so static code can read it;
     * its key decides whether membershipApi is built.
     */
    @Inject
    public KeyValue brandProviderInjected;
    @Inject
    public ConnectivityReceiver connectivityReceiver;

    /**
     * Null until onCreate builds them. luApi and portalApi use the RxJava2 call adapter, while
     * portalApiDefault and mapsApi have none, so their methods return Retrofit Call objects.
     */
    public static Api.LuApi luApi;
    public static Api.PortalApi portalApi;
    public static Api.PortalApi portalApiDefault;
    public static Api.MapsApi mapsApi;
    public static Api.MembershipApi membershipApi;
    /**
     * Every Gson-based Retrofit below shares this client, and with it the response cache, the
     * 25-second timeouts and the session header.
     */
    public static OkHttpClient apiClient;
    public static OkHttpClient imageClient;

    public static Cache imageCache;
    public static Cache responseCache;
    public static ThreadPools config;
    public static ApiCallback networkState;
    public static boolean debugEnabled;
    private static User user;
    public static KeyValue brandProvider;
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the fields injected here are read on the next lines.
        DaggerAppComponent.builder().application(this).build().inject(this);
        config = ThreadPools.getInstance();
        brandProvider = brandProviderInjected;
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        File fileCache = new File(getApplicationContext().getCacheDir(), "images");
        // 15 * 1024 * 1024 = 15,728,640 bytes of image cache under cacheDir/images.
        imageCache = new Cache(fileCache, 15 * 1024 * 1024);
        imageClient = new OkHttpClient()
                .newBuilder()
                .cache(imageCache)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Every image request accepts a cached copy up to 365 days stale, so an
                        // image already on disk is reused long after its freshness has expired.
                        return chain.proceed(chain.request().newBuilder()
                                .cacheControl(new CacheControl.Builder().maxStale(365, TimeUnit.DAYS).build())
                                .build());
                    }
                }).build();


        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only request lines and response codes with sizes, not headers or bodies; this
        // one interceptor is shared by the membership and API clients.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);


        // Picasso accepts a singleton only once per process, and only before its default instance
        // has been created.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .downloader(new OkHttpDownloader(imageClient))
                .build());

        LoggerInitializer.init(this, new AppServices.AppLoggerBuilder()
                .httpLogConfig(new HttpLogConfig.HttpLogConfigBuilder().enabled(false).build())
                .build(), new AppServices());

        // getInstance() returns null until this assignment; TrackWorker depends on it.
        instance = this;
        File responseCacheFile = new File(getApplicationContext().getCacheDir(), "responses");
        // 5 * 1024 * 1024 = 5,242,880 bytes of HTTP response cache under cacheDir/responses.
        responseCache = new Cache(responseCacheFile, 5 * 1024 * 1024);

        // membershipApi is built only for this one brand key and stays null for every other brand;
        // getKey() must not return null here.
        if (brandProvider.getKey().equals("bestwestern")) {
            OkHttpClient.Builder httpClient = AppUtils.createSslClientBuilder(getApplicationContext());
            AnnotationStrategy strategy = new AnnotationStrategy();
            Persister persister = new Persister(strategy);
            // Accepts only the one membership host name, compared without regard to case; every
            // other host fails verification.
            httpClient.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    if ("membership.partner-hotels.example".equalsIgnoreCase(s)) return true;
                    return false;
                }
            });
            // Decodes XML through a Persister using AnnotationStrategy; no call adapter is added,
            // so its methods return Call.
            Retrofit membershipRetrofit = new Retrofit.Builder()
                    .baseUrl(Api.membershipBaseUrl)
                    .client(httpClient
                            .addInterceptor(logging)
                            .build())
                    .addConverterFactory(SimpleXmlConverterFactory.create(persister))
                    .build();
            membershipApi = membershipRetrofit.create(Api.MembershipApi.class);
        }

        // Application interceptors run in the order they are added: logging, then
        // CacheInterceptor, then the session header. CacheHeaderInterceptor is a network
        // interceptor, so it sees only requests that actually reach the network, not cache hits.
        apiClient = new OkHttpClient.Builder()
                .cache(responseCache)
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(new CacheInterceptor())
                .addNetworkInterceptor(new CacheHeaderInterceptor())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The user is read on every request, so the header reflects the session at
                        // the moment of the call.
                        Request request = chain.request();
                        // The header is added only when the user has a visit with a non-empty
                        // session id. getCurrentUser() never returns null.
                        if (MainApp.getCurrentUser().getVisit() != null && MainApp.getCurrentUser().getVisit().getSessionId().length() >0 ) {
                            request = request.newBuilder()
                                    .addHeader("X-ZENLATIA-SESSION", MainApp.getCurrentUser().getVisit().getSessionId())
                                    .build();
                        }
                        return chain.proceed(request);
                    }
                }).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Api.apiUrl)
                .client(apiClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        luApi = retrofit.create(Api.LuApi.class);

        Retrofit portalRetrofit = new Retrofit.Builder()
                .baseUrl(Api.portalUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(apiClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        portalApi = portalRetrofit.create(Api.PortalApi.class);

        // Same base URL and client as portalRetrofit, but without the RxJava adapter, for callers
        // that need plain Call objects.
        Retrofit portalRetrofitDefault = new Retrofit.Builder()
                .baseUrl(Api.portalUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(apiClient)
                .build();

        portalApiDefault = portalRetrofitDefault.create(Api.PortalApi.class);

        // Because it shares apiClient, maps requests also get the session header whenever the user
        // has one.
        Retrofit mapsApiRetrofit = new Retrofit.Builder()
                .baseUrl("https://maps.googleapis.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(apiClient)
                .build();
        mapsApi = mapsApiRetrofit.create(Api.MapsApi.class);

        // Falls back to the package name only when nothing has set customBaseUrl first.
        if (Api.customBaseUrl == null)
            Api.customBaseUrl = getApplicationContext().getPackageName();
        // Replaces RxJava's default, which sends undeliverable errors to the thread's
        // uncaught-exception handler; here they are only printed.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                printError(throwable);
            }

            private void printError(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
        // The primary font is registered as SERIF only when font_name is non-empty, and the
        // alternate is registered as MONOSPACE only inside that branch. For example, an empty
        // font_name with a non-empty alt_font_name loads neither.
        String name = getApplicationContext().getString(R.string.font_name);
        if (name.length() > 0) {
            FontLoader.loadFont(getApplicationContext(), "SERIF", "fonts/" + name + ".ttf");
            String altName = getApplicationContext().getString(R.string.alt_font_name);
            if (altName.length() > 0) {
                FontLoader.loadFont(getApplicationContext(), "MONOSPACE", "fonts/" + altName + ".ttf");
            }
        }
        // LuFontIcon reads this typeface through TypefaceHolder.getTypeface().
        TypefaceHolder.init(getAssets(), "fonts/lufonticon.ttf");
    }

    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        return activityInjector;
    }

    /**
     * Stores the user and returns it; the logged id comes from the static User.getId(), not from
     * the passed instance.
     */
    public static User setUser(User user) {
        MainApp.user = user;
        if (User.getId() != null) {
            AppServices.getInstance().logger.log(Log.DEBUG, "user id", " : " + User.getId());
        }
        return MainApp.user;
    }

    /**
     * Creates an empty User on demand, so callers never get null; after setUser(null), the next
     * call here replaces it with a fresh User.
     */
    public static User getCurrentUser() {
        if (user == null)
            user = new User();

        return user;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
