package com.norbero.nfc.signer;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The NTAG 424 DNA commands that re-keying needs, sent over IsoDep (NT4H2421Gx, AN12196). */
final class Ntag424 {

    private static final byte[] SELECT = {
            0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00};
    private static final int OK = 0x00;
    private static final int MORE = 0xAF;
    private static final int AUTH_ERROR = 0xAE;

    private final IsoDep iso;
    private final SecureRandom random = new SecureRandom();
    // The last AuthenticateEV2First's session; the AN12196 vectors set it.
    byte[] encKey;
    byte[] macKey;
    byte[] ti;
    int cmdCtr;

    /** Selects the NDEF application, where the five keys live. */
    Ntag424(IsoDep iso) throws IOException {
        this.iso = iso;
        byte[] r = iso.transceive(SELECT);
        if (r.length != 2 || r[0] != (byte) 0x90 || r[1] != 0) {
            throw new IOException("select answered " + TagFormat.hex(r));
        }
    }

    int getKeyVersion(int keyNo) throws IOException {
        return command(0x64, new byte[]{(byte) keyNo}, OK)[0] & 0xFF;
    }

    /** True when the tag takes the key; the session keys, TI and counter are then kept. */
    boolean authenticateEV2First(int keyNo, byte[] key) throws IOException {
        byte[] rndB = aes(key, Cipher.DECRYPT_MODE, new byte[16], command(0x71, new byte[]{(byte) keyNo, 0}, MORE));
        byte[] rndA = new byte[16];
        random.nextBytes(rndA);
        byte[] answer = transceive(0xAF, aes(key, Cipher.ENCRYPT_MODE, new byte[16], concat(rndA, rotl(rndB))));
        if (answer[answer.length - 1] == (byte) AUTH_ERROR) {
            return false;
        }
        byte[] plain = aes(key, Cipher.DECRYPT_MODE, new byte[16], body(answer, OK));
        // The tag proves it holds the key by sending our RndA back rotated.
        if (!Arrays.equals(Arrays.copyOfRange(plain, 4, 20), rotl(rndA))) {
            throw new IOException("tag's answer does not match RndA");
        }
        ti = Arrays.copyOf(plain, 4);
        cmdCtr = 0;
        encKey = sessionKey(key, 0xA5, 0x5A, rndA, rndB);
        macKey = sessionKey(key, 0x5A, 0xA5, rndA, rndB);
        return true;
    }

    /** ChangeKey in CommMode.Full; keys 1..4 go XORed with the old key, with a CRC of the new. */
    void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte newVer) throws IOException {
        byte[] plain = new byte[32];
        System.arraycopy(newKey, 0, plain, 0, 16);
        plain[16] = newVer;
        int pad = 17;
        if (keyNo != 0) {
            for (int i = 0; i < 16; i++) {
                plain[i] ^= oldKey[i];
            }
            CRC32 crc = new CRC32();
            crc.update(newKey);
            // CRC-32/JAMCRC: the usual CRC with every bit inverted, least significant byte first.
            long nk = ~crc.getValue();
            for (int i = 0; i < 4; i++) {
                plain[17 + i] = (byte) (nk >>> (8 * i));
            }
            pad = 21;
        }
        plain[pad] = (byte) 0x80;

        byte[] ivInput = Arrays.copyOf(concat(new byte[]{(byte) 0xA5, 0x5A}, concat(ti, counter())), 16);
        byte[] iv = aes(encKey, Cipher.ENCRYPT_MODE, new byte[16], ivInput);
        byte[] data = concat(new byte[]{(byte) keyNo}, aes(encKey, Cipher.ENCRYPT_MODE, iv, plain));
        byte[] answer = command(0xC4, concat(data, mac(0xC4, data)), OK);
        cmdCtr++;
        // Key 0's answer has no MAC: the session ended with the key that opened it.
        if (keyNo != 0 && !Arrays.equals(answer, mac(OK, new byte[0]))) {
            throw new IOException("ChangeKey answer MAC does not match");
        }
    }

    /** SV1 (A5 5A) or SV2 (5A A5) from the two randoms, CMAC'd under the authenticating key. */
    static byte[] sessionKey(byte[] key, int first, int second, byte[] rndA, byte[] rndB) {
        byte[] sv = new byte[32];
        sv[0] = (byte) first;
        sv[1] = (byte) second;
        sv[3] = 0x01;
        sv[5] = (byte) 0x80;
        System.arraycopy(rndA, 0, sv, 6, 2);
        for (int i = 0; i < 6; i++) {
            sv[8 + i] = (byte) (rndA[2 + i] ^ rndB[i]);
        }
        System.arraycopy(rndB, 6, sv, 14, 10);
        System.arraycopy(rndA, 8, sv, 24, 8);
        return TagFormat.cmac(key, sv);
    }

    /** MACt: the odd-indexed bytes of the CMAC over code || CmdCtr || TI || data. */
    private byte[] mac(int code, byte[] data) {
        byte[] full = TagFormat.cmac(macKey, concat(new byte[]{(byte) code}, concat(counter(), concat(ti, data))));
        byte[] t = new byte[8];
        for (int i = 0; i < 8; i++) {
            t[i] = full[2 * i + 1];
        }
        return t;
    }

    /** CmdCtr, least significant byte first. */
    private byte[] counter() {
        return new byte[]{(byte) cmdCtr, (byte) (cmdCtr >>> 8)};
    }

    private byte[] command(int cmd, byte[] data, int expected) throws IOException {
        return body(transceive(cmd, data), expected);
    }

    /** Wraps a native command as 90 CMD 00 00 Lc data 00. */
    private byte[] transceive(int cmd, byte[] data) throws IOException {
        byte[] r = iso.transceive(concat(concat(new byte[]{(byte) 0x90, (byte) cmd, 0, 0, (byte) data.length}, data),
                new byte[1]));
        if (r.length < 2 || r[r.length - 2] != (byte) 0x91) {
            throw new IOException("tag answered " + TagFormat.hex(r));
        }
        return r;
    }

    private static byte[] body(byte[] answer, int expected) throws IOException {
        if (answer[answer.length - 1] != (byte) expected) {
            throw new IOException("tag answered status "
                    + TagFormat.hex(Arrays.copyOfRange(answer, answer.length - 2, answer.length)));
        }
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** AES-CBC with no padding. */
    private static byte[] aes(byte[] key, int mode, byte[] iv, byte[] data) throws IOException {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] rotl(byte[] b) {
        byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
        r[b.length - 1] = b[0];
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
