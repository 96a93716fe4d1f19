package com.ibm.bi.platform.datasetutils.converters;

import java.util.HashMap;
import java.util.Map;

/**
 * The type ConverterOptions.
 */
public class ConverterOptions extends HashMap<String, Object> {

    /**
     * The UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The converter options key to specify whether to remove trailing spaces from strings. 
     */
    public static final String REMOVE_TRAILING_SPACES = "removeTrailingSpaces";

    /**
     * The converter options key to specify the desired behavior when converting decimal values. 
     */
    public static final String DECIMAL_POLICY = "decimalPolicy";

    /**
     * The default value of REMOVE_TRAILING_SPACES option.
     */
    public static final Boolean DEFAULT_REMOVE_TRAILING_SPACES_VALUE = true;

    /**
     * CTOR.
     */
    public ConverterOptions() {
        super();
    }

    /**
     * CTOR.
     * @param converterOpts the map of converter options
     */
    public ConverterOptions(final Map<String, Object> converterOpts) {
        super(converterOpts);
    }

    /**
     * @return a boolean Value indicating whether to remove trailing spaces from strings read from the source csv file
     */
    public boolean shouldRemoveTrailingSpaces() {
        // The value must be stored as a Boolean, not the string "true"; an absent key means
        // trailing spaces are removed.
        return (Boolean) getOrDefault(REMOVE_TRAILING_SPACES, DEFAULT_REMOVE_TRAILING_SPACES_VALUE);
    }
    
    /**
     * @return the {@link DecimalPolicy} value
     */
    public DecimalPolicy getDecimalPolicy() {
        // The value must be the enum constant itself, not its name; an absent key gives
        // MOST_SIGNIFICANT_DIGITS_REMOVAL.
        return (DecimalPolicy) getOrDefault(DECIMAL_POLICY, DecimalPolicy.MOST_SIGNIFICANT_DIGITS_REMOVAL);
    }
}
