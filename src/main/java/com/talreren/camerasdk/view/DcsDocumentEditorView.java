package com.talreren.camerasdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talreren.camerasdk.model.DcsBuffer;

/**
 * A preset View Widget (Based on Android widget "FrameLayout") to edit captured Document(Native view).
 *
 * You can using the following methods to config the View.
 * <ul>
 *     <li>set the default color mode by using {@link #setDefaultImageMode(int)}</li>
 *     <li>set the tool item's visible,icon and text by using
 *         <ul>
 *             <li>{@link #setShowBrightnessToolItem(boolean)}  #setBrightnessContrastIcon(Drawable)   #setBrightnessText(String)}</li>
 *             <li>{@link #setShowContrastToolItem(boolean)}    #setBrightnessContrastIcon(Drawable)  #setContrastText(String)}  </li>
 *             <li>{@link #setShowImageModeToolItem(boolean)}   #setBlackWhiteIcon(Drawable)         #setBlackWhiteText(String)}</li>
 *                                                              #setGreyModeIcon(Drawable)           #setGreyText(String)}</li>
 *                                                              #setColorModeIcon(Drawable)          #setColorText(String)}</li>
 *             <li>{@link #setShowRotateLeftToolItem(boolean)}  #setRotateLeftIcon(Drawable)}</li>
 *             <li>{@link #setShowRotateRightToolItem(boolean)} #setRotateRightIcon(Drawable)}</li>
 *         </ul>
 *     </li>
 * </ul>
 *
 * When the user click the OK button, {@link DcsDocumentEditorViewListener#onOkTapped} will be called,
 * the listener can get the {@link #getNextViewAfterOK()} and switch to the other View.
 *
 * When the user click the Cancel button, {@link DcsDocumentEditorViewListener#onCancelTapped} will be called,
 * the listener can get the {@link #getNextViewAfterCancel()} and switch to the other View.
 *
 * When the user click the Rotate Left button, the captured Document will rotate 90 degrees counterclockwise.
 *
 * When the user click the Rotate Right button, the captured Document will rotate 90 degrees clockwise.
 *
 * When the user click the Brightness/Contrast button, the sub tool item will change to brightness button and contrast button.
 *
 */

public abstract class DcsDocumentEditorView extends FrameLayout {
    /**
     * Plain int codes accepted by setDefaultImageMode and returned by getDefaultImageMode. Nothing
     * in this class rejects other values.
     */
    public static final int COLOR_MODE = 0;
    public static final int GREY_MODE = 1;
    public static final int BW_MODE = 2;

    /**
     * The AttributeSet constructor lets the view be inflated from a layout XML.
     */
    public DcsDocumentEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the buffer whose image is edited. It is protected, so only subclasses and this package
     * can call it.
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
     * <p>change the image to color mode</p>
     */
    public abstract void toColor();

    /**
     * <p>change the image to grey mode</p>
     */
    public abstract void toGrey();

    /**
     * <p>change the image to BlackWhite mode</p>
     */
    public abstract void toBlackWhite();

    /**
     * Discard the displaying image
     */
    public abstract void discard();

    /**
     * save the buffer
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
     * <p>set the DocumentBoundary Color</p>
     */
    public abstract void setDocumentBoundaryColor(String color);

    /**
     * Returns the value given to setDocumentBoundaryColor, as a String rather than a color int.
     */
    public abstract String getDocumentBoundaryColor();

    /**
     * <p>set the DocumentBoundary Thickness</p>
     */
    public abstract void setDocumentBoundaryThickness(int thickness);

    /**
     * Returns the value given to setDocumentBoundaryThickness.
     */
    public abstract int getDocumentBoundaryThickness();

    /**
     * set default image mode, can be {@link #BW_MODE}, {@link #GREY_MODE}, {@link #COLOR_MODE}
     */
    public abstract void setDefaultImageMode(int mode);

    /**
     * Returns one of COLOR_MODE, GREY_MODE or BW_MODE as set through setDefaultImageMode.
     */
    public abstract int getDefaultImageMode();

    /**
     * @param listener The callback function when the user tap OK/Cancel buttons.
     */
    public abstract void setListener(DcsDocumentEditorViewListener listener);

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
     * which icon and text setters belong to each item.
     */
    public abstract boolean getShowRotateLeftToolItem();

    public abstract void setShowRotateLeftToolItem(boolean show);

    public abstract boolean getShowRotateRightToolItem();

    public abstract void setShowRotateRightToolItem(boolean show);

    public abstract boolean getShowBrightnessToolItem();

    public abstract void setShowBrightnessToolItem(boolean show);

    public abstract boolean getShowContrastToolItem();

    public abstract void setShowContrastToolItem(boolean show);

    public abstract boolean getShowImageModeToolItem();

    public abstract void setShowImageModeToolItem(boolean show);

    /**
     * The icon setters replace the drawable shown on the matching tool item.
     */
    public abstract Drawable getRotateLeftIcon();

    public abstract void setRotateLeftIcon(Drawable icon);

    public abstract Drawable getRotateRightIcon();

    public abstract void setRotateRightIcon(Drawable icon);

    public abstract Drawable getBrightnessContrastIcon();

    public abstract void setBrightnessContrastIcon(Drawable icon);

    /**
     * Each image mode has its own icon, listed in the class doc under the image mode item.
     */
    public abstract Drawable getBlackWhiteIcon();

    public abstract void setBlackWhiteIcon(Drawable icon);

    public abstract Drawable getGreyModeIcon();

    public abstract void setGreyModeIcon(Drawable icon);

    public abstract Drawable getColorModeIcon();

    public abstract void setColorModeIcon(Drawable icon);

    public abstract Drawable getImageModeIcon();

    public abstract void setImageModeIcon(Drawable icon);

    /**
     * The text setters set the label under the matching tool item.
     */
    public abstract String getBrightnessText();

    public abstract void setBrightnessText(String text);

    public abstract String getContrastText();

    public abstract void setContrastText(String text);

    public abstract String getBlackWhiteText();

    public abstract void setBlackWhiteText(String text);

    public abstract String getGreyText();

    public abstract void setGreyText(String text);

    public abstract String getColorText();

    public abstract void setColorText(String text);

}
