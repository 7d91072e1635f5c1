/*
 * Replays a playlist through PlayerService under Robolectric and prints what the service shows
 * after each step. The run method reads the tracks, registers each URL with ShadowMediaPlayer,
 * starts the service and calls press for every step. Each step then ends in report, which reads
 * the notification, the static player, the binder and any broadcasts sent since the step began.
 * The broadcast index taken before each step is what keeps every printed line limited to that
 * step's own broadcasts.
 */
package com.evvotia.mymusic.muziclatin.brazillia.inna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: does the host's part for PlayerService under Robolectric, whose ShadowMediaPlayer is
 * the stand-in player. Starts the service on the playlist in -Dsongs (one track a line:
 * id|name|url|lyrics|seconds), then does the steps in -Dpress and prints a line after each.
 * Left out of the test run; run it with -Dtest=PlayerServiceStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceStart {
    /**
     * Step words that act like notification buttons, each mapped to the action that press
     * broadcasts.
     */
    private static final Map<String, String> BUTTONS = Map.of(
            "previous", PlayerService.NOTIFY_PREVIOUS, "next", PlayerService.NOTIFY_NEXT,
            "pause", PlayerService.NOTIFY_PAUSE, "play", PlayerService.NOTIFY_PLAY,
            "close", PlayerService.NOTIFY_CLOSE);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each registered data source back to its URL text as written, so report can print a
     * readable name; both spellings of a URL are kept.
     */
    private final Map<DataSource, String> sources = new HashMap<>();
    private ServiceController<PlayerService> controller;

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        // With no -Dsongs property, the playlist is read from playlist.txt in the working
        // directory; blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs", "playlist.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The limit of -1 keeps empty trailing fields, so an empty field still counts; a line
            // with fewer than five fields throws on the missing index.
            String[] field = line.split("\\|", -1);
            songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
            // The last field is a length in seconds, turned into milliseconds, so "61" gives a
            // 61000 ms track; a non-number throws NumberFormatException.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(field[4].trim()) * 1000, 0);
            // Each URL is registered both as written and with spaces as %20, because the service
            // may open either spelling; "a b.mp3" also registers "a%20b.mp3".
            for (String url : new String[] {field[2], field[2].replaceAll(" ", "%20")}) {
                sources.put(DataSource.toDataSource(url), url);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
            }
        }
        Intent start = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.getInteger("selected", 0))
                .putExtra("ACTIVITY", System.getProperty("activity", "online"));
        // Broadcasts already recorded before the start are skipped in the report.
        int from = shadowOf(app).getBroadcastIntents().size();
        controller = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        report("start", from, "");
        // With no -Dpress property the split yields one empty step, so only the start line is
        // printed.
        for (String step : System.getProperty("press", "").split(",")) {
            if (!step.trim().isEmpty()) {
                press(step.trim());
            }
        }
    }

    private void press(String step) throws Exception {
        PlayerService service = controller.get();
        String[] parts = step.split(":");
        String extra = "";
        int from = shadowOf(app).getBroadcastIntents().size();
        if (BUTTONS.containsKey(step)) {
            // the button's own broadcast is not listed among the service's
            app.sendBroadcast(new Intent(BUTTONS.get(step)).setPackage(app.getPackageName()));
            // sendBroadcast records the button intent among the broadcasts, so the index moves
            // past it.
            from++;
        } else if (step.equals("tap")) {
            // Fires the notification's content intent, then builds the activity it started; from
            // then on playPauseButton is set and every report also shows the preview icon.
            shadowOf(service).getLastForegroundNotification().contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(PreviewActivity.class, opened).setup();
            extra = " | opened " + opened.getComponent().getShortClassName() + " " + opened.getExtras();
        } else if (step.equals("end")) {
            // Advances the main looper by the time left in the current track, so the player
            // reaches completion.
            idleFor(service.maxDurations() - service.currentPositions());
        } else if (parts[0].equals("seek") || parts[0].equals("track")) {
            // Seek and track go through the binder, as a bound screen would; a step without a
            // number after the colon throws on the missing part.
            PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService();
            if (parts[0].equals("seek")) {
                bound.seekPosition(Integer.parseInt(parts[1]));
            } else {
                bound.changeTrack(Integer.parseInt(parts[1]));
            }
        } else {
            // An unknown step ends the whole run with this exception.
            throw new IllegalArgumentException("unknown step: " + step);
        }
        report(step, from, extra);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Prints what the service shows after a step: notification, player, binder and broadcasts. */
    private void report(String step, int from, String extra) {
        // Runs pending main-looper work first, so the report sees the state the step produced.
        idleFor(0);
        PlayerService service = controller.get();
        // Applies the notification's RemoteViews to a throwaway parent to read the song name and
        // which button is visible.
        View view = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        StringBuilder line = new StringBuilder(step).append(" | notification: ")
                .append(((TextView) view.findViewById(R.id.player_song_name)).getText())
                .append(view.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE ? ", pause shows" : "")
                .append(view.findViewById(R.id.player_play).getVisibility() == View.VISIBLE ? ", play shows" : "");
        // The player part is left out while the static player is null.
        if (PlayerService.mediaPlayer != null) {
            PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService();
            // Prints null if the player's data source was never registered in sources.
            line.append(" | player: ").append(sources.get(shadowOf(PlayerService.mediaPlayer).getDataSource()))
                    .append(PlayerService.mediaPlayer.isPlaying() ? ", playing " : ", not playing ")
                    .append(bound.currentPositions()).append('/').append(bound.maxDurations()).append(" ms");
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size())) {
            line.append(" | broadcast ").append(intent.getAction()).append(' ').append(intent.getExtras());
        }
        if (PreviewActivity.playPauseButton != null) {
            int icon = shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
            line.append(" | preview icon: ").append(app.getResources().getResourceEntryName(icon));
        }
        System.out.println(line.append(extra));
    }
}
