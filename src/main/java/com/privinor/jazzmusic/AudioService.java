/*
 * Playback service that owns one MediaPlayer and a Playlist handed in by a bound client. Start
 * intents carry the transport actions; play resets the player, sets the track's data source and
 * prepares it asynchronously, and onPrepared seeks to resumePosition and starts it. On completion
 * the service asks the playlist for the next index and stops on -1, while errors stop the player
 * and broadcast a message. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it with the current item.
 */
package com.privinor.jazzmusic;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with one MediaPlayer. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, bound for its state, and reports every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.privinor.jazzmusic.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.privinor.jazzmusic.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.privinor.jazzmusic.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.privinor.jazzmusic.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.privinor.jazzmusic.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.privinor.jazzmusic.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.privinor.jazzmusic.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.privinor.jazzmusic.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.privinor.jazzmusic.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.privinor.jazzmusic.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.privinor.jazzmusic.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.privinor.jazzmusic.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.privinor.jazzmusic.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.privinor.jazzmusic.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.privinor.jazzmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.privinor.jazzmusic.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.privinor.jazzmusic.broadcast.ERROR";

    /** Where a prepared track starts, in ms; 0 starts at the beginning. */
    public int resumePosition;

    private MediaPlayer player;
    /**
     * Null until a client calls setPlaylist; the action handlers check for null before using it.
     */
    private Playlist playlist;
    /** The track loaded into the player; it stays when the playlist's current index moves. */
    private AudioItem currentItem;
    /**
     * Starts as Stopped, since the player begins idle with no source.
     */
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves every track; play and stop reset it instead of creating a new one.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // Without a current track (-1) the playlist plays from its first track.
                final int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
                // The paused track resumes; any other track, or a stopped one, plays from the start.
                if ((state == PlaybackState.Paused) && currentItem.equals(playlist.getItem(index))) {
                    // The paused-track test uses equals, so a different AudioItem with identical
                    // fields also resumes.
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist decides the index; -1 from it stops playback.
                advance(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted just to receive
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            // resumePosition is not cleared here, so the same offset applies to every later
            // prepare until a client changes it.
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist's repeat and shuffle modes pick the next track; -1 ends playback. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist the index is -1 and playback stops.
        advance(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to another track.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist leaves the player and currentItem as they were.
        this.playlist = playlist;
    }

    /**
     * Every preparation here follows a play request and starts once prepared: nothing else waits
     * to start by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
    }

    /** The current track's title, its uri when the title is empty, "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }
        return (currentItem.uri != null ? currentItem.uri : "");
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        // Only prepared web links count; a stream still in Preparing gives false.
        return isPrepared() && (currentItem != null) && currentItem.isWebLink();
    }

    /** In ms; -1 unless a track is prepared. */
    public int getDuration() {
        // The player is queried only in Playing or Paused, where MediaPlayer can report a
        // duration.
        return (isPrepared() ? player.getDuration() : -1);
    }

    /** In ms; -1 unless a track is prepared. */
    public int getCurrentPosition() {
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    public void seekTo(int position) {
        // A seek before prepare is dropped silently, with no broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL rather than null.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /** Plays the track at index, or stops for -1. */
    private void advance(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    /** Makes index the playlist's current track and prepares it; it starts once prepared. */
    private void play(int index) {
        // The playlist's index moves before the item is read, even if the item turns out to be
        // null.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // reset returns the player to idle, the only state in which MediaPlayer accepts a new data
        // source.
        player.reset();
        if (currentItem == null) {
            // A null item stops playback with no error broadcast.
            setState(PlaybackState.Stopped);
            return;
        }
        try {
            if (currentItem.isAsset()) {
                // Assets are opened under the playlist folder: folder "music" and uri "a.mp3" give
                // "music/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns or throws.
                    afd.close();
                }
            } else {
                // Other types pass the uri string straight to the player, whether it is a file
                // path or a web address.
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared starts the track later.
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening or setting the source ends in fail, so no TRACK_CHANGED
            // is sent.
            fail();
            return;
        }
        // Listeners see Preparing first, then the track change, then the new now-playing text.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private void stop() {
        // reset drops the source, so a later PLAY must prepare the track again from the start.
        player.reset();
        setState(PlaybackState.Stopped);
    }

    /** Stops first, so the screen's stop handling does not clear the error message sent after it. */
    private void fail() {
        stop();
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        // The message names the track through getNowPlayingText; currentItem stays set after stop,
        // so the failed track is the one named.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, updated on every change.
            playlist.playerState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        // currentItem can be null here, as when play found no item at the index.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
