/*
 * Supplies the cells for one page of the emoji grid: always 28 square image cells sized from the
 * screen width, with faces in the leading cells and a delete icon in the last slot. The page's
 * offset into the whole face list (mStartIndex) is added to each cell position and compared with
 * EmojiPageFragment.getDisplayCount() to choose between a face, the delete icon, or leaving the
 * cell as it is. refresh swaps in a new list and asks the grid to redraw.
 */
package com.renvovan.rainbowchat.logic.chat_root.face;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

public class EmojiGridAdapter extends BaseAdapter { 
    private final Context cxt;

    // 起始位置（一个界面以28个表情为上限，故通常情况下而言，此值为：28*0、28*1、28*2、...）
    private int mStartIndex;
    /**
     * Never null once construction or refresh has run, because both replace a null argument with
     * an empty list.
     */
    private List<FaceEntity> datas = null;
 
    public EmojiGridAdapter(Context cxt, List<FaceEntity> datas, int startIndex) {
        this.cxt = cxt;
        // 传入null时按空列表处理
        if(datas == null) {
        	datas = new ArrayList<>(0);
        }
        mStartIndex = startIndex;
        this.datas = datas; 
    }

    public void refresh(List<FaceEntity> datas)
    {
        // 传入null时按空列表处理
        if(datas == null) {
        	datas = new ArrayList<>(0);
        }
    	
        this.datas = datas;
		this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // 每页固定显示28个单元格，最后一个显示为“封底”图标，只响应删除操作而不响应表情插入操作
    	return 28;
    }

    @Override
    public Object getItem(int position) {
        // Looks up by the cell position within this page's own list, so the list handed in is
        // expected to start at this page's first face.
        return this.datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //复用View
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = new ImageView(cxt);

            DisplayMetrics dm = convertView.getContext().getResources().getDisplayMetrics();
            int emoTotle_H = dm.heightPixels;
            int emoTotle_W = dm.widthPixels;
            // Example: a 1080px-wide screen gives 1080 / 7 = 154, capped to 120, so padding is 120
            // / 6 = 20; a 720px-wide screen gives 102 and, by integer division, padding 17.
            int emoItem_H_W = Math.min(120, emoTotle_W / 7);// 每行最多显示7个表情，按此值来设置每个表情的大小（并且尺寸最大120px）
            int padding = emoItem_H_W / 6;
            System.out.println("表情单元格尺寸(像素), 手机屏幕="+emoTotle_H+"*"+emoTotle_W+", 单元格边长="+emoItem_H_W+", 单元格内边距="+padding);

            AbsListView.LayoutParams param = new AbsListView.LayoutParams(emoItem_H_W, emoItem_H_W);
            convertView.setLayoutParams(param);
            convertView.setPadding(padding, padding, padding, padding);
            convertView.setBackgroundResource(R.drawable.chat_face_emoji_bg);
            
            // The holder wraps the same view, and the tag lets recycled cells skip the sizing
            // work, keeping the size and padding chosen when they were first created.
            viewHolder.image = (ImageView)convertView;
            
            //存放Holder数据
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 取得要显示的表情个数
        int count = EmojiPageFragment.getDisplayCount();
        // 实际的元素下标
        int index = position + this.mStartIndex;
        // 最后一个用于显示“封底”并处理删除表情操作
        if(position == 27 || index == count)
        {
            // Position 27 is the last of the 28 cells. index == count also puts the delete icon
            // right after the last face on a short final page. Example: count 100 and start 84 put
            // it at position 16, and again at 27. Cells between those two are not touched here.
            viewHolder.image.setImageResource(R.drawable.chat_face_emoji_del_btn);
            // 封底无背景
            convertView.setBackgroundDrawable(null);
        }
        // 显示表情内容
        else if(index < count){
            // Reached only when the absolute index still lies before the end of the displayed
            // faces.
            viewHolder.image.setImageDrawable(datas.get(position).getImage());
        }
 
        return convertView;
    }

    private static class ViewHolder{
        ImageView image;
    }


}
