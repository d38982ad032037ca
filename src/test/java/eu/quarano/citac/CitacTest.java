/*
 * These tests drive the player the way the app wires it together: a Robolectric activity, its
 * "Android" bridge, and the AudioServis started by the Intent that the bridge sends. The helper
 * javi builds the activity once per test and calls the bridge's osvjezi with a fixed position of
 * 5000 and a duration of 60000 ms. It then starts the service with the Intent that call produced
 * and returns the posted notification. Tests then fire notification actions or session callbacks
 * and read the last JavaScript the WebView evaluated, to check that the command reached the page.
 */
package eu.quarano.citac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Čitač kako ga aplikacija spaja: aktivnost, njezin most "Android", AudioServis s Intentom koji je aktivnost poslala. */
@RunWith(RobolectricTestRunner.class)
public class CitacTest {

    /**
     * Built lazily by javi and then reused for the rest of the test. Until the first javi call it
     * is null, so obavijest and zadnjaNaredba must come after it.
     */
    private ActivityController<GlavnaAktivnost> aktivnost;
    private ServiceController<AudioServis> servis;

    /** Stranica javlja stanje kroz most; servis se pokreće Intentom koji je most poslao. */
    private Notification javi(String naslov, String autor, String cover, boolean svira) {
        // setup() runs onCreate, so web exists and the "Android" bridge is registered before it is
        // fetched below.
        if (aktivnost == null) aktivnost = Robolectric.buildActivity(GlavnaAktivnost.class).setup();
        GlavnaAktivnost a = aktivnost.get();
        ((GlavnaAktivnost.Most) shadowOf(a.web).getJavascriptInterface("Android"))
                .osvjezi(naslov, autor, cover, svira, 5000, 60000);
        // The bridge's osvjezi starts the service itself, so the test takes that exact Intent from
        // the queue instead of building its own.
        Intent it = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(AudioServis.AKCIJA_META, it.getAction());
        // The service is created only once, so later javi calls update the same instance and its
        // notification.
        if (servis == null) servis = Robolectric.buildService(AudioServis.class, it).create();
        servis.withIntent(it).startCommand(0, 1);
        return obavijest();
    }

    private Notification obavijest() {
        NotificationManager nm = aktivnost.get().getSystemService(NotificationManager.class);
        // The notification is looked up by the id the service posts it under, AudioServis.NOTIF.
        return shadowOf(nm).getNotification(AudioServis.NOTIF);
    }

    /**
     * This is null while nothing has been evaluated in this activity's WebView.
     */
    private String zadnjaNaredba() { return shadowOf(aktivnost.get().web).getLastEvaluatedJavascript(); }

    @Test public void startUcitavaStranicuSMostom() {
        GlavnaAktivnost a = Robolectric.buildActivity(GlavnaAktivnost.class).setup().get();
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(shadowOf(a.web).getJavascriptInterface("Android"));
        assertEquals("eu.quarano.citac", a.getPackageName());
    }

