// Stand-in for AMap's BaseHoleOptions (the 3D map SDK's settings for a hole cut into a polygon):
// plain stand-in, a type only; the app adds no holes.
package com.amap.api.maps.model;

public abstract class BaseHoleOptions {
}
