package com.netease.cloudmusic.module.player.datasource;

import java.io.IOException;

/**
 * A source of media bytes the audio player reads from, instead of a URL.
 */
public interface IBaseDataSource {
    long getSize();

    long getMusicInfoId();

    /** Reads up to size bytes at position into buffer; returns the count, or -1 at the end. */
    long readAt(long position, byte[] buffer, long size) throws IOException;

    long seek(long offset, int whence) throws IOException;

    /** Reads up to size bytes from the current position; returns the count, or -1 at the end. */
    long read(byte[] buffer, long size) throws IOException;

    void close() throws IOException;

    String getUri();

    void setUri(String uri);

    boolean canFastSeek();

    int getError();

    void abortRead();

    IBaseDataSource clone();
}
