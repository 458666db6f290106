package com.aldenor.orpheodroidui.stop.map;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.qozix.tileview.TileView;

/**
 * Map stop: the stop's "map" image in a TileView, with a marker for each of its marker assets
 * (a tap opens the marker's stop) and a dot at the user's position. The map is placed on the earth
 * by the stop's map_top_left_* and map_bottom_right_* latitude and longitude properties.
 */
public class StopMapFragment extends MapFragment {

    public static final String USAGE_MAP = "map";

    protected TileView tileView;
    protected View userPositionView;

    private int mapWidth;
    private int mapHeight;
    private Double topLatitude;
    private Double leftLongitude;
    private Double bottomLatitude;
    private Double rightLongitude;
    private GPSPosition userPosition;

    /**
     * The layout of the screen; it holds the map container stop_map_container.
     */
    protected int getLayoutId() {
        return R.layout.stop_map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        tileView = new TileView(view.getContext());
        ((ViewGroup) view.findViewById(R.id.stop_map_container)).addView(tileView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topLatitude = getDoubleProperty("map_top_left_latitude");
        leftLongitude = getDoubleProperty("map_top_left_longitude");
        bottomLatitude = getDoubleProperty("map_bottom_right_latitude");
        rightLongitude = getDoubleProperty("map_bottom_right_longitude");

        userPositionView = new View(view.getContext());
        userPositionView.setBackgroundResource(R.drawable.map_user_position);
        userPositionView.setVisibility(View.GONE);

        tileView.setMarkerTapListener((markerView, x, y) -> {
            if (markerView instanceof Marker) {
                Marker marker = (Marker) markerView;
                openStop(marker.stop, marker.positionGPS != null);
            }
        });

        final View progress = view.findViewById(R.id.stop_map_progress);
        DownloadManager.getInstance().downloadStopAssets(view.getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                if (downloadAsset.getAssetRef() == null || !USAGE_MAP.equals(downloadAsset.getAssetRef().getUsage())
                        || downloadAsset.getAsset().getSourceList().isEmpty()) {
                    return;
                }
                dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        final Bitmap bitmap = ImageFactory.createBitmapFromFilePath(view.getContext(), source.getFilePath());
                        if (bitmap != null) {
                            view.post(() -> {
                                progress.setVisibility(View.GONE);
                                showMap(bitmap);
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Puts the map image in the TileView, then the markers and the user's position over it.
     */
    protected void showMap(Bitmap bitmap) {
        if (getContext() == null) {
            return;
        }
        mapWidth = bitmap.getWidth();
        mapHeight = bitmap.getHeight();
        tileView.setSize(mapWidth, mapHeight);
        ImageView mapImage = new ImageView(getContext());
        mapImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mapImage.setImageBitmap(bitmap);
        tileView.addView(mapImage, 0);

        double ratioMapPixelMeter = getRatioMapPixelMeter();
        for (Marker marker : markers) {
            if (marker.positionXY == null && marker.positionGPS != null) {
                marker.positionXY = toXY(marker.positionGPS);
            }
            if (marker.positionXY == null) {
                continue;
            }
            marker.setRatioMapPixelMeter(ratioMapPixelMeter);
            tileView.addMarker(marker, marker.positionXY.x, marker.positionXY.y, -0.5f, -0.5f);
            marker.updateSize(tileView.getScale());
        }
        tileView.addMarker(userPositionView, 0, 0, -0.5f, -0.5f);
        // The marker layer wraps its markers' content: the dot keeps its own size.
        int size = getResources().getDimensionPixelSize(R.dimen.map_user_position_size);
        userPositionView.getLayoutParams().width = size;
        userPositionView.getLayoutParams().height = size;
        showUserPosition();
    }

    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {
        userPosition = new GPSPosition(latitude, longitude);
        showUserPosition();
    }

    /**
     * Moves the dot to the user's position; it stays hidden while the map is not loaded, not placed
     * on the earth, or the position is off the map.
     */
    private void showUserPosition() {
        XYPosition xy = userPosition == null ? null : toXY(userPosition);
        if (xy == null || userPositionView.getParent() == null
                || xy.x < 0 || xy.y < 0 || xy.x > mapWidth || xy.y > mapHeight) {
            userPositionView.setVisibility(View.GONE);
            return;
        }
        tileView.moveMarker(userPositionView, xy.x, xy.y);
        userPositionView.setVisibility(View.VISIBLE);
    }

    /**
     * @return the pixel position of a geographic position on the map image, or null when the map
     * is not loaded or not placed on the earth
     */
    protected XYPosition toXY(GPSPosition position) {
        if (mapWidth == 0 || topLatitude == null || leftLongitude == null || bottomLatitude == null || rightLongitude == null) {
            return null;
        }
        double x = (position.longitude - leftLongitude) / (rightLongitude - leftLongitude) * mapWidth;
        double y = (topLatitude - position.latitude) / (topLatitude - bottomLatitude) * mapHeight;
        return new XYPosition(x, y);
    }

    /**
     * @return the map's pixels per metre along its top edge, or 0 when it is not placed on the earth
     */
    private double getRatioMapPixelMeter() {
        if (topLatitude == null || leftLongitude == null || rightLongitude == null) {
            return 0;
        }
        float[] distance = new float[1];
        Location.distanceBetween(topLatitude, leftLongitude, topLatitude, rightLongitude, distance);
        return distance[0] > 0 ? mapWidth / distance[0] : 0;
    }

    private Double getDoubleProperty(String name) {
        String value = TourMLManager.getInstance().getProperty(mStop, name);
        return value == null ? null : Double.valueOf(value);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clear() {
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
