/*
 * Stand-in for DatePickerInputEditText (io.blackbox_vision:datetimepicker-edittext), which no
 * registry here serves: an EditText that is not typed into; a tap opens the platform's
 * DatePickerDialog at the set date, and the chosen day is written into the field in the
 * field's date format. Only the members this app calls.
 */
package io.blackbox_vision.datetimepickeredittext.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerInputEditText extends AppCompatEditText {
    private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private Calendar date = Calendar.getInstance();

    public DatePickerInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setOnClickListener(v -> new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            date = Calendar.getInstance();
            date.set(year, month, day);
            setText(dateFormat.format(date.getTime()));
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show());
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }
}
