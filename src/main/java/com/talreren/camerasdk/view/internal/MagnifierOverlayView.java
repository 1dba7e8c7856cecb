/*
 * Draws a round magnifier lens over a FrameLayout. setSource records a bitmap, the rectangle it
 * fills in view coordinates and the point to magnify. On first draw the bitmap is painted into a
 * view-sized black bitmap and wrapped in a clamped BitmapShader on an oval ShapeDrawable, and
 * reset drops that drawable so the next draw rebuilds it. drawMagnifier places a white disc
 * holding the lens and a small cross dp(30) from the point, on the side chosen by rotationDegrees,
 * and dispatchDraw wraps it in the transform from setTransform.
 */
package com.talreren.camerasdk.view.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.talreren.camerasdk.R;

public class MagnifierOverlayView extends FrameLayout{

    private static final String TAG = "ContentValues";

    public MagnifierOverlayView(Context context) {
        this(context, null);
    }

    /**
     * Set by setSource; until then drawMagnifier draws nothing.
     */
    boolean hasSource = false;
    private Bitmap sourceBitmap;
    /**
     * regionWidth, regionHeight, regionX and regionY give the rectangle, in view pixels, that
     * sourceBitmap is scaled into when the shader bitmap is built.
     */
    private int regionWidth;
    private int regionHeight;
    private int regionX;
    private int regionY;
    /**
     * The point shown in the middle of the lens; it also anchors where the disc is placed.
     */
    private int centerX;
    private int centerY;

    private ShapeDrawable magnifierDrawable;

    private int pivotX;
    private int pivotY;
    /**
     * Reused on every draw to shift the shader, so no Matrix is allocated per frame.
     */
    private Matrix shaderMatrix = new Matrix();
    private float magnification = 1;
    /**
     * Only -270, -180, -90, 0, 90, 180 and 270 match a case in drawMagnifier; any other value
     * draws no lens.
     */
    private int rotationDegrees = 0;
    /**
     * Stays 0 until setSource sets it to dp(55).
     */
    private float offsetY = 0;

