/*
 * Rewrites a legacy-format Parquet file as a VERSION_1 Parquet file, one record at a time. Along
 * the way it can trim trailing whitespace from string columns and reshape decimal columns whose
 * type the converter options change. initialize reads the source footer, builds rowSchema column
 * by column in source order, records which columns need per-record work, and opens both the reader
 * and the writer. convert then streams the records through those edits into the writer, and
 * release ends the lifecycle. The state moves from INIT to READY through initialize and to CLOSED
 * through release, with UNUSUABLE set when a conversion hits an I/O error.
 */
package com.ibm.bi.platform.datasetutils.converters;

import com.ibm.bi.org.apache.hadoop.io.ConfigFactory;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReaderBuilder;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetWriterFactory;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.DecimalUtils;
import com.ibm.bi.platform.datasetutils.utils.MetadataUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.parquet.hadoop.ParquetReader;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

/**
 * A converter that reads a Parquet file written in the legacy format ({@code ParquetVersionEnum.LEGACY})
 * and produces an output Parquet file in the {@code ParquetVersionEnum.VERSION_1} format.
 */
public class ParquetConverter extends GenericConverter {
	
	/**
	 * \s also covers tabs and line breaks, and the $ anchor limits replaceFirst("") to the final
	 * run of whitespace, so "a b \t" becomes "a b" while leading and inner spaces stay.
	 */
	private static final Pattern STRING_PATTERN = Pattern.compile("\\s++$");
	
    private static Configuration conf = new Configuration();
    static {
    	// The configuration is static, so every instance and every reader built here shares this
    	// mapping of the file scheme to Hadoop's raw local file system, which does not use
    	// checksum files.
    	conf.set("fs.file.impl", "shaded.org.apache.hadoop.fs.RawLocalFileSystem");
    }
    
    /** Indexes of the string columns whose trailing spaces are removed. */
    private BitSet trimmableStringColumns = new BitSet();
    /** Parquet internal reader. */
    private ParquetReader<ReadableRecord> pqReader;

    /**
     * Create a new instance of a ParquetConverter with default converter options.
     */
    public ParquetConverter(String absOutPath) {
        super(absOutPath, new ConverterOptions());
    }

    /**
     * Create a new instance of a ParquetConverter with the given converter options.
     */
    public ParquetConverter(String absOutPath, ConverterOptions convOpts) {
        super(absOutPath, convOpts);
    }

    /**
     * Callable only in INIT; the state becomes READY only after the footer, the schema, the reader
     * and the writer are all in place, so an exception part-way leaves the state at INIT.
     */
    public void initialize(String inPath, Map<String, Object> configOptions) throws IOException {
        if (converterState != GenericConverter.State.INIT) {
        	throw new IllegalStateException("This converter has already been initialized.");
        }
        
        // disable encryption unless the ConfigFactory was already initialized
        if (ConfigFactory.initFactory(new ConfigFactory() {
			@Override
			public boolean isEncryptionEnabled() {
				return false;
			}
		})) {
        	LOGGER.info("ConfigFactory was not initialized. Encryption is disabled.");
        } else if (ConfigFactory.getConfiguration().isEncryptionEnabled()) {
        	LOGGER.info("Encryption behavior (ON) propagated from already initialized ConfigFactory.");
        } else {
        	LOGGER.info("Encryption behavior (OFF) propagated from already initialized ConfigFactory.");
        }

        // read parquet environment
        DatasetParquetReadHelper pqReaderHelper = new DatasetParquetReadHelper();
        // Only the footer is read here, which is enough to obtain the record schema walked below.
        pqReaderHelper.readFooter(new Path(inPath), conf);
        
        // analyze parquet environment
        for (int i = 0; i < pqReaderHelper.getRecordSchema().getNumOfColumns(); i++) {
        	
        	// Exactly one column is appended per source column, in order, so index i names the
        	// same column in the source records and in rowSchema; convert relies on this when it
        	// edits records in place.
        	ColumnMetadata currentColumn = pqReaderHelper.getRecordSchema().getColumnMetadata(i);
            Type columnType = currentColumn.getType();
            
            // String columns are marked for trimming only when the option is on; otherwise they
            // fall through to the plain append at the end.
            if (converterOpts.shouldRemoveTrailingSpaces() && EIntrinsicType.STRING == columnType.getIntrinsicType()) {
            	trimmableStringColumns.set(i);
            	rowSchema.appendColumn(currentColumn);
            	continue;
            	
            } else if (EIntrinsicType.DECIMAL == columnType.getIntrinsicType()) {
            	
                DecimalType originalType = (DecimalType) columnType;
                // When equals finds the adjusted type identical, no per-record work is scheduled
                // and the source column is reused as is.
                DecimalType adjustedType = MetadataUtils.adjustDecimalType(currentColumn.getName(), originalType, converterOpts);
                
                if (!adjustedType.equals(originalType)) {
                	// register field only if it was modified
                	fieldIdToOriginalDecimalType.put(i, originalType);
                    // The map keeps the source type because convert needs its precision to rescale
                    // each value, while the output column carries the adjusted type.
                    rowSchema.appendColumn(new Column(currentColumn.getName(), currentColumn.isNullable(), adjustedType));
                } else {
                    rowSchema.appendColumn(currentColumn);
                }
                
            	continue;
            }

            rowSchema.appendColumn(currentColumn);
        }
        
        // initialize parquet helpers
        pqReader = new DatasetParquetReaderBuilder(new Path(inPath))
        		.withParquetVersion(ParquetVersionEnum.LEGACY)
        		.withConf(conf)
                .build();
        // The writer is built from the rebuilt rowSchema, so adjusted decimal columns are declared
        // with their new type while the reader still yields values of the legacy type.
        pqWriter = DatasetParquetWriterFactory.create(new Path(absoluteOutPath), rowSchema, ParquetVersionEnum.VERSION_1, configOptions);

        LOGGER.info("Converting Parquet from ({}, {}) to ({}, {}).", inPath, ParquetVersionEnum.LEGACY.getValue(), absoluteOutPath,
                ParquetVersionEnum.VERSION_1.getValue());
        
        converterState = GenericConverter.State.READY;
    }

