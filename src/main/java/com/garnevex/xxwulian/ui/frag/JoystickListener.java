package com.garnevex.xxwulian.ui.frag;

/**
 * Callbacks for joystick input; topic2 is the device topic.
 */
public interface JoystickListener {
    void onCommandIssued(int id, String topic2);
    void onJoystickMoved(float x, float y, int joystickId, String topic2);
}
