// Stand-in for MPAndroidChart's Legend (not served by the registry): keeps whether it is shown.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
