/*
 * Shows a static about screen whose only control, the back image, is wired to this fragment's
 * onClick, which calls goBack.
 */
package com.renvodor.renvodor.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvodor.renvodor.R;

public class AboutUsFragment extends BaseFragment{

    ImageView backButton;
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back:
                goBack();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent and not attached, so the returned view is handed
        // to the fragment system to place.
        View view = inflater.inflate(R.layout.fragment_about_us,null,false);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        return view;
    }
}
