/*
 * A foreground service that mirrors the playback state reported by GlavnaAktivnost into a
 * MediaSession and a media-style notification, and sends button presses back to it as command
 * strings through GlavnaAktivnost.js. It holds no player of its own. The activity calls osvjezi,
 * which delivers a META intent. onStartCommand copies the extras into fields, then rebuilds the
 * session and the notification and starts a cover download. That download runs on its own thread
 * and applies its bitmap through the main-thread handler, so every field is written on the main
 * thread.
 */
package eu.quarano.citac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Foreground servis za pozadinsko sviranje.
 * Istovremeno drži MediaSession (gumbi na zaključanom zaslonu / slušalicama).
 */
public class AudioServis extends Service {

    static final String KANAL = "citac-audio";
    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    static final int NOTIF = 17;
    /**
     * onStartCommand dispatches on these action strings. PLAY to FWD come from notification
     * buttons, and META carries fresh state from the activity.
     */
    static final String AKCIJA_PLAY = "eu.quarano.citac.PLAY";
    static final String AKCIJA_PAUSE = "eu.quarano.citac.PAUSE";
    static final String AKCIJA_STOP = "eu.quarano.citac.STOP";
    static final String AKCIJA_BACK = "eu.quarano.citac.BACK";
    static final String AKCIJA_FWD = "eu.quarano.citac.FWD";
    static final String AKCIJA_META = "eu.quarano.citac.META";

    /**
     * Brings the downloaded cover back to the main thread, which owns the session and the fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaSession sesija;
    /**
     * Defaults in effect until the first META intent arrives.
     */
    private String naslov = "\u010cita\u010d", autor = "", coverUrl = "";
    private boolean svira = false;
    private long pozMs = 0, trajanjeMs = 0;
    /**
     * coverUcitan is the URL that coverBmp was decoded from, so the same URL is not downloaded
     * twice.
     */
    private Bitmap coverBmp; private String coverUcitan = "";

    /** Statički pozivi iz aktivnosti */
    public static void osvjezi(Context c, String naslov, String autor, String cover,
                               boolean svira, long poz, long duz) {
        Intent it = new Intent(c, AudioServis.class);
        it.setAction(AKCIJA_META);
        // Nulls become empty strings here, and onStartCommand also guards against missing extras.
        it.putExtra("naslov", naslov != null ? naslov : "");
        it.putExtra("autor", autor != null ? autor : "");
        it.putExtra("cover", cover != null ? cover : "");
        it.putExtra("svira", svira);
        it.putExtra("poz", poz);
        it.putExtra("trajanje", duz);
        // startForegroundService obliges the service to call startForeground soon, which both
        // onCreate and the META branch do.
        c.startForegroundService(it);
    }
    /**
     * Stops the service, which leads to onDestroy and the release of the session and bitmap.
     */
    public static void stani(Context c) { c.stopService(new Intent(c, AudioServis.class)); }

