// Stand-in for MPAndroidChart's Description (not served by the registry): keeps whether the
// chart's description is shown.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
