package com.norbero.nfc.signer.tag;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.function.UnaryOperator;

/** Stand-in for the phone's NFC radio under Robolectric: IsoDep's APDUs go to the tag held here. */
@Implements(IsoDep.class)
public class ShadowTagIsoDep extends ShadowIsoDep {

    /** The tag in the field; null when it was taken away. */
    public static UnaryOperator<byte[]> tag;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        UnaryOperator<byte[]> t = tag;
        if (t == null) {
            throw new TagLostException("Tag was lost.");
        }
        return t.apply(data);
    }
}
