/*
 * Shows a vertical window of adapter item views around a current index and lets the user drag
 * through them. updateItems builds child views for the current item and its neighbours, reusing
 * views it removed earlier. onMeasure sizes the wheel from the widest child and the row height.
 * onLayout stacks the children so the current item sits on the centre row, shifted by the drag
 * offset. Touch handling turns vertical drags beyond the touch slop into doScroll calls, which
 * change the current item every half row and tell scroll listeners when the drag starts and ends.
 * Taps on children reach the clicking listeners with the item index.
 */
package com.cyrobex.tdlink.bm.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker. Shows the adapter's items with the current item in the centre row, between two
 * lines. Dragging moves the current item; tapping an item row reports that item's index to the
 * clicking listeners.
 */
public class WheelView extends ViewGroup {

    private WheelViewAdapter mViewAdapter;
    /**
     * Index of the centred item. setCurrentItem and doScroll keep it between 0 and the item count
     * minus one, and setViewAdapter resets it to 0.
     */
    private int mCurrentItem;
    /**
     * Number of rows the wheel asks for in onMeasure. updateItems builds half of it, plus one, on
     * each side of the current item.
     */
    private int mVisibleItems = 5;
    private TDLinkEnum.Alignment mTextAlign = TDLinkEnum.Alignment.Center;
    private String mCenterRectText;
    /**
     * Starts at 40 dp (80 px at density 2) and is replaced by the first child's measured height on
     * every measure pass. Layout, the centre lines and the drag steps all use this value.
     */
    private int mItemHeight;
    // index of the first child view; children hold consecutive items
    private int mFirstItem;
    // pixels the items are moved down from their resting place while dragging
    private int mScrollingOffset;
    /**
     * True from the moment a drag passes the touch slop until the finger lifts or the gesture is
     * cancelled. While it is true, onInterceptTouchEvent takes events away from the children.
     */
    private boolean mIsScrolling;
    /**
     * Where the finger went down; the slop is measured from this point.
     */
    private float mDownY;
    /**
     * Y of the last move applied by doScroll; each move scrolls by the difference from it.
     */
    private float mLastY;
    private int mTouchSlop;
    private Paint mLinePaint = new Paint();
    private Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Views removed by updateItems wait here and are handed to the adapter as convertView.
     */
    private List<View> mRecycledViews = new ArrayList<View>();
    private List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
    private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private OnClickListener mItemOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This works only because the children hold consecutive items starting at mFirstItem.
            // For example, with first item 7, a tap on child 3 reports item 10.
            int itemIndex = mFirstItem + indexOfChild(v);
            // Iterates over a copy, so a listener may add or remove listeners during the call.
            for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
                listener.onItemClicked(WheelView.this, itemIndex);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // How far the finger must move before a touch counts as a drag rather than a tap.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mItemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(2);
        mCenterTextPaint.setColor(Color.DKGRAY);
        mCenterTextPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public WheelViewAdapter getViewAdapter() {
        return mViewAdapter;
    }

