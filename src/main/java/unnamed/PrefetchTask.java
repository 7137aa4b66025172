/*
 * Background task that warms caches for a list of module pages. Each PrefetchRequest is mapped by
 * its type to an API call and an ApiCallback, and the call is enqueued asynchronously. Callbacks
 * for image-bearing types then fetch the listed images into Picasso's cache or the shared
 * WebImageCache. Once every request has been enqueued, the first request's id and position are
 * appended to a record file in the cache directory. Cancelling the task stops the loop at the next
 * page and flags every pending callback, so their results go to onInterrupted.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityMain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Task that fetches the data and images of the given module pages.
 */
public class PrefetchTask extends AsyncTask {

    /**
     * Shared by all tasks and created from the first activity passed to a constructor; later
     * activities reuse it.
     */
    private static WebImageCache imageCache;
    /**
     * Holds every callback this task enqueued so cancelAll can flag them. Entries are added but
     * never removed.
     */
    private final Set<ApiCallback> pendingCallbacks = Collections.synchronizedSet(
            new HashSet<ApiCallback>());
    private Activity activity;

    @Override
    protected Object doInBackground(Object[] prefetchRequests) {
        return prefetch(prefetchRequests);
    }

    public PrefetchTask(Activity activity){
        this.activity = activity;

        if(imageCache == null){
            imageCache = new WebImageCache(activity);
        }
    }

