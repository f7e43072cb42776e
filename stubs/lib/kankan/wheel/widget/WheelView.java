/*
 * Stand-in for the wheel widget library's WheelView, which no package registry serves: a working
 * wheel over the platform NumberPicker that shows an ArrayWheelAdapter's items.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * NumberPicker wraps past its ends by default, while the library's wheel stops at them unless it
 * is made cyclic.
 */
public class WheelView extends NumberPicker {
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItemText(i);
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
	}

	public int getCurrentItem() { return getValue(); }

	public void setCurrentItem(int index) { setValue(index); }
}
