/*
 * Binds a list of ShituMessage entries to rows that show a title and either the text or a loading
 * animation. The adapter holds the caller's list itself, so changes made through getDataList or
 * updateMessage are what later binds show. Tapping the text or the copy button dims the tapped
 * view briefly, vibrates, and hands the text to ShituFloat's copyText.
 */
package com.seltelin.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ShituMessageAdapter extends RecyclerView.Adapter<ShituMessageAdapter.ViewHolder> {

    private List<ShituMessage> dataList;

    public ShituMessageAdapter(List<ShituMessage> dataList) {
        this.dataList = dataList;
    }

    /**
     * Returns the held list, not a copy.
     */
    public List<ShituMessage> getDataList(){
        return this.dataList;
    }

    /**
     * Equals the list size, which is the index the next appended entry will get.
     */
    public int getCurIndex(){
        return this.dataList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shitu_messages, parent, false);
        return new ViewHolder(view);
    }

    /**
     * time is in milliseconds; on devices without a vibrator nothing happens.
     */
    private void vibrator(Context context, int time) {
        // 获取 Vibrator 服务
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // 检查设备是否支持振动功能
        if (vibrator.hasVibrator()) {
            // 振动指定的时间
            vibrator.vibrate(time);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ShituMessage message = dataList.get(position);
        holder.username.setText(message.getStyle());
        holder.content.setText(message.getContent());

        // Null or empty content counts as still loading, so the text and copy button are hidden
        // and the GIF is shown. Visibility is set in both branches because a recycled row keeps
        // the state of its last bind.
        if(message.getContent() != null && !"".equals(message.getContent())){
            holder.content.setVisibility(View.VISIBLE);
            holder.loadingGIF.setVisibility(View.GONE);
            holder.copyBtn.setVisibility(View.VISIBLE);
        }else{
            holder.content.setVisibility(View.GONE);
            holder.loadingGIF.setVisibility(View.VISIBLE);
            holder.copyBtn.setVisibility(View.GONE);

            Glide.with(holder.itemView.getContext().getApplicationContext())
                .asGif()
                .load(R.drawable.shitu_text_loading)
                .into(holder.loadingGIF);
        }

        // Each bind sets new listeners that capture this position's message, replacing the
        // listeners from the row's previous entry.
        holder.copyBtn.setOnClickListener((v) -> {
            Log.e("copy",message.getContent());
            // As tap feedback the view dims to half opacity and is restored after 100 ms, then the
            // phone vibrates for 50 ms.
            v.setAlpha(0.5f);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1f);
                }
            }, 100);
            ShituFloat instance = ShituFloat.getInstance(v.getContext(),null);
            instance.copyText(holder.copyBtn.getContext(),message.getContent(),ShituFloat.tag);
            vibrator(v.getContext(),50);
        });

        // Does the same copy as the button, with the steps in a slightly different order.
        holder.content.setOnClickListener((v) -> {
            Log.e("copy",message.getContent());
            ShituFloat instance = ShituFloat.getInstance(v.getContext(),null);
            v.setAlpha(0.5f);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1f);
                }
            }, 100);
            vibrator(v.getContext(),50);
            instance.copyText(holder.content.getContext(),message.getContent(),ShituFloat.tag);
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView username;
        TextView content;
        ImageView copyBtn;
        ImageView loadingGIF;

        ViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.text_username);
            content = itemView.findViewById(R.id.text_content);
            copyBtn = itemView.findViewById(R.id.shitu_btn_copy);
            loadingGIF = itemView.findViewById(R.id.loading_animation);
        }
    }

    /**
     * An out-of-range index leaves the list as it is. An in-range index replaces the entry and
     * rebinds its row: for example, updateMessage(2, m) after m's content is set turns row 2's
     * loading GIF into text.
     */
    public void updateMessage(int index, ShituMessage updatedMessage) {
        if (index >= 0 && index < dataList.size()) {
            dataList.set(index, updatedMessage);
        }
        notifyItemChanged(index);
    }
}
