/*
 * Shows one image from an edit buffer in a CropImageView and lets the user rotate, flip, mirror,
 * crop, blank out a region and change brightness and contrast, then writes the result back into
 * the buffer. The constructor inflates the layout, and initUI wires every button and slider.
 * Becoming visible loads the buffer's current image; hiding clears it and resets all edits.
 * Orientation stays as view state in the CropImageView and is turned into pixels when crop, cut or
 * save runs, while brightness and contrast live in an ImageStyler that is rebuilt whenever the
 * displayed bitmap is replaced. OK saves and Cancel discards; each then tells the listener and
 * posts a NextViewEvent unless the chosen next view is this editor.
 */
package com.talreren.camerasdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.document.LicenseManager;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsLicenseException;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsObjectNotExistException;
import com.talreren.camerasdk.exception.DcsTypeNotValidException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.imagestyle.ImageStyler;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.DcsSourceBean;
import com.talreren.camerasdk.model.internal.NextViewEvent;
import com.talreren.camerasdk.model.internal.ShowEditorImageEvent;
import com.talreren.camerasdk.view.imagecropper.CropImageView;
import com.talreren.camerasdk.view.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

class DcsInnerImageEditorView extends DcsImageEditorView {
  private LinearLayout llBottomeditor;
  private ImageView ivRotateLeft;
  private ImageView ivRotateRight;
  private ImageView ivFlip;
  private ImageView ivMirror;
  private ImageView ivLight;
  private ImageView ivCrop;
  private TextView tvBrightness;
  private TextView tvContrast;
  private TextView tvOK;
  private TextView tvCancel;
  private ImageView ivRotate;
  private LinearLayout llRotate;
  private LinearLayout llAdjust;
  private RelativeLayout llBottomcrop;
  private SeekBar sbBrightness;
  private SeekBar sbContrast;
  private TextView tvBrightNessValue;
  private TextView tvContrastValue;
  private ImageView ivCancelCrop;
  private ImageView ivConfirmCrop;

  private CropImageView cropImageView;

  /**
   * Bitmap last handed to the CropImageView by setCropImageView, or null when nothing is loaded.
   */
  private Bitmap currentImage;
  /**
   * Set through setBuffer. Loading reads it with no null check, so setBuffer has to be called
   * before the view becomes visible.
   */
  private DcsEditBuffer buffer;
  /**
   * Name of the source bean that was loaded. save uses it to find the buffer slot to overwrite,
   * and onShowEditorImgEvent compares its index with the buffer's current index.
   */
  private String orignalDcsImageName;
  /**
   * Image decoded from the source file. Reset redisplays it, and entering crop mode sizes the crop
   * rectangle from it.
   */
  private DcsImage orignalDcsImage;
  /**
   * Styler bound to the CropImageView's current drawable. It is rebuilt each time the bitmap is
   * replaced, and save takes its bitmap as the edited pixels.
   */
  private ImageStyler imageStyler;

  private RelativeLayout rlTitleeditor;
  private TableRow trBrightness;
  private TableRow trContrast;

  private Context context;

  /**
   * Views to switch to after Cancel and after OK. DVE_EDITORVIEW means no NextViewEvent is posted
   * and the editor stays shown.
   */
  private int nextViewAfterCancel = DcsView.DVE_IMAGEGALLERYVIEW;
  private int nextViewAfterOK = DcsView.DVE_IMAGEGALLERYVIEW;

  private Drawable iconRotate;
  private Drawable iconRotateLeft;
  private Drawable iconRotateRight;
  private Drawable iconFlip;
  private Drawable iconMirror;
  private Drawable iconCrop;
  private Drawable iconBrightContrast;
  private Drawable iconCropCancel;
  private Drawable iconCropOK;

  /**
   * Tool visibility flags, applied through their setters at the end of initUI. The rotate and
   * light group buttons are derived from them.
   */
  private boolean isShowRotateLeftToolItem = true;
  private boolean isShowRotateRightToolItem = true;
  private boolean isShowFlipToolItem = true;
  private boolean isShowMirrorToolItem = true;
  private boolean isShowContrastToolItem = true;
  private boolean isShowBrightnessToolItem = true;
  private boolean isShowCropToolItem = true;

  /**
   * Label texts, written to the text views in initUI and replaced by the text setters.
   */
  private String BrightnessText = "Brightness";
  private String ContrastText = "Contrast";
  private String CancelText = "Cancel";
  private String OkText = "OK";

  private DcsImageEditorViewListener dcsImageEditorViewListener;

  /**
   * Brightness in the styler's scale, derived by adjustBrightness: -100..100 maps to -255..255, so
   * 0 is neutral.
   */
  private int realBrightness = 0;

  /**
   * Contrast factor derived by adjustContrast: -100..100 maps to 0.0..2.0, so 1.0 is neutral.
   */
  private float realContrast = 1.0f;

