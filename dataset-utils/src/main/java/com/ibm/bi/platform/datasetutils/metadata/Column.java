package com.ibm.bi.platform.datasetutils.metadata;

import com.ibm.bi.platform.datasetutils.metadata.types.Type;

/**
 * A column: its name, nullability and type.
 */
public class Column implements ColumnMetadata {

    private final String name;
    private final boolean nullable;
    private final Type type;

    /**
     * CTOR.
     * @param name the column name
     * @param nullable true when the column may hold nulls
     * @param type the column type
     */
    public Column(final String name, final boolean nullable, final Type type) {
        this.name = name;
        this.nullable = nullable;
        this.type = type;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNullable() {
        return this.nullable;
    }

    /** {@inheritDoc} */
    @Override
    public Type getType() {
        return this.type;
    }

    /**
     * @return the name and type, followed by NOT NULL for a non-nullable column
     */
    @Override
    public String toString() {
        return "\"" + this.name + "\" " + this.type + (this.nullable ? "" : " NOT NULL");
    }
}
