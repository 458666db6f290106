/*
 * Shows a target stop: a description text, an image taken from the stop's downloaded assets, a
 * live camera preview and a "next" button that opens another stop of the tour. onViewCreated
 * drives everything: it reads the stop's properties through TourMLManager and theme colours
 * through ThemeManager, starts the asset download whose callback loads the image once its file is
 * persisted, resolves the next stop, asks for the camera permission and sets the screen
 * orientation. The preview lives in mSurfaceView, created by initCamera only when the camera is
 * not disabled, the permission is held and the view exists; onPause and onResume stop and start
 * it, and a granted permission result calls initCamera again. mNextStop is shared by onNextClicked
 * and initScreenOrientation, so it has to be resolved before the orientation step runs.
 */
package com.aldenor.orpheodroidui.stop.target;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.ui.CameraPreviewSurface;
import com.squareup.picasso.Picasso;

import java.io.File;

import static android.Manifest.permission.CAMERA;

public class StopTargetFragment extends StopFragment {

    /**
     * Keys of the tour properties this stop reads; the two theme_ keys are looked up in
     * ThemeManager, the others on the stop itself.
     */
    private final static String PROP_THEME_NEXT_TEXT_COLOR = "theme_target_next_text_color";
    private final static String PROP_THEME_NEXT_BG_COLOR = "theme_target_next_bg_color";
    private final static String PROP_DESCRIPTION = "target_description";
    private final static String PROP_DESCRIPTION_COLOR = "target_description_text_color";
    private final static String PROP_NEXT_POI = "target_poi_ref";
    private final static String PROP_IMAGE = "target_image";
    private final static String PROP_DISABLE_CAMERA = "target_disable_camera";



    private OrpheoTextView txtNextButton;
    private ImageView imgTarget;
    private OrpheoTextView txtDescription;

    private CameraPreviewSurface mSurfaceView;

    /**
     * Set from the target_disable_camera property in onViewCreated; when true initCamera returns
     * at once and no permission is requested.
     */
    private boolean disableCamera = false;
    /**
     * Stop opened by the next button and inspected by initScreenOrientation; stays null when the
     * property names no stop of the tour.
     */
    private Stop mNextStop;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the camera request made in
     * onViewCreated.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 111;


    public StopTargetFragment() {

    }

    @Override public void refresh() {
        // Nothing to do for the moment ...
    }

    @Override
    public void pause() {
        // Nothing to do for the moment ...
    }

    @Override
    public void clear() {
        // Nothing to do for the moment ...
    }

