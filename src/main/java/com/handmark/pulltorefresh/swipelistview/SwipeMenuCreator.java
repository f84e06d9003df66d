/*
 * Single-method callback that is handed a SwipeMenu in create.
 */
package com.handmark.pulltorefresh.swipelistview;

public interface SwipeMenuCreator {

    public void create(SwipeMenu menu);

}
