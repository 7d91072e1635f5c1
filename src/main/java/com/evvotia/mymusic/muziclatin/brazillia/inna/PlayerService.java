/*
 * Plays a list of tracks in a foreground service with one MediaPlayer and a custom notification
 * whose buttons send broadcasts back into the service. A start command supplies the list, the
 * selected index and a mode string; it then announces the start, posts the notification, replaces
 * the player and registers the button receiver once. After that, notification buttons, completion
 * callbacks and bound callers move the shared index, rebuild the player for the new URL and
 * broadcast the change within the app. The player, list, index and duration are static, so they
 * are shared across instances and readable by other classes without binding.
 */
package com.evvotia.mymusic.muziclatin.brazillia.inna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Actions broadcast only to this app's package: CHANGE after a track change from a button or a
     * bound caller, START after a start command, and COMPLETED when a track ends and the next one
     * begins.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_COMPLETED = "com.evvotia.mymusic.muziclatin.brazillia.inna.PlayerService.ACTION_PLAY_COMPLETED";
    /**
     * The single active player; each track change releases it and builds a new one, so it is
     * briefly null in between.
     */
    public static MediaPlayer mediaPlayer = null;
    public final static String INTENT_BASE_NAME = "com.evvotia.mymusic.muziclatin.brazillia.inna.PlayerService";
    /**
     * Button actions are the base name, then "music", then a suffix; NOTIFY_NEXT, for example,
     * ends in "musicplayer.next". They filter the receiver and label the PendingIntents built in
     * setListeners.
     */
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "music" + "player.close";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "music" + "player.previous";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "music" + "player.next";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "music" + "player.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "music" + "player.pause";
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Replaced as a whole by each start command; currentSelected indexes it, and the handlers wrap
     * that index to stay within 0 to size-1.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    public static int currentSelected;
    /**
     * Duration in milliseconds of the last prepared track; it is 0 until the first preparation
     * finishes.
     */
    public static int durt = 0;
    public static String trackID;
    /**
     * Mode string from the start intent: "offline" keeps track URLs raw, and "main" makes each
     * change pick a random track.
     */
    public static String currentActivity;
    public static String track_url_start;
    final IBinder mBinder = new PlayerBinder();
    /**
     * Set once the first start command has registered playerReceiver; a bound-only service has none.
     */
    boolean receiverRegistered;
    /**
     * NOTIFY_PLAY and NOTIFY_PAUSE both call pauseTrack, which toggles playback; they differ only
     * in which button they show. Every branch posts again under id 5, so the visible notification
     * is refreshed.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // notificationBuilder is set by noti, which onStartCommand runs before it registers
            // this receiver.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause,
                        View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play,
                        View.GONE);
                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause,
                        View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play,
                        View.VISIBLE);
                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Next wraps around: with 3 songs at index 2 the index becomes 0. In "main" mode
                // changeTrack then replaces it with a random index.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process instead of stopping the service normally.
                System.exit(0);

            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Previous wraps the other way: index 0 with 3 songs becomes 2.
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            }
        }
    };


    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent must carry a Serializable "SONGS" list and an "ACTIVITY" string, or the calls
        // below throw; "SELECTED" defaults to 0.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops any earlier foreground notification before noti posts a new one.
        stopForeground(true);

        // local files keep their path as is, streams get spaces escaped
        track_url_start = songArray.get(currentSelected).getTrackUrl();
        track_url_start = track_url_start.replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }


        // Announce the newly started track
        Intent in = new Intent();
        in.setAction(ACTION_PLAY_START);
        in.setPackage(getPackageName());
        in.putExtra("SELECT", currentSelected);
        sendBroadcast(in);

        // Runs before the player is built, so notificationBuilder exists before any button
        // broadcast can arrive.
        noti(songArray, currentSelected);

        // Stops and frees the previous player, so two tracks never play at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        // A new player is idle, so this branch runs on each call.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the prepared callback comes later through the
                // thread's looper, so the listener set next still receives it.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // Until this runs, maxDurations still returns the previous track's
                        // duration, or 0.
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                // A bad URL or I/O failure is only printed; the player stays unprepared and
                // nothing reports the failure.
                e.printStackTrace();
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);

        // RECEIVER_NOT_EXPORTED exists only from API 33; with it, only this app's broadcasts reach
        // the receiver. It is registered once, so each button press acts once after later starts.
        if (!receiverRegistered) {
            receiverRegistered = true;
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                registerReceiver(playerReceiver,
                        intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(playerReceiver,
                        intentFilter);
            }
        }


        // If the process is killed, the service is not restarted with a null intent, which this
        // method could not read.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay and sets PreviewActivity's static button icon: "pausse"
     * when playback resumed, "playys" when it paused. Does nothing when there is no player.
     */
    public void pauseTrack() {
        Drawable drawable;
        if (mediaPlayer != null) {
            if (mPausePlay(currentSelected)) {
                Resources res = getResources();
                // The theme-aware getDrawable exists from API 21, LOLLIPOP, on; older versions use
                // the one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                Resources res = getResources();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * In "main" mode the given index is overwritten by a uniform random one in 0 to size-1, which
     * can repeat the current track. The player is then rebuilt as in onStartCommand, except that
     * stop is called unconditionally.
     */
    public void changeTrack(int selected) {
        currentSelected = selected;

        if (currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }

        track_url_start = songArray.get(currentSelected).getTrackUrl();
        track_url_start = track_url_start.replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Announce the track change
        Intent in = new Intent();
        in.setAction(ACTION_PLAY_CHANGE);
        in.setPackage(getPackageName());
        // SELECT, TRACKID and LYRICS all describe the track actually chosen, in "main" mode too.
        in.putExtra("SELECT", currentSelected);
        in.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        in.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(in);

        if (mediaPlayer != null) {
            // stop comes before release so the old track ends before the new player starts
            // preparing.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // notificationBuilder stays null until noti has run, so the notification is updated only
        // after a start command.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused. mediaPlayer must be
     * non-null; pauseTrack checks this before calling.
     */
    public boolean mPausePlay(int currentSelect) {
        boolean flag = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            flag = false;
        } else {
            mediaPlayer.start();
            flag = true;
        }
        return flag;
    }

    /**
     * Position is in milliseconds; playback starts afterwards even if it was paused.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    public int maxDurations() {
        return durt;
    }

    public int currentPositions() {
        // Milliseconds from the start of the current track.
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get PlayerBinder, which hands them this service instance directly.
        return mBinder;

    }

    /**
     * Advances with wrap-around (5 songs at index 4 go to 0), then picks at random in "main" mode.
     * Unlike changeTrack, it rebuilds the whole notification through noti.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }

        if (currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }

        track_url_start = songArray.get(currentSelected).getTrackUrl();
        track_url_start = track_url_start.replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Announce that the next track starts after completion
        Intent in = new Intent();
        in.setAction(ACTION_PLAY_COMPLETED);
        in.setPackage(getPackageName());
        // As in changeTrack, SELECT here is the index actually played.
        in.putExtra("SELECT", currentSelected);
        in.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(in);

        // Posts the notification again with the new track's name and launch extras.
        noti(songArray, currentSelected);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops only while playing, then always releases and clears the static reference.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Unregistering a receiver that was never registered throws, so the flag guards it.
        if (playerReceiver != null && receiverRegistered) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The launch PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so each call replaces
     * the extras of the same PendingIntent. Every startForeground call uses id 5, so all of them
     * update one notification.
     */
    public void noti(ArrayList<ItemListTrack> songs, int selected) {
        Intent launchIntent = new Intent(this, PreviewActivity.class);
        launchIntent.putExtra("SELECT", selected);
        launchIntent.putExtra("LYRICS", songs.get(selected).getTrackLyrics());
        launchIntent.putExtra("NOTI", "notification");
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songs.get(selected).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent).setCustomContentView(contentView)
        ;

        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songs.get(selected).getTrackName());
        // Wires the buttons on the same RemoteViews object the builder holds as its custom view.
        setListeners(contentView);

        startForeground(5, notificationBuilder.build());
    }

    /**
     * All five PendingIntents share request code 0 but differ in action, so they stay distinct.
     * Setting the package keeps each broadcast inside this app. Any exception is printed and the
     * remaining buttons are left unwired.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            previous.setPackage(getPackageName());
            PendingIntent btPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, btPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            close.setPackage(getPackageName());
            PendingIntent btClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, btClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pause.setPackage(getPackageName());
            PendingIntent btPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, btPause);

            Intent next = new Intent(NOTIFY_NEXT);
            next.setPackage(getPackageName());
            PendingIntent btNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, btNext);

            Intent play = new Intent(NOTIFY_PLAY);
            play.setPackage(getPackageName());
            PendingIntent btPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, btPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }
}
