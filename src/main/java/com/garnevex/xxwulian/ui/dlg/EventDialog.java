/*
 * Edits an alarm event's type, first and second trigger delays and action. Each is set through a
 * spinner whose listener turns the chosen position into the stored number. The dialog works on
 * ioAlarmEvt, which is either a fresh event for adding or the caller's own event after SetCtx.
 * SetCtx must be called before the dialog is first shown, because onCreate reads the event to set
 * each spinner's starting position. Since SetCtx keeps the caller's reference, spinner changes
 * land on that object as they happen. Save passes that same object and the add flag to the
 * listener and then closes the dialog.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.FileItemModel;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.ICommEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog that edits one IOAlarmEvent through four spinners and hands the result to the listener
 * when it is saved; a cancel reports nothing.
 */
public class EventDialog extends AppCompatDialog implements ICommEvent
{
	public interface OnOverListener
	{
		/**
		 * Receives the edited event; nIsAdd is 1 for a new event and 0 when SetCtx supplied it.
		 */
		public void onOverDlg(ExtendSdk.IOAlarmEvent ev, int nIsAdd);
	}

	OnOverListener OverListener;

	private TextView txtDlgTittle;

	private Spinner Spinner_EvtType;
	private Spinner Spinner_First;
	private Spinner Spinner_Two;
	private Spinner Spinner_Action;

	ArrayAdapter<String> EvtTypeadapter;
	ArrayAdapter<String> EvtFirstAdapter;
	ArrayAdapter<String> EvtTwoAdapter;
	ArrayAdapter<String> EvtActionAdapter;

	Button bt_saveEvent;

	public String mstrDevId;
	private long nReqId = 0;
	static int GetFileList = 1;
	private List<FileItemModel> FileList = new ArrayList<FileItemModel>();

	/**
	 * Stays 1 unless SetCtx runs, which sets it to 0; it is passed unchanged to onOverDlg.
	 */
	int isAdd = 1;
	/**
	 * Starts as a new event so the add case has an object to fill; SetCtx replaces it.
	 */
	ExtendSdk.IOAlarmEvent ioAlarmEvt = new ExtendSdk.IOAlarmEvent();

	public EventDialog(Context context)
	{
		super(context);

		// Stays null until setOnOverListener is called; the save handler skips the callback while
		// it is null.
		OverListener = null;
	}

	public void setOnOverListener(OnOverListener li)
	{
		OverListener = li;
	}

