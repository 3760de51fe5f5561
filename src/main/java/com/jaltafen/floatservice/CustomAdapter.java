/*
 * Shows a grid of rows, one for each object in a fastjson JSONArray, each with "emoji" and "title"
 * strings, using the grid_item layout. The highlight comes from the static Main.index (the
 * selected position) and Main.Loading, read each time a row is bound. Rows only reflect changes to
 * those fields when they are rebound. A tap on any row passes that row's adapter position to the
 * listener given at construction.
 */
package com.jaltafen.floatservice;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Held as passed in; the row count and contents are read from it at bind time.
     */
    private  JSONArray mData = null;
    private OnItemClickListener mListener;
    /**
     * Only used to load the rotate animation for the loading spinner.
     */
    private Context context;
    public CustomAdapter(Context context, JSONArray data, OnItemClickListener onItemClickListener) {
        this.mData = data;
        this.context = context;
        this.mListener = onItemClickListener;
    }

    @NonNull
    @Override
    public CustomAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                       int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new CustomAdapter.ViewHolder(v);
    }

    /**
     * Holders are recycled, so every branch sets the colour, background and spinner visibility.
     * The selected row shows the title alone while loading and returns early. All other cases hide
     * the spinner, stop its animation and show emoji plus title.
     */
    @Override
    public void onBindViewHolder(@NonNull CustomAdapter.ViewHolder holder, int position) {

        JSONObject item = this.mData.getJSONObject(position);
        // Only the selected position gets the highlight colour and background, and only it can
        // enter the loading state.
        if (Main.index == position){
            holder.mTextView.setTextColor(Color.parseColor("#0FDDFF")); // 选中的文字颜色
            holder.grid_item.setBackgroundResource(R.drawable.grid_item_bg2);// 选中的背景图片
            // When not loading, the selected row falls through to the shared code below, which
            // hides the spinner and shows the emoji with the title.
            if(Main.Loading){
                holder.gif.setVisibility(View.VISIBLE);
                holder.mTextView.setText(item.getString("title"));

                // The animation is loaded afresh on each bind; the linear interpolator keeps the
                // rotation at a constant speed.
                Animation operatingAnim = AnimationUtils.loadAnimation(context,R.anim.anim_circle_rotate);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                holder.gif.startAnimation(operatingAnim);
                return;
            }
        }else{
            holder.mTextView.setTextColor(Color.parseColor("#2E2E2E"));// 没选中的文字颜色
            holder.grid_item.setBackgroundResource(R.drawable.grid_item_bg);// 没选中的背景图片
        }
        // Needed because a recycled holder may still be spinning from an earlier loading bind at
        // another position.
        holder.gif.clearAnimation();
        holder.gif.setVisibility(View.GONE);
        // For example, emoji "*" and title "Tea" show as "*Tea".
        holder.mTextView.setText(item.getString("emoji") + item.getString("title"));
    }
    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout grid_item;
        public TextView mTextView;
        private ImageView gif;
        public ViewHolder(View view) {
            super(view);
            grid_item=view.findViewById(R.id.grid_item);
            mTextView = view.findViewById(R.id.grid_item_label);
            gif =  view.findViewById(R.id.gif);
            // The listener is attached once per holder; the position is looked up at click time,
            // so it stays correct after the holder is rebound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                        mListener.onItemClick(pos);
                }
            });
        }
    }
}
