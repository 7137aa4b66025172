/*
 * Renders a conversation's messages, each with a sender line, an HTML body, a relative timestamp,
 * an avatar, an optional link button and an optional star survey. A body whose title contains
 * "star-icon" gets a coloured row of star glyphs, built by buildStars, in front of the HTML text.
 * In a survey the user taps a star, which reveals that star's value and a confirm button.
 * Confirming sends the chosen star index, with its value and key, through
 * ConversationActions.answerSurvey. Survey state lives in tags on the stars layout, keyed to the
 * message id, so rebinding the same message keeps a choice the user has started.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.commons.CustomTypefaceSpan;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.fonticon.TypefaceHolder;
import com.zenlatia.layout.IconButtonView;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.zenlatia.seh.R;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    /**
     * Holder for list items
     */
    class ViewHolder {
        TextView fromView;
        TextView bodyView;
        RelativeTimeTextView dateView;
        ImageView iconView;
        LinearLayout surveyLayout;
        LinearLayout msgLinkLayout;
    }

    /**
     * Class constructor
     * @param context List view context
     * @param messages ChoiceItem messages
     */
    public MessageAdapter(Context context, List<ChoiceItem> messages, int memberId) {
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.memberId = memberId;
    }

    /**
     * Replaces only the list reference, so call notifyDataSetChanged afterwards.
     */
    public void setMessages(List<ChoiceItem> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return this.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows cannot be selected as list items, but their buttons and stars still receive their
        // own clicks.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.portal_adapter_message, null);
            holder = new ViewHolder();
            holder.fromView = (TextView) convertView.findViewById(R.id.tvFrom);
            holder.bodyView = (TextView) convertView.findViewById(R.id.tvBody);
            holder.dateView = (RelativeTimeTextView) convertView.findViewById(R.id.tvDate);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.surveyLayout = (LinearLayout) convertView.findViewById(R.id.llSurvey);
            holder.msgLinkLayout = (LinearLayout) convertView.findViewById(R.id.llMsgLink);

            // Attached once per inflated row; it opens whatever search type the current message
            // stored in the button's tag.
            holder.msgLinkLayout.findViewById(R.id.msgLink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeatureNavigator.openFeature(view.getTag().toString());
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChoiceItem item = this.messages.get(position);
        holder.fromView.setText(item.getSubtitle());
        if (item.getTitle().contains("star-icon")) {
            // Newlines become <br/> because Html.fromHtml treats plain line breaks as whitespace.
            SpannableString stars = buildStars(item.getTitle().replace("\n", "<br/>"));
            SpannableString htmlMessage = new SpannableString(Html.fromHtml(item.getTitle().replace("\n", "<br/>")));
            // The star span comes first, followed by the HTML-rendered body.
            holder.bodyView.setText(TextUtils.concat(stars, htmlMessage));
        } else {
            holder.bodyView.setText(Html.fromHtml(item.getTitle().replace("\n", "<br/>")));
        }
        holder.bodyView.setClickable(true);
        // LinkMovementMethod makes links inside the HTML body tappable.
        holder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        // The timestamp is in seconds, and multiplying by 1000L converts it to milliseconds in
        // long arithmetic, e.g. 1,600,000,000 s becomes 1,600,000,000,000 ms.
        holder.dateView.setReferenceTime(item.getTimestamp() * 1000L);
        holder.dateView.setText(item.getDescription());

        if (item.getIcon().length() > 0) {
            Picasso.with(this.context).load(item.getIcon()).transform(new AvatarTransform()).into(holder.iconView);
        } else {
            // Cancelling matters for recycled rows: a pending load for the previous message would
            // otherwise fill this row's avatar later.
            Picasso.with(this.context).cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }

        holder.surveyLayout.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);

        if (item.hasSearchQuery()) {
            holder.msgLinkLayout.setVisibility(View.VISIBLE);
            IconButtonView msgLink = (IconButtonView) holder.msgLinkLayout.findViewById(R.id.msgLink);
            msgLink.setText(item.getSearchQuery());
            // The search type becomes the tag that the link listener passes to
            // FeatureNavigator.openFeature.
            msgLink.setTag(item.getSearchType());
        } else
            holder.msgLinkLayout.setVisibility(View.GONE);

        if (item.isEnabled()) {
            final LinearLayout starsLayout = (LinearLayout) convertView.findViewById(R.id.llStars);
            final TextView starsText = (TextView) convertView.findViewById(R.id.tvStars);
            final IconButtonView confirmButton = (IconButtonView) convertView.findViewById(R.id.buttonConfirm);
            // Rebound on every call, so the confirm button acts on the message this row now shows;
            // the chosen star index comes from the stars layout's plain tag.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int stars = Integer.parseInt(starsLayout.getTag().toString());
                    ConversationActions.answerSurvey(memberId, item.getId(), item.getSelectedIndex(), item.getValue(stars), item.getKey(stars), stars, item.getEntryCount());
                }
            });

            // attach the onclick listeners
            if (!item.getId().equals(starsLayout.getTag(R.id.id_message))) { // prevent running multiple times when scrolling in list view
                // Stamps the layout with this message's id and clears the previous choice, hiding
                // the value text and the confirm button until a star is tapped.
                starsLayout.setTag(R.id.id_message, item.getId());
                starsLayout.setTag(null);
                starsText.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                final MessageAdapter adapter = this;

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (confirmButton.getVisibility() == View.GONE) {
                            starsText.setVisibility(View.VISIBLE);
                            confirmButton.setVisibility(View.VISIBLE);

                            // Refreshes the list only on the first tap, right after the value text
                            // and the button become visible.
                            adapter.notifyDataSetChanged();
                        }

                        // Each star's own tag is its index. For example, tapping the star tagged 2
                        // out of 5 stores 2, shows the value for index 2 and activates stars 0 to
                        // 2, while stars 3 and 4 stay off.
                        int maxIndex = Integer.parseInt(view.getTag().toString());
                        starsLayout.setTag(maxIndex);
                        starsText.setText("(" + item.getValue(maxIndex) + ")");

                        for (int i = 0; i < item.getEntryCount(); i++)
                            ((LuFontIcon) starsLayout.getChildAt(i)).setActivated(i <= maxIndex);
                    }
                };

                // Only the first getEntryCount children of starsLayout are shown and wired to the
                // tap listener; the other stars are hidden.
                for (int i = 0; i < starsLayout.getChildCount(); i++) {
                    View child = starsLayout.getChildAt(i);
                    child.setActivated(false);
                    if (i < item.getEntryCount()) {
                        child.setVisibility(View.VISIBLE);
                        child.setOnClickListener(clickListener);
                    } else {
                        child.setVisibility(View.GONE);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Counts the "star-icon" matches and, separately, the " star-on" matches in the message. It
     * returns count copies of the star glyph followed by a space, set in the icon typeface at size
     * 22, with the colour #ffc503 spanning characters 0 up to countGray. For example, 3 and 2 give
     * three glyph copies plus a space, with the colour span covering [0, 2).
     */
    public SpannableString buildStars(String message) {
        int index = 0;
        int count = 0;

        while (index != -1) {
            index = message.indexOf("star-icon", index);

            if (index != -1) {
                count++;
                // Moves the search start past this match's start, so the next indexOf cannot find
                // the same occurrence again.
                index += " star-on".length();
            }
        }

        int indexGray = 0;
        int countGray = 0;

        while (indexGray != -1) {
            indexGray = message.indexOf(" star-on", indexGray);

            if (indexGray != -1) {
                countGray++;
                indexGray += " star-on".length();
            }
        }

        String starString = "";
        for (int i = 0; i < count; i++)
            starString += MainApp.getInstance().getResources().getString(R.string.ic_star);
        starString += " ";

        SpannableString starText = new SpannableString(starString);
        starText.setSpan(new CustomTypefaceSpan("", TypefaceHolder.getTypeface()), 0, starString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        starText.setSpan(new ForegroundColorSpan(Color.parseColor("#ffc503")), 0, countGray, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Passing true makes 22 a size in dip rather than in pixels.
        starText.setSpan(new AbsoluteSizeSpan(22, true), 0, starString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return starText;
    }

    /** ChoiceItem messages */
    private List<ChoiceItem> messages;
    /** Layout inflater */
    private LayoutInflater inflater;
    private Context context;
    private static int memberId;
}
