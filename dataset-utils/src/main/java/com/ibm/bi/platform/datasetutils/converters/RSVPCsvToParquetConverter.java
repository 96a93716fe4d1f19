/*
 * Turns CSV data described by an XML master dataset into a Parquet file of a chosen version. A
 * Builder checks the output path and collects options. initialize parses the XML, keeps the
 * non-property columns, derives unique identifiers, builds rowSchema and sorts columns into
 * decimal-adjusted, integer-read-as-decimal and unsupported sets. It then opens the writer and one
 * reusable CSVReadableRecord over those sets. convert may be called repeatedly, once per CSV
 * stream, to feed each parsed line through that record into the writer. Column positions are
 * shared throughout: index i means the same column in the filtered XML lists, the id sets,
 * rowSchema and every CSV line.
 */
package com.ibm.bi.platform.datasetutils.converters;

import com.ibm.bi.org.apache.hadoop.io.ConfigFactory;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetWriterFactory;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.MetadataUtils;
import com.ibm.bi.platform.moser.common.utils.IdentifierUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import shaded.org.apache.hadoop.fs.Path;

/**
 * A converter that reads data from RSVP-provided CSV file(s) and produces the corresponding Parquet file(s).
 * The responsibility of this converter is to read CSV files provided by RSVP and to produce an output Parquet
 * file compatible with the requested Parquet version defined in enum {@code ParquetVersionEnum}.
 */
public final class RSVPCsvToParquetConverter extends GenericConverter {
	
	// Master Dataset element and attribute names
	private static final String MASTER_DATASET = "masterDataset";
	/**
	 * The leading // makes this an absolute XPath, so selectNodes finds columnInfo elements
	 * anywhere in the document, not only below the element it is called on.
	 */
	private static final String COLUMN_INFO = "//columnInfo";
	private static final String ATT_NAME = "name";
	private static final String ATT_TYPE = "type";
	private static final String ATT_PRECISION = "precision";
	private static final String ATT_SCALE = "scale";
	private static final String ATT_NULLS_OK = "nullsOk";
	
	/**
     * A mutable builder class for RSVPCsvToParquetConverter.
     */
    public static class Builder {
    	private String outPath;
    	/**
    	 * Defaults used when the setters are not called: VERSION_1 output and a fresh
    	 * ConverterOptions.
    	 */
    	private ParquetVersionEnum thePQVersion = ParquetVersionEnum.VERSION_1;
    	private ConverterOptions convOpts = new ConverterOptions();
        
    	/**
    	 * Rejects null and relative paths, and deletes a file already at the path at once, before
    	 * build; if deletion fails, for example on a non-empty directory, it raises IOException.
    	 */
    	public Builder(String path) throws IOException {
    		if (null == path) {
    			throw new IllegalArgumentException("Expected a non NULL argument as output path.");
    		}
    		File f = new File(path);
    		if (!f.isAbsolute()) {
    			throw new IllegalArgumentException("Expected absolute path location.");
    		}
			if (f.exists() && !f.delete()) {
				throw new IOException("Existing file in the provided location cannot be deleted.");
			}
			this.outPath = path;
    	}
    	
    	public Builder setOutputFilePQVersion(ParquetVersionEnum pqVersion) {
    		this.thePQVersion = pqVersion;
    		return this;
    	}
    	
    	public Builder setRemoveTrailingSpaces(boolean removeTrailingSpaces) {
    		// Both option setters write into the single options object that build later passes to
    		// the converter.
    		this.convOpts.put(ConverterOptions.REMOVE_TRAILING_SPACES, removeTrailingSpaces);
    		return this;
    	}
    	
    	public Builder setDecimalPolicy(DecimalPolicy policy) {
    		this.convOpts.put(ConverterOptions.DECIMAL_POLICY, policy);
    		return this;
    	}
    	
    	public RSVPCsvToParquetConverter build() {
    		LOGGER.info("Creating a new instance of RSVPCsvToParquetConverter with (absOutPath, parquetVersion): ({}, {}).", 
    				this.outPath, this.thePQVersion.getValue());
    		return new RSVPCsvToParquetConverter(this.outPath, this.thePQVersion, this.convOpts);
    	}
    }
    
    /**
     * Filled by initialize with positions among the non-property columns, then handed to
     * CSVReadableRecord.
     */
    private Set<Integer> int64AsDecimalFieldIds = new HashSet<Integer>();
    /**
     * Positions whose type code fails MetadataUtils.isSupportedType; only checked for columns not
     * routed to int64AsDecimalFieldIds.
     */
    private Set<Integer> unsupportedTypeFieldIds = new HashSet<Integer>();
    /**
     * Created once in initialize and reused for every CSV line across all convert calls; setRecord
     * replaces its content before each write.
     */
    private CSVReadableRecord readableRecord;
    /**
     * Makes the header skip happen once per converter rather than once per stream, so only the
     * first stream given to convert is expected to start with a header line.
     */
    private boolean alreadySkippedHeaders;
    private final ParquetVersionEnum parquetVersion;
    
