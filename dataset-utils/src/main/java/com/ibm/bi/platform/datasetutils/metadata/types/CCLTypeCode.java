package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * Names of CCL type codes.
 */
public final class CCLTypeCode {

    private CCLTypeCode() {
    }

    /**
     * @param code a CCL type code
     * @return the SQL name of the type with that code, or a name showing the number when no type
     *         has it
     */
    public static String getCCLTypeName(final int code) {
        if (DecimalType.CCL_TYPE_CODE == code) {
            return "DECIMAL";
        }
        final Type type = TypeFactory.getType(code);
        return null == type ? "CCL_TYPE_" + code : type.toXQETypeString();
    }
}
