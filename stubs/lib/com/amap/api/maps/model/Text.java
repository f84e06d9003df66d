// Stand-in for AMap's Text (a label drawn by the 3D map SDK): plain stand-in that keeps its text,
// position and style until removed.
package com.amap.api.maps.model;

public final class Text {

    private final OverlayHost host;
    private final TextOptions options;
    private LatLng position;
    private String text;
    private boolean removed;

    /** Made by AMap.addText. */
    public Text(OverlayHost host, TextOptions options) {
        this.host = host;
        this.options = options;
        this.position = options.getPosition();
        this.text = options.getText();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public int getFontColor() {
        return options.getFontColor();
    }

    public int getBackgroundColor() {
        return options.getBackgroundColor();
    }

    public int getFontSize() {
        return options.getFontSize();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (host != null) {
                host.removeOverlay(this);
            }
        }
    }
}