    @Override public void onCreate() {
        super.onCreate();
        // notifikacijski kanal BEZ zvuka
        NotificationChannel k = new NotificationChannel(KANAL, "\u010cita\u010d audio",
                NotificationManager.IMPORTANCE_DEFAULT);
        k.setDescription("Sviranje i \u010ditanje na glas");
        k.setSound(null, null);
        k.enableVibration(false);
        k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // getSystemService may return null, in which case the channel is simply not created.
        if (nm != null) nm.createNotificationChannel(k);

        // MediaSession za gumbe na zaključanom zaslonu / slušalicama
        sesija = new MediaSession(this, "citac");
        // Each transport control only forwards a word. Rewind and skip-previous both become
        // "back", and fast-forward and skip-next both become "fwd".
        sesija.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { GlavnaAktivnost.js("play"); }
            @Override public void onPause() { GlavnaAktivnost.js("pause"); }
            @Override public void onStop() { GlavnaAktivnost.js("stop"); }
            @Override public void onRewind() { GlavnaAktivnost.js("back"); }
            @Override public void onFastForward() { GlavnaAktivnost.js("fwd"); }
            @Override public void onSkipToPrevious() { GlavnaAktivnost.js("back"); }
            @Override public void onSkipToNext() { GlavnaAktivnost.js("fwd"); }
            // Session positions are in milliseconds but the command carries seconds, so pos 90500
            // becomes "seek:90.5".
            @Override public void onSeekTo(long pos) { GlavnaAktivnost.js("seek:" + (pos/1000.0)); }
        });
        sesija.setActive(true);
        // Started right away so the service is in the foreground as soon as it is created.
        startForegroundNotif();
    }

    @Override public int onStartCommand(Intent it, int flags, int id) {
        // A sticky restart delivers a null intent. akcija is then empty and falls through to the
        // last else, which only reposts the notification.
        String akcija = it == null ? "" : it.getAction();
        if (AKCIJA_PLAY.equals(akcija)) GlavnaAktivnost.js("play");
        else if (AKCIJA_PAUSE.equals(akcija)) GlavnaAktivnost.js("pause");
        else if (AKCIJA_STOP.equals(akcija)) { GlavnaAktivnost.js("stop"); stopSelf(); return START_NOT_STICKY; }
        else if (AKCIJA_BACK.equals(akcija)) GlavnaAktivnost.js("back");
        else if (AKCIJA_FWD.equals(akcija)) GlavnaAktivnost.js("fwd");
        else if (AKCIJA_META.equals(akcija) && it != null) {
            naslov = it.getStringExtra("naslov");
            // A missing or empty title reverts to the default, while a missing author or cover
            // becomes an empty string.
            if (naslov == null || naslov.isEmpty()) naslov = "\u010cita\u010d";
            autor = it.getStringExtra("autor"); if (autor == null) autor = "";
            coverUrl = it.getStringExtra("cover"); if (coverUrl == null) coverUrl = "";
            svira = it.getBooleanExtra("svira", false);
            pozMs = it.getLongExtra("poz", 0);
            trajanjeMs = it.getLongExtra("trajanje", 0);
            // The session and notification are refreshed first with the current cover, and then
            // the download may refresh them again once a new bitmap is ready.
            osviježiSesiju(); startForegroundNotif(); skiniCover();
        } else startForegroundNotif(); // osiguraj da je foreground aktivan
        return START_STICKY;
    }

    /**
     * Rebuilds the whole metadata and playback state from the fields on every call instead of
     * patching them.
     */
    private void osviježiSesiju() {
        if (sesija == null) return;
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, naslov)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, autor)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, naslov)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, autor)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0, trajanjeMs));
        // A recycled bitmap must not be handed to the session.
        if (coverBmp != null && !coverBmp.isRecycled()) {
            mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverBmp);
            mb.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, coverBmp);
        }
        sesija.setMetadata(mb.build());
        // Speed is 1 while playing and 0 when paused, so lock-screen progress advances only during
        // playback. The position is clamped to at least 0.
        int stanje = svira ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        PlaybackState ps = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_FAST_FORWARD
                        | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(stanje, Math.max(0, pozMs), svira ? 1f : 0f)
                .build();
        sesija.setPlaybackState(ps);
    }

    /**
     * Each button gets its own request code (2 to 5). FLAG_UPDATE_CURRENT lets a reused code carry
     * the current action.
     */
    private PendingIntent pi(String akcija, int kod) {
        Intent it = new Intent(this, AudioServis.class); it.setAction(akcija);
        return PendingIntent.getService(this, kod, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startForegroundNotif() {
        // Tapping the notification or the session opens the player screen.
        PendingIntent openIt = PendingIntent.getActivity(this, 0, GlavnaAktivnost.intentPlayer(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (sesija != null) sesija.setSessionActivity(openIt);

        // The middle button flips with svira. While playing it shows pause and sends PAUSE, and
        // otherwise it shows play and sends PLAY.
        int ikonaPP = svira ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String akcijaPP = svira ? AKCIJA_PAUSE : AKCIJA_PLAY;
        String naslovPP = svira ? "Pauza" : "Sviraj";

        Notification.Builder b = new Notification.Builder(this, KANAL)
                .setContentTitle(naslov)
                .setContentText(autor.isEmpty() ? (svira ? "Svira" : "Pauza") : autor)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(openIt)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_rew, "\u221215", pi(AKCIJA_BACK, 2))
                .addAction(ikonaPP, naslovPP, pi(akcijaPP, 3))
                .addAction(android.R.drawable.ic_media_ff, "+15", pi(AKCIJA_FWD, 4))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stani", pi(AKCIJA_STOP, 5));
        if (coverBmp != null && !coverBmp.isRecycled()) b.setLargeIcon(coverBmp);
        // Actions are indexed 0 back, 1 play/pause, 2 forward and 3 stop, so the compact view
        // shows all of them except stop.
        Notification.MediaStyle st = new Notification.MediaStyle()
                .setMediaSession(sesija.getSessionToken())
                .setShowActionsInCompactView(0,1,2);
        b.setStyle(st);
        Notification n = b.build();
        // From Q on, the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF, n);
    }

    /**
     * Skipped when there is no URL or the bitmap for it is already loaded. The download uses
     * 8-second timeouts, and on any failure the old cover stays.
     */
    private void skiniCover() {
        final String uk = coverUrl;
        if (uk.isEmpty() || uk.equals(coverUcitan)) return;
        new Thread(() -> {
            Bitmap b = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(uk).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setInstanceFollowRedirects(true);
                try (InputStream in = c.getInputStream()) { b = BitmapFactory.decodeStream(in); }
            } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
            if (b == null) return;
            final Bitmap fb = b;
            // Field writes and session updates happen on the main thread.
            handler.post(() -> {
                // onDestroy sets sesija to null, so a late download is dropped here.
                if (sesija == null) return; // servis je u međuvremenu uništen
                // The old bitmap is recycled only after the new one is ready, and never if it is
                // the same object.
                if (coverBmp != null && coverBmp != fb) coverBmp.recycle();
                coverBmp = fb; coverUcitan = uk;
                osviježiSesiju(); startForegroundNotif();
            });
        }).start();
    }

    @Override public void onDestroy() {
        // Nulling sesija is what stops pending cover callbacks from touching a released session.
        if (sesija != null) { sesija.setActive(false); sesija.release(); sesija = null; }
        if (coverBmp != null) { coverBmp.recycle(); coverBmp = null; }
        // true also removes the notification.
        stopForeground(true); super.onDestroy();
    }

    /**
     * Binding is not supported, so the service is driven only by start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
