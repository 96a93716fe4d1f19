package com.ibm.bi.platform.datasetutils.converters;

import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;

import org.apache.parquet.hadoop.ParquetWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for converters writing ReadableRecord rows to parquet; holds the shared schema, original
 * decimal types, writer and lifecycle state.
 */
public abstract class GenericConverter {
    /** Logger facility. */
    protected static final Logger LOGGER = LoggerFactory.getLogger(GenericConverter.class);

    /**
     * Converter's state.
     */
    protected enum State {
        INIT, READY, CLOSED, UNUSUABLE
    }

    /** The absolute target location. */
    protected final String absoluteOutPath;

    /**
     * The instance of the schema for the input tabular data.
     */
    protected TabularRowSchema rowSchema = new TabularRowSchema();

    /**
     * The parquet writer.
     */
    protected ParquetWriter<ReadableRecord> pqWriter;

    /**
     * Map from field id to the original decimal type of the column.
     */
    protected Map<Integer, DecimalType> fieldIdToOriginalDecimalType = new HashMap<>();

    /** The state. */
    protected State converterState;

    /** A set of options specifying how to convert. */
    protected final ConverterOptions converterOpts;
    
    /**
     * CTOR.
     * @param outputLocation is the absolute output path.
     * @param convOptions : Options on how to convert.
     */
    protected GenericConverter(final String outputLocation, final ConverterOptions convOptions) {
        this.converterState = State.INIT;
        this.absoluteOutPath = outputLocation;
        this.converterOpts = convOptions;

        // Runs on every construction, so each new converter reloads the logging configuration.
        this.configureLogging();
    }

    /**
     * Releases the parquet writer.
     * @throws UncheckedIOException if the writer fails to complete the output file.
     */
    public void release() {
        // Closing runs in every state; these warnings only report an unusual call order.
        if (State.INIT == this.converterState) {
            LOGGER.warn("The converter has not been initialized properly.");
        } else if (State.CLOSED == this.converterState) {
            LOGGER.warn("The converter has already been closed.");
        }

        // Closing writes the last row group and the footer, so a close error means an incomplete
        // output file and is rethrown. The writer is dropped either way, so release can be called
        // repeatedly.
        try {
            if (null != this.pqWriter) {
                this.pqWriter.close();
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException("Failed to complete the output file " + this.absoluteOutPath, ioe);
        } finally {
            this.pqWriter = null;
        }
    }
    
    /**
     * Loads the java.util.logging configuration from the bundled properties file.
     */
    private void configureLogging() {
        // If the file is missing or unreadable, only a warning is logged and the current logging
        // configuration stays in place.
        URL loggingPropsUrl = ParquetConverter.class.getResource("/dataset-utils-logging.properties");
        if (loggingPropsUrl == null) {
            LOGGER.warn("Problem loading dataset-utils-logging.properties");
            return;
        }
        
        try (InputStream in = loggingPropsUrl.openStream()) {
            // readConfiguration replaces the JVM-wide java.util.logging configuration, affecting
            // every logger in the process.
            LogManager.getLogManager().readConfiguration(in);
        } catch (IOException ex) {
            LOGGER.warn("Problem loading dataset-utils-logging.properties");
        }
    }
}
