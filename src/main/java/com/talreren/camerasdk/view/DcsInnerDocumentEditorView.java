/*
 * Lets the user edit one document from an edit buffer: change its colour mode, rotate it, and
 * adjust brightness and contrast, then either write the result back or throw it away. When the
 * view becomes visible, or a ShowEditorImageEvent arrives for a different entry, it reads the
 * buffer's current entry, decodes that file, applies the stored boundary and hands the result to
 * the crop image view. Cancel restores the loaded document; OK checks the licence, replaces the
 * buffer entry with the processed image and reloads it. Both buttons notify the listener and then
 * post a NextViewEvent unless the target is the editor itself. setBuffer must be called before the
 * view is shown after construction, because reloading reads the buffer.
 */
package com.talreren.camerasdk.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.DcsSourceBean;
import com.talreren.camerasdk.model.internal.NextViewEvent;
import com.talreren.camerasdk.model.internal.ShowEditorImageEvent;
import com.talreren.camerasdk.view.logging.Logger;
import com.talreren.camerasdk.view.internal.CropImageViewOri;
import com.talreren.camerasdk.view.internal.MagnifierOverlayView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 内部使用的view
class DcsInnerDocumentEditorView extends DcsDocumentEditorView {

    /**
     * Path of the loaded non-image source; it is passed with the document to the crop view on
     * reload, reset and save.
     */
    private String docPath;
    /**
     * Name of the buffer entry being edited; save finds the buffer index by this name, and the
     * event handler compares that index with the current one; null while hidden or before anything
     * loads.
     */
    private String orignalDcsDocumentName;
    /**
     * Document the crop view goes back to on discard; after a save it is replaced by the entry
     * read back from the buffer.
     */
    private DcsDocument orignalDcsDocument;
    /**
     * Kept for decoding the source file and loading default drawables.
     */
    private Context context;

    private CropImageViewOri cropImageView; //主要图片显示view

    //定义各个button
    private ImageView ivFilter, ivLight, ivRotateleft, ivRotateright;
    private TextView tvColor, tvGrey, tvBW;
    private LinearLayout llFilter, llAdjust;
    private TextView tvBrightness, tvContrast;
    private TextView tvBrightNessValue, tvContrastValue;
    private SeekBar sbBrightness, sbContrast;
    private TableRow trContrast, trBrightness;

    private TextView tvCancel, tvOk;

    //放大镜
    private MagnifierOverlayView overlayMaginf;

    /**
     * Both targets start at the gallery; the setters accept only the video, gallery and editor
     * values, and the editor value means no NextViewEvent is posted.
     */
    private int nextViewAfterCancel = DcsView.DVE_IMAGEGALLERYVIEW;
    private int nextViewAfterOK = DcsView.DVE_IMAGEGALLERYVIEW;

    /**
     * Applied in the constructor; any replacement must be accepted by Color.parseColor.
     */
    private String boundaryColor = "#5EB7E4";
    private String brightnessText = "Brightness";
    private String contrastText = "Contrast";
    private String colorText = "Color";
    private String greyText = "Grey";
    private String whiteblackText = "B/W";
    private String cancelText = "Cancel";
    private String OKtext = "OK";

    /**
     * Applied in the constructor; the setter ignores values of zero or less.
     */
    private int thickness = 6;
    /**
     * Hold the last values dragged on the seek bars, each progress minus 100.
     */
    private int userBrightness = 0;
    private int userContrast = 1;

    /**
     * Any icon still null at the end of initUI is filled from a resource default; the setters
     * store a new icon and also put it on its button.
     */
    private Drawable rotateLeftIcon;
    private Drawable rotateRightIcon;
    private Drawable colorModeIcon;
    private Drawable greyModeIcon;
    private Drawable blackWhiteIcon;
    private Drawable imageModeIcon;
    private Drawable brightnessContrastIcon;

    /**
     * initUI passes each flag through its setter so button visibility matches these values.
     */
    private boolean isShowRotateLeftToolItem = true;
    private boolean isShowRotateRightToolItem = true;
    private boolean isShowBrightnessToolItem = true;
    private boolean isShowContrastToolItem = true;
    private boolean isShowImageModeToolItem = true;

