// Stand-in for PhotoPicker's HackyViewPager (cc.dagger.photopicker, not served by the registry):
// a support ViewPager that ignores the IllegalArgumentException a ViewPager can throw while
// intercepting multi-touch gestures of zoomable pages.
package cc.dagger.photopicker.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
