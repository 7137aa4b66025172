/*
 * Loads the user's map paths from the server and publishes them on the EventBus as a PathGroup.
 * loadMapPaths sends the user's auth token as a JSON body and queues the call with an ApiCallback.
 * On success, parseMapPaths turns each keyed JSON entry into a MapPath and gives it a colour from
 * the pin_colors resource. Any parse error or request error publishes an empty list with a null
 * title. Every outcome stores its list in the static mapPaths field before posting it.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.graphics.Color;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.portal.model.MapPath;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiMapPathLoader implements MapPathLoader {
    Api.LuApi api;
    /**
     * Static, so all loader instances share the latest list; each callback replaces it before
     * posting.
     */
    private static List<MapPath> mapPaths;

    public ApiMapPathLoader() {
        api = MainApp.luApi;
    }

    /**
     * Builds one MapPath for each key in the order keys() yields them; the key itself is used only
     * in the error message.
     */
    private List<MapPath> parseMapPaths(JSONObject mapPathsJson) throws JSONException {
        List<MapPath> mapPaths = new ArrayList<>();
        final String[] mapPathColors = MainApp.getInstance().getResources().getStringArray(R.array.pin_colors);
        final int totalPathColors = mapPathColors.length;
        // Counts the paths parsed so far, so colours are handed out in turn and wrap around.
        int i = 0;
        Iterator<?> keys = mapPathsJson.keys();
        while(keys.hasNext()) {
            final MapPath mapPath = new MapPath();
            final String key = keys.next().toString();
            final JSONObject mapPathJson = mapPathsJson.getJSONObject(key);

            mapPath.setPathId(mapPathJson.optString("id"));
            mapPath.setName(mapPathJson.optString("name"));
            final String letter = mapPathJson.optString("letter");
            // An empty or missing letter aborts the whole parse, and the caller then posts an
            // empty list instead of a partial one.
            if (letter.isEmpty())
                throw new JSONException("Path without letter: " + key);
            mapPath.setLetter(letter.charAt(0));
            mapPath.setPointsFromString(mapPathJson.optString("points"));
            // Cycles through the colour array, so with 5 colours the seventh path (i = 6) gets
            // colour 6 % 5 = 1, the second entry.
            mapPath.setIndex(Color.parseColor(mapPathColors[i % totalPathColors]));
            mapPath.setDescription(mapPathJson.optString("description"));
            // The "credits" field goes to the title and "distance" goes to the summary.
            mapPath.setTitle(mapPathJson.optString("credits"));
            mapPath.setSummary(mapPathJson.optString("distance"));

            mapPaths.add(mapPath);
            ++i;
        }
        return mapPaths;
    }

    @Override
    public void loadMapPaths() throws ConnectionException {
        loadMapPaths(null);
    }

    @Override
    public void loadMapPaths(final String title) throws ConnectionException {
        // Prepare request
        JSONObject json = new JSONObject();
        // A user without an auth token gets a ConnectionException before any request is built.
        if(MainApp.getCurrentUser().getAuth() == null)
            throw new ConnectionException();

        try {
            json.put("auth", MainApp.getCurrentUser().getAuth());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json.toString());
        api.mapPath(body);
        ApiCallback responseHandler = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    mapPaths = parseMapPaths(json);
                    // Subscribers get the same list object that the static field now holds.
                    EventBus.getDefault().post(new PathGroup(title, mapPaths));
                } catch (JSONException e) {
                    e.printStackTrace();
                    mapPaths = new ArrayList<MapPath>();
                    EventBus.getDefault().post(new PathGroup(null, mapPaths));
                }
            }

            @Override
            public void onError() {
                mapPaths = new ArrayList<MapPath>();
                EventBus.getDefault().post(new PathGroup(null, mapPaths));

            }
        };


        api.mapPath(body).enqueue(responseHandler);
    }
}
