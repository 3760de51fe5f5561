/*
 * Shows each prologue's content in a row inflated from the given layout. The layout's root must be
 * a TextView for the cast in getView.
 */
package com.jaltafen.floatservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/** The keyboard's prologue list: each row shows an item's content. */
public class ConAdapter extends ArrayAdapter<Object> {
    private final int layout;

    public ConAdapter(Context context, int layout, JSONArray data) {
        // The array's items are copied, so the adapter's list is independent of data.
        super(context, layout, new ArrayList<>(data));
        this.layout = layout;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is; only its text is reset.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        view.setText(((JSONObject) getItem(position)).getString("content"));
        return view;
    }
}
