/*
 * Stand-in for the kankan wheel's StrericWheelAdapter (kankan.wheel.widget.StrericWheelAdapter):
 * the strings a WheelView shows. A null array is an empty wheel.
 */
package kankan.wheel.widget;

public class StrericWheelAdapter {

	private final String[] items;

	public StrericWheelAdapter(String[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public String getItem(int index) {
		return index >= 0 && index < getItemsCount() ? items[index] : null;
	}
}
