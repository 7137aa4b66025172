package unnamed;

import java.util.List;

/**
 * One page of search hits, posted on the EventBus by SearchHelper. Pages are zero-based; the
 * hit list is null when the search was not run.
 */
public class SearchResult {
    private List<SearchHit> results;
    private int page;
    private int pageCount;
    private int totalHits;
    private String query;

    public SearchResult(List<SearchHit> results, int page, int pageCount, int totalHits, String query) {
        this.results = results;
        this.page = page;
        this.pageCount = pageCount;
        this.totalHits = totalHits;
        this.query = query;
    }

    public List<SearchHit> getResults() {
        return results;
    }

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalHits() {
        return totalHits;
    }

    public String getQuery() {
        return query;
    }
}
