/*
 * Pointer 1 stays at the cursor position of the right click that laid it down; pointers above 1
 * never count as touched.
 */
package tech.lanrerel.tapdance.desktop;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

/**
 * Stand-in for the phone's touch screen. The desktop input knows one pointer, the mouse, and
 * play starts only with two fingers down. The left button stays the first finger; a right click
 * lays a second finger down at the cursor, and the next right click lifts it.
 */
public class TouchScreenInput extends DefaultLwjgl3Input {

    private boolean secondFingerDown;
    private int secondFingerX;
    private int secondFingerY;

    public TouchScreenInput(Lwjgl3Window window) {
        super(window);
    }

    @Override
    public void update() {
        super.update();
        if(isButtonJustPressed(Input.Buttons.RIGHT)) {
            secondFingerDown = !secondFingerDown;
            secondFingerX = getX();
            secondFingerY = getY();
        }
    }

    @Override
    public boolean isTouched(int pointer) {
        if(pointer == 0) {
            return isButtonPressed(Input.Buttons.LEFT);
        }
        return pointer == 1 && secondFingerDown;
    }

    @Override
    public int getX(int pointer) {
        return (pointer == 1) ? secondFingerX : super.getX(pointer);
    }

    @Override
    public int getY(int pointer) {
        return (pointer == 1) ? secondFingerY : super.getY(pointer);
    }
}
