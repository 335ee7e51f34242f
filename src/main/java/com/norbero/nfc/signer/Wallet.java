/*
 * Converts between 16 bytes of entropy and a 12-word BIP-39 phrase, then derives a wallet's key
 * material from it. The constructor loads the word list and builds a word-to-position map, and
 * both stay read-only afterwards. toWords and toEntropy use them to pack and unpack 11-bit word
 * indices. keys() chains the steps: entropy to phrase, phrase to a PBKDF2 seed, then one SLIP-10
 * ed25519 derivation for signing and three SLIP-21 derivations for the tag roots.
 */
package com.norbero.nfc.signer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The whole wallet is those 12 words: a SLIP-10 ed25519 seed for signing and
 * SLIP-21 symmetric keys for the tag.
 */
public final class Wallet {

    /**
     * 12 words of 11 bits give 132 bits: the 128 entropy bits plus the top 4 bits of the SHA-256
     * checksum.
     */
    public static final int WORDS = 12;

    /**
     * keys() appends keyIndex to this path, and slip10Ed25519 hardens every element, so the
     * signing path is 7365', 1', keyIndex'.
     */
    private static final int[] SIGN_PATH = {7365, 1};
    /**
     * ORed into each path index, so an index that already has its top bit set passes through
     * unchanged.
     */
    private static final int HARDENED = 0x80000000;
    private static final int ENTROPY_BYTES = 16;

    private final List<String> wordlist;
    /**
     * Lets toEntropy turn a word back into its 11-bit value; if the list held a word twice, its
     * later position would win.
     */
    private final Map<String, Integer> index = new HashMap<>();

