package com.talreren.camerasdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talreren.camerasdk.model.DcsBuffer;

/**
 * A preset View Widget (Based on Android widget "FrameLayout") to edit captured image(Native view).
 *
 * You can using the following methods to config the View.
 * <ul>
 *     <li>set the tool item's visible,icon and text by using
 *         <ul>
 *             <li>{@link #setShowBrightnessToolItem(boolean)}  #setBrightnessContrastIcon(Drawable)   #setBrightnessText(String)}</li>
 *             <li>{@link #setShowContrastToolItem(boolean)}    #setBrightnessContrastIcon(Drawable)  #setContrastText(String)}  </li>
 *             <li>{@link #setShowFlipToolItem(boolean)}        #setFlipIcon(Drawable)}</li>
 *             <li>{@link #setShowMirrorToolItem(boolean)}      #setMirrorIcon(Drawable)}</li>
 *             <li>{@link #setShowCropToolItem(boolean)}        #setCropIcon(Drawable)}</li>
 *                                                              #setCropOKIcon(Drawable)}</li>
 *                                                              #setCropCancelIcon(Drawable}</li>
 *             <li>{@link #setShowRotateLeftToolItem(boolean)}  #setRotateLeftIcon(Drawable)}</li>
 *             <li>{@link #setShowRotateRightToolItem(boolean)} #setRotateRightIcon(Drawable)}</li>
 *         </ul>
 *     </li>
 * </ul>
 *
 * When the user click the OK button, {@link DcsImageEditorViewListener#onOkTapped} will be called,
 * the listener can get the {@link #getNextViewAfterOK()} and switch to the other View.
 *
 * When the user click the Cancel button, {@link DcsImageEditorViewListener#onCancelTapped} will be called,
 * the listener can get the {@link #getNextViewAfterCancel()} and switch to the other View.
 *
 * When the user click the Rotate Left button, the captured image will rotate 90 degrees counterclockwise.
 *
 * When the user click the Rotate Right button, the captured image will rotate 90 degrees clockwise.
 *
 * When the user click the Mirror button, the captured image will mirror.
 *
 * When the user click the Flip button, the captured image will flip.
 *
 * When the user click the Crop button, the sub tool item will change to Crop OK button and Crop Cancel button.
 *
 * When the user click the Brightness/Contrast button, the sub tool item will change to brightness button and contrast button.
 *
 */

public abstract class DcsImageEditorView extends FrameLayout {
    /**
     * The AttributeSet constructor lets the view be inflated from a layout XML.
     */
    public DcsImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the buffer holding the image being edited. It is protected, so only subclasses and
     * this package can call it.
     */
    protected abstract void setBuffer(DcsBuffer buffer);

    /**
     * <p>Rotate the image 90 degrees counterclockwise</p>
     */
    public abstract void rotateLeft();

    /**
     * <p>Rotate the image 90 degrees clockwise</p>
     */
    public abstract void rotateRight();


    /**
     * Discard the displaying image
     */
    public abstract void discard();

    /**
     * save the image
     */
    public abstract void save();

    /**
     * <p>Adjusts the image brightness.</p>
     */
    public abstract void adjustBrightness(int brightness);
    /**
     * <p>Adjusts the image contrast.</p>
     */
    public abstract void adjustContrast(int contrast);

    /**
     * <p>crop the image to the given rectangle</p>
     * @param left Rect location
     * @param top Rect location
     * @param right Rect location
     * @param bottom Rect location
     */
    public abstract void crop(int left, int top, int right, int bottom);

    public abstract void cut(int left, int top, int right, int bottom);

    /**
     * <p>mirror the image</p>
     */
    abstract public void mirror();

    /**
     * <p>flip the image</p>
     */
    abstract public void flip();

    /**
     * @param listener The callback function when the user tap OK/Cancel buttons.
     */
    public abstract void setListener(DcsImageEditorViewListener listener);


    /**
     * The view does not switch screens itself. The listener reads these ints in onOkTapped or
     * onCancelTapped and decides which View to show.
     */
    public abstract int getNextViewAfterOK();

    public abstract void setNextViewAfterOK(int nextView);

    public abstract int getNextViewAfterCancel();

    public abstract void setNextViewAfterCancel(int nextView);

    /**
     * Labels of the OK and Cancel buttons that trigger the two listener callbacks.
     */
    public abstract String getOkText();

    public abstract void setOkText(String text);

    public abstract String getCancelText();

    public abstract void setCancelText(String text);

    /**
     * Each getter and setter pair controls whether one tool item is visible. The class doc lists
     * which icon setters belong to each item.
     */
    public abstract boolean getShowRotateLeftToolItem();

    public abstract void setShowRotateLeftToolItem(boolean show);

    public abstract boolean getShowRotateRightToolItem();

    public abstract void setShowRotateRightToolItem(boolean show);

    public abstract boolean getShowBrightnessToolItem();

    public abstract void setShowBrightnessToolItem(boolean show);

    public abstract boolean getShowContrastToolItem();

    public abstract void setShowContrastToolItem(boolean show);

    public abstract boolean getShowFlipToolItem();

    public abstract void setShowFlipToolItem(boolean show);

    public abstract boolean getShowCropToolItem();

    public abstract void setShowCropToolItem(boolean show);

    public abstract boolean getShowMirrorToolItem();

    public abstract void setShowMirrorToolItem(boolean show);

    /**
     * The icon setters replace the drawable shown on the matching tool item.
     */
    public abstract Drawable getRotateLeftIcon();

    public abstract void setRotateLeftIcon(Drawable icon);

    public abstract Drawable getRotateRightIcon();

    public abstract void setRotateRightIcon(Drawable icon);

    public abstract Drawable getBrightnessContrastIcon();

    public abstract void setBrightnessContrastIcon(Drawable icon);

    public abstract Drawable getRotateIcon();

    public abstract void setRotateIcon(Drawable icon);

    public abstract Drawable getFlipIcon();

    public abstract void setFlipIcon(Drawable icon);

    public abstract Drawable getCropIcon();

    public abstract void setCropIcon(Drawable icon);

    public abstract Drawable getMirrorIcon();

    public abstract void setMirrorIcon(Drawable icon);

    /**
     * According to the class doc, these icons appear on the sub tool items shown after the Crop
     * item is tapped.
     */
    public abstract Drawable getCropOKIcon();

    public abstract void setCropOKIcon(Drawable icon);

    public abstract Drawable getCropCancelIcon();

    public abstract void setCropCancelIcon(Drawable icon);

    /**
     * Labels for the brightness and contrast sub tool items; both items share one icon, set by
     * setBrightnessContrastIcon.
     */
    public abstract String getBrightnessText();

    public abstract void setBrightnessText(String text);

    public abstract String getContrastText();

    public abstract void setContrastText(String text);

}
