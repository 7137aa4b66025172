/*
 * Cart changes, cart summaries and order confirmation each enqueue one request and report the
 * outcome through an event. CartUpdateEvent's action string (init, add, remove or clear) tells
 * subscribers which of its fields are filled. showDeliveryOptions and confirmOrder work on the
 * same order view: the first reveals and fills the delivery widgets from an options object, and
 * the second reads them back, validates the typed time and sends the order. Visibility changes in
 * showDeliveryOptions go through runOnUiThread, while spinner adapters are set on the calling
 * thread.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenlatia.MainApp;
import com.zenlatia.layout.TimePickerView;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that start portal API calls for the cart and order flow and turn each JSON reply
 * into an event object passed to EventBus.getDefault().post.
 */
public class OrderActions {
    /**
     * Loads the whole cart from cartUrl; the init event carries the full items array, total and
     * item count, with no new items or removed item and 0 in the offset and limit slots.
     */
    public static void initCart(String cartUrl) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    CartUpdateEvent event = new CartUpdateEvent("init", response.getJSONArray("items"), response.getString("total"), response.getInt("totalItems"), null, null, 0, 0);
                    EventBus.getDefault().post(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try block, so it runs whether or not the reply parsed.
                hideLoading();
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.callFreeUrl(cartUrl).enqueue(apiCallback);
    }

    /**
     * venueId is not sent with the request; it appears only in the add event's limit slot, with
     * restaurantId in its offset slot.
     */
    public static void addItem(int itemId, int restaurantId, int venueId, int day, String time) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing total, totalItems or newItems throws, and the event is then
                    // skipped entirely.
                    CartUpdateEvent event = new CartUpdateEvent("add", null, response.getString("total"), response.getInt("totalItems"), response.getJSONArray("newItems"), null, restaurantId, venueId);
                    EventBus.getDefault().post(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.addToCart(itemId, restaurantId, day, time).enqueue(apiCallback);
    }

