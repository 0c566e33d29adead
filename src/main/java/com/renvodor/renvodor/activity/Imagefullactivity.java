/*
 * Displays one image full screen from the image_url intent extra, with the username extra as the
 * toolbar title. Picasso fetches and decodes the image asynchronously into the ImageView. The
 * toolbar's up button behaves like the back key.
 */
package com.renvodor.renvodor.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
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

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageUrl = getIntent().getStringExtra("image_url");
        username = getIntent().getStringExtra("username");

        Log.d("image_url", imageUrl);
        getSupportActionBar().setTitle(username);

        imageView = (ImageView) findViewById(R.id.myImage);
        // Picasso starts the load here and fills the view once the image arrives; onCreate does
        // not wait for it.
        Picasso.with(context)
                .load(imageUrl)
                .into(imageView);


        Log.d("image_urldassf", imageUrl);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Up is routed through onBackPressed, so it returns to the previous screen the same way the
       // back key does; the call still reaches the superclass handler.
       if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
