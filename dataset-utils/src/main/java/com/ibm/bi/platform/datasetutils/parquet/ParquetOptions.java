package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;

import java.text.Normalizer;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class holds parquet options map.
 */
public final class ParquetOptions extends HashMap<String, String> {

    /**
     * Options are plain string entries in the map; keys that no getter reads are kept but have no
     * effect.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Specifies the Parquet Compatibility Assurance version to use (LEGACY or VERSION_1).
     * <p>Default value: LEGACY
     */
    public static final String PARQUET_CA_VERSION = "parquet.ca.version";

    /**
     * Specifies whether Unicode values should be normalized or not.
     * <p>Default value: false
     */
    public static final String UNICODE_NORMALIZE = "parquet.unicode.normalize";

    /**
     * Specifies the Unicode normalization form to use.
     * <p>Default value: NFD
     */
    public static final String UNICODE_NORMALIZER_FORM = "parquet.unicode.normalizer.form";

    /**
     * The time zone id to use when creating ZonedDateTime or Timestamp objects.
     * <p>Default value: system default.
     */
    public static final String TIME_ZONE_ID = "parquet.time.zone-id";

    /**
     * The time zone offset id to use when creating ZonedDateTime.
     * <p>Default value: offset derived from the time zone id.
     */
    public static final String TIME_ZONE_OFFSET_ID = "parquet.time.zone-offset-id";

    /**
     * Used to specify the projected schema when reading a Parquet file.
     * <p>Default value: <i>null</i>
     */
    public static final String PROJECTION_SCHEMA = "parquet.projection.schema";

    /**
     * Used to specify the projected fields when reading a Parquet file.
     * <p>Default value: <i>null</i>
     */
    public static final String PROJECTION_FIELDS = "parquet.projection.fields";

    /**
     * <p>Indicate how the zone offset should be stored as a minute in a day time row.
     *      If set to <b>false</b> (default), the zone offset is stored in minutes ahead UTC.
     *      If set to <b>true</b>, the zone offset is stored in minutes behind UTC.
     */
    public static final String LEGACY_ZONE_OFFSET_IN_MINUTES_BEHIND_UTC = "parquet.legacy.zone-offset-in-minutes-behind-utc";

    /**
     * Specifies whether date are stored as epoch millis or as INT32 days.
     * <p>Default value: <i>INT32</i>
     */
    public static final String LEGACY_DATE_AS_EPOCH_MILLIS = "parquet.legacy.date-as-epoch-millis";

    /**
     * Specifies whether timestamp are stored as group or as a 12 bytes INT96.
     * <p>Default value: <i>INT96</i>
     */
    public static final String LEGACY_TIMESTAMP_AS_GROUP = "parquet.legacy.timestamp-as-group";

    /**
     * Specifies whether decimal are stored as UTF8 strings or fixed bin arrays.
     * <p>Default value: <i>fixed bin array</i>
     */
    public static final String LEGACY_DECIMAL_AS_STRING = "parquet.legacy.decimal-as-string";

    private static final String FALSE = "false";
    private static final String TRUE = "true";
    private static final String NFD = "NFD";

    /**
     * Starts with no entries, so every getter returns its default.
     */
    public ParquetOptions() {
        super();
    }

    /**
     * Creates a new instance of {@link ParquetOptions}
     * with the specified initial options.
     * @param initialOptions not null initial options.
     */
    public ParquetOptions(Map<String, String> initialOptions) {
        super(initialOptions);
    }

    /**
     * Gets the Parquet Compatibility Assurance (version LEGACY or VERSION_1) to use.
     * @return the Parquet CA version to use.
     */
    public ParquetVersionEnum getParquetCAVersion() {
        // valueOf matches the exact constant name and is case-sensitive, so "legacy" is rejected.
        String versionStr = getOrDefault(PARQUET_CA_VERSION, ParquetVersionEnum.LEGACY.getValue());
        try {
            return ParquetVersionEnum.valueOf(versionStr);
        } catch(IllegalArgumentException ex) {
            // Rethrown with the offending value in the message; a missing entry never reaches here
            // because it defaults to LEGACY.
            throw new IllegalArgumentException("Unsupported Parquet CA version: " + versionStr, ex);
        }
    }

    /**
     * Gets the time zone id to use when creating ZonedDateTime or Timestamp objects.
     * By default, the system default zone id is returned.
     * @return the time zone id to use.
     */
    public ZoneId getTimeZoneId() {
        String zoneIdStr = getOrDefault(TIME_ZONE_ID, ZoneId.systemDefault().getId());
        // An unknown or malformed zone id makes ZoneId.of throw.
        return ZoneId.of(zoneIdStr);
    }

