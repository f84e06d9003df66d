// Stand-in for FragmentNavigator's adapter (com.aspsine.fragmentnavigator, not served): says how
// many positions there are, creates the fragment of a position, and names the tag it is kept under.
package com.aspsine.fragmentnavigator;

import android.support.v4.app.Fragment;

public interface FragmentNavigatorAdapter {

    Fragment onCreateFragment(int position);

    String getTag(int position);

    int getCount();
}
