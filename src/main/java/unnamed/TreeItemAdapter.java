/*
 * Lists tree items as rows with a name and an optional brand logo, reusing widgets through a
 * holder kept in the row's tag. Each row's name view carries the item's child as its tag, so a
 * click handler can read it from the view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.model.TreeItem;
import com.zenlatia.seh.R;

import java.util.List;

public class TreeItemAdapter extends BaseAdapter {
	
	public class TreeItemHolder {
		public TextView name;
		public ImageView brandLogo;
    }
	
	List<TreeItem> items;
	
	public TreeItemAdapter(List<TreeItem> pItems) {
		this.items = pItems;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pPosition) {
		return items.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		return pPosition;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {	
		
		TreeItemHolder holder;
		View row = pConvertView;
		
		if(row == null) {
			row = LayoutInflater.from(MainApp.getInstance()).inflate(R.layout.adapter_tree_item, null);
			holder = new TreeItemHolder();
			holder.name = (TextView) row.findViewById(R.id.tvName);
			holder.brandLogo = (ImageView) row.findViewById(R.id.ivBrand);
			row.setTag(holder);
		} else {
			holder = (TreeItemHolder) row.getTag();
		}
		
		TreeItem item = items.get(pPosition);
		// A logo resource id of 0 means no logo; clearing the drawable keeps a recycled row from
		// showing the previous item's logo.
		if(item.getBrandLogo() != 0)
			holder.brandLogo.setImageResource(item.getBrandLogo());
		else
			holder.brandLogo.setImageDrawable(null);
		holder.name.setText(item.getName());
		holder.name.setTag(item.getChild());

		return row;
	}
	
	/**
	 * Swaps the list reference without notifying observers, so rows refresh only on
	 * notifyDataSetChanged or the next rebind.
	 */
	public void setItems(List<TreeItem> items) {
		this.items = items;
	}

}
