/*
 * Flattens SearchResults from several sources into one RecyclerView list of ResultListItemData
 * rows, and leaves view creation, binding and clicks for each row to the SearchableContent that
 * produced it. addSearchResult appends a source's rows, capped at three plus a see-more row unless
 * the source shows all, and records the source under its view type; onCreateViewHolder,
 * onBindViewHolder and the click listener look the source up again by that view type. clearResult
 * empties both the rows and the map.
 */
package com.renvovan.rainbowchat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.model.ResultListItemData;
import com.renvovan.rainbowchat.logic.search.model.SearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = SearchResultListAdapter.class.getSimpleName();

    /**
     * Source view types are expected to differ from this value, because onCreateViewHolder treats
     * it as see-more before consulting the map.
     */
    public static final int VIEW_TYPE_SEE_MORE = 1;

    /**
     * One entry per view type, so a later result with the same view type replaces the earlier
     * source here.
     */
    private final HashMap<Integer, SearchableContent> searchableContent4ViewType = new HashMap<>();
    private final List<ResultListItemData> results = new ArrayList<>();
    private final Fragment fragment;

    public SearchResultListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    public void addSearchResult(SearchResult r) {
        if(r.getSearchedResults()==null || r.getSearchedResults().isEmpty()) {
            Log.d(TAG, "submitSearResult时，查询结果是空的，result.result=" + r.getSearchedResults());
        } else {
            // Example: 5 hits from a source that does not show all gives min(3, 5) = 3 rows, and
            // the see-more row below raises it to 4; with show-all on, all 5 are counted.
            int newItemCount = r.getSearchableContent().isShowAllResult() ? r.getSearchedResultsSize() : Math.min(3, r.getSearchedResultsSize());
            int startPosition = results.size();
            int viewType = r.getSearchableContent().getViewType();
            for (int i = 0; i < r.getSearchedResultsSize(); i++) {
                if(r.getSearchableContent().isShowAllResult()
                        || i < 3) {
                    // Only the first row of each source's block carries the category header flag.
                    boolean showCatlog = i == 0;
                    Object data = r.getSearchedResults().get(i);
                    results.add(new ResultListItemData(viewType, showCatlog, data));
                } else {
                    break;
                }
            }
            //【重要】不显示全部结果且查询结果超过3个时才显示“更多”的UI
            if(!r.getSearchableContent().isShowAllResult()
                    && r.getSearchedResultsSize() > 3) {
                // The see-more row carries no data; its parent view type links it back to the
                // source for binding and clicks.
                ResultListItemData di1 = new ResultListItemData(VIEW_TYPE_SEE_MORE, false, null);
                di1.setParentViewType(viewType);
                results.add(di1);
                newItemCount++;
            }
            // Registered before notifying, because the insert notification leads RecyclerView to
            // call onCreateViewHolder, which needs the source for this view type.
            searchableContent4ViewType.put(viewType, r.getSearchableContent());
            // startPosition is the old list size, so the new block is announced directly after
            // earlier sources' rows.
            notifyItemRangeInserted(startPosition, newItemCount);
        }
    }

    public void clearResult() {
        results.clear();
        searchableContent4ViewType.clear();
        // The whole list, of any length, is dropped at once, so a full refresh is announced.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SEE_MORE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_item_see_more, parent, false);
            RecyclerView.ViewHolder holder = new SeeMoreViewHolder(view);
            setItemClickListener(holder, view);
            return holder;
        } else {
            SearchableContent model = searchableContent4ViewType.get(viewType);
            // Content rows get holders from their own source; the map holds it because
            // addSearchResult registered it before announcing the rows.
            RecyclerView.ViewHolder holder = model.onCreateViewHolder(fragment, parent, viewType);
            setItemClickListener(holder, holder.itemView);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResultListItemData resultListItemData = results.get(position);
        if(resultListItemData == null) {
            String s = "onBindViewHolder时，无效的position=" + position + "，通过它获取到的dataItem=" + null + "!";
            Log.w(TAG, s);
        } else {
            // A see-more row is bound with its parent source's category rather than with row data.
            if(resultListItemData.getViewType() == VIEW_TYPE_SEE_MORE) {
                int parentViewType = resultListItemData.getParentViewType();
                SearchableContent parentModule = getContentType(parentViewType);
                if(parentModule == null) {
                    String s = "onBindViewHolder时，无效的parentViewType=" + parentViewType + "，通过它获取到的parentModule=" + null + "!";
                    Log.w(TAG, s);
                } else {
                    ((SeeMoreViewHolder)holder).onBind(parentModule.getCategory());
                }
            } else {
                int viewType = resultListItemData.getViewType();
                SearchableContent module = getContentType(viewType);
                if(module == null) {
                    String s = "onBindViewHolder时，无效的viewType=" + viewType + "，通过它获取到的module=" + null + "!";
                    Log.w(TAG, s);
                } else {
                    module.onBind(fragment, holder, resultListItemData.getContentData(), resultListItemData.isShowCategory());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Invalid positions are logged and yield -1.
        int viewType = -1;
        if(checkPositionValid(position)) {
            ResultListItemData info = results.get(position);
            if(info != null) {
                viewType = info.getViewType();
            }
        } else {
            String s = "getItemViewType时，无效的position=" + position;
            Log.w(TAG, s);
        }
        return viewType;
    }

    private void setItemClickListener(RecyclerView.ViewHolder holder, View v) {
        v.setOnClickListener(view -> {
            // Position is read at click time rather than at bind, since holders are reused; it can
            // be -1 (RecyclerView.NO_POSITION) for a row no longer in the adapter, which the check
            // below rejects.
            int position = holder.getAdapterPosition();
            if (!checkPositionValid(position)) {
                String s = "processOnClick时，无效的position=" + position;
                Log.w(TAG, s);
                return;
            }

            ResultListItemData dataItem = results.get(position);
            if (dataItem == null) {
                String s = "processOnClick时，无效的dataItem=" + null;
                Log.w(TAG, s);
                return;
            }

            // See-more rows are told apart by holder class and forward the click to the parent
            // source's doClickMore.
            if (holder instanceof SeeMoreViewHolder) {
                int parentViewType = dataItem.getParentViewType();
                SearchableContent parentModule = getContentType(parentViewType);
                if (parentModule == null) {
                    String s = "processOnClick时，无效的parentViewType=" + parentViewType + "，通过它获取到的module=" + null + "!";
                    Log.w(TAG, s);
                } else {
                    parentModule.doClickMore(fragment, view);
                }
            } else {
                int viewType = dataItem.getViewType();
                SearchableContent module = getContentType(viewType);
                if (module == null) {
                    String s = "processOnClick时，无效的viewType=" + viewType + "，通过它获取到的module=" + null + "!";
                    Log.w(TAG, s);
                } else {
                    module.doClick(fragment, holder, view, dataItem.getContentData());
                }
            }

        });
    }

    private boolean checkPositionValid(int position) {
        // Example: with 4 rows, valid positions are 0 to 3.
        return position >= 0 && position <= results.size() - 1;
    }

    private SearchableContent getContentType(int viewType) {
        return searchableContent4ViewType.get(viewType);
    }
}
