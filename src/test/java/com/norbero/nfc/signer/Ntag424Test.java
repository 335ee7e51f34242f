/*
 * Checks Ntag424 against the AN12196 vectors, and TagKeys.rekey against a SimulatedTag left
 * partway through a re-key. tag() installs a card function in ShadowTagIsoDep.tag and builds a Tag
 * with UID and IsoDep alone, so each APDU the code sends goes to that function and its return
 * becomes the tag's answer. takeTagAway clears the function after each test.
 */
package com.norbero.nfc.signer;

import static com.norbero.nfc.signer.TestSupport.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.norbero.nfc.signer.tag.ShadowTagIsoDep;
import com.norbero.nfc.signer.tag.SimulatedTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/** The tag commands against AN12196, and the rules of TagKeys that re-keying rests on. */
@RunWith(RobolectricTestRunner.class)
public class Ntag424Test {

    /**
     * The tag's id here and in MainActivityTest's key checks.
     */
    static final byte[] UID = bytes("04512233445566");

    @After
    public void takeTagAway() {
        ShadowTagIsoDep.tag = null;
    }

    static Tag tag(UnaryOperator<byte[]> card) {
        ShadowTagIsoDep.tag = card;
        return Tag.createMockTag(UID, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{null}, 0);
    }

    @Test
    public void matchesAn12196() throws Exception {
        byte[] rndA = bytes("13C5DB8A5930439FC3DEF9A4C675360F");
        byte[] rndB = bytes("B9E2FC789B64BF237CCCAA20EC7E6E48");
        // SV1 (A5 5A) gives the encryption session key and SV2 (5A A5) the MAC key, matching how
        // authenticateEV2First uses them.
        assertArrayEquals(bytes("1309C877509E5A215007FF0ED19CA564"), Ntag424.sessionKey(new byte[16], 0xA5, 0x5A, rndA, rndB));
        assertArrayEquals(bytes("4C6626F5E72EA694202139295C7A7FC7"), Ntag424.sessionKey(new byte[16], 0x5A, 0xA5, rndA, rndB));

        List<byte[]> sent = new ArrayList<>();
        Ntag424 n = new Ntag424(IsoDep.get(tag(apdu -> {
            sent.add(apdu);
            // The first APDU is the SELECT, answered 9000; every later one gets the ChangeKey
            // reply, whose last two bytes 91 00 pass transceive and body.
            return bytes(sent.size() == 1 ? "9000" : "203BB55D1089D5879100");
        })));
        // Session state is set directly instead of by authenticating, so changeKey's output
        // depends only on these values.
        n.encKey = bytes("4CF3CB41A22583A61E89B158D252FC53");
        n.macKey = bytes("5529860B2FC5FB6154B7F28361D30BF9");
        n.ti = bytes("7614281A");
        n.cmdCtr = 2;
        // Key 2 takes the XOR-and-CRC path, and counter 2 enters both the IV and the MAC.
        n.changeKey(2, new byte[16], bytes("F3847D627727ED3BC9C4CC050489B966"), (byte) 1);
        // Reaching this check also means the eight-byte answer matched mac(OK) computed with the
        // counter at 3.
        assertArrayEquals(bytes("90C4000029022CF362B7BF4311FF3BE1DAA295E8C68DE09050560D19B9E16C2393AE9CD1FAC75D0CE2"
                + "0BCD1D06E600"), sent.get(1));
    }

    @Test
    public void aRunStoppedPartwayIsRepeated() throws Exception {
        byte[] root = bytes("000102030405060708090A0B0C0D0E0F");
        TagKeys keys = new TagKeys(new Wallet.Keys(new byte[32], root, root, root));
        SimulatedTag card = new SimulatedTag();
        // Slots 2 to 4 already hold the target keys while 0 and 1 keep what a new card holds, as a
        // run stopped after key 2 would leave them.
        for (int k = 2; k < 5; k++) {
            card.keys[k] = keys.slotKey(TagKeys.Scheme.SPLIT, k, UID, 1);
            card.versions[k] = 1;
        }
        List<Integer> changed = new ArrayList<>();
        Ntag424 n = new Ntag424(IsoDep.get(tag(apdu -> {
            // Byte 1 is the native command code and byte 5 the key number, the first data byte
            // after 90 C4 00 00 Lc.
            if (apdu[1] == (byte) 0xC4) {
                changed.add((int) apdu[5]);
            }
            return card.apply(apdu);
        })));
        TagKeys.Result r = keys.rekey(TagKeys.of(n), UID);
        // Although slots 2 to 4 have already changed, the result reports FACTORY and target
        // version 1.
        assertEquals(TagKeys.Scheme.FACTORY, r.was);
        assertEquals(1, r.target);
        // Only key 1 and then key 0 are changed, so the slots already at the target are skipped
        // and key 0 comes last.
        assertEquals(Arrays.asList(1, 0), changed);
        for (int k = 0; k < 5; k++) {
            assertArrayEquals(keys.slotKey(TagKeys.Scheme.SPLIT, k, UID, 1), card.keys[k]);
        }
    }
}