    public void convert() throws IOException {
        if (GenericConverter.State.INIT == converterState) {
        	throw new IllegalStateException("The converter has not been initialized properly.");
        }

        if (GenericConverter.State.CLOSED == converterState) {
            throw new IllegalStateException("The converter has already been closed.");
        }
        
        if (GenericConverter.State.UNUSUABLE == converterState) {
        	throw new IllegalStateException("Converter's state is set to UNUSUABLE because a previous conversion operation failed. Use a new converter instead.");
        }
        
        // Incremented before any edit, so inside the loop it is the 1-based position of the
        // current record; it also feeds the timing log even when the loop ends with an error.
        long recordCount = 0;
        long convertStartTime = System.currentTimeMillis();
        
        try {
            // Reads until the reader returns null at end of input; each record is cast to
            // ArrayRecord so its fields can be replaced in place and the same object handed to the
            // writer.
            for (ArrayRecord record = (ArrayRecord) pqReader.read(); (null != record); record = (ArrayRecord) pqReader.read()) {
            	
            	recordCount++;
            	
        		// modify String columns according to conversion policy
            	for (int i = trimmableStringColumns.nextSetBit(0); i >= 0; i = trimmableStringColumns.nextSetBit(i+1)) {
            		if (!record.isNull(i)) {
            			record.setString(i, STRING_PATTERN.matcher(record.getString(i)).replaceFirst(""));
            		}
            	}
            	
            	// modify Decimal columns according to conversion policy
            	for (Map.Entry<Integer, DecimalType> entry : fieldIdToOriginalDecimalType.entrySet()) {
            		// Null decimals are skipped, so they stay null under either policy.
            		if (!record.isNull(entry.getKey())) {
	            		BigDecimal legacyDecimalValue = record.getDecimal(entry.getKey());
	            		
	            		DecimalType originalDecimalType = entry.getValue();
	            		
	            		// Under LEAST_SIGNIFICANT_DIGITS_REMOVAL the value is cut using the source
	            		// precision and the target scale read back from rowSchema; any other
	            		// policy sends the value, the column name and the record position to
	            		// fitDecimalValue instead.
	            		if (DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL == converterOpts.getDecimalPolicy()) {
		            		record.setDecimal(entry.getKey(), DecimalUtils.truncateDecimalValue(
		            				legacyDecimalValue, originalDecimalType.getPrecision(), 
		            				((DecimalType)rowSchema.getColumnMetadata(entry.getKey()).getType()).getScale()));
	            		} else {
		            		record.setDecimal(entry.getKey(), DecimalUtils.fitDecimalValue(
		            				rowSchema.getColumnMetadata(entry.getKey()).getName(),
		            				recordCount, 
		            				legacyDecimalValue));
	            		}
            		}
            	}
            	
            	// write the modified record
                pqWriter.write(record);
            }
        } catch (IOException ioe) {
        	// this converter must not be used anymore
        	converterState = GenericConverter.State.UNUSUABLE;
        	// Only IOException marks the converter unusable; runtime exceptions from the record
        	// edits propagate with the state unchanged.
        	throw ioe;
        } finally {
        	// Runs on success and on failure, so the log shows how many records were read before
        	// any error.
        	long convertDuration = System.currentTimeMillis() - convertStartTime;
            LOGGER.info("Time in Parquet conversion of {} records, {} columns: {} ms.", 
            		recordCount, rowSchema.getNumOfColumns(), convertDuration);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
    	
    	long releaseStartTime = System.currentTimeMillis();
    	
    	try {
    		super.release();
    	} finally {
            // closeQuietly ignores a null reader and swallows close errors, so this cleanup also
            // runs when release is called before initialize or when super.release throws.
            IOUtils.closeQuietly(pqReader);
            pqReader = null;
            // Set unconditionally, including from UNUSUABLE and when closing the writer failed.
            converterState = GenericConverter.State.CLOSED;
            
            LOGGER.info("Time in Parquet close and release: {} ms.", System.currentTimeMillis() - releaseStartTime);
    	}
    }
}