    /**
     * Removes one item by id and product id; restaurantId and venueId again fill the offset and
     * limit slots.
     */
    public static void removeItem(int itemId, String productId, int restaurantId, int venueId, List<CartItem> cartItemList) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The opt getters never throw, so the remove event is always posted: a missing
                // total becomes an empty string, totalItems 0 and item null.
                CartUpdateEvent event = new CartUpdateEvent("remove", null, response.optString("total"), response.optInt("totalItems"), null, response.optJSONObject("item"), restaurantId, venueId);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.clearToCart(itemId, productId).enqueue(apiCallback);
    }

    public static void clearCart(String clearCartUrl) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The clear event is built from constants rather than from the reply: total "0",
                // no items, and 0 in offset and limit.
                CartUpdateEvent event = new CartUpdateEvent("clear", null, "0", 0, null, null, 0, 0);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.callFreeUrl(clearCartUrl).enqueue(apiCallback);
    }

    /**
     * Shows only the delivery sections whose keys appear in optionsJSON, each handled
     * independently; a JSONException stops at the failing section and leaves the sections already
     * shown in place.
     */
    public static void showDeliveryOptions(JSONObject optionsJSON, final View view, final Activity currentActivity, Fragment parent) {
        try {
            if (optionsJSON.has("deliveryTimeSelector")) {
                JSONArray deliveryDays = optionsJSON.getJSONArray("deliveryTimeSelector");
                List<DeliveryDay> days = new ArrayList<>();
                // Each day becomes a DeliveryDay holding its name, ISO value and list of slot
                // strings in server order.
                for (int i = 0; i < deliveryDays.length(); i++) {
                    JSONObject day = deliveryDays.getJSONObject(i);
                    JSONArray times = day.getJSONArray("slots");
                    List<String> slots = new ArrayList<>();
                    for (int j = 0; j < times.length(); j++) {
                        slots.add(j, times.getString(j));
                    }
                    DeliveryDay deliveryDay = new DeliveryDay(day.getString("name"), day.getString("iso"), slots);
                    days.add(deliveryDay);
                }

                // Only the visibility change is posted to the UI thread; the spinner adapter below
                // is set on the current thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.deliveryTimeSelectorDay).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.deliveryTimeSelectorTime).setVisibility(View.VISIBLE);
                    }
                });

                Spinner spinnerDay = (Spinner) view.findViewById(R.id.spTimeSelectorDay);

                // The adapter uses PortalActivityMain.currentActivity as its context, not the
                // currentActivity argument.
                ArrayAdapter<DeliveryDay> adapter = new ArrayAdapter<DeliveryDay>(PortalActivityMain.currentActivity, R.layout.portal_spinner_dropdown);
                adapter.addAll(days);
                adapter.setDropDownViewResource(R.layout.portal_spinner_dropdown);
                spinnerDay.setAdapter(adapter);

                // Each time a day is selected, the time spinner gets a new adapter built from that
                // day's slots, replacing any earlier choices.
                spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                        DeliveryDay deliveryDay = (DeliveryDay) parent.getItemAtPosition(position);
                        Spinner spinnerTime = (Spinner) view.findViewById(R.id.spTimeSelectorTime);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(PortalActivityMain.currentActivity, R.layout.portal_spinner_dropdown);
                        adapter.addAll(deliveryDay.getSlots());
                        adapter.setDropDownViewResource(R.layout.portal_spinner_dropdown);
                        spinnerTime.setAdapter(adapter);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (optionsJSON.has("deliveryTimeInput")) {
                JSONObject deliveryTimeHour = optionsJSON.getJSONObject("deliveryTimeInput");
                // hour and minute are joined as given with a colon, so hour "09" and minute "30"
                // give "09:30", which is handed to the time picker.
                final String time = new StringBuilder(deliveryTimeHour.getString("hour")).append(":").append(deliveryTimeHour.getString("minute")).toString();

                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.deliveryTimeInput).setVisibility(View.VISIBLE);
                        TimePickerView tpv = (TimePickerView) view.findViewById(R.id.tpvTimeInput);
                        tpv.setTime(time);
                    }
                });
            }

            // Places are listed in server order; confirmOrder later reads the selected entry as a
            // plain String.
            if (optionsJSON.has("deliveryPlaces")) {
                JSONArray deliveryPlaces = optionsJSON.getJSONArray("deliveryPlaces");
                List<String> places = new ArrayList<>();
                for (int i = 0; i < deliveryPlaces.length(); i++) {
                    places.add(i, deliveryPlaces.getString(i));
                }

                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.deliveryPlaces).setVisibility(View.VISIBLE);
                    }
                });

                Spinner spinnerPlaces = (Spinner) view.findViewById(R.id.spPlaces);
                ArrayAdapter<String> placesAdapter = new ArrayAdapter<String>(PortalActivityMain.currentActivity, R.layout.portal_spinner_dropdown);
                placesAdapter.addAll(places);
                placesAdapter.setDropDownViewResource(R.layout.portal_spinner_dropdown);
                spinnerPlaces.setAdapter(placesAdapter);
            }

            // Only the instruction section is revealed; no content is filled in here.
            if (optionsJSON.has("additionalInstructions")) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.llAdditional).setVisibility(View.VISIBLE);
                        Log.d("show addditional", "ok");
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the raw summary reply unparsed; the private CartSummaryEvent constructor means only
     * this class can create one.
     */
    public static void loadCartSummary(String summaryUrl) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                CartSummaryEvent event = new CartSummaryEvent(response);
                EventBus.getDefault().post(event);
                hideLoading();
            }

            @Override
            public void onError() {

            }
        };
        MainApp.portalApi.callFreeUrl(summaryUrl).enqueue(apiCallback);
    }

    /**
     * Reads the delivery widgets that showDeliveryOptions prepared, guided by boolean flags in
     * data; a missing flag throws JSONException and the order is not sent. Each optional value
     * stays null when its flag is false.
     */
    public static void confirmOrder(final int poiId, View view, JSONObject data, View btnConfirm) {
        try {
            boolean hasTimeInput = data.getBoolean("deliveryTimeInput");
            String timeInput = null;
            if (hasTimeInput) {
                TimePickerView tpv = (TimePickerView) view.findViewById(R.id.tpvTimeInput);
                timeInput = tpv.getFormattedTime();
                // Validate an "HH:MM" value before sending the order
                try {
                    // Trace for "14:30": the separator is at 2, the hour is "14" and the minute is
                    // characters 3 to 5, "30". "7:5" fails because substring(2, 4) runs past its
                    // length of 3, ":30" fails because an empty hour does not parse, and a value
                    // without a colon fails because indexOf returns -1.
                    int separatorIndex = timeInput.indexOf(":");
                    int inputHour = Integer.parseInt(timeInput.substring(0, separatorIndex));
                    int inputMinute = Integer.parseInt(timeInput.substring(separatorIndex + 1, separatorIndex + 3));
                    // An hour above 23 or a minute above 59 shows the error and re-enables the
                    // confirm button, returning before anything is sent.
                    if ((separatorIndex == 0) || (!(timeInput.substring(separatorIndex, separatorIndex+1).equals(":"))) || (inputHour > 23) || (inputMinute > 59)) {
                        view.findViewById(R.id.llErrorTimeInput).setVisibility(View.VISIBLE);
                        btnConfirm.setEnabled(true);
                        return;
                    } else {
                        view.findViewById(R.id.llErrorTimeInput).setVisibility(View.GONE);
                    }
                } catch (NumberFormatException e) {
                    // An unparsable part or a too-short string takes the same path as an
                    // out-of-range value: the error is shown, the button is re-enabled and no
                    // request is made.
                    view.findViewById(R.id.llErrorTimeInput).setVisibility(View.VISIBLE);
                    btnConfirm.setEnabled(true);
                    return;
                } catch (StringIndexOutOfBoundsException e) {
                    view.findViewById(R.id.llErrorTimeInput).setVisibility(View.VISIBLE);
                    btnConfirm.setEnabled(true);
                    return;
                }
            }

            String dateInput = null;
            String timeSelectorInput = null;
            // The date sent is the selected day's ISO value, and the time is the selected slot
            // string.
            if (data.getBoolean("deliveryTimeSelector")) {
                Spinner spDay = (Spinner) view.findViewById(R.id.spTimeSelectorDay);
                DeliveryDay deliveryDay = (DeliveryDay) spDay.getSelectedItem();
                dateInput = deliveryDay.getIso();

                Spinner spTime = (Spinner) view.findViewById(R.id.spTimeSelectorTime);
                timeSelectorInput = (String) spTime.getSelectedItem();
            }

            String placeInput = null;
            if (data.getBoolean("deliveryPlace")) {
                Spinner spPlaces = (Spinner) view.findViewById(R.id.spPlaces);
                placeInput = (String) spPlaces.getSelectedItem();
            }

            String additionalInput = null;

            if (data.getBoolean("additionalInstructions")) {
                EditText etAdditional = (EditText) view.findViewById(R.id.additionalInstructions);
                // Blank instructions are sent as null rather than as an empty string.
                if (!etAdditional.getText().toString().isEmpty()) {
                    additionalInput = etAdditional.getText().toString();
                }
            }

            ApiCallback apiCallback = new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", poiId);
                        // A reply without conv skips only the tracking; the success StatusEvent
                        // below is still posted.
                        bundle.putString("conv", response.getString("conv"));

                        TrackLogger.trackEvent("confirmed", bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    StatusEvent statusEvent = new StatusEvent("success");
                    EventBus.getDefault().post(statusEvent);
                }

                @Override
                public void onError() {
                    StatusEvent statusEvent = new StatusEvent("failure");
                    EventBus.getDefault().post(statusEvent);
                }
            };

            // This caller passes null as the second argument; the typed time is sent separately
            // from the selector's date and slot.
            MainApp.portalApi.confirmOrderable(poiId, null, dateInput, timeSelectorInput, placeInput, timeInput, additionalInput).enqueue(apiCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other events, fields here are per instance, so each posted event keeps its own
     * values. init fills items, add fills newItems, remove fills item and clear fills none of
     * these; total and totalItems come with every action.
     */
    public static class CartUpdateEvent {
        private JSONArray items;
        private String total;
        private int totalItems;
        private JSONArray newItems;
        private JSONObject item;
        private String action;
        /**
         * offset and limit carry restaurantId and venueId for add and remove events and are 0 for
         * init and clear.
         */
        private int offset;
        private int limit;

        public CartUpdateEvent(String action, JSONArray items, String total, int totalItems, JSONArray newItems, JSONObject item, int offset, int limit) {
            this.action = action;
            this.total = total;
            this.totalItems = totalItems;
            this.newItems = newItems;
            this.items = items;
            this.offset = offset;
            this.item = item;
            this.limit = limit;
        }

        public String getAction() {
            return action;
        }

        public String getTotal() {
            return total;
        }

        public int getTotalItems() {
            return totalItems;
        }

        public JSONArray getItems() {
            return items;
        }

        public JSONArray getNewItems() {
            return newItems;
        }

        public int getOffset() {
            return offset;
        }

        public int getLimit() {
            return limit;
        }

        public JSONObject getItem() {
            return item;
        }
    }

    /**
     * object is static, so getObject returns the summary of the latest event constructed.
     */
    public static class CartSummaryEvent {
        private static JSONObject object;

        private CartSummaryEvent(JSONObject object) {
            CartSummaryEvent.object = object;
        }

        public static JSONObject getObject() {
            return CartSummaryEvent.object;
        }
    }
    /**
     * status is static, so getStatus returns the value of the most recently constructed event;
     * this class posts only "success" and "failure".
     */
    public static class StatusEvent {
        private static String status;

        public StatusEvent(String status) {
            StatusEvent.status = status;
        }

        public static String getStatus() {
            return status;
        }
    }
}
