package com.nortatra.mandalaresonator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher screen, also reopened after a language change: shows the splash layout in the
 * saved language for a moment, then opens MainView.
 */
public class SplashScreen extends AppCompatActivity {

    private static final long SPLASH_MS = 1500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openMain = () -> {
        startActivity(new Intent(SplashScreen.this, MainView.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SysFunc.setLang(this, prefs.getInt("lang", 0));
        setContentView(R.layout.activity_splashscreen);
        handler.postDelayed(openMain, SPLASH_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
