/*
 * Activity that only shows the viewshopinfo layout, with no data bound and no handlers added.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;

public class ViewShopAccount extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewshopinfo);
    }
}
