/*
 * Stand-in for the wheel widget library's ArrayWheelAdapter, which no package registry serves:
 * the items that a WheelView shows.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() { return items.length; }

	/**
	 * A bad index throws here, where the library returns null.
	 */
	public String getItemText(int index) { return String.valueOf(items[index]); }
}
