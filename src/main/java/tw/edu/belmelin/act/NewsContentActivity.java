/*
 * Shows one news item: a header with the title, category name and date taken from the launching
 * intent's extras, a WebView that loads the item's url with back, forward, reload and close
 * buttons, and a favorite toggle. Favorites are kept in the sharedData preferences as one JSON
 * string under NewData, an object whose items array holds one object per saved item built from
 * dataMap. initBtn reads that store once to set isInDB. Each click of the toggle then saves or
 * removes the item by serialNo and flips isInDB, so the next click takes the other branch. Each
 * finished page load refreshes the arrow button images.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageTool;

public class NewsContentActivity extends BasicActivity{
    private static final String TAG = "NewsContentActivity";
    private Button btn1,btn2;
    /**
     * Whether the current serialNo is in the saved list. initBtn sets it once, and after that the
     * toggle's click handler keeps it in step without rereading preferences.
     */
    private boolean isInDB = false;
    private Bundle bundle;
    /**
     * Fields of the item as passed in the extras; saveNewsData turns these key/value pairs into
     * the JSON object it appends to the saved list.
     */
    private HashMap<String,String> dataMap;
    private ProgressBar progressbar;
    private WebView webView;
    private StringBuffer sbWeb;
    /**
     * Key used to find this item in the saved list, compared against the serialNo field of each
     * saved object.
     */
    private String serialNo="";
    private String dateTime="";
    Button btnClose, btnBack, btnForward, btnReload;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.GONE);
        this.setTitle("");
        this.bundle = getIntent().getExtras();
        this.dataMap = (HashMap<String, String>) this.bundle.getSerializable("dataMap");
        // Extras may spell the key serialno or serialNo. The lowercase one wins when present;
        // otherwise the camel-case one is used, which may still be null.
        this.serialNo = this.bundle.getString("serialno")==null?this.bundle.getString("serialNo"):this.bundle.getString("serialno");
        TextView title1 = (TextView) findViewById(R.id.title);
        title1.setText(this.bundle.getString("title"));
        title1.setTextColor(Color.argb(255, 0, 204, 204));

        TextView title2 = (TextView) findViewById(R.id.title2);
        String category = this.bundle.getString("category");
        // Map category codes to their display names; unknown codes are shown as is
        if ("0".equals(category) || "1".equals(category)) {
            category = "校園公告";
        } else if ("2".equals(category) || "3".equals(category)) {
            category = "學務公告";
        } else if ("4".equals(category) || "5".equals(category)) {
            category = "教務公告";
        }
        title2.setText(category);
        TextView title3 = (TextView) findViewById(R.id.title3);
        // Here the priority is reversed: the camel-case dateTime key wins and datetime is the
        // fallback.
        this.dateTime = (this.bundle.getString("dateTime")==null)?this.bundle.getString("datetime"):this.bundle.getString("dateTime");
        title3.setText(this.dateTime);

        initWebView();

        initBtn();
    }

    private void initWebView(){
        this.webView = (WebView) findViewById(R.id.webView);
        // The buttons are bound before the client is set and the url loaded, so setBtnStatus in
        // onPageFinished finds btnBack and btnForward already assigned.
        initWebViewBtn();

        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onReceivedSslError(final android.webkit.WebView view, final android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewsContentActivity.this);
                builder.setMessage("Server SSL Certificate seems invalid. Do you want to continue");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished url is " + url);
                // Runs after each finished load, when the WebView history includes the new page,
                // so the arrow images match canGoBack and canGoForward.
                setBtnStatus();
                super.onPageFinished(view, url);
            }
        };

        webView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Handing a fresh WebView back through the transport in resultMsg and sending the
                // message completes the new-window request; returning true reports that a window
                // was created.
                WebView childView = new WebView(view.getContext());
                WebView.WebViewTransport transport=(WebView.WebViewTransport)  resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows only while loading. For example, progress 40 makes it visible at
                // 40 and progress 100 hides it again. The visibility check avoids setting it
                // visible on every step.
                if (newProgress < 100 && progressbar.getVisibility() == View.GONE) {
                    progressbar.setVisibility(View.VISIBLE);
                }

                progressbar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                }
            }
        };


        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // No-cache mode plus clearing the cache makes each load fetch the page from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Together with automatic JavaScript window opening, this sends window.open calls through
        // onCreateWindow above.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.loadUrl(this.bundle.getString("url"));

    }

    private void initBtn(){
        this.isInDB = checkNewsBySerialNo(this.serialNo);
        this.btn1 = (Button) findViewById(R.id.btFunction);

        // The button is 35 dp square with a 5 dp top margin, each converted to pixels for the
        // screen density by ImageTool.dip2px.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ImageTool.dip2px(this,35f),ImageTool.dip2px(this,35f));
        buttonParams.topMargin = ImageTool.dip2px(this,5f);
        btn1.setLayoutParams(buttonParams);
        btn1.setVisibility(View.VISIBLE);

        // The label names the action a click will take: save when the item is absent, cancel when
        // it is already saved.
        if(!isInDB){
            btn1.setText("收藏");
        }else{
            btn1.setText("取消");
        }

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isInDB) {
                    // The button is disabled around the save. isInDB flips after saveNewsData
                    // returns, whether the save succeeded or only logged an error.
                    btn1.setEnabled(false);
                    saveNewsData();
                    btn1.setEnabled(true);
                    btn1.setText("取消");
                    isInDB=true;
                }else{
                    // The flag and label change before removeNewsDataBySerialNo runs, and they are
                    // not restored if that call logs an error.
                    isInDB=false;
                    btn1.setText("收藏");
                    removeNewsDataBySerialNo(serialNo);
                }

            }
        });
    }

    private void initWebViewBtn(){
        btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward do nothing when there is no history in that direction.
                if(webView.canGoBack()){
                    webView.goBack();
                }

            }
        });

        btnForward = (Button) findViewById(R.id.btn_forward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoForward()){
                    webView.goForward();
                }

            }
        });
        btnReload = (Button) findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();

            }
        });
    }
    private void setBtnStatus(){

        // Colored arrows when a move is possible, gray ones otherwise.
        btnBack.setBackgroundResource(webView.canGoBack()?R.drawable.web_arrow_left:R.drawable.web_arrow_left_gray);
        btnForward.setBackgroundResource(webView.canGoForward()?R.drawable.web_arrow_right:R.drawable.web_arrow_right_gray);

    }

    /**
     * Returns true only if some saved item's serialNo equals the given one. Any parse failure,
     * such as stored text with no items array, is logged and yields false.
     */
    public Boolean checkNewsBySerialNo(String serialNo) {
        Boolean isInNewData=false;
        Log.d(TAG,"checkNewsBySerialNo start and serialNo is "+serialNo);
        String result = this.sharedData.getString("NewData","");
        Log.d(TAG,"result is :" + result.toString());

        //檢查收藏資料結構裡是否有該條serialNo
        try {
            // A stored value of at most one character is treated as no saved items.
            if (result.length() > 1) {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jData = jsonArray.getJSONObject(i);
                    String serialNo2 = jData.getString("serialNo");
                    // A null serialNo throws here and lands in the catch, so the result is false.
                    if(serialNo.equals(serialNo2)){
                        isInNewData=true;
                        Log.d(TAG,"serialNo is exist in NewData");
                        break;
                    }
                }
            }
        }catch (Exception ex){
            Log.d(TAG,"checkNewsBySerialNo Error:" + ex.toString());
        }

        Log.d(TAG,"checkNewsBySerialNo end ");
        return isInNewData;
    }

    /**
     * Rebuilds the items array without the matching entries and writes it back. Every entry with
     * this serialNo is dropped, so duplicates go together. Nothing is written when no list is
     * stored or when parsing fails.
     */
    public void removeNewsDataBySerialNo(String serialNo){

        Log.d(TAG,"removeNewsDataBySerialNo start and SerialNo is "+serialNo);
        String result = this.sharedData.getString("NewData","");
        Log.d(TAG,"removeNewsDataBySerialNo result is :" + result.toString());

        // Keep every saved item except the one with this serialNo
        try {
            if (result.length() > 1) {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                JSONArray jAry = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jData = jsonArray.getJSONObject(i);
                    String serialNo2 = jData.getString("serialNo");
                    if(!serialNo.equals(serialNo2)) {
                        jAry.put(jData);
                    }
                }
                // A new object holding only items replaces the stored one, so any other top-level
                // keys in the stored JSON are not kept.
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("items",jAry);

                SharedPreferences.Editor edit = this.sharedData.edit();
                edit.putString("NewData",jsonObject2.toString());
                // commit writes synchronously, so the stored list is updated before this method
                // returns.
                edit.commit();
            }
        }catch (Exception ex){
            Log.d(TAG,"removeNewsDataById Error:" + ex.toString());
        }
        Log.d(TAG,"removeNewsDataById end ");
    }
    /**
     * Appends dataMap as one object to the items array, or starts a new object with a one-element
     * items array when nothing is stored. Whether the item is already present is decided by the
     * caller through isInDB, not here.
     */
    public void saveNewsData(){
        Log.d(TAG,"saveNewsData start ");
        String result = this.sharedData.getString("NewData","");
        try {
            if (result.length() > 1) {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                JSONObject jsonObject2 = new JSONObject(dataMap);
                jsonArray.put(jsonObject2);
                SharedPreferences.Editor editor = this.sharedData.edit();
                // The array was changed in place, so writing the outer jsonObject keeps its other
                // top-level keys as well.
                editor.putString("NewData", jsonObject.toString());
                editor.commit();

            } else {
                JSONArray ja = new JSONArray();
                    JSONObject jsonObject2 = new JSONObject(dataMap);
                    ja.put(jsonObject2);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("items", ja);
                SharedPreferences.Editor editor = this.sharedData.edit();
                editor.putString("NewData", jsonObject.toString());
                editor.commit();
            }
        }catch (Exception ex){
            Log.d(TAG,"saveNewsData Error:" + ex.toString());
        }
        Log.d(TAG,"saveNewsData end ");
    }



    @Override
    protected int getLayoutId() {
        // Layout for this screen; onCreate finds its views right after super.onCreate, with no
        // setContentView call of its own.
        return R.layout.news_content;
    }
}
