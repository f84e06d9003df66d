// Stand-in for Android-PickerView's TimePickerView (not served by the registry): a small working
// replacement, a dialog with NumberPicker columns for year and month, and day for YEAR_MONTH_DAY,
// starting at today; confirm calls the listener with the chosen date at 00:00 local time (the 1st
// of the month for YEAR_MONTH).
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.view.BasePickerView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {

    /**
     * Only these two types exist in this stub; the library's Type also has ones with hour and
     * minute columns, such as ALL and HOURS_MINS.
     */
    public enum Type {
        YEAR_MONTH_DAY, YEAR_MONTH
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    private final OnTimeSelectListener listener;
    private final NumberPicker wheelYear;
    private final NumberPicker wheelMonth;
    private NumberPicker wheelDay;

    private TimePickerView(Builder builder) {
        super(builder.context, builder.submitColor, builder.cancelColor, builder.subCalSize,
                builder.outSideCancelable, builder.textColorCenter, 0);
        listener = builder.listener;
        Calendar now = Calendar.getInstance();

        wheelYear = addColumn(builder.labels[0]);
        wheelYear.setMinValue(START_YEAR);
        wheelYear.setMaxValue(END_YEAR);
        wheelYear.setValue(now.get(Calendar.YEAR));
        wheelYear.setWrapSelectorWheel(false);

        wheelMonth = addColumn(builder.labels[1]);
        wheelMonth.setMinValue(1);
        wheelMonth.setMaxValue(12);
        wheelMonth.setValue(now.get(Calendar.MONTH) + 1);

        if (builder.type == Type.YEAR_MONTH_DAY) {
            wheelDay = addColumn(builder.labels[2]);
            wheelDay.setMinValue(1);
            updateDays();
            wheelDay.setValue(now.get(Calendar.DAY_OF_MONTH));
            NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateDays();
                }
            };
            wheelYear.setOnValueChangedListener(changed);
            wheelMonth.setOnValueChangedListener(changed);
        }
    }

    /** The day column ends at the last day of the chosen month. */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(wheelYear.getValue(), wheelMonth.getValue() - 1, 1);
        wheelDay.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onSubmit(View v) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(wheelYear.getValue(), wheelMonth.getValue() - 1, wheelDay == null ? 1 : wheelDay.getValue());
        if (listener != null) {
            listener.onTimeSelect(c.getTime(), v);
        }
    }

    public static class Builder {

        private final Context context;
        private final OnTimeSelectListener listener;
        private Type type = Type.YEAR_MONTH_DAY;
        private int subCalSize;
        private int submitColor;
        private int cancelColor;
        private int textColorCenter;
        private boolean outSideCancelable = true;
        private float lineSpacingMultiplier;
        /**
         * Labels default to empty here, so no label shows unless setLabel is called; the library
         * falls back to its own year, month and day strings.
         */
        private String[] labels = {"", "", "", "", "", ""};

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /** Text size of the confirm and cancel buttons, in sp. */
        public Builder setSubCalSize(int size) {
            subCalSize = size;
            return this;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        public Builder setTextColorCenter(int color) {
            textColorCenter = color;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        /** Kept; a NumberPicker has no line spacing to set. */
        public Builder setLineSpacingMultiplier(float multiplier) {
            lineSpacingMultiplier = multiplier;
            return this;
        }

        /** Labels after the year, month, day, hours, minutes and seconds columns. */
        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            // Only the first three labels are shown, since this stub has no hour, minute or second
            // columns.
            labels = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
