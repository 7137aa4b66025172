/*
 * Builds one record per free portal page for each site when constructed, then answers each query
 * by filtering those records by facet filters and word prefixes and returning one page of copies.
 */
package com.zenlatia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import static com.zenlatia.stubs.AppApiStub.array;
import static com.zenlatia.stubs.AppApiStub.fold;
import static com.zenlatia.stubs.AppApiStub.json;
import static com.zenlatia.stubs.AppApiStub.o;
import static com.zenlatia.stubs.AppApiStub.str;

/**
 * Stand-in for the hosted search service that SearchHelper queries through the search client
 * (POST /1/indexes/<index>/query with {"params": "<url-encoded query>"}): indexes the free pages
 * of every site's portal (seed "portal.pages"), one record per page with id_client = site id, and
 * answers prefix searches on all words, filtered by the facet filters, paged.
 */
class SearchIndexStub {
    private static final Pattern QUERY = Pattern.compile("/1/indexes/([^/]+)/query");
    private final List<JsonObject> records = new ArrayList<>();

    SearchIndexStub(AppApiStub app) {
        JsonObject pages = app.portal.getAsJsonObject("pages");
        for (int site : app.sites.keySet())
            for (JsonElement e : array(app.portal, "modules")) {
                JsonObject module = e.getAsJsonObject();
                if (!pages.has(str(module, "id"))) continue;
                for (Map.Entry<String, JsonElement> p : pages.getAsJsonObject(str(module, "id")).entrySet()) {
                    JsonObject page = p.getValue().getAsJsonObject();
                    Matcher img = Pattern.compile("src=['\"]([^'\"]+)['\"]").matcher(str(page, "html"));
                    records.add(o("title", page.get("title"), "description", str(page, "html").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(),
                            "link", "/controllers/free_smartphone#linkid=" + str(module, "id") + "&id=" + p.getKey(),
                            "image", img.find() ? img.group(1) : app.sites.get(site).get("image").getAsString(),
                            "icon", module.get("icon"), "container", module.get("title"), "id_client", site));
                }
            }
    }

    MockResponse dispatch(StubServers.HttpCall r) {
        Matcher m = QUERY.matcher(r.getRequestUrl().encodedPath());
        // Any index name is accepted and only the application id header is checked, whereas the
        // real service also requires the API key header.
        if (!m.matches() || r.getHeader("X-Algolia-Application-Id") == null) return json(404, o("message", "Index does not exist", "status", 404));
        JsonObject body = new JsonParser().parse(r.getBody().readUtf8()).getAsJsonObject();
        HttpUrl params = HttpUrl.parse("https://index/?" + (body.has("params") ? str(body, "params") : ""));
        String query = params.queryParameter("query") == null ? "" : params.queryParameter("query");
        int perPage = params.queryParameter("hitsPerPage") == null ? 20 : Integer.parseInt(params.queryParameter("hitsPerPage"));
        int page = params.queryParameter("page") == null ? 0 : Integer.parseInt(params.queryParameter("page"));
        JsonArray filters = params.queryParameter("facetFilters") == null ? new JsonArray()
                : new JsonParser().parse(params.queryParameter("facetFilters")).getAsJsonArray();
        String[] words = fold(query).split("[^\\p{L}\\p{N}]+");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject rec : records) {
            boolean ok = true;
            for (JsonElement f : filters) {
                String[] kv = f.getAsString().split(":", 2);
                ok &= kv.length == 2 && kv[1].equals(str(rec, kv[0]));
            }
            String text = " " + fold(str(rec, "title") + " " + str(rec, "description")).replaceAll("[^\\p{L}\\p{N}]+", " ");
            for (String w : words) ok &= w.isEmpty() || text.contains(" " + w);
            if (ok) hits.add(rec);
        }
        JsonArray out = new JsonArray();
        for (int i = page * perPage; i < Math.min(hits.size(), (page + 1) * perPage); i++) {
            JsonObject hit = hits.get(i).deepCopy();
            String description = str(hit, "description");
            for (String w : words)
                if (!w.isEmpty()) description = description.replaceAll("(?iu)\\b(" + Pattern.quote(w) + "[\\p{L}\\p{N}]*)", "<em>$1</em>");
            // Hits carry no objectID, and only description is highlighted, always with matchLevel
            // full, unlike the real service.
            hit.add("_highlightResult", o("description", o("value", description, "matchLevel", "full")));
            out.add(hit);
        }
        return json(200, o("hits", out, "nbHits", hits.size(), "page", page, "nbPages", (hits.size() + perPage - 1) / perPage,
                "hitsPerPage", perPage, "query", query, "params", str(body, "params"), "processingTimeMS", 1));
    }
}
