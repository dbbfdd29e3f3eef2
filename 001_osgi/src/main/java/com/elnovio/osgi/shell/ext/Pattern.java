package com.elnovio.osgi.shell.ext;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Glob matcher in which '*' matches any run of characters, including none.
 */
public class Pattern {

    private final List<String> parts;
    private final boolean startsWithWildCard;
    private final boolean endsWithWildCard;

    public Pattern(String pattern) {
        // StringTokenizer drops empty tokens, so "a**b" splits like "a*b" and "*" yields no parts,
        // matching everything; an empty pattern matches only "".
        StringTokenizer stringTokenizer = new StringTokenizer(pattern, "*");
        ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();

        while (stringTokenizer.hasMoreTokens()) {
            builder.add(stringTokenizer.nextToken());
        }

        parts = builder.build();

        startsWithWildCard = pattern.startsWith("*");
        endsWithWildCard = pattern.endsWith("*");
    }

    public boolean matches(String string) {
        int idx = 0;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            if (idx == 0 && !startsWithWildCard) {
                if (!string.startsWith(part)) {
                    return false;
                }
            } else if (i == parts.size() - 1 && !endsWithWildCard) {
                // Without a trailing '*' the last part is taken at its rightmost place, which must
                // not overlap the previous part: "*.impl" on "a.impl.b.impl" finds ".impl" at 8.
                int lastIdx = string.lastIndexOf(part);
                if (lastIdx < idx) return false;
                idx = lastIdx;
            } else {
                // Each other part is found leftmost after the previous one: "org.*.api*" on
                // "org.x.api" finds ".api" at 5, leaving idx 9.
                idx = string.indexOf(part, idx);
                if (idx == -1) return false;
            }

            idx += part.length();
        }

        // Without a trailing '*', the last part must end exactly at the end of the string.
        return endsWithWildCard || string.length() == idx;
    }
}
