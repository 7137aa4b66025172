/*
 * Binds social contacts to list rows showing a name, a transformed avatar and the quoted title of
 * any ongoing conversation. Rows are recycled through a ViewHolder stored in each row's tag. The
 * contact list is held by reference and replaced with setConversations, which sends no change
 * notification.
 */
package unnamed;

import android.content.Context;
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
 * Adapter to include {@link SocialContact} results into a {@link ListView}.
 */
public class SocialListAdapter extends BaseAdapter {

    private List<SocialContact> conversations;
    private LayoutInflater inflater;
    private Context context;

    public SocialListAdapter(Context context, List<SocialContact> conversations) {
        this.conversations = conversations;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Replaces the reference only; notifyDataSetChanged must follow for the list to redraw.
     */
    public void setConversations(List<SocialContact> conversations) {
        this.conversations = conversations;
    }

    public int getCount() {
        return this.conversations.size();
    }

    public Object getItem(int position) {
        return this.conversations.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        SocialListAdapter.ViewHolder holder;

        if (convertView == null) {

            convertView = this.inflater.inflate(
                    R.layout.portal_adapter_social_list, null);

            holder = new SocialListAdapter.ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitleConv);
            convertView.setTag(holder);

        } else {
            holder = (SocialListAdapter.ViewHolder) convertView.getTag();
        }

        SocialContact currentResult = this.conversations.get(position);

        holder.name.setText(currentResult.getName());
        // The avatar is reloaded on every bind, so a recycled row's image view gets the current
        // contact's picture.
        Picasso.with(context)
                .load(currentResult.getAvatar())
                .transform(new AvatarTransform())
                .into(holder.avatar);
        // An empty title hides the line. Otherwise the title is wrapped in double quotes, e.g.
        // Dinner plans is shown as "Dinner plans".
        if (currentResult.getConversationTitle().length() > 0) {
            holder.title.setText("\"" + currentResult.getConversationTitle() + "\"");
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Class use as solution to view holder pattern [Android best practices]
     */
    public class ViewHolder {
        public TextView name;
        public ImageView avatar;
        public TextView title;
    }
}
