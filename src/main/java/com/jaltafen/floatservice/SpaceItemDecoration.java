/*
 * Adds fixed gaps around the items of a RecyclerView laid out by a LinearLayoutManager. For a
 * vertical list, leftRight pads both sides, topBottom goes above every item, and topBottom also
 * goes below the last item. A horizontal list mirrors this: topBottom above and below, leftRight
 * before every item and after the last.
 */
package com.jaltafen.floatservice;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration{

    private int leftRight;
    private int topBottom;

    public SpaceItemDecoration(int leftRight,int topBottom){
        this.leftRight=leftRight;
        this.topBottom=topBottom;
    }

    /**
     * Adds no drawing of its own; the gaps stay empty.
     */
    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The layout manager must be a LinearLayoutManager or a subclass, or this cast fails.
        LinearLayoutManager layoutManager= (LinearLayoutManager) parent.getLayoutManager();
        //设置Item在竖直方向的行间距
        if(layoutManager.getOrientation() == LinearLayoutManager.VERTICAL){
            // Example: a vertical list of three items with topBottom 10 gets 10 above the first
            // item, 10 between items, and 10 below the last.
            if(parent.getChildAdapterPosition(view) == layoutManager.getItemCount()-1){
                outRect.bottom = topBottom;
            }
            outRect.top = topBottom;
            outRect.left = leftRight;
            outRect.right= leftRight;
        } else {
            //在水平方向的列间距
            if(parent.getChildAdapterPosition(view) == layoutManager.getItemCount()-1){
                outRect.right = leftRight;
            }
            outRect.top= topBottom;
            outRect.left= leftRight;
            outRect.bottom= topBottom;
        }
    }
}
