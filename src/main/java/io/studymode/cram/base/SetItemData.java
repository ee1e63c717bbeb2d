package io.studymode.cram.base;

/**
 * One search result row. Gson writes and reads these fields by name for the cached results in
 * SearchPrefs.
 */
public class SetItemData {

    private String id;
    private String title;
    private String description;
    private String subject;

    public SetItemData(String id, String title, String description, String subject) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.subject = subject;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
