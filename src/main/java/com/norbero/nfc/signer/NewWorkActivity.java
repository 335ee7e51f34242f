/*
 * Builds a new artwork record from a web link. The link comes from the URL field or from text
 * shared into the activity. A background thread downloads the page, an optional product JSON and
 * the main image, and `ArtworkSource.parse` turns them into a draft. The UI thread then fills ten
 * editable fields and shows the photo, and a counter lets only the latest fetch land. Saving
 * validates the form, builds an ordered record with the photo hash and source details, stores it
 * through `LocalRecords`, notes the id in preferences and returns to `MainActivity`; it reads
 * `draft`, `photo` and the photo size, which only `show` sets.
 */
package com.norbero.nfc.signer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Adds an artwork from the web: paste or share a URL, review what was lifted, edit, save. */
public class NewWorkActivity extends AppCompatActivity {

    /**
     * Sent as the User-Agent on every request that `get` makes.
     */
    private static final String UA = "Mozilla/5.0 (Android) ArtworkTags/1.0";
    /**
     * Longest side in pixels. It is both the width requested from the Shopify CDN and the limit
     * `shrink` enforces.
     */
    private static final int MAX_SIDE = 1600;

    /**
     * Parallel to `LABELS` by index, and this order is the order of the form. The keys must match
     * those used in `show`, `save` and `text`.
     */
    private static final String[] FIELDS = {
            "id", "title", "artist", "year", "series", "artform", "medium", "size", "notes", "statement"};
    private static final int[] LABELS = {
            R.string.f_id, R.string.f_title, R.string.f_artist, R.string.f_year, R.string.f_series,
            R.string.f_artform, R.string.f_medium, R.string.f_size, R.string.f_notes, R.string.f_statement};

