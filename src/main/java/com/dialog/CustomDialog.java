/*
 * A dialog whose only content is a default progress spinner, styled by the given theme.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** Shows that a page loads. */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
    }
}
