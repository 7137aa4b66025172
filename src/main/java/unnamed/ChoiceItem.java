/*
 * Holds one selectable item: fixed display fields set in the constructor, plus an optional table
 * of key/value entries and an optional search query and type. The entry table is two parallel
 * rows: row 0 holds keys and row 1 holds values, indexed together.
 */
package unnamed;

public class ChoiceItem {

    private int id;
    private String title;
    private String subtitle;
    private String description;
    private String icon;
    private boolean enabled;
    private long timestamp;

    /**
     * Row 0 holds keys and row 1 values; for {{"a","b"},{"A","B"}}, getKey(1) is "b" and
     * getValue(1) is "B".
     */
    private String[][] entries;
    private int selectedIndex = 0;
    private String searchQuery;
    private String searchType;

    public ChoiceItem(int id, String title, String subtitle, String description, String icon, boolean enabled, long timestamp) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.icon = icon;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }

    /**
     * The entry getters read this table, so it must be set before they are called; selectedIndex
     * is stored as given and not checked against the entry count.
     */
    public void setEntries(int selectedIndex, String[][] entries) {
        this.selectedIndex = selectedIndex;
        this.entries = entries;
    }

    public void setSearch(String searchQuery, String searchType) {
        this.searchQuery = searchQuery;
        this.searchType = searchType;
    }

    /**
     * The stored int is boxed on return.
     */
    public Integer getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }
    public String getSubtitle() { return this.subtitle; }

    public String getDescription() {
        return this.description;
    }

    public String getIcon() {
        return this.icon;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Only null counts as no query, so an empty string still reports true.
     */
    public boolean hasSearchQuery() { return this.searchQuery != null; }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public String getValue(int index) {
        return this.entries[1][index];
    }

    public String getKey(int index) {
        return this.entries[0][index];
    }

    /**
     * The count comes from the key row, so the value row must be at least as long.
     */
    public int getEntryCount() { return entries[0].length; }

    public long getTimestamp() { return this.timestamp; }

    public String getSearchQuery() { return this.searchQuery; }

    public String getSearchType() { return this.searchType; }



}
