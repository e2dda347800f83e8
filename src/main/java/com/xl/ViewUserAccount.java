/*
 * Shows the same viewshopinfo layout as ViewShopAccount and adds no behaviour of its own.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;

public class ViewUserAccount extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewshopinfo);
    }
}
