/*
 * Checks Pattern's glob rules by example: a star stands for any run of characters, dots included,
 * while text without stars must match exactly. So "x*" rejects "org.x", and "ab*b" rejects "ab"
 * because both b's cannot share one character.
 */
package com.elnovio.osgi.shell.ext;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternTest {

    @Test
    public void starMatchesAnyRunOfCharacters() {
        assertTrue(new Pattern("*.impl").matches("a.impl.b.impl"));
        assertTrue(new Pattern("a*b").matches("abab"));
        assertTrue(new Pattern("org.*.api*").matches("org.x.api"));
        assertTrue(new Pattern("org.osgi.framework").matches("org.osgi.framework"));
    }

    @Test
    public void everyPartMustStandInOrderWithoutOverlap() {
        assertFalse(new Pattern("*.impl").matches("a.impl.b"));
        assertFalse(new Pattern("ab*b").matches("ab"));
        assertFalse(new Pattern("org.osgi").matches("org.osgi.framework"));
        assertFalse(new Pattern("x*").matches("org.x"));
    }
}
