/*
 * Each down or move event adds, in node order, every unconnected node whose centre lies within an
 * eighth of the view's shorter side of the finger. Lifting reports a non-empty path, while
 * cancelling drops it silently. onDraw links the path and its last node to the finger, drawing
 * connected nodes at double size.
 */
package com.takwolf.android.lock9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pattern view of the Lock9 library, which no package registry serves: a 3x3
 * grid of nodes numbered 1 to 9 row by row. A finger's path connects each node it passes once;
 * the callback hears each node as it connects and the whole pattern when the finger lifts.
 */
public class Lock9View extends View {

    public interface GestureCallback {
        void onNodeConnected(int[] numbers);

        void onGestureFinished(int[] numbers);
    }

    private final List<Integer> path = new ArrayList<>();
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureCallback gestureCallback;
    private float fingerX;
    private float fingerY;

    public Lock9View(Context context) {
        this(context, null);
    }

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        nodePaint.setColor(Color.WHITE);
        linePaint.setColor(Color.rgb(0x4F, 0xC3, 0xF7));
        linePaint.setStrokeWidth(12);
    }

    public void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    private float centerX(int node) {
        return getWidth() * (((node - 1) % 3) * 2 + 1) / 6f;
    }

    private float centerY(int node) {
        return getHeight() * (((node - 1) / 3) * 2 + 1) / 6f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 8f;
    }

    private static int[] toArray(List<Integer> nodes) {
        int[] array = new int[nodes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = nodes.get(i);
        }
        return array;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.clear();
                // fall through: the touch-down point can hit a node too
            case MotionEvent.ACTION_MOVE:
                for (int node = 1; node <= 9; node++) {
                    if (!path.contains(node)
                            && Math.hypot(fingerX - centerX(node), fingerY - centerY(node)) <= radius()) {
                        path.add(node);
                        if (gestureCallback != null) {
                            gestureCallback.onNodeConnected(toArray(path));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!path.isEmpty() && gestureCallback != null) {
                    gestureCallback.onGestureFinished(toArray(path));
                }
                path.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                path.clear();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)),
                    centerX(path.get(i)), centerY(path.get(i)), linePaint);
        }
        if (!path.isEmpty()) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
        for (int node = 1; node <= 9; node++) {
            canvas.drawCircle(centerX(node), centerY(node), radius() / (path.contains(node) ? 1f : 2f), nodePaint);
        }
    }
}
