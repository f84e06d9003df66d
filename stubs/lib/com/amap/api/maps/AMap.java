// Stand-in for AMap's AMap (the controller of the 3D map SDK, a native GL renderer): plain
// stand-in that draws nothing. It keeps the markers, lines, polygons, circles, texts, arrows, tile
// overlays, camera, settings, info-window adapter and listeners it is given, so the app's calls
// work and a run can read them back. Camera moves apply the CameraUpdate at once and tell the
// OnCameraChangeListener (onCameraChange, then onCameraChangeFinish) through the map view's queue,
// so only once the view is attached and laid out, as a real map finishes a move once drawn. The map
// view hands its touches here: a tap hits the topmost clickable marker under it (OnMarkerClickListener,
// or by default the marker's card) or else goes to OnMapClickListener; a drag that starts on a
// draggable marker moves it (OnMarkerDragListener); any other drag pans the camera. A marker's card
// comes from the InfoWindowAdapter and is shown as a child of the map view above the marker.
package com.amap.api.maps;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.NavigateArrow;
import com.amap.api.maps.model.NavigateArrowOptions;
import com.amap.api.maps.model.OverlayHost;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;
    public static final int MAP_TYPE_NAVI = 4;
    public static final int MAP_TYPE_BUS = 5;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;
    /** Hit size in dp of a marker without an icon. */
    private static final int DEFAULT_ICON_DP = 32;

    private final ViewGroup view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final Host host = new Host();

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Text> texts = new ArrayList<Text>();
    private final List<NavigateArrow> navigateArrows = new ArrayList<NavigateArrow>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();

    /** The SDK's default camera: Beijing at zoom 10. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean destroyed;

    // Touch state.
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_TAP = 1;
    private static final int GESTURE_PAN = 2;
    private static final int GESTURE_DRAG = 3;
    private int gesture = GESTURE_NONE;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private Marker dragCandidate;

    AMap(ViewGroup view) {
        this.view = view;
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** Ground metres per screen pixel at the camera's target. */
    public float getScalePerPixel() {
        return (float) Mercator.metersPerPixel(camera.target.latitude, camera.zoom);
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(host, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(host, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(host, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(host, options);
        circles.add(circle);
        return circle;
    }

    public Text addText(TextOptions options) {
        Text text = new Text(host, options);
        texts.add(text);
        return text;
    }

    public NavigateArrow addNavigateArrow(NavigateArrowOptions options) {
        NavigateArrow arrow = new NavigateArrow(host, options);
        navigateArrows.add(arrow);
        return arrow;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(host, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker and overlay from the map. */
    public void clear() {
        for (Marker m : new ArrayList<Marker>(markers)) {
            m.remove();
        }
        for (Polyline p : new ArrayList<Polyline>(polylines)) {
            p.remove();
        }
        for (Polygon p : new ArrayList<Polygon>(polygons)) {
            p.remove();
        }
        for (Circle c : new ArrayList<Circle>(circles)) {
            c.remove();
        }
        for (Text t : new ArrayList<Text>(texts)) {
            t.remove();
        }
        for (NavigateArrow a : new ArrayList<NavigateArrow>(navigateArrows)) {
            a.remove();
        }
        for (TileOverlay t : new ArrayList<TileOverlay>(tileOverlays)) {
            t.remove();
        }
    }

    /** The markers on the map whose position lies inside the map view. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> list = new ArrayList<Marker>();
        int w = viewWidth();
        int h = viewHeight();
        for (Marker m : markers) {
            LatLng p = m.getPosition();
            if (p == null) {
                continue;
            }
            Point pt = projection.toScreenLocation(p);
            if (pt.x >= 0 && pt.x <= w && pt.y >= 0 && pt.y <= h) {
                list.add(m);
            }
        }
        return list;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /**
     * In this stub the camera jumps straight to the new position, as moveCamera does, and the
     * listener hears a single onCameraChange and then onCameraChangeFinish; the SDK animates the
     * move over a short time instead.
     */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    private void changeCamera(CameraUpdate update) {
        if (update == null) {
            return;
        }
        setCamera(update.apply(camera, viewWidth(), viewHeight()));
        view.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                OnCameraChangeListener l = onCameraChangeListener;
                if (l != null) {
                    l.onCameraChange(camera);
                    l.onCameraChangeFinish(camera);
                }
            }
        });
    }

    private void setCamera(CameraPosition next) {
        LatLng target = next.target == null ? camera.target : next.target;
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(target, zoom, next.tilt, next.bearing);
        placeInfoWindow();
    }

    // ---- listeners ----

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.onMarkerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // ---- read-back for a run or a test (not part of AMap's API) ----

    public OnCameraChangeListener getOnCameraChangeListener() {
        return onCameraChangeListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return onMarkerDragListener;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    public List<Text> getTexts() {
        return new ArrayList<Text>(texts);
    }

    public List<NavigateArrow> getNavigateArrows() {
        return new ArrayList<NavigateArrow>(navigateArrows);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(tileOverlays);
    }

    // ---- used by the map views ----

    int viewWidth() {
        int w = view.getWidth();
        if (w > 0) {
            return w;
        }
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    int viewHeight() {
        int h = view.getHeight();
        if (h > 0) {
            return h;
        }
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    void destroy() {
        destroyed = true;
        host.hideInfoWindow(infoWindowMarker);
    }

    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only the first pointer's coordinates are read, so a second finger takes part in no
        // gesture. The SDK's pinch-zoom, rotate and tilt gestures do nothing in this stub; only
        // taps, marker drags and one-finger pans are handled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                gesture = GESTURE_TAP;
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragCandidate = hitMarker(x, y, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (gesture == GESTURE_TAP) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
                        // Here a drag begins as soon as the finger moves past the touch slop from
                        // a draggable marker, while the SDK starts a marker drag only after a long
                        // press on it.
                        if (dragCandidate != null) {
                            gesture = GESTURE_DRAG;
                            if (onMarkerDragListener != null) {
                                onMarkerDragListener.onMarkerDragStart(dragCandidate);
                            }
                        } else if (uiSettings.isScrollGesturesEnabled()) {
                            gesture = GESTURE_PAN;
                        } else {
                            gesture = GESTURE_NONE;
                        }
                    }
                }
                if (gesture == GESTURE_DRAG) {
                    dragCandidate.setPosition(projection.fromScreen(x, y));
                    if (onMarkerDragListener != null) {
                        onMarkerDragListener.onMarkerDrag(dragCandidate);
                    }
                } else if (gesture == GESTURE_PAN) {
                    LatLng target = projection.fromScreen(viewWidth() / 2.0D - (x - lastX),
                            viewHeight() / 2.0D - (y - lastY));
                    setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
                    if (onCameraChangeListener != null) {
                        onCameraChangeListener.onCameraChange(camera);
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int done = gesture;
                Marker dragged = dragCandidate;
                gesture = GESTURE_NONE;
                dragCandidate = null;
                if (done == GESTURE_DRAG) {
                    if (onMarkerDragListener != null) {
                        onMarkerDragListener.onMarkerDragEnd(dragged);
                    }
                } else if (done == GESTURE_PAN) {
                    if (onCameraChangeListener != null) {
                        onCameraChangeListener.onCameraChangeFinish(camera);
                    }
                } else if (done == GESTURE_TAP && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                    tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Marker marker = hitMarker(x, y, false);
        if (marker != null) {
            boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
            if (!handled) {
                // The SDK's default: show the marker's card and bring the marker to the centre.
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            return;
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    /** The topmost (last added) marker whose icon covers x, y. */
    private Marker hitMarker(float x, float y, boolean draggableOnly) {
        float density = view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (draggableOnly ? !m.isDraggable() : !m.isClickable()) {
                continue;
            }
            LatLng p = m.getPosition();
            if (p == null) {
                continue;
            }
            BitmapDescriptor icon = m.getIcon();
            int w = icon != null && icon.getWidth() > 0 ? icon.getWidth() : (int) (DEFAULT_ICON_DP * density);
            int h = icon != null && icon.getHeight() > 0 ? icon.getHeight() : (int) (DEFAULT_ICON_DP * density);
            Point pt = projection.toScreenLocation(p);
            float left = pt.x - w * m.getAnchorU();
            float top = pt.y - h * m.getAnchorV();
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                return m;
            }
        }
        return null;
    }

    // Puts the shown card with its bottom centre just above the marker's icon.
    private void placeInfoWindow() {
        if (infoWindowMarker == null || infoWindowView == null) {
            return;
        }
        LatLng p = infoWindowMarker.getPosition();
        if (p == null) {
            return;
        }
        View v = infoWindowView;
        v.measure(View.MeasureSpec.makeMeasureSpec(viewWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(viewHeight(), View.MeasureSpec.AT_MOST));
        BitmapDescriptor icon = infoWindowMarker.getIcon();
        int iconH = icon != null ? icon.getHeight() : 0;
        Point pt = projection.toScreenLocation(p);
        v.setTranslationX(pt.x - v.getMeasuredWidth() / 2f);
        v.setTranslationY(pt.y - iconH * infoWindowMarker.getAnchorV() - v.getMeasuredHeight());
    }

    private final class Host implements OverlayHost {

        @Override
        public void removeOverlay(Object overlay) {
            markers.remove(overlay);
            polylines.remove(overlay);
            polygons.remove(overlay);
            circles.remove(overlay);
            texts.remove(overlay);
            navigateArrows.remove(overlay);
            tileOverlays.remove(overlay);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (infoWindowMarker != null) {
                hideInfoWindow(infoWindowMarker);
            }
            View v = null;
            if (infoWindowAdapter != null) {
                v = infoWindowAdapter.getInfoWindow(marker);
                if (v == null) {
                    // The view from getInfoContents is shown here exactly as returned, with no
                    // frame around it, while the SDK puts such contents inside its own default
                    // card frame.
                    v = infoWindowAdapter.getInfoContents(marker);
                }
            } else if (marker.getTitle() != null || marker.getSnippet() != null) {
                // The SDK's own card: title over snippet.
                TextView card = new TextView(view.getContext());
                card.setBackgroundColor(0xffffffff);
                card.setTextColor(0xff333333);
                String title = marker.getTitle() == null ? "" : marker.getTitle();
                card.setText(marker.getSnippet() == null ? title : title + "\n" + marker.getSnippet());
                v = card;
            }
            if (v == null) {
                return;
            }
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            infoWindowMarker = marker;
            infoWindowView = v;
            placeInfoWindow();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == null || marker != infoWindowMarker) {
                return;
            }
            if (infoWindowView != null && infoWindowView.getParent() == view) {
                view.removeView(infoWindowView);
            }
            infoWindowMarker = null;
            infoWindowView = null;
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker != null && marker == infoWindowMarker;
        }

        @Override
        public LatLng fromScreenLocation(int x, int y) {
            return projection.fromScreen(x, y);
        }
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