    @Test public void obavijestPokazujeStanjeStranice() {
        Notification n = javi("Knjiga", "Pisac", "", true);
        assertEquals(AudioServis.NOTIF, shadowOf(servis.get()).getLastForegroundNotificationId());
        assertEquals("Knjiga", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pisac", n.extras.getString(Notification.EXTRA_TEXT));
        // The four actions are, in order: back, play or pause, forward, stop.
        assertEquals(4, n.actions.length);
        assertEquals("\u221215", n.actions[0].title);
        assertEquals("Pauza", n.actions[1].title);
        assertEquals("+15", n.actions[2].title);
        assertEquals("Stani", n.actions[3].title);

        // With an empty title, the title falls back to "Čitač", and the text shows the playing
        // state, "Pauza" or "Svira".
        n = javi("", "", "", false);
        assertEquals("Sviraj", n.actions[1].title);
        assertEquals("\u010cita\u010d", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pauza", n.extras.getString(Notification.EXTRA_TEXT));
        n = javi("", "", "", true);
        assertEquals("Svira", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void gumbiObavijestiStizuDoStranice() {
        Notification n = javi("Knjiga", "Pisac", "", false);
        // Indexes match the action order. Action 1 sends "play" here because javi reported svira
        // as false.
        String[] naredbe = {"back", "play", "fwd", "stop"};
        for (int i = 0; i < 4; i++) {
            servis.withIntent(shadowOf(n.actions[i].actionIntent).getSavedIntent()).startCommand(0, 1);
            assertEquals("citac('" + naredbe[i] + "')", zadnjaNaredba());
        }
        // The "stop" action makes the service stop itself, yet the same controller still accepts
        // the next javi below.
        assertTrue(shadowOf(servis.get()).isStoppedBySelf());
        n = javi("Knjiga", "Pisac", "", true);
        servis.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
        assertEquals("citac('pause')", zadnjaNaredba());
    }

    @Test public void gumbiSesijeStizuDoStranice() throws Exception {
        javi("Knjiga", "Pisac", "", true);
        // Reaches the media session in the service field "sesija" and its internal callback stub,
        // to call it as the system would.
        ISessionCallback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(servis.get(), "sesija"), "mCbStub");
        // The seek arrives as 30000 ms and reaches the page as seconds: 30000 / 1000 gives
        // "seek:30.0".
        cb.onSeekTo("eu.quarano.citac", 0, 0, 30000);
        // Session callbacks are posted to the main looper, so it must idle before the result is
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("citac('seek:30.0')", zadnjaNaredba());
        cb.onNext("eu.quarano.citac", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("citac('fwd')", zadnjaNaredba());
    }

    @Test public void naslovnicaSeSkidaUObavijest() throws Exception {
        BufferedImage slika = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(slika, "png", png);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/cover.png", h -> {
            h.sendResponseHeaders(200, png.size()); h.getResponseBody().write(png.toByteArray()); h.close();
        });
        srv.createContext("/nema", h -> { h.sendResponseHeaders(404, -1); h.close(); });
        // The latch holds back the /sporo.png reply until the service has been destroyed.
        CountDownLatch stigni = new CountDownLatch(1);
        srv.createContext("/sporo.png", h -> {
            try { stigni.await(); } catch (InterruptedException e) {}
            h.sendResponseHeaders(200, png.size()); h.getResponseBody().write(png.toByteArray()); h.close();
        });
        srv.start();
        try {
            String adresa = "http://127.0.0.1:" + srv.getAddress().getPort();
            javi("Knjiga", "Pisac", adresa + "/nema", true);
            // The 404 download runs in the background, so the test waits and idles before checking
            // that no large icon was set.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(obavijest().getLargeIcon());

            javi("Knjiga", "Pisac", adresa + "/cover.png", true);
            // Polls for at most 100 × 50 ms = 5 s for the image to arrive.
            for (int i = 0; i < 100 && obavijest().getLargeIcon() == null; i++) {
                Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(obavijest().getLargeIcon());

            javi("Knjiga", "Pisac", adresa + "/sporo.png", true); // servis stane prije nego naslovnica stigne
            // The cover now arrives after the service is gone. The test only requires that
            // handling it does not throw.
            servis.destroy(); stigni.countDown();
            Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle();
        } finally { srv.stop(0); }
    }

    @Test public void obavijestOtvaraPlayer() {
        Notification n = javi("Knjiga", "Pisac", "", true);
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GlavnaAktivnost.class.getName(), it.getComponent().getClassName());
        // The content intent must carry the same NEW_TASK, CLEAR_TOP and SINGLE_TOP flags that
        // intentPlayer sets.
        assertEquals(GlavnaAktivnost.intentPlayer(aktivnost.get()).getFlags(), it.getFlags());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
    }

    @Test public void zatvaranjeAktivnostiZaustavljaServis() {
        javi("Knjiga", "Pisac", "", true);
        // onDestroy clears the static reference to the open activity and calls AudioServis.stani,
        // which shows up below as a stopped service.
        aktivnost.destroy();
        Intent it = shadowOf(aktivnost.get().getApplication()).getNextStoppedService();
        assertEquals(AudioServis.class.getName(), it.getComponent().getClassName());
        GlavnaAktivnost.js("play"); // nema otvorenog playera: ništa
        assertNull(zadnjaNaredba());
    }
}
