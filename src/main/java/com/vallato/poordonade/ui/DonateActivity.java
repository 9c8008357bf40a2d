/*
 * Static notice screen: it sets the title in the shared header and closes when the header's left
 * icon is tapped.
 */
package com.vallato.poordonade.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallato.poordonade.R;

/**
 * 捐款须知
 */
public class DonateActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        ((TextView) findViewById(R.id.tv_good_head)).setText("捐款须知");
        findViewById(R.id.iv_header_good_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_header_good_left:
                // Finishing returns to whichever activity started this one.
                finish();
                break;
        }
    }
}
