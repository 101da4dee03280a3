/*
 * Abstract base for map fragments that keeps the hosting activity, the map, a last location and
 * fixed zoom levels for subclasses. onAttach stores the context as the activity before the
 * superclass runs. Each camera-idle event reads the current camera position from map and hands it
 * to the subclass's updateCamera. onCreateView clears the view-created flag and supplies no view.
 */
package app.transit;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

public abstract class BaseMapFragment extends androidx.fragment.app.Fragment implements com.google.android.gms.maps.GoogleMap.OnCameraIdleListener {
    public Location lastLocation;
    public AppCompatActivity activity;
    public com.google.android.gms.maps.GoogleMap map;
    protected SupportMapFragment mapFragment;
    protected final float zoomDefault;
    protected final float zoomNear;
    protected final float zoomFar;
    protected final float zoomFallback;
    protected long lastUpdateTime;
    private boolean viewCreated;

    public BaseMapFragment(){
        super();
        this.zoomDefault = 15f;
        this.zoomNear = 13f;
        this.zoomFar = 13f;
        this.zoomFallback = 13f;
        this.lastUpdateTime = 0;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewCreated = false;
        return null;
    }
    // Map camera callback: passes the current camera position on to subclasses
    @Override
    public final void onCameraIdle() {
        // map must be assigned before this listener fires, because the position is read from it
        // directly.
        updateCamera(this.map.getCameraPosition());
    }
    protected abstract void updateCamera(CameraPosition cameraPosition);
    @Override
    public final void onAttach(Context context){
        // The cast throws ClassCastException when the host context is not an AppCompatActivity.
        this.activity = (AppCompatActivity) context;
        super.onAttach(context);
    }
}
