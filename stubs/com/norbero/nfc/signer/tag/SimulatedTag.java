/*
 * Answers APDUs with state kept across calls. A 0x71 stores a random challenge and the key number
 * that the next 0xAF must use. authenticate then derives the session keys and identifier.
 * changeKey needs that session under key 0, checks the truncated CMAC, decrypts under an IV built
 * from the identifier and counter, and raises the counter.
 */
package com.norbero.nfc.signer.tag;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an NTAG 424 DNA tag (a device is not rebuilt here), written from ../shared/ntag424.md:
 * five AES keys with their versions, answering select, plain GetKeyVersion, AuthenticateEV2First and
 * ChangeKey, with the command MAC and CRC checked and the error statuses the tag gives.
 */
public final class SimulatedTag implements UnaryOperator<byte[]> {

    private static final byte[] SELECT = {0x00, (byte) 0xA4, 4, 0x0C, 7, (byte) 0xD2, 0x76, 0, 0, (byte) 0x85, 1, 1, 0};

    /** Factory state: all five keys zero at version 0. */
    public final byte[][] keys = new byte[5][16];
    public final int[] versions = new int[5];

    private final SecureRandom random = new SecureRandom();
    private boolean selected;
    private int pendingKey = -1;
    private int authKey = -1;
    private byte[] rndB;
    private byte[] ti;
    private byte[] enc;
    private byte[] mac;
    private int ctr;

    @Override
    public byte[] apply(byte[] apdu) {
        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            selected = Arrays.equals(apdu, SELECT);
            return selected ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6A, (byte) 0x82};
        }
        int pending = pendingKey;
        pendingKey = -1;
        if (!selected || apdu[0] != (byte) 0x90 || apdu.length != (apdu[4] & 0xFF) + 6) {
            return error(0x7E);
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length - 1);
        int cmd = apdu[1] & 0xFF;
        // GetKeyVersion, AuthenticateEV2First and ChangeKey all name the key first.
        int k = data.length > 0 ? data[0] : -1;
        if ((cmd == 0x64 || cmd == 0x71 || cmd == 0xC4) && (k < 0 || k > 4)) {
            return error(0x40);
        }
        switch (cmd) {
            case 0x64:
                return status(new byte[]{(byte) versions[k]}, 0x00);
            // Only the key number is read here, and any bytes after it are ignored, whereas the
            // real tag parses the capability length and bytes that follow.
            case 0x71:
                authKey = -1;
                rndB = new byte[16];
                random.nextBytes(rndB);
                pendingKey = k;
                return status(cbc(Cipher.ENCRYPT_MODE, keys[k], new byte[16], rndB), 0xAF);
            case 0xAF:
                return pending < 0 ? error(0x1C) : authenticate(pending, data);
            case 0xC4:
                return changeKey(k, data);
            default:
                // Every other command code gets 0x1C, whereas the real tag also serves commands
                // such as GetVersion, ReadData, WriteData and AuthenticateEV2NonFirst.
                return error(0x1C);
        }
    }

    private byte[] authenticate(int k, byte[] data) {
        byte[] p = cbc(Cipher.DECRYPT_MODE, keys[k], new byte[16], data);
        byte[] rndA = Arrays.copyOf(p, 16);
        // Only the reader that holds the key can send RndB back rotated by one byte.
        if (!Arrays.equals(Arrays.copyOfRange(p, 16, 32), rotate(rndB))) {
            return error(0xAE);
        }
        ti = new byte[4];
        random.nextBytes(ti);
        ctr = 0;
        authKey = k;
        enc = cmac(keys[k], sv(0xA5, 0x5A, rndA));
        mac = cmac(keys[k], sv(0x5A, 0xA5, rndA));
        byte[] reply = new byte[32];
        System.arraycopy(ti, 0, reply, 0, 4);
        System.arraycopy(rotate(rndA), 0, reply, 4, 16);
        return status(cbc(Cipher.ENCRYPT_MODE, keys[k], new byte[16], reply), 0x00);
    }

    private byte[] changeKey(int k, byte[] data) {
        if (authKey != 0) {
            return error(0x9D);
        }
        if (data.length != 41) {
            return error(0x7E);
        }
        byte[] cryptogram = Arrays.copyOfRange(data, 1, 33);
        if (!Arrays.equals(Arrays.copyOfRange(data, 33, 41), macT(0xC4, Arrays.copyOf(data, 33)))) {
            return error(0x1E);
        }
        byte[] ivIn = {(byte) 0xA5, 0x5A, ti[0], ti[1], ti[2], ti[3], (byte) ctr, (byte) (ctr >> 8)};
        byte[] iv = cbc(Cipher.ENCRYPT_MODE, enc, new byte[16], Arrays.copyOf(ivIn, 16));
        byte[] p = cbc(Cipher.DECRYPT_MODE, enc, iv, cryptogram);
        if (k == 0) {
            keys[0] = Arrays.copyOf(p, 16);
            versions[0] = p[16] & 0xFF;
            // The session was opened with the old key 0, so it ends here.
            authKey = -1;
            return status(new byte[0], 0x00);
        }
        byte[] newKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            newKey[i] = (byte) (p[i] ^ keys[k][i]);
        }
        CRC32 crc = new CRC32();
        crc.update(newKey);
        long jam = crc.getValue() ^ 0xFFFFFFFFL;
        for (int i = 0; i < 4; i++) {
            if (p[17 + i] != (byte) (jam >> (8 * i))) {
                return error(0x1E);
            }
        }
        keys[k] = newKey;
        versions[k] = p[16] & 0xFF;
        ctr++;
        return status(macT(0x00, new byte[0]), 0x00);
    }

    /** SV1 / SV2 of the session: the label, then RndA and RndB interleaved, with one 6-byte XOR. */
    private byte[] sv(int a, int b, byte[] rndA) {
        byte[] sv = {(byte) a, (byte) b, 0, 1, 0, (byte) 0x80, rndA[0], rndA[1]};
        sv = Arrays.copyOf(sv, 32);
        for (int i = 0; i < 6; i++) {
            sv[8 + i] = (byte) (rndA[2 + i] ^ rndB[i]);
        }
        System.arraycopy(rndB, 6, sv, 14, 10);
        System.arraycopy(rndA, 8, sv, 24, 8);
        return sv;
    }

    private byte[] macT(int code, byte[] data) {
        byte[] in = Arrays.copyOf(new byte[]{(byte) code, (byte) ctr, (byte) (ctr >> 8), ti[0], ti[1], ti[2], ti[3]},
                7 + data.length);
        System.arraycopy(data, 0, in, 7, data.length);
        byte[] full = cmac(mac, in);
        byte[] t = new byte[8];
        for (int i = 0; i < 8; i++) {
            t[i] = full[1 + 2 * i];
        }
        return t;
    }

    /** Any error ends the session and carries no MAC. */
    private byte[] error(int code) {
        authKey = -1;
        return new byte[]{(byte) 0x91, (byte) code};
    }

    private static byte[] status(byte[] body, int code) {
        byte[] r = Arrays.copyOf(body, body.length + 2);
        r[body.length] = (byte) 0x91;
        r[body.length + 1] = (byte) code;
        return r;
    }

    private static byte[] rotate(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[(i + 1) % b.length];
        }
        return r;
    }

    private static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac m = new CMac(AESEngine.newInstance());
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[16];
        m.doFinal(out, 0);
        return out;
    }
}