    private EditText url;
    private LinearProgressIndicator progress;
    private TextView message;
    private ImageView photoView;
    private LinearLayout fields;
    private MaterialButton use;
    /**
     * Keyed by `FIELDS` names; the insertion order follows the form.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();

    /**
     * Set together in `show` from a successful fetch and read by `save`.
     */
    private ArtworkSource.Draft draft;
    private byte[] photo;
    private int photoW;
    private int photoH;
    /**
     * Counts fetches started. It is incremented and compared only on the UI thread, the
     * comparisons running inside `runOnUiThread`.
     */
    private int fetches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_work);

        url = findViewById(R.id.url);
        progress = findViewById(R.id.progress);
        message = findViewById(R.id.message);
        photoView = findViewById(R.id.photo);
        fields = findViewById(R.id.fields);
        use = findViewById(R.id.use);

        MaterialToolbar bar = findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(v -> finish());

        for (int i = 0; i < FIELDS.length; i++) {
            TextInputLayout layout = new TextInputLayout(this, null,
                    com.google.android.material.R.attr.textInputOutlinedStyle);
            layout.setHint(LABELS[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels; for example, a density of 2.0 gives a 16 px gap.
            lp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);

            TextInputEditText input = new TextInputEditText(layout.getContext());
            if (FIELDS[i].equals("statement")) {
                input.setMinLines(2);
            }
            layout.addView(input);
            fields.addView(layout, lp);
            inputs.put(FIELDS[i], input);
        }

        findViewById(R.id.fetch).setOnClickListener(v -> fetch());
        // The keyboard's Go action starts the same fetch, and returning true consumes the action.
        url.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                fetch();
                return true;
            }
            return false;
        });
        use.setOnClickListener(v -> save());

        // Share-to: the shared text arrives as an extra; prefill and go.
        String shared = ArtworkSource.extractUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        // `extractUrl` returns null when the extra is missing or holds no link, so a normal launch
        // just shows the empty form.
        if (shared != null) {
            url.setText(shared);
            fetch();
        }
    }

    private void fetch() {
        // Without a usable link nothing is downloaded; only a hint is shown.
        String link = ArtworkSource.extractUrl(url.getText().toString());
        if (link == null) {
            message.setText(R.string.paste_https);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        message.setText(getString(R.string.reading_link, link));
        // Hides the save button while loading, so the previous draft cannot be saved while a new
        // one is on its way.
        use.setVisibility(View.GONE);
        // Only the latest fetch may fill the form.
        int n = ++fetches;

        // Each request carries its number `n`. If fetch 1 finishes after fetch 2 started, its 1
        // differs from `fetches` (2), so its result is dropped.
        new Thread(() -> {
            try {
                // The page is capped at 3,000,000 bytes and is always decoded as UTF-8.
                String html = new String(get(link, 3_000_000), StandardCharsets.UTF_8);
                JSONObject product = null;
                String jsonUrl = ArtworkSource.shopifyJsonUrl(link);
                // The product JSON is optional. Any failure leaves `product` null, and `parse`
                // works from the HTML alone.
                if (jsonUrl != null) {
                    try {
                        product = new JSONObject(
                                new String(get(jsonUrl, 3_000_000), StandardCharsets.UTF_8))
                                .getJSONObject("product");
                    } catch (Exception ignored) {
                        // the page's own text is enough
                    }
                }
                ArtworkSource.Draft d = ArtworkSource.parse(link, html, product);
                byte[] img = null;
                // Lets `shrink` report the width and height along with the bytes; it stays 0×0
                // when the draft has no image.
                int[] dims = new int[]{0, 0};
                if (d.imageUrl != null) {
                    // The image gets a larger 15,000,000-byte cap, and CDN URLs are first
                    // rewritten to ask for a `MAX_SIDE`-wide copy.
                    byte[] raw = get(shopifyWidth(d.imageUrl), 15_000_000);
                    img = shrink(raw, dims);
                }
                byte[] finalImg = img;
                runOnUiThread(() -> {
                    if (n == fetches) {
                        show(d, finalImg, dims[0], dims[1]);
                    }
                });
            } catch (Exception e) {
                // Any exception from the downloads, the parsing or `shrink` ends here. Only the
                // latest fetch reports it, and the save button stays hidden.
                runOnUiThread(() -> {
                    if (n == fetches) {
                        progress.setVisibility(View.GONE);
                        message.setText(getString(R.string.read_failed, e.getMessage()));
                    }
                });
            }
        }).start();
    }

    private void show(ArtworkSource.Draft d, byte[] img, int w, int h) {
        draft = d;
        photo = img;
        photoW = w;
        photoH = h;
        progress.setVisibility(View.GONE);

        Map<String, String> values = new LinkedHashMap<>();
        values.put("id", d.work);
        values.put("title", d.title);
        values.put("artist", d.artist);
        values.put("year", d.year);
        values.put("series", d.series);
        values.put("artform", d.artform);
        values.put("medium", d.medium);
        values.put("size", d.size);
        values.put("notes", d.notes);
        values.put("statement", d.statement);

        // Counts the draft values that are not null; for example, 7 of the 10 fields found.
        int found = 0;
        for (Map.Entry<String, String> e : values.entrySet()) {
            inputs.get(e.getKey()).setText(e.getValue() != null ? e.getValue() : "");
            if (e.getValue() != null) {
                found++;
            }
        }
        if (img != null) {
            photoView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
            photoView.setVisibility(View.VISIBLE);
        }
        fields.setVisibility(View.VISIBLE);
        use.setVisibility(View.VISIBLE);
        // Passes the found count, the total of 10, and either the no-photo note or an empty
        // string.
        message.setText(getString(R.string.fields_found,
                found, values.size(), img == null ? getString(R.string.no_photo) : ""));
    }

    private void save() {
        String id = inputs.get("id").getText().toString().trim();
        // The id must be 1–64 ASCII letters, digits or hyphens, because it becomes part of the
        // photo file name.
        if (!id.matches("^[A-Za-z0-9-]{1,64}$")) {
            message.setText(R.string.id_invalid);
            return;
        }
        // `text` returns null for blank input, so a title of only spaces fails here.
        if (text("title") == null || text("artist") == null) {
            message.setText(R.string.title_required);
            return;
        }
        if (photo == null) {
            message.setText(R.string.no_photo_usable);
            return;
        }
        try {
            // For example, id "ab-12" gives "ab-12-1.jpg".
            String photoName = id + "-1.jpg";
            Map<String, Object> ph = new LinkedHashMap<>();
            ph.put("file", photoName);
            // Hashes exactly the bytes that are stored, as lowercase hex.
            ph.put("sha256", TagFormat.hex(MessageDigest.getInstance("SHA-256").digest(photo)).toLowerCase());
            ph.put("width", photoW);
            ph.put("height", photoH);

            Map<String, Object> source = new LinkedHashMap<>();
            source.put("url", draft.sourceUrl);
            // A product id of 0 counts as absent and is written as null.
            source.put("product_id", draft.productId != 0L ? draft.productId : null);
            // `Locale.ROOT` keeps the date digits ASCII whatever the phone's language is.
            source.put("imported", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
            source.put("description_html", draft.descriptionHtml);

            Map<String, Object> r = new LinkedHashMap<>();
            r.put("v", 1);
            r.put("id", id);
            r.put("artist", text("artist"));
            r.put("title", text("title"));
            // Only a four-digit year is stored as a number; anything else stays text.
            String year = text("year");
            // "1998" becomes the number 1998, while "c. 1998" or "1998–2001" stays a string.
            r.put("year", year != null && year.matches("\\d{4}") ? Integer.parseInt(year) : year);
            r.put("series", text("series"));
            r.put("artform", text("artform"));
            r.put("medium", text("medium"));
            r.put("size", text("size"));
            r.put("notes", text("notes"));
            r.put("statement", text("statement"));
            r.put("photo", photoName);
            r.put("photos", Collections.singletonList(ph));
            r.put("source", source);

            new LocalRecords(this).save(id, RecordJson.bytes(r), photoName, photo);

            // Remember the new work and, when the link contains its id, the work page pattern.
            SharedPreferences.Editor e = getSharedPreferences("MainActivity", MODE_PRIVATE).edit()
                    .putString("newWork", id);
            if (draft.sourceUrl != null && draft.sourceUrl.contains(id)) {
                // Only the id's last occurrence, the work's own segment, is replaced by {work}.
                int at = draft.sourceUrl.lastIndexOf(id);
                // For example, ".../works/ab-12/view" with id "ab-12" becomes
                // ".../works/{work}/view".
                e.putString("workPagePattern", draft.sourceUrl.substring(0, at) + "{work}"
                        + draft.sourceUrl.substring(at + id.length()));
            }
            e.apply();

            // `CLEAR_TOP` brings an existing `MainActivity` forward and removes activities above
            // it, instead of stacking a new copy.
            finish();
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Exception e) {
            // Errors from hashing, serializing or storing leave the activity open with the entered
            // values intact.
            message.setText(getString(R.string.save_failed, e.getMessage()));
        }
    }

    private String text(String key) {
        // Collapses runs of spaces and tabs to one space but keeps line breaks; for example, "
        // Blue \t Hour " becomes "Blue Hour".
        String v = inputs.get(key).getText().toString().replaceAll("[ \\t]+", " ").trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * Recognizes Shopify CDN URLs by substring. It strips any existing width parameter and appends
     * `MAX_SIDE`. For example, "a.jpg?v=3&width=400" turns into "a.jpg?v=3&" and then "a.jpg?v=3",
     * and ends as "a.jpg?v=3&width=1600".
     */
    private static String shopifyWidth(String imageUrl) {
        if (imageUrl.contains("cdn.shopify.com") || imageUrl.contains("/cdn/shop/")) {
            String base = imageUrl.replaceAll("([?&])width=\\d*&?", "$1").replaceAll("[?&]$", "");
            return base + (base.contains("?") ? "&" : "?") + "width=" + MAX_SIDE;
        }
        return imageUrl;
    }

    /** Downscale and re-encode only when the picture is larger than MAX_SIDE or isn't a JPEG. */
    private static byte[] shrink(byte[] img, int[] dims) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(img, 0, img.length, o);

        // A JPEG within the limit is returned unchanged, so the stored hash matches the downloaded
        // file. If the bounds cannot be read, `outMimeType` is null and the full decode below
        // reports the failure.
        if ("image/jpeg".equals(o.outMimeType) && Math.max(o.outWidth, o.outHeight) <= MAX_SIDE) {
            dims[0] = o.outWidth;
            dims[1] = o.outHeight;
            return img;
        }
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = 1;
        // Doubles the sample size while a further halving would still keep the longest side at or
        // above `MAX_SIDE`. For example, 5000 px gives a sample size of 2 (about 2500 px), because
        // 5000/4 = 1250 would fall below 1600. The exact scaling below then finishes the job.
        while (Math.max(o.outWidth, o.outHeight) / (d.inSampleSize * 2) >= MAX_SIDE) {
            d.inSampleSize *= 2;
        }
        Bitmap b;
        try {
            b = BitmapFactory.decodeByteArray(img, 0, img.length, d);
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException("the page's image is too large for the phone");
        }
        if (b == null) {
            throw new IllegalStateException("the page's image is not a picture the phone can read");
        }
        // For example, 2500×1875 gives k = 0.64 and a result of 1600×1200; pictures already within
        // the limit keep k = 1 and are not scaled.
        float k = Math.min(1f, (float) MAX_SIDE / Math.max(b.getWidth(), b.getHeight()));
        Bitmap s = k < 1f
                ? Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * k), Math.round(b.getHeight() * k), true)
                : b;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Non-JPEG or oversized input is always re-encoded as JPEG at quality 85, and the reported
        // size is that of the encoded bitmap.
        s.compress(Bitmap.CompressFormat.JPEG, 85, out);
        dims[0] = s.getWidth();
        dims[1] = s.getHeight();
        return out.toByteArray();
    }

    private static byte[] get(String link, int limit) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        int code = c.getResponseCode();
        // Only status 200 is accepted. Any other code becomes an `IOException` carrying the code
        // and the URL, which `fetch` then shows.
        if (code != 200) {
            c.disconnect();
            throw new IOException("HTTP " + code + " for " + link);
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            // The size check runs after each chunk, so up to the limit plus 16,384 bytes may be
            // buffered before the exception.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > limit) {
                    throw new IOException("too large: " + link);
                }
            }
            return out.toByteArray();
        }
    }
}
