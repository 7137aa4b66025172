package unnamed;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Animates the search results: a new row fades in while rising 24dp into place. Moves, changes
 * and removals keep the default animations.
 */
public class SearchItemAnimator extends DefaultItemAnimator {
    private final float offset;

    public SearchItemAnimator(Context context) {
        offset = 24 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        boolean pending = super.animateAdd(holder);
        // The rise runs beside the default fade, over the same duration.
        holder.itemView.setTranslationY(offset);
        holder.itemView.animate().translationY(0).setDuration(getAddDuration());
        return pending;
    }

    @Override
    public void onAddFinished(RecyclerView.ViewHolder item) {
        // A cancelled add ends here too: the row is put back in place.
        item.itemView.setTranslationY(0);
    }
}
