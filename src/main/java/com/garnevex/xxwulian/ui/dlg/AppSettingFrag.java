/*
 * Inflates the app settings page with three check boxes and attaches a change listener to each.
 * Each listener returns early, after logging, when the box is not pressed, for example when
 * setChecked is called from code. A change made by touch falls through the listener without
 * further action. A MiniNet2 instance is created while the view is built but is not kept.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;

public class AppSettingFrag extends Fragment {

    private CheckBox clear;
    private CheckBox clear2;
    private CheckBox choiseBroadcast;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_app_setting, container, false);
        clear = view.findViewById(R.id.clear);
        clear2 = view.findViewById(R.id.clear_two);
        choiseBroadcast  = view.findViewById(R.id.choise_broadcast);
        // Held only in a local variable, so the instance is not reachable after onCreateView
        // returns.
        MiniNet2 miniNet2 = new MiniNet2();
        // Must run after the three findViewById calls, because the listeners are attached to those
        // fields.
        setOnCheckListener();
        return view;
    }

    private void setOnCheckListener() {
        clear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isPressed is true only while the user is touching the box, which separates user
                // taps from programmatic setChecked calls.
                if(compoundButton.isPressed() == false){
                    Log.i("wlb","return！");
                    return;
                }
            }
        });
        clear2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isPressed() == false){
                    Log.i("wlb","return！");
                    return;
                }
            }
        });
        choiseBroadcast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isPressed() == false){
                    Log.i("wlb","return！");
                    return;
                }

            }
        });
    }
}
