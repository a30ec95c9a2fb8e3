/*
 * Moves a dragged view vertically while it is dragged over the view this listener watches, and
 * reports each placement to a callback. onDrag records the start point on the first enter of a
 * drag. It tracks whether the drag has left the target or risen above the minimum Y, and passes
 * the view held in the drag's local state to redrawBtnAdd. That helper keeps the position within
 * the display, sets the view's top margin and calls OnResultListener with the new position and the
 * exit flag. The two flags persist across the events of one drag and are cleared when it ends.
 */
package com.cyrobex.interfaces;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.util.GuiUtils;

public class MyDragListener implements View.OnDragListener{
    private Drawable enterShape, normalShape;
    private Activity mActivity;
    /**
     * Set when the drag leaves the target and cleared on re-entry or when the drag ends; while it
     * is set, the min-Y check is frozen.
     */
    private boolean mIsExited;
    /**
     * True while the pointer is inside the target but above mMinY; together with mIsExited it
     * marks the drag as outside, both for the handler and for the restore on end.
     */
    private boolean mIsMinExited;
    private OnResultListener mHandler;
    /**
     * Threshold in the target's Y coordinates; it stays 0 until setMinY is called.
     */
    private float mMinY;
    /**
     * Start X is reused for every placement, so the dragged view only moves vertically.
     */
    private int mOriginalX;
    private int mOriginalY;

    public MyDragListener(Activity activity, OnResultListener handler){
        mActivity = activity;
        mHandler = handler;

        enterShape = mActivity.getResources().getDrawable(R.drawable.shape_droptarget);
        normalShape = mActivity.getResources().getDrawable(R.drawable.shape);
    }

    public void setMinY(float minY) {
        mMinY = minY;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // The first enter of a drag records the start point. Re-entering after an exit keeps
            // it, so the restore position is kept.
            case DragEvent.ACTION_DRAG_ENTERED:
                if(mIsExited){
                    mIsExited = false;
                }else{
                    mOriginalX = (int)event.getX();
                    mOriginalY = (int)event.getY();
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // The drag must have been started with the dragged View as its local state,
                // otherwise this cast throws.
                View view = (View) event.getLocalState();
                int x = mOriginalX;
                int y = (int)event.getY();

                if(!mIsExited) {
                    // Example with mMinY 200: y 150 sets the flag, and a later y 250 clears it.
                    if (!mIsMinExited && y < mMinY) {
                        mIsMinExited = true;
                    } else if (mIsMinExited && y >= mMinY) {
                        mIsMinExited = false;
                    }
                }

                redrawBtnAdd(view, x, y, event);

                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                mIsExited = true;
                break;
            case DragEvent.ACTION_DROP:
                // Dropped, reposition the dragged view
                view = (View) event.getLocalState();

                redrawBtnAdd(view, mOriginalX, (int)event.getY(), event);

                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                mOriginalX = -1;
                // Only a drag that finished outside the target or above mMinY is placed again at
                // its recorded start Y.
                if(mIsExited || mIsMinExited) {
                    view = (View) event.getLocalState();

                    redrawBtnAdd(view, mOriginalX, mOriginalY, event);

                    view.setVisibility(View.VISIBLE);
                }
                // The next drag starts afresh and records its own start point.
                mIsExited = false;
                mIsMinExited = false;
                break;
            default:
                break;
        }
        // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
        // receiving the rest of the drag's events.
        return true;
    }

    private void redrawBtnAdd(View view, int x, int y, DragEvent event){
        int maxWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int maxHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();

        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));

        int height = view.getMeasuredHeight();
        int width = view.getMeasuredWidth();

        int statusBar = GuiUtils.getStatusBarHeight(mActivity);
        int margin16 = (int)GuiUtils.convertDpToPixel(16, mActivity);

        // Example with a 1080 px display, a 200 px wide view and a 48 px margin: x 1000 overflows,
        // giving 832; x 500 gives 400; x 150 would go negative, giving 100.
        int l = view.getWidth() + x > maxWidth ?
                ( maxWidth - margin16 - view.getWidth() ) :
                ( x - view.getWidth() < 0 ? view.getWidth() / 2 : x - view.getWidth() / 2 );
        int bottomY = y + view.getHeight();
        // The same rule applies vertically, keeping the status bar height plus twice the margin
        // clear at the bottom.
        int t = bottomY > maxHeight - statusBar ?
                ( maxHeight - statusBar - margin16 * 2 - view.getHeight() ) :
                ( y - view.getHeight() < 0 ? view.getHeight() / 2 : y - view.getHeight() / 2 );

        // The view's parent must be a RelativeLayout, otherwise this cast throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The margin sits half a view height above t; for example, t 500 with a 100 px high view
        // gives topMargin 450, while the handler still receives t.
        layoutParams.topMargin = t - (view.getHeight() / 2);
        view.setLayoutParams(layoutParams);

        mHandler.OnResult(view, l, t, mOriginalX, mOriginalY, mIsExited || mIsMinExited, event);
    }

    public interface OnResultListener{
        void OnResult(View view, int x, int y, int originalX, int originalY, boolean isExited, DragEvent event);
    }
}
