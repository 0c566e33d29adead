/*
 * Feeds one grid page of emoticon images. Each cell is decoded from an app asset named after the
 * emoticon, and tapping a cell hands the emoticon's file name to an EmoticonListener. The names
 * arrive already split into a page-sized subset, and pageIndex is kept alongside them.
 */
package com.renvodor.renvodor.messanger;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvodor.renvodor.R;

import java.io.InputStream;
import java.util.ArrayList;

public class EmoticonAdapter extends BaseAdapter {
    Context context;
    private ArrayList<String> emoticonNames;
    private int pageIndex;
    EmoticonListener listener;

    public EmoticonAdapter(Context context, ArrayList<String> names, int pageIndex, EmoticonListener listener) {
        this.context = context;
        this.emoticonNames = names;
        this.pageIndex = pageIndex;
        this.listener = listener;
    }

    /**
     * Opens "emoticons/" plus the name from the app assets and decodes it. If opening fails, the
     * exception is printed and the still-null stream is passed to the decoder anyway. The stream
     * is not cached, so every call decodes the image again.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        InputStream stream = null;
        AssetManager assetManager = context.getAssets();
        try {
            stream = assetManager.open("emoticons/" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BitmapFactory.decodeStream(stream,null,null);
    }

    public String getEmoticonName(int position) {
        return emoticonNames.get(position);
    }

    @Override
    public int getCount() {
        return emoticonNames.size();
    }

    @Override
    public Object getItem(int position) {
        return getEmoticonName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates the cell only when there is no recycled view. The bitmap is loaded on every bind,
     * and a fresh click listener captures this cell's name so a recycled cell reports the right
     * emoticon.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.emoticons_item, null);
        }
        final String name = emoticonNames.get(position);
        ImageView imageView = convertView.findViewById(R.id.item);
        imageView.setImageBitmap(loadBitmap(context, name));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmoticonSelected(name);
            }
        });
        return convertView;
    }

    /**
     * Receives the asset file name of the tapped emoticon, for example "7.png".
     */
    public static interface EmoticonListener {
        public void onEmoticonSelected(String name);
    }
}
