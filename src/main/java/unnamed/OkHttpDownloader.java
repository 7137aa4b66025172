/*
 * Serves Picasso image loads through an OkHttp client and maps Picasso's network-policy flags onto
 * OkHttp cache directives. load makes one blocking request and returns the body stream, its length
 * and whether it came from the cache. shutdown closes the client's disk cache if the client has
 * one.
 */
package unnamed;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * A {@link Downloader} which uses OkHttp.
 */
public final class OkHttpDownloader implements Downloader {
  private final Call.Factory client;
  private final Cache cache;

  /** Create new downloader that uses OkHttp. */
  public OkHttpDownloader(OkHttpClient client) {
    this.client = client;
    this.cache = client.cache();
  }

  @Override public Response load(Uri uri, int networkPolicy) throws IOException {
    CacheControl cacheControl = null;
    // A policy of 0 adds no directive, so OkHttp's normal caching rules apply. Offline-only forces
    // a cache read. Otherwise noCache and noStore are added for each disk-cache read or write that
    // the policy disallows.
    if (networkPolicy != 0) {
      if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
        cacheControl = CacheControl.FORCE_CACHE;
      } else {
        CacheControl.Builder builder = new CacheControl.Builder();
        if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
          builder.noCache();
        }
        if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
          builder.noStore();
        }
        cacheControl = builder.build();
      }
    }

    Request.Builder builder = new Request.Builder().url(uri.toString());
    if (cacheControl != null) {
      builder.cacheControl(cacheControl);
    }

    okhttp3.Response response = client.newCall(builder.build()).execute();

    int responseCode = response.code();
    if (responseCode >= 300) {
      // Any status of 300 or more closes the body first so the connection is released, then
      // reports the code through ResponseException.
      response.body().close();
      throw new ResponseException(responseCode + " " + response.message(), networkPolicy,
          responseCode);
    }

    boolean fromCache = response.cacheResponse() != null;
    ResponseBody responseBody = response.body();
    return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
  }

  /** Closes the disk cache; the downloader is not used afterwards. */
  @Override public void shutdown() {
    if (cache != null) {
      try {
        cache.close();
      } catch (IOException ignored) {
      }
    }
  }
}
