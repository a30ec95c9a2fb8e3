/*
 * A date picker dialog that moves the picker back to today's date whenever the day difference that
 * DateUtils.calculateDifferenceDays reports between now and the chosen date, truncated to an int,
 * is greater than 1. Each change first goes through the platform handler before the check runs.
 */
package com.cyrobex.tdlink.bm.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.cyrobex.tdlink.bm.util.DateUtils;

import java.util.Calendar;

public class ADatePickerDialog extends DatePickerDialog {

    public ADatePickerDialog(Context context, OnDateSetListener callBack,
                             int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    public ADatePickerDialog(Context context, int themeResId,
                             OnDateSetListener listener, int year, int monthOfYear,
                             int dayOfMonth) {
        super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);

        // The new calendar starts as the current instant and only its year, month and day are
        // replaced, so both instants keep the same time of day and the difference comes only from
        // the date fields.
        Calendar calendarCurrent = Calendar.getInstance();
        Calendar calendarNew = Calendar.getInstance();
        calendarNew.set(Calendar.YEAR, year);
        calendarNew.set(Calendar.MONTH, month);
        calendarNew.set(Calendar.DATE, day);

        double difference = DateUtils.calculateDifferenceDays(
                calendarCurrent.getTime(), calendarNew.getTime());
        // The cast truncates toward zero, so a difference of 1.9 becomes 1 and is kept, while 2.0
        // resets the picker.
        if ((int) difference > 1) {// 只能选择当前日期和以前的日期
            view.updateDate(calendarCurrent.get(Calendar.YEAR),
                    calendarCurrent.get(Calendar.MONTH),
                    calendarCurrent.get(Calendar.DAY_OF_MONTH));
        }

    }
}
