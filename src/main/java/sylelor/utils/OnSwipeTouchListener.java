/*
 * Turns raw touch events on a View into swipe and tap callbacks: onTouch hands every event to a
 * GestureDetector, whose inner listener classifies flings by dominant axis, distance and speed and
 * then calls one of the empty hook methods. Taps are split into confirmed single taps and double
 * taps, so a double tap does not also fire onClick.
 */
package sylelor.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects left, right, up, and down swipes as well as single and double taps.
 */
public class OnSwipeTouchListener implements View.OnTouchListener
{

  private final GestureDetector gestureDetector;


  public OnSwipeTouchListener(Context ctx) 
  {
    gestureDetector = new GestureDetector(ctx, new GestureListener());
  }


  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) 
  {
    return gestureDetector.onTouchEvent(motionEvent);
  }


  /**
   * The hooks do nothing by default; subclasses override the ones they need.
   */
  public void onSwipeRight() 
  {
  }

  public void onSwipeLeft() 
  {
  }

  public void onSwipeUp() 
  {
  }

  public void onSwipeDown() 
  {
  }

  public void onClick(MotionEvent event) 
  {
  }

  public void onDoubleClick(MotionEvent event) 
  {
  }


  private final class GestureListener extends GestureDetector.SimpleOnGestureListener 
  {

    /**
     * Distance is in pixels and velocity in pixels per second, neither scaled for screen density.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100,
                             SWIPE_VELOCITY_THRESHOLD = 50;


    @Override
    public boolean onDown(MotionEvent motionEvent) 
    {
      // Returning true claims the gesture; with false, onTouch would report the down event as
      // unhandled and the later events needed for flings and taps would not arrive.
      return true;
    }


    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) 
    {
      onDoubleClick(motionEvent);
      return true;
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) 
    {
      onClick(motionEvent);
      return true;
    }

    
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) 
    {
      float distanceX = event2.getX() - event1.getX(),
            distanceY = event2.getY() - event1.getY();
            
      // Horizontal wins only when |dx| > |dy|, e.g. dx 150, dy 40 and vx 300 gives a right swipe;
      // a move with |dx| equal to |dy| fails both branches and returns false.
      if (Math.abs(distanceX) > Math.abs(distanceY) &&
          Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD &&
          Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) 
      {
        if (distanceX > 0) 
            onSwipeRight();
        else 
            onSwipeLeft();
        
        return true;
      }
      if (Math.abs(distanceX) < Math.abs(distanceY) &&
          Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD &&
          Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) 
      {
        if (distanceY > 0) 
            onSwipeDown();
        else 
          onSwipeUp();
        
        return true;
      }
      return false;
    }
  } // GestureListener 

} // class OnSwipeTouchListener
