/*
 * Holds a user's profile: account fields, an agreement date inside meta, a plain Set array, and
 * favorite and studied sets, each wrapped with its own total count.
 */
package io.studymode.cram.model;

public class RetrieveUserProfileResponse {

    public class Favorites {
        public long total;
        public Set sets[];

    }

    public class Studied {
        public long total;
        public Set sets[];
    }

    public class Meta {
        public String agreementDate;
    }

    public Meta meta;
    public String username;
    public String email;
    public String date_joined;
    public Favorites favorites;
    public Studied studied;
    public Set sets[];

}
