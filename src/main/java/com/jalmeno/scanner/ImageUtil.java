package com.jalmeno.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtil
{

    /**
     * The system crop intent for source, writing the cropped picture to output as JPEG. Every app
     * that can crop is granted read and write access to both URIs, since EXTRA_OUTPUT is not
     * covered by the intent's own grant flags.
     */
    public static Intent CropImage(Context context, Uri source, Uri output)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(grants);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0))
        {
            context.grantUriPermission(info.activityInfo.packageName, source, grants);
            context.grantUriPermission(info.activityInfo.packageName, output, grants);
        }
        return intent;
    }

    /**
     * The picture scaled, aspect kept, so that its longer side is at most sizeLimit pixels. A
     * sizeLimit of 0 or a picture already within it is returned as it is.
     */
    public static Bitmap getUploadImage(Bitmap bitmap, int sizeLimit)
    {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (sizeLimit <= 0 || longer <= sizeLimit)
        {
            return bitmap;
        }
        float scale = (float) sizeLimit / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
