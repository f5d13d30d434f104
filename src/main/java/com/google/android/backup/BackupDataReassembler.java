package com.google.android.backup;

import android.app.backup.BackupDataOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes restored settings as backup data entities, putting the pieces of values that
 * BackupDataFragmenter split back together. Pieces may come over several calls.
 */
public class BackupDataReassembler {
    private static final Pattern PIECE = Pattern.compile(
            "(.*)" + BackupDataFragmenter.PIECE_SEPARATOR + "(\\d{1,9})/(\\d{1,9})", Pattern.DOTALL);

    /** The pieces of a value don't fit together. */
    public static class InvalidDataException extends Exception {
        public InvalidDataException(String s) {
            super(s);
        }
    }

    private final BackupDataOutput mOutput;
    // Pieces of split values, by the value's key, until all of them have come
    private final HashMap<String, byte[][]> mPieces = new HashMap<String, byte[][]>();

    public BackupDataReassembler(BackupDataOutput output) {
        mOutput = output;
    }

    /** Writes the settings; a key without a value is written as a deletion. */
    public void writeSomeData(Map<String, byte[]> data) throws IOException, InvalidDataException {
        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
            Matcher piece = PIECE.matcher(entry.getKey());
            if (!piece.matches()) {
                write(entry.getKey(), entry.getValue());
                continue;
            }
            String key = piece.group(1);
            int index = Integer.parseInt(piece.group(2));
            int count = Integer.parseInt(piece.group(3));
            byte[][] pieces = mPieces.computeIfAbsent(key, k -> new byte[count][]);
            if (entry.getValue() == null || index >= count || pieces.length != count
                    || pieces[index] != null) {
                throw new InvalidDataException("Piece " + index + "/" + count + " of " + key
                        + " does not fit");
            }
            pieces[index] = entry.getValue();
            if (!Arrays.asList(pieces).contains(null)) {
                mPieces.remove(key);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                for (byte[] part : pieces) {
                    value.write(part);
                }
                write(key, value.toByteArray());
            }
        }
    }

    private void write(String key, byte[] value) throws IOException {
        if (value == null) {
            mOutput.writeEntityHeader(key, -1);
        } else {
            mOutput.writeEntityHeader(key, value.length);
            mOutput.writeEntityData(value, value.length);
        }
    }
}
