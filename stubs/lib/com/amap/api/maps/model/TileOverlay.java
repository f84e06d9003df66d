// Stand-in for AMap's TileOverlay (a tile layer of the 3D map SDK): plain stand-in that keeps its
// options until removed; no tiles are fetched or drawn.
package com.amap.api.maps.model;

public final class TileOverlay {

    private final OverlayHost host;
    private final TileOverlayOptions options;
    private boolean removed;

    /** Made by AMap.addTileOverlay. */
    public TileOverlay(OverlayHost host, TileOverlayOptions options) {
        this.host = host;
        this.options = options;
    }

    public TileProvider getTileProvider() {
        return options.getTileProvider();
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
