/*
 * Builds Google Maps marker info windows. getInfoWindow returns null so the map keeps its default
 * frame, and getInfoContents inflates custom_info_window and fills its title and snippet views
 * from the marker, with a fresh view on every call.
 */
package com.renvodor.renvodor.Utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.renvodor.renvodor.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Activity activity;

    public CustomInfoWindowAdapter(Activity activity){

        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker m) {


        return null;
    }

    @Override
    public View getInfoContents(Marker m) {
        View v = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);

        TextView tvTitle = v.findViewById(R.id.title);
        TextView tvSnippet = v.findViewById(R.id.snippet);

        // The null checks keep the layout's own text when the marker has no title or snippet.
        if(m.getTitle() != null){
            tvTitle.setText(m.getTitle());
        }

        if(m.getSnippet() != null){
            tvSnippet.setText(m.getSnippet());
        }

        return v;
    }

}
