/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. A load reads a stored playlist, checks its age and
 * publishes it in the static loadedPlaylist. An expand needs that playlist first: it copies its
 * metadata, adds tracks from four string-array resources, replaces the static playlist and can
 * then save it. A save writes the static playlist to an app-private file. Every status change is
 * also stored in SharedPreferences, so other components can call readStatus and the is… helpers
 * without binding. Cancellation arrives through onStartCommand on the main thread and is checked
 * between steps.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio150456_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD              = "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE              = "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND            = "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL            = "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID identify which job a broadcast reports on.
     */
    private static final String EXTRA_FILENAME           = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS             = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID        = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID       = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID      = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT, and at most one outcome broadcast is
     * sent per job, except an expand followed by a save, which sends one for each step.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that setStatus writes and readStatus reads, so the last status outlives
     * both the worker thread and the service instance.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager";

    private static final String STATUS_PREF_NAME        = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read them to cancel work that onHandleIntent is running on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the last value passed to setStatus; broadcasts report its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only in onStartCommand when ACTION_CANCEL arrives; onHandleIntent checks it after a load
     * and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * The playlist most recently loaded or expanded by this service,
     * shared statically with the rest of the app.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio150456_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public Audio150456_PlaylistManager() {
        super("Audio150456_PlaylistManager");
    }

    /**
     * Goes by the persisted status, so it reflects the last setStatus call even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand builds a
     * playlist and may then save it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * Whether a load, expand or save is under way.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        return isLoading(contextWrapper) || isSaving(contextWrapper);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; if the stored string is not a LoadStatus
     * constant name, valueOf throws IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF_NAME)) {
            String value = prefs.getString(STATUS_PREF_NAME, LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(value);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels the store only when status is not SAVING, so a save that is writing is not marked
     * cancelled, while a running build is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {
            if (playlistStore != null) {
                if ((playlistStore.state == Playlist.PlaylistStore.StoreState.NOT_STARTED) ||
                        (playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.buildState == Playlist.PlaylistBuilder.BuildState.NOT_STARTED) ||
                    (expander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING and does not publish a playlist even if loadPlaylist
                    // returned one.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored in the static field before the broadcast, so
                        // receivers can fetch it through getLoadedPlaylist; loadPlaylist has
                        // already set the status to FRESH.
                        Audio150456_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can decide whether to expand from resources
                        // instead.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Covers both a null and an empty filename.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The shallow playlist from an earlier load supplies the id, name and metadata;
                // only the tracks come from resources.
                Playlist shallowPlaylist = getLoadedPlaylist();
                if (shallowPlaylist != null) {
                    String playlistId = shallowPlaylist.id;
                    // A missing extra yields id 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResIdInt = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResIdInt = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResIdInt = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResIdInt = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra is true and the filename is not the empty
                    // string; a null filename passes this test and is then rejected by
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist loadedPlaylist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylist.id);
                    }
                    else if (shallowPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that onStartCommand or onDestroy
                            // can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(shallowPlaylist.id, shallowPlaylist.name);
                            if (expander != null) {
                                String[] loadedFiles = resources.getStringArray(filesResIdInt);
                                String[] loadedTitles = resources.getStringArray(titlesResIdInt);
                                String[] loadedDescriptions = resources.getStringArray(descriptionsResIdInt);
                                String[] loadedTrackTypes = resources.getStringArray(trackTypesResIdInt);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = shallowPlaylist.description;
                                builder.author = shallowPlaylist.author;
                                builder.category = shallowPlaylist.category;
                                builder.language = shallowPlaylist.language;
                                loadedPlaylist = builder.addTracks(loadedFiles, loadedTitles, loadedDescriptions, loadedTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any result, so a partly built playlist is
                    // never published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (loadedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shallow one before the broadcast and
                        // before the optional save, so a later ACTION_SAVE writes the expanded
                        // version; the save reports SAVED or ERROR_SAVING in a broadcast of its
                        // own.
                        setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself rejects a null playlist or a missing filename with
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action) ) {
                // Does nothing, it is onStartCommand() that sets the
                // cancelled property and stops the service. This action
                // is only used to trigger onStartCommand().
            }
        }
    }

    /**
     * Overridden to handle ACTION_CANCEL as soon as it is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs this on the main thread as soon as the intent arrives, while
        // onHandleIntent processes queued intents one by one; handling cancel here lets it reach a
        // job already in progress. stopSelf leads to onDestroy, which cancels whatever is still
        // running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist stored in the file with the specified name.
     * If maxAgeMilliSecs is positive and the stored playlist is older
     * than that (or its timestamp lies in the future), the status is
     * set to STALE and null is returned. Null is also returned if the
     * file is missing, cannot be read or loading was cancelled.
     *
     * @param playlistName The name of the file to load.
     * @param maxAgeMilliSecs The maximum age in milliseconds of the
     *      stored playlist; zero or less accepts any age.
     * @return Playlist An instance of Playlist constructed from the
     *      data read from storage, or null.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so age is measured from the request. Example:
                // with the default one-day limit of 86,400,000 ms and a stored timestamp
                // 90,000,000 ms earlier, ageMillis is 90,000,000, which exceeds the limit, so the
                // status becomes STALE.
                long thisTimestamp = System.currentTimeMillis();
                playlistStore.load(this, playlistName);
                // A store that was cancelled without failing leaves the status at LOADING and
                // returns null; onHandleIntent then reports the cancellation.
                if (!playlistStore.isCancelled() && (playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED)) {
                    long ageMillis = thisTimestamp - playlistStore.timestamp;
                    // A negative age means the stored timestamp lies after the current time; it
                    // also counts as stale, but only when a positive limit is given.
                    boolean isOldFile = (maxAgeMilliSecs > 0) &&
                            ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs));
                    if (isOldFile) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        loadedPlaylist = new Playlist(playlistStore, this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both a null playlist and a null or empty filename fall through to the ERROR_SAVING
        // broadcast at the end.
        boolean ok = (playlist != null);
        if (ok) {
            ok = (filename != null) && !"".equals(filename);
        }
        if (ok) {
            setStatus(LoadStatus.SAVING);
            // Replacing the field lets onDestroy and onStartCommand see the store being written;
            // while the status is SAVING, onDestroy leaves it alone.
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.RUNNING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistStore.save(out);
                        playlistStore.state = Playlist.PlaylistStore.StoreState.FINISHED;
                    }
                    catch (IOException ioe) {
                        playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                        // Rethrown so that the finally block closes the stream first and the outer
                        // catch then reports ERROR_SAVING.
                        throw ioe;
                    }
                    finally {
                        // close sits in a nested finally, so the stream is closed even when flush
                        // throws; an IOException from flush or close also ends in ERROR_SAVING.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    setStatus(LoadStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                // Skips the error report below; it is reached only when no IOException was thrown.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preferences synchronously, so a readStatus call from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error carries the current status name, so receivers learn which step failed or was
     * cancelled; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


}
