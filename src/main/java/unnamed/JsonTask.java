/*
 * Bundles a JSON object with a callback as a Runnable; running it passes the stored object to the
 * callback's onResult.
 */
package unnamed;

import org.json.JSONObject;

public class JsonTask implements Runnable {

    JsonCallback callback;
    JSONObject json;

    public JsonTask(JSONObject json, JsonCallback callback) {
        this.json = json;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(json);
    }

    public interface JsonCallback {
        void onResult(JSONObject json);
    }
}
