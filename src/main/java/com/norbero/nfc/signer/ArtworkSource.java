package com.norbero.nfc.signer;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lifts a work's fields from its web page, or from the product JSON when the page is a Shopify product. */
final class ArtworkSource {

    /** What the page gives for one work; null where it gives nothing. */
    static final class Draft {
        String work, title, artist, year, series, artform, medium, size, notes, statement;
        String imageUrl, sourceUrl, descriptionHtml;
        /** Shopify's product id; 0 for none. */
        long productId;
    }

    // A link ends at white space, quotes or brackets, and not on the punctuation of the sentence around it.
    private static final Pattern LINK = Pattern.compile("https://[^\\s\"'<>]*[^\\s\"'<>.,;:!?)]");
    private static final Pattern PRODUCT = Pattern.compile("^(https://[^/?#]+(?:/[^?#]*)?/products/[^/?#.]+)");
    private static final Pattern LAST_SEGMENT =
            Pattern.compile("^https://[^/?#]+(?:/[^?#]*)?/([A-Za-z0-9-]{1,64})/?(?:[?#].*)?$");
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private ArtworkSource() {
    }

    /** The first https link in a text; a shared text often has words around it. */
    static String extractUrl(String text) {
        Matcher m = LINK.matcher(text == null ? "" : text);
        return m.find() ? m.group() : null;
    }

    /** Shopify serves a product page's data at /products/<handle>.json. */
    static String shopifyJsonUrl(String link) {
        Matcher m = PRODUCT.matcher(link);
        return m.find() ? m.group(1) + ".json" : null;
    }

    static Draft parse(String link, String html, JSONObject product) {
        Draft d = new Draft();
        d.sourceUrl = link;
        Matcher last = LAST_SEGMENT.matcher(link);
        d.work = last.matches() ? last.group(1) : null;

        JSONObject image = product == null ? null : product.optJSONObject("image");
        JSONArray images = product == null ? null : product.optJSONArray("images");
        if (image == null && images != null) {
            image = images.optJSONObject(0);
        }
        d.productId = product == null ? 0 : product.optLong("id");
        // The product's own data first; the page's tags fill what it lacks. Page text is HTML-escaped.
        Matcher title = TITLE.matcher(html);
        d.title = first(string(product, "title"),
                text(first(meta(html, "og:title"), title.find() ? title.group(1) : null)));
        d.artist = first(string(product, "vendor"), text(meta(html, "author")));
        d.artform = string(product, "product_type");
        d.imageUrl = first(string(image, "src"), text(meta(html, "og:image")));
        d.descriptionHtml = string(product, "body_html");
        d.statement = text(first(d.descriptionHtml, meta(html, "og:description"), meta(html, "description")));

        d.year = labelled(d.statement, "Year");
        d.series = labelled(d.statement, "Series");
        d.medium = labelled(d.statement, "Medium");
        d.size = labelled(d.statement, "Size");
        d.notes = labelled(d.statement, "Notes");
        return d;
    }

    /** A value from a line such as "Medium: oil on canvas". */
    private static String labelled(String text, String label) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?im)^\\h*" + label + "\\h*:\\h*(\\S.*?)\\h*$").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** The raw content of the meta tag with this property or name, attributes in any order. */
    private static String meta(String html, String name) {
        for (Matcher tag = META.matcher(html); tag.find(); ) {
            Map<String, String> attrs = new HashMap<>();
            for (Matcher a = ATTR.matcher(tag.group()); a.find(); ) {
                attrs.put(a.group(1).toLowerCase(Locale.ROOT), a.group(2) != null ? a.group(2) : a.group(3));
            }
            if (name.equalsIgnoreCase(attrs.get("property")) || name.equalsIgnoreCase(attrs.get("name"))) {
                return attrs.get("content");
            }
        }
        return null;
    }

    /** HTML as plain text: tags dropped, breaks kept as lines, entities decoded; blank reads as null. */
    private static String text(String html) {
        if (html == null) {
            return null;
        }
        // Images become U+FFFC in the spanned text, which is nothing to a reader.
        String t = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
        return t.isEmpty() ? null : t;
    }

    private static String string(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v instanceof String && !((String) v).trim().isEmpty() ? ((String) v).trim() : null;
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
