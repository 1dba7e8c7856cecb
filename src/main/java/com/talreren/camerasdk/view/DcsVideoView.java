/*
 * Declares the contract for a camera preview view that a subclass must fulfil: starting and
 * stopping preview, capturing images or documents, zoom, flash mode, camera position, toolbar item
 * visibility, icons and texts, document boundary styling, and which view comes next after cancel
 * or capture. The class holds no state and only fixes the codes for flash modes and camera
 * positions, which setFlashMode and setCameraPosition take. Events are sent to a
 * DcsVideoViewListener set through setListener.
 */
package com.talreren.camerasdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talreren.camerasdk.model.DcsBuffer;

public abstract class DcsVideoView extends RelativeLayout {

    /**
     * Flash mode codes taken by setFlashMode and returned by getFlashMode; each of the four values
     * is distinct.
     */
    public final static int DFME_OFF = 0x101;
    public final static int DFME_ON = 0x100;
    public final static int DFME_AUTO = 0x102;
    public final static int DFME_TORCH = 0x103;

    /**
     * Camera position codes taken by setCameraPosition and returned by getCameraPosition.
     */
    public final static int DCPE_BACK = 0x10;
    public final static int DCPE_FRONT = 0x11;

    public DcsVideoView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Protected, so only code in this package or a subclass can attach the buffer.
     */
    protected abstract void setBuffer(DcsBuffer buffer);

    public abstract void preview();

    public abstract void setListener(DcsVideoViewListener listener);

    public abstract void setPictureSize(int width, int height);

    public abstract void captureImage();

    /**
     * Separate from captureImage; the document boundary settings and
     * setIfAllowDocumentCaptureWhenNotDetected below relate to this kind of capture.
     */
    public abstract void captureDocument();

    public abstract int getMode();

    public abstract void setMode(int mode);

    public abstract void setZoomIn(int value);

    public abstract void setFlashMode(int mode);

    public abstract int getFlashMode();

    public abstract void setFlashAutoIcon(Drawable icon);

    public abstract Drawable getFlashAutoIcon();

    public abstract void setFlashOffIcon(Drawable icon);

    public abstract Drawable getFlashOffIcon();

    public abstract void setFlashOnIcon(Drawable icon);

    public abstract Drawable getFlashOnIcon();

    public abstract void setFlashAutoText(String text);

    public abstract String getFlashAutoText();

    public abstract void setFlashOnText(String text);

    public abstract String getFlashOnText();

    public abstract void setFlashOffText(String text);

    public abstract String getFlashOffText();

    public abstract void setCaptureIcon(Drawable icon);

    public abstract Drawable getCaptureIcon();

    public abstract void setCameraPosition(int position);

    public abstract int getCameraPosition();

    public abstract void setSkipBoundaryDetect(boolean skip);

    public abstract void setShowFlashToolItem(boolean show);

    public abstract boolean getShowFlashToolItem();

    public abstract void setShowCaptureToolItem(boolean show);

    public abstract boolean getShowCaptureToolItem();

    public abstract void setShowCancelToolItem(boolean show);

    public abstract boolean getShowCancelToolItem();

    public abstract void setDocumentBoundaryColor(String color);

    public abstract String getDocumentBoundaryColor();

    public abstract void setDocumentBoundaryThickness(int thickness);

    public abstract int getDocumentBoundaryThickness();

    public abstract void setIfAllowDocumentCaptureWhenNotDetected(boolean allow);

    public abstract boolean getIfAllowDocumentCaptureWhenNotDetected();

    public abstract void setFlashTorchText(String text);

    public abstract String getFlashTorchText();

    public abstract void setFlashTorchIcon(Drawable icon);

    public abstract Drawable getFlashTorchIcon();

    public abstract void setCancelText(String text);

    public abstract String getCancelText();

    public abstract void setNextViewAfterCancel(int nextView);

    public abstract int getNextViewAfterCancel();

    public abstract void setNextViewAfterCapture(int nextView);

    public abstract int getNextViewAfterCapture();

    /**
     * Separate from stopPreview; stopPreview halts the preview, while this call is the one named
     * for releasing the camera.
     */
    public abstract void destroyCamera();

    public abstract void stopPreview();
}
