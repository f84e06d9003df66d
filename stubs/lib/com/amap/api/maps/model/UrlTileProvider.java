// Stand-in for AMap's UrlTileProvider (tiles fetched from URLs by the 3D map SDK): plain stand-in
// that keeps the tile size; the app's subclass names each tile's URL, and nothing is fetched.
package com.amap.api.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public int getTileWidth() {
        return width;
    }

    @Override
    public int getTileHeight() {
        return height;
    }
}
