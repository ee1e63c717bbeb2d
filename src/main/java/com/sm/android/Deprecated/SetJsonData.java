/*
 * Holds one row of the set table as an id and its JSON text, filled from a cursor by column
 * position.
 */
package com.sm.android.Deprecated;

import android.database.Cursor;

public class SetJsonData {
	/**
	 * Positions, not names: the cursor must list set_id first and data second, as SetDbHandler's
	 * queries do.
	 */
	private static final int INT_SET_ID = 0;
    private static final int INT_JSON_DATA = 1;
    
    private String setId;
    private String jsonData;
    
    public SetJsonData(Cursor cursor) {
    	this.setId = cursor.getString(INT_SET_ID);
    	this.jsonData = cursor.getString(INT_JSON_DATA);
    }
    
    public String getSetId() {
		return setId;
	}
	public void setSetId(String setId) {
		this.setId = setId;
	}
	public String getJsonData() {
		return jsonData;
	}
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