    /**
     * Create a new instance of a RSVPCsvToParquetConverter.
     */
    RSVPCsvToParquetConverter(String absOutPath, ParquetVersionEnum pqVersion, ConverterOptions convOpts) {
        super(absOutPath, convOpts);
        this.alreadySkippedHeaders = false;
        this.parquetVersion = pqVersion;
    }
    
	/**
	 * Returns the number of non-property columns. A missing or non-numeric type, precision, scale
	 * or nullsOk attribute makes the parse calls throw NumberFormatException, which leaves the
	 * state at INIT.
	 */
	public int initialize(InputStream mds, Map<String, Object> configOptions) throws DocumentException, IOException {
    	
    	if (null == mds) {
    		throw new IllegalArgumentException("Expected a non-NULL RSVP Master Dataset stream.");
    	}
    	
    	if (converterState != GenericConverter.State.INIT) {
    		throw new IllegalStateException("This converter has already been initialized.");
        }
    	
    	SAXReader reader = new SAXReader();
    	// never resolve external entities of the Master Dataset
    	reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = reader.read(mds);
        if (null != document) {
        	Element masterDatasetElement = document.getRootElement();
        	if (!MASTER_DATASET.equals(masterDatasetElement.getName())) {
        		// When the root has another name, only a direct child named masterDataset is
        		// looked up; if there is none, selectSingleNode yields null and the next check
        		// throws.
        		masterDatasetElement = (Element)masterDatasetElement.selectSingleNode(MASTER_DATASET);
        	}
        	if (null == masterDatasetElement) {
        		throw new DocumentException("Failed to construct a metadata representation from RSVP's Master Dataset.");
        	}
        	
        	List<Node> columns = masterDatasetElement.selectNodes(COLUMN_INFO);
        	// ignore all property columns
        	List<Element> filteredColumns = new ArrayList<Element>();
        	List<String> originalNames = new ArrayList<String>();
        	for (Node current : columns) {
        		Element column = (Element)current;
        		// Property columns are dropped here, so every later index counts only the
        		// remaining columns, which must match the fields of each CSV line one to one.
        		if (!MetadataUtils.isProperty(column)) {
        			filteredColumns.add(column);
        			originalNames.add(column.attributeValue(ATT_NAME));
        		}
        	}
        	
        	// create valid unique identifiers from column names
        	String[] identifiers = IdentifierUtil.convertToValidUniqueIdentifiers(originalNames.toArray(new String[originalNames.size()]));
        	
        	for (int i = 0; i < filteredColumns.size(); i++) {
        		Element column = filteredColumns.get(i);
        		byte type = Byte.parseByte(column.attributeValue(ATT_TYPE));
        		int precision = Integer.parseInt(column.attributeValue(ATT_PRECISION));
        		int scale = Integer.parseInt(column.attributeValue(ATT_SCALE));
        		int nullsOk = Integer.parseInt(column.attributeValue(ATT_NULLS_OK));
        		
        		ColumnMetadata columnMd = MetadataUtils.generateColumnFromRSVPMasterDataset(
                		identifiers[i], 
                		type, 
                		precision, 
                		scale, 
                		nullsOk);
                
                // Decimal adjustment is skipped entirely for LEGACY output, which keeps the master
                // dataset type.
                if ((ParquetVersionEnum.LEGACY != parquetVersion) && EIntrinsicType.DECIMAL == columnMd.getType().getIntrinsicType()) {
                    DecimalType originalType = (DecimalType) columnMd.getType();
                    
                    DecimalType adjustedType = MetadataUtils.adjustDecimalType(
                    		columnMd.getName(), 
                    		originalType, 
                    		converterOpts);
                    
                    // Compares object identity, so the original type is recorded whenever
                    // adjustDecimalType returns a different object.
                    if (adjustedType != originalType) {
                    	// register field only if it was modified
                    	fieldIdToOriginalDecimalType.put(i, originalType);
                    }
                    
                    // The column is rebuilt with the adjusted type even when no map entry was
                    // recorded.
                    columnMd = new Column(columnMd.getName(), columnMd.isNullable(), adjustedType);
                }
        		
        		rowSchema.appendColumn(columnMd); 
        		
        		// && binds tighter than ||, so only type codes 8 and 54 with a non-zero scale
        		// reach the else branch; type 8 with scale 2 joins int64AsDecimalFieldIds, while
        		// type 8 with scale 0, or any other code, goes through isSupportedType.
        		if ((8 != type) && (54 != type) || (scale == 0)) {
        			if (!MetadataUtils.isSupportedType(type)) {
        				unsupportedTypeFieldIds.add(i);
        			}
        		} else {
        			// integer columns with a non-zero scale are read as decimals
        			int64AsDecimalFieldIds.add(i);
        		}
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
            
        	// initialize parquet writer
            pqWriter = DatasetParquetWriterFactory.create(new Path(absoluteOutPath), rowSchema, parquetVersion, configOptions);
            
            // initialize CSV reader
            readableRecord = new CSVReadableRecord(rowSchema, 
            		int64AsDecimalFieldIds, 
            		unsupportedTypeFieldIds, 
            		fieldIdToOriginalDecimalType, 
            		parquetVersion, 
            		converterOpts);
        	
            converterState = GenericConverter.State.READY;
            
            return rowSchema.getNumOfColumns();
        } 
        
        // Reached only when SAXReader hands back no document.
        throw new DocumentException("Failed to construct a metadata representation from RSVP's Master Dataset.");
    }
    
	/**
	 * Returns the records written by this call. The count starts at zero on each call, so the
	 * record position passed to setRecord restarts at 1 for each stream. The stream is closed on
	 * return because try-with-resources closes the reader wrapping it.
	 */
	public int convert(InputStream src, Charset charSet) throws IOException {
    	
    	if (null == src) {
    		throw new IllegalArgumentException("Expected a non-NULL csv input stream.");
    	}
    	
    	if (GenericConverter.State.INIT == converterState) {
    		throw new IllegalStateException("The converter has not been initialized properly.");
    	}
    	
    	if (GenericConverter.State.CLOSED == converterState) {
    		throw new IllegalStateException("The converter has already been closed.");
        }
    	
    	if (GenericConverter.State.UNUSUABLE == converterState) {
        	throw new IllegalStateException("Converter's state is set to UNUSUABLE because a previous conversion operation failed. Use a new converter instead.");
        }
    	
    	int recordCount = 0;
    	long convertStartTime = System.currentTimeMillis();
    	
    	try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(src, charSet))) {
            
    		// readLine drops exactly one physical line, and the parser then continues on the same
    		// BufferedReader, so parsing starts at the second line.
    		if (!alreadySkippedHeaders) { 
    			// skip the CSV header line only on the first invocation
    			bufferedReader.readLine();
    			alreadySkippedHeaders = true; 
    		}
    		
    		// EXCEL uses commas and double-quote quoting, so a quoted field may itself hold commas
    		// without adding columns.
    		CSVParser parser = new CSVParser(bufferedReader, CSVFormat.EXCEL);
    		
    		for (CSVRecord record : parser) {
    			
    			// Every CSV line must hold exactly the non-property columns.
    			if (record.size() != rowSchema.getNumOfColumns()) {
    				// Thrown inside the try, so a malformed line also marks the converter
    				// UNUSUABLE; earlier lines are already written, e.g. with 5 schema columns a
    				// 4-field third line fails after two writes.
    				throw new IOException(
    					String.format(
    						"Parsed number of columns (%d) does not match with RSVP Master Dataset's number of columns (%d).", 
    						record.size(), 
    						rowSchema.getNumOfColumns()
    					)
    				);
    			}
    			
    			recordCount++;
    			
    			// The write follows at once, so the shared record is consumed before the next line
    			// overwrites it.
    			readableRecord.setRecord(record, recordCount);
    			
    			// Write the related record
    			pqWriter.write(readableRecord);
    		}
    		
    	} catch (IOException ioe) {
    		// this converter must not be used anymore
        	converterState = GenericConverter.State.UNUSUABLE;
        	// Only IOException makes the converter unusable; runtime exceptions, such as those
        	// from setRecord, leave the state as it was.
        	throw ioe;
        } finally {
        	long convertDuration = System.currentTimeMillis() - convertStartTime;
            LOGGER.info("Time in Parquet conversion of {} records, {} columns: {} ms.", 
            		recordCount, rowSchema.getNumOfColumns(), convertDuration);
        }
    	
    	return recordCount;
	}
    
    /** {@inheritDoc} */
    @Override
    public void release() {
    	long releaseStartTime = System.currentTimeMillis();
    	
    	try {
    		// No CSV reader outlives a convert call, so only the inherited resources remain to be
    		// released here.
    		super.release();
    	} finally {
            // Set unconditionally, whatever the previous state, even when closing the writer
            // failed.
            converterState = GenericConverter.State.CLOSED;
            
            LOGGER.info("Time in Parquet close and release: {} ms.", System.currentTimeMillis() - releaseStartTime);
    	}
	}
}