    /**
     * Requires at least one request, since the record line is taken from element 0. Returns early
     * without writing the record as soon as fetchPage reports cancellation. Pages are only
     * enqueued here, so the record is written before their responses or images arrive.
     */
    protected Void prefetch(Object... prefetchRequests) {
        for(Object request : prefetchRequests) {
            PrefetchRequest prefetchRequest = (PrefetchRequest) request;
            if(!fetchPage(prefetchRequest.getType(),prefetchRequest.getId(),prefetchRequest.getPosition()))
                return null;
        }

        // Append the module id and position to the prefetch record in cache
        PrefetchRequest prefetchRequest = (PrefetchRequest) prefetchRequests[0];
        File cacheFile = new File(activity.getCacheDir(), "responses/PREFETCH");

        // One line per run: id 42 at position 3 appends 42/3 followed by a newline. The file is
        // opened in append mode, so earlier lines are kept.
        String cacheString = prefetchRequest.getId()
                + "/" + prefetchRequest.getPosition() + "\n";

        BufferedOutputStream fos = null;
        try {
            fos = new BufferedOutputStream(new FileOutputStream(cacheFile, true));
            fos.write(cacheString.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns false only when the task is cancelled, after flagging all pending callbacks. An
     * unknown type maps to -1, matches no case and enqueues nothing, yet still returns true so the
     * loop continues.
     */
    public boolean fetchPage(String type, int fetchId, int position){

        if (!isCancelled()) {

            ApiCallback apiNetworkState = null;
            Call<ResponseBody> fetchCall = null;

            // Codes come only from this table: restaurant 0, form 1, free 2, kiosk 3, orderable 4,
            // flightinfo 5, restaurant_card 6.
            int typeId;
            switch (type) {
                case "restaurant":
                    typeId = 0;
                    break;
                case "restaurant_card":
                    typeId = 6;
                    break;
                case "form":
                    typeId = 1;
                    break;
                case "free":
                    typeId = 2;
                    break;
                case "kiosk":
                    typeId = 3;
                    break;
                case "orderable":
                    typeId = 4;
                    break;
                case "flightinfo":
                    typeId = 5;
                    break;
                default:
                    typeId = -1;
            }
            switch (typeId) {

                case 0:
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                JSONObject resp = response;
                                JSONArray restaurantList = resp.getJSONArray("restaurants");

                                for (int i = 0; i < restaurantList.length(); i++) {
                                    // Checked for each item, so a cancel during a long list stops
                                    // further photo fetches. Empty photo strings are skipped.
                                    if (!isCancelled()) {

                                        JSONObject restaurant = restaurantList.getJSONObject(i);

                                        if (restaurant.getString("photo").length() > 0) {
                                            // fetch() downloads into Picasso's cache without a
                                            // target view.
                                            Picasso.with(MainApp.getInstance()).load(restaurant.getString("photo")).fetch();
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getRestaurantList(fetchId);
                    break;
                case 1:
                    // Form, flight and restaurant card pages request only the response itself, and
                    // their callbacks ignore the result.
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                        }

                        @Override
                        public void onError() {
                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getFreeForm(fetchId);
                    break;
                case 2:
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                JSONArray imageList = response.getJSONObject("offline").getJSONArray("images");

                                for (int i = 0, n = imageList.length(); i < n; i++) {
                                    String imageUrl = imageList.getString(i);
                                    if (!isCancelled()) {

                                        // Each image is downloaded by its own task on the
                                        // lowest-priority pool into the shared cache, so the
                                        // callback returns right away.
                                        ThreadPools.executeLowPriority(new WebImageCache.DownloadTask(imageCache, imageUrl));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getFreeModule(fetchId, position);
                    break;
                case 3:
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                JSONObject resp = response;
                                JSONObject titles = resp.getJSONObject("titles");


                                // Walks every category under titles and fetches each entry's
                                // cover. A missing cover key throws JSONException, which stops all
                                // remaining categories.
                                for (Iterator<String> iter = titles.keys(); iter.hasNext(); ) {
                                    String key = iter.next();
                                    JSONArray list = titles.getJSONArray(key);

                                    for (int i = 0; i < list.length(); i++) {
                                        if (!isCancelled()) {

                                            JSONObject object = list.getJSONObject(i);

                                            Picasso.with(MainApp.getInstance()).load(object.getString("cover")).fetch();

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getKioskList(fetchId);
                    break;

                case 4:
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                JSONArray imageList = response.getJSONObject("offline").getJSONArray("images");

                                for (int i = 0, n = imageList.length(); i < n; i++) {
                                    // Urls are rewritten by replaceCropSize before fetching, and
                                    // an empty result is skipped.
                                    String imageUrl = AppUtils.replaceCropSize(PortalActivityMain.currentActivity.getApplicationContext(),imageList.getString(i));
                                    if (!imageUrl.isEmpty()) {
                                        Picasso.with(MainApp.getInstance()).load(imageUrl).fetch();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getOrderable(fetchId);
                    break;

                case 5:
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                        }

                        @Override
                        public void onError() {
                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getFlight(fetchId);
                    break;

                case 6:
                    apiNetworkState = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {

                        }

                        @Override
                        public void onError() {

                        }
                    };

                    fetchCall = MainApp.portalApiDefault.getRestaurantCard(fetchId, position);
                    break;


            }

            // apiNetworkState is null only for an unknown type; otherwise fetchCall was set in the
            // same case. Registering before enqueue lets cancelAll reach the callback even if the
            // response arrives at once.
            if (apiNetworkState != null) {
                pendingCallbacks.add(apiNetworkState);
                fetchCall.enqueue(apiNetworkState);

            }

            return true;
        }
        else{
            cancelAll();
            return false;
        }
    }

    /**
     * Only sets each callback's flag. Requests already sent still complete, and their responses
     * reach onInterrupted, which these callbacks leave empty.
     */
    public void cancelAll() {
        Log.d("THREADS","CANCEL ALL");
        for (ApiCallback callback : pendingCallbacks) {
            callback.cancel();
        }
    }

    /**
     * Value holder for one page to prefetch. The type chooses the API call and the id is passed to
     * it. The position is used only by the free and restaurant card calls and by the record line.
     */
    public static class PrefetchRequest {

        private String type;
        private int id;

        private int position;

        public PrefetchRequest(String type, int id, int position) {
            this.type = type;
            this.id = id;
            this.position = position;
        }

        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public int getPosition() {
            return position;
        }
    }

}
