/*
 * Holds one row of the sets table, taking the set id from column 0 and the JSON text from column 1
 * at the cursor's current position.
 */
package io.studymode.cram.deprecated;

import android.database.Cursor;

public class SetJsonData {

    private static final int INT_SET_ID = 0;

    private static final int INT_JSON_DATA = 1;

    private String setId;
    private String jsonData;

    public SetJsonData(Cursor cursor) {
        setId = cursor.getString(INT_SET_ID);
        jsonData = cursor.getString(INT_JSON_DATA);
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getSetId() {
        return setId;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }
}
