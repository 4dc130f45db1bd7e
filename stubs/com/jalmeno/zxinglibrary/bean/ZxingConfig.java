package com.jalmeno.zxinglibrary.bean;

import java.io.Serializable;

/**
 * Stand-in for the scanner library's settings class (the library is not served): the setters the
 * app calls. It travels to CaptureActivity as the Intent extra "zxingConfig".
 */
public class ZxingConfig implements Serializable
{

    private boolean playBeep;
    private boolean shake;
    private boolean decodeBarCode = true;
    private int reactColor;
    private int frameLineColor;
    private boolean fullScreenScan = true;

    public void setPlayBeep(boolean playBeep)
    {
        this.playBeep = playBeep;
    }

    public void setShake(boolean shake)
    {
        this.shake = shake;
    }

    public boolean isDecodeBarCode()
    {
        return decodeBarCode;
    }

    public void setDecodeBarCode(boolean decodeBarCode)
    {
        this.decodeBarCode = decodeBarCode;
    }

    public void setReactColor(int reactColor)
    {
        this.reactColor = reactColor;
    }

    public void setFrameLineColor(int frameLineColor)
    {
        this.frameLineColor = frameLineColor;
    }

    public void setFullScreenScan(boolean fullScreenScan)
    {
        this.fullScreenScan = fullScreenScan;
    }
}
