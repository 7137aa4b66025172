/*
 * Starts asynchronous portal API calls for conversations, messages, surveys and social contacts,
 * and turns each JSON reply into an event posted on the default EventBus. Each public method
 * builds an ApiCallback, enqueues the matching request and returns at once, so results arrive only
 * through the callback. Parsed conversations, messages and contacts live in static lists. The
 * nested event classes replace those lists through their constructors and expose them through
 * static getters, so subscribers read whichever list was last posted. The conversation and message
 * fills hold conversationLock and messageLock respectively, while the event getters take no lock.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.zenlatia.MainApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActions {

    /**
     * Shared list of loaded conversation summaries; loadConversations appends to it, and
     * ConversationListEvent both assigns and returns it, so the event and this field refer to the
     * same list object.
     */
    private static List<ConversationSummary> conversations = new ArrayList<>();
    /**
     * Replaced as a whole by each SocialPeopleEvent; no method here appends to it.
     */
    private static List<SocialContact> socialPeople = new ArrayList<>();
    /**
     * Messages of the conversation most recently loaded by loadConversationDetail, cleared at the
     * start of every successful detail load.
     */
    private static List<ChoiceItem> messages = new ArrayList<>();

    /**
     * Guards the fill of conversations, while messageLock guards messages, so the two fills never
     * block each other.
     */
    private final static Object conversationLock = new Object();
    private final static Object messageLock = new Object();

    /**
     * Posts no event: the unread badge is set to the number of entries in the reply's
     * conversations array, not to any count field.
     */
    public static void loadUnreadCount() {
        ApiCallback conversationSummary = new ApiCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                int count = 0;
                try {
                    // A reply without the key leaves count at 0, so the badge is reset rather than
                    // left as it was.
                    if (response.has("conversations")) {
                        JSONArray jsonSummaries = response.getJSONArray("conversations");
                        count = jsonSummaries.length();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    PortalLayoutController.showUnreadCount(count, 0);
                }
            }

            @Override
            public void onError() {
                
            }
        };

        MainApp.portalApi.getUnreadConversations().enqueue(conversationSummary);
    }

    /**
     * start and offset go unchanged to getConversations; restart chooses between replacing the
     * held list and appending this page to it.
     */
    public static void loadConversations(int start, int offset, final boolean restart) {
        ApiCallback conversationSummary = new ApiCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jsonSummaries = response.getJSONArray("conversations");
                    // optInt yields 0 when total_user is missing, which makes the hasMore test
                    // below false.
                    int total = response.optInt("total_user");

                    synchronized (conversationLock) {
                        // Without restart the new page is appended, so a call with restart true
                        // followed by one with restart false leaves both pages in the list in
                        // order.
                        if (restart) {
                            conversations.clear();
                        }

                        int i;
                        int length = jsonSummaries.length();
                        for (i = 0; i < length; ++i) {
                            JSONObject jsonSummary = jsonSummaries.getJSONObject(i);
                            // Any missing field throws JSONException, which ends the loop with the
                            // summaries added so far kept in the list and no event posted;
                            // Html.fromHtml turns the title's markup and entities into plain text.
                            ConversationSummary summary = new ConversationSummary(Integer.parseInt(jsonSummary.getString("id")),
                                    Html.fromHtml(jsonSummary.getString("title")).toString(),
                                    jsonSummary.getString("date"),
                                    jsonSummary.getBoolean("read"),
                                    jsonSummary.getString("avatar"),
                                    jsonSummary.getBoolean("closed"),
                                    jsonSummary.getBoolean("id_client_active"),
                                    jsonSummary.getLong("ts"));
                            conversations.add(summary);
                        }

                        // The unread badge is refreshed from the list reply only when the reply
                        // carries unread_user.
                        if (response.has("unread_user")) {
                            PortalLayoutController.showUnreadCount(response.getInt("unread_user"), 0);
                        }
                    }

                    // hasMore is true while fewer summaries are held than the server total: 20
                    // held of total_user 45 gives true, and 45 of 45 gives false.
                    ConversationListEvent event = new ConversationListEvent(conversations, conversations.size() < total);
                    EventBus.getDefault().post(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.getConversations(start, offset).enqueue(conversationSummary);
    }

    /**
     * Replaces the message list with the messages of conversation id and posts a
     * ConversationDetailEvent carrying that id and whether the conversation still accepts input.
     */
    public static void loadConversationDetail(final int id) {
        ApiCallback conversationDetail = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject detail = response.getJSONObject("conversation");
                    Boolean open = true;

                    // A conversation counts as open only when it is not closed and its client is
                    // active; either flag alone makes it not open.
                    if (detail.getBoolean("closed") || (!detail.getBoolean("id_client_active"))) {
                        open = false;
                    }

                    JSONArray aMessages = response.getJSONArray("messages");
                    synchronized (messageLock) {
                        messages.clear();

                        // Messages are parsed in server order; a JSONException on any message
                        // stops the loop, leaves the messages added so far in the list and posts
                        // no event.
                        for (int i = 0; i < aMessages.length(); i++) {
                            // The sixth ChoiceItem argument is true only for a survey message
                            // (issurvey 1) whose surveyanswered is JSON null, which getString
                            // returns as the text "null", in a conversation that is still open;
                            // issurvey 1, surveyanswered null and open true gives true, and any
                            // answered value gives false.
                            JSONObject message = aMessages.getJSONObject(i);
                            // create new ChoiceItem with a string ID
                             ChoiceItem msg = new ChoiceItem(Integer.parseInt(message.getString("id")),
                                    message.getString("body"),
                                    message.getString("from"),
                                    message.getString("date"),
                                    message.getString("avatar"),
                                    (message.getInt("issurvey") == 1 && message.getString("surveyanswered").equals("null") && open),
                                     message.getLong("ts"));
                            
                            // A link is attached only when linktext is present and is neither
                            // empty nor the text "null"; optString gives an empty url when linkurl
                            // is missing.
                            if (message.has("linktext") && !message.optString("linktext").equals("null") && !message.optString("linktext").equals("")) {
                                msg.setSearch(message.optString("linktext"), message.optString("linkurl"));
                            }

                            // Once an item reports itself enabled, the conversation is reported as
                            // not open, and because open is now false the survey argument is false
                            // for every later message in this loop.
                            if (msg.isEnabled()) {
                                open = false;

                                JSONObject oSurvey = message.getJSONObject("survey");
                                // Only a stars survey gets answer entries; other shapes leave the
                                // item without them.
                                if (oSurvey.getString("shape").equals("stars")) {
                                    // Row 0 holds the answer keys and row 1 their localized
                                    // labels, paired by column in the order JSONObject.keys()
                                    // yields them; with five answers the array is 2 by 5.
                                    String entries[][] = new String[2][oSurvey.getJSONObject("answers_localized").length()];
                                    JSONObject oResources = oSurvey.getJSONObject("answers_localized");

                                    int optionCounter = 0;
                                    Iterator<?> keys = oResources.keys();
                                    String key;
                                    while (keys.hasNext()) {
                                        key = keys.next().toString();
                                        entries[0][optionCounter] = key;
                                        entries[1][optionCounter] = oResources.getString(key);
                                        optionCounter++;
                                    }

                                    // The survey id arrives as a string and is parsed to int
                                    // before being stored with the entries.
                                    msg.setEntries(Integer.parseInt(oSurvey.getString("id")), entries);
                                }
                            }

                            messages.add(msg);
                        }
                    }

                    // The event receives the same list that was just filled, so
                    // ConversationDetailEvent.getMessages returns it.
                    ConversationDetailEvent event = new ConversationDetailEvent(messages, id, open);
                    EventBus.getDefault().post(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.getConversationDetail(id).enqueue(conversationDetail);

    }

    /**
     * Starts a new conversation addressed to uuid; a success MessageResultEvent carries the
     * reply's conversation id and title, and a failure event carries id 0 and an empty title.
     */
    public static void sendMessage(final String uuid, final String message) {
        ApiCallback apiCallback = new ApiCallback(false) {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("onEvent", "sendNewMessage:onSuccess");

                try {
                    // If the reply lacks conversation, the JSONException skips both the success
                    // event and the tracking, so no result event is posted at all.
                    JSONObject conversation = response.getJSONObject("conversation");
                    Log.d("onEvent", "MessageSentEvent");
                    MessageResultEvent resultEvent = new MessageResultEvent("success", false, false, null, conversation.getInt("id"), conversation.getString("title"));
                    EventBus.getDefault().post(resultEvent);

                    // Tracking records the target and the new conversation id as a string, after
                    // the result event has been posted.
                    Bundle bundle = new Bundle();
                    bundle.putString("target", uuid);
                    bundle.putString("conversation", response.getJSONObject("conversation").getString("id"));
                    TrackLogger.trackEvent("message", bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                MessageResultEvent event = new MessageResultEvent("failure", false, false, null, 0, "");
                EventBus.getDefault().post(event);
            }
        };

        MainApp.portalApi.sendNewMessage(uuid, message).enqueue(apiCallback);
    }

    /**
     * Replies in an existing conversation; both outcomes post a MessageResultEvent with the same
     * conversation id, and the reply body is not read.
     */
    public static void answerMessage(final String answer, final int id) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                MessageResultEvent event = new MessageResultEvent("success", false, false, null, id, "");
                EventBus.getDefault().post(event);

                Bundle bundle = new Bundle();
                bundle.putInt("conversation", id);
                TrackLogger.trackEvent("answer", bundle);
            }

            @Override
            public void onError() {
                MessageResultEvent event = new MessageResultEvent("failure", false, false, null, id, "");
                EventBus.getDefault().post(event);
            }
        };

        MainApp.portalApi.answerMessage(id, answer).enqueue(apiCallback);
    }

    /**
     * Sends a survey answer whose choice text is star markup followed by the free text; the result
     * events set the third flag to true and carry conversation id 0 whatever conversationId was.
     */
    public static void answerSurvey(final int conversationId, final int messageId, final int surveyId, final String text, final String type, int vote, int steps) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                MessageResultEvent event = new MessageResultEvent("success", false, true, null, 0, "");
                EventBus.getDefault().post(event);

                Bundle bundle = new Bundle();
                bundle.putInt("conversation", conversationId);
                bundle.putInt("survey", surveyId);
                bundle.putString("answer", text);
                TrackLogger.trackEvent("survey", bundle);
            }

            @Override
            public void onError() {
                MessageResultEvent event = new MessageResultEvent("failure", false, true, null, 0, "");
                EventBus.getDefault().post(event);
            }
        };

        // Star markup for the chosen rating, followed by the answer text
        String choice = "";
        // One span is emitted per step and marked star-on when vote >= i: vote 2 with steps 5
        // marks spans 0, 1 and 2 and leaves two plain, then a space and text follow; steps 0
        // yields just the space and text.
        int i;
        for (i = 0; i < steps; ++i) {
            choice += "<span class='star-icon";
            if (vote >= i) choice += " star-on";
            choice += "'></span>";
        }
        choice += (" " + text);

        // Only type and the built choice carry the answer; vote and steps are used solely to build
        // the markup.
        MainApp.portalApi.answerSurvey(conversationId, messageId, surveyId, type, choice).enqueue(apiCallback);
    }

    /**
     * Loads contacts and posts one SocialPeopleEvent listing every connection first and every
     * other person after, each group in server order.
     */
    public static void loadSocialPeople() {
        ApiCallback getPeople = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jsonConnections = response.getJSONArray("connections");
                    JSONArray jsonOthers = response.getJSONArray("others");

                    List<SocialContact> connections = new ArrayList<>();
                    List<SocialContact> others = new ArrayList<>();
                    List<SocialContact> people = new ArrayList<>();

                    SocialContact newGuy;

                    int i;
                    JSONObject lastConv;
                    for (i = 0; i < jsonConnections.length(); ++i) {
                        JSONObject jsonPerson = jsonConnections.getJSONObject(i);
                        // optJSONObject returns null when lastconv is absent or not an object, and
                        // such a contact gets conversation id -1 and an empty title.
                        lastConv = jsonPerson.optJSONObject("lastconv");
                        if (lastConv == null) {
                            newGuy = new SocialContact(jsonPerson.getString("id"), jsonPerson.getString("name"), jsonPerson.getString("avatar"), -1, "");
                        } else {
                            newGuy = new SocialContact(jsonPerson.getString("id"), jsonPerson.getString("name"), jsonPerson.getString("avatar"),
                                    lastConv.getInt("id"), Html.fromHtml(lastConv.getString("title")).toString());
                        }
                        connections.add(newGuy);
                    }

                    for (i = 0; i < jsonOthers.length(); ++i) {
                        JSONObject jsonPerson = jsonOthers.getJSONObject(i);
                        // Same mapping as for connections, kept in a separate list so that others
                        // are placed after connections.
                        lastConv = jsonPerson.optJSONObject("lastconv");
                        if (lastConv == null) {
                            newGuy = new SocialContact(jsonPerson.getString("id"), jsonPerson.getString("name"), jsonPerson.getString("avatar"), -1, "");
                        } else {
                            newGuy = new SocialContact(jsonPerson.getString("id"), jsonPerson.getString("name"), jsonPerson.getString("avatar"),
                                    lastConv.getInt("id"), Html.fromHtml(lastConv.getString("title")).toString());
                        }
                        others.add(newGuy);
                    }

                    people.clear();
                    people.addAll(connections);
                    people.addAll(others);

                    // The constructor stores people in the static socialPeople field, replacing
                    // the previous list.
                    SocialPeopleEvent event = new SocialPeopleEvent(people);
                    EventBus.getDefault().post(event);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.getSocialPeople().enqueue(getPeople);
    }

    /**
     * The current user's visibility flag is changed only after the server accepts the change; on
     * error neither the flag nor any event changes.
     */
    public static void setSocialVisibility(final boolean visible) {
        ApiCallback setVisibility = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                MainApp.getCurrentUser().setFbVisibility(visible);

                Bundle bundle = new Bundle();
                bundle.putBoolean("visibility", visible);
                TrackLogger.trackEvent("fbvisible", bundle);

                // The event is posted after the user object is updated, so a subscriber reading
                // the user sees the new value.
                SocialVisibilityEvent event = new SocialVisibilityEvent(visible);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError() {

            }
        };

        MainApp.portalApi.changeSocialVisibility(visible).enqueue(setVisibility);
    }

    /**
     * Result of a send, answer or survey call. All fields are static, so constructing an event
     * overwrites the values for every holder, and the static getters return those of the latest
     * one constructed.
     */
    public static class MessageResultEvent {
        private static String status;
        private static boolean survey;
        private static boolean surveyAnswered;
        private static ChoiceItem message;
        private static int conversationId;
        private static String title;

        public MessageResultEvent(String status, boolean survey, boolean surveyAnswered, ChoiceItem message, int conversationId, String title) {
            MessageResultEvent.status = status;
            MessageResultEvent.survey = survey;
            MessageResultEvent.surveyAnswered = surveyAnswered;
            MessageResultEvent.message = message;
            MessageResultEvent.title = title;
            MessageResultEvent.conversationId = conversationId;
        }

        public static String getStatus() {
            return MessageResultEvent.status;
        }

        public static int getConversationId() {
            return conversationId;
        }

        public static String getTitle() {
            return title;
        }
    }

    /**
     * hasMore is static, and the list passed in replaces ConversationActions.conversations, so
     * both getters reflect the last event built.
     */
    public static class ConversationListEvent {
        private static boolean hasMore;

        public ConversationListEvent(List<ConversationSummary> conversations, boolean hasMore) {
            ConversationActions.conversations = conversations;
            ConversationListEvent.hasMore = hasMore;
        }

        public static List<ConversationSummary> getConversations() {
            return ConversationActions.conversations;
        }

        public static boolean getHasMore() {
            return hasMore;
        }
    }

    /**
     * Stores its list in ConversationActions.messages; getOpen and getConversationId are instance
     * methods but read static fields, so every instance reports the latest event's values.
     */
    public static class ConversationDetailEvent {
        private static boolean open;
        private static int conversationId;

        public ConversationDetailEvent(List<ChoiceItem> messages, int conversationId, boolean open) {
            ConversationActions.messages = messages;
            ConversationDetailEvent.open = open;
            ConversationDetailEvent.conversationId = conversationId;
        }

        public static List<ChoiceItem> getMessages() {
            return ConversationActions.messages;
        }

        public boolean getOpen() {
            return open;
        }

        public int getConversationId() {
            return conversationId;
        }
    }

    /**
     * Holds no state of its own: the constructor swaps the outer socialPeople list, and getPeople
     * returns it.
     */
    public static class SocialPeopleEvent {
        public SocialPeopleEvent(List<SocialContact> people) {
            socialPeople = people;
        }

        public static List<SocialContact> getPeople() { return ConversationActions.socialPeople; }
    }

    /**
     * visible is static, so getVisible reports the value of the most recent event.
     */
    public static class SocialVisibilityEvent {
        private static boolean visible;

        public SocialVisibilityEvent(boolean visible) {
            SocialVisibilityEvent.visible = visible;
        }

        public static boolean getVisible() {
            return SocialVisibilityEvent.visible;
        }
    }
}
