/*
 * Lists amenity keys alongside a boolean array that records which rows are selected, with the
 * array index matching the adapter position. Each key is shown through the string resource named
 * by the prefix plus the key, falling back to the raw key. Callers toggle rows with setChecked,
 * then read or restore the choice as key arrays with getSelectedItems and setSelectedItems.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AmenityAdapter extends ArrayAdapter<String> {

	/**
	 * Holds one flag per position; it is sized to the list at construction and in setItems, with
	 * every flag false at first.
	 */
	private boolean[] selected;
	private String resourcePrefix;

	public AmenityAdapter(Context context, ArrayList<String> amenities, String resourcePrefix) {
		super(context, 0, amenities);
		this.selected = new boolean[amenities.size()];
		Arrays.fill(this.selected, Boolean.FALSE);
		this.resourcePrefix = resourcePrefix;
	}

	@Override
	public View getView(int position, View convetView, ViewGroup pViewGroup) {
		String amenity = getItem(position);

		if (convetView == null) {
			convetView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_amenity, pViewGroup, false);
		}

		String packageName = getContext().getPackageName();
		// For example, prefix "am_" and key "pool" look up a string named "am_pool"; if no such
		// resource exists, getIdentifier gives 0, getString then throws NotFoundException, and the
		// catch shows the raw key instead.
		int resId = getContext().getResources().getIdentifier(resourcePrefix + amenity, "string", packageName);
		try {
			String amenityDisplay = MainApp.getInstance().getString(resId);
			((TextView) convetView.findViewById(R.id.tvContent)).setText(amenityDisplay);
		} catch (Resources.NotFoundException e) {
			((TextView) convetView.findViewById(R.id.tvContent)).setText(amenity);
		}
		// Guards positions beyond the array, which occur when the list has grown without setItems
		// being called.
		if (selected.length > position)
			convetView.setActivated(selected[position]);

		return convetView;
	}

	/**
	 * Only resizes and clears the selection array; the adapter's item list is left as it is.
	 */
	public void setItems(ArrayList<String> amenities) {
		this.selected = new boolean[amenities.size()];
		Arrays.fill(this.selected, Boolean.FALSE);
	}

	public void setChecked(boolean param, int position) {
		selected[position] = param;
	}

	public String[] getSelectedItems() {
		List<String> itemList = new ArrayList<String>();
		for (int i = 0; i < selected.length; i++) {
			if(selected[i])
				itemList.add(getItem(i));
		}
		return itemList.toArray(new String[itemList.size()]);
	}

	/**
	 * Clears every flag, then marks each position whose key equals any given id; ids that match no
	 * item are ignored.
	 */
	public void setSelectedItems(String[] amenitiesIds) {
		Arrays.fill(this.selected, Boolean.FALSE);
		for (int i = 0; i < this.getCount(); i++) {
			String iAm = this.getItem(i);
			for (int j = 0; j < amenitiesIds.length; j++) {
				if(amenitiesIds[j].equals(iAm)) {
					selected[i] = true;
				}
			}
		}
	}
}
