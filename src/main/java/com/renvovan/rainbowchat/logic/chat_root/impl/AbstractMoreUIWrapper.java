/*
 * Builds the paged "more functions" menu below the chat input. Subclasses supply the items through
 * createChatFunctionsData and handle clicks in fireChatFunctionsAction. This class splits the
 * items into pages of eight, each a four-column grid, with one indicator per page. The constructor
 * calls refreshUI before attaching itself to the parent container, so createChatFunctionsData runs
 * while the subclass's own fields are still uninitialised. show, hide and auto change the parent
 * container's visibility, not this view's.
 */
package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.eva.android.widget.SimpleGridView;
import com.eva.android.widget.SimpleViewPager;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

/**
 * 消息更多操作层的UI封装类。
 */
public abstract class AbstractMoreUIWrapper extends SimpleViewPager {
	protected Activity parentActivity = null;// 与UI包裹类对应的主Activity
	protected FrameLayout layoutbottomContentOfParent = null;// 与UI包裹类对应父容器 

	/**
	 * 
	 * @param homeJfb 与UI包裹类对应的主Activity
	 * @param layoutbottomContentOfParent 与UI包裹类对应父容器
	 */
	public AbstractMoreUIWrapper(Activity homeJfb, FrameLayout layoutbottomContentOfParent) {
		super(homeJfb, R.layout.chatting_plus_functions_viewpager, R.id.chatting_plus_functions_viewpager_layoutBottom, R.id.chatting_plus_functions_viewpager_viewPager);
		
		this.parentActivity = homeJfb;
		this.layoutbottomContentOfParent = layoutbottomContentOfParent;

		// Pages are built before this view is added to the container.
		refreshUI();
		
		// 将封装好的UI布局包加到父容器中
		this.layoutbottomContentOfParent.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 更新或刷新消息更多（按钮）操作的UI界面，将会重新从{@link #createChatFunctionsData()}加载最新菜单项内容及其响应动作。
	 */
	public void refreshUI() {
		// With four columns, eight items fill two rows per page. For example, 10 items make pages
		// of 8 and 2.
		int num_per_page = 8;// 每页显示菜单项数量
		
		// 【1】准备要放进gridview里的菜单项数据：
		ArrayList<SimpleGridView.DefaultElementDTO> listDatas = createChatFunctionsData();
		
		// 【2】获一个展示这些菜单项数据的views对象
		ArrayList<View> views = getViews(parentActivity, listDatas, num_per_page);
		
		// 【3】获得分页指示器
		ArrayList<PaggerIndicator> ids = getPagerIndicators(parentActivity, listDatas.size(), num_per_page);

		// 【4】将views对象等显示数据放到SimpleViewPager中
		this.putDatas(views, ids);
	}

	/**
	 * Starts a new page whenever i is a multiple of num_per_page and flushes the previous one at
	 * that moment. Example with 10 items and 8 per page: i=0 opens page 1, i=8 adds page 1 and
	 * opens page 2, and i=9 adds page 2. An empty list yields no views.
	 */
	protected ArrayList<View> getViews(Activity homeJfb, ArrayList<SimpleGridView.DefaultElementDTO> listDatas, int num_per_page) {
		ArrayList<View> views = new ArrayList<View>();

		ArrayList<SimpleGridView.DefaultElementDTO> childListDatas = null;
		for (int i = 0; i < listDatas.size(); i++) {
			if (i % num_per_page == 0) {
				if (childListDatas != null) {
					views.add(createGridViewObj(homeJfb, childListDatas));
				}
				childListDatas = new ArrayList<SimpleGridView.DefaultElementDTO>();
			}
			// 添加到当前页
			childListDatas.add(listDatas.get(i));

			// 如果是最后一页则强制加入
			if (i == listDatas.size() - 1) {
				// Needed because the loop only adds a page when the next one starts. A single item
				// is both the first and the last item, so it still gets a page.
				views.add(createGridViewObj(homeJfb, childListDatas));
			}
		}

		return views;
	}

	protected ArrayList<PaggerIndicator> getPagerIndicators(Activity homeJfb, int allFaceCount, int num_per_page) {
		ArrayList<PaggerIndicator> ids = new ArrayList<PaggerIndicator>();

        // refreshUI passes the same item count and page size that getViews splits on, so the
        // indicators are counted from the same figures as the pages.
        int indicatorCount = CommonUtils.getLikePageNum(allFaceCount, num_per_page);
		for (int i = 0; i < indicatorCount; i++) {
			// Anonymous subclass that swaps between the selected and unselected icons when the
			// pager changes the current page.
			DefaultPaggerIndicatorImageView pi = new DefaultPaggerIndicatorImageView(homeJfb) {
				@Override
				public void setIndicatorSelected(boolean selected) {
					if (selected)
						setImageResource(
								R.drawable.chatting_morefunc_pager_indicator_selected_icon);
					else
						setImageResource(R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			};
			// 5dp on the left and right, none above or below, spaces the dots apart in a row.
			pi.setPadding(WidgetUtils.dip2px(homeJfb, 5f),
					WidgetUtils.dip2px(homeJfb, 0f),
					WidgetUtils.dip2px(homeJfb, 5f),
					WidgetUtils.dip2px(homeJfb, 0f));
			ids.add(pi);
		}

		return ids;
	}

	protected SimpleGridView createGridViewObj(Activity homeJfb, ArrayList<SimpleGridView.DefaultElementDTO> childListDatas ) {
		SimpleGridView thisGridView = new SimpleGridView(homeJfb,
				R.layout.chatting_plus_functions_gridview,
				R.id.chatting_plus_functions_gridview_id,
				R.layout.chatting_plus_functions_gridview_item,
				R.id.chatting_plus_functions_gridview_item_nameView,
				R.id.chatting_plus_functions_gridview_item_imageView,
				childListDatas);
		// ColorDrawable(0) is fully transparent, so a tapped item shows no highlight.
		thisGridView.getGridview().setSelector(new ColorDrawable(0)); // 点击item时的背景使用透明方案
		thisGridView.getGridview().setNumColumns(4);

		return thisGridView;
	}

	/**
	 * 构建菜单项的UI数据（包括标签、响应点击行为的处理等）.
     */
	protected abstract ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData();
	
	/**
	 * gridview里每个菜单项的点击响应处理。
	 * 
	 * @param actionId 菜单项的“标识符”
	 */
	protected abstract void fireChatFunctionsAction(final int actionId);

	/**
	 * gridview里每个菜单项的点击响应创建事件监听器。
	 */
	protected SimpleGridView.DefaultItemAction createChatFunctionsAction(final Activity homeJfb, final int actionId) {
		// Each listener keeps its own actionId and forwards only that to fireChatFunctionsAction.
		// The clicked object is ignored.
		return new SimpleGridView.DefaultItemAction(actionId) {
			@Override
			public void actionPerformed(Object obj) {
				fireChatFunctionsAction(actionId);
			} 
		};
	}
	
	/**
	 * 切换显示。
	 */
	public void auto() {
		// 如果底部容器当前为可显状态，则本次调用意成为隐藏动作（可用户通过按钮操作来切换显示和隐藏）
		if (isShowing())
			hide();
		// 否则，本次调用则意为显示动作
		else
			show();
	}
	
	/**
	 * 决策显示。
	 */
	public void show() {
		// 父容器可显
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示隐藏。
	 */
	public void hide() {
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		// Visibility is read from the parent container, matching what show and hide change.
		return layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
