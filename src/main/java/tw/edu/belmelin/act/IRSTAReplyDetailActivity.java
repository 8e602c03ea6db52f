/*
 * Shows one student question so a teaching assistant can answer it, or shows an existing answer
 * read-only. onCreate takes the launching Intent's extras into bundle, and initView fills the
 * header texts and picks a mode from the "replied" extra. In answered mode, the stored image is
 * downloaded from the server and opens enlarged when tapped. In unanswered mode, tapping imgRoot
 * opens a camera-or-gallery picker. onActivityResult shows the chosen photo and keeps it as Base64
 * text in imgBase64, which SendReplyData posts with the answer text and public flag.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.tool.UriTool;

/**********************************************************************************
 * 智行易通 - IRSTAReplyDetailActivity                                              *
 * 回答學生問題detail                                                                *
 **********************************************************************************/
public class IRSTAReplyDetailActivity extends BasicActivity {
    private static final String TAG = IRSTAReplyDetailActivity.class.getSimpleName();
    /**
     * Used both when starting the camera and in onActivityResult to rebuild the photo path, so
     * both places read the same file.
     */
    private static final String IMG_FILE_NAME = "app_report_upload.jpg";
    /**
     * onActivityResult tells the two picker results apart only by these codes, so they must stay
     * different.
     */
    private static int REQ_SHOT = 100;                                          // onActivityResult For take picture
    private static int REQ_SEL_PHOTO = 1000;                                    // onActivityResult For select photot

