/*
 * Shows a document photo at half size and lets the user drag the four corners of a crop
 * quadrilateral over it, then builds the full-size result. setDocument scales the original down,
 * halves the boundary into cropPoints, and onDraw recomputes the image rectangle before drawing
 * the outline, handles and magnifier. Touches map screen coordinates back into half-size bitmap
 * coordinates; a release that leaves an invalid shape restores the corners saved at touch-down.
 * Rotation and colour filters change only the view and the ImageStyler state, and getProcessedImg
 * replays both on the full-size source, mapping the boundary to match. setMagnifView must be
 * called before any bitmap is set.
 */
package com.talreren.camerasdk.view.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.document.DocumentProcessor;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.io.DcsCache;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.imagestyle.ImageStyler;

/**
 * 裁剪处理的自定义视图
 */
public class CropImageViewOri extends AppCompatImageView {

    private static final String TAG = "ContentValues";

    /**
     * 缩放绘制时需要的参数
     */
    private float imageScaleX;
    /**
     * Along with imageScaleX, actualWidth/Height and offsetX/Y, this is refreshed by
     * updateBitmapRect on every draw and read by the mapping, dragging and magnifier code, so its
     * values reflect the last drawn layout.
     */
    private float imageScaleY;
    private int actualHeight;
    private int actualWidth;
    private int offsetX;
    private int offsetY;

    /**
     * setImageBitmap keeps this equal to the shown bitmap except in black-and-white mode, so
     * toColor and toGrey can return to the unbinarized image.
     */
    private Bitmap baseBitmap; // 缩放后未经黑白处理的图
    /**
     * The full-size original; getProcessedImg and the rotation and boundary math all work on it,
     * not on the half-size display copy.
     */
    private Bitmap sourceBitmap;// 源图
    /**
     * Null until a bitmap is shown, which makes rotateLeft and rotateRight do nothing.
     */
    private Bitmap currentBitmap; // 当前显示的图

    /**
     * 画笔
     */
    private Paint boundaryPaint, boundaryPaintAlt, fillPaint, whitePaint, handlePaint;

    /**
     * 拖动中的x,y
     */
    private float touchX, touchY;

    /**
     * 裁剪图片四个点组成的多边形
     * 注意这里的点是缩放前imageview的坐标，不是屏幕坐标
     */
    private Point[] cropPoints;

    /**
     * 4条边的中点
     */
    private Point[] midPoints = new Point[4];

    /**
     * 多边形的路径
     */
    private Path cropPath = new Path();
    /**
     * Cached from cropPoints by the last buildCropPath call; canCrop uses locals of the same names
     * instead.
     */
    private Point topLeft;
    private Point topRight;
    private Point bottomRight;
    private Point bottomLeft;

    private Context context;

    private ImageStyler imageFilter;

    private DcsCache cache;

    /**
     * Display density, used by toPixels for handle radius, hit radius and stroke width.
     */
    private float density;

    /**
     * Holds the same Point object as an entry of cropPoints or midPoints, so moveVertex edits the
     * corner in place.
     */
    private Point dragPoint = null;
    /**
     * -1 means the last hit was a corner, 0 to 3 a midpoint; a touch that hits nothing leaves the
     * previous value in place.
     */
    private int indexPoint = -100;
    /**
     * Set only when setDocument received a non-empty boundary; onDraw draws no outline, handles or
     * magnifier without it.
     */
    private boolean hasBoundary = false;

    /**
     * 缩放参数变量
     */
    private float[] matrixValues = new float[9];

    /**
     * Dereferenced without a null check in setImageBitmap, resetImage, the rotations and
     * onTouchEvent.
     */
    private MagnifierOverlayView magnifierView;
    private boolean magnifierEnabled = true;

    /**
     * 图片顺逆时针旋转角度
     */
    private int rotationDegrees = 0;

    /**
     * Kept so toBlackWhite can reapply the values after it swaps the bitmap.
     */
    private int realBrightness = 0;
    private float realContrast = 1.0f;

    /**
     * 图片的旋转缩放倍数
     */
    private float rotationScale = 1.0f;

    /**
     * 用于判断是否已经处于黑白模式
     */
    private boolean isBWFilter = false;

    public CropImageViewOri(Context context) {
        this(context, null);
    }

