/*
 * Builds a list of beacon records, each a map of string fields, from a JSON string stored in the
 * "Data" shared preferences under URL_BEACON_INFO, or from the bundled beaconinfo.json asset when
 * that entry is empty. A single shared instance parses this data once, on first use.
 * deleteInstance clears that instance so the next getInstance call parses the data again.
 */
package tw.edu.belmelin.vo;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigData {
    public static final String TAG = "ConfigData";
    public static ConfigData instance = null;

    public ArrayList<HashMap<String, String>> beaconDataList = new ArrayList<>();

    public ConfigData(Context mContext){
        initBeaconDataList(mContext);
    }

    /**
     * The Context is used only when no instance exists yet; later calls return the cached object
     * and ignore the argument.
     */
    public static ConfigData getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigData(context);
        }
        return instance;
    }

    private void initBeaconDataList(Context mContext) {
        beaconDataList = new ArrayList<>();
        final String beaconInfoKey = "URL_BEACON_INFO";
        String beaconInfoValue = mContext.getSharedPreferences("Data", 0).getString(beaconInfoKey, "");
        if (beaconInfoValue.length() == 0) {
            // Fall back to the bundled asset when no beacon info is stored
            beaconInfoValue =getJsonFromFile(mContext,"beaconinfo.json");
        }

        try {
            // A JSONException from bad text, a missing "items" array or a non-object item ends
            // parsing early, so the list keeps only the items already added.
            JSONObject jobjRoot = new JSONObject(beaconInfoValue);
            JSONArray jItems = jobjRoot.getJSONArray("items");

            for (int index = 0; index < jItems.length(); index++) {
                HashMap<String,String> beaconMap = new HashMap<>();
                // Null array entries are skipped, so list positions can differ from positions in
                // the JSON array.
                if(!jItems.isNull(index)){
                    JSONObject jitem = jItems.getJSONObject(index);
                    Iterator<String> it = jitem.keys();
                    while (it.hasNext()){
                        String key = it.next();
                        // getString also returns numbers and booleans as their text, so every
                        // stored value is a trimmed string.
                        String value = jitem.getString(key).trim();
                        beaconMap.put(key, value);
                    }
                    beaconDataList.add(beaconMap);
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "parse Beacon error is " + e.toString());
        }
    }

    private String getJsonFromFile(Context mContext,String FileName) {
        String json = "";
        try {
            InputStream is = mContext.getAssets().open(FileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
            Log.d(TAG, "Error:" + ex.toString());
            // An empty result makes the JSONObject constructor throw, which leaves the beacon list
            // empty.
            return "";
        }
        return json;
    }

    public static void deleteInstance(){
        instance =null;
    }
}
