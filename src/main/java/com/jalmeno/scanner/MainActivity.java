/*
 * Pairs the phone with a remote computer by scanning a QR code, then lets the user take or pick a
 * photo, crop and shrink it, and send it over a plain TCP socket to a server whose host and port
 * come from a downloaded config text. A valid scan sets ID, sizeLimit and the
 * serverInUse/portInUse keys, then getConfig fills the shared config map. The photo and upload
 * buttons refuse to act until both steps have succeeded. Results flow through onActivityResult:
 * photo or gallery pick, then crop, then a saved imageUpload.jpg that enables the upload button.
 * The upload thread drives a ten-second countdown through countDownHandler. The menu's update
 * check reuses getConfig to compare version codes, download an APK, check its signature against
 * the installed app and hand it to the installer.
 */
package com.jalmeno.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.zxinglibrary.android.CaptureActivity;
import com.jalmeno.zxinglibrary.bean.ZxingConfig;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends BaseActivity implements View.OnClickListener
{

    //variable
    boolean CN = true;
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult switch on them to know which step just finished.
     */
    final int TAKE_PHOTO = 1;
    final int CHOOSE_PHOTO = 2;
    final int REQUEST_CODE_SCAN = 3;
    final int CAMERA_PERMISSION = 4;
    final int STORAGE_PERMISSION = 5;
    final int CROP_PHOTO = 6;
    /**
     * Value of Message.what for the upload countdown messages that countDownHandler reacts to.
     */
    final int MSG_COUNT_DOWN = 1000;
    /**
     * Task codes passed to getConfig to pick the follow-up after the config text is parsed. They
     * share numbers with TAKE_PHOTO and CHOOSE_PHOTO but are only compared in getConfig's own
     * switch.
     */
    final int getServer = 1;
    final int CheckUpdate = 2;
    /**
     * Keys into config, built from the ninth character of a scanned ID. For example, type "2"
     * gives "Port-2" and "Server-2". They stay null until the first valid scan.
     */
    String portInUse;
    String serverInUse;
    /**
     * Set from the tenth ID character: 490, 550 or 2000 for A, B or C. Any other letter keeps the
     * previous value, which is 0 before any valid scan.
     */
    int sizeLimit = 0;
    /**
     * Empty until a valid QR code is scanned; after that it holds the first nine characters of the
     * scanned ID. Every button action checks it first.
     */
    String ID = "";
    String TAG = "myTag";
    /**
     * Set when the take-photo button is pressed, before the camera permission check, so the
     * permission callback can launch the camera with the same target.
     */
    Uri imageTakenUri;
    /**
     * Crop destination shared by the camera and gallery paths; CROP_PHOTO reads the cropped image
     * back from it.
     */
    Uri imageCropUri;
    //ControlProperty
    TextView textView_Connection;
    ImageView pictureBox;
    Button buttonUploadPicture;
    /**
     * Filled from the remote config text by getConfig on the network thread and read by the button
     * handlers. Keys look like "Server-1" and "Port-1". A failed fetch empties it.
     */
    final ConcurrentHashMap<String, String> config = new ConcurrentHashMap<String, String>();
    /**
     * Fetched both after a scan, to find the server, and from the update menu item, to find the
     * latest version and download link.
     */
    final String ConfigLink = "http://www.scanner-vendor.example/config.txt";
    /**
     * Opened in an external viewer from the feedback menu item.
     */
    final String feedBackLink = "http://scanner-vendor.example/FeedBack/";
    /**
     * One dialog field shared by the update check, the APK download and the image upload. It is
     * replaced on the UI thread and read from the upload thread and the getConfig callbacks.
     */
    volatile ProgressDialog progressDialog;
    /**
     * Set by the download dialog's CANCEL button; it stops the download loop and the install step.
     * It is reset at the start of each update check.
     */
    boolean checkUpdateCanceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initView must run first, because initWork uses buttonUploadPicture, which initView
        // assigns.
        initView();
        initWork();

    }

    private void initView()
    {

        textView_Connection = findViewById(R.id.result);
        pictureBox = findViewById(R.id.imageViewDisplay);
        buttonUploadPicture = findViewById(R.id.buttonUploadPicture);
        // Stays disabled until a cropped image has been saved for upload.
        buttonUploadPicture.setEnabled(false);
        setTitle("Acme Scanner");

        // With CN set, the layout's default labels are replaced by Chinese ones; otherwise the
        // layout's own texts stay.
        if (CN)
        {
            textView_Connection.setText("状态：未建立连接");
            buttonUploadPicture.setText("传送");
            Button temp = findViewById(R.id.buttonTakePhoto);
            temp.setText("拍摄一张图片");
            temp = findViewById(R.id.buttonChoosePicture);
            temp.setText("选择相册图片");
            temp = findViewById(R.id.scanBtn);
            temp.setText("扫描二维码以建立连接");
        }
    }

    private void initWork()
    {
        // All four buttons go through the single onClick switch below.
        findViewById(R.id.buttonTakePhoto).setOnClickListener(this);
        findViewById(R.id.buttonChoosePicture).setOnClickListener(this);
        buttonUploadPicture.setOnClickListener(this);
        findViewById(R.id.scanBtn).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {

            case R.id.checkUpdate://检查更新
                // Upload and download dialogs start at progress 1, while the indeterminate
                // update-check dialog reports 0. So a showing dialog with nonzero progress means a
                // transfer is running, and the menu tap is ignored.
                if (progressDialog != null && progressDialog.isShowing() && progressDialog.getProgress() != 0)
                {
                    return true;
                }
                // Cleared so that a download cancelled earlier does not stop this new check.
                checkUpdateCanceled = false;
                // Cancelable dialog. When the user cancels it, getConfig's CheckUpdate branch sees
                // that the dialog is no longer showing and stops there.
                progressDialog = ProgressDialog.show(MainActivity.this, "Checking update...", "Please Wait...", true, true, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        show("update canceled...");
                    }
                });
                // The version comparison and download happen in getConfig's CheckUpdate branch
                // once the config text arrives.
                getConfig(ConfigLink, CheckUpdate);
                break;

            case R.id.feedBack://打开反馈网页
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(feedBackLink));
                startActivity(intent);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        // The picture actions check, in order, for a scanned ID, for a config containing the
        // chosen server and port, and then for the needed permission.
        switch (v.getId())
        {
            case R.id.buttonChoosePicture://选图
                // An empty ID means no valid QR code has been scanned yet.
                if (ID.equals(""))
                {
                    show(CN ? "请先扫描二维码" : "Please scan the QR code first.");
                    break;
                }
                // The keys are missing when the last config fetch failed, since onFailure clears
                // the map, or when the config has no entry for the scanned server type.
                if (!config.containsKey(serverInUse) || !config.containsKey(portInUse))
                {
                    show(CN ? "网络有问题，请重试" : "There is a problem with the network, please try again.");
                    break;
                }
                // Without the permission, the request is made and the picker is opened later from
                // onRequestPermissionsResult when it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
                    break;
                }
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, CHOOSE_PHOTO);
                break;

            case R.id.buttonTakePhoto://拍照
                if (ID.equals(""))
                {
                    show(CN ? "请先扫描二维码" : "Please scan the QR code first.");
                    break;
                }
                if (!config.containsKey(serverInUse) || !config.containsKey(portInUse))
                {
                    show(CN ? "网络有问题，请重试" : "There is a problem with the network, please try again.");
                    break;
                }
                // Fixed file in the external cache, reused for every photo; the camera app writes
                // into it through EXTRA_OUTPUT.
                File imageTakenFile = new File(getExternalCacheDir(), "imageTaken.jpg");
                try
                {
                    imageTakenFile.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    imageTakenUri = FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.scanner.fileProvider", imageTakenFile);
                } else
                {
                    imageTakenUri = Uri.fromFile(imageTakenFile);
                }
                // The URI is prepared before this check so that the CAMERA_PERMISSION callback can
                // reuse imageTakenUri.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                    break;
                }
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageTakenUri);
                startActivityForResult(intent, TAKE_PHOTO);
                break;

            case R.id.buttonUploadPicture://上传图片
                if (ID.equals(""))
                {
                    show(CN ? "请先扫描二维码" : "Please scan the QR code first.");
                    break;
                }
                if (!config.containsKey(serverInUse) || !config.containsKey(portInUse))
                {
                    show(CN ? "网络有问题，请重试" : "There is a problem with the network, please try again.");
                    break;
                }
                try
                {
                    // The image port is the configured port plus one; for example, Port-2 = "9000"
                    // gives 9001. A non-numeric port throws here and is only logged.
                    upLoadPictureBySocket(config.get(serverInUse), Integer.valueOf(config.get(portInUse)) + 1, getExternalCacheDir() + "/imageUpload.jpg");
                } catch (Exception e)
                {
                    Log.d(TAG, e.getMessage());
                    break;
                }
                break;

            case R.id.scanBtn://扫描二维码
                // 申请权限。
                AndPermission.with(this)
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action()
                        {
                            @Override
                            public void onAction(List<String> permissions)
                            {
                                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                                /*ZxingConfig是配置类
                                  这里配置了 播放声音  震动  扫描框颜色  和  非全屏扫描
                                 */
                                ZxingConfig config = new ZxingConfig();
                                config.setPlayBeep(true);//是否播放扫描声音
                                config.setShake(true);//是否震动
                                config.setDecodeBarCode(false);//是否扫描条形码
                                config.setReactColor(R.color.white);//设置扫描框四个角的颜色
                                config.setFrameLineColor(R.color.white);//设置扫描框边框颜色
                                config.setFullScreenScan(false); //是否全屏扫描
                                intent.putExtra("zxingConfig", config);
                                // The decoded text comes back in onActivityResult under
                                // REQUEST_CODE_SCAN as the "codedContent" extra.
                                startActivityForResult(intent, REQUEST_CODE_SCAN);
                            }
                        })
                        .onDenied(new Action()
                        {
                            @Override
                            public void onAction(List<String> permissions)
                            {
                                // Opens the system app-details screen so the user can grant the
                                // permissions by hand.
                                Uri packageURI = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                Toast.makeText(MainActivity.this, "Acme needs the necessary permissions.", Toast.LENGTH_LONG).show();
                            }
                        }).start();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent;
        // Resumes the action that stopped to ask for permission. An empty grantResults, as from an
        // interrupted request, counts as a denial.
        switch (requestCode)
        {
            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageTakenUri);
                    startActivityForResult(intent, TAKE_PHOTO);
                } else
                {
                    show("Authorization failed, software cannot run");
                }
                break;

            case STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, CHOOSE_PHOTO);
                } else
                {
                    show("Authorization failed, software cannot run");
                }
                break;
        }
    }

    /**
     * 从相册中取回图片，拍照，裁剪，二维码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Chains the steps: TAKE_PHOTO or CHOOSE_PHOTO leads to CROP_PHOTO, which leads to the
        // saved upload file. Any result other than RESULT_OK ends the chain without changes.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    // Both photo paths crop into this same cache file, overwriting the last crop.
                    File imageCropFile = new File(getExternalCacheDir(), "imageCrop.jpg");
                    try
                    {
                        imageCropFile.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        imageCropUri = FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.scanner.fileProvider", imageCropFile);
                    } else
                    {
                        imageCropUri = Uri.fromFile(imageCropFile);
                    }
                    // The crop request uses the taken photo as its source and imageCropUri as its
                    // destination.
                    Intent intent = ImageUtil.CropImage(MainActivity.this, imageTakenUri, imageCropUri);
                    startActivityForResult(intent, CROP_PHOTO);
                }
                break;

            case CHOOSE_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    // A null data intent or a failure while building the crop request throws
                    // inside this try and is only logged.
                    try
                    {
                        File imageCropFile = new File(getExternalCacheDir(), "imageCrop.jpg");
                        try
                        {
                            imageCropFile.createNewFile();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            imageCropUri = FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.scanner.fileProvider", imageCropFile);
                        } else
                        {
                            imageCropUri = Uri.fromFile(imageCropFile);
                        }
                        // The source here is the picked image's URI from the gallery result.
                        Intent intent = ImageUtil.CropImage(MainActivity.this, data.getData(), imageCropUri);
                        startActivityForResult(intent, CROP_PHOTO);
                    } catch (Exception e)
                    {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;

            case CROP_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        // The crop is decoded, scaled by ImageUtil.getUploadImage against
                        // sizeLimit, and saved as JPEG at quality 90 to the file the upload reads.
                        // The button is enabled only after the save. Any exception leaves the
                        // previous image and button state untouched and shows a message.
                        InputStream cropStream = getContentResolver().openInputStream(imageCropUri);
                        Bitmap imageBitmap = BitmapFactory.decodeStream(cropStream);
                        cropStream.close();
                        // sizeLimit comes from the last scanned ID and is 0 if no size letter has
                        // been recognized yet.
                        imageBitmap = ImageUtil.getUploadImage(imageBitmap, sizeLimit);
                        // 保存图片压缩图片
                        File imageUploadFile = new File(getExternalCacheDir() + "/imageUpload.jpg");
                        // If the file already exists, the FileOutputStream below truncates it, so
                        // each crop replaces the previous upload image.
                        imageUploadFile.createNewFile();
                        FileOutputStream out = new FileOutputStream(imageUploadFile);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                        pictureBox.setImageBitmap(imageBitmap);
                        // Besides this line, only the countdown reaching 0 re-enables the button.
                        buttonUploadPicture.setEnabled(true);

                    } catch (Exception e)
                    {
                        show(CN ? "图片处理失败，请重试！" : "The image could not be processed, please try again!");
                    }
                }
                break;

            case REQUEST_CODE_SCAN://解析二维码结果
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        // Extra name under which the scanner returns the decoded text.
                        String content = data.getStringExtra("codedContent");
                        // Only codes containing "VER=1" and 10 characters after "ID=" are accepted.
                        // The break inside this block leaves the switch, so the invalid-code
                        // message is skipped.
                        if (content.contains("VER=1") && content.contains("ID=") && content.length() >= content.indexOf("ID=") + "ID=".length() + 10)
                        {
                            // Example: content "VER=1;ID=ABCDEFGH2B" gives ID "ABCDEFGH2B", server
                            // type "2" and size letter "B". That sets sizeLimit to 550 and the
                            // keys to "Server-2" and "Port-2".
                            int ID_Start = content.indexOf("ID=") + "ID=".length();
                            ID = content.substring(ID_Start, ID_Start + 10);
                            // Within the ten-character ID, index 8 is the server type and index 9
                            // is the size letter.
                            String s_ServerType = ID.substring(8, 9);
                            String s_PhotoSizeLimit = ID.substring(9, 10);
                            // Any other letter leaves sizeLimit unchanged.
                            if (s_PhotoSizeLimit.equals("A"))
                            {
                                sizeLimit = 490;
                            } else if (s_PhotoSizeLimit.equals("B"))
                            {
                                sizeLimit = 550;
                            } else if (s_PhotoSizeLimit.equals("C"))
                            {
                                sizeLimit = 2000;
                            }
                            serverInUse = "Server-" + s_ServerType;
                            portInUse = "Port-" + s_ServerType;


                            // The fetch is asynchronous; the connection label turns green in
                            // getConfig when the text arrives.
                            getConfig(ConfigLink, getServer);
                            // The size letter is dropped, so the nine-character ID is what goes
                            // into the upload header.
                            ID = ID.substring(0, 9);
                            break;
                        }//VER=1
                        show(CN ? "二维码不符合规范，请重试！" : "The QR code invalid, please re-scan!");
                    }//data!=null
                }//resultCode=RESULT_OK
                break;
        }
    }

    private Handler countDownHandler;

    {//initial countDownHandler
        // Created in an instance initializer while the activity is built, so the no-argument
        // Handler binds to the main looper and can touch views.
        countDownHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_COUNT_DOWN:
                        // arg1 counts down from 10 to 0. Each nonzero value shows the seconds left
                        // and keeps the button disabled; 0 restores the label and enables it.
                        if (msg.arg1 == 0)
                        {
                            buttonUploadPicture.setText(CN ? "上传图片" : "Upload");
                            buttonUploadPicture.setEnabled(true);
                        } else
                        {
                            buttonUploadPicture.setText(CN ? "上传成功，请等待 " + msg.arg1 + " S" : "Upload Succeed! Please Wait " + msg.arg1 + " S");
                            buttonUploadPicture.setEnabled(false);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Shows a horizontal progress dialog on the UI thread, then does the socket exchange on a new
     * worker thread, which updates and dismisses that dialog.
     */
    private void upLoadPictureBySocket(final String address, final int port, final String FileName)
    {

        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setTitle("Uploading image...");
        progressDialog.setMessage("Image upload progress...");
        progressDialog.setCancelable(false);//点击屏幕无法取消
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Starting at 1 rather than 0 makes getProgress nonzero, which the update menu item uses
        // to refuse a check during an upload.
        progressDialog.setProgress(1);
        progressDialog.setIndeterminate(false);
        // CANCEL only shows the failure message as the dialog closes.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                show(CN ? "上传失败，请重试！" : "Upload failed, please try again!");
            }
        });

        progressDialog.show();

        new Thread(new Runnable()
        {

            // Stream and socket are kept in fields so the finally block can close whichever of
            // them were opened.
            int imageDataLength;
            int imageDataSendCount;
            FileInputStream fis;
            Socket socket;

            @Override
            public void run()
            {
                try
                {
                    // 获取文件输入流
                    fis = new FileInputStream(FileName);

                    // available() on the file stream is taken as the image size. The cap of
                    // 5242880 bytes is 5 × 1024 × 1024.
                    imageDataLength = fis.available();
                    if (imageDataLength > 5242880)
                    {
                        show(CN ? "图片太大，上传失败！" : "The image is too large to upload.");
                        progressDialog.dismiss();
                        return;
                    }

                    // 发送socket请求connect
                    socket = new Socket(address, port);
                    OutputStream os = socket.getOutputStream();
                    // Example: ID "ABCDEFGH2" and 123456 bytes give
                    // "$<CMD>=<PICTURE-SEND-V1>,<ID>=<ABCDEFGH2>,<PICTURE-LENGTH>=<123456>,;". The
                    // bytes use the platform default charset.
                    String sendStr = String.format("$<CMD>=<PICTURE-SEND-V1>,<ID>=<%1$s>,<PICTURE-LENGTH>=<%2$s>,;", ID, imageDataLength);
                    os.write(sendStr.getBytes());
                    os.flush();

                    // Blocks until the server sends one line. If the connection closes first,
                    // readLine gives null, the equals call below throws, and the catch block
                    // handles it.
                    String responseResult = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();

                    // Only the reply "ONLINE" lets the image bytes follow; any other reply is
                    // shown to the user and the connection label turns red.
                    if (responseResult.equals("ONLINE"))
                    {
                        // 从文件中读取数据向服务器端写数据
                        byte[] bs = new byte[4096];
                        int len;


                        // Sends the file in 4096-byte chunks and updates the percentage after each
                        // one; for example, 8192 of 16384 bytes gives 50.
                        while ((len = fis.read(bs)) != -1)
                        {
                            os.write(bs, 0, len);
                            os.flush();
                            imageDataSendCount += len;
                            progressDialog.setProgress(imageDataSendCount * 100 / imageDataLength);
                        }// while

                        // Posts eleven messages at 0 to 10 seconds carrying 10 down to 0, so the
                        // button shows a countdown and is re-enabled after ten seconds.
                        for (int i = 0; i <= 10; i++)
                        {
                            Message msg = Message.obtain(countDownHandler);
                            msg.what = MSG_COUNT_DOWN;
                            msg.arg1 = 10 - i;
                            countDownHandler.sendMessageDelayed(msg, i * 1000);
                        }
                        // The confirmation dialog must be built on the UI thread, not on this
                        // worker.
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                dialog.setTitle("Upload successfully!");
                                dialog.setMessage(CN ? "上传成功！" : "Your computer will load the image soon. \nIf it doesn't respond for more than 30 seconds, please re-scan QR code and upload again, or restart the software on your computer.");
                                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                    }
                                });
                                dialog.show();
                            }
                        });

                    } else
                    {
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                textView_Connection.setText(CN ? "连接断开，扫描二维码重新连接" : "Connection: Break");
                                textView_Connection.setTextColor(Color.RED);
                            }
                        });
                        show_long(responseResult);
                    }
                    // Dismissed after both the ONLINE and the other-reply branches; the size-limit
                    // return above dismisses it itself.
                    progressDialog.dismiss();
                } catch (Exception e)
                {
                    // Any failure while connecting, writing or reading ends here: the label shows
                    // a broken connection and the user is asked to scan again.
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            textView_Connection.setText(CN ? "连接断开，扫描二维码重新连接" : "Connection: Break");
                            textView_Connection.setTextColor(Color.RED);
                        }
                    });
                    show_long(CN ? "上传失败，请重新扫描二维码！" : "Upload failed, please re-scan QR code and try again!");
                    Log.d(TAG, e.toString());
                    progressDialog.dismiss();
                } finally
                {
                    try
                    {
                        // Runs on every outcome. Closing the socket also closes the output stream
                        // taken from it.
                        if (fis != null)
                            fis.close();
                        if (socket != null)
                            socket.close();
                    } catch (IOException e)
                    {
                        Log.d(TAG, e.toString());
                    }
                }
            }

        }).start();
    }

    /**
     * Reads the signer certificates of the downloaded archive and compares them with the installed
     * app's. The result is false if the archive cannot be parsed, has no signatures, names another
     * package, or the installed package cannot be found. Arrays.equals compares the arrays element
     * by element, so count and order must both match.
     */
    private boolean hasMatchingSignature(File apkFile)
    {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName))
        {
            return false;
        }
        try
        {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Fetches the text at url, merges its key/value entries into config, and then runs the
     * follow-up chosen by TaskCode: marking the connection OK, or the version check with APK
     * download and install.
     */
    public void getConfig(final String url, final int TaskCode)
    {
        WebUtil.getWebSource(url, new Callback()
        {

            @Override
            public void onFailure(Call call, final IOException e)
            {
                // View changes are posted to the UI thread; the map clearing and the dialog
                // dismissal below run directly on the callback's thread.
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        textView_Connection.setText(CN ? "无连接到网络" : "Connection: NOT OK");
                        textView_Connection.setTextColor(Color.rgb(200, 0, 0));
                    }
                });
                // Emptying the map makes the button checks fail until a later fetch succeeds, and
                // lets the next fetch put fresh values.
                config.clear();
                show(CN ? "网络有问题，未连接服务器。" : "Network Error!");
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The text is split on ';' into entries; brackets, not '=', mark where the key and
                // value begin and end.
                String[] entries = response.body().string().split(";");

                for (String entry : entries)
                {

                    // Example: "<Port-2>=<9000>" gives keyStart 0, keyEnd 7, valueStart 9 and
                    // valueEnd 14, so the key is "Port-2" and the value is "9000".
                    if (entry.contains("="))
                    {
                        int keyStart = entry.indexOf("<");
                        int keyEnd = entry.indexOf(">", keyStart + "<".length());
                        int valueStart = entry.indexOf("<", keyEnd + ">".length());
                        int valueEnd = entry.indexOf(">", valueStart + "<".length());
                        // An entry missing any of the four brackets is skipped.
                        if (keyStart == -1 || keyEnd == -1 || valueStart == -1 || valueEnd == -1)
                            continue;
                        String key = entry.substring(keyStart + "<".length(), keyEnd);
                        String value = entry.substring(valueStart + "<".length(), valueEnd);
                        // The first value seen for a key is kept. Only a failed fetch, which
                        // empties the map, lets a key take a new value.
                        if (!config.containsKey(key))
                        {
                            config.put(key, value);
                        }
                    }
                }

                switch (TaskCode)
                {
                    case getServer:
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                textView_Connection.setText(CN ? "连接正常" : "Connection: OK");
                                textView_Connection.setTextColor(Color.rgb(99, 206, 0));
                            }
                        });
                        break;
                    case CheckUpdate:

                        // The check-update dialog is no longer showing when the user cancelled it,
                        // so the rest of the check is dropped.
                        if (!progressDialog.isShowing())
                        {
                            show("check update canceled...");
                            return;
                        }
                        progressDialog.dismiss();

                        // Both the version number and the download link must be in the config for
                        // the check to go on.
                        if (!config.containsKey("LatestAppVersion") || !config.containsKey("AppUpdateLink"))
                        {
                            show("Check update failed");
                            return;
                        }
                        PackageInfo pi = null;
                        try
                        {
                            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        int localVersion = pi.versionCode;
                        int LatestAppVersion = Integer.parseInt(config.get("LatestAppVersion"));
                        // Integer versionCode comparison: for example, installed 5 and
                        // LatestAppVersion "6" leads to a download, while 6 against "6" stops
                        // here.
                        if (localVersion < LatestAppVersion)
                        {
                            show("New version has been released.");
                        } else
                        {
                            show("You are using the latest version.");
                            return;
                        }
                        // The download dialog replaces the field on the UI thread, and the loop
                        // below updates its progress.
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog = new ProgressDialog(MainActivity.this);
                                progressDialog.setIcon(R.mipmap.ic_launcher);
                                progressDialog.setTitle("Downloading new app");
                                progressDialog.setMessage("Download progress...");
                                progressDialog.setCancelable(false);//点击屏幕无法取消
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setMax(100);
                                progressDialog.setProgress(1);
                                progressDialog.setIndeterminate(false);
                                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)//点击取消的操作
                                    {
                                        show("Download interrupt, please try again!");
                                        checkUpdateCanceled = true;
                                    }
                                });
                                progressDialog.show();
                            }
                        });

                        URL url = new URL(config.get("AppUpdateLink"));
                        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                        // Only the connect timeout is set, at 1000 milliseconds.
                        httpConnection.setConnectTimeout(1000);
                        // getContentLength returns -1 when the server does not send a length; the
                        // fileLength > 0 check then skips the progress updates.
                        int fileLength = httpConnection.getContentLength();
                        InputStream is = httpConnection.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        File file = new File(getExternalCacheDir(), "newApp.apk");
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] byteArray = new byte[1024];
                        int len = 0;
                        int downloadedLength = 0;
                        try
                        {
                            // The cancel flag is checked before each 1024-byte read, so CANCEL
                            // stops the loop at the next chunk and leaves a partial file. The 100L
                            // makes the percentage use long math, so large files do not overflow
                            // int.
                            while (!checkUpdateCanceled && (len = bis.read(byteArray)) != -1)
                            {
                                fos.write(byteArray, 0, len);
                                downloadedLength += len;
                                // Percent downloaded, when the length is known. For example, 512000
                                // of 1024000 bytes gives 50.
                                if (fileLength > 0)
                                    progressDialog.setProgress((int) (downloadedLength * 100L / fileLength));//set progress
                            }
                        } finally
                        {
                            // Posted after the runnable that builds the download dialog, so that
                            // dialog is the one dismissed, also when the download fails.
                            MainActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressDialog.dismiss();
                                }
                            });
                            // Closed in finally, so a read or write error still releases the
                            // streams and connection before it leaves onResponse.
                            fos.close();
                            bis.close();
                            is.close();
                            httpConnection.disconnect();
                        }
                        //open update apk by system
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A cancelled download never reaches the installer.
                                if (!checkUpdateCanceled)
                                {
                                    File apkFile = new File(getExternalCacheDir(), "newApp.apk");
                                    // A package that fails the signature or package-name match is
                                    // deleted and not offered for install.
                                    if (!hasMatchingSignature(apkFile))
                                    {
                                        apkFile.delete();
                                        show("Downloaded package could not be verified, update aborted.");
                                        return;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        // Lets the installer read the content URI that
                                        // FileProvider hands out.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        //N及以上通过FileProvider提供Uri
                                        Uri apkUri = FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.scanner.fileProvider", apkFile);
                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    } else
                                    {
                                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                    }
                                    startActivity(intent);
                                    // The activity closes once the installer has been started.
                                    MainActivity.this.finish();
                                }
                            }
                        });
                        break;
                }
            }
        });
    }
}
