/*
 * Shows a "before" and an "after" image, with a slider that sets how much of the parent the
 * "before" image's container takes up. Stop properties choose the slider orientation, its starting
 * position and whether the images crop or fit. Downloaded assets are sent to the before or after
 * view according to their usage. onCreateView must run first to bind the lateinit views;
 * onViewCreated then sets up the slider, the loading and the divider; onResume sizes the before
 * image to the full container once layout has run.
 */
package com.aldenor.orpheodroidui.stop.juxtapose

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment
import com.squareup.picasso.Picasso
import java.io.File

class StopJuxtaposeFragment : StopFragment() {
    companion object {
        private const val PROP_IMAGE_BEFORE : String = "juxtapose_image_before"
        private const val PROP_IMAGE_AFTER : String = "juxtapose_image_after"
        private const val PROP_ORIENTATION : String = "juxtapose_orientation"
        private const val PROP_INITIAL_PROGRESS : String = "juxtapose_initial_progress"
        private const val PROP_IMAGE_SCALING_TYPE = "juxtapose_image_scaling_type"

        /**
         * Progress is divided by 100 in onSliderValueChanged, so this max caps the before
         * container at 90 percent of its parent: a value of 90 becomes 0.9.
         */
        private const val SLIDER_MAX = 90
        private const val SLIDER_DEFAULT_PROGRESS = 50
    }

    private lateinit var containerBefore : ViewGroup
    private lateinit var imgBefore : ImageView
    private lateinit var imgAfter : ImageView

    private lateinit var mainContainer : ViewGroup

    private lateinit var viewSlider : JuxtaposeSliderView
    /**
     * Stays Horizontal until onViewCreated reads the stop's orientation property.
     */
    private var sliderOrientation = JuxtaposeSliderView.Orientation.Horizontal

    override fun preferredScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.stop_juxtapose, container, false)

        // Get Layouts and views
        containerBefore = rootView.findViewById(R.id.stop_juxtapose_layout_before)
        imgBefore = rootView.findViewById(R.id.stop_juxtapose_img_before)
        imgAfter = rootView.findViewById(R.id.stop_juxtapose_img_after)

        mainContainer = rootView.findViewById(R.id.stop_juxtapose_container)

        viewSlider = rootView.findViewById(R.id.stop_juxtapose_slider)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val orientation = TourMLManager.getInstance().getProperty(mStop, PROP_ORIENTATION)
        // Only "vertical", in any letter case, gives Vertical. A missing property or any other
        // text gives Horizontal.
        sliderOrientation = if (orientation.equals("vertical", true)) {
            JuxtaposeSliderView.Orientation.Vertical
        } else {
            JuxtaposeSliderView.Orientation.Horizontal
        }

        // Slider config
        viewSlider.setOnProgressChangeListener(this::onSliderValueChanged)
        viewSlider.setMax(SLIDER_MAX)
        val defaultProgress = TourMLManager.getInstance().getIntProperty(mStop, PROP_INITIAL_PROGRESS)
        // A missing initial-progress property falls back to 50, so the before container starts at
        // half of its parent.
        viewSlider.setProgress(defaultProgress ?: SLIDER_DEFAULT_PROGRESS)

        // Load Assets
        val context = view.context
        DownloadManager.getInstance().downloadStopAssets(context, mTour, mStop,
                dataPersistence, object : DownloadAssetHandler() {
            override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
                // Set img After / Before
                when (downloadAsset?.assetRef?.usage) {
                    PROP_IMAGE_AFTER ->
                        loadAssetInView(downloadAsset!!.asset, imgAfter)
                    PROP_IMAGE_BEFORE ->
                        loadAssetInView(downloadAsset!!.asset, imgBefore)
                }
            }
        })

        // Only "fit", in any letter case, gives FIT_CENTER. A missing or different scaling
        // property crops with CENTER_CROP, and both images share the chosen type.
        val cropImage = !"fit".equals(TourMLManager.getInstance().getProperty(mStop, PROP_IMAGE_SCALING_TYPE), true)
        imgBefore.scaleType = if (cropImage) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        imgAfter.scaleType = imgBefore.scaleType

        // This has to follow the orientation read above, because the divider and the slider
        // direction depend on sliderOrientation.
        initViewOrientation(view)
    }

    override fun onResume() {
        super.onResume()

        // Wait until the view is created and re-set the params
        mainContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // The listener removes itself on the first layout pass, so the resize runs once per
            // resume, when the container's width and height are no longer zero.
            override fun onGlobalLayout() {
                mainContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onScreenSizeChanged(mainContainer.width, mainContainer.height)
            }
        })
    }

    private fun onSliderValueChanged(value : Int) {
        // Each value is turned into a fraction of the parent along the slider's axis, for example
        // 35 becomes 0.35 of the width when Horizontal.
        val params = containerBefore.layoutParams as? ConstraintLayout.LayoutParams
        if (sliderOrientation == JuxtaposeSliderView.Orientation.Horizontal) {
            params?.matchConstraintPercentWidth = value / 100f
        } else {
            params?.matchConstraintPercentHeight = value / 100f
        }
        // Reassigning the params is what makes the container pick up the new percentage.
        containerBefore.layoutParams = params
    }

    private fun onScreenSizeChanged(width : Int, height : Int) {
        // The before image gets the whole container's size, so it keeps its full size while only
        // its container's share changes.
        imgBefore.layoutParams.width = width
        imgBefore.layoutParams.height = height
        imgBefore.requestLayout()
    }


    private fun loadAssetInView(asset: Asset, imageView: ImageView) {
        // Only the first source of the asset is used. With no sources, or a source without a uri,
        // nothing is loaded.
        val source = asset.sourceList?.firstOrNull() ?: return
        source.uri?.let {
            dataPersistence?.getSourceByUri(it, object : PersistenceHandler(){
                override fun onSuccessLoadSource(sourceDB: SourceDB?) {
                    // The image is loaded from the local file recorded for the uri; if no file
                    // path is stored, nothing is shown.
                    // On the UI thread: the download calls back on its worker.
                    sourceDB?.filePath?.let {
                        imageView.post { Picasso.get().load(File(it)).into(imageView) }
                    }
                }
            })
        }
    }

    private fun initViewOrientation(view : View) {
        // The divider runs across the slider's direction: a Vertical slider shows the horizontal
        // divider, and a Horizontal one shows the vertical divider.
        val dividerLayout = if (sliderOrientation == JuxtaposeSliderView.Orientation.Vertical) {
            view.findViewById<ViewGroup>(R.id.stop_juxtapose_horizontal_divider)
        } else {
            view.findViewById<ViewGroup>(R.id.stop_juxtapose_vertical_divider)
        }

        dividerLayout.visibility = View.VISIBLE
        viewSlider.setOrientation(sliderOrientation)
    }

    /**
     * These StopFragment hooks do nothing for this stop.
     */
    override fun pause() {}
    override fun resume() {}
    override fun clear() {}
    override fun refresh() {}
}
