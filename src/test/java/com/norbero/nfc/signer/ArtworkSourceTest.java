/*
 * Checks link extraction, the Shopify JSON address and parsing of a page that has no product JSON;
 * it runs under Robolectric because text() calls Android's Html.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtworkSourceTest {

    @Test
    public void linksAndAPageWithoutProductJson() {
        // Attributes come in either order and with both quote styles, and values carry escaped
        // entities, so meta() and text() are both exercised, and og:title must win over the title
        // tag.
        String html = "<html><head><title>ignored</title>"
                + "<meta content=\"Blue &amp; Gold\" property=\"og:title\"><meta name='author' content='Ana Lee'>"
                + "<meta property=\"og:image\" content=\"https://img.example/a.jpg?v=1&amp;w=2\">"
                + "<meta name=\"description\" content=\"Medium: ink on paper\"></head></html>";
        String link = "https://gallery.example/works/blue-gold/";
        // The trailing comma and the words around the link are left out.
        assertEquals(link, ArtworkSource.extractUrl("See " + link + ", it is new!"));
        // The query and fragment are dropped before ".json" is appended to the product path.
        assertEquals("https://shop.example/collections/all/products/blue-hour.json",
                ArtworkSource.shopifyJsonUrl("https://shop.example/collections/all/products/blue-hour?variant=7#top"));
        assertNull(ArtworkSource.shopifyJsonUrl(link));

        ArtworkSource.Draft d = ArtworkSource.parse(link, html, null);
        assertEquals("blue-gold", d.work);
        assertEquals("Blue & Gold", d.title);
        assertEquals("Ana Lee", d.artist);
        assertEquals("https://img.example/a.jpg?v=1&w=2", d.imageUrl);
        assertEquals("ink on paper", d.medium);

        // An underscore and a .html ending fall outside the last-segment pattern, so work is null,
        // while the title's entities are still decoded.
        ArtworkSource.Draft plain = ArtworkSource.parse("https://gallery.example/a_b.html", "<title>A &lt;B&gt;</title>", null);
        assertNull(plain.work);
        assertEquals("A <B>", plain.title);
    }
}
