/*
 * The same grid screen as MainSubPage1, with no behaviour of its own.
 */
package com.xl;

import android.os.Bundle;

public class MainSubPage2 extends MainSubPage1{
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
