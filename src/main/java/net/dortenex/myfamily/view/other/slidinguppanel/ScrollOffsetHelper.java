/*
 * Reports how far a scrollable view inside a sliding panel is scrolled, for ScrollView, ListView
 * and RecyclerView. With isSliding set it returns the distance scrolled from the top; otherwise
 * the distance still left to scroll to the bottom. A null view, an unrecognised type, a list with
 * no children or one without an adapter gives 0.
 */
package net.dortenex.myfamily.view.other.slidinguppanel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollOffsetHelper extends com.sothree.slidinguppanel.ScrollableViewHelper {
    @Override
    public int getScrollableViewScrollPosition(View scrollableView, boolean isSliding) {
        if (scrollableView == null) {
            return 0;
        }

        if (scrollableView instanceof ScrollView) {
            if (isSliding) {
                return scrollableView.getScrollY();
            } else {
                ScrollView scrollView = (ScrollView) scrollableView;
                // Content bottom minus the bottom of the visible window: a child ending at 2000
                // with height 800 and scrollY 500 leaves 700. Assumes the ScrollView has a child.
                return scrollView.getChildAt(0).getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
            }
        }

        if (scrollableView instanceof ListView) {
            final ListView listView = (ListView) scrollableView;
            if (listView.getChildCount() > 0) {
                if (listView.getAdapter() == null) return 0;
                // offsets are approximated from the height of one visible child
                if (isSliding) {
                    final View topChild = listView.getChildAt(0);
                    // Items above the first visible one count at its height, minus its top: first
                    // visible 3, height 100, top -40 gives 340.
                    return listView.getFirstVisiblePosition() * topChild.getHeight() - topChild.getTop();
                } else {
                    final View bottomChild = listView.getChildAt(listView.getChildCount() - 1);
                    final int lastChildBottom = bottomChild.getBottom();
                    // Items after the last visible one count at its height: 20 items, last visible
                    // 9, height 100, last bottom 950 gives 1950, and a list bottom of 900 leaves
                    // 1050.
                    int bottomOffset = (listView.getAdapter().getCount() - listView.getLastVisiblePosition() - 1) * bottomChild.getHeight() + lastChildBottom;
                    final int listBottom = listView.getBottom();
                    return bottomOffset - listBottom;
                }
            }
        }

        if (scrollableView instanceof RecyclerView) {
            final RecyclerView listView = (RecyclerView) scrollableView;
            if (listView.getChildCount() > 0) {
                RecyclerView.LayoutManager lm = listView.getLayoutManager();



                if (listView.getAdapter() == null) return 0;
                if (isSliding) {
                    final View topChild = listView.getChildAt(0);
                    // Same as the ListView case, using the adapter position and decorated sizes so
                    // item decorations are included.
                    return listView.getChildAdapterPosition(topChild) * lm.getDecoratedMeasuredHeight(topChild) - lm.getDecoratedTop(topChild);
                } else {
                    final View bottomChild = listView.getChildAt(listView.getChildCount() - 1);
                    final int lastChildBottom = lm.getDecoratedBottom(bottomChild);
                    // Items after the bottom child are counted at its height.
                    int bottomOffset = (listView.getAdapter().getItemCount() - listView.getChildAdapterPosition(bottomChild) - 1) * lm.getDecoratedMeasuredHeight(bottomChild) + lastChildBottom;
                    final int listBottom = listView.getBottom();
                    return bottomOffset - listBottom;
                }
            }
        }
        return 0;
    }
}
