package com.renvodor.renvodor.Utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.e;
import com.renvodor.renvodor.R;

public class CustomInfoWindowAdapter implements c.a_2 {
    private Activity activity;

    public CustomInfoWindowAdapter(Activity activity){

        this.activity = activity;
    }

    @Override
    public View a(e m) {


        return null;
    }

    @Override
    public View b(e m) {
        View v = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);

        TextView tvLocation = (TextView) v.findViewById(R.id.title);
        TextView tvLat = (TextView) v.findViewById(R.id.snippet);

        if(m.b() != null){
            tvLocation.setText(m.b());
        }

        if(m.c() != null){
            tvLat.setText(m.c());
        }

        return v;
    }

}
