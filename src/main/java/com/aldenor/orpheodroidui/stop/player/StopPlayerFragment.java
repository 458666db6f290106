/*
 * Abstract base for a stop screen that plays media and can lock playback to an external time code.
 * Calls from the standard media controls are forwarded to an IMediaPlayerController. SyncManager
 * updates, received between onStart and onStop, seek the player to a computed position and set
 * isSynced, which then blocks user pause and seek. A headset broadcast receiver, registered on
 * attach, pauses playback on unplug and shows a prompt, and a theme flag can stop playback from
 * starting without headphones. On media completion the fragment may open another stop, close
 * itself or park a synced player, then clears the sync flag.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.triggering.manager.SyncManager;
import com.aldenor.orpheodroidutils.Connection;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StopPlayerFragment extends StopFragment implements MediaController.MediaPlayerControl, IMediaPlayerController.OnCompletionListener, SyncManager.SyncListener {

    private static final String KEY_PROJECT_OFFSET = "visio_synchro_offset_ms";
    private static final String KEY_POI_OFFSET = "poi_synchro_offset_ms";
    /**
     * Both thresholds are in milliseconds: the drift between player position and target, and the
     * wall-clock gap since the last applied sync.
     */
    private static final int MIN_DIFF_FOR_RESYNC = 200;
    private static final int MIN_DELAY_BETWEEN_RESYNC = 500;

    protected AlertDialog popupNoHeadphoneDetected = null;
    protected AlertDialog popupSyncRequired = null;

    protected Logger LOG = LoggerFactory.getLogger(StopPlayerFragment.class);

    protected String mDescription = null;

    protected IMediaPlayerController mediaPlayerController;

    /**
     * Set only by a successful applySync and cleared only in onMediaCompletion; while true,
     * pause() and seekTo() from the controls do nothing.
     */
    private boolean isSynced = false;

    private boolean autoResync;

    /**
     * Added to every computed target position; a per-stop value wins over the theme value,
     * otherwise 0.
     */
    private int syncOffset;

    /**
     * Wall-clock time of the last successful applySync, used to rate-limit automatic resyncs.
     */
    private long lastSyncTime;

    protected MediaController mediaController;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mediaControlTimeout is static, so a theme value here applies to every MediaController,
        // not only this fragment's.
        Integer delay = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_display_time");
        if (delay != null) {
            MediaController.mediaControlTimeout = delay;
        }

        autoResync = getResources().getBoolean(R.bool.player_auto_resync);
        // Reads properties of mStop, so the stop must already be set when the view is created.
        syncOffset = computeSyncOffset();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sync updates only arrive while started; the listener is removed again in onStop.
        SyncManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        SyncManager.getInstance().removeListener(this);

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        context.registerReceiver(receiverHeadphone, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Any exception thrown while unregistering is swallowed, so detach always completes.
        try {
            getContext().unregisterReceiver(receiverHeadphone);
        } catch (Exception e) {}
    }

    @Override
    public void resume() {
        // Unlike start(), this restarts playback with no sync-required or headphone checks, then
        // shows and refreshes the controls.
        if(mediaPlayerController != null){
            mediaPlayerController.start();
            if(mediaController != null) {
                mediaController.show();
                mediaController.updateStates();
            }
        }
    }

    // MediaPlayer Controls
    @Override
    public void start() {
        // Forcing earpiece or speaker output skips the headphone requirement below.
        boolean forceEarpiece = getResources().getBoolean(R.bool.visio_force_use_earpiece_at_start);
        boolean forceSpeaker = getResources().getBoolean(R.bool.visio_force_use_speaker_at_start);

        // Checked first: an unsynced stop that requires sync only shows the blocking popup, and
        // playback begins later through applySync.
        if(TourMLManager.getInstance().isProperty(mStop, "sync_required") && !isSynced) {
            displayPopupSyncRequired();
        }
        else if(ThemeManager.getInstance().isProperty("theme_player_disable_if_no_headphone") && !(forceEarpiece || forceSpeaker)) {
            AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            if(!audioManager.isWiredHeadsetOn() && !Connection.isBluetoothHeadsetConnected()) {
                displayPopupNoHeadphone();
            }
            else if(mediaPlayerController != null){
                mediaPlayerController.start();
            }
        }
        else if(mediaPlayerController != null){
            mediaPlayerController.start();
        }
    }

    @Override
    public void pause() {
        // Ignored while synced so the user cannot drift away from the external time code.
        if(mediaPlayerController != null && !isSynced) {
            mediaPlayerController.pause();
            if(mediaController != null) {
                mediaController.updateStates();
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Reports 0 when no player controller exists; the position is truncated to int.
        return mediaPlayerController == null ? 0 : (int)mediaPlayerController.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayerController == null ? 0 : (int) mediaPlayerController.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayerController != null && mediaPlayerController.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is never reported.
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        // A position of -1 is treated as no position; seeking is also ignored while synced.
        if (pos != -1 && !isSynced) {
            mediaPlayerController.seekTo(pos);
        }
    }

    @Override
    public boolean hasDescription() {
        return mDescription != null && mDescription.length() > 0;
    }

    private BroadcastReceiver receiverHeadphone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                // 0 means unplugged, 1 plugged; a missing extra gives -1 and falls to the default
                // branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        LOG.debug("Headset is unplugged");
                        // Only interrupts active playback. Unplugging while paused shows nothing.
                        // The player is paused even when synced, where pause() from the controls
                        // is ignored, so nothing goes on through the speaker.
                        if(mediaPlayerController != null && mediaPlayerController.isPlaying()){
                            mediaPlayerController.pause();
                            if(mediaController != null) {
                                mediaController.updateStates();
                            }
                            displayPopupNoHeadphone();
                        }
                        break;
                    case 1:
                        LOG.debug("Headset is plugged");
                        // Plugging a headset back in closes the last prompt, if one was ever
                        // built.
                        if(popupNoHeadphoneDetected != null) {
                            popupNoHeadphoneDetected.dismiss();
                        }
                        break;
                    default:
                        LOG.debug("I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * Builds a new dialog on each call and keeps only the latest in popupNoHeadphoneDetected,
     * which the plug-in broadcast dismisses.
     */
    private void displayPopupNoHeadphone() {
        String text = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_please_connect_headphone");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.ui_ok), null);

        popupNoHeadphoneDetected = builder.create();
        popupNoHeadphoneDetected.show();
    }

    private void displayPopupSyncRequired() {
        // Shown at most once at a time and not cancelable; it closes only through Cancel, which
        // finishes the activity, or through an arriving sync.
        if (popupSyncRequired == null) {
            String text = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_sync_required");

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(text);
            builder.setNegativeButton(getString(R.string.ui_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finishActivity();
                }
            });
            builder.setCancelable(false);

            popupSyncRequired = builder.create();
            popupSyncRequired.show();
        }
    }

    private void dismissSyncRequiredPopup() {
        if (popupSyncRequired != null) {
            popupSyncRequired.dismiss();
            // Cleared so a later start() on an unsynced stop can show the popup again.
            popupSyncRequired = null;
        }
    }

    protected void showMediaController() {
        if (mediaController != null) {
            mediaController.show(MediaController.mediaControlTimeout);
        }
    }

    protected void hideMediaController() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    private int computeSyncOffset() {
        // Lookup order is the per-stop offset, then the project-wide theme offset, then 0.
        Integer syncOffset = TourMLManager.getInstance().getIntProperty(mStop, KEY_POI_OFFSET);
        if (syncOffset == null) {
            syncOffset = ThemeManager.getInstance().getProperty(KEY_PROJECT_OFFSET);
        }
        return syncOffset != null ? syncOffset : 0;
    }

    /*
        SYNCHRO
     */

    protected void checkSync() {
        LOG.debug("checkSync()");

        // Sync data is keyed by stop id; with none stored, nothing changes and any sync-required
        // popup stays up.
        SyncManager.SyncData syncData = SyncManager.getInstance().get(mStop.getId());

        if (syncData != null) {
            applySync(syncData);
        }
    }

    /**
     * Synchronized on the fragment so the seek, start and flag updates of concurrent callers do
     * not interleave.
     */
    private synchronized void applySync(SyncManager.SyncData syncData) {
        LOG.debug("applySync()");

        // The popup is dismissed even if the target turns out to be past the end and the sync is
        // skipped.
        dismissSyncRequiredPopup();

        int targetPosition = computeTargetPosition(syncData);

        // A target at or beyond the media duration is skipped, leaving isSynced and lastSyncTime
        // unchanged.
        if (mediaPlayerController != null && (targetPosition < mediaPlayerController.getDuration())) {
            mediaPlayerController.seekTo(targetPosition);

            if (!mediaPlayerController.isPlaying()) {
                mediaPlayerController.start();
            }

            isSynced = true;
            lastSyncTime = System.currentTimeMillis();
        }
        else {
            LOG.debug("applySync: target position is after end => skip it");
        }
    }

    private int computeTargetPosition(SyncManager.SyncData syncData) {
        // Example: timeCode 10000, data stamped 1500 ms ago, offset 200 gives a target of 11700
        // ms.
        long delaySinceSync = System.currentTimeMillis() - syncData.timestamp;
        return (int) (syncData.timeCode + delaySinceSync + syncOffset);
    }

    @Override
    public void onSyncUpdated(String component, SyncManager.SyncData syncData) {
        if (Objects.equals(component, mStop.getId())) {
            // Without autoResync, only the first update is applied until completion clears
            // isSynced.
            if (isSynced) {
                if (autoResync) {
                    int targetPosition = computeTargetPosition(syncData);
                    int diff = getCurrentPosition() - targetPosition;

                    // Example: player at 12000 and target 11700 gives diff 300, above 200, so it
                    // resyncs if more than 500 ms passed since the last sync; a diff of 150 is
                    // ignored.
                    if (Math.abs(diff) > MIN_DIFF_FOR_RESYNC && (System.currentTimeMillis() - lastSyncTime) > MIN_DELAY_BETWEEN_RESYNC) {
                        LOG.debug("onSyncUpdated: diff is too big (" + diff + ") => apply sync");
                        applySync(syncData);
                    }
                }
            }
            else {
                LOG.debug("onSyncUpdated: apply sync");
                applySync(syncData);
            }
        }
    }

    @Override
    public void onMediaCompletion() {
        LOG.debug("onMediaCompletion()");

        String nextPoiId = TourMLManager.getInstance().getProperty(mStop, Arrays.asList("video_open_poi_when_media_finished", "audio_open_poi_when_media_finished"));
        boolean closeWhenFinished = TourMLManager.getInstance().isProperty(mStop, "media_close_poi_when_media_finished");

        Stop nextStop = nextPoiId != null ? TourMLManager.getInstance().getStopById(mTour, nextPoiId) : null;

        // A synced stop does not navigate: the player is started and immediately paused.
        if (isSynced) {
            mediaPlayerController.start();
            mediaPlayerController.pause();
        }
        else if (nextStop != null) {
            // The current activity is finished before the next stop's activity is started.
            if (closeWhenFinished) {
                finishActivity();
            }

            startActivity(StopFactory.stopActivityIntent(getActivity(), nextStop));
        }
        else if (closeWhenFinished || getResources().getBoolean(R.bool.player_quite_when_media_finished)) {
            finishActivity();
        }

        // Reset on every completion, so the next matching sync update goes through applySync again
        // and the controls can pause and seek.
        isSynced = false;
    }
}
