/*
 * Shows a 24-hour grid of checkboxes for one device and keeps the int array TimeHours in step with
 * it, one slot per hour, where a click stores 1 for checked and 0 for unchecked. onCreate
 * registers the activity as an IUIMessage listener with AppData, finds the views, wires the click
 * handlers and then asks ExtendSdk.GetAITimeCtlCfg for the device's current setting. When
 * OnUIMessage gets code 331, JsonToIntAndSetUI copies the "hourN" values into TimeHours and ticks
 * the matching boxes, and the save button sends the whole array through ExtendSdk.SetAITimeCtlCfg.
 * Both calls take the strDevId and m_nRemote read from the launching intent, and the listener is
 * removed again in onDestroy.
 */
package com.garnevex.xxwulian.ui.dev;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.io.File;

public class DevAiTimeCtlActivity extends AppCompatActivity implements IUIMessage {
    Button bt_save;
    /**
     * There are 24 boxes, and the number in each name is the TimeHours index it reads and writes,
     * so cb_hour7 pairs with TimeHours[7].
     */
    CheckBox cb_hour0, cb_hour1, cb_hour2, cb_hour3, cb_hour4, cb_hour5, cb_hour6, cb_hour7, cb_hour8, cb_hour9;
    CheckBox cb_hour10, cb_hour11, cb_hour12, cb_hour13, cb_hour14, cb_hour15, cb_hour16, cb_hour17,cb_hour18,cb_hour19;
    CheckBox cb_hour20, cb_hour21, cb_hour22, cb_hour23;

    MiniNet2 mSdkbase_;

    long m_nReqId = 0;
    /**
     * Read from the "nRemote" extra, with 0 if it is absent. Together with strDevId it is the key
     * pair passed to AppData.GetDevInfo both here and in the save handler.
     */
    int m_nRemote;
    String strDevId;
    ProgressBar pgb_loading;
    /**
     * A new int array starts as all zeros, so pressing save before any reply arrives sends 24
     * zeros, apart from the boxes the user has clicked. Slots filled from JSON keep the raw int
     * even when it is not 0 or 1. For example, "hour5": 2 stores 2 and leaves the box unchecked,
     * and 2 is what gets saved unless the box is clicked.
     */
    int[] TimeHours = new int[24];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // must stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_dev_ai_timectl);
        setToolbar();

        View decorView = getWindow().getDecorView();
        // The flag is assigned rather than OR-ed into the current visibility, so this clears any
        // other system UI flags on the decor view and leaves only light-status-bar mode, which
        // draws dark icons.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);

        // Registration happens before the GetAITimeCtlCfg request at the end of onCreate, so the
        // activity is already listening when messages start to arrive. The matching DelIUiMessLis
        // call is in onDestroy.
        AppData.GetAppData().AddIUiMessLis(this);

        mSdkbase_ = new MiniNet2();
        // strDevId is kept in a field because the save handler looks up the device again with it
        // on every click.
        strDevId = getIntent().getStringExtra("DevId");
        m_nRemote = getIntent().getIntExtra("nRemote", 0);
        DevInfoModel model = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
        // This connection id is used only for the first GetAITimeCtlCfg request. The save handler
        // resolves its own id when the button is pressed.
        long nConId = mSdkbase_.Jni_IsConnectTurnOrDev(model.GetIpPort());


