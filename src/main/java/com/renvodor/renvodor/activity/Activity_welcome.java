package com.renvodor.renvodor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Services.AlarmManagerBroadcastReceiver;
import com.renvodor.renvodor.Utility.PrefsManager;

public class Activity_welcome extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (PrefsManager.getInstance(Activity_welcome.this).isLoggedIn()){
                        Intent i = new Intent(Activity_welcome.this,MainActivity.class);
                        startActivity(i);
                        AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
                        alarm.setAlarm(Activity_welcome.this);

                    }
                    else {
                        Intent i = new Intent(Activity_welcome.this,activity_login_signup.class);
                        startActivity(i);
                    }
                }
            }
        };
        splashThread.start();
    }
}