    @Override
    public void resume() {
        // Nothing to do for the moment ...
    }


    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stop_target, container, false);
        txtNextButton = rootView.findViewById(R.id.stop_target_txt_next);
        imgTarget = rootView.findViewById(R.id.stop_target_image);
        txtDescription = rootView.findViewById(R.id.stop_target_txt_description);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle inState) {
        super.onViewCreated(rootView, inState);

        // Property: target_disable_camera
        String propDisableCam = TourMLManager.getInstance().getProperty(mStop, PROP_DISABLE_CAMERA);
        // The comparison is case-sensitive: only the exact text "true" disables the camera, so
        // "TRUE", any other value or no property leaves it on.
        disableCamera = propDisableCam !=null && propDisableCam.equals("true");


        // Property: target_description
        String description = TourMLManager.getInstance().getProperty(mStop, PROP_DESCRIPTION);
        if (description != null)
            txtDescription.setText(description);

        // Property: target_description_text_color
        Integer textColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_DESCRIPTION_COLOR);
        // A missing colour property falls back to white text.
        textColor = textColor == null ? Color.WHITE : textColor;
        txtDescription.setTextColor(textColor);


        txtDescription.setTextSize(FontSize.subtitle1);

        // "Next"
        txtNextButton.setTextSize(FontSize.body1);
        txtNextButton.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(rootView.getContext(), "stop_target_next"));
        txtNextButton.setTextColor(ThemeManager.getInstance().getColor(PROP_THEME_NEXT_TEXT_COLOR, Color.WHITE));
        txtNextButton.setOnClickListener((v) -> onNextClicked());

        int colorBg = ThemeManager.getInstance().getColor(PROP_THEME_NEXT_BG_COLOR, Color.TRANSPARENT);
        // The layout must give the next button a GradientDrawable background, otherwise this cast
        // throws; the drawable is recoloured in place rather than replaced.
        GradientDrawable shape = (GradientDrawable) txtNextButton.getBackground();
        // Lollipop and later get the colour state list built by
        // ResourceUtils.getSelectableColorStateList from the theme colour; older versions get the
        // plain colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            shape.setColor(ResourceUtils.getSelectableColorStateList(colorBg));
        else
            shape.setColor(colorBg);
        shape.invalidateSelf();

        // Property: target_image
        final IDataPersistence persistence = new DataFilesPersistence(rootView.getContext());
        // The handler is called per downloaded asset; only the one whose usage is target_image is
        // used, the other assets of the stop are ignored here.
        DownloadManager.getInstance().downloadStopAssets(rootView.getContext(), mTour, mStop, persistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAsset(final DownloadAsset downloadAsset) {
                        // The file path comes from a second lookup in the same persistence, keyed
                        // by the source URI, because Picasso needs the local copy.
                        if (downloadAsset.getAssetRef().getUsage().equals(PROP_IMAGE)) {
                            // Only the first source of the image asset is used; a null or empty
                            // list or a null first entry leaves the image empty.
                            if (downloadAsset.getAsset().getSourceList() == null ||
                                    downloadAsset.getAsset().getSourceList().isEmpty() ||
                                    downloadAsset.getAsset().getSourceList().get(0) == null)
                                return;

                            persistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(),
                                    new PersistenceHandler() {
                                        @Override
                                        public void onSuccessLoadSource(final SourceDB sourceDB) {
                                            if(sourceDB == null)
                                                return;

                                            // Picasso loads from the locally persisted file path,
                                            // not from the remote source URI, on the UI thread: the
                                            // download calls back on its worker.
                                            imgTarget.post(() -> Picasso.get().load(new File(sourceDB.getFilePath())).into(imgTarget));
                                        }
                                    });
                        }
                    }
                });

        // Next stop and camera
        String nextPOIId = TourMLManager.getInstance().getProperty(mStop, PROP_NEXT_POI);
        // If the property is missing or names no known stop, mNextStop stays null and the next
        // button does nothing.
        mNextStop = TourMLManager.getInstance().getStopById(mTour, nextPOIId);

        // The permission dialog answers asynchronously, so the initCamera call below returns early
        // when the permission is not yet granted and onRequestPermissionsResult calls it again on
        // a grant.
        if (!disableCamera && !hasCameraPermission()) {
            requestPermissions(new String[]{CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
        }

        initCamera();

        // Runs last because it reads mNextStop, which is only set a few lines above.
        initScreenOrientation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mSurfaceView is null whenever initCamera returned early, so pausing without a preview is
        // a no-op.
        if (mSurfaceView != null) {

            mSurfaceView.stopCamera();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (mSurfaceView != null) {
            mSurfaceView.startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, hence the length check before
        // reading the first entry.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA &&
                (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            initCamera();
        }
    }

    private void onNextClicked() {
        // With no next stop or no attached activity the click is ignored; otherwise the next
        // stop's activity starts before this one calls finishActivity.
        if (mNextStop == null || getActivity() == null) {
            return;
        }
        startActivity(StopFactory.stopActivityIntent(getActivity(), mNextStop));
        finishActivity();
    }



    private boolean hasCameraPermission() {
        Context context = getContext();
        // A detached fragment has no context and is treated as lacking the permission.
        if (context == null)
            return false;
        return ContextCompat.checkSelfPermission(context, CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void initCamera() {
        if (disableCamera)
            return;
        if (!hasCameraPermission())
            return;
        if (getView() == null)
            return;
        // Each successful call builds a new preview surface and adds it to the preview container.
        mSurfaceView = new CameraPreviewSurface(getContext());
        FrameLayout frame = getView().findViewById(R.id.stop_target_layout_preview_container);
        frame.addView(mSurfaceView);
    }

    private void initScreenOrientation() {
        if(getActivity() == null)
            return;
        String orientation = null;
        // target_force_orientation is compared ignoring case: "portrait" or "LANDSCAPE" match, and
        // any other value or none falls through to the default branch.
        orientation = TourMLManager.getInstance().getProperty(mStop, "target_force_orientation");
        if(orientation == null)
            orientation = "";
        if(orientation.equalsIgnoreCase("Portrait")){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }else if(orientation.equalsIgnoreCase("Landscape")){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }else {
            // When the next stop is a 360 video, the orientation it will request is applied here
            // already: no video_360_screen_orientation property or "Landscape" gives landscape,
            // "Portrait" gives portrait, and any other value falls through to the phone lock
            // below.
            if(mNextStop != null && mNextStop.getView().equalsIgnoreCase("poi video 360")) {
                orientation = TourMLManager.getInstance().getProperty(mNextStop, "video_360_screen_orientation");
                if (orientation == null || orientation.equalsIgnoreCase("Landscape")) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    return;
                } else if (orientation.equalsIgnoreCase("Portrait")) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    return;
                }
            }
            // Portrait is forced only on phones and only when the lock_portrait_on_phone resource
            // is true; otherwise the requested orientation is left as it was.
            if (getResources().getBoolean(R.bool.lock_portrait_on_phone) && !getResources().getBoolean(R.bool.isTablet)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
    }
}
