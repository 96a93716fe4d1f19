package com.ibm.bi.platform.datasetutils.converters;

import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.CCLTypeCode;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.DecimalUtils;
import com.ibm.bi.platform.datasetutils.utils.MetadataUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a {@link CSVRecord} proxy for reading values through {@link ReadableRecord} interface.
 */
public class CSVReadableRecord implements ReadableRecord {

    /**
     * logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CSVReadableRecord.class);

    /**
     * error message when parsing a value.
     */
    private static final String PARSE_ERROR_MSG = "Cannot parse value '%s' for column (%s, %s) at row %d.";

    /**
     * Pattern used to remove trailing spaces from String values.
     */
    private static final Pattern STRING_PATTERN = Pattern.compile("\\s++$");

    /**
     * A space string used to preserve a single space after removing trailing spaces from a string.
     */
    private static final String SPACE = " ";

    /**
     * String values that represent NULL values in the data.
     */
    private static final HashSet<String> RSV_NULL_STATE_INDICATORS = new HashSet<>();

    /**
     * the metadata schema.
     */
    private final RowSchema schema;

    /**
     * The set of indices of decimal columns for which the raw values are unscaled values.
     */
    private final Set<Integer> columnIdsWithUnscaledNumbers;
    
    /**
     * The set of indices that has empty as null values to handle.
     */
    private final Set<Integer> columnsIdsWithEmptyAsNull;

    /**
     * The map from field id to original decimal {@link DecimalType}.
     */
    private final Map<Integer, DecimalType> originalDecimalTypeMap;

    /**
     * the decimalFormat parser.
     */
    private final DecimalFormat decimalFormat;
    
    /**
     * formatter for parsing LocalDate values. 
     */
    private final DateTimeFormatter dateFormatter;
    /**
     * formatter for parsing LocalTime values. 
     */
    private final DateTimeFormatter timeFormatter;
    /**
     * formatter for parsing OffsetTime values. 
     */
    private final DateTimeFormatter timeTZFormatter;
    /**
     * formatter for parsing LocalDateTime values. 
     */
    private final DateTimeFormatter dateTimeFormatter;
    /**
     * ISO formatter for parsing LocalDateTime values. 
     */
    private final DateTimeFormatter dateTimeFormatterISO;
    /**
     * formatter for parsing OffsetDateTime values. 
     */
    private final DateTimeFormatter dateTimeTZFormatter;
    
    /**
     * the parquet version.
     */
    private final ParquetVersionEnum pqVersion;

    /**
     * Options to control the behavior of the parser.
     */
    private final ConverterOptions converterOptions;

    /**
     * The record.
     */
    private CSVRecord csvRecord;

    /**
     * The record id of the row being read.
     */
    private int rowId;

    static {
        // Order is irrelevant as this set is used only to check if a value is contained in it.
        RSV_NULL_STATE_INDICATORS.add("--");
        // Matching is exact and case-sensitive, so a marker with surrounding spaces, such as " ?
        // ", is read as data rather than null.
        RSV_NULL_STATE_INDICATORS.add("#!Security");
        RSV_NULL_STATE_INDICATORS.add("/0");
        RSV_NULL_STATE_INDICATORS.add("#!Error");
        RSV_NULL_STATE_INDICATORS.add("#!Casting Error");
        RSV_NULL_STATE_INDICATORS.add("#!Overflow");
        RSV_NULL_STATE_INDICATORS.add("?");
        RSV_NULL_STATE_INDICATORS.add("\\N");
    }

