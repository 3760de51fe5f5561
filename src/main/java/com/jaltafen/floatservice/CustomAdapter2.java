/*
 * Shows a list of rows, one for each object in a fastjson JSONArray, using the list_item2 layout.
 * Each row shows the object's "content" text and picks an icon from its integer "gender". Only
 * taps on the List_copy view are reported, as the row's adapter position, through onItemClick2 on
 * the listener given at construction.
 */
package com.jaltafen.floatservice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CustomAdapter2 extends RecyclerView.Adapter<CustomAdapter2.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick2(int position);
    }

    /**
     * Held as passed in; getItemCount and binding both read it directly.
     */
    private  JSONArray mData = null;
    private OnItemClickListener mListener;
    public CustomAdapter2( JSONArray data, OnItemClickListener onItemClickListener) {
        this.mData = data;
        this.mListener = onItemClickListener;
    }

    @NonNull
    @Override
    public CustomAdapter2.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item2, parent, false);
        return new CustomAdapter2.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomAdapter2.ViewHolder holder, int position) {
        JSONObject item = this.mData.getJSONObject(position);

        // Only the text and the icon are set per row; everything else comes from the layout.
        holder.mTextView.setText(item.getString("content"));

        // A gender of 2 selects gender2, and any other value, such as 1 or 0, selects gender1.
        // Both branches set the image, so a recycled holder never keeps a stale icon.
        if(item.getInteger("gender") == 2){
            holder.imageView.setImageResource(R.mipmap.gender2);
        }else{
            holder.imageView.setImageResource(R.mipmap.gender1);
        }
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public LinearLayout List_copy;
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.item_name);
            imageView = view.findViewById(R.id.imageView);
            List_copy = view.findViewById(R.id.List_copy);
            // Only this child view is clickable, not the whole row.
            List_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it matches the holder's
                    // current binding.
                    int pos = getAdapterPosition();
                    mListener.onItemClick2(pos);
                }
            });
        }
    }
}
