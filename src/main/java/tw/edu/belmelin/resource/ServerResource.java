/*
 * Sends GET and form POST requests to the campus web services and turns their JSON answers into
 * lists of string maps. Each public call builds a query string or form body with encode, and then
 * passes it to request. request fetches the body as UTF-8 text, and the read methods parse it with
 * readItems or toMap. One shared instance holds the application context and a socket factory,
 * which is rebuilt only when the certificate id changes.
 */
package tw.edu.belmelin.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.act.R;

/**
 * Calls the campus web services. HTTPS trusts the server certificate held in the raw resource that
 * the "cer" preference names (set by SplashActivity), and every call carries the login token kept
 * under "token" in the "Data" preferences.
 */
public class ServerResource {
    private static final String TAG = ServerResource.class.getSimpleName();
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static ServerResource instance;

    private Context context;
    private int certificateId;
    private SSLSocketFactory sslSocketFactory;

    private ServerResource(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, and takes the newest one on every
     * call, so the instance does not hold on to an activity.
     */
    public static synchronized ServerResource getInstance(Context context) {
        if (instance == null) {
            instance = new ServerResource(context.getApplicationContext());
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public String getWebServiceDataUsingGet(String url, HashMap<String, String> params) throws IOException {
        return request(withQuery(url, params), null);
    }

    public String getWebServiceDataUsingPost(String url, HashMap<String, String> params) throws IOException {
        return request(url, encode(params));
    }

    /** GETs the url with the params in its query; the body goes into params under "result". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList<HashMap<String, String>> readServerData(String url, Map params) throws Exception {
        String result = request(withQuery(url, params), null);
        // The raw body is stored into the caller's map only after the request, so it is not sent
        // this time.
        params.put("result", result);
        return readItems(result);
    }

    /** As readServerData(url, params), but method "post" sends the params as a form. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList<HashMap<String, String>> readServerData(String url, Map params, String method) throws Exception {
        String result = "post".equalsIgnoreCase(method)
                ? request(url, encode(params)) : request(withQuery(url, params), null);
        params.put("result", result);
        return readItems(result);
    }

    /** Posts to the seat booking service; element 0 holds rescode, resmsg and resdata as text. */
    public ArrayList<HashMap<String, String>> readSeatWSData(String url, HashMap<String, String> params) throws Exception {
        // The whole response object becomes one map, so a nested resdata object or array stays as
        // JSON text.
        JSONObject jObj = new JSONObject(request(url, encode(params)));
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(toMap(jObj));
        return list;
    }

    /** The "items" array of a response as string maps; nested arrays and objects stay JSON text. */
    private static ArrayList<HashMap<String, String>> readItems(String json) throws Exception {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // A response with no "items" array gives an empty list, and null entries are skipped; an
        // entry that is not an object makes getJSONObject throw.
        JSONArray items = new JSONObject(json).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (!items.isNull(i)) {
                list.add(toMap(items.getJSONObject(i)));
            }
        }
        return list;
    }

    private static HashMap<String, String> toMap(JSONObject jObj) throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns numbers and nested values into their text, and trim drops
            // surrounding spaces from each value.
            map.put(key, jObj.getString(key).trim());
        }
        return map;
    }

    private static String withQuery(String url, Map<?, ?> params) throws IOException {
        String query = encode(params);
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * A null map gives "", and entries with null values are left out; HashMap order decides the
     * order of the pairs. Example: {q="a b"} gives "q=a+b".
     */
    private static String encode(Map<?, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * A null form means GET; any non-null form, even "", means POST.
     */
    private String request(String url, String form) throws IOException {
        Log.d(TAG, (form == null ? "GET " : "POST ") + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(getSslSocketFactory());
            }
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            SharedPreferences sharedData = context.getSharedPreferences("Data", 0);
            String token = sharedData.getString("token", "");
            // The header is sent only when a token has been stored.
            if (!token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Only 2xx passes: 204 gives 2 and is read, while 302 gives 3 and 404 gives 4, and
            // both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so each call releases its connection.
            conn.disconnect();
        }
    }

    /** Trusts the certificate in the raw resource named by the "cer" preference. */
    public synchronized SSLSocketFactory getSslSocketFactory() throws IOException {
        // When no id is stored, the default raw certificate resource is used.
        int cer = context.getSharedPreferences("Data", 0).getInt("cer", R.raw.kmu_mbms_2025);
        // The factory is rebuilt when the stored id differs from the one it was built from, so
        // changing the "cer" preference takes effect on the next request.
        if (sslSocketFactory == null || cer != certificateId) {
            try {
                InputStream in = context.getResources().openRawResource(cer);
                Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
                in.close();
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store that holds only this one certificate.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("server", certificate);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
                // Both fields are set last, so a failed build keeps the previous factory and id.
                certificateId = cer;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Parsing and key store errors are wrapped, so callers only handle IOException.
                throw new IOException(e);
            }
        }
        return sslSocketFactory;
    }
}
