package com.norbero.nfc.signer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class TestSupport {

    static byte[] bytes(String hex) {
        // The leading 1 keeps leading zero bytes; it comes out as its own first byte.
        byte[] b = new BigInteger("1" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** The screens work off the main thread and post back; run the posts until done, for 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
