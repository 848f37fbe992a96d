/*
 * Pins the plug-in's pure text helpers, all called statically without a host: log and status
 * sanitizing, language tag and hint cleanup, and model file naming.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The text rules that the plug-in's signals and requests rest on. */
public class RulesTest {

    @Test public void sanitizeKeepsLogsAndStatusesShortAndFreeOfSecrets() {
        assertEquals("unknown", NukiAndroidPlugin.sanitize(null));
        assertEquals("unknown", NukiAndroidPlugin.sanitize(" \n\t "));
        assertEquals("a b", NukiAndroidPlugin.sanitize("a\r\nb"));
        assertEquals("id [id] end", NukiAndroidPlugin.sanitize("id 0123456789abcdef-0123 end"));
        assertEquals("t [redacted]", NukiAndroidPlugin.sanitize("t " + "x".repeat(40)));
        assertEquals("key [key]", NukiAndroidPlugin.sanitize("key AIzaSyB_k3y"));
        // Sixty repeats of "ab " make 180 characters, which are cut to 120.
        assertEquals(120, NukiAndroidPlugin.sanitize("ab ".repeat(60)).length());
    }

    @Test public void languageTagsAndHintsAreNormalized() {
        assertEquals("en-US", NukiAndroidPlugin.normLang("  "));
        assertEquals("pt-BR", NukiAndroidPlugin.normLang(" pt_BR "));
        List<String> hints = new ArrayList<>(Collections.nCopies(2, "dup"));
        for (int i = 0; i < 30; i++) hints.add("h" + i);
        // Index 3 holds h1, replaced here by 150 characters. Once the duplicate dup is dropped it
        // sits at index 2, cut to 100.
        hints.set(3, "y".repeat(150));
        List<String> clean = NukiAndroidPlugin.cleanHints(hints.toArray(new String[0]));
        // 31 entries with one duplicate, capped at 20.
        assertEquals(20, clean.size());
        assertEquals("dup", clean.get(0));
        assertEquals(100, clean.get(2).length());
    }

    @Test public void modelFileNamesStayInTheModelFolder() {
        assertEquals("en_us.onnx", PronDownloader.safeName("en us.onnx"));
        // A name that tries to leave the folder, or no name at all, falls back to model.onnx.
        assertEquals("model.onnx", PronDownloader.safeName("../x"));
        assertEquals("model.onnx", PronDownloader.safeName(null));
        // The slash becomes an underscore before the folder prefix is added.
        assertEquals("nuki_pron/a_b.onnx", PronDownloader.assetPath("a/b.onnx"));
    }
}
