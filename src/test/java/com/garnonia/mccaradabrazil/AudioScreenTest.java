/*
 * Drives one audio screen end to end under Robolectric, opened the way a user reaches it: each
 * test starts the stub server, registers MediaFacts, takes the shared AudioService from Host and
 * taps the screen's entry on the dashboard. The helpers act as a user would, by clicking views,
 * picking menu or context items and pressing dialog buttons, and each one ends with Host.run()
 * before the test reads the service or the views. Subclasses supply the screen class, its title
 * and titles resources, its playlist file (null for a screen with none), the expected track count,
 * the files resource and the asset folder. Tracks are named by index: ASSET, REMOTE, STREAM.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.garnonia.stubs.StubServer;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, each tried on the real screen opened from the start screen. Every
 * screen's data has the same shape: a bundled tone, a remote tone, the live stream, and for an
 * expandable screen a remote playlist that its PlaylistManager expands.
 */
public abstract class AudioScreenTest {
    // the screens' context-menu groups
    private static final int SET_AS_RINGTONE = 1;
    /**
     * Group ids are what the screen's onContextItemSelected reads to pick the action; contextItem
     * pairs them with a track index.
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    // the screens' track-info dialog id
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the progress dialog shown while a track's info is fetched; the rotation test shows it
     * itself after recreation.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Indexes of the three tracks every screen's data shares, in list order: bundled tone 0,
     * remote tone 1, live stream 2.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;

    private final Class<? extends Activity> screenClass;
    private final int titleId;
    private final int titlesId;
    /**
     * Null for a screen without an expanded playlist; the refresh and load tests then check only
     * that there is no refresh item, or return at once.
     */
    private final String playlistFile;
    /**
     * Replaced by each open(), so screen must be read again from it after a restart or recreation.
     */
    private ActivityController<? extends Activity> controller;
    Activity screen;
    /**
     * Taken once in setUp and never reassigned, so restart() and a reopened screen are checked
     * against the same service object.
     */
    AudioService service;

    AudioScreenTest(Class<? extends Activity> screenClass, int titleId, int titlesId, String playlistFile) {
        this.screenClass = screenClass;
        this.titleId = titleId;
        this.titlesId = titlesId;
        this.playlistFile = playlistFile;
    }

    @Before
    public void setUp() throws Exception {
        // The stub server and media facts are set up before open(), because the screen is built
        // and fills its list there.
        StubServer.start();
        MediaFacts.registerAll(RuntimeEnvironment.getApplication());
        service = Host.audioService();
        open();
    }