    public Wallet(InputStream wordlistStream) throws IOException {
        List<String> words = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(wordlistStream, StandardCharsets.UTF_8))) {
            String w;
            while ((w = r.readLine()) != null) {
                if (!w.isEmpty()) {
                    words.add(w.trim());
                }
            }
        }
        // Exactly 2048 entries, so every 11-bit value from 0 to 2047 names a word.
        if (words.size() != 2048) {
            throw new IOException("BIP-39 wordlist must have 2048 words, got " + words.size());
        }
        wordlist = words;
        for (int i = 0; i < wordlist.size(); i++) {
            index.put(wordlist.get(i), i);
        }
    }

    /** A fresh 128-bit BIP-39 entropy string from the platform RNG. */
    public static byte[] newEntropy() {
        byte[] e = new byte[ENTROPY_BYTES];
        new SecureRandom().nextBytes(e);
        return e;
    }

    public List<String> toWords(byte[] entropy) {
        if (entropy.length != ENTROPY_BYTES) {
            throw new IllegalArgumentException("entropy must be 16 bytes");
        }
        // 17 bytes hold 136 bits; the words read bits 0 to 131, so only the top nibble of the
        // checksum byte is used.
        byte[] bits = Arrays.copyOf(entropy, ENTROPY_BYTES + 1);
        bits[ENTROPY_BYTES] = sha256(entropy)[0]; // high 4 bits form the checksum
        List<String> out = new ArrayList<>();
        // Word w covers bits 11w to 11w+10, so word 0 is bits 0–10 and word 11 is bits 121–131,
        // whose last 4 bits are the checksum.
        for (int w = 0; w < WORDS; w++) {
            out.add(wordlist.get(readBits(bits, w * 11, 11)));
        }
        return out;
    }

    public byte[] toEntropy(String phrase) {
        // Normalizing first makes case and extra whitespace irrelevant; a blank phrase splits to
        // one empty word and fails the count check.
        String[] words = normalize(phrase).split(" ");
        if (words.length != WORDS) {
            throw new IllegalArgumentException("need " + WORDS + " words, got " + words.length);
        }
        // Starts all-zero because writeBits only sets bits and never clears them.
        byte[] bits = new byte[ENTROPY_BYTES + 1];
        for (int w = 0; w < WORDS; w++) {
            Integer i = index.get(words[w]);
            if (i == null) {
                throw new IllegalArgumentException("unknown word #" + (w + 1) + ": " + words[w]);
            }
            writeBits(bits, w * 11, 11, i);
        }
        byte[] entropy = Arrays.copyOf(bits, ENTROPY_BYTES);
        byte checksum = sha256(entropy)[0];
        // Only the high nibble is compared: the twelfth word fills just those 4 bits, so the low
        // nibble of bits[16] stays zero.
        int mismatch = (bits[ENTROPY_BYTES] ^ checksum) & 0xF0;
        if (mismatch != 0) {
            throw new IllegalArgumentException("checksum mismatch — check the words and their order");
        }
        return entropy;
    }

    /** Trim, lowercase, collapse whitespace. What BIP-39 seed derivation consumes. */
    public static String normalize(String phrase) {
        return phrase.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** seed = PBKDF2-HMAC-SHA512(words, "mnemonic"+passphrase, 2048 iterations, 64 bytes). */
    public static byte[] seed(String phrase, String passphrase) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA512Digest());
        gen.init(
            normalize(phrase).getBytes(StandardCharsets.UTF_8),
            ("mnemonic" + passphrase).getBytes(StandardCharsets.UTF_8),
            2048);
        // 512 bits gives the 64-byte seed.
        return ((KeyParameter) gen.generateDerivedParameters(512)).getKey();
    }

    /**
     * The 64-byte SLIP-10 ed25519 node (key || chain code) for a path from a seed.
     * Every index is hardened (ed25519 has no non-hardened derivation).
     */
    public static byte[] slip10Ed25519(byte[] seed, int... path) {
        // The master node's first 32 bytes are the private key and the last 32 are the chain code,
        // and each step keeps that layout.
        byte[] node = hmac512("ed25519 seed".getBytes(StandardCharsets.US_ASCII), seed);
        for (int i : path) {
            // Builds 0x00, the 32 key bytes, then the hardened index as 4 big-endian bytes; for i
            // = 1 those last bytes are 80 00 00 01.
            byte[] data = new byte[37];
            System.arraycopy(node, 0, data, 1, 32); // 0x00 || key
            int h = HARDENED | i;
            data[33] = (byte) (h >>> 24);
            data[34] = (byte) (h >>> 16);
            data[35] = (byte) (h >>> 8);
            data[36] = (byte) h;
            // The parent's chain code (the second half) keys the HMAC for the child node.
            node = hmac512(Arrays.copyOfRange(node, 32, 64), data);
        }
        return node;
    }

    /**
     * A SLIP-21 symmetric key for a path of UTF-8 labels. The root HMACs the seed
     * under "Symmetric key seed", and each label HMACs 0x00 || label under
     * the previous node's first half; the final key is the second half.
     */
    public static byte[] slip21(byte[] seed, String... labels) {
        byte[] node = hmac512("Symmetric key seed".getBytes(StandardCharsets.US_ASCII), seed);
        for (String label : labels) {
            byte[] l = label.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[l.length + 1];
            // data stays 0x00 || label: copy the label after the zeroed prefix byte
            System.arraycopy(l, 0, data, 1, l.length);
            // The previous node's first half is the HMAC key for the next label.
            node = hmac512(Arrays.copyOf(node, 32), data);
        }
        return Arrays.copyOfRange(node, 32, 64);
    }

    /** The ed25519 signing seed at SIGN_PATH/keyIndex and the three 16-byte tag roots. */
    public Keys keys(byte[] entropy, int keyIndex) {
        // Rebuilds the phrase from the entropy and uses an empty passphrase, so the same 16 bytes
        // always give the same keys; entropy of any other length throws in toWords.
        byte[] seed = seed(String.join(" ", toWords(entropy)), "");
        int[] path = Arrays.copyOf(SIGN_PATH, SIGN_PATH.length + 1);
        path[SIGN_PATH.length] = keyIndex;
        // Keeps only the 32-byte private key half and drops the chain code.
        byte[] signSeed = Arrays.copyOf(slip10Ed25519(seed, path), 32);
        // Each tag root is the first 16 of the 32 SLIP-21 key bytes, and each comes from a
        // different final label under "NFCSIGN".
        return new Keys(
            signSeed,
            Arrays.copyOf(slip21(seed, "NFCSIGN", "tag master key"), 16),
            Arrays.copyOf(slip21(seed, "NFCSIGN", "tag admin key"), 16),
            Arrays.copyOf(slip21(seed, "NFCSIGN", "tag sdm key"), 16));
    }

    public static final class Keys {
        public final byte[] signSeed;
        public final byte[] master;
        public final byte[] admin;
        public final byte[] sdm;

        /**
         * Stores the given arrays as they are, so whoever passes them in still shares them.
         */
        Keys(byte[] signSeed, byte[] master, byte[] admin, byte[] sdm) {
            this.signSeed = signSeed;
            this.master = master;
            this.admin = admin;
            this.sdm = sdm;
        }
    }

    private static int readBits(byte[] data, int start, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            int bit = start + i;
            // Reads most significant bit first: bit 11 is byte 1 shifted right by 4, so bits from
            // adjacent bytes join into one 11-bit value.
            v = (v << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return v;
    }

    private static void writeBits(byte[] data, int start, int count, int value) {
        for (int i = 0; i < count; i++) {
            // Walks value from its top bit down, mirroring readBits, and ORs in only the bits that
            // are 1.
            if (((value >> (count - 1 - i)) & 1) != 0) {
                int bit = start + i;
                data[bit / 8] |= 1 << (7 - bit % 8);
            }
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this is wrapped as an unchecked
            // error instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac512(byte[] key, byte[] data) {
        // A new HMac is created on each call, so no MAC state carries over between derivation
        // steps.
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[64];
        mac.doFinal(out, 0);
        return out;
    }
}
