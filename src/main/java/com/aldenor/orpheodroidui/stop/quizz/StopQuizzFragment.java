package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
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
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;

import java.util.HashMap;

/**
 * Base class for quizz question stops. It loads the question text and the expected answer tags,
 * plays the question audio, and records found answers. It opens the answer screen once every
 * expected answer is found, or on defeat when defeat is enabled.
 */
public abstract class StopQuizzFragment extends StopFragment {

    private static final String SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition";
    private static final String SAVED_INSTANCE_IS_PLAYING = "IsPlaying";
    private static final String SAVED_INSTANCE_ANSWERS = "SAVED_INSTANCE_ANSWERS";

    // Quizz configuration
    protected int colorRightAnswer;
    protected int colorWrongAnswer;
    protected MediaPlayer mediaPlayer;

    // mediaplayer state
    protected int previousPosition = -1;
    protected boolean isPlaying = true;

    // resources display
    protected IDataPersistence dataPersistence;
    protected OrpheoTextView questionTextView;

    // question data
    protected String audioFilePath;
    protected String question;
    /**
     * Tags of the right answers. A view's tag must equal one of them to count as correct.
     */
    protected String[] answersIndex;

    // state
    protected HashMap<String, Boolean> answers = new HashMap<>();
    protected boolean checkingAnswer = false;
    protected boolean isActivityActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // if it comes back, means orientation has changed =>
            // get previous position of the audio to play
            if (savedInstanceState.containsKey(SAVED_INSTANCE_PREVIOUS_POSITION)) {
                previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION);
            }
            // if it comes back, means orientation has changed =>
            // get if previous audio was in pause or play
            if (savedInstanceState.containsKey(SAVED_INSTANCE_IS_PLAYING)) {
                isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING);
            }
            if (savedInstanceState.containsKey(SAVED_INSTANCE_ANSWERS)) {
                answers = (HashMap<String, Boolean>) savedInstanceState.getSerializable(SAVED_INSTANCE_ANSWERS);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // To avoid the problem with double tap and double recreate fragment (the bg colors
        // are set to the xml) => If it's not defined in theme.xml, just don't set it, the theme color will be used
        int colorBg = ThemeManager.getInstance().getColor("theme_quizz_bg_color", 0);
        if (colorBg != 0) {
            view.setBackgroundColor(colorBg);
        }

        // Init
        dataPersistence = new DataFilesPersistence(view.getContext());
        colorRightAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_right_answer", Color.GREEN);
        colorWrongAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_wrong_answer", Color.RED);

        // Retrieve values from properties
        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property prop : mStop.getPropertySet().getList()) {
                if (prop.getName().equalsIgnoreCase("quizz_question_text")) {
                    question = prop.getProperty();
                } else if (prop.getName().equalsIgnoreCase("quizz_answers_index")) {
                    String property = prop.getProperty();
                    if (property != null) {
                        // Splits on single whitespace characters, so "a b" gives ["a", "b"]. A
                        // double space would produce an empty entry that no tag matches.
                        answersIndex = property.split("\\s");
                    }
                }
            }
        }

        Asset audio = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_audio");

        // Download audio with dataPersistancemanager
        DownloadManager.getInstance().downloadAsset(view.getContext(), audio, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset asset) {
                // Play the audio once
                if (audioFilePath == null) {
                    dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            audioFilePath = source.getFilePath();
                            // The path is stored even when inactive, but playback starts only
                            // while the fragment is active.
                            if (isActivityActive) {
                                playAudio();
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        isActivityActive = true;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_poi_quizz), getResources().getString(R.string.analytics_screen_poi_quizz));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // STOP sound if changing activity when sound still playing
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityActive = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (mediaPlayer != null) {
                // when is changing orientation has played and doesn't want the sound to start over,
                // keep the actual position and start from here
                previousPosition = mediaPlayer.getCurrentPosition();
                outState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, previousPosition);
                // if the audio was stopped and is reloaded, keep the information if the audio was
                // in playing, pause or stop
                outState.putBoolean(SAVED_INSTANCE_IS_PLAYING, mediaPlayer.isPlaying());
            }
            // HashMap is Serializable, so the found answers survive recreation along with the
            // playback state.
            if (answers != null) {
                outState.putSerializable(SAVED_INSTANCE_ANSWERS, answers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * HELPERS
     */
    protected void playAudio() {
        if (audioFilePath == null) {
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();

            // update player in case of re-creation
            if (previousPosition != -1) {
                mediaPlayer.seekTo(previousPosition);
            }
            // update player in case of re-creation
            if (isPlaying) {
                mediaPlayer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers the answer's parent with the right-answer colour. After 1300 ms it checks whether the
     * quizz is finished and accepts clicks again.
     */
    protected void animateGreen(final View view) {

        // Create a complete layout to put the correct answers over the wrong answers
        final RelativeLayout relativeLayout = new RelativeLayout(view.getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.setBackgroundColor(colorRightAnswer);

        ((ViewGroup) view.getParent()).addView(relativeLayout);

        Handler h = new Handler();
        h.postDelayed(() -> {
            checkAllAnswers(false);
            checkingAnswer = false;
        }, 1300);
    }

    /**
     * Covers the answer's parent with the wrong-answer colour, then removes the overlay after 1300
     * ms, rechecks the quizz state and accepts clicks again.
     */
    protected void animateRed(final View view) {
        // Create a complete layout to put the correct answers over the wrong answers
        final RelativeLayout relativeLayout = new RelativeLayout(view.getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.setBackgroundColor(colorWrongAnswer);

        ((ViewGroup) view.getParent()).addView(relativeLayout);

        Handler h = new Handler();
        h.postDelayed(() -> {
            ((ViewGroup) view.getParent()).removeView(relativeLayout);
            checkAllAnswers(true);

            checkingAnswer = false;
        }, 1300);
    }

    /**
     * Opens the answer screen on victory, or on defeat when the last answer was wrong and defeat
     * is enabled.
     */
    protected void checkAllAnswers(boolean wrongAnswer) {
        if (answersIndex != null) {
            // Victory needs every tag in answersIndex to be marked true. Extra entries in the
            // answers map do not matter.
            boolean isVictory = true;
            for (String answer : answersIndex) {
                // victory only if every right answer has been found
                if (answers.get(answer) == null || !answers.get(answer)) {
                    isVictory = false;
                }
            }
            if (isVictory) {
                startAnswerActivity(true);
            } else if (wrongAnswer && isDefeatEnabled()) {
                startAnswerActivity(false);
            }
        }
    }


    protected void startAnswerActivity(boolean victory) {
        Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, StopQuizzAnswerFragment.class.getSimpleName());
        intent.putExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, victory);
        // Do not forget to finish the activity to avoid having 2 question activity opened at the same time
        finishActivity();
        startActivity(intent);
    }

    protected boolean isDefeatEnabled() {
        // defeat only exists when a lose text is defined
        return TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text") != null;
    }

    protected void onAnswerViewClicked(View view) {
        // prevent double click
        if (checkingAnswer) {
            return;
        }
        // The flag blocks further clicks until the delayed check in animateGreen or animateRed
        // clears it.
        checkingAnswer = true;

        if (answersIndex == null) {
            return;
        }
        boolean isGoodAnswer = false;
        for (String answer : answersIndex) {
            // Compares the clicked view's tag with each expected answer. The view must therefore
            // carry a tag.
            if (view.getTag().equals(answer)) {
                answers.put(answer, true);
                isGoodAnswer = true;
            }
        }
        if (isGoodAnswer) {
            animateGreen(view);
        } else {
            animateRed(view);
        }
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void clear() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
