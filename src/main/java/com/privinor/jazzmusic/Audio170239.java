/*
 * Runs a screen that lists one fixed set of audio tracks and drives a bound playback service and a
 * bound download cache service for it. onCreate either builds the playlist straight from resource
 * arrays or asks the playlist manager service to load or expand it. PlaylistManagerReceiver then
 * installs the result into the shared playlist field and hands it to the playback service through
 * syncServicePlaylist. onStart binds both services and registers three broadcast receivers, and
 * onStop saves, cancels, unbinds and unregisters in return, so the two calls must stay paired.
 * Repeat and shuffle choices live in a named SharedPreferences file and are pushed to both the
 * local and the service playlist. Context menu actions chain through write-settings and storage
 * permission steps before a track becomes a system sound, and track info is fetched by a
 * background task started when its loading dialog is prepared.
 */
package com.privinor.jazzmusic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport and mode buttons and as both item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this instance in all three
 * roles when it creates the adapter.
 */
@SuppressWarnings("Convert2Diamond")
public class Audio170239 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

  /**
   * File name the playlist manager service receives in its FILENAME extra for every save, load and
   * expand request sent from this class.
   */
  private static final String    sFilename             = "Audio170239_playlist.json";
  /**
   * Cache file this screen wants the cache service to hold; cacheConnection compares it with the
   * service's loadedFileName to choose between loading it directly and first saving the file
   * already loaded.
   */
  private static final String    sCacheFilename        = "Audio170239_cache.dat";
  /**
   * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE strings; the list position
   * and player state go instead to getPreferences, a separate per-activity file.
   */
  private static final String    sPrefsName            = "com.privinor.jazzmusic.AudioActivity";

  /* Context menu groups; the first three also serve as permission request codes. */
  private static final int       MENU_RINGTONE            = 1;
  private static final int       MENU_NOTIFICATION_SOUND  = 2;
  private static final int       MENU_ALARM_SOUND         = 3;
  /**
   * Each context menu item's id carries the playlist row it applies to, and its group picks the
   * action in onContextItemSelected.
   */
  private static final int       MENU_SHARE               = 4;
  private static final int       MENU_TRACK_INFO          = 6;
  /**
   * onItemContextMenu adds the ringtone, notification, alarm, share and track info groups; the
   * download, playback and delete groups from here down are still dispatched by
   * onContextItemSelected whenever a menu item carries them.
   */
  private static final int       MENU_DOWNLOAD_AND_PLAY   = 11;
  private static final int       MENU_DOWNLOAD            = 12;
  private static final int       MENU_CANCEL_DOWNLOAD     = 13;
  private static final int       MENU_PLAY                = 14;
  private static final int       MENU_RESUME              = 15;
  private static final int       MENU_PAUSE               = 16;
  private static final int       MENU_STOP                = 17;
  private static final int       MENU_RESTART             = 18;
  private static final int       MENU_DELETE_DOWNLOAD     = 19;

  /**
   * Ids for the activity's managed dialogs: onCreateDialog builds the info dialog once and keeps
   * its view in trackInfoView, and onPrepareDialog fills that view from the trackInfo fields
   * before each showing.
   */
  final protected int DIALOG_TRACK_INFO = 2;
  /**
   * Showing this id does the fetching: onPrepareDialog reads pendingItem and starts the metadata
   * task, whose callbacks later remove this dialog and show DIALOG_TRACK_INFO.
   */
  final protected int DIALOG_LOADING_TRACK_INFO = 3;

  /**
   * Static, so one resolver is shared by every instance of this activity; isParentReachable
   * consults it.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

  /**
   * Turns playback service broadcasts into seek bar, title, time label and button updates; onStart
   * registers a fresh instance and onStop unregisters it, so it only runs between those two calls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Every branch is gated on the service holding a playlist that matches ours, so broadcasts
      // about some other playlist leave this screen untouched.
      if (isServicePlayingThisPlaylist()) {
        if ("com.privinor.jazzmusic.broadcast.STATE_CHANGED".equals(action)) {
          final String stateString = intent
              .getStringExtra("com.privinor.jazzmusic.extra.STATE");
          intent.getIntExtra("com.privinor.jazzmusic.extra.PLAYER_TYPE", 0);
          // Enum valueOf throws IllegalArgumentException for a name that isn't a constant and
          // NullPointerException when the extra is absent, so the state extra has to carry a valid
          // PlaybackState name.
          final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
          // A new track is being prepared: the title comes from the service, the pause button is
          // shown, any pause blinking stops and the position resets to the start before playback
          // begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateTransportButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            // Update the current time
            setCurrentTime("0:00");
            break;

          // On stop the bar and label go back to zero and the play button returns; the title is
          // blanked unless it already shows the no-track text, which is left in place.
          case Stopped:
            resetProgress();
            updateTransportButtons(false);
            stopBlinking();
            if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // updateSeekBar reads the duration and position and, because the service now reports
          // playing, posts progressUpdater to tick the bar once per second.
          case Playing:
            updateSeekBar();
            updateTransportButtons(true);
            stopBlinking();
            break;

          // Paused leaves the position alone and blinks the current time label; Playing, Preparing
          // and Stopped each call stopBlinking to end that.
          case Paused:
            updateTransportButtons(false);
            startBlinking();
            break;

          default:
            break;
          }
          // Each state change redraws the whole list, so per-row playing and paused indicators
          // follow the service.
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.privinor.jazzmusic.broadcast.POSITION_CHANGED".equals(action)) {
          // Position broadcasts move the bar and rewrite the label to the same value formatted by
          // TimeFormatter; without a seek bar the broadcast is dropped.
          if (seekBar != null) {
            final int position = intent.getIntExtra(
                "com.privinor.jazzmusic.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.privinor.jazzmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Picks the title: an empty or missing text becomes the no-track string; a stopped
          // service with any other title showing gets a blank title; otherwise the broadcast text
          // is shown as sent.
          final String nowPlayingText = intent
              .getStringExtra("com.privinor.jazzmusic.extra.NOW_PLAYING_TEXT");
          String title;
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            title = getString(R.string.no_track);
          } else if ((audioService != null)
              && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          } else {
            title = nowPlayingText;
          }
          setTrackTitle(title);
        } else if (!"com.privinor.jazzmusic.broadcast.TRACK_CHANGED".equals(action)
            && "com.privinor.jazzmusic.broadcast.ERROR".equals(action)) {
          // Error broadcasts put their message in the title line; a missing message leaves the
          // title unchanged.
          final String msg = intent
              .getStringExtra("com.privinor.jazzmusic.extra.ERROR_MESSAGE");
          if (msg != null) {
            setTrackTitle(msg);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.privinor.jazzmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.privinor.jazzmusic.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives results from the playlist manager service. Loaded and expanded playlists are
   * installed and synced to the playback service, a failed load falls back to expanding from
   * resources, and an expansion error hides the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      boolean wasServicePlayingThisPlaylist;
      Playlist newPlaylist;
      Playlist.RepeatMode targetRepeatMode;
      Playlist.ShuffleMode targetShuffleMode;
      if ("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, because matches has to compare against the
        // playlist this screen had; a service with no playlist at all also counts as ours, so it
        // will be given the new one.
        wasServicePlayingThisPlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        // The modes are read from preferences first and stamped onto the incoming playlist, so the
        // user's current repeat and shuffle choice wins over whatever was stored with the playlist
        // file.
        targetRepeatMode = getRepeatMode();
        targetShuffleMode = getShuffleMode();
        newPlaylist = Audio170239_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = targetRepeatMode;
          playlist.shuffleMode = targetShuffleMode;
          // The field already holds newPlaylist here, so syncServicePlaylist compares the service
          // playlist with it; when they differ but match, the service's current track is carried
          // over to its new index.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the loaded playlist back with the current modes; the expanded branch below
          // skips this because startPlaylistExpand already asked the manager to save after
          // expanding.
          savePlaylist();
          // Set again after syncing, with the resume position cleared, so the service plays from
          // the newly installed playlist object.
          if (wasServicePlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updateSeekBar();
          // A paused service keeps its blinking label after the playlist is swapped.
          if ((audioService != null) && isServicePlayingThisPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays; the
        // PLAYLIST_EXPANDED branch then installs it.
        startPlaylistExpand();
      } else if ("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        wasServicePlayingThisPlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        targetRepeatMode = getRepeatMode();
        targetShuffleMode = getShuffleMode();
        newPlaylist = Audio170239_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = targetRepeatMode;
          playlist.shuffleMode = targetShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (wasServicePlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // Runs whether or not the manager returned a playlist, so the spinner stops once the
        // expansion reports back.
        hideRefreshProgress();
      } else if (!"com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent
            .getStringExtra("com.privinor.jazzmusic.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must name a LoadStatus constant or valueOf throws; only
          // ERROR_EXPANDING has an effect here, since the spinner is started by expansion
          // requests.
          final LoadStatus loadStatus = LoadStatus.valueOf(status);
          switch (loadStatus) {
          case ERROR_EXPANDING:
            hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Track info dialog state: showTrackInfo writes these, onPrepareDialog reads them, and
   * onSaveInstanceState stores them, so an open dialog is rebuilt with the same text after a
   * configuration change.
   */
  boolean                           showingTrackInfo;
  String                            trackInfoTitle;
  String                            trackInfoArtist;
  String                            trackInfoAlbum;
  String                            trackInfoYear;
  String                            trackInfoDescription;
  String                            trackInfoShoutcast;
  /**
   * Last text given to setTrackTitle; the receivers compare it with the no-track string and
   * onSaveInstanceState stores it so onCreate can restore the title.
   */
  private String                    statusText;
  /**
   * Metadata task started by onPrepareDialog; the loading dialog's cancel listener and onDestroy
   * cancel it, and failures and displayed results set it back to null.
   */
  TrackInfoTask                     infoTask;
  /**
   * Item whose info the loading dialog should fetch; set by the track info menu action and saved
   * under GettingTrackInfo so a recreated activity still knows the request.
   */
  AudioItem                         pendingItem;
  /**
   * Uri of the last live stream whose metadata came back empty; isChangedHtml compares against it
   * so reopening info for that stream shows the bare item without another network request.
   */
  volatile String                   lastBadHtml;
  private View                      trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view, captured on save and reapplied with a posted
   * scrollTo; showTrackInfo resets it to zero for a new item.
   */
  int                               trackInfoScrollY;

  /**
   * serviceBinding marks a bind request in flight, so onStart does not issue a second one before
   * onServiceConnected sets serviceBound; onStop clears both after unbinding.
   */
  private boolean                   serviceBound          = false;
  private boolean                   serviceBinding        = false;
  /* The playback service to which we are bound */
  private AudioService            audioService;
  /* Receives state change messages from the playback service. */
  private AudioServiceReceiver    audioReceiver;
  /* A.k.a. the cache syncronizer */
  private CacheSyncTask             cacheSyncTask;
  /* The playlist to which we are bound */
  private Playlist                  playlist;
  /**
   * True when the playlist comes through the manager service rather than straight from resources;
   * it decides whether onRestart re-requests the playlist and whether onStop saves it.
   */
  private boolean                   playlistExpandable;
  private PlaylistTask              playlistTask;
  private SetRingtoneReceiver     ringtoneReceiver;
  /**
   * These flags decide which context menu entries are offered and whether their selections run;
   * with these initial values, sharing is offered and the three sound entries are not.
   */
  private boolean                   ringtoneAllowed       = false;
  private boolean                   notificationAllowed   = false;
  private boolean                   alarmAllowed          = false;
  private boolean                   shareAllowed          = true;
  private boolean                   showShareAction       = true;
  /**
   * When true, the first of onServiceConnected or refreshPlaylistView to run with a playlist and a
   * service starts track 0 and clears it; onCreate resets it to false.
   */
  private boolean                   pendingResume;
  /**
   * Together with pendingPermission, remembers which track and which MENU_ sound group a
   * permission flow is for while dialogs, the settings screen or the system prompt are open; -1
   * means no flow is pending.
   */
  private int                       pendingTrackIndex     = -1;

  private PlayerType                playerType            = PlayerType.STREAM;
  private Toast                     toast                 = null;
  protected RecyclerView            recyclerView;
  protected LinearLayoutManager     layoutManager;
  private TextView                  currentTimeView;
  /**
   * Visibility the next blink tick applies to the current time label; it flips on every tick.
   */
  private boolean                   blinkVisible          = false;
  private SeekBar                   seekBar;
  private TextView                  totalTimeView;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Whether the options menu keeps its refresh item; it is set from the playlist's expandability
   * and saved across configuration changes.
   */
  private boolean                   needRefreshAction;
  private MenuItem                  refreshItem;
  /**
   * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the spinner
   * when this is true, and showRefreshProgress clears it once the spinner is actually on screen.
   */
  private boolean                   refreshing;
  private boolean                   retaining;
  private ImageButton               playButton;
  private ImageButton               pauseButton;
  private TextView                  titleView;
  /**
   * ARGB colours with alpha 0xDF used until applyTintColor replaces them from the toolbar theme;
   * tintColor marks active controls and toolbarTint the inactive mode indicators.
   */
  private int                       tintColor             = 0xDFFFFFFF;
  private int                       toolbarTint           = 0xDFFFFFFF;
  private int                       toolbarColor;
  /**
   * Index of this class in the activity_000_classes array, found in onCreate, or -1 when absent;
   * it selects the title used in fallback share text.
   */
  int                       parentIndex           = -1;

  /**
   * Created with the activity, so posted work runs on the thread that built it; the metadata task
   * callbacks post their dialog and toast work through it.
   */
  private final Handler handler = new Handler();

  private int                       displayRotation       = -1;
  private int                       pendingPermission     = -1;

  private boolean                     cacheBound          = false;
  private AudioCacheService         audioCacheService;

  /**
   * Receives the playback service once the bind from onStart or playTrack completes, then
   * reconciles playlists: an empty service playlist is replaced with ours, and a matching one is
   * adopted so both sides share one object.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @SuppressWarnings("rawtypes")
    @Override
    public void onServiceConnected(final ComponentName className,
                                   final IBinder service) {
      // We've bound to the audio player service. Get its instance.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;
      // Update the seek bar for the currently-playing track
      updateSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null) {
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          // An empty service receives our playlist with autoplay off, so binding by itself does
          // not ask it to play.
          if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
          } else if (playlist.matches(servicePlaylist)) {
            // A matching service playlist replaces ours, so current index and player state are
            // read from the object the service is advancing; the adapter is pointed at it too.
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // Playback deferred by pendingResume starts here, once the service is available.
          if (pendingResume) {
            playTrack(0);
            pendingResume = false;
          }
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
      // Only the flag changes; audioService keeps pointing at the old instance until onDestroy
      // clears it.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service, settles which cache file it should hold, and starts a
   * CacheSyncTask to reconcile cache records with the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @SuppressWarnings("rawtypes")
    @Override
    public void onServiceConnected(final ComponentName className,
                                   final IBinder service) {
      audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef
          .get();
      cacheBound = true;
      final AudioCacheService cacheService = audioCacheService;
      if (sCacheFilename.length() > 0) {
        // Another cache file is loaded: that file is saved first and our file name is recorded as
        // pending in the service.
        if ((cacheService.loadedFileName != null)
            && (cacheService.loadedFileName.length() != 0)) {
          if (!sCacheFilename.equals(cacheService.loadedFileName)) {
            cacheService.pendingFileName = sCacheFilename;
            cacheService.saveCache(cacheService.loadedFileName);
          } else {
            // Ours is already loaded, so any pending switch is dropped.
            cacheService.pendingFileName = "";
          }
        } else {
          // Nothing is loaded yet, so our file is loaded directly.
          cacheService.loadCache(sCacheFilename);
        }
      }
      // A new sync task runs on every connection; owner must be set before execute because
      // doInBackground reads the playlist and both services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio170239.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
      cacheBound = false;
      playlistTask = null;
    }
  };

  /* Toggles the current time label while playback is paused. */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // startBlinking schedules this through the controller's handler and stopBlinking removes it;
      // stopBlinking forces the label visible but leaves blinkVisible as it was, so the next blink
      // may start in either phase.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time label to the service's position and reposts itself one second
   * later while the service is playing, so the ticking ends by itself after a pause or stop.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int pos = audioService.getCurrentPosition();
          // -1 stands for no known position; the label then shows 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. With a title, whichever of album, artist and year are
   * present follow in parentheses, and a web link's uri is appended; without a title the uri is
   * the whole text. For title Intro, album Live and artist Trio with no year, the result is Intro
   * (Live, Trio) placed into the listening_to string.
   */
  private final String describeItem(final AudioItem item) {
    String description = "";
    if (item != null) {
      description = item.title;
      if ((description == null) || (description.length() <= 0)) {
        description = item.uri;
        if ((description != null) && (description.length() > 0)) {
          description = item.uri;
        } else {
          description = "";
        }
      } else {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          description = description + " (";
          if (hasAlbum) {
            description = description + album;
            if (hasArtist) {
              description = description + ", " + artist;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasArtist) {
            description = description + artist;
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasYear) {
            description = description + year;
          }
          description = description + ")";
        }
        // Web links also get their uri after a space, or as the whole tail when nothing precedes
        // it.
        if (item.isWebLink()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + item.uri;
        }
      }
    }
    // A null item still goes through listening_to, with an empty description inserted.
    return getString(R.string.listening_to, description);
  }

  /**
   * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls to
   * the listIndex saved by saveViewState in the activity's own preferences.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this,
            this, playlist));
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
            .getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // A deferred resume plays track 0 when the service is stopped, or paused on a different
      // playlist; a service paused on this playlist stays paused. Either way the request is
      // consumed.
      if (pendingResume && (playlist != null) && (audioService != null)) {
        final boolean servicePlaylistMatches = playlist
            .matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !servicePlaylistMatches)) {
          playTrack(0);
        }
        pendingResume = false;
      }
    }
  }

  /**
   * The stored REPEAT_MODE wins, with OFF when the key is missing; the playlist, service and OFF
   * fallbacks below are reached only when the preferences object is null. An unknown stored name
   * makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(sPrefsName,
        MODE_PRIVATE);
    if (prefs != null) {
      final String repeatModeName = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(sPrefsName,
        MODE_PRIVATE);
    if (prefs != null) {
      final String shuffleModeName = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Applies a shuffle mode to both our playlist and the service's, refreshes the indicator, stores
   * the mode and optionally toasts. Turning shuffle on reshuffles our playlist, and the service
   * playlist reuses that order when the sizes agree so both sides walk the tracks in the same
   * sequence.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast_string) {
    Playlist servicePlaylist;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Reuse our shuffle order when it fits the service playlist.
        boolean foundPlaylist = false;
        final Playlist currentPlaylist = playlist;
        if ((currentPlaylist != null)
            && (currentPlaylist.shuffleOrder != null)) {
          // Example: our order holds 10 entries and the service has 10 items, so the order is
          // copied; with 12 service items the service reshuffles on its own instead. An empty
          // service list also takes the copy.
          if ((servicePlaylist.items == null)
              || (servicePlaylist.items.size() == 0)
              || (currentPlaylist.shuffleOrder.size() == servicePlaylist.items
              .size())) {
            // A new list, so a later reshuffle of one playlist doesn't reorder the other.
            servicePlaylist.shuffleOrder = new ArrayList
                <Integer>(currentPlaylist.shuffleOrder);
            foundPlaylist = true;
          }
        }
        if (!foundPlaylist) {
          servicePlaylist.shuffle();
        }
      }
    }
    // commit writes synchronously; the toast is skipped for null or empty text, which is what the
    // menu paths pass.
    updateShuffleIndicator(shuffleMode);
    final SharedPreferences prefs = getSharedPreferences(sPrefsName,
        MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toast_string != null) && (toast_string.length() > 0)) {
      showToast(toast_string);
    }
  }

  /**
   * Shuffle on tints the button with the accent tintColor; sequential and unknown modes restore
   * the plain icon in toolbarTint. The shuffle case keeps whatever drawable is already set.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(toolbarTint,
            PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        shuffleButton.setColorFilter(tintColor,
            PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Updates the service first, then our playlist, the indicator and the stored REPEAT_MODE; unlike
   * shuffle there is no ordering to copy between the two playlists.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast_string) {
    final AudioService service = audioService;
    if (service != null) {
      service.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    final SharedPreferences prefs = getSharedPreferences(sPrefsName,
        MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toast_string != null) && (toast_string.length() > 0)) {
      showToast(toast_string);
    }
  }

  /**
   * OFF and unknown modes show the repeat icon in toolbarTint; ONE_TRACK switches to the
   * repeat-one icon and ALL_TRACKS keeps the repeat icon, both ending in tintColor.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    final ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * The manager reads the playlist from its static slot, so setPlaylist has to come before
   * startService hands it the SAVE request.
   */
  private void savePlaylist() {
    final Intent saveIntent = new Intent(
        "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.SAVE", null, this,
        Audio170239_PlaylistManager.class);
    saveIntent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.FILENAME", sFilename);
    Audio170239_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /*
   * Hands a freshly loaded playlist to the service, keeping the service's
   * current track selected when the playlists differ.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Without a service or playlist nothing happens, not even the final setPlaylist. A service
    // holding a different playlist that doesn't match is left alone. Otherwise, if the service's
    // current item no longer sits at its current index, it is looked up in newPlaylist first by
    // equals, then by case-insensitive uri. Example: the playing item moved from index 2 to 5, so
    // newPlaylist.setCurrentIndex(5) runs.
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.logState();
        final Playlist current = playlist;
        boolean same;
        // Identity is the quick case; otherwise every listed field must be equal for the two to
        // count as the same playlist.
        if (current == servicePlaylist) {
          same = true;
        } else if (current != null) {
          same = ObjectUtils.equal(servicePlaylist.name, current.name)
              && ObjectUtils.equal(servicePlaylist.id, current.id)
              && ObjectUtils.equal(servicePlaylist.sourceUri, current.sourceUri)
              && ObjectUtils.equal(servicePlaylist.folder, current.folder)
              && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
              && ObjectUtils.equal(servicePlaylist.titleFormat, current.titleFormat)
              && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
              && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
              && ObjectUtils.equal(servicePlaylist.items, current.items)
              && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
        } else {
          same = false;
        }
        if (!same) {
          // A service playing an unrelated playlist keeps it; the new list is not forced on it.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          /*
           * The currently playing track may have moved to a new index in the
           * playlist. If so update our selected index to follow it.
           */
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1)
              || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Reset before searching so a miss in both searches leaves -1, which isValidIndex
              // rejects.
              index = -1;
              if (newPlaylist.items != null) {
                final int newPlaylistSize = newPlaylist.items.size();
                for (int i = 0; i < newPlaylistSize; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              // Falls back to the uri, ignoring case, when no item is equal as a whole.
              if (index == -1) {
                final String currentItemUri = currentItem.uri;
                if ((newPlaylist.items != null) && (currentItemUri != null)) {
                  final int newPlaylistSize = newPlaylist.items.size();
                  for (int i = 0; i < newPlaylistSize; i++) {
                    if (currentItemUri.equalsIgnoreCase(
                        newPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            } else {
              index = -1;
            }
          }
          // Out-of-range or -1 indexes leave newPlaylist's own current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so rows drawn from newPlaylist show the right state.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist, which is how a fresh service gets its first
      // one here.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  @Override
  public final void onItemClick(final int index) {
    // Negative indexes are ignored; any other index goes straight to playTrack.
    if (index >= 0) {
      playTrack(index);
    }
  }

  @Override
  public final void onItemContextMenu(final ContextMenu menu, final int index) {
    // Each entry's item id is the row index, which onContextItemSelected reads back through
    // getItemId. Track info is offered only for an existing item, and the ringtone entry also
    // needs a device with telephony.
    final Playlist p = playlist;
    if ((p != null) && (p.isValidIndex(index))) {
      final AudioItem item = p.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO,
            index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(MENU_RINGTONE, index, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_NOTIFICATION_SOUND, index, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_ALARM_SOUND, index, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_SHARE, index, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Matching goes through Playlist.matches rather than identity, so a service copy of the same
   * playlist counts.
   */
  private boolean isServicePlayingThisPlaylist() {
    final Playlist p = playlist;
    return (audioService != null) && (p != null) && (p.matches(audioService.getPlaylist()));
  }

  /**
   * From API level 23 the user must grant write-settings access before system sounds can be set;
   * below that this returns true without a check.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Only PHONE_TYPE_NONE counts as no telephony; when no TelephonyManager is available the device
   * is treated as having it.
   */
  private boolean hasTelephony() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      final int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Removes the spinner action view and also clears a spinner request still waiting for the menu.
   */
  private void hideRefreshProgress() {
    final MenuItem currentRefreshItem = refreshItem;
    if (currentRefreshItem != null) {
      MenuItemCompat.setActionView(currentRefreshItem, null);
    }
    refreshing = false;
  }

  /**
   * The title view is looked up again whenever the cached reference is null, which onStop and
   * playTrack force by clearing it.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other value throws
   * IllegalArgumentException.
   */
  private String soundTypeName(final int selectedSound) {
    String ringtoneName;
    switch (selectedSound) {
    case RingtoneManager.TYPE_RINGTONE:
      ringtoneName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      ringtoneName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      ringtoneName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + selectedSound);
    }
    return ringtoneName;
  }

  /**
   * Storage step of setting a sound: the MENU_ group and track are remembered first, then storage
   * permission is checked. Without it, a rationale dialog or the system prompt follows, using the
   * group as request code so onRequestPermissionsResult knows which sound to set. With it, the
   * item is set at once and the pending pair cleared.
   */
  private void requestStoragePermission(final int selectedSound, final int position) {
    pendingPermission = selectedSound;
    pendingTrackIndex = position;
    final int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermission = -1;
                  pendingTrackIndex = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  final String permissions[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                  // Uses the remembered group as request code, matching the case labels in
                  // onRequestPermissionsResult.
                  ActivityCompat.requestPermissions(Audio170239.this,
                      permissions, pendingPermission);
                  break;

                default:
                  pendingPermission = -1;
                  pendingTrackIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        final String permissions[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(Audio170239.this,
            permissions, selectedSound);
      }
    } else {
      // MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND map to the matching
      // RingtoneManager types; other values set nothing.
      switch (selectedSound) {
      case MENU_RINGTONE:
        setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case MENU_NOTIFICATION_SOUND:
        setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case MENU_ALARM_SOUND:
        setItemAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingPermission = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Settings step of setting a sound when system settings aren't writable: after confirmation it
   * opens the system write-settings screen for this package with request code 50, and
   * onActivityResult continues with the storage step if access was granted.
   */
  private void requestWriteSettingsPermission(final int selectedSound, final int position) {
    pendingPermission = selectedSound;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermission = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: {
              final Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.privinor.jazzmusic"));
              startActivityForResult(intent, 50);
              break;
            }
            default:
              pendingPermission = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingPermission = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands the item to SetRingtoneService with its folder and sound type. It refuses with a toast
   * when external storage isn't mounted, there is no playlist or item, the item is a live stream,
   * or a ringtone is asked for on a device without telephony.
   */
  private void setItemAsSound(final int position, final int selectedSound) {
    final String externalStorage = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) { // Streaming audio.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, soundTypeName(selectedSound)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony()
              && (selectedSound == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(this,
                SetRingtoneService.class);
            intent.putExtra("com.privinor.jazzmusic.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra("com.privinor.jazzmusic.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.privinor.jazzmusic.SetRingtoneService.RINGTONE_TYPE",
                selectedSound);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, soundTypeName(selectedSound)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Both time setters look their label up lazily and do nothing when the layout has no such view.
   */
  private void setCurrentTime(final String value) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(value);
    }
  }

  private void setTotalTime(final String value) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(value);
    }
  }

  /**
   * With the refresh item present the spinner replaces its icon now and the pending flag is
   * cleared; otherwise refreshing is set so onCreateOptionsMenu shows it when the menu is built.
   */
  private void showRefreshProgress() {
    final MenuItem currentRefreshItem = refreshItem;
    if (currentRefreshItem != null) {
      MenuItemCompat.setActionView(currentRefreshItem,
          R.layout.actionbar_indeterminate_progress);
      refreshing = false;
    } else {
      refreshing = true;
    }
  }

  /** Starts blinking the current time while playback is paused. */
  private void startBlinking() {
    // The running flag keeps repeated Paused broadcasts from posting the blink runnable more than
    // once.
    if (blinkController != null) {
      final BlinkController controller = blinkController;
      if (!controller.running) {
        controller.handler.postDelayed(controller.blinkRunnable, controller.intervalMillis);
        controller.running = true;
      }
    }
  }

  /** Stops blinking and leaves the current time visible. */
  private void stopBlinking() {
    // Removing the callbacks and clearing running lets the next startBlinking post again; the
    // label is forced visible whichever phase the blink was in.
    if ((blinkController != null) && (currentTimeView != null)) {
      final BlinkController controller = blinkController;
      controller.handler.removeCallbacks(controller.blinkRunnable);
      controller.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fetches the seek bar again if onStop cleared it, then zeroes both bar and label.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    // Update the current time
    setCurrentTime("0:00");
  }

  /** Updates player controls when the play button state changes. */
  private void updateTransportButtons(final boolean playing) {
    // Pause shows only when playing is requested and the service holds this playlist; playing=true
    // for some other playlist still shows play. When both buttons exist, one is visible and the
    // other gone.
    final boolean servicePlaying = playing
        && isServicePlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (servicePlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (servicePlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Displays a message to the user in a Toast. */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
      // One Toast is created and reused, so a new message replaces the text of the shown one.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /** Shows the seek bar and initializes related properties. */
  private void updateSeekBar() {
    // Looked up afresh on each call because onStop drops the reference.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Enabled only while the service holds this playlist; the maximum is the service's duration,
      // in the same units as the positions passed to TimeFormatter.
      if ((audioService != null) && isServicePlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        // Before the player is prepared there is no duration to read, so only the progress is
        // zeroed.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTime(TimeFormatter.format(totalDuration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the once-per-second progressUpdater while the service plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar, final int progress,
                                        final boolean fromUser) {
            // Only user drags seek; setProgress calls from the receiver and updater also reach
            // this listener with fromUser false and are ignored here.
            if (fromUser && (audioService != null)) {
              if (isServicePlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        // Buttons follow the service's actual playing state, checked against this playlist inside
        // updateTransportButtons.
        updateTransportButtons(audioService.isPlaying());
      } else // Service is inactive.
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as the accepted age;
   * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(final long maxAgeMillis) {
    final Intent intent = new Intent(
        "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.LOAD",
        null, this,
        Audio170239_PlaylistManager.class);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.FILENAME", sFilename);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Builds an empty playlist shell with start uri, modes and owner class, hands it over through
   * the manager's static slot, and sends the resource array ids from which the manager fills in
   * the tracks. SAVE_AFTER_EXPANDING asks for the result to be written to sFilename, and the
   * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void startPlaylistExpand() {
    final Intent intent = new Intent(
        "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Audio170239_PlaylistManager.class);
    final Playlist.Builder builder = new Playlist.Builder(this);
    builder.startUri = "Audio170239/playlist_643556_652434_170239";
    builder.titleFormat = Playlist.TitleFormat.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio170239_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio170239_track_files);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio170239_track_titles);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio170239_track_descriptions);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio170239_track_types);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.FILENAME", sFilename);
    intent.putExtra("com.privinor.jazzmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Stores the first fully visible row, or 0 when none is, together with the playlist's player
   * state and current index, in the activity's own preferences; refreshPlaylistView later scrolls
   * back to listIndex.
   */
  private void saveViewState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack",
                playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * OK and Cancel share one listener that switches on which; the cancel listener covers back
   * presses and outside taps, so callers clear their pending state there as well.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener onCancelListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Play the selected track.
   *
   * @param position
   */
  private void playTrack(final int position) {
    // The index is set before the service check, so the row selection moves even without a bound
    // service.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
        .getAdapter();
    AudioItem item;
    if (adapter != null) {
      // The item is taken from the adapter's playlist, which may be the service's object adopted
      // on connection.
      item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
    } else {
      item = null;
    }
    // Needs both an item and a bound service; the service gets our playlist with resume position
    // and autoplay cleared before the play intent names the track index.
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.privinor.jazzmusic.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      // Binding with the play intent covers the case where no bind is active; once bound, only the
      // seek bar needs refreshing.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * True for a non-null uri that differs from the last one whose metadata came back empty.
   */
  private boolean isChangedHtml(final String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Finishes a metadata request: clears the task state, then on the handler removes the loading
   * dialog, fills the dialog fields and shows DIALOG_TRACK_INFO. Stream metadata adds the current
   * song under the title and a block of online status, listener counts and bitrate; empty metadata
   * leaves just the title and description.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_LOADING_TRACK_INFO);
          String nl = System.getProperty("line.separator");
          // TrackMetadata.empty() is compared by identity, so only that shared instance counts as
          // no metadata.
          if ((info != null) && (info != TrackMetadata.empty())) {
            if (info.getCurrentSong().length() > 0) {
              // Title, two line separators, then the song currently on the stream.
              trackInfoTitle = item.title + nl + nl + info.getCurrentSong();
            } else {
              trackInfoTitle = item.title;
            }
            String status;
            // online == 0 reads as offline; any other value as online.
            if (info.online == 0) {
              status = getString(R.string.metadata_status_offline);
            } else {
              status = getString(R.string.metadata_status_online);
            }
            trackInfoShoutcast = status
                + nl
                + getString(R.string.metadata_current_listeners,
                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                + nl
                + getString(R.string.metadata_peak_listeners,
                Integer.valueOf(info.peakListeners))
                + nl
                + getString(R.string.metadata_max_listeners,
                Integer.valueOf(info.maxListeners))
                + nl
                + getString(R.string.metadata_bitrate,
                Integer.valueOf(info.bitrate));
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isChangedHtml(item.uri);
        }
      });
    }
  }

  static void showTrackInfo(final Audio170239 audio, final AudioItem item, final TrackMetadata info) {
    audio.showTrackInfo(item, info);
  }

  static void dismissLoadingState(final Audio170239 audio) {
    audio.infoTask = null;
    audio.pendingItem = null;
  }

  /** Re-applies the track info fields to the dialog's views, when the dialog has been created. */
  @SuppressWarnings("deprecation")
  static void refreshTrackInfoViews(final Audio170239 audio) {
    if (audio.trackInfoView != null) {
      // onPrepareDialog only sets the owner of the dialog it is given; the views are trackInfoView.
      audio.onPrepareDialog(audio.DIALOG_TRACK_INFO, new Dialog(audio));
    }
  }

  static void prepareTrackInfoDialog(final Audio170239 audio) {
    audio.trackInfoScrollY = 0;
  }

  /**
   * Inflates the control bar, wires buttons and list, resolves parentIndex and restores saved
   * state, then obtains the playlist. With the manager idle, an expandable playlist is requested
   * from it and any other is built synchronously from resources; with the manager busy, its
   * broadcast will deliver the playlist and only the spinner state is restored.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio170239_activity_title);

    final ViewStub musicControls = findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      musicControls.setInflatedId(View.NO_ID);
      final View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton controlButton = findViewById(R.id.prev);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = findViewById(R.id.next);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = findViewById(R.id.indicator_shuffle);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = findViewById(R.id.indicator_repeat);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    // The layout must contain the recycler, since it is used without a null check.
    recyclerView = findViewById(R.id.recycler);
    // Use this setting to improve performance if
    // you know that changes
    // in content do not change the layout size
    // of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Finds this class in activity_000_classes by comparing the full class name with the package
    // name plus a dot plus each entry; with no match parentIndex stays -1.
    if (parentIndex == -1) {
      String[] names = getResources().getStringArray(R.array.activity_000_classes);
      final String className = getClass().getName();
      final String prefix = getPackageName() + ".";
      int selected = -1;
      final int numClassNames = names.length;
      for (int j = 0; j < numClassNames; j++) {
        if (className.equals(prefix + names[j])) {
          selected = j;
          break;
        }
      }
      parentIndex = selected;
    }

    /* Saving instance state is for configuration changes. */
    boolean trackInfoPending;
    // The keys read here must match those written in onSaveInstanceState, including the
    // LastBad7Html spelling.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending or open info dialog makes the playlist load below pass a maximum age of 0.
      trackInfoPending = (pendingItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    pendingResume = false;
    if (!Audio170239_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Accept a saved playlist up to one day old.
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A non-expandable playlist is built here from the four parallel track arrays with the
        // stored modes, and shown at once.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.startUri = "Audio170239/playlist_643556_652434_170239";
        builder.source = Playlist.Builder.Source.RESOURCES;
        final Resources res = getResources();
        String[] filenames = res
            .getStringArray(R.array.Audio170239_track_files);
        String[] titles = res
            .getStringArray(R.array.Audio170239_track_titles);
        String[] descriptions = res
            .getStringArray(R.array.Audio170239_track_descriptions);
        String[] types = res
            .getStringArray(R.array.Audio170239_track_types);
        builder.setTracks(filenames, titles, descriptions, types);
        builder.titleFormat = Playlist.TitleFormat.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // A load or expansion is already running: on a fresh start the expandability flags are
      // recomputed, and an expansion in progress brings its spinner back.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio170239_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
    AdHelper.setupBanner(this, bannerLayout);

    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyTintColor read the tint from the toolbar theme.
    applyTintColor(-1);
  }

  /**
   * Binds the playback and cache services and registers the three receivers, each guarded so a
   * repeated onStart doesn't duplicate them; onStop reverses all of it.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // Player type 0 is sent with START; BIND_AUTO_CREATE creates the service if it isn't
      // running.
      Intent intent = new Intent("com.privinor.jazzmusic.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.privinor.jazzmusic.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      Intent intent = new Intent("com.privinor.jazzmusic.AudioCache.action.START", null, this,
          AudioCacheService.class);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each action tested in AudioServiceReceiver has to be listed in this filter, or its
    // broadcasts never reach the receiver.
    if (audioReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter(
          "com.privinor.jazzmusic.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.privinor.jazzmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.privinor.jazzmusic.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.privinor.jazzmusic.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.privinor.jazzmusic.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter(
          "com.privinor.jazzmusic.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.privinor.jazzmusic.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    // Includes PLAYLIST_SAVED and ERROR as well as the load and expand results.
    if (playlistReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter(
          "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // Refreshes the bar for a service already bound; before binding completes the bar is simply
    // disabled.
    updateSeekBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Repeats the last manager operation: an expanded playlist is expanded again, and a saved one
    // is reloaded with the same one-day limit.
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      // Any status other than EXPANDED or SAVED requests nothing.
      final LoadStatus loadStatus = Audio170239_PlaylistManager.readStatus(this);
      if (loadStatus == LoadStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (loadStatus == LoadStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Writes everything onCreate reads back. The dialog scroll offset is taken from the live view
   * only while the info dialog is showing; otherwise no TrackInfoScrollY is written and onCreate
   * restores 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollview = trackInfoView
          .findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Marks that a configuration-change instance is being retained; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * -1 takes the tint from the toolbar theme, keeping the current value when the theme has none;
   * toolbarTint is then derived from the theme with tintColor as fallback. Playback buttons and
   * time and title text use tintColor, while the two mode indicators start in toolbarTint until
   * the indicator updates mark an active mode.
   */
  private void applyTintColor(final int tintColor) {
    if (tintColor == -1) {
      final int tintColorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (tintColorTheme != 0) {
        this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getTheme(this, tintColorTheme));
      }
    } else {
      this.tintColor = tintColor;
    }

    this.toolbarTint = this.tintColor;
    final int tintColorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (tintColorTheme != 0) {
      this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getTheme(this, tintColorTheme), this.tintColor);
    }

    ImageView iv = findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(this.tintColor);
    }

    tv = findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(this.tintColor);
    }

    iv = findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    tv = findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(this.tintColor);
    }
  }

  /**
   * A background of -1 leaves the control bar colour alone; the tint is passed on as given, so -1
   * there rereads it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int tintColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControlsFrame = findViewById(R.id.music_controls);
      if (musicControlsFrame != null) {
        musicControlsFrame.setBackgroundColor(this.toolbarColor);
      }
    }
    applyTintColor(tintColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog; the info dialog's view
   * is kept in trackInfoView so onPrepareDialog and refreshTrackInfoViews can fill it later.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog result;
    switch (id) {
    case DIALOG_TRACK_INFO: {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setTitle(R.string.track_info_dialog_title);
      result = dialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                                final int whichButton) {
              // Closing by OK or cancel clears showingTrackInfo, so the dialog isn't rebuilt after
              // a configuration change.
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      break;
    }

    case DIALOG_LOADING_TRACK_INFO: {
      final ProgressDialog dialog =
          new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface arg0) {
          // Cancelling interrupts the running task and removes the dialog, so the next showDialog
          // builds a fresh one and starts a new request.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_LOADING_TRACK_INFO);
          }
        }
      });
      result = dialog;
      break;
    }

    default: {
      result = super.onCreateDialog(id);
      break;
    }
    }
    return result;
  }

  /**
   * Runs before every showing. For the info dialog it fills the view from the trackInfo fields,
   * hiding a section's heading, line and text when its field is null or empty; for the loading
   * dialog it starts the fetch for pendingItem. Example: an empty trackInfoArtist hides all three
   * artist views.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          final View view = trackInfoView;

          TextView titleText = view.findViewById(R.id.title_text);
          if (titleText != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              titleText.setText(trackInfoTitle);
            } else {
              // An empty title shows the track_has_no_title text instead of a blank line.
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = view.findViewById(R.id.artist_heading);
          View separator = view.findViewById(R.id.artist_line);
          TextView textView = view.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = view.findViewById(R.id.album_heading);
          separator = view.findViewById(R.id.album_line);
          textView = view.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = view.findViewById(R.id.year_heading);
          separator = view.findViewById(R.id.year_line);
          textView = view.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // This section carries the stream status block built in showTrackInfo.
          heading = view.findViewById(R.id.shoutcast_heading);
          separator = view.findViewById(R.id.shoutcast_line);
          textView = view.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null)
              && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = view.findViewById(R.id.description_heading);
          separator = view.findViewById(R.id.description_line);
          textView = view.findViewById(R.id.description_text);
          if ((trackInfoDescription != null)
              && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollview = view
                  .findViewById(R.id.scrollview);
              if (scrollview != null) {
                // Posted so the scroll runs after the new text has been laid out.
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview
                        .scrollTo(0,
                            trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == DIALOG_LOADING_TRACK_INFO) {
      // Live streams are fetched from their url unless the uri is the one already known to return
      // empty metadata, in which case the item is shown without stream details right away.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isChangedHtml(item.uri)) {
            pendingItem = item;
            final TaskListener<TrackMetadata> listener = new TaskListener<TrackMetadata>() {
              @Override
              public void onFailure() {
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_LOADING_TRACK_INFO);
                      Toast.makeText(
                          Audio170239.this
                              .getApplicationContext(),
                          R.string.error_loading_metadata_from_url,
                          Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }

              @Override
              public void onStart() {
              }

              @Override
              public void onCancel() {
              }

              @Override
              public void onSuccess(final TrackMetadata result) {
                if (result != null) {
                  if (result == TrackMetadata.empty()) {
                    // Remembering the uri lets the next request for this stream skip the network;
                    // the item is still shown, only without stream details.
                    lastBadHtml = item.uri;
                                    /* Don't bother showing an error. */
                    showTrackInfo(item, result);
                  } else {
                    showTrackInfo(item, result);
                  }
                }
              }
            };

            final UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
            infoTask = task;
            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          // Files and assets read their tags in the background; empty metadata here ends in a
          // no-metadata toast instead of the info dialog.
          pendingItem = item;
          final TaskListener<TrackMetadata> listener = new TaskListener<TrackMetadata>() {
            @Override
            public void onFailure() {
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    Toast.makeText(
                        Audio170239.this
                            .getApplicationContext(),
                        R.string.error_loading_metadata_from_file,
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(final TrackMetadata result) {
              if (result != null) {
                if (result == TrackMetadata.empty()) {
                  removeDialog(DIALOG_LOADING_TRACK_INFO);
                  Toast.makeText(
                      Audio170239.this
                          .getApplicationContext(),
                      R.string.error_no_metadata_for_file,
                      Toast.LENGTH_LONG).show();
                } else {
                  showTrackInfo(item, result);
                }
              }
            }
          };

          // Asset paths are resolved under the playlist folder when one is set: folder tracks with
          // uri a.mp3 opens tracks/a.mp3. An openFd failure removes the dialog and shows a toast.
          if (item.isAsset()) {
            final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            infoTask = task;
            try {
              final String fileName = item.uri;
              final String base = playlist.folder;
              final String path = (base != null) && !"".equals(base) ? base + "/" + fileName : fileName;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    Toast.makeText(getApplicationContext(),
                        R.string.error_loading_metadata_for_download,
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            // Any other item is read through FileTrackInfoTask using its uri.
            final FileTrackInfoTask task = new FileTrackInfoTask(listener);
            infoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else {
        // Without a pending item there is nothing to fetch, so only an error toast is shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(Audio170239.this.getApplicationContext(),
                  R.string.error_loading_metadata,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Code 50 is the return from the write-settings screen opened by requestWriteSettingsPermission.
   * If settings are now writable and a request is pending, the storage step runs with the
   * remembered group and track; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
                                  final Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermission != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermission(pendingPermission, pendingTrackIndex);
        }
      } else {
        pendingPermission = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes are the MENU_ sound groups used by requestStoragePermission; a grant sets the
   * remembered track as that sound. The pending pair is cleared after every result, granted or
   * not.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
    case MENU_RINGTONE:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case MENU_NOTIFICATION_SOUND:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case MENU_ALARM_SOUND:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermission = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Share is forced onto the toolbar with its icon; the refresh item is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed is shown now that
   * the item is available.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshing) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Background pass that reconciles cache records with the playlist and playback. Downloaded
   * entries whose file is missing or whose storage isn't mounted lose their downloaded flag;
   * queued cacheable tracks download when auto-download is allowed; stale PLAYING or STREAMING
   * marks become STOPPED; the service's current item is marked STREAMING, PLAYING or PAUSED. The
   * result says whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio170239 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      boolean mounted = false;
      if ((owner.playlist != null) && (owner.audioCacheService != null)) {
        boolean updated;
        final String es = Environment.getExternalStorageState();
        // Read-only storage still lets file existence be checked, so it counts as mounted here.
        if (Environment.MEDIA_MOUNTED.equals(es)
            || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(es))) {
          mounted = true;
        }
        final boolean autoDownload = AutoDownload.isAllowed();
        boolean isPlaylistPlaying = false;
        if (owner.audioService != null) {
          isPlaylistPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem playingItem = null;
          // When the service is on another playlist, the empty item stands in for the current
          // item.
          if (isPlaylistPlaying) {
            playingItem = owner.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }
          final int count = owner.playlist.size();
          for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
            final AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              boolean audioMatches = false;
              if ((playingItem != null) && (item.uri != null)
                  && (playingItem.uri != null)) {
                // Both uris pass through AudioItem.normalizeUri and are compared ignoring case.
                audioMatches = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                    AudioItem.normalizeUri(playingItem.uri));
              }
              if (owner.audioCacheService.containsItem(uri)) {
                final CacheItem cacheItem = owner.audioCacheService
                    .getItem(uri);
                if (cacheItem.downloaded) {
                  updated = false;
                  // Example: a downloaded entry while storage is unmounted leaves updated false,
                  // so its downloaded flag is cleared and changed becomes true.
                  if (mounted) {
                    if ((owner.audioCacheService != null)
                        && (uri != null)
                        && (uri.length() > 0)) {
                      final File media = new File(
                          owner.audioCacheService
                              .getItemPath(uri));
                      updated = media.exists();
                    }
                  }
                  if (!updated) {
                    owner.audioCacheService.setItemDownloaded(
                        uri, false);
                    changed = true;
                  }
                }
                final CacheItem.Status state = cacheItem.state;
                // Queued items are fetched only when auto-download is allowed and the item is
                // cacheable and not a live stream.
                if (autoDownload && (state == CacheItem.Status.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.Status.PLAYING)
                    || (state == CacheItem.Status.STREAMING)) {
                  // A row marked playing or streaming is reset to STOPPED unless it is the item
                  // the service is on for this playlist.
                  if (!isPlaylistPlaying || !audioMatches) {
                    owner.audioCacheService.setItemState(uri,
                        CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item's cache state follows the service: streaming or local playing, or
              // paused; a stopped service leaves it as set above.
              if (isPlaylistPlaying && audioMatches) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setItemState(uri,
                        CacheItem.Status.STREAMING);
                    changed = true;
                  } else {
                    owner.audioCacheService.setItemState(uri,
                        CacheItem.Status.PLAYING);
                    changed = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setItemState(uri,
                      CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound service only the downloaded-file check runs; playback states are left
          // as they are.
          final int count = owner.playlist.size();
          for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
            final AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (owner.audioCacheService.containsItem(uri)) {
                final CacheItem cacheItem = owner.audioCacheService
                    .getItem(uri);
                if (cacheItem.downloaded) {
                  updated = false;
                  if (mounted) {
                    if ((owner.audioCacheService != null)
                        && (uri != null)
                        && (uri.length() > 0)) {
                      final File media = new File(
                          owner.audioCacheService
                              .getItemPath(uri));
                      updated = media.exists();
                    }
                  }
                  if (!updated) {
                    owner.audioCacheService.setItemDownloaded(
                        uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only for an uncancelled pass that changed something.
     */
    @Override
    protected final void onPostExecute(final Object result) {
      if (!isCancelled() && ((Boolean) result)
          && (owner.recyclerView != null)) {
        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Saves scroll position and playback index each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveViewState();
    retaining = false;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the sync task, unbinds both services, unregisters the receivers and drops cached views, so the
   * next onStart begins from a known state.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio170239_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Cancels an info fetch still running and drops the service reference kept past unbinding.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * The item id is the playlist row set by onItemContextMenu; -1 and unknown groups go to the
   * superclass. Sound groups ask for write-settings access when needed, then storage permission,
   * before setItemAsSound runs.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean result;
    final int selectedPosition = item.getItemId();
    if (selectedPosition != -1) {
      switch (item.getGroupId()) {
      case MENU_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_RINGTONE, selectedPosition);
          } else {
            requestWriteSettingsPermission(MENU_RINGTONE, selectedPosition);
          }
        }
        break;

      case MENU_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_NOTIFICATION_SOUND, selectedPosition);
          } else {
            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, selectedPosition);
          }
        }
        break;

      case MENU_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_ALARM_SOUND, selectedPosition);
          } else {
            requestWriteSettingsPermission(MENU_ALARM_SOUND, selectedPosition);
          }
        }
        break;

      case MENU_SHARE:
        if (shareAllowed) {
          Intent shareIntent = null;
          final Playlist p = playlist;
          if (p != null) {
            final AudioItem track = p.getItem(selectedPosition);
            if (track != null) {
              // Same share text as describeItem builds for the options menu, falling back to the
              // activity title when the description is empty.
              String description = describeItem(track);
              if (description.length() == 0) {
                description = getString(R.string.listening_to,
                    ActivityTitles.getTitle(this, parentIndex));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case MENU_TRACK_INFO: {
        final Playlist p = playlist;
        if (p != null) {
          final AudioItem trackItem = p.getItem(selectedPosition);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            // Showing the loading dialog triggers onPrepareDialog, which starts the fetch for
            // pendingItem.
            pendingItem = trackItem;
            showDialog(DIALOG_LOADING_TRACK_INFO);
          }
        }
        break;
      }

      // Uses the bound cache service when available and otherwise sends a DOWNLOAD intent;
      // autoplay is true here and false for MENU_DOWNLOAD below. Live streams and non-cacheable
      // items are skipped.
      case MENU_DOWNLOAD_AND_PLAY: {
        final Playlist curPlaylist = playlist;
        if (curPlaylist != null) {
          final AudioItem track = curPlaylist.getItem(selectedPosition);
          if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
            final AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
              cacheService.download(track.uri, false, true);
            } else {
              final Intent cacheIntent = new Intent(
                  "com.privinor.jazzmusic.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.privinor.jazzmusic.extra.FROM_URI",
                  track.uri);
              cacheIntent.putExtra("com.privinor.jazzmusic.extra.AUTOPLAY", true);
              startService(cacheIntent);
            }
          }
        }
        break;
      }

      case MENU_DOWNLOAD: {
        final Playlist curPlaylist = playlist;
        if (curPlaylist != null) {
          final AudioItem track = curPlaylist.getItem(selectedPosition);
          if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
            final AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
              cacheService.download(track.uri, false, false);
            } else {
              final Intent cacheIntent = new Intent(
                  "com.privinor.jazzmusic.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.privinor.jazzmusic.extra.FROM_URI",
                  track.uri);
              cacheIntent.putExtra("com.privinor.jazzmusic.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      }

      case MENU_CANCEL_DOWNLOAD: {
        final Playlist curPlaylist = playlist;
        if ((curPlaylist != null) && (audioCacheService != null)) {
          final AudioItem track = curPlaylist.getItem(selectedPosition);
          if (track != null) {
            final AudioCacheService cacheService = audioCacheService;
            final String uri = track.uri;
            if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0)) {
              // A cancel request goes to FileDownloader only for an item whose cache state is
              // DOWNLOADING.
              final CacheItem.Status state = cacheService.cache.getItemState(uri);
              if ((state != CacheItem.Status.QUEUED) && (state == CacheItem.Status.DOWNLOADING)) {
                final Intent cancelIntent = new Intent(
                    "com.privinor.jazzmusic.FileDownloader.action.CANCEL",
                    null,
                    cacheService.getApplicationContext(),
                    FileDownloader.class);
                cancelIntent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", uri);
                cacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      }

      case MENU_PLAY:
        playTrack(selectedPosition);
        break;

      case MENU_RESUME:
        playTrack(selectedPosition);
        break;

      // Pause and stop act only when this playlist is the service's and the row is its current
      // track.
      case MENU_PAUSE:
        if ((audioService != null) && (playlist != null)) {
          if (playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(selectedPosition)) {
              audioService.resumePosition = 0;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(
                  audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      case MENU_STOP:
        if ((audioService != null) && (playlist != null)) {
          if (playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(selectedPosition)) {
              audioService.resumePosition = 0;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      // For the current track of the service's playlist the player seeks to zero and the cached
      // progress is reset; for any other row only the cached progress is reset, which needs the
      // cache service. The list is redrawn when either happened.
      case MENU_RESTART:
        if ((audioService != null) && (playlist != null)) {
          boolean updateSelectedItem = false;
          if (playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(selectedPosition)) {
              updateSelectedItem = true;
            }
          }
          if (updateSelectedItem) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            final AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
              cacheService.setItemProgress(
                  playlist.getUri(selectedPosition), 0);
            }
          } else {
            final AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
              cacheService.setItemProgress(
                  playlist.getUri(selectedPosition), 0);
              updateSelectedItem = true;
            }
          }
          if (updateSelectedItem) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deletes the cached copy through the bound service, or by DELETE intent when the service
      // isn't bound.
      case MENU_DELETE_DOWNLOAD: {
        final Playlist curPlaylist = playlist;
        if (curPlaylist != null) {
          final AudioItem track = curPlaylist.getItem(selectedPosition);
          if (track != null) {
            final AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
              cacheService.deleteItem(track.uri);
            } else {
              final Intent cacheIntent = new Intent(
                  "com.privinor.jazzmusic.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", track.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
      }
      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Share text comes from the service's now-playing text when it is prepared, skipping the
   * no-track string and adding a web link uri; otherwise from the playlist's current item; an
   * empty result falls back to the activity title.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case R.id.share: {
      String description = "";
      if ((audioService != null) && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0)
            && !title.equals(getString(R.string.no_track))) {
          description = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && currentItem.isWebLink()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + currentItem.uri;
        }
      } else if (((playlist != null) && (playlist.getCurrentIndex()) != -1)) {
        description = describeItem(playlist.getCurrentItem());
      }
      if (description.length() == 0) {
        description = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
      }
      final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
      startActivity(shareIntent);
      break;
    }
    // Refresh saves the scroll position, then rebuilds the playlist through the manager.
    case R.id.refresh: {
      saveViewState();
      startPlaylistExpand();
      break;
    }
    case R.id.stop:
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      break;

    // The shuffle entries leave handled false, so the superclass also receives them after the mode
    // is set.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;

    // Repeat entries take effect only with a playlist; without one they pass to the superclass.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    default:
      handled = false;
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu is
   * about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        final MenuItem selectedItem = subMenu
            .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
        case OFF:
          id = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;

        default:
          id = R.id.repeat_mode_off;
          break;
        }
        final MenuItem selectedItem = subMenu.findItem(id);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onClick(final View v) {
    if (v != null) {
      switch (v.getId()) {

      case R.id.play:
        // Play hands the service our playlist, then sends its current index, or 0 without a
        // playlist.
        if (audioService != null) {
          final Playlist p = playlist;
          audioService.setPlaylist(p);
          audioService.resumePosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.privinor.jazzmusic.extra.TRACK_INDEX", p != null ? p.getCurrentIndex() : 0);
          intent.putExtra("com.privinor.jazzmusic.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev: {
        // Prev and next go to the service when it plays this playlist; otherwise only the local
        // current index moves and the list is redrawn, without starting playback.
        if (isServicePlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
        }
        break;
      }

      case R.id.next: {
        if (isServicePlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
        }
        break;
      }

      case R.id.indicator_shuffle:
        // Toggles shuffle, with a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat: {
        final Playlist.RepeatMode mode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
        // mode.
        switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
        break;
      }

      default:
        break;
      }
    }
  }
}
