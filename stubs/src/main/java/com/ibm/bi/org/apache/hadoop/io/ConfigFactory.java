/*
 * Stand-in for the patched Hadoop I/O configuration com.ibm.bi.org.apache.hadoop.io, which no
 * registry serves. It holds only the members this project calls: one process-wide factory that
 * tells whether encryption is enabled.
 */
package com.ibm.bi.org.apache.hadoop.io;

/**
 * The process-wide I/O configuration, installed once.
 */
public abstract class ConfigFactory {

    private static ConfigFactory installed;

    /**
     * @return true when the I/O layer encrypts what it writes
     */
    public abstract boolean isEncryptionEnabled();

    /**
     * Installs the given factory unless one is installed already.
     * @param factory the factory to install
     * @return true if it was installed, false if another one was installed before and is kept
     */
    public static synchronized boolean initFactory(final ConfigFactory factory) {
        if (null != installed) {
            return false;
        }
        installed = factory;
        return true;
    }

    /**
     * @return the installed factory, or null when none is installed
     */
    public static synchronized ConfigFactory getConfiguration() {
        return installed;
    }
}
