package com.google.android.backup;

import android.app.backup.BackupDataInput;

import java.io.IOException;

/**
 * Reads an application's backup data a step at a time and hands it to the request generator. An
 * entity larger than a step is stored as several settings, its pieces, which BackupDataReassembler
 * puts back together: each is keyed by the entity's key, PIECE_SEPARATOR and "index/count".
 */
public class BackupDataFragmenter {
    static final String PIECE_SEPARATOR = "\u0001";

    private final BackupDataInput mInput;
    private final BackupRequestGenerator.Application mApplication;
    // The entity being read, or null between entities
    private String mKey;
    private int mSize;
    private int mRead;
    private int mPiece;
    private int mPieces;

    public BackupDataFragmenter(BackupDataInput input,
            BackupRequestGenerator.Application application) {
        mInput = input;
        mApplication = application;
    }

    /**
     * Reads and queues at most maxBytes of an entity's data, or a deletion.
     * @return false once the input holds no more entities
     */
    public boolean readSomeData(int maxBytes) throws IOException {
        if (mKey == null) {
            if (!mInput.readNextHeader()) {
                return false;
            }
            mKey = mInput.getKey();
            mSize = mInput.getDataSize();
            // The stored value goes at the end of the pass; a new one, if any, takes its place
            mApplication.deleteSetting(mKey);
            if (mSize < 0) {
                mKey = null;
                return true;
            }
            mRead = 0;
            mPiece = 0;
            mPieces = mSize > maxBytes ? (mSize + maxBytes - 1) / maxBytes : 1;
        }
        byte[] data = new byte[Math.min(maxBytes, mSize - mRead)];
        for (int n = 0; n < data.length; ) {
            int count = mInput.readEntityData(data, n, data.length - n);
            if (count <= 0) {
                throw new IOException("Backup data of " + mKey + " ends early");
            }
            n += count;
        }
        mRead += data.length;
        mApplication.updateSetting(mPieces == 1 ? mKey
                : mKey + PIECE_SEPARATOR + mPiece++ + "/" + mPieces, data);
        if (mRead == mSize) {
            mKey = null;
        }
        return true;
    }
}
