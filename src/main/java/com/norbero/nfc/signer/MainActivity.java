/*
 * Holds a twelve-word phrase in an edit field and, while the screen is resumed, re-keys an NTAG
 * 424 tag the phone reads, using keys derived from that phrase. onCreate loads the BIP-39 word
 * list into a Wallet, wires the new-words and add-work buttons and shows the work that
 * NewWorkActivity saved. onResume and onPause turn NFC foreground dispatch on and off, so a tag
 * tapped in between comes back through onNewIntent. rekey then does the derivation and the tag
 * exchange on its own thread and posts the outcome to the status view.
 */
package com.norbero.nfc.signer;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/** The wallet's twelve words, and the tags re-keyed from them while this screen is in front. */
public class MainActivity extends AppCompatActivity {

    private Wallet wallet;
    private EditText words;
    private TextView status;
    // Null on a phone without NFC; the screen still serves the words and the works.
    private NfcAdapter nfc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        words = findViewById(R.id.words);
        status = findViewById(R.id.status);
        // Without the word list no phrase can be read or made, so the failure is rethrown and ends
        // onCreate.
        try (InputStream in = getAssets().open("bip39-english.txt")) {
            wallet = new Wallet(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Replaces whatever phrase is in the field with the words for fresh random entropy.
        findViewById(R.id.new_words).setOnClickListener(
                v -> words.setText(String.join(" ", wallet.toWords(Wallet.newEntropy()))));
        findViewById(R.id.add_work).setOnClickListener(
                v -> startActivity(new Intent(this, NewWorkActivity.class)));
        // NewWorkActivity leaves the id of the work it saved in this screen's preferences.
        String work = getPreferences(MODE_PRIVATE).getString("newWork", null);
        if (work != null) {
            status.setText(getString(R.string.work_added, work));
        }
        nfc = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfc != null) {
            // SINGLE_TOP brings the tag intent back to this running instance through onNewIntent
            // instead of starting a new one.
            Intent self = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Null filters and tech lists ask for every tag while this screen is in front, and
            // FLAG_MUTABLE lets the system add the tag extra to the intent.
            nfc.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, self, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfc != null) {
            // Dispatch must end before the activity leaves the foreground, so it pairs with the
            // enable in onResume.
            nfc.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            // The phrase is read here on the main thread, because the worker thread must not touch
            // the field.
            rekey(tag, words.getText().toString());
        }
    }

    /** The key derivation and the tag's round trips run off the main thread. */
    private void rekey(Tag tag, String phrase) {
        new Thread(() -> {
            String shown;
            try (IsoDep iso = IsoDep.get(tag)) {
                // Deriving inside the try means any exception from a bad phrase is shown as the
                // failure text, like any tag error.
                Wallet.Keys keys = wallet.keys(wallet.toEntropy(phrase), 0);
                iso.connect();
                TagKeys.Result r = new TagKeys(keys).rekey(TagKeys.of(new Ntag424(iso)), tag.getId());
                // r.was names the scheme the tag held before and r.target the key version written,
                // for example "fresh tag" and 1 on a first tap.
                shown = getString(R.string.rekeyed, r.was.label, r.target);
            } catch (Exception e) {
                shown = getString(R.string.rekey_failed, e.getMessage());
            }
            // A final copy, because the lambda cannot capture shown, which is assigned in two
            // branches.
            String text = shown;
            runOnUiThread(() -> status.setText(text));
        }).start();
    }
}
