/*
 * Translates two joystick positions and button presses into fixed command frames for the shared
 * SocketClient, suppressing a command equal to the last one sent. Each joystick splits its range
 * at 25 and 75 percent into four direction commands, and the centre zone sends nothing but resets
 * the suppression.
 */
package com.garnevex.xxwulian.ui.frag;

import android.util.Log;

import com.garnevex.xxwulian.ui.SocketClient;

public class JoystickHandler implements JoystickListener {
    private String lastCommand = "";


    private SocketClient client ;
    public JoystickHandler() {

         client = SocketClient.getInstance();
        client.allowReconnect();
        client.ensureConnected();
    }


    private void sendCommand(String command) {
        // The centre zone sends nothing and clears lastCommand, so returning to the same
        // direction after centring is sent again.
        if (!command.equals(lastCommand)) {
            client.sendMessage(command);
            Log.d("JoystickHandler", command);
            lastCommand = command;
        }
    }

    /**
     * The vertical axis is checked before the horizontal one. With joystick 1 at x=90, y=90 only
     * xs#1 is sent. Ids other than 1 and 2 behave like the centre zone.
     */
    @Override
    public void onJoystickMoved(float xPercent, float yPercent, int joystickId, String topic) {
        String command = null;
        if (joystickId == 1) {
            if (yPercent > 75) {
                command = "+F+" + topic + "+xs#1-";
                Log.d("JoystickHandler", "收小臂");
            } else if (yPercent < 25) {
                command = "+F+" + topic + "+xs#2-";
                Log.d("JoystickHandler", "伸小臂");
            } else if (xPercent > 75) {
                command = "+F+" + topic + "+lz#1-";
                Log.d("JoystickHandler", "右转");
            } else if (xPercent < 25) {
                command = "+F+" + topic + "+lz#2-";
                Log.d("JoystickHandler", "左转");
            }
        } else if (joystickId == 2) {
            if (yPercent > 75) {
                command = "+F+" + topic + "+dx#2-";
                Log.d("JoystickHandler", "升大臂");
            } else if (yPercent < 25) {
                command = "+F+" + topic + "+dx#1-";
                Log.d("JoystickHandler", "降大臂");
            } else if (xPercent > 75) {
                command = "+F+" + topic + "+ws#1-";
                Log.d("JoystickHandler", "伸挖斗");
            } else if (xPercent < 25) {
                command = "+F+" + topic + "+ws#2-";
                Log.d("JoystickHandler", "收挖斗");
            }
        }
        if (command != null) {
            sendCommand(command);
        } else {
            lastCommand = "";
        }
    }

    @Override
    public void onCommandIssued(int commandId, String topic) {
        Log.d("JoystickHandler", "Command issued for ID: " + commandId);
        String command = commandId == 1 ? "+F+" + topic + "+ol-" : "+F+" + topic + "+or-";
        sendCommand(command);
    }
}
