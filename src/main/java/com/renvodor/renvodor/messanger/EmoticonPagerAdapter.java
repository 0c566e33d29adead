/*
 * Splits the full emoticon name list into pages of 20. For each page it inflates a grid, gives it
 * an EmoticonAdapter built on that page's slice, and adds the page to the ViewPager. The page view
 * itself is the key object, so destroyItem removes that view directly.
 */
package com.renvodor.renvodor.messanger;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.renvodor.renvodor.R;

import java.util.ArrayList;

public class EmoticonPagerAdapter extends PagerAdapter {
    ArrayList<String> emoticonNames;
    FragmentActivity activity;
    EmoticonAdapter.EmoticonListener listener;

    public EmoticonPagerAdapter(FragmentActivity activity, ArrayList<String> emoticons, EmoticonAdapter.EmoticonListener listener){
        this.emoticonNames = emoticons;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.emoticons_grid, null);

        GridView grid = view.findViewById(R.id.emoticons_grid);
        // The page slice runs from position*20 to the end of the list or 20 names further,
        // whichever comes first. With 54 names, page 2 starts at 40 and takes names 40 through 53,
        // 14 in all.
        int start = position * 20;
        ArrayList<String> subset = new ArrayList<String>();
        for (int i = start; i < start + 20 && i < emoticonNames.size(); i++) {
            subset.add(emoticonNames.get(i));
        }
        EmoticonAdapter adapter = new EmoticonAdapter(activity.getApplicationContext(), subset, position, listener);
        grid.setAdapter(adapter);
        ((ViewPager) container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        // Rounds up so that a partial last page still counts; 54 names give ceil(54 / 20.0) = 3
        // pages, and an empty list gives 0.
        return (int) Math.ceil(emoticonNames.size() / 20.0);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The matching works because instantiateItem returns the inflated page view as its key.
        return view == object;
    }
}
