/*
 * Stand-in for the bugstick joystick library, which no registry serves: a round base whose one
 * child is the stick. Touches move the stick inside the base and report direction and offset.
 */
package com.jmedeisis.bugstick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Joystick extends FrameLayout {

    private JoystickListener listener;

    /**
     * attrs only reach FrameLayout. This stub reads no joystick settings from XML, unlike
     * bugstick, whose view takes options such as its motion constraint there.
     */
    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJoystickListener(JoystickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View stick = getChildCount() > 0 ? getChildAt(0) : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onDown();
                // falls through: the touch point is a drag too
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
                float offset = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
                float degrees = (float) Math.toDegrees(Math.atan2(-dy, dx));
                if (degrees < 0) degrees += 360f;
                if (stick != null) {
                    double angle = Math.toRadians(degrees);
                    stick.setTranslationX((float) (Math.cos(angle) * offset * radius));
                    stick.setTranslationY((float) (-Math.sin(angle) * offset * radius));
                }
                if (listener != null) listener.onDrag(degrees, offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stick != null) {
                    stick.setTranslationX(0);
                    stick.setTranslationY(0);
                }
                if (listener != null) listener.onUp();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
