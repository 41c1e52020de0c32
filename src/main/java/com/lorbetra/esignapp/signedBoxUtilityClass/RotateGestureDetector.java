/*
 * Turns two-finger touch events into rotation steps in degrees. onTouchEvent measures the angle of
 * the line from pointer 0 to pointer 1 and keeps the last one in lastAngle. On each move it stores
 * old minus new in rotationDegreesDelta and then calls the listener, which reads it through
 * getRotationDegreesDelta. Any change in the number of fingers resets the reference, so a new
 * finger never counts as a turn.
 */
package com.lorbetra.esignapp.signedBoxUtilityClass;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Riconosce la rotazione di due dita: a ogni movimento riporta di quanti gradi e' cambiato
 * l'angolo della linea tra i primi due puntatori.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener listener;
    private float rotationDegreesDelta;
    /**
     * Boxed so that null can mean no reference angle exists yet.
     */
    private Float lastAngle;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Fewer than two fingers, or one finger being lifted, ends the rotation and clears the
        // state.
        if (event.getPointerCount() < 2 || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            lastAngle = null;
            rotationDegreesDelta = 0;
            return true;
        }
        // atan2 gives the angle of the line from pointer 0 to pointer 1, between -180 and 180
        // degrees.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        // A two-finger event that is not a move, such as the second finger going down, only sets
        // the reference angle.
        if (lastAngle == null || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            lastAngle = angle;
            rotationDegreesDelta = 0;
            return true;
        }
        // Old minus new: a line turning from 10 to 30 degrees gives -20.
        rotationDegreesDelta = lastAngle - angle;
        lastAngle = angle;
        return listener.onRotate(this);
    }

    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }
}
