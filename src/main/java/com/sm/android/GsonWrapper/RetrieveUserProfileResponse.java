/*
 * Plain holder for a user profile reply, with studied and favorite set lists that each carry a
 * total count.
 */
package com.sm.android.GsonWrapper;

public class RetrieveUserProfileResponse {

	public String username;
	public String email;
	public String date_joined;
	public Studied studied;
	public Favorites favorites;
	public Set[] sets;
	
	
	public class Studied {
		public long total;
		public Set[] sets;
	}
	
	public class Favorites {
		public long total;
		public Set[] sets;
	}
	
	
}
