package com.talreren.camerasdk.view.popmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame of a PopupMenuView: a rounded bubble with a bulge (a small triangle) on one side,
 * pointing at the view the menu was shown for. Children that are BulgeListeners learn on which
 * side the bulge is and how far it reaches in, so they can keep clear of it.
 */
public class PopMenuBulge extends FrameLayout {

    public interface BulgeListener {
        /**
         * @param side the side of the popup the bulge is on (a PopupMenuView SITE_ value)
         * @param height how far the bulge reaches in, in pixels
         */
        void onBulgeChanged(int side, int height);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int bulgeHeight;
    private final float radius;
    private int side = PopupMenuView.SITE_TOP;
    private int offset;

    public PopMenuBulge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp, and the corner radius below is the same value.
        bulgeHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
        radius = bulgeHeight;
        // Black at alpha 0xCC, that is 204 of 255, about 80 % opaque.
        paint.setColor(Color.argb(0xCC, 0, 0, 0));
        // FrameLayout skips onDraw by default. Without this the bubble is never drawn.
        setWillNotDraw(false);
    }

    /**
     * Puts the bulge on that side of the popup, its tip at offset pixels along the side.
     */
    void setBulge(int side, int offset) {
        this.side = side;
        this.offset = offset;
        // Only direct children that are BulgeListeners are told.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BulgeListener) {
                ((BulgeListener) child).onBulgeChanged(side, bulgeHeight);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), b = bulgeHeight;
        // The body leaves a strip the bulge's height deep on the bulge's side, and the triangle is
        // drawn in that strip.
        RectF body = new RectF(side == PopupMenuView.SITE_LEFT ? b : 0, side == PopupMenuView.SITE_TOP ? b : 0,
                side == PopupMenuView.SITE_RIGHT ? w - b : w, side == PopupMenuView.SITE_BOTTOM ? h - b : h);
        path.reset();
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        // the tip stays where the bubble can hold the triangle's base
        boolean horizontal = side == PopupMenuView.SITE_TOP || side == PopupMenuView.SITE_BOTTOM;
        // With w 200 and radius and b both 8, the tip is kept within 16..184, so an offset of 0
        // gives 16.
        float tip = Math.max(radius + b, Math.min((horizontal ? w : h) - radius - b, offset));
        switch (side) {
            case PopupMenuView.SITE_TOP:
                // The tip touches the outer edge. The base, 2b wide and centred on the tip, sits
                // on the body's edge.
                triangle(tip, 0, tip - b, b, tip + b, b);
                break;
            case PopupMenuView.SITE_BOTTOM:
                triangle(tip, h, tip - b, h - b, tip + b, h - b);
                break;
            case PopupMenuView.SITE_LEFT:
                triangle(0, tip, b, tip - b, b, tip + b);
                break;
            default:
                triangle(w, tip, w - b, tip - b, w - b, tip + b);
                break;
        }
        // The body and triangle are one path, so a single fill draws both. The children are drawn
        // over it afterwards.
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    private void triangle(float x0, float y0, float x1, float y1, float x2, float y2) {
        // Each triangle is built on its own and then added to the shared path, which the next draw
        // resets.
        Path triangle = new Path();
        triangle.moveTo(x0, y0);
        triangle.lineTo(x1, y1);
        triangle.lineTo(x2, y2);
        triangle.close();
        path.addPath(triangle);
    }
}
