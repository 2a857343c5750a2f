/*
 * Turns taps and straight swipes on one view into five event types for a single listener. The
 * constructor installs the detector as the view's touch listener. ACTION_DOWN records the start
 * point. ACTION_UP measures the movement along whichever axis moved more and compares it with 50
 * pixels: a larger move is a swipe in that direction, a shorter one a click. Each event goes
 * through a public on* method that calls the listener with the view, or logs an error when no
 * listener is set. Those methods can also be called directly.
 */
package com.renvaren.dmd2launcher.NEW.Utility;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener
{
    private final View v;
    private onSwipeEvent swipeEventListener;
    /**
     * Start point of the current gesture, in the view's local pixel coordinates; it is overwritten
     * on each ACTION_DOWN and read on ACTION_UP.
     */
    private float downX , downY;
    public SwipeDetector(View v)
    {
        this.v = v;
        // Replaces any touch listener already set on the view, since a view holds only one.
        v.setOnTouchListener(this);
    }

    public void setOnSwipeListener(onSwipeEvent swipeEventListener)
    {
        try
        {
            this.swipeEventListener = swipeEventListener;
        }
        catch(ClassCastException e)
        {
            //log exception to guide the caller to pass an implemented class object.
            Log.e("DMD2","please pass SwipeDetector.onSwipeEvent Interface instance",e);
        }
    }

    public enum SwipeTypeEnum
    {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT,
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP,
        CLICK
    }

    public void onRightToLeftSwipe()
    {
        if (swipeEventListener!=null)
        {
            // The listener receives the view given to the constructor, not the view passed to
            // onTouch, though both are the same view while this detector is the one installed.
            swipeEventListener.SwipeEventDetected(v,SwipeTypeEnum.RIGHT_TO_LEFT);
        }
        else
        {
            Log.e("DMD2","please pass SwipeDetector.onSwipeEvent Interface instance");
        }
    }

    public void onLeftToRightSwipe()
    {
        if (swipeEventListener!=null)
        {
            swipeEventListener.SwipeEventDetected(v,SwipeTypeEnum.LEFT_TO_RIGHT);
        }
        else
        {
            Log.e("DMD2","please pass SwipeDetector.onSwipeEvent Interface instance");
        }
    }
    public void onTopToBottomSwipe()
    {
        if (swipeEventListener!=null)
        {
            swipeEventListener.SwipeEventDetected(v,SwipeTypeEnum.TOP_TO_BOTTOM);
        }
        else
        {
            Log.e("DMD2","please pass SwipeDetector.onSwipeEvent Interface instance");
        }
    }
    public void onBottomToTopSwipe()
    {
        if (swipeEventListener!=null)
        {
            swipeEventListener.SwipeEventDetected(v,SwipeTypeEnum.BOTTOM_TO_TOP);
        }
        else
        {
            Log.e("DMD2","please pass SwipeDetector.onSwipeEvent Interface instance");
        }
    }
    public void onClick() {
        if (swipeEventListener!=null)
        {
            swipeEventListener.SwipeEventDetected(v,SwipeTypeEnum.CLICK);
        }
        else
        {
            Log.e("DMD2","please pass SwipeDetector.onSwipeEvent Interface instance");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                {
                    downX = event.getX();
                    downY = event.getY();
                    // Returning true for ACTION_DOWN claims the gesture; without it the view would
                    // not get the later ACTION_UP.
                    return true;
                }

            case MotionEvent.ACTION_UP:
                {
                    float upX = event.getX();
                    float upY = event.getY();
                    // Deltas are start minus end, so a positive deltaX means the finger moved
                    // left. For example, down at x 300 and up at x 100 gives deltaX 200, and
                    // RIGHT_TO_LEFT is reported.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // A tie, where the absolute deltas are equal, falls to the vertical branch.
                    if (Math.abs(deltaX) > Math.abs(deltaY))
                    {
                        // The threshold is in raw pixels, so the physical distance needed for a
                        // swipe shrinks on denser screens.
                        if(Math.abs(deltaX) > 50)
                        {
                            if (deltaX < 0)
                            {
                                this.onLeftToRightSwipe();
                                return true;
                            }
                            if (deltaX > 0)
                            {
                                this.onRightToLeftSwipe();
                                return true;
                            }
                        }
                        else
                        {
                            // Short moves count as taps. For example, deltaX 30 and deltaY 10
                            // picks the horizontal axis, but 30 is not over 50, so a click is
                            // reported.
                            onClick();
                            return true;
                        }
                    }
                    else
                    {
                        // Screen y grows downward, so a negative deltaY means the finger moved
                        // down, giving TOP_TO_BOTTOM.
                        if(Math.abs(deltaY) > 50)
                        {
                            if (deltaY < 0)
                            {
                                this.onTopToBottomSwipe();
                                return true;
                            }
                            if (deltaY > 0)
                            {
                                this.onBottomToTopSwipe();
                                return true;
                            }
                        }
                        else
                        {
                            onClick();
                            return true;
                        }
                    }
                    return true;
                }
        }
        // Other actions, such as move or cancel, are not consumed. A cancelled gesture leaves the
        // stored start point in place until the next ACTION_DOWN.
        return false;
    }

    /**
     * Callback for gesture results; SwipeEventDetected receives the watched view and the kind of
     * gesture found.
     */
    public interface onSwipeEvent {
        public void SwipeEventDetected(View v, SwipeTypeEnum swipeType);
    }
}
