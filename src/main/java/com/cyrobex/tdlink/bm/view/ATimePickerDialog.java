/*
 * A time picker dialog that keeps the selected time inside a window given by two Calendar bounds
 * set through SetMinCalendar and SetMaxCalendar. Each change first runs the platform handler, then
 * converts hour and minute to minutes since midnight and moves the picker to the nearer bound when
 * the time falls outside the window. Until both bounds are set, no clamping happens, and a flag
 * stops the picker's own updates from re-entering the check.
 */
package com.cyrobex.tdlink.bm.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

public class ATimePickerDialog extends TimePickerDialog {
	private Calendar mMinCalendar;
    private Calendar mMaxCalendar;
    /**
     * True while onTimeChanged is running, so the changes made by setCurrentHour and
     * setCurrentMinute return early instead of running the check again.
     */
    private boolean onTimeChangedFlag;

	public ATimePickerDialog(Context context,
                             OnTimeSetListener callBack, int hourOfDay, int minute,
                             boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	/**
	 * 最小、最大时间不在此处设置，需通过 SetMinCalendar / SetMaxCalendar 指定。
	 */
	public ATimePickerDialog(Context context, int theme,
			OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView, Calendar min, Calendar max) {
		super(context, theme, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if(onTimeChangedFlag) return;
        onTimeChangedFlag = true;

    	// The flag is cleared before this early return, otherwise every later change would be
    	// skipped.
    	if(mMinCalendar == null || mMaxCalendar == null)
        {
            onTimeChangedFlag = false;
            return;
        }
        Calendar inputTime = Calendar.getInstance();
        inputTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        inputTime.set(Calendar.MINUTE, minute);
        
        //将分钟数转换成long型
        long startTimeMorning = mMinCalendar.get(Calendar.HOUR_OF_DAY) * 60 
        		+ mMinCalendar.get(Calendar.MINUTE);
        
        //将分钟数转换成long型
        long stopTimeNight = (mMaxCalendar.get(Calendar.HOUR_OF_DAY) == 0 ? 24 : mMaxCalendar.get(Calendar.HOUR_OF_DAY)) * 60 
        	+ mMaxCalendar.get(Calendar.MINUTE);
        
        // For example, 08:15 gives 8*60+15 = 495, and with a minimum of 09:00 (540) the picker
        // jumps to 09:00.
        long inputTimeToNumber = hourOfDay * 60 
        		+ minute;
         //判断所选时间是否在范围内
	    if(inputTimeToNumber < startTimeMorning){
	    	view.setCurrentHour(mMinCalendar.get(Calendar.HOUR_OF_DAY));
	    	view.setCurrentMinute(mMinCalendar.get(Calendar.MINUTE));
	    } else if (inputTimeToNumber > stopTimeNight) {
	    	view.setCurrentHour(mMaxCalendar.get(Calendar.HOUR_OF_DAY));
	    	view.setCurrentMinute(mMaxCalendar.get(Calendar.MINUTE));
	    }
    	
        onTimeChangedFlag = false;
    }   

	/**
	 * Only the hour and minute fields of the stored bounds are read by onTimeChanged.
	 */
	public void SetMinCalendar (Calendar minCalendar){
		mMinCalendar = minCalendar;
	}
	public void SetMaxCalendar (Calendar maxCalendar){
		mMaxCalendar = maxCalendar;
	}
}
