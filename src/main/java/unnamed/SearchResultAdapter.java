/*
 * Binds search hits to list rows showing a title, an optional image, an optional HTML highlight
 * and an optional category. Row views are reused through a ViewHolder kept in each row's tag. The
 * hit list is held by reference, and setResults swaps it without notifying, so callers refresh the
 * list themselves.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.seh.R;

import java.util.List;

/**
 * Adapter to include {@link SearchHit} results into a {@link ListView}.
 */
public class SearchResultAdapter extends BaseAdapter {

    private List<SearchHit> results;
    private LayoutInflater inflater;
    private Context context;

    public SearchResultAdapter(Context context, List<SearchHit> results) {
        this.results = results;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Only swaps the reference; call notifyDataSetChanged afterwards for the rows to change.
     */
    public void setResults(List<SearchHit> results) {
        this.results = results;
    }

    public int getCount() {
        return this.results.size();
    }

    public Object getItem(int position) {
        return this.results.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = this.inflater.inflate(
                    R.layout.portal_adapter_search_result, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.highlight = (TextView) convertView.findViewById(R.id.tvHighlight);
            holder.category = (TextView) convertView.findViewById(R.id.tvCategory);
            // Category and highlight are hidden through these containers, while the text views
            // inside keep their own visibility.
            holder.categoryContainer = (View) convertView.findViewById(R.id.llCategory);
            holder.highlightContainer = (View) convertView.findViewById(R.id.llHighlight);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchHit currentResult = this.results.get(position);


        // With no image URL, the row's pending load is cancelled and its image cleared. A recycled
        // row then cannot keep, or later receive, the previous hit's picture.
        if (currentResult.getImage().length() > 0) {
            Picasso.with(context)
                    .load(currentResult.getImage())
                    .into(holder.image);
        } else {
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        holder.title.setText(currentResult.getTitle());

        // A highlight made only of whitespace counts as empty.
        if (currentResult.getHighlight().trim().length() > 0) {
            // The highlight is parsed as HTML, so markup in it is rendered as styled text.
            holder.highlight.setText(Html.fromHtml(currentResult.getHighlight()));
            holder.highlight.setVisibility(View.VISIBLE);
            // a recycled row may have hidden the container
            holder.highlightContainer.setVisibility(View.VISIBLE);
        } else {
            holder.highlightContainer.setVisibility(View.GONE);
        }

        if (currentResult.getCategory().trim().length() > 0) {
            holder.categoryContainer.setVisibility(View.VISIBLE);
            holder.category.setText(currentResult.getCategory());
        } else {
            holder.categoryContainer.setVisibility(View.GONE);
        }

        // The hit's link is stored in the title's tag, where code handling the row can read it.
        holder.title.setTag(currentResult.getLink());
        return convertView;
    }

    /**
     * Class use as solution to view holder pattern [Android best practices]
     */
    public class ViewHolder {
        public TextView title;
        public TextView category;
        public TextView highlight;
        public ImageView image;
        public View categoryContainer;
        public View highlightContainer;
    }
}
