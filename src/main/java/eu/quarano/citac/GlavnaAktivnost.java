package eu.quarano.citac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Glavna aktivnost: player stranica (assets/index.html) u WebViewu.
 * Stranica javi stanje kroz most "Android", servis joj šalje naredbe kroz js().
 */
public class GlavnaAktivnost extends Activity {

    /**
     * Static handle to the single open player, so js() can reach the page from the service without
     * an instance.
     */
    private static GlavnaAktivnost otvorena;
    WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the page start playback on commands sent through js(), with no tap inside the
        // WebView.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new Most(), "Android");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        otvorena = this;
    }

    /** Most prema stranici: pozicije u ms */
    class Most {
        @JavascriptInterface public void osvjezi(String naslov, String autor, String cover,
                                                 boolean svira, long poz, long trajanje) {
            AudioServis.osvjezi(GlavnaAktivnost.this, naslov, autor, cover, svira, poz, trajanje);
        }
    }

    /** Naredba stranici otvorenog playera: play, pause, stop, back, fwd, seek:<sekunde> */
    static void js(String naredba) {
        GlavnaAktivnost a = otvorena;
        if (a != null) a.web.evaluateJavascript("citac('" + naredba + "')", null);
    }

    /** Dovodi otvoreni player naprijed, bez druge instance i bez ponovnog učitavanja */
    static Intent intentPlayer(Context c) {
        return new Intent(c, GlavnaAktivnost.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override protected void onDestroy() {
        // Cleared only if it is still this instance, so a newer player's handle survives the old
        // one's teardown.
        if (otvorena == this) otvorena = null;
        // Closing the player also stops the service and its notification.
        AudioServis.stani(this);
        super.onDestroy();
    }
}
