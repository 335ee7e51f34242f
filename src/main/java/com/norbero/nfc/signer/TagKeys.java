package com.norbero.nfc.signer;

import java.io.IOException;

/** Derivation, on-tag verification and rotation of the five tag keys. */
final class TagKeys {

    /** Key operations on the five key slots of an NTAG 424 DNA. */
    interface Card {
        int keyVersion(int keyNo) throws IOException;
        boolean authenticate(int keyNo, byte[] key) throws IOException;
        void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte newVer) throws IOException;
    }

    /**
     * Slot 1 is the only slot keyed from the SDM root under the split scheme; every other slot
     * uses the admin root.
     */
    static final int SDM_KEY_SLOT = 1;

    /**
     * Adapts an Ntag424 to Card, passing every call straight through.
     */
    static Card of(final Ntag424 t) {
        return new Card() {
            @Override
            public int keyVersion(int k) throws IOException { return t.getKeyVersion(k); }
            @Override
            public boolean authenticate(int k, byte[] key) throws IOException { return t.authenticateEV2First(k, key); }
            @Override
            public void changeKey(int k, byte[] o, byte[] n, byte v) throws IOException { t.changeKey(k, o, n, v); }
        };
    }

    /** Which derivation opened key 0 of a tag. */
    enum Scheme {
        FACTORY("fresh tag"),
        LEGACY("legacy single-key tag"),
        SPLIT("rewrite");

        final String label;
        Scheme(String label) { this.label = label; }
    }

    private final Wallet.Keys keys;

    TagKeys(Wallet.Keys keys) {
        this.keys = keys;
    }

    /**
     * What a key means for one tag. v0 is the factory key. Everything else is a
     * tag-bound key derived from the wallet keys; under the split scheme the SDM
     * slot uses the separate SDM root.
     */
    byte[] slotKey(Scheme scheme, int keyNo, byte[] uid, int version) {
        // Version 0 is the factory key for every scheme and slot, so no wallet root is involved.
        if (version == 0) {
            return new byte[16];
        }
        // Legacy tags use the master key for every slot; split tags use admin, except the SDM slot.
        byte[] root;
        if (scheme == Scheme.LEGACY) {
            root = keys.master;
        } else {
            root = keyNo == SDM_KEY_SLOT ? keys.sdm : keys.admin;
        }
        return TagFormat.deriveTagKey(root, uid, version);
    }

    /**
     * Authenticates key 0 at version {@code v} and reports which scheme opened it.
     * Throws if neither derivation does.
     */
    Scheme authenticateKey0(Card card, byte[] uid, int v) throws IOException {
        // A tag at version 0 holds only the factory key, so no derived key is tried.
        if (v == 0) {
            authenticateOrThrow(card, new byte[16], "factory key0 rejected");
            return Scheme.FACTORY;
        }
        // Split is tried before legacy, and a rejected attempt moves on to the next derivation.
        if (card.authenticate(0, slotKey(Scheme.SPLIT, 0, uid, v))) {
            return Scheme.SPLIT;
        }
        if (card.authenticate(0, slotKey(Scheme.LEGACY, 0, uid, v))) {
            return Scheme.LEGACY;
        }
        throw new IllegalStateException("key0 v" + v + " is not from these 12 words");
    }

    static final class Result {
        final Scheme was;
        final int target;
        /**
         * The five slot versions as read before any change, indexed by key number.
         */
        final int[] before;

        Result(Scheme was, int target, int[] before) {
            this.was = was;
            this.target = target;
            this.before = before;
        }
    }

    /**
     * Move the tag to the split scheme at version N+1, where N is key 0's version:
     * slots 4..1 first, then key 0, which is then verified.
     */
    Result rekey(Card card, byte[] uid) throws IOException {
        int[] ver = new int[5];
        for (int k = 0; k < 5; k++) {
            ver[k] = card.keyVersion(k);
        }
        int current = ver[0];
        // Versions are written as a single byte, so 255 has no successor.
        if (current == 255) {
            throw new IllegalStateException("key version 255 reached — tag cannot be re-signed");
        }
        int target = current + 1;
        Scheme was = authenticateKey0(card, uid, current);

        // Slots still wrapped by the old key 0 before slot 0 changes.
        for (int k = 4; k >= 1; k--) {
            // Slots already at the target are skipped. A run that stopped partway can therefore be
            // repeated: key 0 is still at the old version, so the target comes out the same.
            if (ver[k] != target) {
                // The old key uses the scheme that opened key 0, but at this slot's own version,
                // which may differ from key 0's.
                card.changeKey(k, slotKey(was, k, uid, ver[k]),
                    slotKey(Scheme.SPLIT, k, uid, target), (byte) target);
            }
        }

        card.changeKey(0, slotKey(was, 0, uid, current), slotKey(Scheme.SPLIT, 0, uid, target),
            (byte) target);
        // If this fails, slots 4..1 have already moved to the split keys at the target version.
        authenticateOrThrow(card, slotKey(Scheme.SPLIT, 0, uid, target), "key0 change did not take");
        return new Result(was, target, ver);
    }

    private static void authenticateOrThrow(Card c, byte[] key, String error)
            throws IOException {
        if (!c.authenticate(0, key)) {
            throw new IllegalStateException(error);
        }
    }
}
