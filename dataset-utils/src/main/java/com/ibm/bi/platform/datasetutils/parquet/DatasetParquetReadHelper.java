/*
 * Reads a Parquet file's footer metadata, from either a Hadoop path or a metadata stream, and
 * derives two things from it: the projected Parquet schema to read and a row schema for the
 * dataset library. readFooter and processFileMetaData run the same four steps in order. They store
 * the ParquetMetadata, project the file schema using the options or the Hadoop configuration, copy
 * time-zone and version entries from the key-value metadata into the options, and then build the
 * row schema. The row schema comes from stored JSON row metadata, else from a legacy rowType
 * string, else is inferred from the Parquet field types. The metadata getters depend on one of
 * these read methods having run first.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.ParquetDecodingException;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

/**
 * Holds per-file state, so an instance describes the last file read. A second read replaces every
 * field except options, which keeps the entries merged in from earlier files.
 */
public class DatasetParquetReadHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatasetParquetReadHelper.class);

	/**
	 * setOptionsFromMetadata writes into this map on every read, so values from file metadata
	 * accumulate here.
	 */
	private final ParquetOptions options;

	private ParquetMetadata parquetMeta;

	private MessageType requestedParquetSchema;

	private RowSchema recordSchema;

	public DatasetParquetReadHelper() {
		this.options = new ParquetOptions();
	}

	/**
	 * Copies the options 
	 */
	public DatasetParquetReadHelper(ParquetOptions options) {
		this.options = new ParquetOptions(options);
	}

	public void readFooter(Path file, Configuration config) throws IOException {
		// Only file-level metadata is needed, so row-group metadata is skipped while reading the
		// footer.
		parquetMeta = ParquetFileReader.readFooter(config, file, ParquetMetadataConverter.SKIP_ROW_GROUPS);
		// Projection must happen before the row schema is built, because getRecordSchema walks or
		// narrows to exactly the projected fields.
		requestedParquetSchema = getProjectedMessageType(getParquetFileSchema(), options, config);
		// Options are updated before the row schema is built because inference reads them, for
		// example the date-as-epoch-millis flag for unannotated INT64 columns.
		setOptionsFromMetadata(options, getKeyValueMetadata());
		recordSchema = getRecordSchema(requestedParquetSchema, getKeyValueMetadata(), options);
	}

	public void readFileMetadata(InputStream input, Configuration config) throws IOException {
		// Reads the file metadata from the stream and hands it to processFileMetaData.
		processFileMetaData(Util.readFileMetaData(input), config);
	}

	public void processFileMetaData(FileMetaData fileMetaData, Configuration config) throws IOException {
		ParquetMetadataConverter metaConverter = new ParquetMetadataConverter();
		// Converts the metadata into the same ParquetMetadata form that readFooter produces, so
		// the remaining steps behave identically.
		parquetMeta = metaConverter.fromParquetMetadata(fileMetaData);
		requestedParquetSchema = getProjectedMessageType(getParquetFileSchema(), options, config);
		setOptionsFromMetadata(options, getKeyValueMetadata());
		recordSchema = getRecordSchema(requestedParquetSchema, getKeyValueMetadata(), options);
	}

	public ParquetMetadata getParquetMetadata() {
		return parquetMeta;
	}

	public org.apache.parquet.hadoop.metadata.FileMetaData getFileMetaData() {
		return parquetMeta.getFileMetaData();
	}

	public Map<String, String> getKeyValueMetadata() {
		return getFileMetaData().getKeyValueMetaData();
	}

	public ParquetOptions getParquetOptions() {
		return options;
	}

	public MessageType getParquetFileSchema() {
		return getFileMetaData().getSchema();
	}

	public MessageType getRequestedParquetSchema() {
		return requestedParquetSchema;
	}

	public RowSchema getRecordSchema() {
		return recordSchema;
	}

	/**
	 * Copies the time-zone id, zone offset id and version entries from the file's key-value
	 * metadata, overriding any caller values. If neither source sets a version, a rowType entry
	 * selects LEGACY and anything else selects VERSION_1. For example, a file with only a rowType
	 * entry gets LEGACY, legacy compatibility and the minutes-behind-UTC flag.
	 */
	static void setOptionsFromMetadata(ParquetOptions options, Map<String, String> extraMetadata) {

		// Load the parquet.time.zone-id value.
		if (extraMetadata.containsKey(ParquetOptions.TIME_ZONE_ID)) {
			options.put(ParquetOptions.TIME_ZONE_ID, extraMetadata.get(ParquetOptions.TIME_ZONE_ID));
		}

		// Load the parquet.time.zone-offset-id value.
		if (extraMetadata.containsKey(ParquetOptions.TIME_ZONE_OFFSET_ID)) {
			options.put(ParquetOptions.TIME_ZONE_OFFSET_ID, extraMetadata.get(ParquetOptions.TIME_ZONE_OFFSET_ID));
		}

		// Load the parquet.ca.version value.
		if (extraMetadata.containsKey(ParquetOptions.PARQUET_CA_VERSION)) {
			options.put(ParquetOptions.PARQUET_CA_VERSION, extraMetadata.get(ParquetOptions.PARQUET_CA_VERSION));
		}

		// Runs only when neither the caller nor the file supplied a version.
		options.computeIfAbsent(ParquetOptions.PARQUET_CA_VERSION, k -> {
			// A rowType entry marks a legacy dataset.
			if (extraMetadata.containsKey(ParquetConstants.XQE_ROW_TYPE)) {
				return ParquetVersionEnum.LEGACY.name();
			}

			// Otherwise default to version 1.
			return ParquetVersionEnum.VERSION_1.name();
		});

		// A caller that already chose LEGACY also gets this branch, even for files without a
		// rowType.
		if (options.getParquetCAVersion() == ParquetVersionEnum.LEGACY) {
			LOGGER.debug("Forcing legacy parquet options");

			options.setLegacyParquetCompatibility();

			// Without a stored parquet.ca.version, treat zone offsets as minutes behind UTC
			if (!extraMetadata.containsKey(ParquetOptions.PARQUET_CA_VERSION)) {
				options.put(ParquetOptions.LEGACY_ZONE_OFFSET_IN_MINUTES_BEHIND_UTC, "true");
			}
		}

	}

	/**
	 * Stored JSON row metadata takes precedence over the legacy rowType; when both exist, only the
	 * JSON is used.
	 */
	static RowSchema getRecordSchema(final MessageType requestedParquetSchema, Map<String, String> keyValueMetadata,
			ParquetOptions options) {

		RowSchema decodedSchema = null;
		if (keyValueMetadata.containsKey(ParquetConstants.DATASET_PARQUET_ROW_METADATA)) {
			decodedSchema = decodeRecordSchemaFromJson(keyValueMetadata.get(ParquetConstants.DATASET_PARQUET_ROW_METADATA));
		} else if (keyValueMetadata.containsKey(ParquetConstants.XQE_ROW_TYPE)) {
			decodedSchema = decodeRecordSchemaFromRequestedPQSchema(requestedParquetSchema,
					keyValueMetadata.get(ParquetConstants.XQE_ROW_TYPE));
		}

		if (null != decodedSchema) {
			LOGGER.debug("Decoded record schema from parquet metadata: {}", decodedSchema);

			// we apply the same projection we applied on the requested parquet schema to the decoded schema
			return projectRecordSchema(decodedSchema,
					requestedParquetSchema.getFields().stream().map(Type::getName).collect(Collectors.toList()));
		}

		// Inference walks the projected schema itself, so its columns already match the
		// projection.
		return inferRecordSchema(requestedParquetSchema, options);
	}

	/**
	 * Infers the record schema from the parquet field types when no record metadata is stored.
	 */
	private static RowSchema inferRecordSchema(MessageType parquetSchema, ParquetOptions options) {

		TabularRowSchema recordSchema = new TabularRowSchema();

		// Appends one column per top-level field, in Parquet field order.
		for (int fieldIndex = 0; fieldIndex < parquetSchema.getFieldCount(); fieldIndex++) {
			final Type fieldType = parquetSchema.getType(fieldIndex);
			final ColumnMetadata colMeta = inferColumnMetadata(fieldType, options);
			recordSchema.appendColumn(colMeta);
		}
		LOGGER.debug("Inferred record schema: {}", recordSchema);

		return recordSchema;
	}

	/**
	 * Maps one top-level Parquet field to a column. Nullable is true only for OPTIONAL repetition,
	 * so REQUIRED and REPEATED fields are marked non-null.
	 */
	private static ColumnMetadata inferColumnMetadata(final Type parquetType, ParquetOptions options) {
		final String name = parquetType.getName();
		final boolean nullable = parquetType.isRepetition(Type.Repetition.OPTIONAL);
		com.ibm.bi.platform.datasetutils.metadata.types.Type recordType = null;

		if (parquetType.isPrimitive()) {
			PrimitiveType primitiveType = parquetType.asPrimitiveType();

			// The annotation takes precedence over the physical type; for example, an INT32
			// annotated DATE becomes DATE_TYPE, not INTEGER_TYPE.
			if (null != primitiveType.getOriginalType()) {
				switch (primitiveType.getOriginalType()) {
				case UTF8:
					recordType = TypeFactory.STRING_TYPE; 
					break;
				case DECIMAL:
					recordType = TypeFactory.getDecimalType(primitiveType.getDecimalMetadata()); 
					break;
				case DATE:
					recordType = TypeFactory.DATE_TYPE; 
					break;
				case TIMESTAMP_MILLIS:
					recordType = TypeFactory.TIMESTAMP_TYPE; 
					break;
				case TIME_MILLIS:
					recordType = TypeFactory.TIME_TYPE; 
					break;
				case INT_32:
					recordType = TypeFactory.INTEGER_TYPE;
					break;
				case INT_64:
					recordType =  TypeFactory.LONG_TYPE;
					break;
				case INT_8:
					recordType =  TypeFactory.BYTE_TYPE;
					break;
				case INT_16:
					recordType =	TypeFactory.SHORT_TYPE;
					break;
				default:
					// Any annotation outside this list, such as an unsigned integer or
					// TIMESTAMP_MICROS, stops decoding.
					throw new ParquetDecodingException("Unsupported OriginalType: " + primitiveType.getOriginalType().name());

				}
			}
			else {
				switch (primitiveType.getPrimitiveTypeName()) {
				case BINARY: recordType = TypeFactory.BINARY_TYPE; 
				break;
				case BOOLEAN: recordType = TypeFactory.BOOLEAN_TYPE; 
				break;
				case FIXED_LEN_BYTE_ARRAY: recordType = TypeFactory.BINARY_TYPE; 
				break;
				// An unannotated INT96 is treated as a timestamp.
				case INT96: recordType = TypeFactory.TIMESTAMP_TYPE;
				break;
				case FLOAT: recordType = TypeFactory.FLOAT_TYPE;
				break;
				case DOUBLE: recordType =  TypeFactory.DOUBLE_TYPE;
				break;
				case INT32: recordType = TypeFactory.INTEGER_TYPE;
				break;
				case INT64:  
					// With the date-as-epoch-millis option on, unannotated INT64 columns become
					// dates; otherwise they become longs.
					if (options.isDateAsEpochMillisEnabled()) 
						recordType = TypeFactory.DATE_TYPE;
					else 
						recordType =  TypeFactory.LONG_TYPE;
					break;
				}
			} 
		}
		else {
			GroupType groupType = parquetType.asGroupType();
			// A group is accepted only when it contains both the MS and NS fields; any other
			// group, such as a nested struct, throws.
			if (!groupType.containsField(ParquetConstants.MS) || !groupType.containsField(ParquetConstants.NS)) {
				LOGGER.error("Failed to infer metadata for unrecognized GroupType: {}", groupType);
				throw new ParquetDecodingException("Unsupported GroupType: " + groupType);
			}

			// When such a group also has a TZ field, the zoned timestamp type is chosen.
			if (groupType.containsField(ParquetConstants.TZ)) {
				recordType = TypeFactory.TIMESTAMP_TZ_TYPE; 
			}
			else { 
				recordType = TypeFactory.TIMESTAMP_TYPE; 
			}
		}

		return new Column(name, nullable, recordType);
	}

	private static RowSchema decodeRecordSchemaFromJson(String jsonString) {
		try {
			// Any failure while parsing or converting is rethrown as ParquetDecodingException,
			// with the cause kept.
			JSONObject json = JSONObject.parse(jsonString);

			return TabularRowSchema.fromJson(json);
		} catch (Exception ex) {
			throw new ParquetDecodingException("Failed to decode record schema from parquet metadata", ex);
		}
	}

	/**
	 * Legacy parquet files have no record schema and the stored originalType metadata
	 * is not accurate enough to safely infer the type, so the column definition is
	 * searched in the XQE rowType.
	 */
	private static RowSchema decodeRecordSchemaFromRequestedPQSchema(MessageType thePQTypeFields, String theXqeRowTypeString) {
		TabularRowSchema rowSchema = new TabularRowSchema();

		// Walks the fields of the projected schema; getRecordSchema still projects the result
		// again by name.
		for (Type fieldType : thePQTypeFields.getFields()) {
			String columnName = fieldType.getName();

			if (fieldType.isPrimitive()) {
				Column columnMetadata = null;
				
				OriginalType originalType = fieldType.getOriginalType();
				// Integer, decimal and date annotations map directly. UTF8 goes to the rowType
				// lookup, which yields STRING_TYPE unless the rowType names an interval type.
				if (null != originalType) {
					switch (originalType) {
					
					case INT_8:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.BYTE_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					case INT_16:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.SHORT_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					case INT_32:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.INTEGER_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					case INT_64:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.LONG_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					case UTF8:
						rowSchema.appendColumn(inferColumnFromXQERowType(fieldType, theXqeRowTypeString));
						break;
					case DECIMAL:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.getDecimalType(fieldType.asPrimitiveType().getDecimalMetadata()));
						rowSchema.appendColumn(columnMetadata);
						break;
					case DATE:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.DATE_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					// For other annotations columnMetadata stays null, so the physical type below
					// decides.
					default:
						LOGGER.debug("Data type for column name '{}' cannot be inferred from "
										+ "parquet original field type. Falling to primitive type "
										+ "information provided by the parquet type for inference.", columnName);
						break;
					}
				} 
				
				if (null == columnMetadata) {
					switch (fieldType.asPrimitiveType().getPrimitiveTypeName()) {
					case FLOAT:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.FLOAT_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					case DOUBLE:
						columnMetadata = new Column(columnName,
													Type.Repetition.OPTIONAL == fieldType.getRepetition(),
													TypeFactory.DOUBLE_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					case INT32:
						columnMetadata = new Column(columnName,
													Type.Repetition.OPTIONAL == fieldType.getRepetition(),
													TypeFactory.INTEGER_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					// INT64 and INT96 columns take their type from the rowType text, which may
					// name a long, date, time, timestamp or interval type.
					case INT64:
					case INT96:
						rowSchema.appendColumn(inferColumnFromXQERowType(fieldType, theXqeRowTypeString));
						break;
					case BINARY:
					case FIXED_LEN_BYTE_ARRAY:
						columnMetadata = new Column(columnName, 
													Type.Repetition.OPTIONAL == fieldType.getRepetition(), 
													TypeFactory.BINARY_TYPE);
						rowSchema.appendColumn(columnMetadata);
						break;
					default:
						// BOOLEAN fields, among others, reach this default and fail decoding.
						throw new ParquetDecodingException(String.format("Cannot decode primitive parquet type (%s) for column (%s).",
										fieldType.asPrimitiveType().getPrimitiveTypeName().name(), columnName));
					}
				}
			} else {
				// group types are resolved from the XQE rowType
				rowSchema.appendColumn(inferColumnFromXQERowType(fieldType, theXqeRowTypeString));
			}
		}

		return rowSchema;
	}

	/**
	 * Finds the first occurrence of the quoted column name in the rowType and reads the type text
	 * after it, up to the next comma or closing parenthesis. For example, in ROW("id" BIGINT, "d"
	 * DATE), column "d" yields "DATE" and column "id" yields "BIGINT". The text is compared
	 * case-insensitively with each type's XQE string.
	 */
	private static ColumnMetadata inferColumnFromXQERowType(Type theFieldType, String xqeRowTypeString) {
		String columnName = theFieldType.getName();
		String columnNameWithQuotes = "\"" + columnName + "\"";

		int openingQuoteColumnIndx = xqeRowTypeString.indexOf(columnNameWithQuotes);
		// This points at the closing quote. For "d" found at index p, the name sits at p+1 and the
		// closing quote at p+2 = p + 1 + 1.
		int closingQuoteColumnIndx = openingQuoteColumnIndx + columnName.length() + 1;

		if (openingQuoteColumnIndx < 0) {
			throw new ParquetDecodingException(String.format("Column (%s) cannot be found in the XQE rowType [%s].",
							columnName, xqeRowTypeString));
		}

		// The remainder of the string is used only in the error message below.
		String typePart = xqeRowTypeString.substring(closingQuoteColumnIndx + 1);
		int commaIndex = xqeRowTypeString.indexOf(',', closingQuoteColumnIndx + 1);
		int closingParenthesisIndex = xqeRowTypeString.indexOf(')', closingQuoteColumnIndx + 1);

		if (commaIndex < 0 && closingParenthesisIndex < 0) {
			throw new ParquetDecodingException(String.format("Invalid XQE type part (%s) associated with column (%s).",
							typePart, columnName));
		}

		String refinedTypePart;
		// Any comma after the name ends the type text. Only when no comma remains does ')' end it,
		// as for the last column.
		if (commaIndex > 0) {
			refinedTypePart = xqeRowTypeString.substring(closingQuoteColumnIndx + 1, commaIndex).trim();
		} else {
			refinedTypePart = xqeRowTypeString.substring(closingQuoteColumnIndx + 1, closingParenthesisIndex).trim();
		}

		// Interval types are checked before the UTF8 test, so a UTF8 column whose rowType names an
		// interval becomes an interval column.
		if (TypeFactory.INTERVAL_DAY_TIME_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.INTERVAL_DAY_TIME_TYPE);
		}
		if (TypeFactory.INTERVAL_YEAR_MONTH_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
								Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
								TypeFactory.INTERVAL_YEAR_MONTH_TYPE);
		}
		// Any other UTF8 column is a string, whatever its rowType text says.
		if (null != theFieldType.getOriginalType() && OriginalType.UTF8 == theFieldType.getOriginalType()) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.STRING_TYPE);
		}
		if (TypeFactory.LONG_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.LONG_TYPE);
		}
		if (TypeFactory.DATE_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.DATE_TYPE);
		}
		if (TypeFactory.TIME_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.TIME_TYPE);
		}
		// Also accepts the spelling TIME TIME ZONE.
		if (TypeFactory.TIME_TZ_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)
				|| "TIME TIME ZONE".equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.TIME_TZ_TYPE);
		}
		if (TypeFactory.TIMESTAMP_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.TIMESTAMP_TYPE);
		}
		if (TypeFactory.TIMESTAMP_TZ_TYPE.toXQETypeString().equalsIgnoreCase(refinedTypePart)) {
			return new Column(columnName, 
							Type.Repetition.OPTIONAL == theFieldType.getRepetition(), 
							TypeFactory.TIMESTAMP_TZ_TYPE);
		}

		// Reached when no known type string matches, for example when an INT64 column's text names
		// none of the listed types.
		throw new ParquetDecodingException(String.format("Invalid XQE type part (%s) associated with column (%s).",
						refinedTypePart, columnName));
	}

	/**
	 * Rebuilds the schema in the order of the given names, so it keeps only projected columns, in
	 * the order of the projected Parquet schema.
	 */
	private static RowSchema projectRecordSchema(RowSchema recordSchema, List<String> fields) {

		TabularRowSchema projectedSchema = new TabularRowSchema();

		for (String name : fields) {
			ColumnMetadata col = recordSchema.getColumnMetadata(name);
			projectedSchema.appendColumn(col);
		}

		return projectedSchema;
	}

	/**
	 * Applies the projection given in the options or in the Hadoop configuration.
	 */
	static MessageType getProjectedMessageType(MessageType fileSchema, ParquetOptions options, Configuration config) {

		// A key set in the options overrides the same key in the Hadoop configuration; the
		// configuration value only serves as the default.
		String projectionSchemaStr = options.getOrDefault(ParquetOptions.PROJECTION_SCHEMA,
				config.get(ParquetOptions.PROJECTION_SCHEMA));
		String projectionFieldsStr = options.getOrDefault(ParquetOptions.PROJECTION_FIELDS,
				config.get(ParquetOptions.PROJECTION_FIELDS));

		// prioritize the projection schema
		if (StringUtils.isNoneEmpty(projectionSchemaStr)) {
			LOGGER.debug("Parquet metadata contains projection schema: {}", projectionSchemaStr);
			// Parses the schema string and checks that the requested schema is contained in the
			// file schema.
			return ReadSupport.getSchemaForRead(fileSchema, projectionSchemaStr);
		}

		// alternatively, fallback to the projection fields
		if (StringUtils.isNoneEmpty(projectionFieldsStr)) {
			LOGGER.debug("Parquet metadata contains projection fields: {}", projectionFieldsStr);

			// Blank entries are dropped; for example, " a, ,b " yields [a, b].
			List<String> projectedFieldList = parseStringList(projectionFieldsStr);

			List<Type> fields = selectParquetTypes(fileSchema, projectedFieldList);

			// Field order follows the listed names rather than the file, so "b,a" puts b first.
			return ReadSupport.getSchemaForRead(fileSchema, new MessageType("SCHEMA", fields));
		}

		// When neither setting is non-empty, the whole file schema is read.
		return fileSchema;
	}

	private static List<String> parseStringList(String fieldListStr) {
		final String[] elements = fieldListStr.split(",");
		final List<String> fieldList = new ArrayList<>(elements.length);
		for (String e : elements) {
			final String name = e.trim();
			if (StringUtils.isNoneEmpty(name)) {
				fieldList.add(name);
			}
		}
		return fieldList;
	}

	private static List<Type> selectParquetTypes(MessageType schema, List<String> fields) {

		List<Type> selectedTypes = new ArrayList<>(fields.size());

		for (String name : fields) {
			Type fieldType = schema.getType(name);
			if (null != fieldType) {
				selectedTypes.add(fieldType);
			} else {
				throw new ParquetDecodingException("Selected field not found: " + name);
			}
		}
		return selectedTypes;
	}

}
