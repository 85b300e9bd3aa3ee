/*
 * Receives a dial's angle while it changes and when released.
 */
package com.ixrelor.view.CircleControlView;

public interface CircleControlListener {
    public void onDegreeChanged(int angle);
    public void onDegreeReleased(int angle);
}
