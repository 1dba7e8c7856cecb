package com.talreren.camerasdk.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay over the camera preview that draws the detected document boundary: the four
 * corners (x,y pairs, top-left, top-right, bottom-right, bottom-left, in the view's pixels) joined
 * in the boundary colour and thickness, on a canvas turned by the canvas degree about its centre.
 */
public class HUDCanvasView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float[] points;
    private int degree;

    public HUDCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke only, so the boundary is outlined and never filled. Round joins soften the four
        // corners.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setBoundaryPoints(float[] points) {
        // The array is held as given, not copied, and is drawn at the view's next drawing.
        this.points = points;
    }

    public void setBoundaryColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        paint.setColor(Color.parseColor(color));
    }

    public void setBoundaryThickness(int thickness) {
        paint.setStrokeWidth(thickness);
    }

    public void setCanvasDegree(int degree) {
        this.degree = degree;
    }

    /**
     * Removes the boundary; the view is empty at its next drawing.
     */
    public void clear() {
        points = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) {
            return;
        }
        path.reset();
        // Exactly the first eight values are read. A shorter array throws here, and values after
        // the eighth are ignored.
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
        canvas.save();
        // Turning about the centre keeps the boundary centred for any degree. The restore below
        // keeps the rotation from reaching later drawing.
        canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
