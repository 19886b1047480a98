/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small side menu with no drag
 * gestures and no animation. attachToActivity moves the activity's content into this layout and
 * puts this layout in its place. The menu view lies behind on the left and fills the width less
 * the behind offset; showing it moves the content right by the menu's width, so the menu can be
 * seen and clicked, and showing the content moves it back and hides the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu slides in from the left; the only mode. */
    public static final int LEFT = 0;
    /** Touch mode above the menu; stored only, as there are no gestures. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** attachToActivity takes the activity's content view (android.R.id.content). */
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private View menu;
    private boolean menuShowing = false;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private boolean slidingEnabled = true;
    private int behindOffset = 0;
    private int shadowWidth = 0;
    private int shadowDrawableRes = 0;
    private float fadeDegree = 0f;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        menuFrame.setVisibility(INVISIBLE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int dimenRes) {
        shadowWidth = getResources().getDimensionPixelSize(dimenRes);
    }

    public void setShadowDrawable(int drawableRes) {
        shadowDrawableRes = drawableRes;
    }

    /** The width of content left in sight on the right while the menu shows. */
    public void setBehindOffsetRes(int dimenRes) {
        behindOffset = getResources().getDimensionPixelSize(dimenRes);
        LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
        params.rightMargin = behindOffset;
        menuFrame.setLayoutParams(params);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /**
     * Moves the views now in the activity's content view into this layout, keeping their layout
     * parameters, and puts this layout in the content view instead.
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionBarOverlay) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(0);
            if (params instanceof LayoutParams) {
                contentFrame.addView(child, params);
            } else {
                contentFrame.addView(child);
            }
        }
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout with this view's context, so android:onClick reaches the activity. */
    public void setMenu(int layoutRes) {
        menuFrame.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, false);
        menuFrame.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    public void showContent() {
        menuShowing = false;
        applyState();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        contentFrame.setTranslationX(menuShowing ? menuFrame.getWidth() : 0);
    }

    private void applyState() {
        menuFrame.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        contentFrame.setTranslationX(menuShowing ? menuFrame.getWidth() : 0);
        requestLayout();
    }
}
