package com.aldenor.orpheodroidui.stop.quizz;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * Result screen of a quizz stop. The EXTRA_VICTORY argument picks the property set that is read:
 * answer or lose. The screen shows the matching text, image and audio and adds the matching points
 * to the tour score.
 */
public class StopQuizzAnswerFragment extends StopFragment {
    private static final String LOG_TAG = StopQuizzAnswerFragment.class.getSimpleName();

    public static final String EXTRA_VICTORY = "VICTORY";
    public static final String EXTRA_PREFIX = "PREFIX";

    private OrpheoTextView txtMessage;
    private OrpheoTextView txtAnswer;
    private ImageView image;

    private IDataPersistence dataPersistence;
    private MediaPlayer mp;
    /**
     * -1 means no saved playback position, so playback starts from the beginning.
     */
    private int previousPosition = -1;
    /**
     * Starts as true so a fresh screen plays its audio automatically. A restored false keeps a
     * paused player paused.
     */
    private boolean isPlaying = true;
    private Bitmap bitmapAnswer = null;

    private ProgressBar pg;

    private Asset audio = null;
    // local path
    private String audioFilePath;

    private boolean isActivityActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // if it comes back, means orientation has changed =>
            // get previous position of the audio to play
            if (savedInstanceState.containsKey("PreviousPosition")) {
                previousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            // if it comes back, means orientation has changed =>
            // get if previous audio was in pause or play
            if (savedInstanceState.containsKey("PreviousPosition")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stop_quizz_answer, container, false);

        txtMessage = (OrpheoTextView) rootView.findViewById(R.id.stop_quizz_answer_message);
        txtAnswer = (OrpheoTextView) rootView.findViewById(R.id.stop_quizz_answer_text);

        image = (ImageView) rootView.findViewById(R.id.stop_quizz_answer_image);
        pg = (ProgressBar) rootView.findViewById(R.id.stop_quizz_answer_pg);
        pg.setVisibility(View.VISIBLE);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isActivityActive = true;

        // To avoid the problem with double tap and double recreate fragment (the bg colors
        // are set to the xml) => If it's not defined in theme.xml, just don't set it, the theme color will be used
        int bgColor = ThemeManager.getInstance().getColor("theme_quizz_bg_color", 0);
        // 0 is the "not defined" default passed above. In that case the layout or theme background
        // is left as it is.
        if (bgColor != 0) {
            view.setBackgroundColor(bgColor);
        }

        // Color text depending on the answer
        int colorText = ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK);
        txtMessage.setTextColor(colorText);
        txtAnswer.setTextColor(colorText);

        txtMessage.setTextSize(FontSize.H5);
        txtAnswer.setTextSize(FontSize.body1);

        // The banner colour is set only when the theme defines it for the current outcome.
        // Otherwise the layout default stays.
        if (isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            txtMessage.setBackgroundColor(
                    ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
        } else if (!isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer") != null) {
            txtMessage.setBackgroundColor(
                    ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer"));
        }

        dataPersistence = new DataFilesPersistence(view.getContext());

        // Retrieve values from properties
        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property prop : mStop.getPropertySet().getList()) {
                // Keys are built by getPropKey. With the default prefix, a win reads
                // "quizz_answer_text" and a loss reads "quizz_lose_text".
                if (prop.getName().equalsIgnoreCase(getPropKey("text"))) {
                    txtAnswer.setText(prop.getProperty());
                } else if (prop.getName().equalsIgnoreCase(getPropKey("message"))) {
                    txtMessage.setText(prop.getProperty());
                }
            }
        }

