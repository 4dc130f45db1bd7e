/*
 * Unlike MainActivityTest, this asserts nothing and starts no servers, so a step whose peer is
 * absent only prints the state it left behind.
 */
package com.jalmeno.scanner;

import static com.jalmeno.scanner.MainActivityTest.grant;
import static com.jalmeno.scanner.MainActivityTest.opened;
import static com.jalmeno.scanner.MainActivityTest.text;
import static com.jalmeno.scanner.MainActivityTest.uploadFile;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.jalmeno.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=Start`, with the stand-ins of the
 * README running. It opens the screen, scans the frame file, takes the photo file through the
 * camera and crop apps (played here by copying it), uploads it and checks for an update, printing
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{

    MainActivity activity;
    int toastsShown;

    void report(String step) throws InterruptedException
    {
        // A fixed 40 rounds of 50 ms, about 2 s, give background work time to finish before the
        // state is printed; nothing is awaited by condition.
        for (int i = 0; i < 40; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + step + ": status \"" + text(activity, R.id.result) + "\", upload button \""
                + text(activity, R.id.buttonUploadPicture) + "\"" + (activity.buttonUploadPicture.isEnabled() ? "" : " (disabled)") + ", ID \"" + activity.ID + "\", config " + activity.config);
        // Compared with the count at the last report, so a toast is printed only when a new one
        // appeared since then.
        if (ShadowToast.shownToastCount() > toastsShown)
        {
            System.out.println("   last toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Remembered so the next report prints only toasts shown after this step.
        toastsShown = ShadowToast.shownToastCount();
    }

    /** Plays the camera or crop app: copies the photo file to the intent's output. */
    void answer(Intent intent) throws Exception
    {
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
        {
            // The file named by the system property "scanner.photo", stubs/frame.png by default,
            // is copied to the output; the same file serves both camera and crop.
            out.write(Files.readAllBytes(Paths.get(System.getProperty("scanner.photo", "stubs/frame.png"))));
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void start() throws Exception
    {
        activity = opened();
        System.out.println("== " + activity.getTitle() + ": " + text(activity, R.id.buttonTakePhoto) + " | "
                + text(activity, R.id.buttonChoosePicture) + " | " + text(activity, R.id.scanBtn));
        report("opened");
        grant(true, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture's own result code is passed on, so a frame without a code delivers
        // RESULT_CANCELED instead of a scan.
        shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        report("scanned");
        activity.findViewById(R.id.buttonTakePhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // Without the permission or a connection no camera intent starts, so the photo, crop and
        // upload steps are skipped.
        if (camera != null)
        {
            answer(camera);
            // The crop intent is started by the camera result and answered the same way.
            answer(shadowOf(activity).getNextStartedActivity());
            report("photo taken and cropped, " + uploadFile(activity));
            activity.buttonUploadPicture.performClick();
            report("uploaded");
        }
        shadowOf(activity).clickMenuItem(R.id.checkUpdate);
        report("update checked");
    }
}
