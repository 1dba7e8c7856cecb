package com.talreren.camerasdk.view.popmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talreren.camerasdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of a menu's items, shown next to a view. Its layout is a PopMenuBulge holding a
 * MenuClickHost (id menu_host) for the items. The sites say where, around the view, the popup may
 * go, in order of preference: the first with room is taken. A click that the listener handles
 * closes the popup.
 */
public class PopupMenuView extends PopupWindow {

    public static final int SITE_TOP = 0;
    public static final int SITE_RIGHT = 1;
    public static final int SITE_BOTTOM = 2;
    public static final int SITE_LEFT = 3;

    private final Context context;
    private final PopMenuBulge bulge;
    private final MenuClickHost host;
    private final List<OptionMenu> menuItems = new ArrayList<>();
    /**
     * By default the popup goes below the anchor, or above it when there is no room below.
     */
    private int[] sites = {SITE_BOTTOM, SITE_TOP};
    private MenuClickHost.MenuClickListener listener;

    public PopupMenuView(Context context, int layoutRes) {
        super(context);
        this.context = context;
        // The layout's root must be a PopMenuBulge, or the cast throws. With a null parent the
        // root's layout params are dropped, and the window sizes it by content.
        bulge = (PopMenuBulge) LayoutInflater.from(context).inflate(layoutRes, null);
        host = bulge.findViewById(R.id.menu_host);
        setContentView(bulge);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Transparent, so what shows is only the bubble that PopMenuBulge draws.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Inflates the menu resource into the menu and takes its visible items, in order.
     */
    public void inflate(int menuRes, Menu menu) {
        new MenuInflater(context).inflate(menuRes, menu);
        // Each call replaces the items. Visible items already in the menu are taken too.
        menuItems.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // A null title becomes "null".
                menuItems.add(new OptionMenu(String.valueOf(item.getTitle()), item.getIcon()));
            }
        }
    }

    public List<OptionMenu> getMenuItems() {
        return menuItems;
    }

    public void setOnMenuClickListener(MenuClickHost.MenuClickListener listener) {
        this.listener = listener;
    }

    public void setSites(int... sites) {
        // The array is kept as given. An empty one means below, with no room check.
        this.sites = sites;
    }

    /**
     * Shows the items next to the anchor, or moves and refreshes the popup when it is showing.
     */
    public void show(View anchor) {
        host.setMenus(menuItems, new MenuClickHost.MenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                if (listener != null && listener.onOptionMenuClick(position, menu)) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        View root = anchor.getRootView();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int ax = location[0], ay = location[1], aw = anchor.getWidth(), ah = anchor.getHeight();

        // Used when no site has room, and the popup may then reach past the window.
        int site = sites.length > 0 ? sites[0] : SITE_BOTTOM;
        for (int candidate : sites) {
            // The bulge goes on the side facing the anchor, the opposite side, so (site + 2) % 4
            // turns SITE_BOTTOM (2) into SITE_TOP (0). Its padding changes the size, so the bulge
            // is set before measuring.
            bulge.setBulge((candidate + 2) % 4, 0);
            bulge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = bulge.getMeasuredWidth(), h = bulge.getMeasuredHeight();
            if ((candidate == SITE_BOTTOM && ay + ah + h <= root.getHeight())
                    || (candidate == SITE_TOP && ay - h >= 0)
                    || (candidate == SITE_RIGHT && ax + aw + w <= root.getWidth())
                    || (candidate == SITE_LEFT && ax - w >= 0)) {
                site = candidate;
                break;
            }
        }
        bulge.setBulge((site + 2) % 4, 0);
        bulge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = bulge.getMeasuredWidth(), h = bulge.getMeasuredHeight();

        // the popup's top-left in the window, kept inside it; the bulge points at the anchor's
        // centre
        int left, top, tip;
        if (site == SITE_TOP || site == SITE_BOTTOM) {
            // Centred on the anchor and kept in the window. With a 1080 px root, w 300 and an
            // anchor at 900 that is 100 px wide, the centred left is 800, kept to 780.
            left = Math.max(0, Math.min(root.getWidth() - w, ax + (aw - w) / 2));
            top = site == SITE_BOTTOM ? ay + ah : ay - h;
            // Measured from the popup's left, so the tip follows the clamping. In that example it
            // is 900 + 50 - 780 = 170.
            tip = ax + aw / 2 - left;
        } else {
            left = site == SITE_RIGHT ? ax + aw : ax - w;
            top = Math.max(0, Math.min(root.getHeight() - h, ay + (ah - h) / 2));
            tip = ay + ah / 2 - top;
        }
        // Same side as when measured, so w and h still hold. Only the tip moves.
        bulge.setBulge((site + 2) % 4, tip);

        // drop-down offsets are from the anchor's bottom-left corner
        int xoff = left - ax, yoff = top - (ay + ah);
        if (isShowing()) {
            // update moves and resizes the open popup instead of opening a second one.
            update(anchor, xoff, yoff, w, h);
        } else {
            showAsDropDown(anchor, xoff, yoff);
        }
    }
}