        // Every view below must be found before the listeners are attached and before any reply
        // can reach JsonToIntAndSetUI, which calls setChecked on these same fields.
        bt_save = findViewById(R.id.btn_save);
        pgb_loading = findViewById(R.id.pgb_loading);
        cb_hour0 = (CheckBox) findViewById(R.id.cb_hour0);
        cb_hour1 = (CheckBox) findViewById(R.id.cb_hour1);
        cb_hour2 = (CheckBox) findViewById(R.id.cb_hour2);
        cb_hour3 = (CheckBox) findViewById(R.id.cb_hour3);
        cb_hour4 = (CheckBox) findViewById(R.id.cb_hour4);
        cb_hour5 = (CheckBox) findViewById(R.id.cb_hour5);
        cb_hour6 = (CheckBox) findViewById(R.id.cb_hour6);
        cb_hour7 = (CheckBox) findViewById(R.id.cb_hour7);
        cb_hour8 = (CheckBox) findViewById(R.id.cb_hour8);
        cb_hour9 = (CheckBox) findViewById(R.id.cb_hour9);
        cb_hour10 = (CheckBox) findViewById(R.id.cb_hour10);
        cb_hour11 = (CheckBox) findViewById(R.id.cb_hour11);
        cb_hour12 = (CheckBox) findViewById(R.id.cb_hour12);
        cb_hour13 = (CheckBox) findViewById(R.id.cb_hour13);
        cb_hour14 = (CheckBox) findViewById(R.id.cb_hour14);
        cb_hour15 = (CheckBox) findViewById(R.id.cb_hour15);
        cb_hour16 = (CheckBox) findViewById(R.id.cb_hour16);
        cb_hour17 = (CheckBox) findViewById(R.id.cb_hour17);
        cb_hour18 = (CheckBox) findViewById(R.id.cb_hour18);
        cb_hour19 = (CheckBox) findViewById(R.id.cb_hour19);
        cb_hour20 = (CheckBox) findViewById(R.id.cb_hour20);
        cb_hour21 = (CheckBox) findViewById(R.id.cb_hour21);
        cb_hour22 = (CheckBox) findViewById(R.id.cb_hour22);
        cb_hour23 = (CheckBox) findViewById(R.id.cb_hour23);


