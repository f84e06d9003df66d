// Stand-in for AMap's TileProvider (a source of map tiles for the 3D map SDK): plain stand-in, the
// tile size only; this stand-in draws no tiles.
package com.amap.api.maps.model;

public interface TileProvider {

    int getTileWidth();

    int getTileHeight();
}
