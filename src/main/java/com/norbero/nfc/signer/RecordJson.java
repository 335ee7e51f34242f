package com.norbero.nfc.signer;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A work's record as UTF-8 JSON. */
final class RecordJson {

    private RecordJson() {
    }

    /** Android's JSONObject keeps the map's order, writes null as null and wraps lists and maps. */
    static byte[] bytes(Map<String, ?> record) {
        return new JSONObject(record).toString().getBytes(StandardCharsets.UTF_8);
    }
}
