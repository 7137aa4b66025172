/*
 * Builds the app-wide services handed out by the generated component. A chain turns a fresh
 * OkHttpClient.Builder into a logging client, then into a Retrofit.Builder with a Gson converter,
 * then into a LuApi proxy with the base URL and the RxJava2 adapter. Other methods derive a
 * session KeyValue from the app code string and the device language, and return a
 * ConnectivityReceiver and the system ConnectivityManager. The class holds no fields, so each
 * method works only from its arguments.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenlatia.Api;
import com.zenlatia.seh.R;

import javax.inject.Named;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides the basic services that are used app-wide.
 */
public class AppModule {

    public OkHttpClient.Builder provideOkHttpClientBuilder() {
        return new OkHttpClient.Builder();
    }

    @Named("okclient")
    public OkHttpClient provideOkHttpClient(OkHttpClient.Builder builder, HttpLoggingInterceptor.Level logLevel) {

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(logLevel);

        // The interceptor is added to the caller's builder in place, so passing the same builder
        // twice would leave it holding two logging interceptors.
        builder.addInterceptor(interceptor);
        return builder.build();
    }

   public Retrofit.Builder provideRetrofitBuilder(@Named("okclient") OkHttpClient okHttpClient) {
       return new Retrofit.Builder()
                   .client(okHttpClient)
                   .addConverterFactory(GsonConverterFactory.create());

   }

   public Api.LuApi provideApi(Retrofit.Builder retrofitBuilder) {
        // The base URL is added here rather than in provideRetrofitBuilder. Retrofit's build()
        // fails without one, so the builder from that method is incomplete until this step.
        return retrofitBuilder.baseUrl(Api.apiUrl)
                              .addCallAdapterFactory(
                                      RxJava2CallAdapterFactory.create()
                              )
                              .build()
                              .create(Api.LuApi.class);
    }

    public HttpLoggingInterceptor.Level provideLoggingLevel() {
        // NONE keeps request and response headers and bodies out of the device log.
        return HttpLoggingInterceptor.Level.NONE;
    }


    /**
    provides KeyValue which is the app id combined with the system language
     */
    public KeyValue provideSessionInfo(Application context) {
        String key = context.getString(R.string.app_code);
        // For a French device locale this gives fr, which becomes the value paired with the app
        // code key.
        String value = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();

        return new KeyValue.Builder(key).setValue(value).build();
    }

    public ConnectivityReceiver provideSettingsStore() {
        return new ConnectivityReceiver();
    }

    public ConnectivityManager provideConnectivityManager(Application context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
