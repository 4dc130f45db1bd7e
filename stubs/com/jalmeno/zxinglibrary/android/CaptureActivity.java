package com.jalmeno.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.jalmeno.zxinglibrary.bean.ZxingConfig;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for the scanner library's scanning screen (the library is not served). The camera is a
 * device and is not rebuilt: the frame it would see is read from the picture file named by the
 * system property "scanner.frame" (default stubs/frame.png). Decoding is zxing's: QR codes only,
 * unless the config asks for bar codes too. Finishes with RESULT_OK and the text in the extra
 * "codedContent", or RESULT_CANCELED when the frame holds no code.
 */
public class CaptureActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ZxingConfig config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, config != null && !config.isDecodeBarCode()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : EnumSet.allOf(BarcodeFormat.class));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Bitmap frame = BitmapFactory.decodeFile(System.getProperty("scanner.frame", "stubs/frame.png"));
        setResult(RESULT_CANCELED);
        if (frame != null)
        {
            int width = frame.getWidth();
            int height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            try
            {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels))), hints).getText();
                setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
            } catch (ReaderException e)
            {
                // No code in the frame: the scan is cancelled.
            }
        }
        finish();
    }
}