    /**
     * CTOR.
     * @param schema is the provided metadata schema.
     * @param columnIdsWithUnscaledNumbers Set of indices of decimal columns for which the raw values are unscaled values.
     * @param columnsIdsWithEmptyAsNull : set of indices that has empty as null values to handle.
     * @param originalDecimalTypeMap the decimal type of the original input.
     * @param parquetVersion the parquet version to use.
     * @param convOpts the options to use when parsing the csv input.
     */
    public CSVReadableRecord(final RowSchema schema, final Set<Integer> columnIdsWithUnscaledNumbers,
            final Set<Integer> columnsIdsWithEmptyAsNull,
            final Map<Integer, DecimalType> originalDecimalTypeMap, final ParquetVersionEnum parquetVersion,
            final ConverterOptions convOpts) {
        // Rejecting an empty schema here means size() never reports zero columns.
        if (null == schema || 0 == schema.getNumOfColumns()) {
            throw new IllegalArgumentException("Expected a non-empty provided schema.");
        }
        this.schema = schema;
        this.columnIdsWithUnscaledNumbers = columnIdsWithUnscaledNumbers;
        this.columnsIdsWithEmptyAsNull = columnsIdsWithEmptyAsNull;
        this.originalDecimalTypeMap = originalDecimalTypeMap;
        this.pqVersion = parquetVersion;
        this.converterOptions = convOpts;
        // Locale.US fixes '.' as the decimal separator and ',' as grouping, so "1,234.5" parses to
        // 1234.5 whatever the JVM default locale is.
        this.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        // Without this, parse returns Long or Double and the cast to BigDecimal in getDecimal
        // fails; it also keeps digits a double would lose.
        this.decimalFormat.setParseBigDecimal(true);
        this.dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE;
        this.timeFormatter = DateTimeFormatter.ISO_LOCAL_TIME;
        this.timeTZFormatter = DateTimeFormatter.ISO_OFFSET_TIME;
        // Fallback for date-times written with a space between date and time instead of ISO's 'T';
        // the fraction of a second is optional and holds 0 to 9 digits.
        this.dateTimeFormatter = new DateTimeFormatterBuilder().appendPattern("y-MM-dd HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();
        // ISO_DATE_TIME also accepts an offset or zone suffix, which is dropped when the result is
        // built as a LocalDateTime.
        this.dateTimeFormatterISO = DateTimeFormatter.ISO_DATE_TIME;
        this.dateTimeTZFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    }

    /**
     * sets the record to read.
     * @param record to read.
     * @param row the row id of the record.
     */
    public void setRecord(final CSVRecord record, final int row) {
        // Instances are reused across rows: every getter reads the record last set here, and the
        // row id feeds error messages and decimal fitting.
        this.csvRecord = record;
        this.rowId = row;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public int size() {
        return this.schema.getNumOfColumns();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean isNull(final int index) {
        // Order matters: a raw null, then the reserved markers, then empty, so a marker counts as
        // null even in text columns.
        final String rawValue = this.csvRecord.get(index);

        if (null == rawValue) {
            return true;
        }

        if (RSV_NULL_STATE_INDICATORS.contains(rawValue)) {
            return true;
        }

        // Empty is always null for non-text columns; for text columns it is null only when listed,
        // otherwise it stays an empty string.
        if (rawValue.isEmpty()) {
            return this.columnsIdsWithEmptyAsNull.contains(index)
                    || !MetadataUtils.isTextType(this.schema.getColumnMetadata(index).getType().getCCLTypeCode());
        }

        return false;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean getBoolean(final int index) {
        // True only for "true" in any letter case; anything else, including "1" or "yes", gives
        // false with no error.
        return Boolean.parseBoolean(this.csvRecord.get(index));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public ByteBuffer getBinary(final int index) {
        throw new UnsupportedOperationException("CSV Readable Record does not support parsing binary data.");
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public byte getByte(final int index) {
        try {
            return Byte.parseByte(this.csvRecord.get(index));
        } catch (final NumberFormatException nfe) {
            // Logs column name, type and row, then rethrows the original exception so callers
            // still see the parse failure.
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw nfe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public BigDecimal getDecimal(final int index) {
        String rawValue = this.csvRecord.get(index);
        // Trimming first keeps surrounding spaces from breaking the '+' check and both parse
        // paths.
        rawValue = rawValue.trim();
        // Remove '+' character at the beginning.
        if (rawValue.charAt(0) == '+') {
            // DecimalFormat.parse rejects a leading '+' with a ParseException, so it is stripped
            // for both paths.
            rawValue = rawValue.substring(1);
        }

        try {
            // The cast requires a decimal column; any other type fails here and surfaces as the
            // IllegalArgumentException below.
            final DecimalType decimalType = (DecimalType) this.schema.getColumnMetadata(index).getType();
            DecimalType originalDecimalType = decimalType;
            // The original type's scale drives parsing; the schema type's scale is used only by
            // the truncation step.
            if (this.originalDecimalTypeMap.containsKey(index)) {
                originalDecimalType = this.originalDecimalTypeMap.get(index);
            }

            BigDecimal decimalValue;
            // Case when we have an unscaled value otherwise use DecimalFormat.parse.
            if (!rawValue.contains(".") && this.columnIdsWithUnscaledNumbers.contains(index)) {
                // Digits are taken as the unscaled value, e.g. "12345" with scale 2 gives 123.45;
                // a value containing '.' takes the other branch.
                final BigInteger bigInteger = new BigInteger(rawValue);
                decimalValue = new BigDecimal(bigInteger, originalDecimalType.getScale());
            } else {
                decimalValue = (BigDecimal) this.decimalFormat.parse(rawValue);
                // DOWN truncates toward zero: 1.239 at scale 2 gives 1.23, and -1.239 gives -1.23.
                decimalValue = decimalValue.setScale(originalDecimalType.getScale(),
                        RoundingMode.DOWN);
            }

            // For LEGACY the value keeps the original scale with no precision fitting.
            if (ParquetVersionEnum.LEGACY != this.pqVersion) {
                if (DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL == this.converterOptions.getDecimalPolicy()) {
                    // Uses the original precision but the schema scale; every other policy goes to
                    // fitDecimalValue.
                    decimalValue = DecimalUtils.truncateDecimalValue(decimalValue, originalDecimalType.getPrecision(), decimalType.getScale());
                } else {
                    decimalValue = DecimalUtils.fitDecimalValue(this.schema.getColumnMetadata(index).getName(),
                            this.rowId, decimalValue);
                }
            }

            return decimalValue;
        } catch (Exception e) {
            // Every failure above, including a bad cast or unparsable digits, is rethrown as
            // IllegalArgumentException carrying the trimmed raw value.
            throw new IllegalArgumentException(String.format("Cannot convert the csv raw value ''%s'' to data type %s.",
                    rawValue, CCLTypeCode.getCCLTypeName(this.schema.getColumnMetadata(index).getType().getCCLTypeCode())), e);
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public double getDouble(final int index) {
        try {
            // parseDouble trims whitespace and accepts forms such as "NaN", "Infinity" and "1e3";
            // a null raw value throws NullPointerException, hence the second catch type.
            return Double.parseDouble(this.csvRecord.get(index));
        } catch (final NumberFormatException | NullPointerException nfe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw nfe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public float getFloat(final int index) {
        try {
            return Float.parseFloat(this.csvRecord.get(index));
        } catch (final NumberFormatException | NullPointerException nfe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw nfe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public int getInt(final int index) {
        try {
            // parseInt does not trim, so " 7" fails, as does any value outside the int range.
            return Integer.parseInt(this.csvRecord.get(index));
        } catch (final NumberFormatException nfe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw nfe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public long getLong(final int index) {
        try {
            return Long.parseLong(this.csvRecord.get(index));
        } catch (final NumberFormatException nfe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw nfe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public short getShort(final int index) {
        try {
            return Short.parseShort(this.csvRecord.get(index));
        } catch (final NumberFormatException nfe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw nfe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String getString(final int index) {
        // Only trailing whitespace is removed, including tabs and line breaks; leading spaces are
        // kept.
        if (this.converterOptions.shouldRemoveTrailingSpaces()) {
            String trimmedRecord = CSVReadableRecord.STRING_PATTERN.matcher(this.csvRecord.get(index)).replaceFirst("");
            // If TRIM removed all spaces, then recover just one space.
            if (trimmedRecord.isEmpty() && !this.csvRecord.get(index).isEmpty()) {
                // An all-whitespace value such as "   " becomes " ", so it stays distinct from an
                // empty value, which isNull may treat as null.
                trimmedRecord = CSVReadableRecord.SPACE;
            }
            return trimmedRecord;
        }
        return this.csvRecord.get(index);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LocalDate getDate(final int index) {
        try {
            return LocalDate.parse(csvRecord.get(index), this.dateFormatter);
        } catch (DateTimeParseException dtpe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw dtpe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LocalTime getTime(final int index) {
        try {
            return LocalTime.parse(this.csvRecord.get(index).trim(), this.timeFormatter);
        } catch (DateTimeParseException dtpe) {
            CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                    this.schema.getColumnMetadata(index).getName(),
                    this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
            throw dtpe;
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public OffsetTime getOffsetTime(final int index) {
        final String rawValue = this.csvRecord.get(index).trim();
        OffsetTime offsetTime;
        try {
            // Values without an offset, such as "10:15:30", fail here, are re-read by getTime and
            // pinned to UTC; if that also fails, getTime logs and its exception propagates.
            offsetTime = OffsetTime.parse(rawValue, this.timeTZFormatter);
        } catch (DateTimeParseException dtpe) {
            LOGGER.warn("Raw value '{}' cannot be parsed as {}. Attempting to parse it assuming it is at UTC.",
            rawValue, CCLTypeCode.getCCLTypeName(52));
            final LocalTime localTime = getTime(index);
            offsetTime = localTime.atOffset(ZoneOffset.UTC);
        }

        return offsetTime;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LocalDateTime getDateTime(int index) {
        try {
            // The ISO form is tried first; only a failure of the space-separated fallback is
            // logged and thrown.
            return LocalDateTime.parse(csvRecord.get(index).trim(), this.dateTimeFormatterISO);
        } catch (DateTimeParseException dtpe) {
            try {
                return LocalDateTime.parse(csvRecord.get(index).trim(), this.dateTimeFormatter);
            } catch (DateTimeParseException dtpe2) {
                CSVReadableRecord.LOGGER.error(String.format(CSVReadableRecord.PARSE_ERROR_MSG, this.csvRecord.get(index),
                        this.schema.getColumnMetadata(index).getName(),
                        this.schema.getColumnMetadata(index).getType().toXQETypeString(), this.rowId));
                throw dtpe2;
            }
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public OffsetDateTime getOffsetDateTime(int index) {
        final String rawValue = this.csvRecord.get(index).trim();
        OffsetDateTime offsetDateTime;
        try {
            // The fallback goes through getDateTime, so both of its accepted forms are taken as
            // UTC when no offset is given.
            offsetDateTime = OffsetDateTime.parse(rawValue, this.dateTimeTZFormatter);
        } catch (DateTimeParseException dtpe) {
            LOGGER.warn("Raw value '{}' cannot be parsed as {}. Attempting to parse it assuming it is at UTC.",
            rawValue, CCLTypeCode.getCCLTypeName(53));
            final LocalDateTime localDateTime = getDateTime(index);
            offsetDateTime = localDateTime.atOffset(ZoneOffset.UTC);
        }

        return offsetDateTime;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.csvRecord.toString();
    }
}
