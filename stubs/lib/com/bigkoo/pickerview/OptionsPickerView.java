// Stand-in for Android-PickerView's OptionsPickerView (not served by the registry): a small
// working replacement, a dialog with one NumberPicker column of the items given to setPicker
// (their toString()); confirm calls the listener with the chosen index (the second and third
// indices are 0: the app only gives one column).
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.view.BasePickerView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final OnOptionsSelectListener listener;
    private final boolean cyclic1;
    private final int option1;
    private NumberPicker wheel1;

    private OptionsPickerView(Builder builder) {
        super(builder.context, builder.submitColor, builder.cancelColor, builder.subCalSize,
                builder.outSideCancelable, builder.textColorCenter, builder.contentTextSize);
        listener = builder.listener;
        cyclic1 = builder.cyclic1;
        option1 = builder.option1;
    }

    /** Fills the column with the items, the builder's first selected option chosen. */
    public void setPicker(List<T> items) {
        if (wheel1 == null) {
            wheel1 = addColumn("");
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(items.get(i));
        }
        wheel1.setDisplayedValues(null);
        wheel1.setMinValue(0);
        wheel1.setMaxValue(Math.max(0, names.length - 1));
        wheel1.setDisplayedValues(names.length > 0 ? names : null);
        wheel1.setValue(Math.max(0, Math.min(option1, wheel1.getMaxValue())));
        wheel1.setWrapSelectorWheel(cyclic1);
    }

    @Override
    protected void onSubmit(View v) {
        if (listener != null) {
            listener.onOptionsSelect(wheel1 == null ? 0 : wheel1.getValue(), 0, 0, v);
        }
    }

    public static class Builder {

        private final Context context;
        private final OnOptionsSelectListener listener;
        private int subCalSize;
        private int submitColor;
        private int cancelColor;
        private int textColorCenter;
        private boolean outSideCancelable = true;
        private boolean cyclic1;
        private int contentTextSize;
        private float lineSpacingMultiplier;
        private int option1;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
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

        /** Only the first column exists here, so only the first flag counts. */
        public Builder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
            this.cyclic1 = cyclic1;
            return this;
        }

        /** Text size of the items, in sp. */
        public Builder setContentTextSize(int size) {
            contentTextSize = size;
            return this;
        }

        /** Kept; a NumberPicker has no line spacing to set. */
        public Builder setLineSpacingMultiplier(float multiplier) {
            lineSpacingMultiplier = multiplier;
            return this;
        }

        /** Only the first column exists here, so only the first option counts. */
        public Builder setSelectOptions(int option1, int option2, int option3) {
            this.option1 = option1;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<T>(this);
        }
    }
}
