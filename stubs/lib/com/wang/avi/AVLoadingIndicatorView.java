// Stand-in for AVLoadingIndicatorView (com.wang.avi:library), which the package registry does not serve.
// Written from this app's use: a plain View placed in a layout whose visibility is switched; no animation.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
