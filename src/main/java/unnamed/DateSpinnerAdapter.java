/*
 * Feeds a spinner dropdown from rows of string pairs, showing element 0 as the text and storing
 * element 1 as the text view's tag for callers to read back. Each row is inflated once and reused
 * through a holder kept in the row's tag.
 */
package unnamed;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.List;

public class DateSpinnerAdapter extends BaseAdapter implements Filterable {
	
	public class DateViewHolder {
		public TextView content;
	}
	
	/**
	 * Each entry needs at least two elements: index 0 is displayed and index 1 is carried as the
	 * tag.
	 */
	private List<String[]> rows;
	
	public DateSpinnerAdapter(List<String[]> pRows) {
		this.rows = pRows;
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int pPosition) {
		return rows.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		return pPosition;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {	
		
		DateViewHolder holder;
		View row = pConvertView;
		
		if(row == null) {
			row = LayoutInflater.from(MainActivity.currentActivity).inflate(R.layout.spinner_dropdown_date, null);
			holder = new DateViewHolder();
			holder.content = (TextView) row.findViewById(R.id.tvContent);
			row.setTag(holder);
		} else {
			// A recycled row already carries the holder set in the branch above, so the view
			// lookups are not repeated.
			holder = (DateViewHolder) row.getTag();
		}
		
		holder.content.setText(rows.get(pPosition)[0]);
		holder.content.setTag(rows.get(pPosition)[1]);
					
		return row;
	}
	
	@Override 
	public Filter getFilter() {
	  Filter filter = new Filter() {
	       @Override
	       protected FilterResults performFiltering(CharSequence constraint) {
	            // Returns the whole row list whatever the constraint, so filtering never narrows
	            // the dropdown.
	            FilterResults filterResults = new FilterResults();
	            filterResults.values = rows;
	            return filterResults;
	       }

	       @Override
	       protected void publishResults(CharSequence contraint, FilterResults results) {
	          Log.d("ok","ok");
	       }
	  };
	  return filter;

	}

}
