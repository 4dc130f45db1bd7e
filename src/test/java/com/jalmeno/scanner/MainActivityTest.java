package com.jalmeno.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeno.receiver.PictureReceiver;
import com.jalmeno.zxinglibrary.android.CaptureActivity;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

    /** The vendor's config server stand-in: stubs/config.txt, as a test may change it. */
    String configText;
    HttpServer vendor;
    /** Holds the vendor's answers while a test acts before the fetch completes. */
    volatile CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void startVendor() throws Exception
    {
        // FileProvider caches its roots statically, and each test has its own external cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so the field is made accessible and read with get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Reread for every test, so a test that rewrites configText does not change the next
        // test's answers.
        configText = new String(Files.readAllBytes(new File("stubs/config.txt").toPath()), "UTF-8");
        // Binding port 80 fails if another server already holds it; a backlog of 0 lets HttpServer
        // pick the system default.
        vendor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        vendor.createContext("/", exchange ->
        {
            try
            {
                // Waits on whichever latch answer holds when the request arrives; the default
                // count of 0 lets every request through at once.
                answer.await();
            } catch (InterruptedException e)
            {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
            String path = exchange.getRequestURI().getPath();
            // Every path other than /config.txt, such as the update download, gets the built
            // package's bytes.
            byte[] body = path.equals("/config.txt") ? configText.getBytes("UTF-8")
                    : Files.readAllBytes(new File("target/scanner.ap_").toPath());
            // With an empty configText the length is 0, which HttpServer treats as a chunked
            // response of unknown length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        vendor.start();
    }

    @After
    public void stopVendor()
    {
        // A delay of 0 frees port 80 at once, so the next test's startVendor can bind it again.
        vendor.stop(0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 400 rounds of 25 ms, so a condition gets about 10 s before the test fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            // Runs main-thread work posted from background threads, such as BaseActivity's
            // runOnUiThread toasts; without idling such a condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails here instead of returning silently.
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void grant(boolean granted, String... permissions)
    {
        if (granted)
        {
            // Set on the shadow application before the click that checks them, since the activity
            // reads the grant at click time.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else
        {
            shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
    }

    /** Clicks scanBtn with the permissions granted and answers the scanner with code. */
    static void scanned(MainActivity activity, String code)
    {
        grant(true, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With both permissions granted the click starts the scanner directly, which
        // getNextStartedActivity then pops.
        activity.findViewById(R.id.scanBtn).performClick();
        // The result carries "codedContent", the same extra CaptureActivity returns.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("codedContent", code));
    }

    static MainActivity opened()
    {
        // setup drives the activity through create, start and resume, so its views and listeners
        // exist.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The picture the app saved for upload. */
    static File uploadFile(MainActivity activity)
    {
        // The tests read this file after cropping and, in uploadRefusedOrFailed, overwrite it to
        // test the size check.
        return new File(activity.getExternalCacheDir(), "imageUpload.jpg");
    }

    /** Scans code and waits for the config fetch. */
    static MainActivity connected(String code) throws InterruptedException
    {
        MainActivity activity = opened();
        scanned(activity, code);
        // Returns only once the config fetch has updated the status; otherwise waitFor fails after
        // about 10 s.
        waitFor(() -> text(activity, R.id.result).equals("连接正常"));
        return activity;
    }

    /** Plays the crop app: writes a width x height picture to the crop intent's output. */
    static void cropped(MainActivity activity, Intent crop, int width, int height) throws Exception
    {
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The crop intent's output URI is opened through the content resolver, as a crop app would
        // write it.
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The empty result intent is enough because the picture was already written to the output
        // URI.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Takes a photo with the camera permission granted and returns the picture ready to upload. */
    static Bitmap photo(MainActivity activity, int width, int height) throws Exception
    {
        grant(true, Manifest.permission.CAMERA);
        activity.findViewById(R.id.buttonTakePhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // The camera result has no data, since the picture goes to the URI in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result makes the activity start the crop intent, which is the next started
        // activity.
        cropped(activity, shadowOf(activity).getNextStartedActivity(), width, height);
        return BitmapFactory.decodeFile(uploadFile(activity).getPath());
    }

    @Test
    public void opensScreen()
    {
        MainActivity activity = opened();
        assertEquals("Acme Scanner", activity.getTitle().toString());
        assertEquals("状态：未建立连接", text(activity, R.id.result));
        assertEquals("拍摄一张图片", text(activity, R.id.buttonTakePhoto));
        assertEquals("选择相册图片", text(activity, R.id.buttonChoosePicture));
        assertEquals("扫描二维码以建立连接", text(activity, R.id.scanBtn));
        Button upload = activity.findViewById(R.id.buttonUploadPicture);
        assertEquals("传送", upload.getText().toString());
        assertFalse(upload.isEnabled());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.checkUpdate));
        assertNotNull(menu.findItem(R.id.feedBack));
        upload.setEnabled(true);
        upload.performClick();
        // The toast is posted to the UI thread, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先扫描二维码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanConnects() throws Exception
    {
        grant(true, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = opened();
        activity.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertNotNull(scan.getSerializableExtra("zxingConfig"));
        // Building CaptureActivity with the scan intent decodes stubs/frame.png in onCreate and
        // finishes at once, leaving its result on the shadow.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("VER=1;ID=ABCDEFGH1A", result.getStringExtra("codedContent"));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        waitFor(() -> text(activity, R.id.result).equals("连接正常"));
        assertEquals(Color.rgb(99, 206, 0), ((TextView) activity.findViewById(R.id.result)).getCurrentTextColor());
        assertEquals("127.0.0.1", activity.config.get("Server-1"));
        assertEquals("5000", activity.config.get("Port-1"));
        assertEquals("ABCDEFGH1", activity.ID);
        // 490 is the limit later tests rely on: a 1200 by 800 picture becomes 490 by 327.
        assertEquals(490, activity.sizeLimit);
    }

    @Test
    public void scanRejectsInvalidCode()
    {
        MainActivity activity = opened();
        // The code lacks the "VER=1;" part that the accepted codes carry, and is expected to be
        // rejected with a toast.
        scanned(activity, "ID=ABCDEFGH1A");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("二维码不符合规范，请重试！", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.ID);
    }

    @Test
    public void scanWithoutServerOrPermission() throws Exception
    {
        MainActivity activity = opened();
        activity.findViewById(R.id.scanBtn).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Without granted permissions the click starts the permission library's activity; it is
        // built and answered with two denials.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        permission.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Advances the main looper clock by 250 ms so work the denial posted with a delay up to
        // that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalmeno.scanner", settings.getDataString());
        assertEquals("Acme needs the necessary permissions.", ShadowToast.getTextOfLatestToast());

        // With the server stopped the config fetch fails, so the status turns red and config stays
        // empty.
        vendor.stop(0);
        scanned(activity, "VER=1;ID=ABCDEFGH1A");
        waitFor(() -> text(activity, R.id.result).equals("无连接到网络"));
        assertEquals(Color.rgb(200, 0, 0), ((TextView) activity.findViewById(R.id.result)).getCurrentTextColor());
        assertTrue(activity.config.isEmpty());
    }

    @Test
    public void takePhoto() throws Exception
    {
        MainActivity activity = connected("VER=1;ID=ABCDEFGH1A");
        grant(false, Manifest.permission.CAMERA);
        activity.findViewById(R.id.buttonTakePhoto).performClick();
        // The camera permission is requested with code 4; a denial gives a toast, and the later
        // grant starts the capture intent.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Authorization failed, software cannot run", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri taken = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.jalmeno.scanner.fileProvider", taken.getAuthority());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The crop source must be the very URI the camera was told to write.
        assertEquals(taken, crop.getData());
        cropped(activity, crop, 1200, 800);
        Bitmap upload = BitmapFactory.decodeFile(uploadFile(activity).getPath());
        // Scale 490 / 1200 ≈ 0.4083; the height 800 × 0.4083 = 326.7 rounds to 327, as
        // ImageUtil.getUploadImage computes.
        assertEquals(490, upload.getWidth());
        assertEquals(327, upload.getHeight());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewDisplay)).getDrawable());
        assertTrue(activity.findViewById(R.id.buttonUploadPicture).isEnabled());
    }

    @Test
    public void choosePicture() throws Exception
    {
        MainActivity activity = connected("VER=1;ID=ABCDEFGH1A");
        activity.findViewById(R.id.buttonChoosePicture).performClick();
        // Choosing a picture asks for WRITE_EXTERNAL_STORAGE with request code 5, even though the
        // test grants nothing beforehand.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Only the URI's identity is checked: the crop intent must carry it as its data.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(picked, crop.getData());
        cropped(activity, crop, 1200, 800);
        assertEquals(490, BitmapFactory.decodeFile(uploadFile(activity).getPath()).getWidth());
        assertTrue(activity.findViewById(R.id.buttonUploadPicture).isEnabled());
    }

    @Test
    public void photoNeedsScanAndConfig() throws Exception
    {
        MainActivity activity = opened();
        activity.findViewById(R.id.buttonTakePhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先扫描二维码", ShadowToast.getTextOfLatestToast());
        // This code connects, yet choosing a picture is still refused with a toast and starts no
        // activity.
        scanned(activity, "VER=1;ID=ABCDEFGH2A");
        waitFor(() -> text(activity, R.id.result).equals("连接正常"));
        activity.findViewById(R.id.buttonChoosePicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络有问题，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pictureScaledToSizeLetter() throws Exception
    {
        Bitmap portrait = photo(connected("VER=1;ID=ABCDEFGH1B"), 800, 1200);
        // Scale 550 / 1200 ≈ 0.4583; the width 800 × 0.4583 = 366.7 rounds to 367.
        assertEquals(367, portrait.getWidth());
        assertEquals(550, portrait.getHeight());
        // The width stays 1200; with getUploadImage's rule that means a limit of 0 or of at least
        // 1200.
        assertEquals(1200, photo(connected("VER=1;ID=ABCDEFGH1X"), 1200, 800).getWidth());
    }

    @Test
    public void uploadPicture() throws Exception
    {
        MainActivity activity = connected("VER=1;ID=ABCDEFGH1A");
        photo(activity, 1200, 800);
        File folder = new File(activity.getCacheDir(), "received");
        File saved;
        // Port 5001 on loopback with a backlog of 1, opened before the click so the app's
        // connection finds a listener.
        try (ServerSocket server = new ServerSocket(5001, 1, InetAddress.getLoopbackAddress()))
        {
            // receive blocks in accept, so it runs on its own thread while the click runs on the
            // test thread.
            FutureTask<File> received = new FutureTask<>(() -> PictureReceiver.receive(server, folder));
            new Thread(received).start();
            activity.findViewById(R.id.buttonUploadPicture).performClick();
            // Bounded by 10 s so a hang fails the test instead of blocking it.
            saved = received.get(10, TimeUnit.SECONDS);
        }
        // PictureReceiver names the file after the header's ID field.
        assertEquals("ABCDEFGH1.jpg", saved.getName());
        // The bytes sent must equal the saved upload file exactly, so no re-encoding happens
        // between save and send.
        assertArrayEquals(Files.readAllBytes(uploadFile(activity).toPath()), Files.readAllBytes(saved.toPath()));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Upload successfully!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        Button upload = activity.findViewById(R.id.buttonUploadPicture);
        assertEquals("上传成功，请等待 10 S", upload.getText().toString());
        assertFalse(upload.isEnabled());
        // Advancing the looper clock by 10 s lets the button's countdown finish, restoring its
        // text and enabled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("上传图片", upload.getText().toString());
        assertTrue(upload.isEnabled());
    }

    @Test
    public void uploadRefusedOrFailed() throws Exception
    {
        MainActivity activity = connected("VER=1;ID=ABCDEFGH1A");
        photo(activity, 1200, 800);
        try (ServerSocket server = new ServerSocket(5001, 1, InetAddress.getLoopbackAddress()))
        {
            new Thread(() ->
            {
                // Answers BUSY where the app expects ONLINE, then reads so the socket stays open
                // while the app reacts.
                try (Socket socket = server.accept())
                {
                    socket.getOutputStream().write("BUSY\n".getBytes());
                    socket.getInputStream().read(new byte[4096]);
                } catch (IOException e)
                {
                    // Runnable cannot throw checked exceptions, so the IOException is wrapped.
                    throw new RuntimeException(e);
                }
            }).start();
            activity.findViewById(R.id.buttonUploadPicture).performClick();
            // Waited for inside the try, so the server socket is still open until the app has
            // shown BUSY.
            waitFor(() -> "BUSY".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals("连接断开，扫描二维码重新连接", text(activity, R.id.result));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.result)).getCurrentTextColor());
        // The server socket is closed by now, so this click fails to connect and is expected to
        // show the failure toast.
        activity.findViewById(R.id.buttonUploadPicture).performClick();
        waitFor(() -> "上传失败，请重新扫描二维码！".equals(ShadowToast.getTextOfLatestToast()));
        // 5242881 bytes is 5 × 1024 × 1024 + 1, one byte over 5 MiB; the next upload must be
        // refused as too large.
        Files.write(uploadFile(activity).toPath(), new byte[5242881]);
        activity.findViewById(R.id.buttonUploadPicture).performClick();
        waitFor(() -> "图片太大，上传失败！".equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForToast(String text) throws InterruptedException
    {
        // showedToast matches any toast shown so far, not only the latest, so a later toast does
        // not hide it.
        waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void checkUpdateLatest() throws Exception
    {
        MainActivity activity = opened();
        shadowOf(activity).clickMenuItem(R.id.checkUpdate);
        waitForToast("You are using the latest version.");
    }

    @Test
    public void checkUpdateFailedOrCanceled() throws Exception
    {
        // A config with only server and port has no LatestAppVersion entry, and the check is
        // expected to fail.
        configText = "<Server-1>=<127.0.0.1>;<Port-1>=<5000>;";
        MainActivity activity = opened();
        shadowOf(activity).clickMenuItem(R.id.checkUpdate);
        waitForToast("Check update failed");
        activity = opened();
        // A count of 1 holds the server's answer, so the progress dialog can be cancelled before
        // the fetch completes; countDown then releases the handler thread.
        answer = new CountDownLatch(1);
        shadowOf(activity).clickMenuItem(R.id.checkUpdate);
        activity.progressDialog.cancel();
        answer.countDown();
        waitForToast("check update canceled...");
    }

    @Test
    public void updateInstallsOnlyMatchingPackage() throws Exception
    {
        // The served LatestAppVersion goes from 1 to 2, so the check goes on to download the
        // package.
        configText = configText.replace("<LatestAppVersion>=<1>", "<LatestAppVersion>=<2>");
        MainActivity activity = opened();
        File apk = new File(activity.getExternalCacheDir(), "newApp.apk");
        shadowOf(activity).clickMenuItem(R.id.checkUpdate);
        waitForToast("Downloaded package could not be verified, update aborted.");
        // A download that fails verification must not be left in the external cache.
        assertFalse(apk.exists());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo installed = packages.getInternalMutablePackageInfo("com.jalmeno.scanner");
        // The installed package and the archive info for the download path get the same signature
        // and package name, which the second check expects to accept.
        installed.signatures = new Signature[]{new Signature("0a0b0c")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.jalmeno.scanner";
        archive.signatures = new Signature[]{new Signature("0a0b0c")};
        packages.setPackageArchiveInfo(apk.getPath(), archive);
        MainActivity updating = opened();
        shadowOf(updating).clickMenuItem(R.id.checkUpdate);
        // The activity finishes after starting the installer, so waitFor polls isFinishing.
        waitFor(updating::isFinishing);
        Intent install = shadowOf(updating).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.jalmeno.scanner.fileProvider", install.getData().getAuthority());
        // The downloaded file must equal the package the server served.
        assertArrayEquals(Files.readAllBytes(new File("target/scanner.ap_").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void feedBack()
    {
        MainActivity activity = opened();
        shadowOf(activity).clickMenuItem(R.id.feedBack);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://scanner-vendor.example/FeedBack/", browse.getDataString());
    }
}
