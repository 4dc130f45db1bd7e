package com.jalmeno.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

    /** The vendor's config server stand-in: stubs/config.txt, as a test may change it. */
    String configText;
    HttpServer vendor;

    @Before
    public void startVendor() throws Exception
    {
        configText = new String(Files.readAllBytes(new File("stubs/config.txt").toPath()), "UTF-8");
        vendor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        vendor.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/config.txt") ? configText.getBytes("UTF-8")
                    : Files.readAllBytes(new File("target/scanner.ap_").toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        vendor.start();
    }

    @After
    public void stopVendor()
    {
        vendor.stop(0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
        activity.findViewById(R.id.scanBtn).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("codedContent", code));
    }

    @Test
    public void opensScreen()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先扫描二维码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanConnects() throws Exception
    {
        grant(true, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertNotNull(scan.getSerializableExtra("zxingConfig"));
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
        assertEquals(490, activity.sizeLimit);
    }

    @Test
    public void scanRejectsInvalidCodeAndEmptyFrame()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        scanned(activity, "ID=ABCDEFGH1A");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("二维码不符合规范，请重试！", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.ID);
        System.setProperty("scanner.frame", "src/main/res/mipmap/ic_launcher.png");
        try
        {
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        } finally
        {
            System.clearProperty("scanner.frame");
        }
    }

    @Test
    public void scanWithoutServerOrPermission() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.scanBtn).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        permission.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalmeno.scanner", settings.getDataString());
        assertEquals("Acme needs the necessary permissions.", ShadowToast.getTextOfLatestToast());

        vendor.stop(0);
        scanned(activity, "VER=1;ID=ABCDEFGH1A");
        waitFor(() -> text(activity, R.id.result).equals("无连接到网络"));
        assertEquals(Color.rgb(200, 0, 0), ((TextView) activity.findViewById(R.id.result)).getCurrentTextColor());
        assertTrue(activity.config.isEmpty());
    }
}
