package com.norbero.nfc.signer;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** Byte formats shared by the tag code: hex text, AES-CMAC and the tag-bound key derivation. */
final class TagFormat {

    private TagFormat() {
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    /** AES-CMAC (RFC 4493) of data under a 16-byte key. */
    static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    /** A 16-byte AES key bound to one tag and key version: CMAC of the root over 01 || uid || version. */
    static byte[] deriveTagKey(byte[] root, byte[] uid, int version) {
        byte[] input = new byte[uid.length + 2];
        input[0] = 1;
        System.arraycopy(uid, 0, input, 1, uid.length);
        input[input.length - 1] = (byte) version;
        return cmac(root, input);
    }
}
