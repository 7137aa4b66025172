/*
 * Turns a site record from the server into a UserSite through UserSite.Builder, reading from
 * either an org.json JSONObject or a Gson LinkedTreeMap. Both variants set id and name, then the
 * common fields, then optional ones only when the key exists, is not null and is non-empty, then a
 * branch chosen by the app code key of sessionInfo. Setters such as bookingEngineUrl, urlWeb and
 * address can be called more than once, so the order of checks decides which value reaches the
 * builder last. parseUserSites runs the JSONObject variant over an array.
 */
package unnamed;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSiteParser {

    public static UserSite parseUserSite(JSONObject userSite, KeyValue sessionInfo) {
        try {
            // A missing id, name, address or image makes getInt or getString throw JSONException,
            // and the method returns null. optString gives an empty string for a missing key or
            // banner.
            UserSite.Builder builder = new UserSite.Builder(userSite.getInt("id"), userSite.getString("name"));
            builder.address(userSite.getString("address"))
                    .image(userSite.getString("image"))
                    .key(userSite.optString("key"))
                    .banner(userSite.optString("banner"));

            // The has and isNull checks keep getInt from throwing on absent or null values; a
            // rating of 0 or below leaves stars unset.
            if (userSite.has("bwstars") && !userSite.isNull("bwstars") && userSite.getInt("bwstars") > 0) {
                builder.stars(userSite.getInt("bwstars"));
            }
            if (userSite.has("telephone") && !userSite.isNull("telephone") && userSite.getString("telephone").length() > 0) {
                builder.phone(userSite.getString("telephone"));
            }
            if (userSite.has("api_url_booking") && !userSite.isNull("api_url_booking") && userSite.getString("api_url_booking").length() > 0) {
                try {
                    // The URL is percent-decoded, so %2F becomes / and + becomes a space, before
                    // being passed on.
                    builder.bookingEngineUrl(URLDecoder.decode(userSite.getString("api_url_booking"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // For bookingEngineUrl the call order is api_url_booking, api_resa_web,
            // direct_booking_url, then any app-specific key below.
            if (userSite.has("api_resa_web") && !userSite.isNull("api_resa_web") && userSite.getString("api_resa_web").length() > 0) {
                builder.bookingEngineUrl(userSite.getString("api_resa_web"));
            }
            if (userSite.has("direct_booking_url") && !userSite.isNull("direct_booking_url") && userSite.getString("direct_booking_url").length() > 0) {
                builder.bookingEngineUrl(userSite.getString("direct_booking_url"));
            }
            if (userSite.has("api_low_price") && !userSite.isNull("api_low_price") && userSite.getString("api_low_price").length() > 0) {
                builder.bookingStartPrice(userSite.getString("api_low_price"));
            }
            if (userSite.has("api_url_web") && !userSite.isNull("api_url_web") && userSite.getString("api_url_web").length() > 0) {
                builder.urlWeb(userSite.getString("api_url_web"));
            }
            // api_url_fiche is checked after api_url_web, so it makes the later urlWeb call when
            // both are present.
            if (userSite.has("api_url_fiche") && !userSite.isNull("api_url_fiche") && userSite.getString("api_url_fiche").length() > 0) {
                builder.urlWeb(userSite.getString("api_url_fiche"));
            }
            // resaOnly is only ever set to true here; a false or absent flag leaves the builder's
            // default.
            if (userSite.has("resaonly") && !userSite.isNull("resaonly") && userSite.getBoolean("resaonly")) {
                builder.resaOnly(true);
            }

            // The language comes from the global MainApp.brandProvider, while the app name comes
            // from the argument.
            String language = MainApp.brandProvider.getValue();
            // A null app code makes the String switch below throw NullPointerException, which the
            // JSONException handler does not catch.
            String appName = sessionInfo.getKey();
            Log.d("setapi", "config" + sessionInfo.getKey());

            switch (appName) {
                case "seh":
                    // Link booking
                    if (userSite.has("api_url_booking_en") && !userSite.isNull("api_url_booking_en") && userSite.getString("api_url_booking_en").length() > 0) {
                        builder.bookingEngineUrl(userSite.getString("api_url_booking_en"));
                    }
                    // The language-specific URL is tried after the English one; for language de,
                    // api_url_booking_de is read. Other languages, including en, stop at
                    // api_url_booking_en.
                    if (Arrays.asList("fr", "es", "de", "it", "nl").contains(language)) {
                        if (userSite.has("api_url_booking_" + language) && !userSite.isNull("api_url_booking_" + language) && userSite.getString("api_url_booking_" + language).length() > 0) {
                            builder.bookingEngineUrl(userSite.getString("api_url_booking_" + language));
                        }
                    }
                    if (userSite.has("theme") && !userSite.isNull("theme") && userSite.getString("theme").length() > 0) {
                        // Both substrings are removed wherever they occur, e.g. seh-light ocean
                        // becomes ocean. The brand uses MainApp.brandProvider, not the argument.
                        builder.brand(userSite.getString("theme").replace("seh-", "").replace("light ", ""), MainApp.brandProvider);
                    }
                    break;
                case "gatecollection":
                    // logo is read without a guard, so a missing key throws JSONException and the
                    // whole record yields null.
                    builder.brand(userSite.getString("logo"), sessionInfo);
                    break;
                case "bestwestern":
                    // This case exists only in the JSONObject variant; the map variant sends
                    // bestwestern to default and sets no brand.
                    builder.brand(userSite.getString("bwbrand"), sessionInfo);
                    break;
                case "mmv":
                	if (userSite.has("api_fiche_hotel") && !userSite.isNull("api_fiche_hotel") && userSite.getString("api_fiche_hotel").length() > 0) {
                		builder.bookingEngineUrl(userSite.getString("api_fiche_hotel"));
					}
					if (userSite.has("theme") && !userSite.isNull("theme") && userSite.getString("theme").length() > 0) {
					    // Unlike seh, the trimmed theme is paired with sessionInfo rather than
					    // MainApp.brandProvider.
					    builder.brand(userSite.getString("theme").replace("mmv-", "").replace("light ", ""), sessionInfo);
					}
					if (userSite.has("api_station") && !userSite.isNull("api_station") && userSite.getString("api_station").length() > 0) {
						// api_station replaces the address passed to the builder at the start.
						builder.address(userSite.getString("api_station"));
					}
                    break;
                case "airellescollection":
                    // The French date is used only when the language is fr and api_opening_fr is
                    // non-empty. Otherwise the English date is tried, so a French user with no
                    // French date gets the English one.
                    if (userSite.has("api_opening_fr") && !userSite.isNull("api_opening_fr") && userSite.getString("api_opening_fr").length() > 0 && language.equals("fr")) {
                        builder.openingDate(userSite.getString("api_opening_fr"));
                    } else if (userSite.has("api_opening_en") && !userSite.isNull("api_opening_en") && userSite.getString("api_opening_en").length() > 0){
                        builder.openingDate(userSite.getString("api_opening_en"));
                    }
                    break;

                case "amac":
                    Log.d("set api", "station");
                    // amac always gets an empty brand, whatever the record holds.
                    builder.brand("", sessionInfo);
                    if (userSite.has("api_station") && !userSite.isNull("api_station") && userSite.getString("api_station").length() > 0) {
                        builder.address(userSite.getString("api_station"));
                    }
                    break;
                    default: break;
            }
            return builder.build();
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException, from a required key or an unguarded read, discards the partly
            // filled builder.
            return null;
        }
    }

    public UserSite parseUserSite(LinkedTreeMap userSite, KeyValue sessionInfo) {
        // An instance method, unlike the JSONObject variant. Gson stores JSON numbers as Double,
        // hence the cast. A missing id throws NullPointerException and a non-numeric one
        // ClassCastException, and neither is caught.
        UserSite.Builder builder = new UserSite.Builder(((Double) userSite.get("id")).intValue(), (String) userSite.get("name"));


        // Direct casts allow null for missing keys but throw ClassCastException for non-string
        // values.
        builder.address((String) userSite.get("address"))
                .image((String) userSite.get("image"))
                .key((String) userSite.get("key"))
                .banner((String) userSite.get("banner"));

        if (userSite.containsKey("bwstars") && userSite.get("bwstars") != null && ((Double) userSite.get("bwstars")).intValue() > 0) {
            // A Double such as 4.0 becomes 4; fractional values are truncated, so 3.7 becomes 3.
            builder.stars(((Double) userSite.get("bwstars")).intValue());
        }
        if (userSite.containsKey("telephone") && userSite.get("telephone") != null && userSite.get("telephone").toString().length() > 0) {
            // toString accepts non-string values, so a number stored by Gson as 12345.0 is passed
            // on as that text.
            builder.phone(userSite.get("telephone").toString());
        }
        if (userSite.containsKey("api_url_booking") && userSite.get("api_url_booking") != null && userSite.get("api_url_booking").toString().length() > 0) {
            try {
                // Decoded as in the JSONObject variant, with the same order of later
                // bookingEngineUrl calls.
                builder.bookingEngineUrl(URLDecoder.decode(userSite.get("api_url_booking").toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (userSite.containsKey("api_resa_web") && userSite.get("api_resa_web") != null && userSite.get("api_resa_web").toString().length() > 0) {
            builder.bookingEngineUrl(userSite.get("api_resa_web").toString());
        }
        if (userSite.containsKey("direct_booking_url") && userSite.get("direct_booking_url") != null && userSite.get("direct_booking_url").toString().length() > 0) {
            builder.bookingEngineUrl(userSite.get("direct_booking_url").toString());
        }
        if (userSite.containsKey("api_low_price") && userSite.get("api_low_price") != null && userSite.get("api_low_price").toString().length() > 0) {
            builder.bookingStartPrice(userSite.get("api_low_price").toString());
        }
        if (userSite.containsKey("api_url_web") && userSite.get("api_url_web") != null && userSite.get("api_url_web").toString().length() > 0) {
            builder.urlWeb(userSite.get("api_url_web").toString());
        }
        if (userSite.containsKey("api_url_fiche") && userSite.get("api_url_fiche") != null && userSite.get("api_url_fiche").toString().length() > 0) {
            builder.urlWeb(userSite.get("api_url_fiche").toString());
        }
        // Gson holds JSON booleans as Boolean; a null value counts as false.
        if (userSite.containsKey("resaonly") && Boolean.TRUE.equals(userSite.get("resaonly"))) {
            builder.resaOnly(true);
        }

        // Unlike the JSONObject variant, the language here comes from the argument. The seh brand
        // still uses MainApp.brandProvider.
        String language = sessionInfo.getValue();
        String appName = sessionInfo.getKey();

        // A null app code throws NullPointerException here; this variant has no exception handler.
        switch (appName) {
            case "seh":
                // Link booking
                if (userSite.containsKey("api_url_booking_en") && userSite.get("api_url_booking_en") != null && userSite.get("api_url_booking_en").toString().length() > 0) {
                    builder.bookingEngineUrl(userSite.get("api_url_booking_en").toString());
                }
                // Same rule as the JSONObject variant, but with the argument's language.
                if (Arrays.asList("fr", "es", "de", "it", "nl").contains(language)) {
                    if (userSite.containsKey("api_url_booking_" + language) && userSite.get("api_url_booking_" + language) != null && userSite.get("api_url_booking_" + language).toString().length() > 0) {
                        builder.bookingEngineUrl(userSite.get("api_url_booking_" + language).toString());
                    }
                }
                if (userSite.containsKey("theme") && userSite.get("theme") != null && userSite.get("theme").toString().length() > 0) {
                    builder.brand(userSite.get("theme").toString().replace("seh-", "").replace("light ", ""), MainApp.brandProvider);
                }
                break;
            case "gatecollection":
                // logo is read without a guard, so a missing key throws NullPointerException from
                // toString.
                builder.brand(userSite.get("logo").toString(), sessionInfo);
                break;
            case "mmv":
                if (userSite.containsKey("api_fiche_hotel") && userSite.get("api_fiche_hotel") != null && userSite.get("api_fiche_hotel").toString().length() > 0) {
                    builder.bookingEngineUrl(userSite.get("api_fiche_hotel").toString());
                }
                if (userSite.containsKey("theme") && userSite.get("theme") != null && userSite.get("theme").toString().length() > 0) {
                    builder.brand(userSite.get("theme").toString().replace("mmv-", "").replace("light ", ""), sessionInfo);
                }
                if (userSite.containsKey("api_station") && userSite.get("api_station") != null && userSite.get("api_station").toString().length() > 0) {
                    builder.address(userSite.get("api_station").toString());
                }
                break;
            case "airellescollection":
                // language.equals is reached only when api_opening_fr is non-empty, so a null
                // language fails only then.
                if (userSite.containsKey("api_opening_fr") && userSite.get("api_opening_fr") != null && userSite.get("api_opening_fr").toString().length() > 0 && language.equals("fr")) {
                    builder.openingDate(userSite.get("api_opening_fr").toString());
                }else if (userSite.containsKey("api_opening_en") && userSite.get("api_opening_en") != null && userSite.get("api_opening_en").toString().length() > 0){
                    builder.openingDate(userSite.get("api_opening_en").toString());
                }
                break;

            case "amac":
                builder.brand("", sessionInfo);
                if (userSite.containsKey("api_station") && userSite.get("api_station") != null && userSite.get("api_station").toString().length() > 0) {
                    builder.address(userSite.get("api_station").toString());
                }
                break;
            default: break;
        }
        return builder.build();
    }

    /**
     * Each element is parsed by the static JSONObject variant, so a record that fails adds null to
     * the list. A non-object element makes getJSONObject throw; the loop stops, and the list keeps
     * only the entries before it. An empty array gives an empty list.
     */
    public static List<UserSite> parseUserSites(JSONArray userSites, KeyValue sessionInfo) {
        List<UserSite> resultList = new ArrayList<>();

        try {
            for (int i = 0; i < userSites.length(); i++) {
                JSONObject userSite = userSites.getJSONObject(i);
                resultList.add(parseUserSite(userSite, sessionInfo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultList;
    }
}
