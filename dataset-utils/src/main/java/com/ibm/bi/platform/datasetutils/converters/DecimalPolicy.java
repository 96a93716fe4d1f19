package com.ibm.bi.platform.datasetutils.converters;

/**
 * Possible behaviors for the Decimal Converter to apply when a value exceeds the available number of digits.
 */
public enum DecimalPolicy {
    
    /**
     * Relevant only for parquet files. If when converting a decimal value, there are more digits than those available,
     * then the converter will remove the less significant digits, while preserving the most significant ones.
     */
    LEAST_SIGNIFICANT_DIGITS_REMOVAL("LEAST_SIGNIFICANT_DIGITS_REMOVAL"),

    /**
     * Relevant only for parquet files. If when converting a decimal value, there are more digits than those available,
     * then the converter will replace this value with NULL. No value should have more integer digits than those
     * available (since those are the most significant ones and cannot be removed), otherwise it will cause an error.
     * This is the default behavior.
     */
    MOST_SIGNIFICANT_DIGITS_REMOVAL("MOST_SIGNIFICANT_DIGITS_REMOVAL");
    
    /**
     * Each constant passes its own name, so this always equals name().
     */
    String value;

    DecimalPolicy(String v) {
        this.value = v;
    }

    /**
     * Returns the same text as name() for every constant.
     */
    public String getValue() {
        return this.value;
    }
}
