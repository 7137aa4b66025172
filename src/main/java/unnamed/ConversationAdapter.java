package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.squareup.picasso.Picasso;
import com.zenlatia.seh.R;

import java.util.List;

/**
 * Adapter for conversation summary rows: title, relative date and avatar, dimmed when inactive and
 * highlighted when unread.
 */
public class ConversationAdapter extends BaseAdapter {

    class ViewHolder {
        TextView titleView;
        RelativeTimeTextView dateView;
        ImageView iconView;
    }

    public ConversationAdapter(Context context, List<ConversationSummary> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<ConversationSummary> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.portal_adapter_conversation, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.dateView = (RelativeTimeTextView) convertView.findViewById(R.id.tvDate);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConversationSummary conversationSummary = (ConversationSummary) items.get(position);
        holder.titleView.setText(conversationSummary.getTitle());
        // The timestamp is in seconds and is converted to milliseconds. The long literal keeps the
        // multiplication in long arithmetic, e.g. 1500000000 s becomes 1500000000000 ms.
        holder.dateView.setReferenceTime(conversationSummary.getTimestamp() * 1000L);
        holder.dateView.setText(conversationSummary.getDate());
        // Inactive conversations are drawn at half opacity.
        convertView.setAlpha(conversationSummary.isActive() ? 1.0f : 0.5f);

        // An empty icon URL skips the image load and clears the icon. getIconUrl must not return
        // null.
        if (conversationSummary.getIconUrl().length() > 0) {
            Picasso.with(context).load(conversationSummary.getIconUrl()).transform(new AvatarTransform()).into(holder.iconView);
        } else {
            Picasso.with(context).cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }

        // Resource 0 clears the background. Unread conversations get the highlight background and
        // a bold title, and style 0 is plain.
        convertView.setBackgroundResource(conversationSummary.isRead() ? 0 : R.drawable.background_conversation_unread);
        holder.titleView.setTypeface(null, conversationSummary.isRead() ? 0 : Typeface.BOLD);

        return convertView;
    }

    private List<ConversationSummary> items;

    private LayoutInflater inflater;

    private Context context;
}
