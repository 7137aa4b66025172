/*
 * Downloads a site's content for offline use on one worker thread: run() resets the shared static
 * state, issues one API request per input item, then polls completion flags and pending image
 * entries until all are done or the download is stopped. Each issued request first adds a false
 * entry to completionFlags and credits its weight to progressUnits when it finishes. List
 * responses fan out into child requests and image downloads that share their parent's weight. Any
 * failing callback calls finishDownload(true), which stops everything and cancels pending
 * callbacks; normal completion hands over to the map downloader on the same thread.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.service.OfflineService;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class OfflineDownloadTask implements Runnable {
    /**
     * Set true by resetState and cleared by finishDownload or at normal completion; enqueueRequest
     * and the fan-out loops check it, so clearing it stops new requests and ends run()'s polling
     * loop.
     */
    public static volatile boolean downloading;

    private static WebImageCache imageCache;

    /**
     * Callbacks of issued requests, added just before each call is enqueued so finishDownload can
     * cancel them; entries are not removed on completion, only cleared by finishDownload.
     */
    private static final Set<ApiCallback> pendingRequests = Collections.synchronizedSet(new HashSet<ApiCallback>());

    /**
     * Completed weight in whole units; fractional shares are truncated to int when they are added.
     */
    private static AtomicInteger progressUnits = new AtomicInteger(0);
    /**
     * Number of top-level items, raised only by enqueueRequest calls with onlyApi false. run()
     * divides progressUnits by totalWeight * 200, so each item's 10000 units count as 50
     * percentage points shared among the items.
     */
    private static float totalWeight;

    /**
     * Image URL to done flag for the current run: false while queued on imageExecutor, true after
     * its task has run. It also acts as the dedupe set, so a URL is queued at most once per run.
     */
    public static final Map<String, Boolean> pendingImages = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Keys of requests already issued this run, in the form id/subId or linkId/itemId, used to
     * skip duplicates.
     */
    private static List<String> requestKeys = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One flag per issued request, addressed by the position it was added at; run() keeps polling
     * while any entry is false. Additions lock on the list itself, which is the synchronized
     * list's own mutex, so the add and the size lookup giving the index happen together.
     */
    private static final List<Boolean> completionFlags = Collections.synchronizedList(new ArrayList<Boolean>());

    // Manage the cache and progress update via async image download
    static class ImageExecutor extends ThreadPoolExecutor {
        /**
         * Thread pool for image downloads; every runnable must be a WebImageCache.DownloadTask,
         * because afterExecute casts each one to that type.
         */
        public ImageExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        /**
         * Runs on the pool thread after each image task, whether it returned or threw. The image
         * counts only if its URL is still in pendingImages: remove returns the previous value, the
         * entry is put back as true so run()'s containsValue(false) no longer sees it, and the
         * task's priority, truncated to int, is credited. Tasks left over from a run whose map
         * resetState has cleared find no entry and only log.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            WebImageCache.DownloadTask task = (WebImageCache.DownloadTask) r;


            if (pendingImages.remove(task.getUrl()) != null) {
                pendingImages.put(task.getUrl(), true);
                progressUnits.addAndGet((int) task.getPriority());
                Log.d("OfflineDebug", "addAndGet requests : " + (int) task.getPriority() + "(image)");
            }
            else {
                Log.d("image cache", "ERROR : " + task.getUrl());
            }

        }
    }

    /**
     * Kept statically so the static finishDownload and the callbacks can read strings and build
     * the map downloader.
     */
    private static Context appContext;
    /**
     * Items of the first getInstance call; each entry must be an object with a name and may carry
     * an id.
     */
    private JSONArray offlineItems;

    /**
     * Shared with finishDownload, which rewrites the same notification id 0 on error or cancels
     * it.
     */
    public static NotificationCompat.Builder notificationBuilder;
    public static NotificationManager notificationManager;

    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * Core and maximum size are both twice the processor count and the queue is unbounded, so
     * extra tasks wait in the queue and the 1 second keep-alive never shrinks the pool.
     */
    private static ThreadPoolExecutor imageExecutor = new ImageExecutor(cpuCount * 2, cpuCount * 2, 1, keepAliveUnit, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable task) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // 19 is Android's lowest thread priority, so image downloads yield to other
                    // work.
                    android.os.Process.setThreadPriority(19);
                    task.run();
                }
            }, "Web_Image_Thread");
        }
    });

    private static OfflineDownloadTask instance;

    /**
     * Lazily creates the single instance; later calls return it and ignore their arguments, so the
     * item list is fixed by the first caller.
     */
    public static OfflineDownloadTask getInstance(Context context, JSONArray jsonArray) {
        if (instance == null) {
            instance = new OfflineDownloadTask(context, jsonArray);
        }

        return instance;
    }

    /**
     * Builds the progress notification once: tapping it opens PortalActivityMain with empty
     * extras, reusing the top instance and clearing activities above it, and FLAG_CANCEL_CURRENT
     * replaces any earlier PendingIntent with request code 0.
     */
    private OfflineDownloadTask(Context context, JSONArray jsonArray) {
        this.offlineItems = jsonArray;
        appContext = context;

        // The cache is static and created only once across instances.
        if (imageCache == null) {
            imageCache = new WebImageCache(context);
        }

        // Progress notification
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(context);

        // Notification intent
        Intent resultIntent = new Intent(context, PortalActivityMain.class);
        resultIntent.replaceExtras(new Bundle());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentTitle(context.getString(R.string.welcome_label_offline_cta))
                .setContentText(context.getString(R.string.welcome_label_offline_downloading_content))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    /**
     * Must run before any enqueueRequest call, since enqueueRequest does nothing while downloading
     * is false; it also re-enables the cache that finishDownload disables.
     */
    private void resetState() {
        imageCache.setCacheEnabled(true);
        totalWeight = 0;
        progressUnits.set(0);
        pendingImages.clear();
        downloading = true;
        requestKeys.clear();
        completionFlags.clear();
    }

    /**
     * Blocks the calling thread for the whole content download and, on success, for the map
     * download too.
     */
    @Override
    public void run() {
        resetState();

        try {
            for (int i = 0; i < offlineItems.length(); i++) {
                JSONObject item = offlineItems.getJSONObject(i);

                // Top-level items get weight 10000 and subId 0; onlyApi false makes each add one
                // to totalWeight. Their flags are added synchronously here, before any response
                // can arrive.
                enqueueRequest(item.getString("name"), item.optInt("id"), 0, 10000, false);
            }

            OfflineDownloader.showStatusMessage("downloading_content");

            int progress;
            int oldProgress = -1;

            // Progress bar represent content progression only, that is 50% of total progress
            float startingPercent = progressUnits.floatValue() / (totalWeight * 200.f);
            float contentMultiplier = (50.f - startingPercent) / 50.f;

            // Poll until every request and image has completed or the download is stopped
            while ((completionFlags.contains(false) || pendingImages.containsValue(false)) && downloading) {
                // Continuing the example, 15000 units give 37.5 and (37.5 - 25) / 0.5 = 25; all
                // 20000 give 50, so content fills the bar up to 50. The loop polls without
                // sleeping and updates the notification only when the integer value changes. With
                // an empty item array both collections are empty and the loop is skipped.
                progress = (int) ((progressUnits.floatValue() / (totalWeight * 200.f) - startingPercent) / contentMultiplier);

                if (oldProgress != progress) {
                    oldProgress = progress;
                    OfflineDownloader.setProgress(progress);
                    // Update the progress bar
                    Log.d("OfflineService", "set progress : " + progress);
                    notificationBuilder.setProgress(100, progress, false);
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }

            // Still true only if the loop ended because everything finished; finishDownload clears
            // it on stop or error.
            if (downloading) {
                OfflineDownloader.showStatusMessage("downloading_map");
                OfflineDownloader.reset();
                // Cleared here so a later finishDownload call does nothing for this run.
                downloading = false;
                // The map tiles of the site follow the content, on this same worker.
                OfflineDownloader.downloadNotification = new OfflineMapDownloader(appContext);
                // Runs synchronously, so this worker thread stays busy with the map download.
                OfflineDownloader.downloadNotification.run();
            }
            else {
                // Reached after finishDownload stopped the run; stops the hosting service.
                OfflineService.getInstance().stopSelf();
            }
        }
        catch (JSONException e) {
            // An entry that is not an object or lacks a name ends run() here, without polling or
            // starting the map download.
            e.printStackTrace();
        }
    }

    /**
     * Issues the request for one item, unless downloading is off or id/subId was already issued
     * this run. name picks the endpoint and how the response fans out; weight is the progress
     * share the request and its children add up to; onlyApi marks nested requests that must not
     * raise totalWeight. The request's false flag is added before its call is enqueued and set
     * true when it completes.
     */
    public void enqueueRequest(String itemName, int id, int subId, float weight, boolean onlyApi) {
        // A free module splits its weight into two halves, one for its API URLs and one for its
        // images.
        final int TICKETS_COUNT = 2;

        int index;
        ApiCallback callback = null;
        Call<ResponseBody> call = null;

        // The key is stored before the call, so a repeat found in another response is skipped even
        // while the first is still in flight.
        if (downloading && !requestKeys.contains(id + "/" + subId)) {
            requestKeys.add(id + "/" + subId);

            synchronized (completionFlags) {
                completionFlags.add(false);
                // Read inside the lock so index is the position of this request's own flag even
                // while callbacks add flags concurrently.
                index = completionFlags.size() - 1;

                if (!onlyApi) {
                    totalWeight += 1.0F;
                }
            }

            Log.d("OfflineDebug", "ADD : " + index + " (" + itemName + ")");

            switch (itemName) {
                case "free":
                    final int freeIndex = index;
                    final float freeWeight = weight;

                    // A free module response lists further API URLs and image URLs under offline,
                    // and each list shares half of the weight.
                    callback = new WeightedCallback(index, weight) {
                        @Override
                        public void onSuccess(JSONObject json) {
                            int apiLength = 0;
                            int imagesLength = 0;

                            try {
                                JSONObject offlineObject = json.getJSONObject("offline");
                                JSONArray apiArray = offlineObject.getJSONArray("api");
                                JSONArray imagesArray = offlineObject.getJSONArray("images");
                                apiLength = apiArray.length();

                                // Example: weight 10000 with 4 API URLs gives 10000 / (4 * 2) =
                                // 1250 per URL, 5000 in all.
                                float apiTicketWeight = (apiLength != 0) ? (freeWeight / (apiLength * TICKETS_COUNT)) : 0;
                                Pattern pattern = Pattern.compile("/free/(\\d+)/(\\d+)");
                                Matcher matcher;

                                for (int i = 0; i < apiLength; i++) {
                                    String url = apiArray.getString(i).replace("http://", "https://"); // Force HTTPS
                                    matcher = pattern.matcher(url);

                                    if (downloading) {
                                        if (matcher.find()) {
                                            // URLs naming another free module are fetched
                                            // recursively with their share as weight and onlyApi
                                            // true, so they split it again among their own URLs
                                            // and images without changing totalWeight.
                                            enqueueRequest("free", Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)), apiTicketWeight, true);
                                        }
                                        else {
                                            FlagCallback callback;
                                            int callbackIndex;
                                            synchronized (completionFlags) {
                                                completionFlags.add(false);
                                                callbackIndex = completionFlags.size() - 1;
                                                Log.d("OfflineDebug", "ADD : " + callbackIndex + " (web view)");
                                            }
                                            // Other URLs are fetched only to complete: the
                                            // FlagCallback sets its flag and credits its share
                                            // without reading the response.
                                            callback = new FlagCallback(callbackIndex, apiTicketWeight, completionFlags);
                                            pendingRequests.add(callback);
                                            MainApp.portalApiDefault.callFreeUrl(url).enqueue(callback);
                                        }
                                    }
                                }

                                imagesLength = imagesArray.length();

                                // Images share the other half the same way; intWeight is the
                                // truncated share, e.g. 3 images of 10000 give 1666.67, credited
                                // as 1666.
                                float imageTicketWeight = (imagesLength != 0) ? (freeWeight / (imagesLength * TICKETS_COUNT)) : 0;
                                final int intWeight = (int) imageTicketWeight;

                                for (int i = 0; i < imagesLength; i++) {
                                    String url = imagesArray.getString(i);

                                    if (downloading) {
                                        if (!pendingImages.containsKey(url)) {
                                            pendingImages.put(url, false);
                                            // The entry is put as false before queueing so run()
                                            // waits for it; the pool's afterExecute later marks it
                                            // true and credits the task's priority.
                                            imageExecutor.execute(new WebImageCache.DownloadTask(imageCache, url, imageTicketWeight));
                                        }
                                        else {
                                            // A URL already queued this run is not downloaded
                                            // again, but its share is still credited so the module
                                            // can reach its full weight.
                                            progressUnits.addAndGet(intWeight);
                                            Log.d("OfflineDebug", "addAndGet requests : " + intWeight + "(image)");
                                        }

                                    }
                                }


                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finally {
                                // Set after all child flags and image entries have been added, so
                                // run()'s loop still finds a false entry while child work remains;
                                // on a JSON error the module still counts as finished.
                                completionFlags.set(freeIndex, true);

                                // Empty API or image lists still count their half of the weight
                                if (apiLength == 0) {
                                    // The cast binds before / 2, so 10000 gives 5000 by integer
                                    // division, crediting the half that had no URLs. If parsing
                                    // fails early, apiLength and imagesLength stay 0 and both
                                    // halves are credited.
                                    progressUnits.addAndGet((int) freeWeight / 2);
                                    Log.d("OfflineDebug", "addAndGet free API : " + freeWeight + "(" + (int) freeWeight + ")");
                                }

                                if (imagesLength == 0) {
                                    progressUnits.addAndGet((int) freeWeight / 2);
                                    Log.d("OfflineDebug", "addAndGet free IMAGES : " + freeWeight + "(" + (int) freeWeight + ")");
                                }

                            }
                        }

                        @Override
                        public void onError() {
                            // A failure on any item aborts the whole download.
                            finishDownload(true);
                        }
                    };

                    call = MainApp.portalApiDefault.getFreeModule(id, subId);
                    break;
                case "form":
                    // The form response is not parsed: the FlagCallback only completes the flag
                    // and credits the full weight.
                    callback = new FlagCallback(index, weight, completionFlags);

                    call = MainApp.portalApiDefault.getFreeForm(id);
                    break;
                case "orderable":
                    final int orderableIndex = index;
                    final float orderableWeight = weight;

                    // Prefetches the listed images into Picasso's cache and credits the whole
                    // weight at the end. These images are not tracked in pendingImages, so run()
                    // does not wait for them.
                    callback = new WeightedCallback(index, weight) {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                JSONArray image_array = json.getJSONObject("offline").getJSONArray("images");
                                int count = image_array.length();
                                for (int i = 0; i < count; i++) {
                                    String url = AppUtils.replaceCropSize(appContext, image_array.getString(i));

                                    if (!url.isEmpty()) {
                                        Picasso.with(MainApp.getInstance()).load(url).fetch();
                                    }
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finally {
                                // Runs even after a JSON error, so the item still completes with
                                // its full weight.
                                completionFlags.set(orderableIndex, true);
                                Log.d("OfflineDebug", "addAndGet orderable : " + orderableWeight + "(" + (int) orderableWeight + ")");
                                progressUnits.addAndGet((int) orderableWeight);
                            }
                        }

                        @Override
                        public void onError() {
                            finishDownload(true);
                        }
                    };

                    call = MainApp.portalApiDefault.getOrderable(id);
                    break;
                case "home":
                    final int homeIndex = index;
                    final float homeWeight = weight;

                    // Splits the weight evenly among promotions, e.g. 10000 over 4 gives 2500
                    // each: a free module link becomes a child request and any other link is
                    // credited at once. The home weight reaches progressUnits only through these
                    // shares.
                    callback = new WeightedCallback(index, weight) {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                JSONArray promosArray = json.getJSONArray("promotions");
                                float cellWeight = homeWeight / promosArray.length();

                                for (int i = 0; i < promosArray.length(); i++) {
                                    if (downloading) {
                                        JSONObject cell = promosArray.getJSONObject(i);
                                        String link = cell.getString("link");

                                        // Prefetched into Picasso's cache and not waited on.
                                        Picasso.with(MainApp.getInstance()).load(cell.getString("image")).fetch();

                                        // Only free module links are queued
                                        if (link.contains("free")) {
                                            // The flag is allocated before the duplicate check; a
                                            // duplicate sets it true at once and credits its
                                            // share.
                                            FlagCallback callback;
                                            int callbackIndex;

                                            synchronized (completionFlags) {
                                                completionFlags.add(false);
                                                callbackIndex = completionFlags.size() - 1;
                                                Log.d("OfflineDebug", "ADD : " + callbackIndex + " (promos)");
                                            }

                                            // The number after "#id=" is passed as the module's
                                            // second argument and the digits after "linkid=" as
                                            // its first. These children use FlagCallback, so
                                            // unlike enqueueRequest's free branch their offline
                                            // API and image lists are not followed.
                                            Integer id = Integer.valueOf(link.split("#id=")[1]);

                                            if (!requestKeys.contains("0" + "/" + id)) {
                                                requestKeys.add("0" + "/" + id);
                                                callback = new FlagCallback(callbackIndex, cellWeight, completionFlags);
                                                pendingRequests.add(callback);
                                                MainApp.portalApiDefault.getFreeModule(Integer.valueOf(link.replaceAll(".*linkid=(\\d+).*", "$1")), id).enqueue(callback);
                                            }
                                            else {
                                                completionFlags.set(callbackIndex, true);
                                                progressUnits.addAndGet((int) cellWeight);
                                                Log.d("OfflineDebug", "addAndGet home 1 : " + homeWeight + "(" + (int) homeWeight + ")");
                                            }
                                        }
                                        else {
                                            Log.d("OfflineDebug", "addAndGet home 2 : " + cellWeight + "(" + (int) cellWeight + ")");
                                            progressUnits.addAndGet((int) cellWeight);
                                        }

                                    }

                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finally {
                                // Set after all child flags are added, as in the free branch, so
                                // polling cannot end early.
                                completionFlags.set(homeIndex, true);
                            }
                        }

                        @Override
                        public void onError() {
                            finishDownload(true);
                        }
                    };

                    call = MainApp.portalApiDefault.getHome();
                    break;
                case "kiosk":
                    final int kioskIndex = index;
                    final float kioskWeight = weight;

                    // The response maps each category name to an array of titles; every title's
                    // cover is prefetched and its token fetched as a child request.
                    callback = new WeightedCallback(index, weight) {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                int linkId = json.getInt("linkid");
                                JSONObject categories = json.getJSONObject("titles");
                                Iterator<String> iter = categories.keys();

                                while (iter.hasNext()) {
                                    JSONArray items = categories.getJSONArray(iter.next());
                                    // Each category gets an equal share of the item weight, divided
                                    // among its entries.
                                    float itemWeight = kioskWeight / (categories.length() * items.length());

                                    // Example: 10000 over 2 categories holding 1 and 4 titles
                                    // gives 5000 to the single title and 1250 to each of the
                                    // others.
                                    for (int i = 0; i < items.length(); i++) {
                                        if (downloading) {
                                            JSONObject item = items.getJSONObject(i);

                                            Picasso.with(MainApp.getInstance()).load(item.getString("cover")).fetch();

                                            ApiCallback callback;
                                            int callbackIndex;


                                            synchronized (completionFlags) {
                                                completionFlags.add(false);
                                                callbackIndex = completionFlags.size() - 1;
                                                Log.d("OfflineDebug", "ADD : " + callbackIndex + " (kiosk list)");
                                            }

                                            // A title already requested under this link id
                                            // completes at once with its share.
                                            if (!requestKeys.contains(linkId + "/" + item.getInt("id"))) {
                                                requestKeys.add(linkId + "/" + item.getInt("id"));

                                                final float weight = itemWeight;

                                                // Child callback: prefetches the cover named in the
                                                // token response, then completes its own flag and
                                                // credits the title's share, even after a JSON
                                                // error.
                                                callback = new WeightedCallback(callbackIndex, itemWeight) {
                                                    @Override
                                                    public void onSuccess(JSONObject json) {
                                                        try {
                                                            Picasso.with(MainApp.getInstance()).load(json.getString("cover")).fetch();
                                                        }
                                                        catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        finally {
                                                            // This index is the field of this WeightedCallback,
                                                            // the nested item's callbackIndex, not kioskIndex.
                                                            completionFlags.set(index, true);
                                                            Log.d("OfflineDebug", "addAndGet kiosk 1 : " + weight + "(" + (int) weight + ")");
                                                            progressUnits.addAndGet((int) weight);

                                                        }

                                                    }

                                                    @Override
                                                    public void onError() {
                                                        finishDownload(true);
                                                    }
                                                };

                                                pendingRequests.add(callback);
                                                MainApp.portalApiDefault.getKioskToken(linkId, item.getInt("id")).enqueue(callback);
                                            }
                                            else {
                                                completionFlags.set(callbackIndex, true);
                                                progressUnits.addAndGet((int) itemWeight);
                                                Log.d("OfflineDebug", "addAndGet kiosk 2 : " + kioskWeight + "(" + (int) kioskWeight + ")");
                                            }

                                        }
                                    }
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finally {
                                // The kiosk flag completes only after all title flags exist.
                                completionFlags.set(kioskIndex, true);
                            }
                        }

                        @Override
                        public void onError() {
                            finishDownload(true);
                        }
                    };

                    call = MainApp.portalApiDefault.getKioskList(id);
                    break;

                case "restaurant":
                    final int restaurantsIndex = index;
                    final float restaurantsWeight = weight;

                    // Splits the weight evenly among restaurants, e.g. 10000 over 4 gives 2500
                    // each, prefetches each photo and fetches each restaurant card as a
                    // FlagCallback child. An empty list yields weight 0 instead of dividing by
                    // zero.
                    callback = new WeightedCallback(index, weight) {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                int linkId = json.getInt("linkid");
                                JSONArray restaurantsArray = json.getJSONArray("restaurants");
                                int count = restaurantsArray.length();
                                float restaurantWeight = (count != 0) ? (restaurantsWeight / count) : 0;

                                for (int i = 0; i < count; i++) {
                                    if (downloading) {
                                        JSONObject restaurantItem = restaurantsArray.getJSONObject(i);

                                        int restaurantId = restaurantItem.getInt("id");

                                        Picasso.with(MainApp.getInstance()).load(restaurantItem.getString("photo")).fetch();

                                        FlagCallback callback;
                                        int callbackIndex;


                                        synchronized (completionFlags) {
                                            completionFlags.add(false);
                                            callbackIndex = completionFlags.size() - 1;
                                            Log.d("OfflineDebug", "ADD : " + callbackIndex + " (restaurant list)");
                                        }

                                        if (!requestKeys.contains(linkId + "/" + restaurantId)) {
                                            requestKeys.add(linkId + "/" + restaurantId);
                                            callback = new FlagCallback(callbackIndex, restaurantWeight, completionFlags);
                                            pendingRequests.add(callback);
                                            MainApp.portalApiDefault.getRestaurantCard(linkId, restaurantId).enqueue(callback);
                                        }
                                        else {
                                            completionFlags.set(callbackIndex, true);
                                            progressUnits.addAndGet((int) restaurantWeight);
                                            Log.d("OfflineDebug", "addAndGet resto : " + restaurantsWeight + "(" + (int) restaurantsWeight + ")");
                                        }

                                    }

                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finally {
                                // The list flag completes only after all restaurant flags exist.
                                completionFlags.set(restaurantsIndex, true);
                            }
                        }

                        @Override
                        public void onError() {
                            finishDownload(true);
                        }
                    };

                    call = MainApp.portalApiDefault.getRestaurantList(id);
                    break;

                case "flightinfo":
                    // Flight info is not parsed: the FlagCallback only completes the flag and
                    // credits the full weight.
                    callback = new FlagCallback(index, weight, completionFlags);

                    call = MainApp.portalApiDefault.getFlight(id);
                    break;

                default:
                    // Unknown names have no endpoint and leave callback null: the flag completes
                    // and the full weight is credited immediately, which run() measures as
                    // startingPercent.
                    completionFlags.set(index, true);
                    Log.d("OfflineDebug", "addAndGet : " + weight + "(" + (int) weight + ")");
                    progressUnits.addAndGet((int) weight);
                    break;
            }

            if (callback != null) {
                // Registered before enqueueing so finishDownload can cancel it while it is still
                // in flight.
                pendingRequests.add(callback);
                call.enqueue(callback);
            }

        }
    }

    /**
     * Acts only once per run: later calls find downloading false and return. It disables the image
     * cache, cancels every registered callback and clears the set, which also ends run()'s loop
     * and stops the service. With isError true the notification becomes a failure message and the
     * error state is shown if an activity is present; with false the notification is removed.
     */
    public static void finishDownload(boolean isError) {
        if (downloading) {
            downloading = false;
            imageCache.setCacheEnabled(false);

            for (ApiCallback callback : pendingRequests) {
                callback.cancel();
            }

            pendingRequests.clear();

            if (isError) {
                // Update progress notification
                notificationBuilder.setContentText(appContext.getString(R.string.error_download_failed)).setProgress(0, 0, false);
                // setProgress(0, 0, false) removes the progress bar, leaving only the failure
                // text.
                notificationManager.notify(0, notificationBuilder.build());


                if (PortalActivityMain.currentActivity != null) {
                    // Shown through the current activity's UI thread; with no activity only the
                    // notification reports the failure.
                    PortalActivityMain.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OfflineDownloader.showErrorState();
                        }
                    });
                }
            }
            else {
                notificationManager.cancel(0);
            }

        }

    }


    /**
     * Base for the fan-out callbacks, holding the request's flag index and weight share; the
     * anonymous subclasses complete their flag and credit progress themselves.
     */
    abstract static class WeightedCallback extends ApiCallback {
        protected int index;
        protected float weight;

        public WeightedCallback(int index, float weight) {
            this.index = index;
            this.weight = weight;
        }
    }

    /**
     * Callback for requests whose body is not used: success and failure both complete the flag and
     * credit the weight, so progress still advances; failure then aborts the whole download.
     */
    static class FlagCallback extends ApiCallback {
        private int index;
        private int weightUnits;
        private List<Boolean> flags;

        public FlagCallback(int index, float weight, List<Boolean> completionFlags) {
            this.index = index;
            // Truncated once here, e.g. 1666.67 becomes 1666.
            this.weightUnits = (int) weight;
            this.flags = completionFlags;

        }

        @Override
        public void onSuccess(JSONObject json) {
            this.flags.set(index, true);
            progressUnits.addAndGet(weightUnits);
            Log.d("OfflineDebug", "addAndGet requests (id) : " + weightUnits + "(" + index + ")");
        }

        @Override
        public void onError() {
            this.flags.set(index, true);
            progressUnits.addAndGet(weightUnits);
            Log.d("OfflineDebug", "addAndGet failed requests (id) : " + weightUnits + "(" + index + ")");
            finishDownload(true);
        }
    }

}
