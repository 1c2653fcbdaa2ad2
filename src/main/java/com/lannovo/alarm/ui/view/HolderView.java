/*
 * A bare View built only from a Context, with no drawing or behavior of its own.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.view.View;

public class HolderView extends View {

    public HolderView(Context context) {
        super(context);
    }

}
