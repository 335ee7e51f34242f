/*
 * Checks Wallet's mnemonic and key derivation against fixed expected bytes under Robolectric,
 * which supplies the app's assets so the word list loads as it would on a device. One test turns
 * 16 zero bytes into words and back, checks a seed and checks two error messages. The other checks
 * the derived key bytes for a fixed seed and a SLIP-21 label.
 */
package com.norbero.nfc.signer;

import static com.norbero.nfc.signer.TestSupport.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;

/** BIP-39, SLIP-10 and SLIP-21 against their published vectors. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private static final String ZERO = "abandon abandon abandon abandon abandon abandon abandon abandon abandon"
            + " abandon abandon about";

    @Test
    public void wordsEntropyAndSeed() throws Exception {
        Wallet w;
        // The Wallet is built from the bundled English list, and try-with-resources closes the
        // asset stream once the constructor returns.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("bip39-english.txt")) {
            w = new Wallet(in);
        }
        assertEquals(ZERO, String.join(" ", w.toWords(new byte[16])));
        // The test expects leading spaces, upper case and a trailing newline all to be accepted,
        // so the same 16 zero bytes must come back.
        assertArrayEquals(new byte[16], w.toEntropy("  " + ZERO.toUpperCase() + "\n"));
        assertArrayEquals(bytes("c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264"
                + "c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04"), Wallet.seed(ZERO, "TREZOR"));

        // The messages are compared word for word: a short phrase names both counts, and an
        // unknown word is reported by its position, counted from 1.
        assertEquals("need 12 words, got 11", assertThrows(IllegalArgumentException.class,
                () -> w.toEntropy(ZERO.replace(" about", ""))).getMessage());
        assertEquals("unknown word #12: abbout", assertThrows(IllegalArgumentException.class,
                () -> w.toEntropy(ZERO.replace("about", "abbout"))).getMessage());
    }

    @Test
    public void slip10AndSlip21() {
        byte[] seed = bytes("000102030405060708090a0b0c0d0e0f");
        // Only the first 32 bytes of each result are compared, so the returned array may be
        // longer. The second call passes one index after the seed.
        assertArrayEquals(bytes("2b4be7f19ee27bbf30c667b642d5f4aa69fd169872f8fc3059c08ebae2eb19e7"),
                Arrays.copyOf(Wallet.slip10Ed25519(seed), 32));
        assertArrayEquals(bytes("68e0fe46dfb67e368c75379acec591dad19df3cde26e63b93a8e704f1dade7a3"),
                Arrays.copyOf(Wallet.slip10Ed25519(seed, 0), 32));
        // Twelve copies of "all" with an empty passphrase give the seed that the SLIP-21 label is
        // derived from.
        byte[] all = Wallet.seed(String.join(" ", java.util.Collections.nCopies(12, "all")), "");
        assertArrayEquals(bytes("1d065e3ac1bbe5c7fad32cf2305f7d709dc070d672044a19e610c77cdf33de0d"),
                Wallet.slip21(all, "SLIP-0021"));
    }
}
