/*
 * Feeds a RecyclerView with three stacked sections: header rows first, then friend rows, then
 * footer rows, each section indexed by counting the ones before it. The view type tells the
 * section and index: a header's type is its own index, every friend row uses 100, and a footer's
 * type is 200 plus its index. onCreateViewHolder uses that type to find the wrapper recorded by
 * addHeaderViewHolder or addFooterViewHolder and builds the holder by reflection. onBindViewHolder
 * turns the adapter position back into a section index, and clicks reach OnItemClickListener with
 * indexes relative to their own section.
 */
package com.renvovan.rainbowchat.logic.contact;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.contact.model.FooterItemValue;
import com.renvovan.rainbowchat.logic.contact.model.FriendItemValue;
import com.renvovan.rainbowchat.logic.contact.model.HeaderItemValue;
import com.renvovan.rainbowchat.logic.contact.viewholder.FriendItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.head.HeaderItemViewHolder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 好友（列表）Adapter，支持header和footer的多布局
 */
public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // ----------------------------------------------------------------------- static final
    private static final String TAG = FriendListAdapter.class.getSimpleName();

    /**
     * Gives the inflater its context through getActivity() and is passed to every view holder that
     * is created.
     */
    protected Fragment fragment;

    /**
     * Stays null until setUsers is called; userCount treats null as zero rows.
     */
    protected List<FriendItemValue> users;

    /**
     * Created on the first add call; null means the section is empty and its count is zero.
     */
    protected List<HeaderValueWrapper> headerValues;
    protected List<FooterValueWrapper> footerValues;

    private static final int TYPE_CONTACT = 100;
    /**
     * Header types are header indexes below 100, so this scheme only holds while there are fewer
     * than 100 headers.
     */
    private final static int TYPE_FOOTER_START_INDEX = 200;// 自定义多种布局中footer的type起始层级

    public FriendListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Final so the click lambdas can capture it; they read getAdapterPosition when the click
        // happens, because a holder can be rebound to another position later.
        final RecyclerView.ViewHolder holder;
        if (viewType < TYPE_CONTACT) {
            final HeaderValueWrapper headerValueWrapper = headerValues.get(viewType);
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(headerValueWrapper.layoutResId, parent, false);
            try {
                // getConstructor only finds a public constructor taking exactly (Fragment,
                // FriendListAdapter, View); every header holder class must declare one.
                Constructor<? extends HeaderItemViewHolder> constructor = headerValueWrapper.headerViewHolderClazz.getConstructor(
                        Fragment.class, FriendListAdapter.class, View.class);
                holder = constructor.newInstance(fragment, this, itemView);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // Any reflection failure is logged and then rethrown unchecked, so a bad header
                // class stops list creation.
                throw new RuntimeException("创建 header viewHolder 失败了", e.getCause());
            }
            //添加header的item点击事件
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // Headers start at adapter position 0, so the position is already the header
                    // index.
                    onItemClickListener.onHeaderItemClick(holder.getAdapterPosition());
                }
            });
        } else if (viewType == TYPE_CONTACT) {
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.contact_item_friend, parent, false);
            holder = new FriendItemViewHolder(fragment, this, itemView);
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int adapterPosition = holder.getAdapterPosition();
                    // Example: with 3 headers, a click at adapter position 5 opens users.get(2).
                    onItemClickListener.onFriendItemClick(users.get(adapterPosition - headerCount()));
                }
            });
        } else {
            // Example: view type 200 selects the first footer and 201 the second.
            final FooterValueWrapper footerValueWrapper = footerValues.get(viewType - TYPE_FOOTER_START_INDEX);
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(footerValueWrapper.layoutResId, parent, false);
            try {
                Constructor<? extends FooterItemViewHolder> constructor = footerValueWrapper.footerViewHolderClazz.getConstructor(
                        Fragment.class, FriendListAdapter.class, View.class);
                holder = constructor.newInstance(fragment, this, itemView);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                throw new RuntimeException("创建 footer viewHolder 失败了", e.getCause());
            }
            //添加footer的item点击事件
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // Example: with 3 headers and 10 friends, a click at position 13 reports
                    // footer 0.
                    onItemClickListener.onFooterItemClick(holder.getAdapterPosition() - headerCount() - userCount());
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Picks the branch by holder class, then maps the position to a section index the same way
        // getItemViewType does.
        if (holder instanceof FriendItemViewHolder) {
            ((FriendItemViewHolder) holder).onBind(users.get(position - headerCount()));
        } else if (holder instanceof HeaderItemViewHolder) {
            final HeaderValueWrapper headerValueWrapper = headerValues.get(position);
            ((HeaderItemViewHolder) holder).onBind(headerValueWrapper.headerItemValue);
        } else if (holder instanceof FooterItemViewHolder) {
            final FooterValueWrapper footerValueWrapper = footerValues.get(position - headerCount() - userCount());
            ((FooterItemViewHolder) holder).onBind(footerValueWrapper.footerItemValue);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 headers, 10 friends and 1 footer: positions 0 to 2 give types 0 to 2,
        // positions 3 to 12 give 100, and position 13 gives 200.
        if (position < headerCount()) {
            //Header多种布局的type
            return position;
        } else if ((position - headerCount()) < userCount()) {
            //user多种布局的type
            return TYPE_CONTACT;
        } else {
            //Footer多种布局的type
            return position - headerCount() - userCount() + TYPE_FOOTER_START_INDEX;
        }
    }

    @Override
    public int getItemCount() {
        return headerCount() + footerCount() + userCount();
    }

    public void addHeaderViewHolder(Class<? extends HeaderItemViewHolder> headerViewHolderClazz,
                                    int layoutResId, HeaderItemValue headerItemValue) {
        if (headerValues == null) headerValues = new ArrayList<>();
        // The new header takes index startHeaderSize, which is also its adapter position, so every
        // friend and footer row moves down by one.
        int startHeaderSize = headerCount();
        headerValues.add(new HeaderValueWrapper(headerViewHolderClazz, layoutResId, headerItemValue));
        notifyItemInserted(startHeaderSize);
    }

    public void updateHeader(int position, HeaderItemValue headerItemValue) {
        // Keeps the holder class and layout and swaps only the bound value; the header index
        // equals the adapter position, so it is passed to notifyItemChanged unchanged.
        final HeaderValueWrapper headerValueWrapper = headerValues.get(position);
        headerValues.set(position, new HeaderValueWrapper(headerValueWrapper.headerViewHolderClazz,
                headerValueWrapper.layoutResId, headerItemValue));
        notifyItemChanged(position);
    }

    /**
     * @see FooterItemViewHolder
     */
    public void addFooterViewHolder(Class<? extends FooterItemViewHolder> footerViewHolderClazz,
                                    int layoutResId, FooterItemValue footerItemValue) {
        if (footerValues == null) footerValues = new ArrayList<>();
        footerValues.add(new FooterValueWrapper(footerViewHolderClazz, layoutResId, footerItemValue));
        // 新footer位于列表的最后一个位置
        notifyItemInserted(headerCount() + userCount() + footerCount() - 1);
    }

    public void updateFooter(int position, FooterItemValue footerItemValue) {
        final FooterValueWrapper footerValueWrapper = footerValues.get(position);
        footerValues.set(position, new FooterValueWrapper(footerValueWrapper.footerViewHolderClazz,
                footerValueWrapper.layoutResId, footerItemValue));
        // Example: footer 0 with 3 headers and 10 friends is adapter position 13.
        notifyItemChanged(headerCount() + userCount() + position);
    }

    public List<FriendItemValue> getUsers() {
        return users;
    }

    public int getContactCount() {
        return userCount();
    }

    /**
     * Stores the given list itself rather than a copy and redraws every row, headers and footers
     * included.
     */
    public void setUsers(List<FriendItemValue> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    /**
     * Public because callers add it to a friend index to get an adapter position.
     */
    public int headerCount() {
        return headerValues == null ? 0 : headerValues.size();
    }

    private int userCount() {
        return users == null ? 0 : users.size();
    }

    public int footerCount() {
        return footerValues == null ? 0 : footerValues.size();
    }

    //clickListener
    protected OnItemClickListener onItemClickListener;

    /**
     * May be null; each click handler checks for null and then does nothing.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * headerPosition and footerPosition count from 0 within their own section, not from the top of
     * the list.
     */
    public interface OnItemClickListener {
        void onFriendItemClick(FriendItemValue friend);

        void onHeaderItemClick(int headerPosition);

        void onFooterItemClick(int footerPosition);
    }

    /**
     * Holds what onCreateViewHolder and onBindViewHolder need for one header: the holder class to
     * build, the layout to inflate and the value to bind.
     */
    static class HeaderValueWrapper {
        Class<? extends HeaderItemViewHolder> headerViewHolderClazz;
        int layoutResId;
        HeaderItemValue headerItemValue;

        public HeaderValueWrapper(Class<? extends HeaderItemViewHolder> headerViewHolderClazz,
                                  int layoutResId, HeaderItemValue headerItemValue) {
            this.headerViewHolderClazz = headerViewHolderClazz;
            this.layoutResId = layoutResId;
            this.headerItemValue = headerItemValue;
        }
    }

    /**
     * The footer counterpart of HeaderValueWrapper.
     */
    static class FooterValueWrapper {
        Class<? extends FooterItemViewHolder> footerViewHolderClazz;
        int layoutResId;
        FooterItemValue footerItemValue;

        public FooterValueWrapper(Class<? extends FooterItemViewHolder> footerViewHolderClazz,
                                  int layoutResId, FooterItemValue footerItemValue) {
            this.footerViewHolderClazz = footerViewHolderClazz;
            this.layoutResId = layoutResId;
            this.footerItemValue = footerItemValue;
        }
    }
}
