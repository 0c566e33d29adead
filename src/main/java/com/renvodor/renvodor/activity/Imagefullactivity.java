package com.renvodor.renvodor.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.b.a.t;
import com.renvodor.renvodor.R;

public class Imagefullactivity extends BaseActivity {
    ImageView imageView;
    Context context;
    String username;
    String imageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagelayout);

        context = this;

        Toolbar sToolbar = (Toolbar) findViewById(R.id.toolbar);
        a(sToolbar);
        c().a(true);

        imageUrl = getIntent().getStringExtra("image_url");
        username = getIntent().getStringExtra("username");

        Log.d("image_url", imageUrl);
        c().a(username);

        imageView = (ImageView) findViewById(R.id.myImage);
        t.a(context)
                .a(imageUrl)
                .a(imageView);


        Log.d("image_urldassf", imageUrl);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
       if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
