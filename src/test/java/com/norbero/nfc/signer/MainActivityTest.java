/*
 * Drives MainActivity under Robolectric, where each tap delivers a tag intent through the activity
 * controller and waits for the worker thread to write the status line. One test makes new words
 * and re-keys a blank SimulatedTag twice. The other re-keys a tag that holds single-key-scheme
 * keys, refuses a tag with unrelated keys and shows a checksum error for altered words.
 * Ntag424Test.tag points ShadowTagIsoDep.tag at the card before the intent goes out, and
 * takeTagAway clears it after each test.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.norbero.nfc.signer.tag.ShadowTagIsoDep;
import com.norbero.nfc.signer.tag.SimulatedTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Jobs 4 and 5: twelve words, and stand-in tags re-keyed from them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private EditText words;
    private Wallet wallet;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
        words = main.findViewById(R.id.words);
        wallet = new Wallet(main.getAssets().open("bip39-english.txt"));
    }

    @After
    public void takeTagAway() {
        ShadowTagIsoDep.tag = null;
    }

    private String tap(SimulatedTag card) throws InterruptedException {
        TextView status = main.findViewById(R.id.status);
        // Clearing the status first lets the wait below tell the new result from the previous one.
        status.setText("");
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Ntag424Test.tag(card)));
        // The re-key runs on its own thread, so the test polls until text appears.
        TestSupport.await(() -> status.length() > 0);
        return status.getText().toString();
    }

    @Test
    public void newWordsRekeyAFreshTag() throws Exception {
        main.findViewById(R.id.new_words).performClick();
        String phrase = words.getText().toString();
        TagKeys keys = new TagKeys(wallet.keys(wallet.toEntropy(phrase), 0));
        SimulatedTag card = new SimulatedTag();
        // A new SimulatedTag is reported as "fresh tag" and brought to version 1.
        assertEquals(main.getString(R.string.rekeyed, "fresh tag", 1), tap(card));
        // All five slots must now hold the SPLIT-scheme keys for this UID at version 1.
        for (int k = 0; k < 5; k++) {
            assertArrayEquals(keys.slotKey(TagKeys.Scheme.SPLIT, k, Ntag424Test.UID, 1), card.keys[k]);
            assertEquals(1, card.versions[k]);
        }
        // Tapping the same card again moves it to version 2 as a rewrite.
        assertEquals(main.getString(R.string.rekeyed, "rewrite", 2), tap(card));
    }

    @Test
    public void legacyAndForeignTagsAndBadWords() throws Exception {
        String phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow";
        words.setText(phrase);
        byte[] master = wallet.keys(wallet.toEntropy(phrase), 0).master;
        SimulatedTag legacy = new SimulatedTag();
        SimulatedTag foreign = new SimulatedTag();
        for (int k = 0; k < 5; k++) {
            // Every slot holds the same key, derived directly from the master, which the app
            // reports as a legacy single-key tag and re-keys to version 2.
            legacy.keys[k] = TagFormat.deriveTagKey(master, Ntag424Test.UID, 1);
            Arrays.fill(foreign.keys[k], (byte) 7);
            legacy.versions[k] = foreign.versions[k] = 1;
        }
        assertEquals(main.getString(R.string.rekeyed, "legacy single-key tag", 2), tap(legacy));
        // Keys unrelated to the phrase are refused, and key 0 keeps its old value.
        assertTrue(tap(foreign).endsWith("key0 v1 is not from these 12 words"));
        assertArrayEquals(new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, foreign.keys[0]);

        // Changing the last word still leaves twelve words, but the status must report a checksum
        // mismatch.
        words.setText(phrase.replace("yellow", "year"));
        assertTrue(tap(new SimulatedTag()).contains("checksum mismatch"));
    }
}
