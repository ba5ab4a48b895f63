package com.drarator.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The ads command run as the console or a player would run it. */
class AdsCommandTest extends PluginTestBase {

    @Test
    void infoShowsVersionAndPatternCount() {
        String reply = console("ads info");
        assertTrue(reply.contains("DraraTor v1.0.0"), reply);
        // Three built-in checks and the two bundled phrases.
        assertTrue(reply.contains("Patterns: 5"), reply);
    }
}
