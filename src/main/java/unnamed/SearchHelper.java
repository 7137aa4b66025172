/*
 * Searches one index per device language, filtered to the current user's site. The client, index
 * and filter are built on the first call and reused afterwards. Each call posts exactly one event,
 * either immediately for short terms or later from the asynchronous callback.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.util.Log;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.zenlatia.MainApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a paged search against one hosted search index and posts the outcome as a SearchResult
 * through the EventBus instead of returning it.
 */
public class SearchHelper {

    /**
     * Built lazily and kept for the life of the process, so the site filter is fixed by whichever
     * user is current at the first call.
     */
    private static Index searchIndex;
    private static JSONArray facetFilters;

    public static void search(String term, int pageNumber) {
        if (searchIndex == null) {
            Client client = new Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY");
            // The index name follows the device language, for example SitesContent-fr-prod for
            // French.
            searchIndex = client.initIndex("SitesContent-" + Locale.getDefault().getLanguage() + "-prod");
            facetFilters = new JSONArray().put("id_client:" + MainApp.getCurrentUser().getVisit().getSite().getId());
        }

        // Terms of three or more characters are searched. Shorter ones post a result with null
        // hits, unlike the empty list posted on failures.
        if (term.length() > 2) {
            Query query = new Query(term);
            try {
                // Ten hits per page; pageNumber is passed to the index unchanged.
                query.setHitsPerPage(10)
                        .setPage(pageNumber)
                        .setQueryType(Query.QueryType.PREFIX_ALL)
                        .setRemoveWordsIfNoResults(Query.RemoveWordsIfNoResults.LAST_WORDS)
                        .setRemoveStopWords(true)
                        .setTypoTolerance(Query.TypoTolerance.STRICT)
                        .setGetRankingInfo(true)
                        .setFacetFilters(facetFilters);
            } catch (AlgoliaException e) {
                // A failure while setting options is only logged, and the query is still sent with
                // whichever settings were applied.
                e.printStackTrace();
            }
            // Any hit missing one of these fields makes the whole page fail with a JSONException,
            // and then an empty result is posted.
            searchIndex.searchAsync(query, (object, e) -> {
                if (e != null || object == null) {
                    // Errors post an empty list with all counts at 0, carrying the caller's term
                    // so subscribers can still match it.
                    EventBus.getDefault().post(new SearchResult(new ArrayList<>(), 0, 0, 0, term));
                    return;
                }
                Log.d("search", object.toString());
                try {
                    JSONArray hits = object.getJSONArray("hits");
                    List<SearchHit> searchHits = new ArrayList<>();
                    for (int i = 0; i < hits.length(); i++) {
                        JSONObject hit = hits.getJSONObject(i);
                        searchHits.add(new SearchHit(
                                hit.getString("title"),
                                hit.getString("link"),
                                hit.getJSONObject("_highlightResult").getJSONObject("description").getString("value"),
                                hit.getString("image"),
                                hit.getString("icon"),
                                hit.getString("container")
                        ));
                    }
                    // Page counts and query text come from the response; any that are missing
                    // default to 0 or an empty string.
                    SearchResult searchResult = new SearchResult(searchHits, object.optInt("page"), object.optInt("nbPages"), object.optInt("nbHits"), object.optString("query"));
                    EventBus.getDefault().post(searchResult);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    EventBus.getDefault().post(new SearchResult(new ArrayList<>(), 0, 0, 0, term));
                }
            });

        } else {
            SearchResult searchResult = new SearchResult(null, 0, 0, 0, term);
            EventBus.getDefault().post(searchResult);
        }
    }
}