        // Fetch quizz properties
        audio = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("audio"));

        // No image => hide it right away
        Asset image = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("image"));
        // With no image asset, nothing will ever call displayImage. It is called here so the
        // spinner goes away and the empty image view is hidden.
        if (image == null) {
            displayImage();
        }

        // When there is audio, the other stop assets are downloaded only after the audio finishes,
        // so the audio is fetched first.
        if (audio != null) {
            downloadAssetAudio();
        } else {
            downloadStopQuizzAssets();
        }

        // Counts a visit on the chained stop as soon as this answer screen is shown, before the
        // user navigates there.
        Stop chainingStop = getChainingStop();
        if (chainingStop != null && mTour != null) {
            // increment the "visits" to the POI we just chained to
            // this is about tracking the chaining to the next stop from this question's stop
            // increment the number of visit of the next stop
            ScenarioManager.visitStop(view.getContext(), mTour, chainingStop);
        }
        // Adds points once: a view re-created from saved state (rotation) does not add them again.
        if (savedInstanceState == null) {
            updateScore();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tells pending download callbacks not to start playback once the fragment is gone.
        isActivityActive = false;

        // STOP sound if changing activity when sound still playing
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityActive = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        isActivityActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saves state only when a player exists. Without one, the defaults (-1 and playing)
            // apply after recreation.
            if (mp != null) {
                // when is changing orientation has played and doesn't want the sound to start over,
                // keep the actual position and start from here
                previousPosition = mp.getCurrentPosition();
                outState.putInt("PreviousPosition", previousPosition);
                // if the audio was stopped and is reloaded, keep the information if the audio was
                // in playing, pause or stop
                outState.putBoolean("IsPlaying", mp.isPlaying());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void clear() {}
    @Override
    public void refresh() {}
    @Override
    public void pause() {}
    @Override
    public void resume() {}

    @Override
    public Stop getChainingStop() {
        // A "next" property for the current outcome takes priority over the chaining stop defined
        // by the parent class.
        String nextStopId = TourMLManager.getInstance().getProperty(mStop, getPropKey("next"));
        if (nextStopId != null) {
            return TourMLManager.getInstance().getStopById(mTour, nextStopId);
        }
        return super.getChainingStop();
    }

    private boolean isVictory() {
        // Missing arguments or a missing extra both count as a victory.
        return getArguments() == null ? true :  getArguments().getBoolean(EXTRA_VICTORY, true);
    }

    private String getPropKey(String key) {
        // Example: prefix "quizz", key "points" gives "quizz_answer_points" on victory and
        // "quizz_lose_points" on defeat.
        String prefix = getArguments().getString(EXTRA_PREFIX, "quizz");
        return prefix + (isVictory() ? "_answer_" : "_lose_") + key;
    }

    private void updateScore() {
        Log.d(LOG_TAG, "updateScore()");
        String propKey = getPropKey("points");
        String pointsStr = TourMLManager.getInstance().getProperty(mStop, propKey);
        // A missing property or a missing tour leaves the score unchanged.
        if(pointsStr != null && mTour != null) {
            try {
                // Only integer text is accepted, and it may be negative. "10" adds 10. "10.5" is
                // logged and ignored.
                int points = Integer.parseInt(pointsStr);
                ScenarioManager.addToScore(getContext(), mTour, points);
            } catch (
                    NumberFormatException e) {
                Log.w(LOG_TAG, "updateScore: failed to parse points '" + pointsStr + "'", e);
            }
        } else {
            Log.d(LOG_TAG, "updateScore: no score defined in " + propKey);
        }
    }

    private void downloadAssetAudio() {
        // Download audio (to play it when open answer)
        if(audio != null) {
            DownloadManager.getInstance().
                    downloadAsset(getContext(), audio, dataPersistence, new DownloadAssetHandler() {
                        @Override
                        public void onStartDownload() {
                            Log.d(getClass().getSimpleName(), "DOWNLOAD Started in quizz ANSWER activity");
                        }

                        @Override
                        public void onDownloadedAsset(DownloadAsset asset) {
                            Log.d(getClass().getSimpleName(), "Complete audio asset downlaod");

                            // Resolve the local path of the downloaded audio
                            dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                @Override
                                public void onSuccessLoadSource(SourceDB source) {
                                    audioFilePath = source.getFilePath();
                                }
                            });

                            // The download callback may not run on the UI thread, so the player
                            // and the view work are moved onto it, while the fragment still has
                            // its activity. The audio plays only if the fragment is active; the
                            // remaining assets are downloaded while it is added.
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                if (isActivityActive) {
                                    // Audio starts before the remaining assets are downloaded, so
                                    // the image arrives later.
                                    playAudio();
                                }
                                if (isAdded()) {
                                    downloadStopQuizzAssets();
                                }
                            });
                        }
                    });
        } else {
            Log.d(getClass().getSimpleName(), "Audio is null");
        }
    }

    private void downloadStopQuizzAssets() {
        DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
                Log.d(getClass().getSimpleName(), "DOWNLOAD STARTED Quizz ANSWER");
            }

            @Override
            public void onDownloadedAsset(DownloadAsset asset) {
                // Among the stop's assets, only the one whose usage matches the outcome's image
                // key is displayed.
                if (asset.getAssetRef().getUsage().equals(getPropKey("image"))) {
                    Log.d(getClass().getSimpleName(), "image received");
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        // Builds the bitmap, then shows it. If no bitmap was built, displayImage
                        // hides the image instead.
                        initializeBitmap(asset.getAsset());
                        displayImage();
                    });
                }
            }
        });
    }

    private void initializeBitmap(final Asset asset) {
        // Without a first source there is no file to decode, so bitmapAnswer stays null and the
        // image will be hidden.
        if (asset.getSourceList() == null || asset.getSourceList().get(0) == null) {
            return;
        }

        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDB) {
                if (sourceDB == null) {
                    return;
                }
                Bitmap b = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());
                // A failed decode keeps the previous bitmap, which may be null.
                if (b != null) {
                    bitmapAnswer = b;
                }
            }
        });
    }

    private void playAudio() {

        // Nothing plays until the local path has been resolved from the downloaded source.
        if (audioFilePath != null) {
            // play the answer audio
            try {
                mp = new MediaPlayer();
                mp.setDataSource(audioFilePath);
                mp.prepare();

                // update player in case of re-creation
                if (previousPosition != -1) {
                    mp.seekTo(previousPosition);
                }
                // update player in case of re-creation
                if (isPlaying) {
                    mp.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A player that could not be prepared is released at once.
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
            }
        }
    }


    private void displayImage() {
        // Called when loading ends for any reason, so the spinner is always removed here.
        pg.setVisibility(View.GONE);
        Log.d(getClass().getSimpleName(), "displayImage");
        if (bitmapAnswer != null) {
            // image depends on victory state
            image.setImageBitmap(bitmapAnswer);
        } else {
            image.setVisibility(View.GONE);
        }
    }
}
