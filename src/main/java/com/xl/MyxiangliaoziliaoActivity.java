package com.xl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the xiaoliaoziliao layout and nothing else.
 */
public class MyxiangliaoziliaoActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiaoliaoziliao);
    }
}
