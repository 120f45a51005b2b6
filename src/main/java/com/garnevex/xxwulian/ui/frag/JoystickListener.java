package com.garnevex.xxwulian.ui.frag;

/**
 * Callbacks for joystick input; topic is the device topic.
 */
public interface JoystickListener {
    void onCommandIssued(int id, String topic);
    void onJoystickMoved(float x, float y, int joystickId, String topic);
}
