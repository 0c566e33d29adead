/*
 * Help screen with two rows: the back arrow pops the back stack through goBack, and the panic
 * contacts row opens Activity_addcontact as a separate activity.
 */
package com.renvodor.renvodor.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.activity.Activity_addcontact;

public class HelpFragment extends BaseFragment{

    ImageView backButton;
    LinearLayout panicContactsLayout;
    @Override
    public void onClick(View view) {
        // Both views share this fragment as their listener, so the view id tells them apart, and
        // any other id is ignored.
        switch (view.getId()){
            case R.id.img_back:
                goBack();
                break;
            case R.id.lay_panic_contacts:
                startActivity(new Intent(getActivity(), Activity_addcontact.class));
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help,null,false);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        panicContactsLayout = (LinearLayout) view.findViewById(R.id.lay_panic_contacts);
        backButton.setOnClickListener(this);
        panicContactsLayout.setOnClickListener(this);
        return view;
    }
}
