/*
 * Stand-in for com.ibm.bi.platform.moser.common.utils.IdentifierUtil, which no registry serves.
 * It holds only the member this project calls.
 */
package com.ibm.bi.platform.moser.common.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Turns names into identifiers that are valid as Parquet and Spark field names and inside a
 * quoted row type.
 */
public final class IdentifierUtil {

    /** The characters that are not allowed in an identifier; each becomes '_'. */
    private static final String INVALID_CHARACTERS = " ,;{}()=\t\n\"";

    private static final char REPLACEMENT = '_';

    private IdentifierUtil() {
    }

    /**
     * Makes each name a valid identifier, then makes the identifiers unique ignoring case: a name
     * equal to one before it gets the smallest suffix _1, _2, ... that is not taken.
     * @param names the names, in column order
     * @return the identifiers, in the same order
     */
    public static String[] convertToValidUniqueIdentifiers(final String[] names) {
        final String[] identifiers = new String[names.length];
        final Set<String> taken = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            final String valid = toValidIdentifier(names[i]);
            String unique = valid;
            for (int suffix = 1; !taken.add(unique.toLowerCase(Locale.ROOT)); suffix++) {
                unique = valid + REPLACEMENT + suffix;
            }
            identifiers[i] = unique;
        }
        return identifiers;
    }

    private static String toValidIdentifier(final String name) {
        if (null == name || name.isEmpty()) {
            return String.valueOf(REPLACEMENT);
        }
        final StringBuilder identifier = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            identifier.append(INVALID_CHARACTERS.indexOf(c) < 0 ? c : REPLACEMENT);
        }
        return identifier.toString();
    }
}
