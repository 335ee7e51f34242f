/*
 * Runs NewWorkActivity against a small HTTPS shop started on localhost, covering a shared link
 * that is fetched, reviewed and saved, and pasted links that are refused or fail. serveShop builds
 * one TLS context from a PKCS12 resource and uses it both for the server and as the default
 * HttpsURLConnection factory, so clients in this process trust the local certificate. The server
 * answers a product page, its .json and a photo, and gives 404 for every other path. The saved
 * record and photo are read back from files/records, and the next started activity is checked to
 * be MainActivity showing the new work.
 */
package com.norbero.nfc.signer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Jobs 1-3 against a shop served over HTTPS on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewWorkActivityTest {

    private HttpsServer server;
    private String base;
    private byte[] jpeg;

    @Before
    public void serveShop() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so a client accepts the server's own
        // certificate.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The default applies to every HttpsURLConnection opened afterwards in this JVM, not only
        // to this test's connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        try (InputStream in = getClass().getResourceAsStream("/photo.jpg")) {
            jpeg = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        base = "https://localhost:" + server.getAddress().getPort();
        String page = "<html><head><title>Blue Hour | Shop</title></head></html>";
        // Product JSON in Shopify's shape: body_html carries an escaped ampersand plus Year and
        // Medium lines split by a br, and the image src points back at this server.
        String product = "{\"product\":{\"id\":42,\"title\":\"Blue Hour\",\"vendor\":\"Ana Lee\","
                + "\"product_type\":\"Painting\",\"body_html\":\"<p>Quiet &amp; blue.</p>"
                + "<p>Year: 2021<br>Medium: oil on canvas</p>\",\"image\":{\"src\":\"" + base + "/photo.jpg\"}}}";
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only three paths answer; any other path, such as /products/gone, gets a 404 whose
            // length -1 means no body is sent.
            byte[] body = path.equals("/products/blue-hour") ? page.getBytes(UTF_8)
                    : path.equals("/products/blue-hour.json") ? product.getBytes(UTF_8)
                    : path.equals("/photo.jpg") ? jpeg : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            // Closing the exchange ends the response, even when no body was written.
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void sharedLinkIsFetchedReviewedAndSaved() throws Exception {
        // The query stays in the link, which the record must store unchanged, while the JSON comes
        // from /products/blue-hour.json.
        String link = base + "/products/blue-hour?variant=7";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this: " + link + " !");
        NewWorkActivity a = Robolectric.buildActivity(NewWorkActivity.class, share).setup().get();
        View use = a.findViewById(R.id.use);
        // Fetching happens off the main thread, and the use button appears only once the draft is
        // ready.
        TestSupport.await(() -> use.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.photo).getVisibility());
        // For this product parse gives values for work, title, artist, year, artform, medium and
        // statement, and none for series, size or notes; the message must read seven of ten.
        assertEquals(a.getString(R.string.fields_found, 7, 10, ""), text(a, R.id.message));

        // The files are read right after the click with no wait, so saving must finish before
        // performClick returns.
        use.performClick();
        File dir = new File(a.getFilesDir(), "records");
        JSONObject r = new JSONObject(new String(Files.readAllBytes(new File(dir, "blue-hour.json").toPath()), UTF_8));
        assertEquals("blue-hour", r.getString("id"));
        assertEquals("Blue Hour", r.getString("title"));
        // The year must be stored as the number 2021, not as the text of the description line.
        assertEquals(2021, r.get("year"));
        // Lower-case hex of the photo's SHA-256, zero-padded to 64 digits by %064x.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(jpeg)));
        assertEquals(sha, r.getJSONArray("photos").getJSONObject(0).getString("sha256"));
        assertEquals(link, r.getJSONObject("source").getString("url"));
        assertEquals(42, r.getJSONObject("source").getLong("product_id"));
        // The photo is saved under the id followed by "-1.jpg", byte for byte the served file.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(dir, "blue-hour-1.jpg").toPath()));

        // Saving starts MainActivity, and launching it from that intent shows the work_added
        // status for the new id.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.work_added, "blue-hour"), text(main, R.id.status));
    }

    @Test
    public void pastedLinksAndWhatSaveRefuses() throws Exception {
        NewWorkActivity a = Robolectric.buildActivity(NewWorkActivity.class).setup().get();
        EditText url = a.findViewById(R.id.url);
        View use = a.findViewById(R.id.use);
        // The text holds no https link, so the refusal is checked at once, with no wait.
        url.setText("only http://localhost/products/blue-hour");
        a.findViewById(R.id.fetch).performClick();
        assertEquals(a.getString(R.string.paste_https), text(a, R.id.message));

        // A product path the server does not know gives a 404, which is shown with the full link
        // in read_failed while the use button stays hidden.
        String missing = base + "/products/gone";
        url.setText(missing);
        a.findViewById(R.id.fetch).performClick();
        String failed = a.getString(R.string.read_failed, "HTTP 404 for " + missing);
        TestSupport.await(() -> text(a, R.id.message).equals(failed));
        assertEquals(View.GONE, use.getVisibility());

        url.setText("Here: " + base + "/products/blue-hour");
        // The keyboard's Go action starts a fetch just as the button does.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestSupport.await(() -> use.getVisibility() == View.VISIBLE);
        // Field 0 holds the id, and a space in it must be refused as id_invalid.
        field(a, 0).setText("blue hour");
        use.performClick();
        assertEquals(a.getString(R.string.id_invalid), text(a, R.id.message));
        field(a, 0).setText("blue-hour");
        // A title of only white space counts as missing.
        field(a, 1).setText(" ");
        use.performClick();
        assertEquals(a.getString(R.string.title_required), text(a, R.id.message));
        // Neither refusal writes anything, so the records folder must not even exist.
        assertFalse(new File(a.getFilesDir(), "records").exists());
    }

    /**
     * The fields are TextInputLayout rows, in order, inside R.id.fields.
     */
    private static EditText field(NewWorkActivity a, int i) {
        LinearLayout fields = a.findViewById(R.id.fields);
        return ((TextInputLayout) fields.getChildAt(i)).getEditText();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
