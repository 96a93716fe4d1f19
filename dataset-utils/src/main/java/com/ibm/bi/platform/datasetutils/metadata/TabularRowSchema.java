/*
 * Keeps an ordered list of column descriptions, finds a column by position or by name, and
 * converts the list to and from JSON. toJson writes each column's name, nullability and CCL type
 * code, plus precision and scale for decimals. fromJson reads those keys back, rebuilding decimals
 * with TypeFactory.getDecimalType and other types with TypeFactory.getType. Columns are only ever
 * appended, so the JSON array order is the append order.
 */
package com.ibm.bi.platform.datasetutils.metadata;

import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A row schema built column by column. Its JSON form is
 * {"columns":[{"name":"a","nullable":true,"cclTypeCode":6}, ...]}, where decimal columns also
 * hold "precision" and "scale".
 */
public class TabularRowSchema implements RowSchema {

    /**
     * Keys of the JSON form; toJson and fromJson share them, so renaming one changes both what is
     * written and what can be read.
     */
    private static final String COLUMNS = "columns";
    private static final String NAME = "name";
    private static final String NULLABLE = "nullable";
    private static final String CCL_TYPE_CODE = "cclTypeCode";
    private static final String PRECISION = "precision";
    private static final String SCALE = "scale";

    private final List<ColumnMetadata> columns = new ArrayList<>();

    /**
     * Appends a column after the existing ones.
     * @param column the column
     */
    public void appendColumn(final ColumnMetadata column) {
        // Neither null nor repeated names are checked; a second column with an earlier column's
        // name is kept, but the lookup by name never reaches it.
        this.columns.add(column);
    }

    /** {@inheritDoc} */
    @Override
    public int getNumOfColumns() {
        return this.columns.size();
    }

    /** {@inheritDoc} */
    @Override
    public ColumnMetadata getColumnMetadata(final int index) {
        // Throws IndexOutOfBoundsException outside 0 to size minus 1.
        return this.columns.get(index);
    }

    /** {@inheritDoc} */
    @Override
    public ColumnMetadata getColumnMetadata(final String name) {
        // Linear scan in column order; the first equal name wins, case matters, and a null
        // argument finds nothing and gives null.
        for (ColumnMetadata column : this.columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {
        final JSONArray columnsJson = new JSONArray();
        for (ColumnMetadata column : this.columns) {
            final JSONObject columnJson = new JSONObject();
            columnJson.put(NAME, column.getName());
            columnJson.put(NULLABLE, column.isNullable());
            // The byte code is widened to int so the JSON holds a plain number, which fromJson
            // reads back as any Number through intValue.
            columnJson.put(CCL_TYPE_CODE, (int) column.getType().getCCLTypeCode());
            // Only decimals need more than the code: DECIMAL(10,2) writes cclTypeCode 12,
            // precision 10 and scale 2.
            if (column.getType() instanceof DecimalType) {
                columnJson.put(PRECISION, ((DecimalType) column.getType()).getPrecision());
                columnJson.put(SCALE, ((DecimalType) column.getType()).getScale());
            }
            columnsJson.add(columnJson);
        }
        final JSONObject json = new JSONObject();
        json.put(COLUMNS, columnsJson);
        return json;
    }

    /**
     * Reads a schema from the JSON that {@link #toJson()} writes.
     * @param json the JSON form
     * @return the schema
     */
    public static TabularRowSchema fromJson(final JSONObject json) {
        final TabularRowSchema schema = new TabularRowSchema();
        for (Object element : (JSONArray) json.get(COLUMNS)) {
            final JSONObject columnJson = (JSONObject) element;
            final int code = ((Number) columnJson.get(CCL_TYPE_CODE)).intValue();
            // The decimal code is checked first because TypeFactory.getType gives null for it; any
            // other listed code gets the shared instance of its type, and an unknown code leaves
            // the column with a null type.
            final Type type = DecimalType.CCL_TYPE_CODE == code
                    ? TypeFactory.getDecimalType(((Number) columnJson.get(PRECISION)).intValue(),
                            ((Number) columnJson.get(SCALE)).intValue())
                    : TypeFactory.getType(code);
            // The nullable value is unboxed, so a missing nullable key throws
            // NullPointerException.
            schema.appendColumn(new Column((String) columnJson.get(NAME), (Boolean) columnJson.get(NULLABLE), type));
        }
        return schema;
    }

    /**
     * @return the columns, in order
     */
    @Override
    public String toString() {
        // Uses each column's own toString; two Column objects print as ["a" INTEGER NOT NULL, "b"
        // DECIMAL(10,2)].
        return this.columns.toString();
    }
}
