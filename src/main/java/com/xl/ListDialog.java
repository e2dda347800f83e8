/*
 * Plain Dialog subclass that only passes its context to Dialog.
 */
package com.xl;

import android.app.Dialog;
import android.content.Context;

public class ListDialog extends Dialog {
    public ListDialog(Context context) {
        super(context);
    }
}