        // A CheckBox toggles its state before calling its OnClickListener, so isChecked() here
        // already gives the new state. Every handler below follows the same pattern for its own
        // hour index.
        cb_hour0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour0.isChecked()) {
                    TimeHours[0] = 1;
                } else {
                    TimeHours[0] = 0;
                }
            }
        });

        // Hour 1 writes slot 1. The index is written out in each handler, so a box id that is
        // wired to the wrong slot would not show up as an error.
        cb_hour1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour1.isChecked()) {
                    TimeHours[1] = 1;
                } else {
                    TimeHours[1] = 0;
                }
            }
        });

        cb_hour2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour2.isChecked()) {
                    TimeHours[2] = 1;
                } else {
                    TimeHours[2] = 0;
                }
            }
        });

        cb_hour3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour3.isChecked()) {
                    TimeHours[3] = 1;
                } else {
                    TimeHours[3] = 0;
                }
            }
        });

        cb_hour4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour4.isChecked()) {
                    TimeHours[4] = 1;
                } else {
                    TimeHours[4] = 0;
                }
            }
        });

        cb_hour5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour5.isChecked()) {
                    TimeHours[5] = 1;
                } else {
                    TimeHours[5] = 0;
                }
            }
        });

        cb_hour6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour6.isChecked()) {
                    TimeHours[6] = 1;
                } else {
                    TimeHours[6] = 0;
                }
            }
        });

        cb_hour7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour7.isChecked()) {
                    TimeHours[7] = 1;
                } else {
                    TimeHours[7] = 0;
                }
            }
        });

        cb_hour8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour8.isChecked()) {
                    TimeHours[8] = 1;
                } else {
                    TimeHours[8] = 0;
                }
            }
        });

        cb_hour9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour9.isChecked()) {
                    TimeHours[9] = 1;
                } else {
                    TimeHours[9] = 0;
                }
            }
        });

        // Hours 10 to 23 follow the same two-value rule: 1 when checked, 0 when unchecked.
        cb_hour10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour10.isChecked()) {
                    TimeHours[10] = 1;
                } else {
                    TimeHours[10] = 0;
                }
            }
        });
        cb_hour11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour11.isChecked()) {
                    TimeHours[11] = 1;
                } else {
                    TimeHours[11] = 0;
                }
            }
        });

        cb_hour12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour12.isChecked()) {
                    TimeHours[12] = 1;
                } else {
                    TimeHours[12] = 0;
                }
            }
        });

        cb_hour13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour13.isChecked()) {
                    TimeHours[13] = 1;
                } else {
                    TimeHours[13] = 0;
                }
            }
        });

        cb_hour14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour14.isChecked()) {
                    TimeHours[14] = 1;
                } else {
                    TimeHours[14] = 0;
                }
            }
        });

        cb_hour15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour15.isChecked()) {
                    TimeHours[15] = 1;
                } else {
                    TimeHours[15] = 0;
                }
            }
        });

        cb_hour16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour16.isChecked()) {
                    TimeHours[16] = 1;
                } else {
                    TimeHours[16] = 0;
                }
            }
        });

        cb_hour17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour17.isChecked()) {
                    TimeHours[17] = 1;
                } else {
                    TimeHours[17] = 0;
                }
            }
        });

        cb_hour18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour18.isChecked()) {
                    TimeHours[18] = 1;
                } else {
                    TimeHours[18] = 0;
                }
            }
        });

        cb_hour19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour19.isChecked()) {
                    TimeHours[19] = 1;
                } else {
                    TimeHours[19] = 0;
                }
            }
        });

        cb_hour20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour20.isChecked()) {
                    TimeHours[20] = 1;
                } else {
                    TimeHours[20] = 0;
                }
            }
        });

        cb_hour21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour21.isChecked()) {
                    TimeHours[21] = 1;
                } else {
                    TimeHours[21] = 0;
                }
            }
        });

        cb_hour22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour22.isChecked()) {
                    TimeHours[22] = 1;
                } else {
                    TimeHours[22] = 0;
                }
            }
        });

        // Slot 23 is the last index of the 24-element array.
        cb_hour23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_hour23.isChecked()) {
                    TimeHours[23] = 1;
                } else {
                    TimeHours[23] = 0;
                }
            }
        });




        // The handler sends the array exactly as it stands at click time, whether its values came
        // from clicks or from the last reply loaded by JsonToIntAndSetUI.
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GetDevInfo is called again here instead of reusing the model from onCreate, so
                // the lookup and the connection id reflect the time of the click.
                DevInfoModel model = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
                long nConId = mSdkbase_.Jni_IsConnectTurnOrDev(model.GetIpPort());


                // TimeHours is the same array that the click handlers and JsonToIntAndSetUI write
                // to, and all 24 slots are passed in one call.
                ExtendSdk.SetAITimeCtlCfg(nConId, strDevId, TimeHours);

            }
        });

        // The read request goes out only after every view and handler is set up, so a reply
        // handled by JsonToIntAndSetUI always finds the checkbox fields already assigned.
        ExtendSdk.GetAITimeCtlCfg(nConId, strDevId);




    }

    /**
     * Wires the back view in the layout to onBackPressed. By default that finishes the activity,
     * which leads to onDestroy and the removal of the listener.
     */
    private void setToolbar() {
        findViewById(R.id.setting_scene_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    /**
     * Reads the keys "hour0" to "hour23" from the given object. fastjson's getIntValue gives 0 for
     * a missing or null key, so such an hour ends up unchecked with a 0 slot. setChecked does not
     * fire an OnClickListener, so each slot is written here directly instead of through the click
     * handlers. Only an exact 1 ticks a box.
     */
    void JsonToIntAndSetUI(JSONObject jo) {
        TimeHours[0] = jo.getIntValue("hour0");
        if (TimeHours[0] == 1) {
            cb_hour0.setChecked(true);
        } else {
            cb_hour0.setChecked(false);
        }

        TimeHours[1] = jo.getIntValue("hour1");
        if (TimeHours[1] == 1) {
            cb_hour1.setChecked(true);
        } else {
            cb_hour1.setChecked(false);
        }

        TimeHours[2] = jo.getIntValue("hour2");
        if (TimeHours[2] == 1) {
            cb_hour2.setChecked(true);
        } else {
            cb_hour2.setChecked(false);
        }

        TimeHours[3] = jo.getIntValue("hour3");
        if (TimeHours[3] == 1) {
            cb_hour3.setChecked(true);
        } else {
            cb_hour3.setChecked(false);
        }

        TimeHours[4] = jo.getIntValue("hour4");
        if (TimeHours[4] == 1) {
            cb_hour4.setChecked(true);
        } else {
            cb_hour4.setChecked(false);
        }

        TimeHours[5] = jo.getIntValue("hour5");
        if (TimeHours[5] == 1) {
            cb_hour5.setChecked(true);
        } else {
            cb_hour5.setChecked(false);
        }

        TimeHours[6] = jo.getIntValue("hour6");
        if (TimeHours[6] == 1) {
            cb_hour6.setChecked(true);
        } else {
            cb_hour6.setChecked(false);
        }

        TimeHours[7] = jo.getIntValue("hour7");
        if (TimeHours[7] == 1) {
            cb_hour7.setChecked(true);
        } else {
            cb_hour7.setChecked(false);
        }

        TimeHours[8] = jo.getIntValue("hour8");
        if (TimeHours[8] == 1) {
            cb_hour8.setChecked(true);
        } else {
            cb_hour8.setChecked(false);
        }

        TimeHours[9] = jo.getIntValue("hour9");
        if (TimeHours[9] == 1) {
            cb_hour9.setChecked(true);
        } else {
            cb_hour9.setChecked(false);
        }
        // Hours 10 to 15 use the same rule: the slot takes the JSON value, and the box is checked
        // only for 1.
        TimeHours[10] = jo.getIntValue("hour10");
        if (TimeHours[10] == 1) {
            cb_hour10.setChecked(true);
        } else {
            cb_hour10.setChecked(false);
        }
        TimeHours[11] = jo.getIntValue("hour11");
        if (TimeHours[11] == 1) {
            cb_hour11.setChecked(true);
        } else {
            cb_hour11.setChecked(false);
        }
        TimeHours[12] = jo.getIntValue("hour12");
        if (TimeHours[12] == 1) {
            cb_hour12.setChecked(true);
        } else {
            cb_hour12.setChecked(false);
        }
        TimeHours[13] = jo.getIntValue("hour13");
        if (TimeHours[13] == 1) {
            cb_hour13.setChecked(true);
        } else {
            cb_hour13.setChecked(false);
        }
        TimeHours[14] = jo.getIntValue("hour14");
        if (TimeHours[14] == 1) {
            cb_hour14.setChecked(true);
        } else {
            cb_hour14.setChecked(false);
        }
        TimeHours[15] = jo.getIntValue("hour15");
        if (TimeHours[15] == 1) {
            cb_hour15.setChecked(true);
        } else {
            cb_hour15.setChecked(false);
        }

        // Hours 16 to 23 follow the same rule, so after this method returns, all 24 slots and all
        // 24 boxes reflect the given object.
        TimeHours[16] = jo.getIntValue("hour16");
        if (TimeHours[16] == 1) {
            cb_hour16.setChecked(true);
        } else {
            cb_hour16.setChecked(false);
        }
        TimeHours[17] = jo.getIntValue("hour17");
        if (TimeHours[17] == 1) {
            cb_hour17.setChecked(true);
        } else {
            cb_hour17.setChecked(false);
        }
        TimeHours[18] = jo.getIntValue("hour18");
        if (TimeHours[18] == 1) {
            cb_hour18.setChecked(true);
        } else {
            cb_hour18.setChecked(false);
        }
        TimeHours[19] = jo.getIntValue("hour19");
        if (TimeHours[19] == 1) {
            cb_hour19.setChecked(true);
        } else {
            cb_hour19.setChecked(false);
        }
        TimeHours[20] = jo.getIntValue("hour20");
        if (TimeHours[20] == 1) {
            cb_hour20.setChecked(true);
        } else {
            cb_hour20.setChecked(false);
        }
        TimeHours[21] = jo.getIntValue("hour21");
        if (TimeHours[21] == 1) {
            cb_hour21.setChecked(true);
        } else {
            cb_hour21.setChecked(false);
        }
        TimeHours[22] = jo.getIntValue("hour22");
        if (TimeHours[22] == 1) {
            cb_hour22.setChecked(true);
        } else {
            cb_hour22.setChecked(false);
        }
        // Hour 23 is the last key read. Any extra keys in the object, and any key with a different
        // name, are ignored.
        TimeHours[23] = jo.getIntValue("hour23");
        if (TimeHours[23] == 1) {
            cb_hour23.setChecked(true);
        } else {
            cb_hour23.setChecked(false);
        }
    }

    /**
     * Returns true only when the path names an existing regular file and File.delete() succeeds.
     * It returns false for a missing path, a directory or a failed delete, and none of these cases
     * throws.
     */
    public boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // Removing the listener before super.onDestroy() means AppData stops routing messages to
        // this activity while its views still exist.
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        boolean bRet = false;
        if (msg.what == 331) {
            // msg.obj is cast to a fastjson JSONObject, and its nested "data" object is what holds
            // the "hourN" keys read by JsonToIntAndSetUI.
            JSONObject jo = (JSONObject) msg.obj;
            JSONObject bodyJo = jo.getJSONObject("data");
            JsonToIntAndSetUI(bodyJo);
            pgb_loading.setVisibility(View.GONE);


            bRet = true;
        } else if (msg.what == 332) {
            // Code 332 only hides the progress bar. The checkboxes and TimeHours keep whatever
            // values they had before.
            pgb_loading.setVisibility(View.GONE);


            bRet = true;
        }
        return bRet;
    }
}
