/*
 * Robolectric tests for PlayerService. Each test starts the service with a three-track list and
 * then drives it the way the app does: it sends package-scoped button broadcasts, fires the
 * notification, binds, or lets the looper clock run. Results are read back from recorded
 * broadcasts, from the foreground notification's rendered view and from the static mediaPlayer.
 * Both spellings of every URL are registered with ShadowMediaPlayer before each test.
 */
package com.evvotia.mymusic.muziclatin.brazillia.inna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Track 0 is a local path with a space, track 1 a web URL with a space and track 2 a URL
     * without one, which covers both URL spellings.
     */
    private static final ArrayList<ItemListTrack> SONGS = new ArrayList<>(Arrays.asList(
            new ItemListTrack("t0", "Zero", "/sdcard/Music/zero song.mp3", "zero words"),
            new ItemListTrack("t1", "One", "http://music.test/one song.mp3", "one words"),
            new ItemListTrack("t2", "Two", "http://music.test/two.mp3", "two words")));
    /**
     * Track lengths in milliseconds, indexed like SONGS.
     */
    private static final int[] LENGTHS = {61000, 62000, 63000};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The field is static and outlives a test, so a button left from an earlier activity would
        // give previewIcon a wrong answer.
        PreviewActivity.playPauseButton = null;
        for (int i = 0; i < SONGS.size(); i++) {
            String url = SONGS.get(i).getTrackUrl();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTHS[i], 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
            // With %20 in place of spaces, "one song.mp3" becomes "one%20song.mp3"; registering
            // both lets whichever spelling the service opens be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")), info);
        }
    }

    private Intent startIntent(String activity, int selected) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", SONGS)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    /**
     * Idles after the start so that work the service posted to the main looper has run before any
     * assertion.
     */
    private ServiceController<PlayerService> start(String activity, int selected) {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                startIntent(activity, selected)).create().startCommand(0, 1);
        idleFor(0);
        return controller;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Limited to the app's package, like the notification's buttons; the idle lets the receiver
     * run before the caller checks anything.
     */
    private void press(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idleFor(0);
    }

    /**
     * Searches from the newest broadcast, so repeated actions yield the latest one; it fails the
     * test if the action never appeared.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private View notificationView(PlayerService service) {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String songName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    /**
     * Expects the %20 spelling, so tracks 0 and 1 must be played through their escaped URLs; track
     * 2 reads the same either way.
     */
    private static void assertPlays(int track) {
        assertEquals(DataSource.toDataSource(SONGS.get(track).getTrackUrl().replace(" ", "%20")),
                shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private static int previewIcon() {
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startAnnouncesNotifiesAndPlaysTheSelectedStream() {
        PlayerService service = start("online", 1).get();

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("One", songName(service));
        assertPlays(1);
        assertEquals(LENGTHS[1], service.maxDurations());
    }

    @Test
    public void offlineKeepsTheLocalPath() {
        start("offline", 0);

        // In offline mode the path keeps its literal space.
        assertEquals(DataSource.toDataSource("/sdcard/Music/zero song.mp3"), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void pauseThenPlayResumesWhereItPausedAndSwapsTheIcons() {
        PlayerService service = start("online", 1).get();
        Robolectric.buildActivity(PreviewActivity.class).setup();
        // Moves the playback clock forward 5000 ms, so the paused position must be at least that.
        idleFor(5000);

        press(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        int paused = service.currentPositions();
        assertTrue(paused >= 5000);
        View view = notificationView(service);
        assertEquals(View.GONE, view.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.playys, previewIcon());

        // Time passing while paused must not move the position, so after play it equals the value
        // read at pause.
        idleFor(3000);
        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(paused, service.currentPositions());
        view = notificationView(service);
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.pausse, previewIcon());
    }

    private void assertChangedTo(PlayerService service, int track) {
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(track, change.getIntExtra("SELECT", -1));
        assertEquals(SONGS.get(track).getTrackId(), change.getStringExtra("TRACKID"));
        assertEquals(SONGS.get(track).getTrackLyrics(), change.getStringExtra("LYRICS"));
        assertEquals(SONGS.get(track).getTrackName(), songName(service));
        assertPlays(track);
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        // Starting on the last track, next must wrap to 0 and previous must wrap back to 2.
        PlayerService service = start("online", 2).get();

        press(PlayerService.NOTIFY_NEXT);
        assertChangedTo(service, 0);
        press(PlayerService.NOTIFY_PREVIOUS);
        assertChangedTo(service, 2);
    }

    @Test
    public void nextInMainModeAnnouncesTheTrackItPlays() {
        PlayerService service = start("main", 0).get();

        // Whatever track main mode picks, each change broadcast and the notification must name the
        // track stored in currentSelected.
        for (int i = 0; i < 20; i++) {
            press(PlayerService.NOTIFY_NEXT);
            assertChangedTo(service, PlayerService.currentSelected);
        }
    }

    @Test
    public void completionStepsOnWithWrapAndAnnouncesIt() {
        start("online", 2);

        // Running the clock for track 2's 63000 ms reaches completion, and playback wraps to track
        // 0.
        idleFor(LENGTHS[2]);
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("t0", completed.getStringExtra("TRACKID"));
        assertPlays(0);
    }

    @Test
    public void tappingTheNotificationOpensThePreview() throws Exception {
        PlayerService service = start("online", 1).get();

        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent carries the current selection and its lyrics, plus a NOTI marker
        // saying the notification opened it.
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("one words", opened.getStringExtra("LYRICS"));
        assertEquals("notification", opened.getStringExtra("NOTI"));
    }

    @Test
    public void boundScreenSeeksAndPlays() {
        ServiceController<PlayerService> controller = start("online", 0);
        // Pausing first shows that seekPosition also restarts playback.
        press(PlayerService.NOTIFY_PAUSE);

        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();
        service.seekPosition(30000);
        idleFor(0);
        assertEquals(30000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void aSecondStartReleasesTheFirstPlayerAndButtonsStillActOnce() {
        ServiceController<PlayerService> controller = start("online", 0);
        MediaPlayer first = PlayerService.mediaPlayer;

        // A second start command with start id 2 on the same service; its first player must reach
        // END, and a single next must move from 1 to 2, not skip further.
        controller.withIntent(startIntent("online", 1)).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        press(PlayerService.NOTIFY_NEXT);
        assertChangedTo(controller.get(), 2);
    }

    @Test
    public void destroyReleasesThePlayerAndUnregistersTheReceiver() {
        ServiceController<PlayerService> controller = start("online", 0);
        MediaPlayer player = PlayerService.mediaPlayer;

        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // After destroy no receiver is left for the button actions.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }

    @Test
    public void aScreenThatOnlyBindsCanUnbind() {
        // Bound but never started, so the service has no playlist; unbind and destroy must still
        // succeed.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create().bind();

        controller.unbind().destroy();
    }
}
