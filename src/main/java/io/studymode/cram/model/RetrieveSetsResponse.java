/*
 * Holds one page of set search matches: the total match count, the page number and an array of
 * Result entries, each describing one set's metadata with no card data.
 */
package io.studymode.cram.model;

public class RetrieveSetsResponse {

    public long total_matches;
    public long page;
    public Result results[];

    public class Result {
        public float score;
        public String set_id; 
        public String subject;
        public String user_id;
        public String user_name;
        public long card_count;
        public String last_modified;
        public String url;
        public long views;
        public int has_image;
        public String created;
        public String title;
        public String access;

    }
}