	/**
	 * Switches to edit mode on the given event. Only a call made before onCreate affects the
	 * spinners' starting positions, since they are set only there.
	 */
	public void SetCtx(ExtendSdk.IOAlarmEvent ev)
	{
		ioAlarmEvt = ev;
		isAdd = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View inflate = View.inflate(getContext(), R.layout.dlg_add_evt, null);
		setContentView(inflate);

		setTitle(R.string.nav_DevSetEvt);

		txtDlgTittle = findViewById(R.id.txtDlgTittle);

		Spinner_EvtType = findViewById(R.id.Spinner_EvtType);
		// Position 0 stores alarm type 0 and position 1 stores 4, so any stored value other than 4
		// opens at position 0.
		String[] alarmTypeItems = new String[] { "移动检测", "人形检测" };
		EvtTypeadapter = new ArrayAdapter<String>(getContext(),
				R.layout.support_simple_spinner_dropdown_item, alarmTypeItems);
		Spinner_EvtType.setAdapter(EvtTypeadapter);
		// Each spinner starts at the event's value, so its first selection callback keeps it.
		Spinner_EvtType.setSelection(ioAlarmEvt.nAlarmType == 4 ? 1 : 0);
		Spinner_EvtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				Log.d("cardNumber", "position:" + position);
				if (position == 0)
				{
					ioAlarmEvt.nAlarmType = 0;
				} else if (position == 1)
				{
					ioAlarmEvt.nAlarmType = 4;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// "关闭" stores -1 and "立刻" 0. The other positions store the seconds shown in the label,
		// so position 3 ("2s后") stores 2 and position 7 ("10s后") stores 10.
		String[] firstDelayItems = new String[] { "关闭", "立刻", "1s后", "2s后", "3s后", "4s后",
				"5s后", "10s后", "15s后", "20s后" };
		Spinner_First = findViewById(R.id.Spinner_First);
		EvtFirstAdapter = new ArrayAdapter<String>(getContext(),
				R.layout.support_simple_spinner_dropdown_item, firstDelayItems);
		Spinner_First.setAdapter(EvtFirstAdapter);
		// Finds the starting position by label: GetFirstValueString turns the stored seconds into
		// text, which is looked up among the items. When that text is not one of them, indexOf
		// gives -1 and Math.max falls back to position 0, the off item.
		Spinner_First.setSelection(Math.max(0, Arrays.asList(firstDelayItems).indexOf(ExtendSdk.GetFirstValueString(ioAlarmEvt.nFirstSecAfferTrigger))));
		Spinner_First.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				Log.d("cardNumber", "position:" + position);
				if (position == 0)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = -1;
				} else if (position == 1)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 0;
				} else if (position == 2)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 1;
				} else if (position == 3)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 2;
				} else if (position == 4)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 3;
				} else if (position == 5)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 4;
				} else if (position == 6)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 5;
				} else if (position == 7)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 10;
				} else if (position == 8)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 15;
				} else if (position == 9)
				{
					ioAlarmEvt.nFirstSecAfferTrigger = 20;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Here "关闭" stores 0, not -1 as in the first delay. The other positions store the seconds
		// in their labels, so position 1 ("6s后") stores 6 and position 6 ("15s后") stores 15.
		String[] twoDelayItems = new String[] { "关闭", "6s后", "7s后", "8s后", "9s后",
				"10s后", "15s后", "20s后" };
		Spinner_Two = findViewById(R.id.Spinner_Two);
		EvtTwoAdapter = new ArrayAdapter<String>(getContext(),
				R.layout.support_simple_spinner_dropdown_item, twoDelayItems);
		Spinner_Two.setAdapter(EvtTwoAdapter);
		// Same label lookup as the first delay, done through GetTwoValueString, with the same
		// fallback to position 0.
		Spinner_Two.setSelection(Math.max(0, Arrays.asList(twoDelayItems).indexOf(ExtendSdk.GetTwoValueString(ioAlarmEvt.nTwoSecAfferTrigger))));
		Spinner_Two.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				Log.d("cardNumber", "position:" + position);
				if (position == 0)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 0;
				} else if (position == 1)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 6;
				} else if (position == 2)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 7;
				} else if (position == 3)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 8;
				} else if (position == 4)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 9;
				} else if (position == 5)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 10;
				} else if (position == 6)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 15;
				} else if (position == 7)
				{
					ioAlarmEvt.nTwoSecAfferTrigger = 20;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Action positions 0, 1 and 2 store the same numbers, so the stored action is used
		// directly as the starting position below.
		String[] actionItems = new String[] { "关闭", "抓拍", "录像" };
		Spinner_Action = findViewById(R.id.Spinner_Action);
		EvtActionAdapter = new ArrayAdapter<String>(getContext(),
				R.layout.support_simple_spinner_dropdown_item, actionItems);
		Spinner_Action.setAdapter(EvtActionAdapter);
		Spinner_Action.setSelection(ioAlarmEvt.nAction);
		Spinner_Action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				Log.d("cardNumber", "position:" + position);
				if (position == 0)
				{
					ioAlarmEvt.nAction = 0;
				} else if (position == 1)
				{
					ioAlarmEvt.nAction = 1;
				}else if (position == 2)
				{
					ioAlarmEvt.nAction = 2;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		

		bt_saveEvent = findViewById(R.id.bt_saveEvent);
		bt_saveEvent.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The listener gets the very object the spinners edited, not a copy; the dialog
				// closes whether or not a listener is set.
				if (OverListener != null && ioAlarmEvt!=null)
				{

					OverListener.onOverDlg(ioAlarmEvt,isAdd);
				}
				dismiss();
			}
		});
	}

	/**
	 * Required by ICommEvent; the dialog takes no action on these events.
	 */
	@Override
	public void OnEventClick(int nIndex, int nEvent)
	{
	}

}
