/*
 * Date picker dialog that opens on the date stored in UserInfoManager and writes the chosen date
 * back there in the same day.month.year form.
 */
package ru.obvevex.mydiary.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ru.obvevex.mydiary.manager.UserInfoManager;

public class DialogCalendar extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Context mContext;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();
        Calendar.getInstance();
        // Expects at least ten characters: two-digit day, dot, two-digit month, dot, four-digit
        // year. A shorter or non-numeric string throws here.
        String dateRaw = UserInfoManager.getDate();
        int day = Integer.valueOf(dateRaw.substring(0, 2));
        int month = Integer.valueOf(dateRaw.substring(3,5));
        int year = Integer.valueOf(dateRaw.substring(6,10));
        // The picker counts months from zero, so one is subtracted here and added back in
        // onDateSet.
        return new DatePickerDialog(mContext, this, year, month - 1, day);
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
        UserInfoManager.setDate(getFormattedDate(year, month+1, day));
    }

    /**
     * Day and month are padded to two digits, so day 5 and month 3 give "05.03." followed by the
     * year.
     */
    private String getFormattedDate(int year, int month, int day) {
        StringBuilder sb = new StringBuilder();
        if (day < 10) sb.append("0");
        sb.append(day);
        sb.append(".");
        if (month < 10) sb.append("0");
        sb.append(month);
        sb.append(".");
        sb.append(year);
        return sb.toString();
    }
}