    /**
     * The bitmap is sized from the view, so the view must already be laid out: a zero width or
     * height makes Bitmap.createBitmap throw. Pixels outside the target Rect stay black, and CLAMP
     * repeats the edge pixels beyond the bitmap's bounds.
     */
    public void createShader(Bitmap bitmap, int width, int height, int x, int y) {
        Bitmap tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawColor(Color.BLACK);
        tempCanvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
        tempCanvas.save();
        BitmapShader shader = new BitmapShader(tempBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        magnifierDrawable = new ShapeDrawable(new OvalShape());
        magnifierDrawable.getPaint().setShader(shader);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Log.d(TAG, "draw magf 0...");
        // The transforms are applied after super.dispatchDraw and undone after the lens, so only
        // the magnifier is shifted, rotated and scaled, not the children nor what is drawn later.
        // The order is: move down by offsetY, rotate about the pivot, then scale about the same
        // pivot.
        int saved = canvas.save();
        canvas.translate(0f, offsetY);
        canvas.rotate(rotationDegrees, pivotX, pivotY);
        canvas.scale(magnification, magnification, pivotX, pivotY);
        drawMagnifier(canvas);
        canvas.restoreToCount(saved);


    }

    /**
     * Draws the lens directly, with none of the offset, rotation or scale that dispatchDraw
     * applies.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMagnifier(canvas);
    }

    public MagnifierOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private float density;
    /**
     * density feeds dp(); fillPaint paints the white disc behind the lens and strokePaint draws
     * the cross lines.
     */
    public MagnifierOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(getResources().getColor(R.color.colorCommonBlue));
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeWidth(dp(1.4f));
    }

    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * The radius is getWidth() / 8 with integer division, and the bounds are inset by strokeWidth
     * so the white disc shows as a thin ring. With width 1080 and density 3 the radius is 135 and
     * dp(30) is 90; in case 0 with center (500, 800) the disc sits at (500, 575) and the bounds
     * run from (368, 443) to (632, 707). Cases 90 and -270 place the lens left of the point, 180
     * and -180 below it, 270 and -90 to its right, and 0 above it.
     */
    public void drawMagnifier(Canvas canvas) {
        if (!hasSource) return;
        if (null == magnifierDrawable) {
            createShader(sourceBitmap, regionWidth, regionHeight, regionX, regionY);
        }
        float maginifyRadius = getWidth() / 8;
        int strokeWidth = (int) dp(1);
        float size = dp(5);
        Log.d(TAG, "degrees : " + rotationDegrees);
        switch (rotationDegrees) {
            case -270:
            case 90:
                magnifierDrawable.setBounds(centerX - (int) maginifyRadius * 2 - (int) dp(30) + strokeWidth, centerY - (int) maginifyRadius + strokeWidth, centerX - (int) dp(30) - strokeWidth, centerY + (int) maginifyRadius - strokeWidth);
                canvas.drawCircle(centerX - dp(30) - maginifyRadius, centerY, maginifyRadius, fillPaint);
                // Shifts the shader by (radius - centerX, radius - centerY), so the source pixel
                // at (centerX, centerY) lands at (radius, radius), the middle of a 2 * radius
                // lens.
                shaderMatrix.setTranslate(maginifyRadius - centerX, maginifyRadius - centerY );
                magnifierDrawable.getPaint().getShader().setLocalMatrix(shaderMatrix);
                magnifierDrawable.draw(canvas);
                // The two lines form a cross of length 2 * size, dp(10) in total, through the
                // disc's center.
                canvas.drawLine(centerX - dp(30) - maginifyRadius - size, centerY, centerX - dp(30) - maginifyRadius + size, centerY, strokePaint);
                canvas.drawLine(centerX - dp(30) - maginifyRadius, centerY - size, centerX - dp(30) - maginifyRadius, centerY + size, strokePaint);
                break;
            case -180:
            case 180:
                magnifierDrawable.setBounds(centerX - (int) maginifyRadius + strokeWidth, centerY + strokeWidth + (int) dp(30), centerX + (int) maginifyRadius - strokeWidth, centerY - strokeWidth + (int) dp(30) + (int) maginifyRadius * 2);
                canvas.drawCircle(centerX, centerY + maginifyRadius + dp(30), maginifyRadius, fillPaint);
                shaderMatrix.setTranslate(maginifyRadius - centerX, maginifyRadius - centerY);
                magnifierDrawable.getPaint().getShader().setLocalMatrix(shaderMatrix);
                magnifierDrawable.draw(canvas);
                canvas.drawLine(centerX - size, centerY + maginifyRadius+ dp(30), centerX + size, centerY + maginifyRadius + dp(30), strokePaint);
                canvas.drawLine(centerX, centerY + maginifyRadius + dp(30) - size, centerX, centerY + maginifyRadius + dp(30) + size, strokePaint);
                break;
            case -90:
            case 270:
                magnifierDrawable.setBounds(centerX + strokeWidth + (int) dp(30), centerY - (int) maginifyRadius + strokeWidth, centerX + (int) dp(30) + (int) maginifyRadius * 2 - strokeWidth, centerY + (int) maginifyRadius - strokeWidth);
                canvas.drawCircle(centerX + dp(30) + maginifyRadius, centerY, maginifyRadius, fillPaint);
                shaderMatrix.setTranslate(maginifyRadius - centerX, maginifyRadius - centerY);
                magnifierDrawable.getPaint().getShader().setLocalMatrix(shaderMatrix);
                magnifierDrawable.draw(canvas);
                canvas.drawLine(centerX + dp(30) + maginifyRadius - size, centerY, centerX + dp(30) + maginifyRadius + size, centerY, strokePaint);
                canvas.drawLine(centerX + dp(30) + maginifyRadius, centerY - size, centerX + dp(30) + maginifyRadius, centerY + size, strokePaint);
                break;
            case 0:
                magnifierDrawable.setBounds(centerX - (int) maginifyRadius + strokeWidth, centerY + strokeWidth - (int) dp(30) - (int) maginifyRadius * 2 , centerX + (int) maginifyRadius - strokeWidth, centerY - strokeWidth - (int) dp(30));
                canvas.drawCircle(centerX, centerY - maginifyRadius - dp(30), maginifyRadius, fillPaint);
                shaderMatrix.setTranslate(maginifyRadius - centerX, maginifyRadius - centerY);
                magnifierDrawable.getPaint().getShader().setLocalMatrix(shaderMatrix);
                magnifierDrawable.draw(canvas);
                canvas.drawLine(centerX - size, centerY - maginifyRadius- dp(30), centerX + size, centerY - maginifyRadius - dp(30), strokePaint);
                canvas.drawLine(centerX, centerY - maginifyRadius- dp(30) - size, centerX, centerY - maginifyRadius - dp(30) + size, strokePaint);
                break;
        }


    }

    /**
     * Only the fields change; a shader built earlier stays in use until reset() clears it. offsetY
     * is set here to dp(55), which dispatchDraw uses to move the lens down.
     */
    public void setSource(Bitmap source, int width, int height, int x, int y, int centerX, int centerY) {
        sourceBitmap = source;
        regionWidth = width;
        regionHeight = height;
        regionX = x;
        regionY = y;
        this.centerX = centerX;
        this.centerY = centerY;
        offsetY = dp(55);
        hasSource = true;
        invalidate();
    }

    private float dp(float value) {
        return value * density;
    }

    /**
     * Does not invalidate; the shader is rebuilt from the current source at the next draw.
     */
    public void reset() {
        magnifierDrawable = null;
    }

    /**
     * Does not invalidate; the new rotation, pivot and scale apply from the next draw.
     */
    public void setTransform(int rotationDegrees, int pivotX, int pivotY, float magnification) {
        this.rotationDegrees = rotationDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.magnification = magnification;
    }

}
