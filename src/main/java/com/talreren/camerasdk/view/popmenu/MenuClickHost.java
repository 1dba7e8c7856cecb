/*
 * Lays out a popup menu's items as text views with the icon drawn above the title, each reporting
 * its tap with its position. PopupMenuView.show calls setMenus before each display, and
 * PopMenuBulge calls onBulgeChanged whenever the bulge moves. The bulge's depth is then added to
 * the padding of that one side, so the items stay inside the bubble.
 */
package com.talreren.camerasdk.view.popmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The row of a PopupMenuView's items: one view per OptionMenu (icon above title), whose tap goes
 * to the MenuClickListener with the item's position. It keeps clear of the popup's bulge by
 * padding the side the bulge is on.
 */
public class MenuClickHost extends LinearLayout implements PopMenuBulge.BulgeListener {

    public interface MenuClickListener {
        /**
         * @return true when the click was handled, which closes the menu
         */
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private final int padding;
    private final int iconSize;

    public MenuClickHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp converts density-independent units, e.g. 8 dp at density 2.0 is 16 pixels.
        padding = dp(8);
        iconSize = dp(24);
        setPadding(padding, padding, padding, padding);
    }

    void setMenus(List<OptionMenu> menus, final MenuClickListener listener) {
        // Earlier item views are dropped so that repeated calls replace the row instead of
        // appending to it.
        removeAllViews();
        for (int i = 0; i < menus.size(); i++) {
            final int position = i;
            final OptionMenu menu = menus.get(i);
            TextView item = new TextView(getContext());
            item.setText(menu.getTitle());
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, 0, padding, 0);
            Drawable icon = menu.getIcon();
            if (icon != null) {
                // mutate detaches the drawable's constant state, so changes made here do not reach
                // other drawables loaded from the same resource.
                icon = icon.mutate();
                icon.setBounds(0, 0, iconSize, iconSize);
                // setCompoundDrawables draws with the drawable's own bounds, hence the bounds set
                // just above.
                item.setCompoundDrawables(null, icon, null, null);
            }
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The result is ignored here; PopupMenuView's wrapping listener uses it to
                        // decide whether to dismiss.
                        listener.onOptionMenuClick(position, menu);
                    }
                }
            });
            addView(item);
        }
    }

    @Override
    public void onBulgeChanged(int side, int height) {
        // E.g. a bulge of 16 pixels on SITE_TOP with 16-pixel base padding gives a top padding of
        // 32, and 16 on the other three sides.
        setPadding(padding + (side == PopupMenuView.SITE_LEFT ? height : 0),
                padding + (side == PopupMenuView.SITE_TOP ? height : 0),
                padding + (side == PopupMenuView.SITE_RIGHT ? height : 0),
                padding + (side == PopupMenuView.SITE_BOTTOM ? height : 0));
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, so small values on low-density screens do not truncate to
        // zero.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
