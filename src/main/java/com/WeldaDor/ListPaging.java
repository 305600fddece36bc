package com.WeldaDor;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The paging P2PFragment does on its list, for the contacts and moments pages: near the top the
 * newer rows are fetched, near the bottom the older ones, and 5 rows are dropped at the far end
 * once 20 lie beyond the visible ones. A fetch that finds nothing stops fetching that way until
 * rows are dropped at that end or reset is called.
 */
abstract class ListPaging extends RecyclerView.OnScrollListener {

    private int firstItemPosition1;
    private int lastItemPosition1;
    private boolean noMoreRecordUP;
    private boolean noMoreRecordDOWN;

    /** Puts the rows just newer than the top one on top; false when there were none. */
    abstract boolean loadNext10Record();

    /** Puts the rows just older than the bottom one below it; false when there were none. */
    abstract boolean loadPre10Record();

    abstract void removeFirst5();

    abstract void removeLast5();

    /** Both ways fetch again, as after the list is loaded anew. */
    void reset() {
        noMoreRecordUP = false;
        noMoreRecordDOWN = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastItemPosition = lm.findLastVisibleItemPosition();
        int firstItemPosition = lm.findFirstVisibleItemPosition();
        if (firstItemPosition1 == firstItemPosition && lastItemPosition1 == lastItemPosition) return;
        firstItemPosition1 = firstItemPosition;
        lastItemPosition1 = lastItemPosition;

        if (dy < 0) {
            if (firstItemPosition1 <= 3 && !noMoreRecordUP) noMoreRecordUP = !loadNext10Record();
            if (recyclerView.getAdapter().getItemCount() - lastItemPosition1 >= 20) {
                noMoreRecordDOWN = false;
                removeLast5();
            }
        }
        if (dy > 0) {
            if (recyclerView.getAdapter().getItemCount() - lastItemPosition1 <= 3 && !noMoreRecordDOWN) noMoreRecordDOWN = !loadPre10Record();
            if (firstItemPosition1 >= 20) {
                // Rows dropped from the top can be fetched again.
                noMoreRecordUP = false;
                removeFirst5();
            }
        }
    }
}
