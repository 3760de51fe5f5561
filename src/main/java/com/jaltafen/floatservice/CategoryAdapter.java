/*
 * Renders prologue categories as text rows and highlights one: row 0 until setClick(true), then
 * the row given by setCurrentItem. Both setters only change fields, so the highlight moves on the
 * next getView, for example after notifyDataSetChanged.
 */
package com.jaltafen.floatservice;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * The keyboard's prologue categories: each row shows a title. Until a category is clicked the
 * first one, whose prologues load at start, shows as chosen.
 */
public class CategoryAdapter extends ArrayAdapter<Object> {
    private final int layout;
    private int currentItem = 0;
    private boolean click = false;

    public CategoryAdapter(Context context, int layout, JSONArray data) {
        // The items are copied into a new list, so later changes to data do not reach the adapter.
        super(context, layout, new ArrayList<>(data));
        this.layout = layout;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        view.setText(((JSONObject) getItem(position)).getString("title"));
        // With click false and currentItem 1, row 0 is still highlighted; with click true, row 1
        // is. Every call sets selection, text colour and background, so a recycled row never keeps
        // another row's highlight.
        boolean chosen = position == (click ? currentItem : 0);
        view.setSelected(chosen);
        view.setTextColor(chosen ? Color.WHITE : Color.parseColor("#2E2E2E"));
        view.setBackgroundColor(chosen ? Color.parseColor("#3478F6") : Color.TRANSPARENT);
        return view;
    }
}
