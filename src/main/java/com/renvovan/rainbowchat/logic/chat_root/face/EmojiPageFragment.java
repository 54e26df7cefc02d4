package com.renvovan.rainbowchat.logic.chat_root.face;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji board: pages of 7x4 cells, each page showing the next 27 emojis and a delete cell
 * (the 28th). Picks and deletes go to the listener set by the face board.
 */
public class EmojiPageFragment extends Fragment
{
	/** Cells of a page (the last one deletes) */
	private static final int CELLS_PER_PAGE = 28;
	/** Emojis of a page */
	private static final int EMOJIS_PER_PAGE = CELLS_PER_PAGE - 1;
	private static final int COLUMNS = 7;

	private FaceBoardView.FaceOnOperationListener onOperationListener = null;

	public EmojiPageFragment()
	{
	}

	/**
	 * The number of emojis the board shows (all of the app's emoji set).
	 */
	public static int getDisplayCount()
	{
		return getEmojis().size();
	}

	public void setOnOperationListener(FaceBoardView.FaceOnOperationListener onOperationListener)
	{
		this.onOperationListener = onOperationListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ArrayList<View> pages = new ArrayList<View>();
		List<FaceEntity> emojis = getEmojis();
		for(int start = 0; start < emojis.size(); start += EMOJIS_PER_PAGE)
			pages.add(createPage(emojis.subList(start, Math.min(start + EMOJIS_PER_PAGE, emojis.size())), start));

		ViewPager pager = new ViewPager(inflater.getContext());
		pager.setId(View.generateViewId());
		pager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View page = pages.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View)object);
			}
		});
		pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return pager;
	}

	/**
	 * One page: the emojis from startIndex on, then the delete cell.
	 */
	private View createPage(final List<FaceEntity> pageEmojis, final int startIndex)
	{
		GridView grid = new GridView(getContext());
		grid.setNumColumns(COLUMNS);
		grid.setGravity(Gravity.CENTER);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(new EmojiGridAdapter(getContext(), pageEmojis, startIndex));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(onOperationListener == null)
					return;
				int index = position + startIndex;
				// The same cells as EmojiGridAdapter draws: delete last, then the emojis
				if(position == CELLS_PER_PAGE - 1 || index == getDisplayCount())
					onOperationListener.selectedBackSpaceInIEmoji();
				else if(index < getDisplayCount())
					onOperationListener.selectedIEmoji(pageEmojis.get(position));
			}
		});
		return grid;
	}

	private static ArrayList<FaceEntity> getEmojis()
	{
		return MyApplication.getInstance2().getIMClientManager().getFaceDataProvider().getFaceDatas();
	}
}
