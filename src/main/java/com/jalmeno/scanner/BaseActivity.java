package com.jalmeno.scanner;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity
{

    /**
     * Shows a short toast. Safe to call from any thread: the toast is posted to the UI thread.
     */
    public void show(final String text)
    {
        toast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a long toast, from any thread.
     */
    public void show_long(final String text)
    {
        toast(text, Toast.LENGTH_LONG);
    }

    private void toast(final String text, final int duration)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(BaseActivity.this, text, duration).show();
            }
        });
    }
}
