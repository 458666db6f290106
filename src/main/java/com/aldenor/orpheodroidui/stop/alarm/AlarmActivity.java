package com.aldenor.orpheodroidui.stop.alarm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidui.R;

/**
 * The alarm screen of a "Poi ALARM" stop: the alarm message, with a button that closes it.
 */
public class AlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);
        // Closing only finishes this activity, so the screen beneath comes back.
        findViewById(R.id.alarm_close).setOnClickListener(v -> finish());
    }
}