    public CropImageViewOri(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here; the cache is shared with saveCropPoints and
     * restoreCropPoints, and initPaints needs density already set.
     */
    public CropImageViewOri(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        ScaleType scaleType = getScaleType();
        cache = DcsCache.get(context);

        // updateBitmapRect assumes the image is centered when it computes offsets, so the
        // non-centered scale types are refused.
        if (scaleType == ScaleType.FIT_END ||
                scaleType == ScaleType.FIT_START ||
                scaleType == ScaleType.MATRIX) {
            throw new RuntimeException("Image in CropImageViewOri must be in center");
        }

        //初始化工具量
        density = getResources().getDisplayMetrics().density;
        // Starts in colour mode with a 100 ms transition; resetImage builds a fresh one the same
        // way.
        imageFilter = new ImageStyler.Builder(this, ImageStyler.MODE_COLOR).setDuration(100L).build();
        //初始化画笔
        initPaints();
    }

    /**
     * Returns rotation, scale, filter mode, brightness and contrast to defaults by replacing the
     * ImageStyler, and clears the magnifier transform to match the unrotated view.
     */
    public void resetImage() {
        isBWFilter = false;
        rotationDegrees = 0;
        rotationScale = 1.0f;
        realBrightness = 0;
        realContrast = 1.0f;
        setRotation(0f);
        setScaleX(1f);
        setScaleY(1f);

        imageFilter = new ImageStyler.Builder(this, ImageStyler.MODE_COLOR).setDuration(100L).build();
        this.magnifierView.setTransform(0, 0, 0, 1.0F);
    }

    /**
     * 用于加载处理的图片和角点
     *
     * @param doc 图片， 原图
     */
    public void setDocument(DcsDocument doc, String path) {
        // The corners of an earlier document go, so a document without a boundary shows none.
        hasBoundary = false;
        // cropPoints is cleared before the null check so a null document also drops old corners.
        cropPoints = null;
        if (doc == null) {
            setImageBitmap(null);
            return;
        }

        // Displaying a half-size copy keeps memory down; every crop point is stored at this same
        // half scale.
        Matrix matrix = new Matrix();
        //先缩放成1/2
        sourceBitmap = doc.getOriginalImage();
        matrix.reset();
        matrix.postScale(0.5f, 0.5f);
        // The filter flag makes createBitmap smooth the downscale.
        Bitmap newBitmap = Bitmap.createBitmap(
                sourceBitmap,
                0,
                0,
                sourceBitmap.getWidth(),
                sourceBitmap.getHeight(),
                matrix,
                true);
        setImageBitmap(newBitmap);
        // Sets the base again explicitly, since setImageBitmap skips it while black-and-white mode
        // is on.
        baseBitmap = newBitmap;

        int[] boundaryIntArray = doc.getDocumentBoundary();

        // A non-empty boundary must hold eight values, x then y for top-left, top-right,
        // bottom-right and bottom-left; integer halving drops odd pixels, so 1001 becomes 500 and
        // comes back as 1000.
        if (boundaryIntArray != null && boundaryIntArray.length > 0) {
            hasBoundary = true;
            Point ltPoint = new Point(boundaryIntArray[0] / 2, boundaryIntArray[1] / 2);
            Point rtPoint = new Point(boundaryIntArray[2] / 2, boundaryIntArray[3] / 2);
            Point rbPoint = new Point(boundaryIntArray[4] / 2, boundaryIntArray[5] / 2);
            Point lbPoint = new Point(boundaryIntArray[6] / 2, boundaryIntArray[7] / 2);

            setCropPoints(new Point[]{
                    ltPoint, rtPoint, rbPoint, lbPoint
            });
        }

        Log.d(TAG, "imageview scale : " + getScaleX());

    }

    /**
     * Turns the view a quarter counter-clockwise with View rotation only; the bitmap itself is
     * untouched until getProcessedImg.
     */
    public void rotateLeft() {
        if (currentBitmap != null) {

            // Adding 360 before the modulo keeps the angle in 0, 90, 180 or 270, e.g. 0 becomes
            // 270 instead of -90.
            rotationDegrees =
                    (rotationDegrees - 90 + 360) % 360;
            // 旋转90度和270度
            if (rotationDegrees == 90 || rotationDegrees == 270) {

                // Scale at which a centred fit shows the source unrotated, from whichever side
                // limits it; e.g. a 4000x3000 source in a 1080x1920 view gives 1080/4000 = 0.27.
                float fitScale = sourceBitmap.getWidth() * 1.0f / getWidth() >
                        sourceBitmap.getHeight() * 1.0f / getHeight() ? 1.0f * getWidth() /
                        sourceBitmap.getWidth() : 1.0f * getHeight() / sourceBitmap.getHeight();

                // Same fit with the view sides swapped, as the turned image sees them; the same
                // example gives 1080/3000 = 0.36.
                float rotatedFitScale = sourceBitmap.getWidth() * 1.0f / getHeight() >
                        sourceBitmap.getHeight() * 1.0f / getWidth() ?
                        1.0f * getHeight() / sourceBitmap.getWidth() :
                        1.0f * getWidth() / sourceBitmap.getHeight();

                // The ratio, 0.36/0.27 ≈ 1.33 here, enlarges the turned view so the rotated image
                // again fills its fit; halving the bitmap changes neither scale's ratio.
                rotationScale = rotatedFitScale / fitScale;
                setScaleX(rotationScale);
                setScaleY(rotationScale);
            } else {
                //不用缩放处理的角向其他角旋转
                rotationScale = 1.0f;

                setScaleX(1.0f);
                setScaleY(1.0f);
            }
            setRotation(rotationDegrees);
            // The magnifier gets the same angle, pivot and scale so its output lines up with the
            // turned view.
            magnifierView.setTransform(rotationDegrees, this.getWidth() / 2, this.getHeight() / 2, rotationScale);
            invalidate();
        }
    }

    /**
     * Mirror of rotateLeft turning clockwise; the same fit-scale ratio applies for 90 and 270
     * degrees.
     */
    public void rotateRight() {
        if (currentBitmap != null) {
            rotationDegrees = (rotationDegrees + 90 + 360) % 360;
            //旋转90度和270度
            if (rotationDegrees == 90 || rotationDegrees == 270) {

                float fitScale = sourceBitmap.getWidth() * 1.0f / getWidth() >
                        sourceBitmap.getHeight() * 1.0f / getHeight() ? 1.0f * getWidth() /
                        sourceBitmap.getWidth() : 1.0f * getHeight() / sourceBitmap.getHeight();

                float rotatedFitScale = sourceBitmap.getWidth() * 1.0f / getHeight() > sourceBitmap
                        .getHeight() * 1.0f / getWidth() ? 1.0f * getHeight() /
                        sourceBitmap.getWidth() : 1.0f * getWidth() / sourceBitmap.getHeight();

                rotationScale = rotatedFitScale / fitScale;

                setScaleX(rotationScale);
                setScaleY(rotationScale);
            } else {
                rotationScale = 1.0f;

                setScaleX(1.0f);
                setScaleY(1.0f);
            }
            setRotation(rotationDegrees);
            magnifierView.setTransform(rotationDegrees, this.getWidth() / 2, this.getHeight() / 2, rotationScale);
            this.invalidate();
        }
    }

    /**
     * 黑白处理（浓稠灰度）
     */
    public void toBlackWhite() {
        // The flag must be set before setImageBitmap runs, otherwise the binarized bitmap would
        // replace baseBitmap.
        isBWFilter = true;
        // Binarizes whatever is displayed now, so a second call processes the already binarized
        // image.
        setImageBitmap((getBitmap() != null) ? DocumentProcessor
                .removeBackground(DocumentProcessor.convertToBin(getBitmap())) : null);
        Log.d(TAG, "realbrightness : " + this.realBrightness);
        // The new bitmap is filtered again with the stored brightness and contrast so earlier
        // adjustments carry over.
        imageFilter.setBrightness(this.realBrightness).setContrast(this.realContrast).apply();
    }

    public void toColor() {
        isBWFilter = false;
        // Restores the unbinarized bitmap before switching the styler mode.
        setImageBitmap(baseBitmap);
        imageFilter.setMode(ImageStyler.MODE_COLOR).apply();
    }

    public void toGrey() {
        isBWFilter = false;
        setImageBitmap(baseBitmap);
        imageFilter.setMode(ImageStyler.MODE_GREY).apply();
    }

    /**
     * Rebuilds the result from the full-size source: applies the current filter, rotates the
     * pixels by the view angle, then maps the doubled crop corners into the rotated frame; returns
     * null if DcsDocument rejects the bitmap.
     */
    public DcsDocument getProcessedImg() {
        Bitmap newBitmap = null;
        if (isBWFilter) {
           // Black-and-white output uses convertToBin alone, with mode -1, plus the current
           // brightness and contrast.
           newBitmap = ImageStyler.createStyledBitmap(context, DocumentProcessor.convertToBin(sourceBitmap), -1,imageFilter.getBrightness(),imageFilter.getContrast(),1.0f);
        }
        else {
           newBitmap = ImageStyler.createStyledBitmap(context, sourceBitmap, imageFilter.getMode(),imageFilter.getBrightness(),imageFilter.getContrast(), 1.0f);
        }

        Log.d(TAG, "save degrees : " + rotationDegrees + " BW MODE : " + this.isBWFilter);
        if(rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            // Matrix.setRotate with a positive angle turns clockwise, the same sense as
            // View.setRotation, so the pixels match what the user saw.
            matrix.setRotate(rotationDegrees);
            newBitmap = Bitmap.createBitmap(
                    newBitmap,
                    0,
                    0,
                    newBitmap.getWidth(),
                    newBitmap.getHeight(),
                    matrix,
                    true);
        }

        int realDegree = (rotationDegrees + 360) % 360;
        int[] boundary;

        // With no crop points getCropPoints returns null: the default case passes that through at
        // any rotation, and the document gets no boundary set.
        switch (getCropPoints() == null ? 0 : realDegree) {
            case 90:
                // getCropPoints doubles the half-size points back to source coordinates before
                // they are rotated.
                boundary = rotateBoundaryPoints(getCropPoints(), false);
                break;
            case 180:
                boundary = flipBoundaryPoints(getCropPoints());
                break;
            case 270:
                boundary = rotateBoundaryPoints(getCropPoints(), true);
                break;
            default:
                boundary = getCropPoints();
        }

        DcsDocument processedDoc = null;
        try {
            // A failure here is only printed, so callers must handle a null result.
            processedDoc = new DcsDocument(newBitmap, context);
            if (boundary != null) {
                processedDoc.setDocumentBoundary(boundary);
            }
        } catch (DcsValueNotValidException e) {
            e.printStackTrace();
        }

        return processedDoc;
    }

    /**
     * Maps eight source coordinates into a bitmap turned 90 degrees, clockwise when toLeft is
     * false, counter-clockwise when true, and renumbers corners so index 0 is again the new
     * top-left.
     */
    private int[] rotateBoundaryPoints(int boundary[], boolean toLeft) {
        float centerX = sourceBitmap.getWidth() * 0.5f;
        float centerY = sourceBitmap.getHeight() * 0.5f;

        int[] newIntegers = new int[8];

        if (toLeft) {
            // Counter-clockwise: (x, y) on a W x H source lands at (y, W - x) in the H x W result,
            // and the old top-left becomes the new bottom-left, slots 6 and 7.
            newIntegers[6] = (int) ((boundary[0] - centerX) * Math.cos(Math.PI / 2)
                    + (boundary[1] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[7] = (int) (-(boundary[0] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[1] - centerY) * Math.cos(Math.PI / 2) + centerX);

            newIntegers[0] = (int) ((boundary[2] - centerX) * Math.cos(Math.PI / 2)
                    + (boundary[3] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[1] = (int) (-(boundary[2] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[3] - centerY) * Math.cos(Math.PI / 2) + centerX);

            newIntegers[2] = (int) ((boundary[4] - centerX) * Math.cos(Math.PI / 2)
                    + (boundary[5] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[3] = (int) (-(boundary[4] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[5] - centerY) * Math.cos(Math.PI / 2) + centerX);

            newIntegers[4] = (int) ((boundary[6] - centerX) * Math.cos(Math.PI / 2)
                    + (boundary[7] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[5] = (int) (-(boundary[6] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[7] - centerY) * Math.cos(Math.PI / 2) + centerX);
        } else {
            // Clockwise: (x, y) lands at (H - y, x), so on a 4000x3000 source (1000, 500) goes to
            // about (2500, 1000), and the old top-left becomes the new top-right, slots 2 and 3.
            newIntegers[2] = (int) ((boundary[0] - centerX) * Math.cos(Math.PI / 2)
                    - (boundary[1] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[3] = (int) ((boundary[0] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[1] - centerY) * Math.cos(Math.PI / 2) + centerX);

            newIntegers[4] = (int) ((boundary[2] - centerX) * Math.cos(Math.PI / 2)
                    - (boundary[3] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[5] = (int) ((boundary[2] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[3] - centerY) * Math.cos(Math.PI / 2) + centerX);

            newIntegers[6] = (int) ((boundary[4] - centerX) * Math.cos(Math.PI / 2)
                    - (boundary[5] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[7] = (int) ((boundary[4] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[5] - centerY) * Math.cos(Math.PI / 2) + centerX);

            newIntegers[0] = (int) ((boundary[6] - centerX) * Math.cos(Math.PI / 2)
                    - (boundary[7] - centerY) * Math.sin(Math.PI / 2) + centerY);
            newIntegers[1] = (int) ((boundary[6] - centerX) * Math.sin(Math.PI / 2)
                    + (boundary[7] - centerY) * Math.cos(Math.PI / 2) + centerX);
        }

        return newIntegers;
    }

    //旋转180度后边界点在图中的位置
    private int[] flipBoundaryPoints(int boundary[]) {
        float centerX = sourceBitmap.getWidth() * 0.5f;
        float centerY = sourceBitmap.getHeight() * 0.5f;

        int newIntegers[] = new int[8];

        // A half turn sends (x, y) to (W - x, H - y) and swaps opposite corners, so old top-left
        // fills the bottom-right slots and so on.
        newIntegers[4] = (int) (centerX - (boundary[0] - centerX));
        newIntegers[5] = (int) (centerY - (boundary[1] - centerY));

        newIntegers[6] = (int) (centerX - (boundary[2] - centerX));
        newIntegers[7] = (int) (centerY - (boundary[3] - centerY));

        newIntegers[0] = (int) (centerX - (boundary[4] - centerX));
        newIntegers[1] = (int) (centerY - (boundary[5] - centerY));

        newIntegers[2] = (int) (centerX - (boundary[6] - centerX));
        newIntegers[3] = (int) (centerY - (boundary[7] - centerY));
        return newIntegers;
    }

    /**
     * boundaryPaint outlines the crop path and handle circles, and fillPaint fills the handles
     * over that outline.
     */
    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#ffffff"));
        // Alpha 190 of 255 leaves the white handle fill partly see-through.
        fillPaint.setAlpha(190);
        fillPaint.setAntiAlias(true);

        boundaryPaint = new Paint();
        boundaryPaint.setStyle(Paint.Style.STROKE);
        boundaryPaint.setStrokeWidth(9.0f);
        boundaryPaint.setColor(getResources().getColor(R.color.colorCommonBlue));
        boundaryPaint.setAntiAlias(true);

        boundaryPaintAlt = new Paint();
        boundaryPaintAlt.setStyle(Paint.Style.STROKE);
        boundaryPaintAlt.setColor(getResources().getColor(R.color.colorCommonBlue));
        boundaryPaintAlt.setAntiAlias(true);
        boundaryPaintAlt.setStrokeWidth(9.0f);

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(getResources().getColor(R.color.colorCommonBlue));
        handlePaint.setStyle(Paint.Style.FILL);
        // Converted through density, so this needs the constructor to have set density first.
        handlePaint.setStrokeWidth(toPixels(1.4f));
    }

    /**
     * 将dp像素转成设备独立px转成像素值
     *
     * @param dp dp值
     * @return px 像素值
     */
    private float toPixels(float dp) {
        return dp * density;
    }

    /**
     * The image is drawn first, then the overlay, all in view coordinates derived from the current
     * image matrix.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 每次onDraw都重新计算缩放比例和偏移值
        updateBitmapRect();

        //绘制图片和边框点
        if (hasBoundary) {

            // Path and handles both use the scale and offsets updateBitmapRect just stored, so it
            // must run before them.
            drawCropPath(canvas);

            drawHandles(canvas);
            //绘制放大镜
            drawMagnifier();
        }

    }

    /**
     * 绘制边框的支持点
     *
     * @param canvas 画布
     */
    private void drawHandles(Canvas canvas) {
        // Draws each corner as an outlined, white-filled circle.
        if (!isPointsValid(cropPoints)) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            Point p = cropPoints[i];
            // Dividing by rotationScale offsets the view scale from rotation so handles keep their
            // on-screen size: at 1.33 an 8.25 dp circle shows as about 11 dp.
            canvas.drawCircle(mapToViewX(p), mapToViewY(p), toPixels(11.0f / this.rotationScale),
                    boundaryPaint);
            canvas.drawCircle(mapToViewX(p), mapToViewY(p), toPixels(11.0f / this.rotationScale),
                    fillPaint);
        }
    }

    /**
     * Nothing is drawn when buildCropPath returns null for incomplete points.
     */
    private void drawCropPath(Canvas canvas) {
        Path cropPath = buildCropPath();
        if (cropPath != null) {
            canvas.drawPath(cropPath, boundaryPaint);
        }
    }

    /**
     * 画放大镜
     */
    private void drawMagnifier() {
        // Feeds the magnifier only while a corner, not a midpoint, is being dragged, passing the
        // shown bitmap, its on-screen rectangle and the touch position in view coordinates.
        if (magnifierEnabled && dragPoint != null && indexPoint == -1) {

            int tx = mapToViewX(dragPoint);
            int ty = mapToViewY(dragPoint);
            magnifierView.setSource(
                    getBitmap(),
                    actualWidth,
                    actualHeight,
                    offsetX,
                    offsetY,
                    tx,
                    ty
            );
        }
    }

    /**
     * 设置裁剪图片的4点
     *
     * @param points
     */
    private void setCropPoints(Point[] points) {
        // Only a null array is rejected; the length and entries are checked later by
        // isPointsValid.
        if (points == null) {
            throw new IllegalArgumentException("your points array is illegal,it is should be four member");
        }
        this.cropPoints = points;
        invalidate();
    }

    /**
     * 构建裁剪多边形路径
     *
     * @return 路径
     */
    private Path buildCropPath() {
        // Rebuilds the midPoints used for hit-testing as well as the outline, so midpoints exist
        // only after a draw.
        if (!isPointsValid(cropPoints)) {
            // 如果4点角不合法则不绘制多边形
            return null;
        }

        topLeft = cropPoints[0];
        topRight = cropPoints[1];
        bottomRight = cropPoints[2];
        bottomLeft = cropPoints[3];

        int[] midX = new int[4];
        int[] midY = new int[4];
        // Midpoint 0 is the left edge, 1 the top, 2 the right, 3 the bottom, in half-size bitmap
        // coordinates like the corners.
        midX[0] = (bottomLeft.x + topLeft.x) / 2;
        midY[0] = (bottomLeft.y + topLeft.y) / 2;

        midX[1] = (topLeft.x + topRight.x) / 2;
        midY[1] = (topLeft.y + topRight.y) / 2;

        midX[2] = (topRight.x + bottomRight.x) / 2;
        midY[2] = (topRight.y + bottomRight.y) / 2;

        midX[3] = (bottomLeft.x + bottomRight.x) / 2;
        midY[3] = (bottomLeft.y + bottomRight.y) / 2;

        midPoints[0] = new Point(midX[0], midY[0]);
        midPoints[1] = new Point(midX[1], midY[1]);
        midPoints[2] = new Point(midX[2], midY[2]);
        midPoints[3] = new Point(midX[3], midY[3]);

        // The shared Path is reset and reused on every draw instead of allocating one.
        cropPath.reset();
        cropPath.moveTo(mapToViewX(topLeft), mapToViewY(topLeft));
        cropPath.lineTo(mapToViewX(topRight), mapToViewY(topRight));
        cropPath.lineTo(mapToViewX(bottomRight), mapToViewY(bottomRight));
        cropPath.lineTo(mapToViewX(bottomLeft), mapToViewY(bottomLeft));
        cropPath.close();

        return cropPath;
    }

    /**
     * 是否是4个有效的点集合
     *
     * @return 4个点都不是空返回true，否则返回false
     */
    public boolean isPointsValid(Point[] points) {
        // Reads indices 0 to 3, so an array shorter than four throws rather than returning false.
        if (points == null) {
            return false;
        }
        return points[0] != null && points[1] != null && points[2] != null && points[3] != null;
    }

    /**
     * 判断图形是否是矩形
     *
     * @param topLeft     左上点
     * @param topRight    右上点
     * @param bottomRight 右下角点
     * @param bottomLeft  左下角点
     * @return 如果是则返回true，否则返回false
     */
    private boolean isRectangleShape(Point topLeft, Point topRight, Point bottomRight,
            Point bottomLeft) {
        // In screen coordinates y grows downward, so this checks top-left is left of top-right,
        // top-left is above bottom-left, and top-right is above bottom-right.
        if (topLeft.x < topRight.x && topLeft.y < bottomLeft.y && topRight.y < bottomRight.y) {
            return true;
        }
        return false;
    }

    /**
     * 判断裁剪的4个点是否合理
     *
     * @return 合理则返回true，否则返回false
     */
    public boolean canCrop() {
        // Accepts the corners only if the two diagonals cross and the ordering test passes, which
        // rules out self-crossing and inside-out shapes.
        if (!isPointsValid(cropPoints)) {
            return false;
        }
        Point topLeft = cropPoints[0];
        Point topRight = cropPoints[1];
        Point bottomRight = cropPoints[2];
        Point bottomLeft = cropPoints[3];
        // Each pair tests which side of a diagonal the other two corners fall on; a negative
        // product means they lie on opposite sides.
        long line1CrossProduct1Result = crossProduct(topLeft, bottomRight, bottomLeft);
        long line1CrossProduct2Result = crossProduct(topLeft, bottomRight, topRight);

        long line2CrossProduct1Result = crossProduct(bottomLeft, topRight, topLeft);
        long line2CrossProduct2Result = crossProduct(bottomLeft, topRight, bottomRight);

        // For the square (0,0), (10,0), (10,10), (0,10) the first pair gives -100 and 100, product
        // -10000, so the test passes; a collinear corner gives 0 and fails.
        if (line1CrossProduct1Result * line1CrossProduct2Result < 0
                && line2CrossProduct1Result * line2CrossProduct2Result < 0) {
            if (isRectangleShape(topLeft, topRight, bottomRight, bottomLeft)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算两直线向量的叉积
     */
    private long crossProduct(Point p0, Point p1, Point p2) {
        // Coordinates are widened to long so canCrop can multiply two results without int
        // overflow.
        long x0 = p0.x;
        long y0 = p0.y;

        long x1 = p1.x;
        long y1 = p1.y;

        long x2 = p2.x;
        long y2 = p2.y;

        Log.d(TAG, "coordinate : " + x0 + "#" + y0 + "#" + x1 + "#" + y1 + "#" + x2 + "#" + y2);

        // Sign of the cross product of p0→p2 and p0→p1, telling which side of the line through p0
        // and p1 the point p2 is on; zero means collinear.
        return (x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0);
    }

    /**
     * 设置文档边框线颜色
     *
     * @param color
     */
    public void setDocumentBoundaryColor(String color) {
        // Color.parseColor throws IllegalArgumentException on an unknown colour string; the new
        // colour shows on the next redraw, since nothing here invalidates.
        boundaryPaint.setColor(Color.parseColor(color));
        boundaryPaintAlt.setColor(Color.parseColor(color));
    }

    /**
     * 设置文档边框线大小
     *
     * @param thickness
     */
    public void setDocumentBoundaryThickness(float thickness) {
        // The width is in pixels, not dp, and likewise shows on the next redraw.
        boundaryPaint.setStrokeWidth(thickness);
        this.boundaryPaintAlt.setStrokeWidth(thickness);
    }

    /**
     * 设置对比度
     *
     * @param contrast
     */
    public void adjustContrast(float contrast) {
        // Stored so toBlackWhite can apply it again after swapping the bitmap.
        this.realContrast = contrast;
        imageFilter.setContrast(contrast).apply();
    }

    /**
     * 设置亮度
     *
     * @param brightness
     */
    public void adjustBrightness(int brightness) {
        this.realBrightness = brightness;
        Log.d(TAG, "realBrightness : " + this.realBrightness);
        // The same value is later read back from the styler by getProcessedImg.
        imageFilter.setBrightness(this.realBrightness).apply();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // magnifierView must be set through setMagnifView before any bitmap is set, including the
        // null in setDocument.
        super.setImageBitmap(bm);
        // currentBitmap only gates rotation; getBitmap reads the drawable itself.
        this.currentBitmap = bm;
        if (!isBWFilter) {
            baseBitmap = bm;
        }
        // Clears the magnifier so it never shows a previous bitmap.
        this.magnifierView.reset();
    }

    /**
     * A gesture is DOWN to pick a handle and save all corners, MOVE to drag it, and UP to validate
     * and roll back if needed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case (MotionEvent.ACTION_UP):
                // Ending the drag stops drawMagnifier from feeding the magnifier on later draws.
                dragPoint = null;
                this.magnifierView.hasSource = false;
                //松开后如果4个点不合理则恢复按下前的位置
                if (canCrop()) {
                    Log.d(TAG, "can crop~!");
                }
                else {
                    Log.d(TAG, "can't crop~!");
                    // Puts back the corners saved on ACTION_DOWN, so a drag into an invalid shape
                    // snaps back.
                    restoreCropPoints();
                }
                handled = true;
                break;
            case (MotionEvent.ACTION_DOWN):

                // Saved on every press, even one that hits no handle, so the cache always holds
                // the state before the latest gesture.
                saveCropPoints();

                touchX = event.getX();
                touchY = event.getY();
                dragPoint = findTouchedPoint(event);
                // If no handle is hit and super also returns false, Android sends the rest of this
                // gesture elsewhere.
                handled = (dragPoint != null) || handled;
                break;

            case (MotionEvent.ACTION_MOVE):
                final float X = event.getX();
                final float Y = event.getY();
                // Midpoint drags are only logged; the shape changes only when a corner is dragged.
                if (indexPoint > -1) {
                    Log.d(TAG, "mid points");
                }
                else {
                    Log.d(TAG, "vertex points");
                    moveVertex(dragPoint, event);
                }
                handled = true;
                touchX = X;
                touchY = Y;
                break;
            default:
                handled = true;
                break;
        }
        // Both views redraw on every event so the outline and magnifier follow the finger.
        invalidate();
        this.magnifierView.invalidate();
        return handled || super.onTouchEvent(event);

    }

    /**
     * 移动角点
     *
     * @param touchPoint
     * @param event
     */
    private void moveVertex(Point touchPoint, MotionEvent event) {
        // Null when the press hit nothing, so moves after a missed press change nothing.
        if (touchPoint == null) {
            return;
        }

        float eventX = event.getX();
        float eventY = event.getY();

        // Clamps the finger to the shown image rectangle, keeping corners inside the bitmap.
        final float clampedX = Math.min(Math.max(eventX, offsetX),
                offsetX + actualWidth - 1);
        final float clampedY = Math.min(Math.max(eventY, offsetY),
                offsetY + actualHeight - 1);
        // Inverse of mapToViewX/Y: with offset 0, 555 and scale 0.54, a touch at (270, 690)
        // becomes (500, 250).
        touchPoint.x = (int) ((clampedX - offsetX) / imageScaleX);
        touchPoint.y = (int) ((clampedY - offsetY) / imageScaleY);

        Log.d(TAG, "dragpontx : " + touchPoint.x);
    }

    /**
     * 保存 4 个点位置到缓存
     */
    private void saveCropPoints() {
        // Stores each coordinate as a string under fixed keys in the shared DcsCache, which
        // restoreCropPoints reads back.
        if (this.cropPoints != null) {
            cache.put("ltx", "" + this.cropPoints[0].x);
            cache.put("lty", "" + this.cropPoints[0].y);
            cache.put("rtx", "" + this.cropPoints[1].x);
            cache.put("rty", "" + this.cropPoints[1].y);
            cache.put("rbx", "" + this.cropPoints[2].x);
            cache.put("rby", "" + this.cropPoints[2].y);
            cache.put("lbx", "" + this.cropPoints[3].x);
            cache.put("lby", "" + this.cropPoints[3].y);
        }
    }

    /**
     * 从缓存中恢复坐标点
     */
    private void restoreCropPoints() {
        if (this.cropPoints == null) {
            return;
        }
        // Writes into the existing Point objects, so references held in dragPoint stay valid.
        this.cropPoints[0].x = Integer.valueOf(cache.getAsString("ltx"));
        this.cropPoints[0].y = Integer.valueOf(cache.getAsString("lty"));
        this.cropPoints[1].x = Integer.valueOf(cache.getAsString("rtx"));
        this.cropPoints[1].y = Integer.valueOf(cache.getAsString("rty"));
        this.cropPoints[2].x = Integer.valueOf(cache.getAsString("rbx"));
        this.cropPoints[2].y = Integer.valueOf(cache.getAsString("rby"));
        this.cropPoints[3].x = Integer.valueOf(cache.getAsString("lbx"));
        this.cropPoints[3].y = Integer.valueOf(cache.getAsString("lby"));

    }

    /**
     * 将原图的 y 坐标转成imageView显示上的 y
     *
     * @param point 原图x, y
     * @return imageView显示上的y
     */
    private int mapToViewY(Point point) {
        // Half-size bitmap y to view y using the last layout; with scale 0.54 and offset 555, y =
        // 250 maps to 690.
        return (int) (point.y * imageScaleY + offsetY);
    }

    /**
     * 将原图的x坐标转成imageView显示上的x
     *
     * @param point 原图x, y
     * @return imageView显示上的x
     */
    private int mapToViewX(Point point) {
        // Same mapping for x; with scale 0.54 and offset 0, x = 500 maps to 270.
        return (int) (point.x * imageScaleX + offsetX);
    }

    /**
     * 查找最靠近点击的点，超过一定范围则返回null
     *
     * @param event 点击事件
     * @return 角点 或者null
     */
    private Point findTouchedPoint(MotionEvent event) {
        // Corners win over midpoints: the first corner within 13 dp is returned at once, and only
        // then are edge midpoints tried.
        if (!isPointsValid(cropPoints)) {
            return null;
        }
        Point finalPoint = null;
        float x = event.getX();
        float y = event.getY();
        // The distance is measured in view pixels after mapping each point, so the hit radius does
        // not depend on the image scale.
        for (Point point : cropPoints) {
            int viewX = mapToViewX(point);
            int viewY = mapToViewY(point);
            double distance = Math.sqrt(Math.pow(x - viewX, 2) + Math.pow(y - viewY, 2));
            if (distance < toPixels(13f)) {
                this.indexPoint = -1;
                return point;
            }
        }
        // Needs midPoints filled by a previous buildCropPath, which happens on each draw while
        // hasBoundary is set.
        for (int i = 0; i < midPoints.length; i++) {

            int viewX = mapToViewX(midPoints[i]);
            int viewY = mapToViewY(midPoints[i]);
            double distance = Math.sqrt(Math.pow(x - viewX, 2) + Math.pow(y - viewY, 2));
            if (distance < toPixels(13f)) {
                this.indexPoint = i; //得到点击了几个边框
                finalPoint = midPoints[i];
                Log.d(TAG, "indexPoint : " + indexPoint);
                break;
            }
        }
        return finalPoint;
    }

    /**
     * 获取图片在ImageView上的矩形位置和缩放比例 坐标都是相对ImageView内部的坐标
     * 注意：后续的转化均基于这个矩形
     */
    private void updateBitmapRect() {

        // Reads the image matrix scale and assumes a centred image to get the on-screen image
        // rectangle, which all coordinate mapping depends on.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        // matrixValues is reused to avoid allocating on every draw.
        getImageMatrix().getValues(matrixValues);

        imageScaleX = matrixValues[Matrix.MSCALE_X];
        imageScaleY = matrixValues[Matrix.MSCALE_Y];

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // With a 2000x1500 half-size bitmap in a 1080x1920 view and scale 0.54, this gives
        // 1080x810.
        actualWidth = Math.round(width * imageScaleX);
        actualHeight = Math.round(height * imageScaleY);
        // Centring gives offsets 0 and (1920 - 810) / 2 = 555 in that example; the constructor
        // rejects scale types that are not centred.
        offsetX = (getWidth() - actualWidth) / 2;
        offsetY = (getHeight() - actualHeight) / 2;
        Log.d(TAG,
                "bitmap rect: actwidth:" + actualWidth + ",actheight:" + actualHeight + ",actleft:"
                        + offsetX + ",acttop:" + offsetY + ",mscaleX" + imageScaleX + ",mscaleY"
                        + imageScaleY);
    }

    /**
     * Returns the bitmap currently shown, or null for a missing drawable or one that is not a
     * BitmapDrawable.
     */
    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        }
        return null;
    }

    /**
     * 获取裁剪的坐标点
     *
     * @return 从左上角开始的顺时针方向4个顶点
     */
    private int[] getCropPoints() {
        // Null when there are no corners, which getProcessedImg treats as no boundary.
        if (cropPoints != null && cropPoints.length > 0) {

            // Doubling undoes the halving done in setDocument. The order is clockwise from
            // top-left.
            return new int[]{cropPoints[0].x * 2, cropPoints[0].y * 2,
                    cropPoints[1].x * 2, cropPoints[1].y * 2,
                    cropPoints[2].x * 2, cropPoints[2].y * 2,
                    cropPoints[3].x * 2, cropPoints[3].y * 2
            };
        }
        return null;
    }

    /**
     * Must come before the first setImageBitmap, since that and resetImage, the rotations and
     * touches all call the magnifier.
     */
    public void setMagnifView(MagnifierOverlayView magnifView) {
        this.magnifierView = magnifView;
    }
}
