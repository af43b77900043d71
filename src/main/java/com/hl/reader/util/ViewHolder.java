/*
 * Caches the child views of one list row so an adapter can reuse it. get inflates a new row and
 * stores the holder as its tag when convertView is null; otherwise it returns the holder from the
 * recycled view's tag. Callers use getItemView as the row and fill it with the chained setters.
 */
package com.hl.reader.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
	private final SparseArray<View> views;
	private View itemView;
	
	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		super();
		this.views =new SparseArray<View>();
		itemView=LayoutInflater.from(context).inflate(layoutId, parent, false);
		itemView.setTag(this);
	}
	
	public static ViewHolder get(Context context,View convertView,ViewGroup parent,int layoutId,int position){
		if(convertView==null){
			return new ViewHolder(context,parent,layoutId);
		}
		return (ViewHolder)convertView.getTag();
	}
	
	public View getItemView(){
		return itemView;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId){
		View view =views.get(viewId);
		 if (view == null) {
			 view = itemView.findViewById(viewId);
			 views.put(viewId, view);
        }
		return (T)view;
	}

	public ViewHolder setBackgroundRes(int viewId,int resId){
		RelativeLayout relLayout=findView(viewId);
		relLayout.setBackgroundResource(resId);
		return this;
	}

	public ViewHolder setText(int viewId,String text){
		TextView view=findView(viewId);
		view.setText(text);
		return this;
	}
	
	public ViewHolder setImageRes(int viewId,int resId){
		ImageView imageView=findView(viewId);
		imageView.setImageResource(resId);
		return this;
	}
	
	public ViewHolder setTextRes(int viewId,int resId){
		// Id 0 clears the text instead of loading a resource, since 0 is never a valid resource
		// id.
		if(resId==0){
			TextView textView=findView(viewId);
			textView.setText("");
		}else{
			TextView textView=findView(viewId);
			textView.setText(resId);
		}
		return this;
	}
}