    private Resources mRes;
    private Bundle bundle;
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;
    private EditText edit1;
    private CheckBox checkBox;
    private TextView title,title1,title2,title3;
    /**
     * The stored file name is appended directly after the trailing "=" to form the download
     * address.
     */
    private String imageUrl = "https://files.example:443/irs/file.serv?fileID=";
    /**
     * Overwritten on each camera or gallery result; it holds only the most recent photo's path.
     */
    private String picFilePath = "";
    private String pivFileDesc = "";
    private String opMessage = "";
    private float ivRatio = 1.0f;
    private int ivWidth = 0, ivHeight = 0;
    private LinearLayout imgRoot;
    /**
     * Stays empty until a photo is picked, and each new pick replaces it. SendReplyData posts
     * whatever it holds, so a reply without a photo sends an empty image field.
     */
    private String imgBase64 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收參數
        bundle = getIntent().getExtras();
        // Endpoint that SendReplyData posts the answer to.
        url = getResources().getString(R.string.URL_IRS_TA_REPLY_EDIT);
        setTitle(getString(R.string.irs_ta_title_3));
        initView();
    }

    /**
     * 初始化畫面
     */
    private void initView() {
        imgRoot = (LinearLayout)findViewById(R.id.imgRoot);
        checkBox = (CheckBox)findViewById(R.id.checkBox);       //公開與否
        // The publicFlag extra is required here, because equals is called on it. Only the exact
        // text "true" checks the box.
        checkBox.setChecked(bundle.getString("publicFlag").equals("true")?true:false);
        edit1 = (EditText)findViewById(R.id.edit1);            // 回答內容
        title = (TextView)findViewById(R.id.title);
        title.setText(bundle.getString("className"));
        title1 = (TextView)findViewById(R.id.title1);
        title2 = (TextView)findViewById(R.id.title2);
        title3 = (TextView)findViewById(R.id.title3);
        title1.setText(bundle.getString("askTime"));
        title2.setText(bundle.getString("userDesc"));
        title3.setText("Q:" + bundle.getString("askDesc"));
        // 發送回答按鈕
        Button btn_send = (Button)findViewById(R.id.send);
        // Each tap starts a new SendReplyData. Nothing prevents a second request while one is
        // running, apart from the progress dialog covering the screen.
        btn_send.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // call asyncTask
                new SendReplyData().execute("");
            }
        });
        // The literal is compared first, so a missing "replied" extra counts as unanswered.
        if("true".equals(bundle.getString("replied"))){
            // 已回答
            edit1.setText(bundle.getString("replyContent"));    // 回答內容
            edit1.setFocusable(false);
            checkBox.setEnabled(false);
            edit1.setEnabled(false);
            btn_send.setVisibility(View.GONE);
            // Holds a bare server file name, not a path. It is joined to imageUrl below.
            final String fileName = bundle.getString("imgPath");
            ImageView imgView = new ImageView(this);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Height is fixed at 150 dp and width wraps, and CENTER_INSIDE shrinks larger images
            // to fit that box.
            params1.height = ImageTool.dip2px(this, 150);
            params1.gravity = Gravity.CENTER;
            params1.topMargin = ImageTool.dip2px(this, 5);
            imgView.setLayoutParams(params1);
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            String imgPath = imageUrl + fileName;
            // Only an exactly empty name skips the image and the hint text.
            if(!"".equals(fileName)){
                imgView.setOnClickListener(new ImageView.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // 開啟大圖
                        Intent intent = new Intent(IRSTAReplyDetailActivity.this, ZoomImageActivity.class);
                        // The zoom screen receives the bare file name, not the full download
                        // address.
                        intent.putExtra("imgFileName", fileName);
                        intent.putExtra("header", "");
                        startActivity(intent);
                    }
                });
                // The download runs in the background and fills imgView when it finishes. The view
                // is added to imgRoot right away and stays empty until then.
                new ImageDownloaderTask(imgView, null, this).execute(imgPath, fileName);
                // Clears whatever imgRoot held from the layout before adding the image and its
                // hint.
                imgRoot.removeAllViews();
                imgRoot.addView(imgView);
                TextView tv = new TextView(this);
                tv.setText(isEnglish?"Click image to enlarge":"點擊圖片可放大");
                tv.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params3.gravity = Gravity.CENTER;
                tv.setLayoutParams(params3);
                imgRoot.addView(tv);
            }
            // An answered question has no picker, so a tap here cannot replace its image.
            imgRoot.setOnClickListener(null);
        }else{
            // 未回答
            checkBox.setEnabled(true);
            edit1.setEnabled(true);
            btn_send.setVisibility(View.VISIBLE);
            imgRoot.setOnClickListener(new ImageView.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // 開啟拍照dialog
                    initPhotoDialog("");
                }
            });
        }
    }

    /**
     * 開啟拍照dialog
     */
    private void initPhotoDialog(String photoTag) {
        final String[] listStr;
        PackageManager pm = getPackageManager();
        // The camera entry is offered only when the device reports a camera. Otherwise the list
        // has just the gallery entry.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            listStr = new String[] { "拍照", "從相簿選取" };
        }else{
            listStr = new String[] {  "從相簿選取" };
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(IRSTAReplyDetailActivity.this);
        builder.setItems(listStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by label, not by index, because index 0 means a different
                // choice in the one-item and two-item lists. The labels here must match those
                // above.
                if ("拍照".equals(listStr[which])){
                    // 拍照 Start
                    File saveDir = Environment.getExternalStorageDirectory();
                    File cameraFile = new File(saveDir, IMG_FILE_NAME);
                    // The authority is the package name plus ".fileprovider", so it must match the
                    // provider declared for this app.
                    Uri outputFileUri = FileProvider.getUriForFile(IRSTAReplyDetailActivity.this, getPackageName() + ".fileprovider",cameraFile);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                    // Every app that can handle the capture intent gets read and write access to
                    // the Uri, so whichever camera app the user chooses can write the photo.
                    List<ResolveInfo> resInfoList=getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The result arrives in onActivityResult under REQ_SHOT.
                    startActivityForResult(cameraIntent, REQ_SHOT);
                    // 拍照 End
                } else if ("從相簿選取".equals(listStr[which])) {
                    Uri uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(Intent.ACTION_PICK, uri2), PackageManager.GET_ACTIVITIES);
                    // With no gallery app installed, this choice does nothing.
                    if (list.size() > 0) {
                        Intent mIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, uri2), "選取照片");
                        startActivityForResult(mIntent, REQ_SEL_PHOTO);
                    }
                }
            }
        });
        // Cancel only closes the dialog. Picked state and imgBase64 are unchanged.
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results for either request fall through both branches, so the current preview
        // and imgBase64 stay as they were.
        if(requestCode==REQ_SHOT){
            if(resultCode==RESULT_OK){
                // Rebuilt from the same directory and IMG_FILE_NAME used when the capture started.
                picFilePath = Environment.getExternalStorageDirectory() + "/" + IMG_FILE_NAME;
                Bitmap photo = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                // Corners are rounded with radius 15 before encoding, so the uploaded image
                // carries the rounded corners, not just the preview.
                photo = ImageTool.BmptoRoundCorner(photo, 15);
                ImageView tempView = new ImageView(IRSTAReplyDetailActivity.this);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.height = ImageTool.dip2px(IRSTAReplyDetailActivity.this, 150);
                params1.gravity = Gravity.CENTER;
                params1.topMargin = ImageTool.dip2px(IRSTAReplyDetailActivity.this, 5);
                tempView.setLayoutParams(params1);
                tempView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tempView.setImageBitmap(photo);
                // Replaces the previous preview, so a reply holds at most one photo.
                imgRoot.removeAllViews();
                imgRoot.addView(tempView);
                // 取得base64字串
                imgBase64 = ImageTool.encodeTobase64(photo);
            }
        }else if(requestCode==REQ_SEL_PHOTO) {
            if(resultCode==RESULT_OK){
                Uri realUri = data.getData();               // 選到的image
                if (realUri != null){
                    // Turns the picked content Uri into a File and uses the first entry of the
                    // returned array.
                    File[] fileList = UriTool.getFilesFromUris(IRSTAReplyDetailActivity.this, new Uri[] { realUri }, true);
                    picFilePath = fileList[0].getPath();
                    Bitmap photo = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                    // a picture that could not be read leaves the previous photo as it was
                    if (photo == null) return;
                    photo = ImageTool.BmptoRoundCorner(photo, 15);
                    ImageView tempView = new ImageView(IRSTAReplyDetailActivity.this);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.height = ImageTool.dip2px(IRSTAReplyDetailActivity.this, 150);
                    params1.gravity = Gravity.CENTER;
                    params1.topMargin = ImageTool.dip2px(IRSTAReplyDetailActivity.this, 5);
                    tempView.setLayoutParams(params1);
                    tempView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    tempView.setImageBitmap(photo);
                    imgRoot.removeAllViews();
                    imgRoot.addView(tempView);
                    // 取得base64字串
                    imgBase64 = ImageTool.encodeTobase64(photo);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause start");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.irs_ta_reply_detail_page;
    }

    /**
     * SendReplyData
     */
    private class SendReplyData extends AsyncTask<String, Integer ,String> {
        /**
         * result becomes "true" once the server reply parses and has a "result" field, and "false"
         * on any exception. returnCode holds that server field.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String content = "";    // 內容
        /**
         * Sent as "1" when the box is checked and as an empty string otherwise.
         */
        private String isPublic = "";   // 是否公開，空值或1

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            // 取得相關參數
            content = edit1.getText().toString();
            isPublic = checkBox.isChecked()?"1":"";
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Keys pid, content, public and imgbase64 are the field names of the POST body.
                HashMap SendMap = new HashMap();
                SendMap.put("pid", bundle.getString("pid"));
                SendMap.put("content", content);
                SendMap.put("public", isPublic);
                SendMap.put("imgbase64", imgBase64);
                // The logged map includes the whole Base64 image text when a photo was picked.
                Log.d(TAG, "map is :" + SendMap.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, SendMap);
                JSONObject obj = new JSONObject(resultString);
                // getString throws when the field is missing, which lands in the catch and sets
                // result to "false".
                returnCode = obj.getString("result");
                result = "true";
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            // The returned text is fixed. onPostExecute's parameter hides the result field, so the
            // field is reached as SendReplyData.this.result.
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When the server answers with any code other than "true" and no exception occurred,
            // neither dialog appears and the screen stays open.
            progressDialog.dismiss();
            // Only an exact "true" shows the success dialog. A failed request shows a failure
            // dialog, and the screen stays open so the reply can be sent again.
            if (returnCode.equals("true")) {
                // 將資料轉回問題列表
                AlertDialog.Builder dlg = new AlertDialog.Builder(IRSTAReplyDetailActivity.this);
                dlg.setTitle("回覆成功")
                        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing returns to the screen that opened this one; the
                                // teacher's question list reloads itself in its onResume.
                                finish();
                            }
                        }).show();
            } else if ("false".equals(SendReplyData.this.result)) {
                new AlertDialog.Builder(IRSTAReplyDetailActivity.this)
                        .setTitle(isEnglish ? "Reply failed" : "回覆失敗")
                        .setPositiveButton(isEnglish ? "OK" : "確定", null)
                        .show();
            }
        }
    }
}
