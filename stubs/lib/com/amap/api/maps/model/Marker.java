// Stand-in for AMap's Marker (an icon drawn by the 3D map SDK): plain stand-in that keeps its
// position, icon, texts, flags and object. showInfoWindow asks the map's InfoWindowAdapter for the
// card and the map view shows it; setPositionByPixels pins the marker to a screen point, so its
// position is the point under that pixel; startAnimation runs the animation on the main looper.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

/**
 * Unlike AMap's Marker, this stub has no setVisible, setZIndex or destroy, so a marker leaves the
 * map only through remove.
 */
public final class Marker {

    private static int nextId = 1;

    private final OverlayHost host;
    private final String id;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private boolean draggable;
    private boolean clickable = true;
    private float alpha = 1.0f;
    private float anchorU;
    private float anchorV;
    private float rotateAngle;
    private Object object;
    private Animation animation;
    private boolean removed;
    private boolean pinned;
    private int pinX;
    private int pinY;

    /** Made by AMap.addMarker. */
    public Marker(OverlayHost host, MarkerOptions options) {
        this.host = host;
        this.id = "Marker" + (nextId++);
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.draggable = options.isDraggable();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        if (pinned && host != null) {
            return host.fromScreenLocation(pinX, pinY);
        }
        return position;
    }

    public void setPosition(LatLng position) {
        this.pinned = false;
        this.position = position;
    }

    public void setPositionByPixels(int x, int y) {
        this.pinned = true;
        this.pinX = x;
        this.pinY = y;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public boolean startAnimation() {
        if (animation == null || removed) {
            return false;
        }
        Runnable onEnd = null;
        if (pinned) {
            // A marker pinned to a screen point goes back to being pinned there after the run.
            final int x = pinX;
            final int y = pinY;
            onEnd = new Runnable() {
                @Override
                public void run() {
                    setPositionByPixels(x, y);
                }
            };
        }
        return animation.start(this, onEnd);
    }

    public void showInfoWindow() {
        if (!removed && host != null) {
            host.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        if (host != null) {
            host.hideInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return !removed && host != null && host.isInfoWindowShown(this);
    }

    public void remove() {
        if (removed) {
            return;
        }
        hideInfoWindow();
        removed = true;
        if (host != null) {
            host.removeOverlay(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && id.equals(((Marker) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