    /** Taps the screen's entry on the start screen and starts the screen it opens. */
    private void open() throws Exception {
        // The test checks that the dashboard launched this very screen class, then builds the
        // screen from that same intent so the extras the dashboard added reach it; setup() takes
        // it through create, start and resume.
        Dashboard dashboard = DashboardTest.start();
        DashboardTest.tap(dashboard, titleId);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, opened).setup();
        screen = controller.get();
        Host.run();
    }

    private void restart() throws Exception {
        // A full teardown followed by a fresh start from the dashboard, so whatever survives
        // (shuffle, repeat, the saved playlist) can only come from what the screen or service
        // stored.
        controller.pause().stop().destroy();
        Host.run();
        open();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String title(int index) {
        return screen.getResources().getStringArray(titlesId)[index];
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private View row(int index) {
        // RecyclerView binds view holders only for laid-out positions, and
        // findViewHolderForAdapterPosition gives null for the others, so the row is scrolled to
        // and the main looper idled to run layout first.
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapTrack(int index) throws Exception {
        row(index).performClick();
        Host.run();
    }

    private Menu menu() {
        // A fresh detached menu is built on each call by running both create and prepare, so its
        // checked items show the screen's current modes rather than an earlier state.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The menu of the screen's action bar, whose items can show their action views. */
    private Menu actionBarMenu() {
        // Finds a view showing the screen's title, then walks up its parents to the Toolbar that
        // holds it; that Toolbar's menu carries the live refresh item whose action view can
        // expand, unlike the detached menu from menu().
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        java.util.ArrayList<View> bars = new java.util.ArrayList<>();
        decor.findViewsWithText(bars, screen.getString(titleId), View.FIND_VIEWS_WITH_TEXT);
        for (View view = bars.get(0); view != null; view = (View) view.getParent()) {
            if (view instanceof Toolbar) {
                return ((Toolbar) view).getMenu();
            }
        }
        throw new AssertionError("no action bar");
    }

    private void select(int itemId) throws Exception {
        // The item comes from a fresh menu(), so an id the screen doesn't add gives a null item.
        screen.onOptionsItemSelected(menu().findItem(itemId));
        Host.run();
    }

    private void contextItem(int group, int index) throws Exception {
        // A detached single item stands in for the long-pressed row: its group is the action and
        // its item id the track index, e.g. contextItem(SHARE, REMOTE) gives group 4, id 1.
        screen.onContextItemSelected(new MenuBuilder(screen).add(group, index, 0, "item"));
        Host.run();
    }

    private void elapse(int millis) throws Exception {
        // Moves the main looper's clock on by millis, running every posted task due in that span,
        // then runs Host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    /**
     * Presses a button of whichever AlertDialog was shown last.
     */
    private void clickDialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.run();
    }

    /** Grants or withholds the write-settings permission, as the system's settings page does. */
    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the user leaving the permission off on the settings page.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsItsTracks() {
        // The first row is bound without scrolling, since position 0 is laid out once the screen
        // is set up.
        assertEquals(expectedTrackCount(), list().getAdapter().getItemCount());
        TextView firstRow = (TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1);
        assertEquals(title(ASSET), firstRow.getText().toString());
    }

    abstract int expectedTrackCount();

    @Test
    public void tappedTrackPlaysWithTitleTimesAndSeekBar() throws Exception {
        // Besides starting playback, the tap must set the service's current index, show the title,
        // size the seek bar to the service's duration and show pause in place of play.
        tapTrack(REMOTE);
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains(title(REMOTE)));
        assertEquals(service.getDuration(), ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseResumeSeekStepAndStop() throws Exception {
        // pauseTheStream gives the stream 600000 ms, long enough for the seek to 125000 ms below.
        pauseTheStream();
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        assertTrue("the time blinks while paused", blinks(time));
        // Resuming must stop the blinking and leave the current time shown.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        // The drag is replayed in the order the listener expects it: start tracking, a change with
        // fromUser true, then stop; 125000 ms is 2 min 5 s, so the current time starts with
        // "2:05".
        seekBar.setProgress(125_000);
        seek.onProgressChanged(seekBar, 125_000, true);
        seek.onStopTrackingTouch(seekBar);
        Host.run();
        assertTrue(service.getCurrentPosition() >= 125_000);
        assertEquals("2:05", text(R.id.time_current).substring(0, 4));

        // From STREAM, index 2, previous goes to REMOTE, 1, and next returns to STREAM, 2.
        click(R.id.prev);
        assertEquals(REMOTE, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(STREAM, service.getPlaylist().getCurrentIndex());
        // The stop menu item must put the service in the stopped state and bring the play button
        // back.
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private void pauseTheStream() throws Exception {
        // Registers the stream's URL with a duration of 600000 ms and no preparation delay, so
        // tapping it plays at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaFacts.STUB_URL + "stream"),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        tapTrack(STREAM);
        click(R.id.pause);
    }

    private boolean blinks(View time) throws Exception {
        // Polls eight times at 250 ms, two seconds in all, and answers true as soon as the view is
        // once not visible; a view that stays visible gives false.
        for (int i = 0; i < 8; i++) {
            elapse(250);
            if (time.getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsShown() throws Exception {
        pauseTheStream();
        // Once stopped, the screen must not blink the time; started and resumed again, it must
        // blink once more.
        controller.pause().stop();
        assertFalse(blinks(screen.findViewById(R.id.time_current)));
        controller.start().resume();
        Host.run();
        assertTrue(blinks(screen.findViewById(R.id.time_current)));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception {
        // With repeat single, running 50 ms past the asset's duration lets its end pass, and the
        // same index must play again; with repeat off, the same wait moves on to REMOTE.
        select(R.id.repeat_mode_single);
        tapTrack(ASSET);
        elapse(service.getDuration() + 50);
        assertEquals(ASSET, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        select(R.id.repeat_mode_off);
        elapse(service.getDuration() + 50);
        assertEquals(REMOTE, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() throws Exception {
        // Shuffle is turned on before the rows are read, so the rows show the shuffled order.
        select(R.id.shuffle_mode_on);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        // the rows show the shuffled order: each row's title is the track a tap on it plays
        String[] rows = new String[list().getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString();
        }
        // After the tap the service's playlist must hold the tracks in the same order as the rows,
        // with the tapped row current.
        tapTrack(REMOTE);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], service.getPlaylist().getItem(i).title);
        }
        assertEquals(rows[REMOTE], service.getPlaylist().getCurrentItem().title);
        // Each tap of the repeat indicator moves to the next mode and says so in a toast: first
        // repeat current song, then repeat all songs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), latestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), latestToast());

        // After a full restart the menu must still show shuffle on and repeat all, so both modes
        // were stored, not just held by the destroyed screen.
        restart();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The shuffle indicator toggles shuffle off, and the menu follows it.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), latestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
        if (playlistFile == null) {
            assertEquals(null, menu().findItem(R.id.refresh));
            return;
        }
        MenuItem refresh = actionBarMenu().findItem(R.id.refresh);
        java.io.File saved = screen.getFileStreamPath(playlistFile);
        assertTrue(saved.exists());
        // The saved file's time is set back to zero so that a later time shows the refresh wrote
        // it again.
        assertTrue(saved.setLastModified(0));
        screen.onOptionsItemSelected(refresh);
        // The spinner is the refresh item's expanded action view: expanded as soon as the item is
        // chosen, and collapsed once Host has run the expansion.
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.lastModified() > 0);
        assertEquals(expectedTrackCount(), list().getAdapter().getItemCount());
    }

    @Test
    public void savedExpandedPlaylistIsLoadedOnTheNextStart() throws Exception {
        if (playlistFile == null) {
            return;
        }
        assertTrue(screen.getFileStreamPath(playlistFile).exists());
        // The screen is rebuilt here rather than by open(), so the service request it starts can
        // be looked at before Host.run() handles it.
        controller.pause().stop().destroy();
        Host.run();
        Dashboard dashboard = DashboardTest.start();
        DashboardTest.tap(dashboard, titleId);
        controller = Robolectric.buildActivity(screenClass, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        // Peeking leaves the request in place; its LOAD action shows the screen asked for the
        // saved playlist to be loaded.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(request.getAction().endsWith("action.LOAD"));
        Host.run();
        assertEquals(expectedTrackCount(), list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() throws Exception {
        // With nothing playing yet, going to the current track only shows a toast.
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), latestToast());
        tapTrack(ASSET);
        select(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationReopensTheScreen() throws Exception {
        tapTrack(REMOTE);
        // The foreground notification's content intent must open the screen class, and a screen
        // opened from it must show the playing title.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
        Activity again = Robolectric.buildActivity(screenClass, reopen).setup().get();
        Host.run();
        assertTrue(((TextView) again.findViewById(R.id.track_title)).getText().toString().contains(title(REMOTE)));

        // Pausing from that screen and then opening the notification's screen once more must not
        // start the track again.
        again.findViewById(R.id.pause).performClick();
        Host.run();
        Robolectric.buildActivity(screenClass, reopen).setup();
        Host.run();
        assertTrue("the paused track stays paused", service.isPaused());
    }

    @Test
    public void trackThatFailsShowsTheErrorAndTheScreenGoesOn() throws Exception {
        // The player throws IOException for the remote file's data source, so the tap fails; the
        // screen must stay open with the title shown, and a later tap on the asset must still
        // play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                screen.getResources().getStringArray(filesId())[REMOTE]), new IOException("unreachable"));
        tapTrack(REMOTE);
        assertFalse(service.isPlaying());
        assertFalse(screen.isFinishing());
        assertTrue(text(R.id.track_title).contains(title(REMOTE)));
        tapTrack(ASSET);
        assertTrue(service.isPlaying());
    }

    abstract int filesId();

    /** Asks for a track's info and waits until the info dialog shows (after the progress dialog). */
    private Dialog trackInfo(int index) throws Exception {
        // Two dialogs appear per request, the progress dialog then the info dialog, so the wait is
        // for more than one new shown dialog with an AlertDialog last.
        int shown = ShadowDialog.getShownDialogs().size();
        contextItem(TRACK_INFO, index);
        await(() -> ShadowDialog.getShownDialogs().size() > shown + 1 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Runs the host until done holds, for at most ten seconds. */
    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 10 ms, running Host each time; it returns after ten seconds even if done
        // never holds, so callers assert the outcome afterwards.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            Host.run();
        }
    }

    /** Closes the info dialog with OK. Robolectric's showDialog prepares a dialog only when it
     * creates it (a device prepares it at every show), so the closed dialog is dropped too. */
    private void closeTrackInfo() throws Exception {
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        screen.removeDialog(TRACK_INFO_DIALOG);
    }

    private static String text(Dialog dialog, int id) {
        // A hidden field reads as null, so an equality check proves the field is both shown and
        // filled.
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheStatusOfTheStream() throws Exception {
        // The ASSET entry of the files resource is opened under assetFolder(), and the artist is
        // registered for that descriptor, offset and length, so the retriever returns it for that
        // same range.
        String folder = screen.getResources().getStringArray(filesId())[ASSET];
        try (AssetFileDescriptor asset = screen.getAssets().openFd(assetFolder() + "/" + folder)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Carada");
        }
        // The remote file is keyed by its URL string, and only an album tag is given to it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                screen.getResources().getStringArray(filesId())[REMOTE]), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Brazil");

        Dialog dialog = trackInfo(ASSET);
        assertEquals("Carada", text(dialog, R.id.artist_text));
        closeTrackInfo();
        dialog = trackInfo(REMOTE);
        assertEquals("Brazil", text(dialog, R.id.album_text));
        closeTrackInfo();
        dialog = trackInfo(STREAM);
        // The stream has no file tags; its info shows the stream status, which must read online.
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
    }

    abstract String assetFolder();

    @Test
    public void askingForABundledTracksInfoSurvivesARotationWhileThePlaylistLoads() throws Exception {
        // The info request is made and the screen recreated before Host runs, so the fetch is
        // still pending across the rotation.
        screen.onContextItemSelected(new MenuBuilder(screen).add(TRACK_INFO, ASSET, 0, "item"));
        controller.recreate();
        screen = controller.get();
        // a device shows the progress dialog again as the screen is restored; Robolectric keeps no
        // managed dialogs across a recreation, so the test shows it
        int toasts = ShadowToast.shownToastCount();
        // The toast count is taken before showing the dialog, so either answer is seen as new.
        screen.showDialog(GETTING_TRACK_INFO_DIALOG);
        // it answers with the track's info, or with a toast where it can't open the file
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.shownToastCount() > toasts);
        // Asserted again because await returns on timeout without failing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmOnceThePermissionsAreGranted() throws Exception {
        // External storage is reported mounted, and write-settings starts denied, so set-as first
        // shows the dialog that explains the settings step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        contextItem(SET_AS_RINGTONE, ASSET);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The positive button must open the settings page for result, aimed at this app's package.
        assertEquals("package:com.garnonia.mccaradabrazil", settings.getDataString());
        // Permission is granted before the result arrives, as on a device where the user allows it
        // on that page; the screen then asks for its runtime permissions.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Host.run();
        String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.run();
        // With both permissions held, the ringtone must be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // No further prompts follow once both permissions are held, so the notification and alarm
        // sounds are set at once.
        contextItem(SET_AS_NOTIFICATION_SOUND, REMOTE);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(SET_AS_ALARM_SOUND, ASSET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsIsRefusedForTheStreamAndWithoutPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A live stream can't be a sound; the toast names the refused kind, here the alarm sound.
        contextItem(SET_AS_ALARM_SOUND, STREAM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                latestToast());

        // With storage permission denied and the request answered with a denial, the notification
        // sound must stay unset.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        contextItem(SET_AS_NOTIFICATION_SOUND, ASSET);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Host.run();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // A share from the context menu starts a plain ACTION_SEND whose text names the track.
        contextItem(SHARE, REMOTE);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title(REMOTE)));

        tapTrack(ASSET);
        select(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        // A share from the options menu may arrive wrapped in a chooser, so the inner intent is
        // unwrapped before checking it names the playing asset.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title(ASSET)));
    }
}
