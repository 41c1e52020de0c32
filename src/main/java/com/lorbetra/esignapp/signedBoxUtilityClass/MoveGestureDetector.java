/*
 * Turns touch events into frame-by-frame movements of the average finger position. onTouchEvent
 * keeps lastFocus and resets it whenever a pointer goes down or up, so adding or lifting a finger
 * never counts as a jump. On each move it stores the difference in focusDelta and then calls the
 * listener, which reads it through getFocusDelta. The detector keeps state, so every event of a
 * gesture must reach it, in order.
 */
package com.lorbetra.esignapp.signedBoxUtilityClass;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Riconosce lo spostamento delle dita: a ogni movimento riporta di quanto si e' spostata la
 * posizione media dei puntatori dall'evento precedente.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final OnMoveGestureListener listener;
    /**
     * One object overwritten on every event, so a listener that keeps the returned PointF sees its
     * values change.
     */
    private final PointF focusDelta = new PointF();
    /**
     * Null between gestures; after a reset the first move only sets it and does not call the
     * listener.
     */
    private PointF lastFocus;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // il numero di dita cambia: si riparte dalla nuova posizione media
                lastFocus = focus(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                focusDelta.set(0, 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (lastFocus == null) {
                    // A move with no preceding down only sets the starting point.
                    lastFocus = focus(event, -1);
                    return true;
                }
                PointF current = focus(event, -1);
                // Example: a focus moving from (100,200) to (110,195) gives a delta of (10,-5).
                focusDelta.set(current.x - lastFocus.x, current.y - lastFocus.y);
                lastFocus = current;
                // The listener's return value becomes the return value of onTouchEvent.
                return listener.onMove(this);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastFocus = null;
                focusDelta.set(0, 0);
                return true;
            default:
                // Other actions are not consumed and leave the state unchanged.
                return false;
        }
    }

    public PointF getFocusDelta() {
        return focusDelta;
    }

    /**
     * Averages all pointers except skipIndex, where -1 skips none. With no pointer left it returns
     * (0,0) instead of dividing by zero.
     */
    private static PointF focus(MotionEvent event, int skipIndex) {
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        return count == 0 ? new PointF() : new PointF(sumX / count, sumY / count);
    }
}
