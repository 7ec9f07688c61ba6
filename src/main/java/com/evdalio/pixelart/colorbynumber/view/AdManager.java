package com.evdalio.pixelart.colorbynumber.view;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * Shows one post menu at a time, laid over the feed just below the tapped more button, or above it
 * where it would not fit below. A second tap for the same post hides it, a tap for another post
 * moves it there, and scrolling the list hides it.
 */
public class AdManager {

    private static AdManager instance;

    private ImageItemHolder menu;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void toggleMenu(View openingView, int position, ImageItemHolder.ImageClickListener listener) {
        if (menu != null) {
            // a menu left on another screen counts as none: it is only taken away
            boolean samePost = menu.getPosition() == position && menu.getWindowToken() == openingView.getWindowToken();
            hideMenu();
            if (samePost) {
                return;
            }
        }
        showMenu(openingView, position, listener);
    }

    private void showMenu(View openingView, int position, ImageItemHolder.ImageClickListener listener) {
        ViewGroup root = ((Activity) openingView.getContext()).findViewById(android.R.id.content);
        menu = new ImageItemHolder(openingView.getContext());
        menu.bind(position, listener);

        int[] viewLocation = new int[2];
        int[] rootLocation = new int[2];
        openingView.getLocationOnScreen(viewLocation);
        root.getLocationOnScreen(rootLocation);
        int width = openingView.getResources().getDimensionPixelSize(R.dimen.feeds_menu_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // kept inside the screen when the button is near its right edge
        params.leftMargin = Math.max(0, Math.min(viewLocation[0] - rootLocation[0], root.getWidth() - width));
        // below the button, or above it where the menu would leave the screen
        menu.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        int buttonTop = viewLocation[1] - rootLocation[1];
        int below = buttonTop + openingView.getHeight();
        params.topMargin = below + menu.getMeasuredHeight() <= root.getHeight()
                ? below : Math.max(0, buttonTop - menu.getMeasuredHeight());
        root.addView(menu, params);
    }

    public void hideMenu() {
        if (menu != null) {
            ViewGroup parent = (ViewGroup) menu.getParent();
            if (parent != null) {
                parent.removeView(menu);
            }
            menu = null;
        }
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // the list also reports (0, 0) after a layout pass, which is no scroll
        if (dx != 0 || dy != 0) {
            hideMenu();
        }
    }
}
