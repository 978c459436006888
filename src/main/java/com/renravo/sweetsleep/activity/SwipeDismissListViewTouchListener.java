/*
 * ACTION_DOWN records the touched row, its position, the raw start point and a new VelocityTracker
 * in fields. Those fields live until reset runs on ACTION_UP or ACTION_CANCEL. ACTION_MOVE turns
 * the gesture into a swipe once horizontal travel passes both the touch slop and the vertical
 * travel. ACTION_UP then picks between dismiss and a spring-back. The scroll listener from
 * makeScrollListener sets mPaused, so it must be installed on the same list for pausing to work.
 */
package com.renravo.sweetsleep.activity;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a ListView row be swiped sideways to dismiss it. A row dragged past half the list width, or
 * flicked quickly, slides out and is reported through DismissCallbacks.onDismiss; a shorter, slower
 * drag springs back. Touches that are not a swipe go on to the ListView, so clicks and long presses
 * still work.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on every down. onDismiss runs only after the slide-out animation has
     * ended, with a one-element array.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView mListView;
    private DismissCallbacks mCallbacks;
    private int mSlop;
    private int mMinFlingVelocity;
    private long mAnimationTime;

    private float mDownX;
    private float mDownY;
    /**
     * This is INVALID_POSITION whenever no gesture is being tracked.
     */
    private int mDownPosition;
    private View mDownView;
    private VelocityTracker mVelocityTracker;
    private boolean mSwiping;
    private boolean mPaused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.mListView = listView;
        this.mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The limit is in pixels per second. For example, a scaled minimum of 50 gives 800 px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16; // a flick, not a slow drag
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Swiping is paused while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only finger-driven scrolling pauses swiping. Idle and fling states clear the
                // pause.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Down is never consumed, so the list still receives it for clicks, long presses
                // and scrolling.
                if (mPaused) return false;
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position == ListView.INVALID_POSITION || !mCallbacks.canDismiss(position)) return false;
                // getChildAt counts only visible children. For example, adapter position 12 with
                // first visible position 10 is child 2.
                mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                if (mDownView == null) return false;
                mDownPosition = position;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // The tracker is created only here, so MOVE and UP ignore gestures that started on
                // a row that cannot be dismissed.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) break;
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // Example with slop 16: dx 20 and dy 5 starts a swipe, while dx 20 and dy 25 does
                // not. Once a swipe starts, the test is not repeated.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    // This keeps the list, and its parents, from turning the rest of the gesture
                    // into a scroll.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list's own press and long press are cancelled once the row is swiped.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    // The row follows the finger's raw horizontal travel. Returning true consumes
                    // the move so the list does not scroll.
                    mDownView.setTranslationX(deltaX);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) break;
                // The value is read before reset clears it. UP is consumed only after a swipe, so
                // a plain tap still reaches the list as a click.
                boolean swiped = mSwiping;
                if (mSwiping) {
                    mVelocityTracker.addMovement(event);
                    // The unit 1000 gives pixels per second, the same unit as mMinFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float deltaX = event.getRawX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    float velocityY = mVelocityTracker.getYVelocity();
                    // A fling must be fast enough, mostly horizontal, and in the drag's direction,
                    // so flicking back toward the start does not dismiss.
                    boolean fling = Math.abs(velocityX) >= mMinFlingVelocity
                            && Math.abs(velocityX) > Math.abs(velocityY)
                            && (velocityX > 0) == (deltaX > 0);
                    // With a 1080 px list the threshold is 540. A slow 600 px drag dismisses,
                    // while a slow 300 px drag springs back.
                    if (Math.abs(deltaX) > mListView.getWidth() / 2 || fling) {
                        dismiss(mDownView, mDownPosition, deltaX > 0);
                    } else {
                        mDownView.animate().translationX(0).setDuration(mAnimationTime);
                    }
                }
                // Resetting right away is fine, because dismiss keeps the row and position in its
                // own final copies.
                reset();
                return swiped;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mSwiping && mDownView != null) {
                    mDownView.animate().translationX(0).setDuration(mAnimationTime);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void dismiss(final View row, final int position, boolean toRight) {
        // Sliding by the full list width moves the row entirely out of view.
        int width = mListView.getWidth();
        row.animate().translationX(toRight ? width : -width).setDuration(mAnimationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The callback receives only the position and has to remove the item
                        // itself.
                        mCallbacks.onDismiss(mListView, new int[]{position});
                        // The adapter recycles rows, so the row is put back in place.
                        row.setTranslationX(0);
                    }
                });
    }

    /**
     * mPaused is left alone, since only the scroll listener owns it.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
