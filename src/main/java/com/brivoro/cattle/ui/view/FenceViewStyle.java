/*
 * Supplies rectangle measurements for fence drawing: two widths read as dimension resources
 * through the shared CamelApp instance, and a fixed x offset of 20.
 */
package com.brivoro.cattle.ui.view;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;

public class FenceViewStyle {

    public static float getRectangleWidthMask(){
        return CamelApp.mInstance.getResources().getDimension(R.dimen.x5);
    }

    public static float getRectangleWidth(){
        return CamelApp.mInstance.getResources().getDimension(R.dimen.x15);
    }

    public static float getRectangleXOffset(){
        return 20f;
    }
}