    /**
     * Gets the time zone offset to use when creating ZonedDateTime objects.
     * <p>To change the time zone offset, the {@link ParquetOptions#TIME_ZONE_OFFSET_ID}
     * option must be specified (example: +02:00).
     * Otherwise, this method compute the offset according to the
     * time zone id (see {@link ParquetOptions#getTimeZoneId()}).
     * @return the time zone offset to use.
     */
    public ZoneOffset getTimeZoneOffset() {
        // An explicit offset such as "+02:00" takes priority over the zone id.
        String offsetId = get(TIME_ZONE_OFFSET_ID);
        // A null or empty value falls back to the zone id.
        if (StringUtils.isNoneEmpty(offsetId)) {
            return ZoneOffset.of(offsetId);
        }
        ZoneId zoneId = getTimeZoneId();
        // The offset is the one in effect at the start of DateTimeUtils.EPOCH_ZERO_DATE, so
        // daylight-saving changes on other dates are not reflected.
        return DateTimeUtils.EPOCH_ZERO_DATE.atStartOfDay(zoneId).getOffset();
    }

    /**
     * Gets whether Unicode values should be normalized or not.
     * @return <i>true</i> if it is normalized otherwise, <i>false</i>.
     */
    public boolean isUnicodeNormalizeEnabled() {
        // Boolean.parseBoolean returns true only for "true" in any case; any other value,
        // including a typo, means false.
        return Boolean.parseBoolean(getOrDefault(UNICODE_NORMALIZE, FALSE));
    }

    /**
     * Gets the Unicode normalization form to use.
     * @return the Unicode normalization form.
     */
    public Normalizer.Form getUnicodeNormalizerForm() {
        // An unknown form name silently falls back to NFD, while an unknown CA version throws.
        try {
            String form = getOrDefault(UNICODE_NORMALIZER_FORM, NFD);
            return Normalizer.Form.valueOf(form);
        } catch (IllegalArgumentException ex) {
            return Normalizer.Form.NFD;
        }
    }

    /**
     * Gets whether date values are stored as epoch millis (INT64)
     * or as epoch days (INT32).
     * @return <i>true</i> if stored as INT64 otherwise, <i>false</i>.
     */
    public boolean isDateAsEpochMillisEnabled() {
        return Boolean.parseBoolean(getOrDefault(LEGACY_DATE_AS_EPOCH_MILLIS, FALSE));
    }

    /**
     * Gets whether timestamp values are stored as a Group
     * or as a 12 bytes INT96.
     * @return <i>true</i> if stored as a Group otherwise, <i>false</i>.
     */
    public boolean isTimestampAsGroupEnabled() {
        return Boolean.parseBoolean(getOrDefault(LEGACY_TIMESTAMP_AS_GROUP, FALSE));
    }

    /**
     * Gets whether decimal values are stored as UTF8 string
     * or as fixed bin array.
     * @return <i>true</i> if stored as UTF8 string otherwise, <i>false</i>.
     */
    public boolean isDecimalAsStringEnabled() {
        return Boolean.parseBoolean(getOrDefault(LEGACY_DECIMAL_AS_STRING, FALSE));
    }

    /**
     * Gets whether the zone offset should be stored as a minute in a day time row.
     * If set to <b>false</b> (default), the zone offset is stored in minutes ahead UTC.
     * If set to <b>true</b>, the zone offset is stored in minutes behind UTC.
     * @return <i>true</i> if the offset is stored in minutes behind UTC otherwise, <i>false</i> (by default).
     */
    public boolean isTimeZoneOffsetInMinutesBehindUTCEnabled() {
        return Boolean.parseBoolean(getOrDefault(LEGACY_ZONE_OFFSET_IN_MINUTES_BEHIND_UTC, FALSE));
    }

    /**
     * Sets Parquet options to ensure {@link org.apache.parquet.schema.MessageType} compatibility
     * with legacy CCL Parquet type definition.
     */
    public void setLegacyParquetCompatibility() {

        // Date as epoch millis instead of epoch days
        put(LEGACY_DATE_AS_EPOCH_MILLIS, TRUE);
        // Timestamp as Group instead of INT96
        put(LEGACY_TIMESTAMP_AS_GROUP, TRUE);
        // Decimal as string instead of fixed bin array
        put(LEGACY_DECIMAL_AS_STRING, TRUE);
    }

}
