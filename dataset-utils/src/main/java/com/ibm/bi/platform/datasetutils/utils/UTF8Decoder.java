/*
 * Decodes UTF-8 bytes from a ByteBuffer into a String, replacing bad sequences, with one decoder
 * and a growable char buffer kept across calls on an instance. Each call resets both, then loops
 * decode and flush, enlarging the buffer on overflow until flush reports underflow.
 */
package com.ibm.bi.platform.datasetutils.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.apache.parquet.bytes.BytesUtils;

/**
 * Simple helper class to convert a ByteBuffer holding UTF-8 to a String.
 * Malformed or unmappable input is replaced; any other coding error is rethrown
 * as a RuntimeException.
 *
 */
public class UTF8Decoder {
    private static final int    INITIAL_CHAR_BUF_CAPACITY   = 512;
    private static final String EMPTY_STRING                = ""; //$NON-NLS-1$

    private final CharsetDecoder decoder;
    private CharBuffer charBuf;

    public UTF8Decoder() {
        decoder = BytesUtils.UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

        charBuf = CharBuffer.allocate(INITIAL_CHAR_BUF_CAPACITY);
    }

    public String decode(ByteBuffer in) {
        // Cast truncates, so a short input can estimate zero chars while bytes remain.
        int n = (int)(in.remaining() * decoder.averageCharsPerByte());
        if (n == 0 && in.remaining() == 0) {
            return EMPTY_STRING;
        }
        // The buffer only grows and is reused by later calls.
        if (charBuf.capacity() < n) {
            charBuf = CharBuffer.allocate(n);
        }

        decoder.reset();
        charBuf.clear();

        try {
            CoderResult cr;
            while (true) {
                if (in.hasRemaining()) {
                    // End of input is true because the whole input is in one buffer.
                    cr = decoder.decode(in, charBuf, true);
                } else {
                    cr = CoderResult.UNDERFLOW;
                }
                if (cr.isUnderflow()) {
                    // Flush is required once decoding reports underflow at end of input.
                    cr = decoder.flush(charBuf);
                    if (cr.isUnderflow()) {
                        break;
                    }
                }
                if (cr.isOverflow()) {
                    // With n = 0 this gives 1, then 3, then 7 on further overflows.
                    n = 2 * n + 1;   // Ensure progress; n might be 0!
                    CharBuffer newCBuff = CharBuffer.allocate(n);
                    // Flipping keeps chars already decoded; decoding resumes at the position the
                    // input buffer reached.
                    charBuf.flip();
                    newCBuff.put(charBuf);
                    charBuf = newCBuff;
                    continue;
                }
                cr.throwException();
            }
        } catch (CharacterCodingException ex) {
            // should never happen with REPLACE --> RuntimeEx
            throw new RuntimeException(ex);
        }

        charBuf.flip();
        // Returns the chars between position and limit after the flip.
        return charBuf.toString();
    }
}
