// Stand-in for AMap's TileOverlayOptions (the 3D map SDK's tile-layer settings): plain stand-in
// that keeps the provider and cache settings given, for AMap.addTileOverlay.
package com.amap.api.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;
    private boolean diskCacheEnabled;
    private String diskCacheDir;
    private int diskCacheSize;
    private boolean memoryCacheEnabled;
    private int memCacheSize;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions diskCacheEnabled(boolean diskCacheEnabled) {
        this.diskCacheEnabled = diskCacheEnabled;
        return this;
    }

    public TileOverlayOptions diskCacheDir(String diskCacheDir) {
        this.diskCacheDir = diskCacheDir;
        return this;
    }

    public TileOverlayOptions diskCacheSize(int diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
        return this;
    }

    public TileOverlayOptions memoryCacheEnabled(boolean memoryCacheEnabled) {
        this.memoryCacheEnabled = memoryCacheEnabled;
        return this;
    }

    public TileOverlayOptions memCacheSize(int memCacheSize) {
        this.memCacheSize = memCacheSize;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean getDiskCacheEnabled() {
        return diskCacheEnabled;
    }

    public String getDiskCacheDir() {
        return diskCacheDir;
    }

    public int getDiskCacheSize() {
        return diskCacheSize;
    }

    public boolean getMemoryCacheEnabled() {
        return memoryCacheEnabled;
    }

    public int getMemCacheSize() {
        return memCacheSize;
    }
}
