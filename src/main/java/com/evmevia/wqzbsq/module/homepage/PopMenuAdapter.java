/*
 * Feeds the sort popup's list: each PopVo becomes a row showing its icon and title. A row's
 * position is its index in the caller's list, which the popup listener turns into a sort order.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.evmevia.wqzbsq.module.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.wqzbsq.module.homepage.vo.PopVo;
import com.evmevia.zgbq.R;

import java.util.List;

public class PopMenuAdapter extends BaseAdapter
{
	    private Context context;
	    private List<PopVo> popVoList;


	    /**
	     * Keeps the caller's list itself, so later changes to it show on the next getView.
	     */
	    public PopMenuAdapter(Context context, List<PopVo> types)
	    {
	        this.context = context;
	        this.popVoList = types;

	    }



	    @Override
	    public int getCount()
	    {
	        return popVoList.size();
	    }

	    @Override
	    public Object getItem(int i)
	    {
	        return popVoList.get(i);
	    }

	    @Override
	    public long getItemId(int i)
	    {
	        // The id is simply the row position.
	        return i;
	    }

	    @Override
	    public View getView(int i, View convertView, ViewGroup parent)
	    {
	        ViewHolder holder;
	        // A recycled row with a holder is reused; otherwise a new row is inflated against
	        // parent without attaching it and gets a new holder.
	        if(convertView!=null&&convertView.getTag()!=null)
	        {
	            holder= (ViewHolder)convertView.getTag();
	        }
	        else
	        {
	            convertView= LayoutInflater.from(context).inflate( R.layout.pop_menu_item, parent, false);
	            holder = new ViewHolder();
	            holder.imageView=(ImageView)convertView.findViewById(R.id.type_iv);
	            holder.textView=(TextView)convertView.findViewById(R.id.type_tv);
	            convertView.setTag(holder);
	        }

	        PopVo popVo = popVoList.get(i);
	        holder.textView.setText(popVo.title);
	        holder.imageView.setImageResource(popVo.image);

	        return convertView;
	    }

	    public static class ViewHolder
	    {
	        public ImageView imageView;
	        public TextView textView;
	    }



}