    /**
     * Shows the adapter's items from the first one. A null adapter empties the wheel.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        mCurrentItem = 0;
        mScrollingOffset = 0;
        // The old views were built by the previous adapter, so they are dropped instead of being
        // offered for reuse.
        mRecycledViews.clear();
        removeAllViews();
        updateItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Moves the given item to the centre. An index outside the items is taken as the nearest
     * item; with no items nothing changes.
     */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        // Out-of-range indexes are clamped: -3 becomes 0, and 12 with 10 items becomes 9.
        mCurrentItem = Math.max(0, Math.min(index, mViewAdapter.getItemsCount() - 1));
        // A zero offset puts the chosen item exactly on the centre row.
        mScrollingOffset = 0;
        updateItems();
    }

    public void setVisibleItems(int count) {
        // The number of rows that get built depends on this count, so the children are rebuilt.
        mVisibleItems = count;
        updateItems();
    }

    public void setTextAlign(TDLinkEnum.Alignment align) {
        mTextAlign = align;
        // Alignment is read only in onLayout, so a layout pass is enough.
        requestLayout();
    }

    /**
     * Label drawn at the right end of the centre row.
     */
    public void setCenterRectText(String text, int textSize) {
        mCenterRectText = text;
        mCenterTextPaint.setTextSize(textSize);
        // The label is painted in dispatchDraw rather than held in a child, so a redraw is enough.
        invalidate();
    }

    public List<OnWheelClickedListener> getClickingListeners() {
        // Returns the live list, so changes made through it affect later taps.
        return mClickingListeners;
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * Rebuilds the child views for the items around the current one: the visible rows plus one
     * more at each end, which come into view while dragging.
     */
    private void updateItems() {
        for (int i = 0; i < getChildCount(); i++) {
            // Every current child goes into the pool first; removeAllViews then detaches them all.
            mRecycledViews.add(getChildAt(i));
        }
        removeAllViews();
        if (mViewAdapter != null) {
            // With 5 visible rows, half is 3. For current item 10 that builds items 7 to 13, while
            // current item 0 builds only 0 to 3.
            int half = mVisibleItems / 2 + 1;
            mFirstItem = Math.max(0, mCurrentItem - half);
            int last = Math.min(mViewAdapter.getItemsCount() - 1, mCurrentItem + half);
            for (int index = mFirstItem; index <= last; index++) {
                // The oldest pooled view is reused first. A null convertView makes the adapter
                // build a new view.
                View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(0);
                View view = mViewAdapter.getItem(index, convertView, this);
                // Every row gets the same listener, which works out the item from the row's
                // position.
                view.setOnClickListener(mItemOnClickListener);
                addView(view);
            }
        }
        // The set of children has changed, so both size and drawing must be redone.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified height lets each child report its natural height.
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            if (i == 0) {
                // Every row is then laid out at the first child's height, whatever the other
                // children measure.
                mItemHeight = child.getMeasuredHeight();
            }
        }
        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // For example, 80 px rows times 5 visible rows give 400 px plus padding. resolveSize lets
        // an exact height from the parent win.
        int height = resolveSize(mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Worked example: with centre 200, row height 80, first item 7, current item 10 and no
        // offset, top is 200 - 40 - 240 = -80. Child 3, which holds item 10, then spans 160 to
        // 240, centred on 200.
        int top = getCenterY() - mItemHeight / 2 + (mFirstItem - mCurrentItem) * mItemHeight + mScrollingOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int left;
            if (mTextAlign == TDLinkEnum.Alignment.Left) {
                left = getPaddingLeft();
            } else if (mTextAlign == TDLinkEnum.Alignment.Right) {
                left = width - getPaddingRight() - childWidth;
            } else {
                // Centre is also used for any alignment other than Left or Right.
                left = (width - childWidth) / 2;
            }
            // Each child gets the row height even if its own measured height differs.
            child.layout(left, top, left + childWidth, top + mItemHeight);
            top += mItemHeight;
        }
    }

    private int getCenterY() {
        // The vertical middle of the area inside the top and bottom padding.
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the centre lines and label lie on top of them.
        super.dispatchDraw(canvas);
        // the centre row is marked by a line above and below it
        int centerY = getCenterY();
        int rectTop = centerY - mItemHeight / 2;
        int rectBottom = rectTop + mItemHeight;
        canvas.drawLine(0, rectTop, getWidth(), rectTop, mLinePaint);
        canvas.drawLine(0, rectBottom, getWidth(), rectBottom, mLinePaint);
        if (mCenterRectText != null) {
            // The ascent is negative, so this centres the text's glyph box on centerY. For
            // example, ascent -30 and descent 8 give y = centerY + 11.
            float y = centerY - (mCenterTextPaint.ascent() + mCenterTextPaint.descent()) / 2;
            // The paint is right-aligned, so x marks where the text ends: a quarter row in from
            // the right padding.
            canvas.drawText(mCenterRectText, getWidth() - getPaddingRight() - mItemHeight / 4, y, mCenterTextPaint);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state at once instead of after a delay.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is recorded here as well, because a child may consume the down
                // and this view's onTouchEvent would then never see it.
                mDownY = ev.getY();
                mLastY = mDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                startScrollingIfDragged(ev.getY());
                break;
        }
        // Returns false until a drag has started, so taps still reach the children. Once a drag
        // starts, it returns true and takes the rest of the gesture from the child.
        return mIsScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                startScrollingIfDragged(ev.getY());
                if (mIsScrolling) {
                    // Scrolls by the movement since the last applied move, cut to whole pixels.
                    doScroll((int) (ev.getY() - mLastY));
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsScrolling) {
                    mIsScrolling = false;
                    // rest on the current item
                    mScrollingOffset = 0;
                    // Lays the children out again so the current item returns to the centre row.
                    requestLayout();
                    // Listeners are told only after the offset is cleared, so they see the wheel
                    // resting on its final item.
                    for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        // Always returns true, so the wheel keeps receiving moves even when no child took the
        // down.
        return true;
    }

    private void startScrollingIfDragged(float y) {
        // No drag starts without an adapter, which doScroll then relies on.
        if (!mIsScrolling && mViewAdapter != null && Math.abs(y - mDownY) > mTouchSlop) {
            mIsScrolling = true;
            // Scrolling counts from this point, so the slop distance is not added as a sudden
            // jump.
            mLastY = y;
            if (getParent() != null) {
                // Keeps ancestors such as scrolling containers from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Moves the items by dy pixels. Each half row passed makes the next item the current one; the
     * first and last items stop the drag.
     */
    private void doScroll(int dy) {
        // If no row height has been measured yet, there is nothing to scroll by.
        if (mItemHeight <= 0) {
            return;
        }
        int oldItem = mCurrentItem;
        // With an empty adapter this is -1; both loops then stop at once, and the check below
        // clears the offset.
        int lastItem = mViewAdapter.getItemsCount() - 1;
        mScrollingOffset += dy;
        // Dragging down shows earlier items. For example, with 80 px rows, an offset of 30 plus dy
        // 20 makes 50, which is past 40; the current item drops by one and the offset becomes -30.
        while (mScrollingOffset > mItemHeight / 2 && mCurrentItem > 0) {
            mCurrentItem--;
            mScrollingOffset -= mItemHeight;
        }
        while (mScrollingOffset < -mItemHeight / 2 && mCurrentItem < lastItem) {
            mCurrentItem++;
            mScrollingOffset += mItemHeight;
        }
        // At the first or last item, any offset pointing past the end is dropped, so the wheel
        // stops there instead of scrolling into empty space.
        if ((mCurrentItem <= 0 && mScrollingOffset > 0) || (mCurrentItem >= lastItem && mScrollingOffset < 0)) {
            mScrollingOffset = 0;
        }
        if (mCurrentItem != oldItem) {
            // A new current item shifts the window of built items, so the children are rebuilt.
            // Otherwise the same children only move.
            updateItems();
        } else {
            requestLayout();
        }
    }
}
