package com.WeldaDor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Opened by SettingsPage after a transport switch is stored: says that the app restarts and ends
 * it 2000 ms later, so the next start reads the new setting.
 */
public class DelayRestart extends AppCompatActivity {

    private Timer killAPPTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delay_restart);
        killAPPTimer = new Timer();
        killAPPTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SettingsPage.killApp(getApplicationContext());
            }
        }, 2000);
    }
}
