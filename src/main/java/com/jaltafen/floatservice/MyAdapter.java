/*
 * Splits the "styles" array of the settings JSON into pages of up to nine and builds one
 * AbstractNineGridLayout per page. The pages are served to a ViewPager. Each page's text and clear
 * events are forwarded to a single adapter-level callback. The text to work on is pushed to every
 * page at once.
 */
package com.jaltafen.floatservice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Page views are built once in the constructor and reused, so instantiateItem and destroyItem only
 * attach and detach them.
 */
public class MyAdapter extends PagerAdapter {
    List<View> mListView = new ArrayList<View>();
    private MyAdapter.loadAiCallback maiCallback;
    public MyAdapter(JSONObject mdata,Context context,View mainView){
        List<List> cdata = new ArrayList<>();
        JSONArray styles = mdata.getJSONArray("styles");
        // Sizes map to pages as follows. Nine or fewer styles give one page holding the whole
        // array. A size of 12 gives two pages of 9 and 3. A size of 20 gives 9, 9 and 2. Past 18
        // the third page takes every remaining style, so 30 gives 9, 9 and 12.
        if(styles.size() > 9){
            cdata.add(styles.subList(0,9));
            if(styles.size() > 18){
                cdata.add(styles.subList(9,18));
                cdata.add(styles.subList(18,styles.size()));
            }else{
                cdata.add(styles.subList(9,styles.size()));
            }
        }else{
            cdata.add(styles);
        }

        for  (int i = 0; i < cdata.size(); i++) {
            List subCdata = cdata.get(i);
            AbstractNineGridLayout nineGridLayout = new AbstractNineGridLayout(mainView);
            nineGridLayout.setItemList(subCdata);
            nineGridLayout.mdata = mdata;
            mListView.add(nineGridLayout);
            // Each forwarder reads maiCallback when the event fires, so a callback set after
            // construction still applies. Events that arrive before any callback is set are
            // dropped.
            nineGridLayout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback() {
                    @Override
                    public void loadText(String text) {
                        if(maiCallback != null){
                            maiCallback.loadText(text);
                        }
                    }

                    @Override
                    public void clearText() {
                        if(maiCallback != null){
                            maiCallback.clearText();
                        }
                    }
                });
        }
    }

    public void setLoadAiCallback(MyAdapter.loadAiCallback callback) {
        maiCallback = callback;
    }

    @Override
    public int getCount() {
        return mListView.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page view itself is returned as the page key, which is why isViewFromObject compares
        // by identity.
        container.addView(mListView.get(position),0);
        return mListView.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(mListView.get(position));
    }

    public interface loadAiCallback{
        void loadText(String text);

        void clearText();
    }

    public  void  setNeedAiText(String needAiText) {
        for (int i = 0; i < mListView.size(); i++) {
            // The cast holds because the constructor adds only AbstractNineGridLayout instances to
            // mListView.
            AbstractNineGridLayout layout = (AbstractNineGridLayout) mListView.get(i);
            layout.setNeedAiText(needAiText);
        }
    }

}