  /**
   * Set only once initUI has finished, so that onVisibilityChanged does nothing while the child
   * views are still unset.
   */
  private boolean mAfterInitUI = false;

  public DcsInnerImageEditorView(Context context) {
    this(context, null);
  }

  public DcsInnerImageEditorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // The layout must be inflated before initUI, because initUI looks up its child views by id.
    LayoutInflater.from(context).inflate(R.layout.layout_dcsimageeditorview, this);
    initUI();
  }

  /**
   * Looks up the child views, connects each control to its action, fills in default icons, then
   * applies the tool flags. It relies on the layout having been inflated into this view.
   */
  private void initUI() {
    cropImageView = findViewById(R.id.iv_editimg);
    ivRotateLeft = findViewById(R.id.iv_rotateleft);
    ivRotateRight = findViewById(R.id.iv_rotateright);
    ivFlip = findViewById(R.id.iv_flipver);
    ivMirror = findViewById(R.id.iv_fliphor);
    ivLight = findViewById(R.id.iv_light);
    ivCrop = findViewById(R.id.iv_crop);
    ivRotate = findViewById(R.id.iv_rotate);
    tvBrightness = findViewById(R.id.tv_brightness);
    tvContrast = findViewById(R.id.tv_contrast);
    tvOK = findViewById(R.id.tv_ok);
    tvCancel = findViewById(R.id.tv_cancel);
    ivCancelCrop = findViewById(R.id.iv_cancelcrop);
    ivConfirmCrop = findViewById(R.id.iv_confirmcrop);

    llRotate = findViewById(R.id.ll_rotate);
    llAdjust = findViewById(R.id.ll_adjust);
    llBottomeditor = findViewById(R.id.ll_bottomeditor);
    llBottomcrop = findViewById(R.id.ll_bottomcrop);
    sbBrightness = findViewById(R.id.sb_brightness);
    sbContrast = findViewById(R.id.sb_contrast);
    tvBrightNessValue = findViewById(R.id.tv_brightness_value);
    tvContrastValue = findViewById(R.id.tv_contrast_value);

    rlTitleeditor = findViewById(R.id.rl_titleeditor);
    trBrightness = findViewById(R.id.tr_brightness);
    trContrast = findViewById(R.id.tr_contrast);

    // The crop overlay stays hidden until the crop tool is opened.
    cropImageView.setShowCropOverlay(false);

    tvBrightness.setText(getBrightnessText());
    tvContrast.setText(getContrastText());

    ivCrop.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setShowCropViewState(true);
      }
    });

    ivCancelCrop.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setShowCropViewState(false);
      }
    });

    ivConfirmCrop.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Replaces the shown bitmap with the part under the overlay. The styler is then rebuilt
        // for the new drawable and given the current contrast and brightness, so earlier
        // adjustments carry over to the cropped image.
        cropImageView.setImageBitmap(cropImageView.getCroppedImage());
        setShowCropViewState(false);
        imageStyler = new ImageStyler.Builder(cropImageView.getImageDrawable(), ImageStyler.MODE_COLOR).prepare().build();
        imageStyler.setContrast(realContrast).setBrightness(realBrightness).apply();
      }
    });

    sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // adjustBrightness itself calls setProgress. Those programmatic changes arrive here with
        // fromUser false and are ignored, which prevents a feedback loop.
        if (fromUser) {
          Logger.debug("brightness progress : " + progress);
          // The slider's progress is offset by 100 to get the signed value adjustBrightness takes;
          // progress 150 gives 50, and progress 0 gives -100.
          adjustBrightness(progress - 100);
          tvBrightNessValue.setText((progress - 100) + "");
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    sbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Same offset as the brightness slider; adjustContrast also updates the value label.
        if (fromUser) {
          adjustContrast(progress - 100);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    ivRotateLeft.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        rotateLeft();
      }
    });

    ivRotateRight.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        rotateRight();
      }
    });

    ivFlip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        flip();
      }
    });

    ivMirror.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mirror();
      }
    });

    // Toggles the rotate panel and closes the adjust panel first, so at most one of the two panels
    // is open.
    ivRotate.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (llRotate.getVisibility() == VISIBLE) {
          llRotate.setVisibility(GONE);
        } else {
          if (llAdjust.getVisibility() == VISIBLE) {
            llAdjust.setVisibility(GONE);
          }
          llRotate.setVisibility(VISIBLE);
        }
      }
    });


    // Mirror of the rotate toggle: opening the adjust panel closes the rotate panel.
    ivLight.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (llAdjust.getVisibility() == VISIBLE) {
          llAdjust.setVisibility(GONE);
        } else {
          if (llRotate.getVisibility() == VISIBLE) {
            llRotate.setVisibility(GONE);
          }
          llAdjust.setVisibility(VISIBLE);
        }
      }
    });

    tvOK.setText(getOkText());
    tvOK.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button is disabled while save runs, and enabled again before the listener is told.
        // Every failure is passed to the listener; one from outside the SDK as a DcsException
        // carrying its description.
        tvOK.setEnabled(false);
        DcsException exception = null;
        try {
          save();
        } catch (DcsObjectNotExistException e) {
          exception = e;
        } catch (DcsLicenseException e) {
          exception = e;
        } catch (DcsException e) {
          exception = e;
        } catch (Exception e) {
          exception = new DcsException(e.toString());
        }
        tvOK.setEnabled(true);
        if (dcsImageEditorViewListener != null) {
          dcsImageEditorViewListener.onOkTapped(DcsInnerImageEditorView.this, exception);
        }
        // The switch is posted whether or not save threw, after the listener has seen the outcome.
        if (nextViewAfterOK != DcsView.DVE_EDITORVIEW) {
          EventBus.getDefault().post(new NextViewEvent(nextViewAfterOK));
        }
      }
    });

    tvCancel.setText(getCancelText());
    tvCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // discard resets every edit back to the loaded image. The listener is told afterwards,
        // then the view switch is posted unless it targets this editor.
        tvCancel.setEnabled(false);
        discard();
        tvCancel.setEnabled(true);
        if (dcsImageEditorViewListener != null) {
          dcsImageEditorViewListener.onCancelTapped(DcsInnerImageEditorView.this);
        }
        if (nextViewAfterCancel != DcsView.DVE_EDITORVIEW) {
          EventBus.getDefault().post(new NextViewEvent(nextViewAfterCancel));
        }
      }
    });

    // Each icon field is filled with a bundled drawable unless one is already set; these fields
    // are what the icon getters return.
    if (iconRotate == null)
      iconRotate = ContextCompat.getDrawable(context, R.drawable.icon_rotate);
    if (iconRotateLeft == null)
      iconRotateLeft = ContextCompat.getDrawable(context, R.drawable.icon_rotate_left);
    if (iconRotateRight == null)
      iconRotateRight = ContextCompat.getDrawable(context, R.drawable.icon_rotate_right);
    if (iconFlip == null)
      iconFlip = ContextCompat.getDrawable(context, R.drawable.icon_flip_ver);
    if (iconMirror == null)
      iconMirror = ContextCompat.getDrawable(context, R.drawable.icon_flip_hor);
    if (iconCrop == null)
      iconCrop = ContextCompat.getDrawable(context, R.drawable.icon_crop);
    if (iconBrightContrast == null)
      iconBrightContrast = ContextCompat.getDrawable(context, R.drawable.icon_light_img);
    if (iconCropCancel == null)
      iconCropCancel = ContextCompat.getDrawable(context, R.drawable.icon_cancel_crop);
    if (iconCropOK == null)
      iconCropOK = ContextCompat.getDrawable(context, R.drawable.icon_ok_crop);

    // Runs each flag through its setter so the individual buttons and the rotate and light group
    // buttons agree with the flags. This must follow the view lookups above.
    setShowRotateLeftToolItem(isShowRotateLeftToolItem);
    setShowRotateRightToolItem(isShowRotateRightToolItem);
    setShowFlipToolItem(isShowFlipToolItem);
    setShowMirrorToolItem(isShowMirrorToolItem);
    setShowContrastToolItem(isShowContrastToolItem);
    setShowBrightnessToolItem(isShowBrightnessToolItem);
    setShowCropToolItem(isShowCropToolItem);
    mAfterInitUI = true;
    Logger.debug("DcsImageEditorView inits complete.");
  }

  /**
   * Reads the source bean at the buffer's current index. An image source is decoded from its path
   * and shown; a decode rejected by DcsImage shows nothing; any other source type clears all image
   * state.
   */
  private void reloadCurrentImageData() {
    DcsSourceBean sourceBean = buffer.getSourceBean(buffer.getCurrentIndex());
    // A missing bean leaves whatever is loaded untouched.
    if (sourceBean == null)
      return;
    // Calling equals on the constant keeps a null source type from throwing; such a bean goes to
    // the clearing branch.
    if (sourceBean != null && SOURCE_TYPE_IMG.equals(sourceBean.getSourceType())) {
      try {
        orignalDcsImage = new DcsImage(BitmapFactory.decodeFile(sourceBean.getPath()), context);
        orignalDcsImageName = sourceBean.getName();
        setCropImageView(orignalDcsImage.getImage());
      } catch (DcsValueNotValidException e) {
        e.printStackTrace();
        orignalDcsImageName = null;
        setCropImageView(null);
      }
    } else {
      orignalDcsImage = null;
      orignalDcsImageName = null;
      currentImage = null;
      setCropImageView(null);
    }
  }

  /**
   * Puts the sliders at their middle (progress 100, shown as 0), restores neutral brightness and
   * contrast, closes both panels and undoes rotation. It then redisplays the original image and
   * leaves crop mode.
   */
  private void resetImageVeiw() {
    realBrightness = 0;
    realContrast = 1;
    tvBrightNessValue.setText("0");
    tvContrastValue.setText("0");
    sbContrast.setProgress(100);
    sbBrightness.setProgress(100);
    llRotate.setVisibility(GONE);
    llAdjust.setVisibility(GONE);

    cropImageView.resetRotation();

    // mirrorImage and flipImage are called only while their state is set, which returns the view
    // to unmirrored and unflipped.
    if (cropImageView.isMirrored()) {
      cropImageView.mirrorImage();
    }
    if (cropImageView.isFlipped()) {
      cropImageView.flipImage();
    }
    if (orignalDcsImage != null) {
      setCropImageView(orignalDcsImage.getImage());
    } else {
      setCropImageView(null);
    }
    setShowCropViewState(false);
  }

  /**
   * currentImage takes the bitmap built from image by Bitmap.createBitmap, or null. The styler is
   * rebuilt for the new drawable but is not given realBrightness or realContrast here.
   */
  private void setCropImageView(Bitmap image) {
    if (image == null) {
      currentImage = null;
    } else {
      currentImage = Bitmap.createBitmap(image);
    }

    cropImageView.setImageBitmap(currentImage);
    imageStyler = new ImageStyler.Builder(cropImageView.getImageDrawable(), ImageStyler.MODE_COLOR).prepare().build();
  }

  /**
   * Entering crop mode shows the overlay and sets the crop rectangle to the whole original image.
   * It swaps the bars and closes both panels. Leaving crop mode restores the editor bar and title
   * and hides the overlay.
   */
  private void setShowCropViewState(boolean showCropViewState) {
    if (showCropViewState) {
      cropImageView.setShowCropOverlay(true);

      if (orignalDcsImage != null) {
        // At 90 or 270 degrees the displayed width is the image height; a 4000x3000 image turned
        // 90 degrees gets Rect(0, 0, 3000, 4000).
        if (cropImageView.getRotatedDegrees() % 180 == 0) {
          cropImageView.setCropRect(new Rect(0, 0, orignalDcsImage.getWidth(), orignalDcsImage.getHeight()));
        } else {  //Rotate 90, 270, etc.
          cropImageView.setCropRect(new Rect(0, 0, orignalDcsImage.getHeight(), orignalDcsImage.getWidth()));
        }
      }
      llBottomeditor.setVisibility(GONE);
      // The title is made INVISIBLE rather than GONE, so it keeps its space in the layout.
      rlTitleeditor.setVisibility(INVISIBLE);
      llBottomcrop.setVisibility(VISIBLE);
      if (llRotate.getVisibility() == VISIBLE) {
        llRotate.setVisibility(GONE);
      }
      if (llAdjust.getVisibility() == VISIBLE) {
        llAdjust.setVisibility(GONE);
      }
    } else {
      llBottomeditor.setVisibility(VISIBLE);
      rlTitleeditor.setVisibility(VISIBLE);
      cropImageView.setShowCropOverlay(false);
      llBottomcrop.setVisibility(GONE);
      llBottomeditor.setVisibility(VISIBLE);
    }
  }

  /**
   * The rotate group button shows while any of the four orientation tools is enabled. Otherwise it
   * is hidden and its panel closed, so an empty panel cannot stay open.
   */
  private void updateRotateBtnState() {
    if (isShowRotateLeftToolItem || isShowRotateRightToolItem || isShowFlipToolItem || isShowMirrorToolItem) {
      ivRotate.setVisibility(VISIBLE);
    } else {
      ivRotate.setVisibility(GONE);
      if (llRotate.getVisibility() == VISIBLE) {
        llRotate.setVisibility(GONE);
      }
    }
  }


  /**
   * Runs on the main thread. It acts only while visible and an image is loaded, and it reloads
   * when the loaded name no longer sits at the buffer's current index, for instance after the
   * current index moved to another image.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onShowEditorImgEvent(ShowEditorImageEvent showEditorImageEvent) {
    if (getVisibility() == VISIBLE) {
      if (orignalDcsImageName != null && buffer.getIndexByName(orignalDcsImageName) != buffer.getCurrentIndex()) {
        orignalDcsImage = null;
        orignalDcsImageName = null;
        currentImage = null;
        resetImageVeiw();
        reloadCurrentImageData();
      }
    }
  }

  // Registers for ShowEditorImageEvent, which is delivered on the main thread, while attached, so
  // the bus lets the view go once detached.
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Visibility changes of this view or an ancestor either load the current image or drop it.
   * Hiding therefore loses unsaved edits.
   */
  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (!mAfterInitUI)
      return;
    if (visibility == VISIBLE) {
      reloadCurrentImageData();
    } else {//GONE or INVISIBLE
      orignalDcsImage = null;
      orignalDcsImageName = null;
      currentImage = null;
      resetImageVeiw();
    }
  }

  /**
   * Rejects values outside -100..100, then scales the value to the styler range and applies it. It
   * also moves the slider and label to match, so calls from code and from the slider leave the
   * same state.
   */
  @Override
  public void adjustBrightness(int brightness) {
    if (brightness > 100) {
      throw new DcsValueOutOfRangeException("brightness can't be bigger than 100", true);
    }
    if (brightness < -100) {
      throw new DcsValueOutOfRangeException("brightness can't be smaller than -100", true);
    }

    // The range of 200 steps is spread over 510: 50 gives (50 / 200) * 510 = 127.5, truncated to
    // 127; 100 gives 255; -100 gives -255.
    realBrightness = (int) ((brightness / 200f) * 510);

    imageStyler.setBrightness(realBrightness).apply();
    if (sbBrightness != null) {
      int progress = sbBrightness.getProgress();
      // setProgress is skipped when the slider is already there, as happens when the call came
      // from the slider itself.
      if (progress != brightness + 100) {
        sbBrightness.setProgress(brightness + 100);
      }
    }
    tvBrightNessValue.setText("" + brightness);
  }

  @Override
  public void adjustContrast(int contrast) {
    if (contrast > 100) {
      throw new DcsValueOutOfRangeException("contrast can't be bigger than 100", true);
    }
    if (contrast < -100) {
      throw new DcsValueOutOfRangeException("contrast can't be smaller than -100", true);
    }
    // Example values: -100 gives 0.0, 0 gives 1.0, 50 gives 1.5 and 100 gives 2.0.
    realContrast = (contrast + 100) * 1f / 100;
    imageStyler.setContrast(realContrast).apply();
    if (sbContrast.getProgress() != contrast + 100) {
      sbContrast.setProgress(contrast + 100);
    }
    tvContrastValue.setText("" + contrast);
  }

  /**
   * Source type that reloadCurrentImageData treats as an image file.
   */
  private static final String SOURCE_TYPE_IMG = "img";

  @Override
  protected void setBuffer(DcsBuffer buffer) {
    // The cast requires a DcsEditBuffer; any other DcsBuffer throws ClassCastException here.
    this.buffer = (DcsEditBuffer) buffer;
  }

  /**
   * Each icon setter stores the drawable for its getter and shows it on the matching button at
   * once.
   */
  @Override
  public void setRotateIcon(Drawable icon) {
    iconRotate = icon;
    ivRotate.setImageDrawable(iconRotate);
  }

  @Override
  public void setRotateLeftIcon(Drawable icon) {
    iconRotateLeft = icon;
    ivRotateLeft.setImageDrawable(iconRotateLeft);
  }

  @Override
  public void setRotateRightIcon(Drawable icon) {
    iconRotateRight = icon;
    ivRotateRight.setImageDrawable(iconRotateRight);
  }

  @Override
  public void setFlipIcon(Drawable icon) {
    iconFlip = icon;
    ivFlip.setImageDrawable(iconFlip);
  }

  @Override
  public void setMirrorIcon(Drawable icon) {
    iconMirror = icon;
    ivMirror.setImageDrawable(iconMirror);
  }

  @Override
  public void setCropIcon(Drawable icon) {
    iconCrop = icon;
    ivCrop.setImageDrawable(iconCrop);
  }

  @Override
  public void setBrightnessContrastIcon(Drawable icon) {
    iconBrightContrast = icon;
    ivLight.setImageDrawable(iconBrightContrast);
  }

  @Override
  public void setCropCancelIcon(Drawable icon) {
    iconCropCancel = icon;
    ivCancelCrop.setImageDrawable(iconCropCancel);
  }

  @Override
  public void setCropOKIcon(Drawable icon) {
    iconCropOK = icon;
    ivConfirmCrop.setImageDrawable(iconCropOK);
  }

  @Override
  public Drawable getRotateIcon() {
    return iconRotate;
  }

  @Override
  public Drawable getRotateLeftIcon() {
    return iconRotateLeft;
  }

  @Override
  public Drawable getRotateRightIcon() {
    return iconRotateRight;
  }

  @Override
  public Drawable getFlipIcon() {
    return iconFlip;
  }

  @Override
  public Drawable getMirrorIcon() {
    return iconMirror;
  }

  @Override
  public Drawable getCropIcon() {
    return iconCrop;
  }

  @Override
  public Drawable getBrightnessContrastIcon() {
    return iconBrightContrast;
  }

  @Override
  public Drawable getCropCancelIcon() {
    return iconCropCancel;
  }

  @Override
  public Drawable getCropOKIcon() {
    return iconCropOK;
  }

  @Override
  public boolean getShowRotateLeftToolItem() {
    return isShowRotateLeftToolItem;
  }

  @Override
  public boolean getShowRotateRightToolItem() {
    return isShowRotateRightToolItem;
  }

  @Override
  public boolean getShowFlipToolItem() {
    return isShowFlipToolItem;
  }

  @Override
  public boolean getShowMirrorToolItem() {
    return isShowMirrorToolItem;
  }

  @Override
  public boolean getShowContrastToolItem() {
    return isShowContrastToolItem;
  }

  @Override
  public boolean getShowBrightnessToolItem() {
    return isShowBrightnessToolItem;
  }

  @Override
  public boolean getShowCropToolItem() {
    return isShowCropToolItem;
  }

  /**
   * Stores the flag, shows or hides the button, then recomputes the rotate group button. The flip,
   * mirror and rotate-right setters follow the same pattern.
   */
  @Override
  public void setShowRotateLeftToolItem(boolean isShow) {
    isShowRotateLeftToolItem = isShow;
    if (isShow) {
      ivRotateLeft.setVisibility(VISIBLE);
    } else {
      ivRotateLeft.setVisibility(GONE);
    }
    updateRotateBtnState();
  }

  @Override
  public void setShowRotateRightToolItem(boolean isShow) {
    isShowRotateRightToolItem = isShow;
    if (isShow) {
      ivRotateRight.setVisibility(VISIBLE);
    } else {
      ivRotateRight.setVisibility(GONE);
    }
    updateRotateBtnState();
  }

  @Override
  public void setShowFlipToolItem(boolean isShow) {
    isShowFlipToolItem = isShow;
    if (isShow) {
      ivFlip.setVisibility(VISIBLE);
    } else {
      ivFlip.setVisibility(GONE);
    }
    updateRotateBtnState();
  }

  @Override
  public void setShowMirrorToolItem(boolean isShow) {
    isShowMirrorToolItem = isShow;
    if (isShow) {
      ivMirror.setVisibility(VISIBLE);
    } else {
      ivMirror.setVisibility(GONE);
    }
    updateRotateBtnState();
  }

  /**
   * The light button is hidden only when both contrast and brightness are disabled; the brightness
   * setter applies the same rule.
   */
  @Override
  public void setShowContrastToolItem(boolean isShow) {
    isShowContrastToolItem = isShow;
    if (isShow) {
      trContrast.setVisibility(VISIBLE);
    } else {
      trContrast.setVisibility(GONE);
    }
    if (!isShowContrastToolItem && !isShowBrightnessToolItem) {
      ivLight.setVisibility(GONE);
    } else {
      ivLight.setVisibility(VISIBLE);
    }
  }

  @Override
  public void setShowBrightnessToolItem(boolean isShow) {
    isShowBrightnessToolItem = isShow;
    if (isShow) {
      trBrightness.setVisibility(VISIBLE);
    } else {
      trBrightness.setVisibility(GONE);
    }
    if (!isShowContrastToolItem && !isShowBrightnessToolItem) {
      ivLight.setVisibility(GONE);
    } else {
      ivLight.setVisibility(VISIBLE);
    }
  }

  /**
   * Crop has no group button, so only its own button changes.
   */
  @Override
  public void setShowCropToolItem(boolean isShow) {
    isShowCropToolItem = isShow;
    if (isShow) {
      ivCrop.setVisibility(VISIBLE);
    } else {
      ivCrop.setVisibility(GONE);
    }
  }

  @Override
  public String getBrightnessText() {
    return BrightnessText;
  }

  @Override
  public String getContrastText() {
    return ContrastText;
  }

  @Override
  public String getCancelText() {
    return CancelText;
  }

  @Override
  public String getOkText() {
    return OkText;
  }

  /**
   * Text setters store the value for the getters and update the label immediately.
   */
  @Override
  public void setBrightnessText(String text) {
    BrightnessText = text;
    tvBrightness.setText(text);
  }

  @Override
  public void setContrastText(String text) {
    ContrastText = text;
    tvContrast.setText(text);
  }

  @Override
  public void setCancelText(String text) {
    CancelText = text;
    tvCancel.setText(text);
  }

  @Override
  public void setOkText(String text) {
    OkText = text;
    tvOK.setText(text);
  }

  /**
   * Only the view's rotation changes; crop, cut and save read getRotatedDegrees to apply it to
   * pixels.
   */
  @Override
  public void rotateLeft() {
    cropImageView.rotateImage(-90);
  }

  @Override
  public void rotateRight() {
    cropImageView.rotateImage(90);
  }

  @Override
  public void flip() {
    cropImageView.flipImage();
  }

  @Override
  public void mirror() {
    cropImageView.mirrorImage();
  }

  /**
   * Coordinates are clamped to the bitmap as shown, turned: negatives become 0, and x2 or y2 past
   * the edge become width-1 or height-1. After clamping, an empty or inverted rectangle throws
   * DcsValueNotValidException. Returns without change when the drawable holds no bitmap.
   */
  @Override
  public void crop(int x1, int y1, int x2, int y2) {
    // The drawable is assumed to be a BitmapDrawable; the cast throws for any other drawable type.
    if (((BitmapDrawable) cropImageView.getImageDrawable()).getBitmap() == null) {
      return;
    }
    Bitmap bitmap = ((BitmapDrawable) cropImageView.getImageDrawable()).getBitmap();

    if (x1 < 0) {
      x1 = 0;
    }
    if (y1 < 0) {
      y1 = 0;
    }
    // The bounds follow the displayed orientation. A 4000x3000 bitmap turned 90 degrees has width
    // 3000 and height 4000, so an x2 of 3500 is clamped to 2999.
    boolean turned = cropImageView.getRotatedDegrees() % 180 != 0;
    int width = turned ? bitmap.getHeight() : bitmap.getWidth();
    int height = turned ? bitmap.getWidth() : bitmap.getHeight();
    if (x2 >= width) {
      x2 = width - 1;
    }
    if (y2 >= height) {
      y2 = height - 1;
    }

    if (x1 >= x2 || y1 >= y2) {
      // The message names the coordinate pair that failed, checking x before y.
      throw new DcsValueNotValidException(x1 < x2 ? (y1 >= y2 ? "y1 or y2" : "") : "x1 or x2");
    }

    // Rotation followed by a scale for mirror (-1, 1), flip (1, -1) or both (-1, -1) turns the
    // view's orientation into pixels, so the clamped coordinates select from the image as it is
    // shown.
    int degrees = cropImageView.getRotatedDegrees();
    Matrix matrix = new Matrix();
    matrix.setRotate(degrees);
    if (cropImageView.isMirrored() || cropImageView.isFlipped()) {
      if (cropImageView.isMirrored() && !cropImageView.isFlipped()) {
        matrix.postScale(-1f, 1f);
      } else if (cropImageView.isFlipped() && !cropImageView.isMirrored()) {
        matrix.postScale(1f, -1f);
      } else if (cropImageView.isMirrored() && cropImageView.isFlipped()) {
        matrix.postScale(-1f, -1f);
      }
    }

    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    bitmap = Bitmap.createBitmap(bitmap, x1, y1, x2 - x1, y2 - y1);
    cropImageView.setImageBitmap(bitmap);
    // The pixels now carry mirror and flip, so the view states are toggled off to keep them from
    // being applied a second time.
    if (cropImageView.isMirrored()) {
      cropImageView.mirrorImage();
    }
    if (cropImageView.isFlipped()) {
      cropImageView.flipImage();
    }
    if (cropImageView.getRotatedDegrees() != 0) {
      cropImageView.setRotatedDegrees(cropImageView.getRotatedDegrees());
    }
    // A new styler is needed for the new drawable, and the current brightness and contrast are
    // applied again to it.
    imageStyler = new ImageStyler.Builder(cropImageView.getImageDrawable(), ImageStyler.MODE_COLOR).prepare().build();
    imageStyler.setBrightness(realBrightness).setContrast(realContrast).apply();
  }

  /**
   * Paints the given rectangle white instead of cutting it out, so the image keeps its size.
   * Clamping, validation and orientation handling follow crop.
   */
  @Override
  public void cut(int x1, int y1, int x2, int y2) {
    if (((BitmapDrawable) cropImageView.getImageDrawable()).getBitmap() == null) {
      return;
    }
    // The copy is mutable and ARGB_8888, so the Canvas below can draw into it when no transform is
    // needed.
    Bitmap bitmap = ((BitmapDrawable) cropImageView.getImageDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

    if (x1 < 0) {
      x1 = 0;
    }
    if (y1 < 0) {
      y1 = 0;
    }
    boolean turned = cropImageView.getRotatedDegrees() % 180 != 0;
    int width = turned ? bitmap.getHeight() : bitmap.getWidth();
    int height = turned ? bitmap.getWidth() : bitmap.getHeight();
    if (x2 >= width) {
      x2 = width - 1;
    }
    if (y2 >= height) {
      y2 = height - 1;
    }

    if (x1 >= x2 || y1 >= y2) {
      throw new DcsValueNotValidException(x1 < x2 ? (y1 >= y2 ? "y1 or y2" : "") : "x1 or x2");
    }

    int degrees = cropImageView.getRotatedDegrees();
    // The transform is built only when there is a rotation, mirror or flip to turn into pixels.
    if (degrees != 0 || cropImageView.isMirrored() || cropImageView.isFlipped()) {
      Matrix matrix = new Matrix();
      if (degrees != 0) {
        matrix.setRotate(degrees);
      }

      if (cropImageView.isMirrored()) {
        if (!cropImageView.isFlipped())
          matrix.postScale(-1f, 1f);
        else
          matrix.postScale(-1f, -1f);
      } else if (cropImageView.isFlipped()) {
        if (!cropImageView.isMirrored()) {
          matrix.postScale(1f, -1f);
        } else {
          matrix.postScale(-1f, -1f);
        }
      }

      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // The rectangle is in displayed coordinates, matching the orientation the bitmap now has.
    Rect rect = new Rect(x1, y1, x2, y2);
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawRect(rect, paint);

    // As in crop, the view is cleared of the mirror and flip it already baked in, and the styler
    // is rebuilt with the current settings.
    cropImageView.setImageBitmap(bitmap);
    if (cropImageView.isMirrored()) {
      cropImageView.mirrorImage();
    }
    if (cropImageView.isFlipped()) {
      cropImageView.flipImage();
    }
    if (cropImageView.getRotatedDegrees() != 0) {
      cropImageView.setRotatedDegrees(cropImageView.getRotatedDegrees());
    }

    imageStyler = new ImageStyler.Builder(cropImageView.getImageDrawable(), ImageStyler.MODE_COLOR).prepare().build();
    imageStyler.setBrightness(realBrightness).setContrast(realContrast).apply();
  }

  /**
   * Drops every unsaved edit by restoring the loaded image and neutral settings.
   */
  @Override
  public void discard() {
    resetImageVeiw();
  }

  /**
   * Checks the license first, then turns the view's rotation, mirror and flip into the styler's
   * bitmap, which already holds brightness and contrast. The result replaces the loaded image's
   * slot in the buffer.
   */
  @Override
  public void save() {
    try {
      if (!LicenseManager.isLicenseValid()) {
        DcsLicenseVerificationFailedException exception = new DcsLicenseVerificationFailedException();
        Logger.error(exception.getMessage());
        throw exception;
      }
    } catch (DcsLicenseException e) {
      Logger.error(e.getMessage());
      throw e;
    }

    try {
      Matrix matrix = new Matrix();
      // The mirror and flip scales are applied one after the other, so when both are set they
      // combine into (-1, -1), the same result crop and cut produce.
      matrix.setRotate(cropImageView.getRotatedDegrees());
      if (cropImageView.isMirrored()) {
        matrix.postScale(-1f, 1f);
      }
      if (cropImageView.isFlipped()) {
        matrix.postScale(1f, -1f);
      }
      Bitmap img = Bitmap.createBitmap(imageStyler.getBitmap(), 0, 0, imageStyler.getBitmap().getWidth(),
          imageStyler.getBitmap().getHeight(), matrix, true);
      // The slot is looked up by name, so it still works if the buffer's order changed; -1 means
      // the name is no longer in the buffer.
      int index = buffer.getIndexByName(orignalDcsImageName);
      if (index == -1) {
        throw new DcsObjectNotExistException();
      }
      buffer.replaceWithImage(new DcsImage(img, context), index);
      // The saved image becomes the new original, so the reset that follows shows it at neutral
      // settings with no pending edits.
      orignalDcsImage = buffer.get(index);
      resetImageVeiw();
    } catch (DcsValueNotValidException e) {
      e.printStackTrace();
      throw e;
    } catch (DcsTypeNotValidException e) {
      e.printStackTrace();
      throw e;
    } catch (DcsValueOutOfRangeException e) {
      e.printStackTrace();
      throw e;
    }
  }

  @Override
  public void setListener(DcsImageEditorViewListener dcsImageEditorViewListener) {
    this.dcsImageEditorViewListener = dcsImageEditorViewListener;
  }

  @Override
  public void setNextViewAfterOK(int nextView) {
    // Only the video, gallery and editor views are accepted. Any other value throws and leaves the
    // current setting unchanged; choosing the editor view means OK posts no view switch.
    switch (nextView) {
      case DcsView.DVE_VIDEOVIEW:
        this.nextViewAfterOK = DcsView.DVE_VIDEOVIEW;
        break;
      case DcsView.DVE_IMAGEGALLERYVIEW:
        this.nextViewAfterOK = DcsView.DVE_IMAGEGALLERYVIEW;
        break;
      case DcsView.DVE_EDITORVIEW:
        this.nextViewAfterOK = DcsView.DVE_EDITORVIEW;
        break;
      default:
        throw new DcsValueOutOfRangeException("nextView");
    }
  }

  @Override
  public void setNextViewAfterCancel(int nextView) {
    // Same accepted values and rule as setNextViewAfterOK, applied to the Cancel button.
    switch (nextView) {
      case DcsView.DVE_VIDEOVIEW:
        this.nextViewAfterCancel = DcsView.DVE_VIDEOVIEW;
        break;
      case DcsView.DVE_IMAGEGALLERYVIEW:
        this.nextViewAfterCancel = DcsView.DVE_IMAGEGALLERYVIEW;
        break;
      case DcsView.DVE_EDITORVIEW:
        this.nextViewAfterCancel = DcsView.DVE_EDITORVIEW;
        break;
      default:
        throw new DcsValueOutOfRangeException("nextView");
    }
  }

  @Override
  public int getNextViewAfterCancel() {
    return nextViewAfterCancel;
  }

  @Override
  public int getNextViewAfterOK() {
    return nextViewAfterOK;
  }
}
