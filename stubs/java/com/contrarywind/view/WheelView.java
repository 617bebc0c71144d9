// Stand-in for the Android-PickerView wheel library: a scrolling wheel of items, built on the
// platform's NumberPicker. The selected item is the picker's value (setValue/getValue).
package com.contrarywind.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.contrarywind.adapter.WheelAdapter;

public class WheelView extends NumberPicker {

    private boolean cyclic = true;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's items and selects the first one. */
    public void setAdapter(WheelAdapter<?> adapter) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // NumberPicker checks the displayed values against the range, so clear them first.
        setDisplayedValues(null);
        setMinValue(0);
        if (count == 0) {
            // An empty wheel: one blank row, and getCurrentItem() gives 0.
            setMaxValue(0);
            setDisplayedValues(new String[] {""});
        } else {
            String[] values = new String[count];
            for (int i = 0; i < count; i++) {
                values[i] = String.valueOf(adapter.getItem(i));
            }
            setMaxValue(count - 1);
            setDisplayedValues(values);
        }
        setValue(0);
        // Changing the range recomputes wrapping, so apply the wish again.
        setWrapSelectorWheel(cyclic);
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        setWrapSelectorWheel(cyclic);
    }

    /** size in dp, as the wheel library takes it; needs API 29 to show. */
    @Override
    public void setTextSize(float size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.setTextSize(size * getResources().getDisplayMetrics().density);
        }
    }

    /** Colour of the item text; needs API 29 to show. */
    public void setTextColorCenter(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(color);
        }
    }

    /** NumberPicker has no way to recolour its dividers, so this changes nothing. */
    public void setDividerColor(int color) {
    }
}
