/*
 * Stand-in: Alipay's SDK can't be had here. Only PayChooseActivity.useAlipay() names this screen, and
 * nothing calls that; it is the smallest Activity that compiles.
 */
package com.xl;

import android.app.Activity;

public class AlipayActivity extends Activity {
}
