package tw.edu.belmelin.tool;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.belmelin.resource.ServerResource;

/**
 * Sends one request to a web service in the background, for calls such as usage logs whose answer
 * nobody reads: method "post" sends the params as a form, any other method GETs the url with the
 * params added to its query. The answer is only logged, so getVarList (empty in the log calls)
 * is not used.
 */
public class UploadDataUseRest extends AsyncTask<Integer, Integer, String> {
    private static final String TAG = UploadDataUseRest.class.getSimpleName();
    private String method;
    private String url;
    private HashMap<String, String> params;
    private Context context;

    public UploadDataUseRest(String method, String url, HashMap<String, String> params,
                             ArrayList<String> getVarList, Context context) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.context = context;
    }

    @Override
    protected String doInBackground(Integer... integers) {
        try {
            ServerResource serverResource = ServerResource.getInstance(context);
            String result = "post".equalsIgnoreCase(method)
                    ? serverResource.getWebServiceDataUsingPost(url, params)
                    : serverResource.getWebServiceDataUsingGet(url, params);
            Log.d(TAG, "result is :" + result);
            return result;
        } catch (Exception ex) {
            Log.d(TAG, "Error:" + ex.toString());
            return null;
        }
    }
}