    /**
     * defaultColorMode is reapplied after every reload, reset and save; currentColorMode records
     * the mode last applied, so a mode button tap for the active mode does nothing.
     */
    private int defaultColorMode = COLOR_MODE;//0:color,1:grey,2:bw
    private int currentColorMode = COLOR_MODE;

    private DcsDocumentEditorViewListener dcsDocumentEditorViewListener;  //监听器

    /**
     * Supplied through setBuffer; reload, the event handler and save all read it.
     */
    private DcsEditBuffer buffer; // 缓存

    /**
     * onVisibilityChanged returns early until this is true, because the child views are still null
     * before initUI finishes.
     */
    private boolean mAfterInitUI = false;

    public DcsInnerDocumentEditorView(Context context) {
        this(context, null);
    }

    /**
     * Order matters: the layout must be inflated and initUI must find cropImageView before the
     * boundary thickness and colour setters, which call it. A colour rejected here is only logged.
     */
    public DcsInnerDocumentEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Passing this as root attaches the layout's children to this view, so the findViewById
        // calls in initUI can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_dcsdocumenteditor, this);
        initUI();
        setDocumentBoundaryThickness(thickness);
        try {
            setDocumentBoundaryColor(boundaryColor);
        } catch (DcsValueNotValidException e) {
            Logger.error("DcsValueNotValidException : " + e.getMessage());
        }
        Logger.info("Document editor inits complete.");
    }

    //初始化UI
    private void initUI() {
        //初始化button
        cropImageView = findViewById(R.id.iv_editimg);
        ivFilter = findViewById(R.id.iv_filter);
        ivLight = findViewById(R.id.iv_light);
        llFilter = findViewById(R.id.ll_filter);
        llAdjust = findViewById(R.id.ll_adjust);
        ivRotateleft = findViewById(R.id.iv_rotateleft);
        ivRotateright = findViewById(R.id.iv_rotateright);
        sbBrightness = findViewById(R.id.sb_brightness);
        sbContrast = findViewById(R.id.sb_contrast);
        tvColor = findViewById(R.id.tv_color);
        tvColor.setText(colorText);
        tvGrey = findViewById(R.id.tv_grey);
        tvGrey.setText(greyText);
        tvBW = findViewById(R.id.tv_bw);
        tvBW.setText(whiteblackText);
        tvBrightness = findViewById(R.id.tv_brightness);
        tvContrast = findViewById(R.id.tv_contrast);
        tvCancel = findViewById(R.id.tv_cancel);
        tvOk = findViewById(R.id.tv_ok);
        tvBrightNessValue = findViewById(R.id.tv_brightness_value);
        tvContrastValue = findViewById(R.id.tv_contrast_value);
        trContrast = findViewById(R.id.tr_contrast);
        trBrightness = findViewById(R.id.tr_brightness);
        //add maginfer view
        overlayMaginf = findViewById(R.id.overlay_magnifier);
        // Gives the crop view the overlay it uses as a magnifier.
        cropImageView.setMagnifView(overlayMaginf);
        // bind click listener
        tvColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active mode returns at once; otherwise the button is disabled while
                // the mode is applied.
                if (currentColorMode == COLOR_MODE) return;
                tvColor.setEnabled(false);
                toColor();
                tvColor.setEnabled(true);
            }
        });
        tvGrey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentColorMode == GREY_MODE) return;
                tvGrey.setEnabled(false);
                toGrey();
                tvGrey.setEnabled(true);
            }
        });
        tvBW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentColorMode == BW_MODE) return;
                tvBW.setEnabled(false);
                toBlackWhite();
                tvBW.setEnabled(true);
            }
        });
        ivRotateleft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateLeft();
            }
        });
        // Runs the current flag through its setter so the button's visibility matches the flag.
        setShowRotateLeftToolItem(getShowRotateLeftToolItem());

        ivRotateright.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateRight();
            }
        });
        setShowRotateRightToolItem(getShowRotateRightToolItem());

        ivFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter and adjust panels are never both open: tapping an open panel's icon
                // closes it, and opening one closes the other.
                if(llFilter.getVisibility() == VISIBLE){
                    llFilter.setVisibility(GONE);
                }else{
                    if(llAdjust.getVisibility() == VISIBLE) llAdjust.setVisibility(GONE);
                    llFilter.setVisibility(VISIBLE);
                }
            }
        });
        setShowImageModeToolItem(getShowImageModeToolItem());

        ivLight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llAdjust.getVisibility() == VISIBLE){
                    llAdjust.setVisibility(GONE);
                }else{
                    if(llFilter.getVisibility() == VISIBLE) llFilter.setVisibility(GONE);
                    llAdjust.setVisibility(VISIBLE);
                }
            }
        });
        // add monitor
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from adjustBrightness or a reset reports fromUser false, so only
                // drags reach this branch, which keeps the setProgress call inside
                // adjustBrightness from re-entering it.
                if(fromUser){
                    // adjustBrightness sets progress to value plus 100, so progress 150 stands for
                    // brightness 50 and progress 100 for 0.
                    userBrightness = progress - 100;
                    try {
                        adjustBrightness(userBrightness);
                    } catch (DcsValueOutOfRangeException e) {
                        // A value outside [-100, 100] is logged and dropped; the image stays as it
                        // was.
                        Logger.error(""+e.getMessage());
                    }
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
                if(fromUser){
                    // Same mapping as brightness: progress 30 gives contrast -70.
                    userContrast = progress - 100;
                    try {
                        adjustContrast(userContrast);
                    } catch (DcsValueOutOfRangeException e) {
                        Logger.error("contrast : " + e.getMessage());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Brightness and contrast flags are applied after both rows are found, because each setter
        // reads the other flag to decide whether the light icon shows.
        setShowBrightnessToolItem(getShowBrightnessToolItem());
        setShowContrastToolItem(getShowContrastToolItem());
        tvBrightness.setText(getBrightnessText());
        tvContrast.setText(getContrastText());
        tvCancel.setText(getCancelText());
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets the image, mode, sliders and panels to the loaded document before
                // the listener and navigation run.
                tvCancel.setEnabled(false);
                discard();
                tvCancel.setEnabled(true);
                if(dcsDocumentEditorViewListener != null){
                    dcsDocumentEditorViewListener.onCancelTapped(DcsInnerDocumentEditorView.this);
                }
                // With the editor as target the view stays in place and no event is posted.
                if(nextViewAfterCancel != DcsView.DVE_EDITORVIEW) {
                    EventBus.getDefault().post(new NextViewEvent(nextViewAfterCancel));
                }
            }
        });
        tvOk.setText(getOkText());
        tvOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation event is posted whether or not save threw; the listener receives
                // the exception, or null on success.
                tvOk.setEnabled(false);
                // The SDK's exceptions from save() reach the listener as a value; any other runtime
                // exception escapes this handler with the button still disabled.
                DcsException exp = null;
                try{
                    save();
                }catch (DcsException dex){
                    exp = dex;
                }
                tvOk.setEnabled(true);
                if(dcsDocumentEditorViewListener != null){
                    dcsDocumentEditorViewListener.onOkTapped(DcsInnerDocumentEditorView.this,exp);
                }
                if (nextViewAfterOK != DcsView.DVE_EDITORVIEW){
                    EventBus.getDefault().post(new NextViewEvent(nextViewAfterOK));
                }
            }
        });
        //修改icon
        if(rotateLeftIcon == null) rotateLeftIcon = ContextCompat.getDrawable(context,R.drawable.icon_rotate_left);
        if(rotateRightIcon == null) rotateRightIcon = ContextCompat.getDrawable(context,R.drawable.icon_rotate_right);
        if(colorModeIcon == null) colorModeIcon = ContextCompat.getDrawable(context,R.drawable.icon_color);
        if(greyModeIcon == null) greyModeIcon = ContextCompat.getDrawable(context,R.drawable.icon_grey);
        if(blackWhiteIcon == null) blackWhiteIcon = ContextCompat.getDrawable(context,R.drawable.icon_bw);
        if(imageModeIcon == null) imageModeIcon = ContextCompat.getDrawable(context,R.drawable.icon_filter);
        if(brightnessContrastIcon == null) brightnessContrastIcon = ContextCompat.getDrawable(context,R.drawable.icon_light_img);
        // From here on, visibility changes reload or reset the editor.
        mAfterInitUI = true;
    }

    private void reloadCurrentDocumentData(){
        // Uses the buffer's current index; with no entry there, nothing is loaded and the name
        // stays as it was.
        DcsSourceBean bean = buffer.getSourceBean(buffer.getCurrentIndex());
        if(bean == null) return;
        if("img".equals(bean.getSourceType())){
            // image sources are not loaded into the editor
        }else{
            docPath = bean.getPath();
            DcsDocument doc = null;
            try {
                // The source is decoded from its path; the boundary is an eight-int array filled
                // in order from the bean's points, so fewer than eight points leave the remaining
                // slots at zero.
                doc = new DcsDocument(BitmapFactory.decodeFile(docPath),context);
                int[] quadrilateral = new int[8];
                for(int i =0;i<bean.getPoints().size();i++){
                    quadrilateral[i] = bean.getPoints().get(i);
                }
                doc.setDocumentBoundary(quadrilateral);
            } catch (DcsValueNotValidException e) {
                e.printStackTrace();
            }
            // The name is recorded so that save and onShowEditorImgEvent can find this entry in
            // the buffer.
            orignalDcsDocumentName = bean.getName();
            orignalDcsDocument = doc;
            setCropImageView(doc,docPath);
            // Only grey and black-and-white defaults trigger a conversion here; a colour default
            // leaves the newly loaded image untouched.
            if(defaultColorMode == GREY_MODE){
                toGrey();
            }else if(defaultColorMode == BW_MODE){
                toBlackWhite();
            }
        }
    }

    /**
     * Brings the editor back to the loaded document: image, colour mode, seek bars at their
     * midpoint and both panels closed. Callers that first clear orignalDcsDocument pass null to
     * the crop view.
     */
    private void resetImageVeiw(){
        // Set before the conversions below, which set it again; with a colour default this line
        // alone restores it.
        currentColorMode = defaultColorMode;
        cropImageView.resetImage();
        cropImageView.setDocument(orignalDcsDocument,docPath);
        userBrightness = 0;
        userContrast = 1;
        if(defaultColorMode == GREY_MODE){
            toGrey();
        }else if(defaultColorMode == BW_MODE){
            toBlackWhite();
        }
        tvBrightNessValue.setText(""+0);
        tvContrastValue.setText("" + 0);
        // Progress 100 is the midpoint and stands for value 0 on both bars; this is a programmatic
        // change, so the listeners ignore it.
        sbContrast.setProgress(100);
        sbBrightness.setProgress(100);
        llAdjust.setVisibility(GONE);
        llFilter.setVisibility(GONE);
    }

    /**
     * Records the document as the one to restore on discard, then shows it.
     */
    private void setCropImageView(DcsDocument doc,String path){
        this.orignalDcsDocument = doc;
        cropImageView.setDocument(doc,path);
    }



    @Override
    protected void setBuffer(DcsBuffer buffer) {
        // The view works only with an edit buffer; any other DcsBuffer type fails this cast.
        this.buffer = (DcsEditBuffer) buffer;
    }

    /**
     * Accepts [-100, 100] and scales it to the crop view's range as value / 200 * 510, truncated:
     * 100 gives 255, -40 gives -102, and 1 gives 2 (2.55 truncated).
     */
    @Override
    public void adjustBrightness(int value) {
        Logger.info("Current brightness : " + value);
        if(value > 100){
            throw new DcsValueOutOfRangeException("brightness can't be bigger than 100",true);
        }
        if(value < -100){
            throw new DcsValueOutOfRangeException("brightness can't be smaller than -100",true);
        }
        float ratio = 200f;
        int temp = (int) ((value / ratio) * 510);
        cropImageView.adjustBrightness(temp);//调整亮度
        if(tvBrightNessValue != null){
            tvBrightNessValue.setText("" + value);
        }
        // The seek bar is moved only when it differs, so a call from a drag, where progress
        // already equals value plus 100, does not set it again.
        if(sbBrightness != null){//UI跟着改变
            if(sbBrightness.getProgress() != value +100){
                sbBrightness.setProgress(value + 100);
            }
        }
    }

    /**
     * Accepts [-100, 100] and passes (100 + value) / 100 as a factor: -100 gives 0, 0 gives 1, and
     * 30 gives 1.3.
     */
    @Override
    public void adjustContrast(int value) {
        Logger.info("Current contrast : " + value);
        if(value > 100){
            throw new DcsValueOutOfRangeException("contrast can't be bigger than 100",true);
        }
        if(value < -100){
            throw new DcsValueOutOfRangeException("contrast can't be smaller than -100",true);
        }
        // tempvalue [0,2]
        float temp;
        temp = (100 + value) * 1.0f/100;
        cropImageView.adjustContrast(temp);
        if(tvContrastValue != null){
            tvContrastValue.setText("" + value);
        }
        // Keeps the bar in step when called from code; progress is value plus 100.
        if(sbContrast.getProgress() != value +100){
            sbContrast.setProgress(value + 100);
        }
    }

    /**
     * Unsaved rotation, mode and slider changes are lost; the image returns to the last loaded or
     * saved document.
     */
    @Override
    public void discard() {
        resetImageVeiw();
    }

    /**
     * Getters return the stored fields; icons are the resource defaults from initUI unless
     * replaced through a setter.
     */
    @Override
    public Drawable getBlackWhiteIcon() {
        return blackWhiteIcon;
    }

    @Override
    public String getBlackWhiteText() {
        return whiteblackText;
    }

    @Override
    public Drawable getBrightnessContrastIcon() {
        return brightnessContrastIcon;
    }

    @Override
    public String getBrightnessText() {
        return brightnessText;
    }

    @Override
    public String getCancelText() {
        return cancelText;
    }

    @Override
    public Drawable getColorModeIcon() {
        return colorModeIcon;
    }

    @Override
    public String getColorText() {
        return colorText;
    }

    @Override
    public String getContrastText() {
        return contrastText;
    }

    @Override
    public int getDefaultImageMode() {
        return defaultColorMode;
    }

    @Override
    public String getDocumentBoundaryColor() {
        return boundaryColor;
    }

    @Override
    public int getDocumentBoundaryThickness() {
        return thickness;
    }

    @Override
    public Drawable getGreyModeIcon() {
        return greyModeIcon;
    }

    @Override
    public String getGreyText() {
        return greyText;
    }

    @Override
    public Drawable getImageModeIcon() {
        return imageModeIcon;
    }

    @Override
    public int getNextViewAfterCancel() {
        return nextViewAfterCancel;
    }

    @Override
    public int getNextViewAfterOK() {
        return nextViewAfterOK;
    }

    @Override
    public String getOkText() {
        return OKtext;
    }

    @Override
    public Drawable getRotateLeftIcon() {
        return rotateLeftIcon;
    }

    @Override
    public Drawable getRotateRightIcon() {
        return rotateRightIcon;
    }

    @Override
    public boolean getShowBrightnessToolItem() {
        return isShowBrightnessToolItem;
    }

    @Override
    public boolean getShowContrastToolItem() {
        return isShowContrastToolItem;
    }

    @Override
    public boolean getShowImageModeToolItem() {
        return isShowImageModeToolItem;
    }

    @Override
    public boolean getShowRotateLeftToolItem() {
        return isShowRotateLeftToolItem;
    }

    @Override
    public boolean getShowRotateRightToolItem() {
        return isShowRotateRightToolItem;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)//指定消息在主线程中接收(主线程User界面线程)
    public void onShowEditorImgEvent(ShowEditorImageEvent event){
        if(getVisibility() == VISIBLE){
            if(orignalDcsDocumentName != null
                    &&buffer.getIndexByName(orignalDcsDocumentName) != buffer.getCurrentIndex()){
                orignalDcsDocument = null;
                orignalDcsDocumentName = null;
                // Resets before reloading so the sliders, panels and colour mode start fresh for
                // the new entry.
                resetImageVeiw();
                reloadCurrentDocumentData();
            }
        }
    }

    // Registered with EventBus while attached, so that ShowEditorImageEvent is delivered on the
    // main thread and the bus lets the view go once detached. Subscribing needs the public
    // @Subscribe method in this class. An attach while visible reloads the current entry anyway.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this); //订阅
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    //显示隐藏监听事件
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(!mAfterInitUI){
            return;
        }
        if(visibility == VISIBLE){
            reloadCurrentDocumentData();
        }else{
            orignalDcsDocument = null;
            orignalDcsDocumentName = null;
            resetImageVeiw();
        }
    }

    @Override
    public void rotateLeft() {
        cropImageView.rotateLeft();
    }

    @Override
    public void rotateRight() {
        cropImageView.rotateRight();
    }

    /**
     * Order: the licence is checked first, then the entry is found by name, replaced with the
     * processed image, read back and redisplayed, and finally the controls are reset. Licence and
     * lookup failures are thrown before the buffer is touched.
     */
    @Override
    public void save() {
        try{
            // A DcsLicenseException thrown during the check is logged and rethrown unchanged; an
            // invalid licence becomes a DcsLicenseVerificationFailedException.
            if(!LicenseManager.isLicenseValid()){
                RuntimeException re = new DcsLicenseVerificationFailedException();
                Logger.error(re.getMessage());
                throw re;
            }
        }catch (DcsLicenseException le){
            Logger.error(le.getMessage());
            throw le;
        }
        int index = buffer.getIndexByName(orignalDcsDocumentName);
        // -1 means the buffer has no entry with the recorded name, for example because nothing was
        // loaded.
        if(index == -1) throw new DcsObjectNotExistException();
        try {
            buffer.replaceWithDocument(cropImageView.getProcessedImg(),index);
            // Reads the stored entry back, so the crop view and later discards start from the
            // saved result.
            orignalDcsDocument = (DcsDocument) buffer.get(index);
            cropImageView.resetImage();
            cropImageView.setDocument(orignalDcsDocument,docPath);
            //更新UI
            if(defaultColorMode == GREY_MODE){
                toGrey();
            }else if(defaultColorMode == BW_MODE){
                toBlackWhite();
            }
            userBrightness = 0;
            userContrast = 1;
            tvBrightNessValue.setText(""+0);
            tvContrastValue.setText("" + 0);
            sbContrast.setProgress(100);
            sbBrightness.setProgress(100);
            llAdjust.setVisibility(GONE);
            llFilter.setVisibility(GONE);
        } catch (DcsValueNotValidException e) {
            // Each failure is printed and rethrown, so the OK handler can pass it to the listener.
            e.printStackTrace();
            throw e;
        } catch (DcsValueOutOfRangeException e) {
            e.printStackTrace();
            throw e;
        } catch (DcsTypeNotValidException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void setBlackWhiteIcon(Drawable drawable) {
        blackWhiteIcon = drawable;
        // Text buttons take the icon as background; image buttons use setImageDrawable.
        tvBW.setBackground(blackWhiteIcon);
    }

    @Override
    public void setBlackWhiteText(String blackWhiteText) {
        whiteblackText = blackWhiteText;
        tvBW.setText(whiteblackText);
    }

    @Override
    public void setBrightnessContrastIcon(Drawable drawable) {
        brightnessContrastIcon = drawable;
        ivLight.setImageDrawable(drawable);
    }

    @Override
    public void setBrightnessText(String brightnessText) {
        this.brightnessText = brightnessText;
        tvBrightness.setText(this.brightnessText);
    }

    @Override
    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
        tvCancel.setText(this.cancelText);
    }

    @Override
    public void setColorModeIcon(Drawable drawable) {
        colorModeIcon = drawable;
        tvColor.setBackground(colorModeIcon);
    }

    @Override
    public void setColorText(String colorText) {
        this.colorText = colorText;
        tvColor.setText(this.colorText);
    }

    @Override
    public void setContrastText(String contrastText) {
        this.contrastText = contrastText;
        tvContrast.setText(this.contrastText);
    }

    @Override
    public void setDefaultImageMode(int mode) {
        defaultColorMode = mode;
    }

    @Override
    public void setDocumentBoundaryColor(String color) {
        try{
            // Any exception from parsing, such as an unknown name or malformed hex, becomes
            // DcsValueNotValidException, and the stored colour is left unchanged.
            Color.parseColor(color);
        }catch (Exception e){
            throw new DcsValueNotValidException("color");
        }
        boundaryColor = color;
        cropImageView.setDocumentBoundaryColor(boundaryColor);
        cropImageView.invalidate();
    }

    @Override
    public void setDocumentBoundaryThickness(int thickness) {
        // Zero or negative values are ignored without error; the previous thickness stays in
        // effect.
        if(thickness <= 0) return;
        cropImageView.setDocumentBoundaryThickness(thickness);
        this.thickness = thickness;
        cropImageView.invalidate();
    }

    @Override
    public void setGreyModeIcon(Drawable drawable) {
        greyModeIcon = drawable;
        tvGrey.setBackground(drawable);
    }

    @Override
    public void setGreyText(String greyText) {
        this.greyText = greyText;
        tvGrey.setText(this.greyText);
    }

    @Override
    public void setImageModeIcon(Drawable drawable) {
        imageModeIcon = drawable;
        ivFilter.setImageDrawable(imageModeIcon);
    }

    @Override
    public void setListener(DcsDocumentEditorViewListener l) {
        dcsDocumentEditorViewListener = l;
    }

    @Override
    public void setNextViewAfterCancel(int view) {
        // Only these three targets are stored; any other value is logged and throws, and the
        // previous target is kept.
        switch (view){
            case DcsView.DVE_VIDEOVIEW:
            case DcsView.DVE_IMAGEGALLERYVIEW:
            case DcsView.DVE_EDITORVIEW:
                nextViewAfterCancel = view;
                break;
            default:
                Logger.error("DcsValueOutOfRangeException...");
                throw new DcsValueOutOfRangeException("nextView");
        }
    }

    @Override
    public void setNextViewAfterOK(int view) {
        switch (view){
            case DcsView.DVE_VIDEOVIEW:
            case DcsView.DVE_IMAGEGALLERYVIEW:
            case DcsView.DVE_EDITORVIEW:
                nextViewAfterOK = view;
                break;
            default:
                Logger.error("DcsValueOutOfRangeException...");
                throw new DcsValueOutOfRangeException("nextView");
        }
    }

    @Override
    public void setOkText(String okText) {
        this.OKtext = okText;
        tvOk.setText(this.OKtext);
    }

    @Override
    public void setRotateLeftIcon(Drawable drawable) {
        rotateLeftIcon = drawable;
        ivRotateleft.setImageDrawable(drawable);
    }

    @Override
    public void setRotateRightIcon(Drawable drawable) {
        rotateRightIcon = drawable;
        ivRotateright.setImageDrawable(drawable);
    }

    @Override
    public void setShowBrightnessToolItem(boolean isShowBrightnessToolItem) {
        this.isShowBrightnessToolItem = isShowBrightnessToolItem;
        // The light icon stays visible while either the brightness or the contrast row is shown,
        // and hides only when both are off.
        trBrightness.setVisibility(isShowBrightnessToolItem ? VISIBLE : GONE);
        if(isShowContrastToolItem || this.isShowBrightnessToolItem) ivLight.setVisibility(VISIBLE);
        else ivLight.setVisibility(GONE);
    }

    @Override
    public void setShowContrastToolItem(boolean isShowContrastToolItem) {
        this.isShowContrastToolItem = isShowContrastToolItem;
        trContrast.setVisibility(isShowContrastToolItem ? VISIBLE : GONE);
        if(this.isShowContrastToolItem || isShowBrightnessToolItem) ivLight.setVisibility(VISIBLE);
        else ivLight.setVisibility(GONE);
    }

    @Override
    public void setShowImageModeToolItem(boolean isShowImageModeToolItem) {
        this.isShowImageModeToolItem = isShowImageModeToolItem;
        // Hiding the icon also closes the filter panel, which could not be toggled closed without
        // it.
        if(isShowImageModeToolItem) ivFilter.setVisibility(VISIBLE);
        else {
            ivFilter.setVisibility(GONE);
            llFilter.setVisibility(GONE);//隐藏了icon，颜色模式也要隐藏
        }
    }

    @Override
    public void setShowRotateLeftToolItem(boolean isShowRotateLeftToolItem) {
        this.isShowRotateLeftToolItem = isShowRotateLeftToolItem;
        if(isShowRotateLeftToolItem) ivRotateleft.setVisibility(VISIBLE);
        else ivRotateleft.setVisibility(GONE);
    }

    @Override
    public void setShowRotateRightToolItem(boolean isShowRotateRightToolItem) {
        this.isShowRotateRightToolItem = isShowRotateRightToolItem;
        if(isShowRotateRightToolItem) ivRotateright.setVisibility(VISIBLE);
        else ivRotateright.setVisibility(GONE);
    }

    @Override
    public void toBlackWhite() {
        // Each mode method applies the conversion on the crop view and records the mode that the
        // mode buttons compare against.
        cropImageView.toBlackWhite();
        currentColorMode = BW_MODE;
    }

    @Override
    public void toColor() {
        cropImageView.toColor();
        currentColorMode = COLOR_MODE;
    }

    @Override
    public void toGrey() {
        cropImageView.toGrey();
        currentColorMode = GREY_MODE;
    }
}
