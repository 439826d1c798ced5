/*
 * Serves a local file to the player through IBaseDataSource by wrapping a read-only
 * RandomAccessFile opened in the constructor. readAt seeks to an absolute position before reading,
 * while read continues from wherever the last seek or read left the file pointer, and offsize
 * mirrors that pointer. After close drops the handle, both read methods log and return -1.
 */
package com.netease.unisdk;

import android.util.Log;

import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalMediaDataSource  implements IBaseDataSource {

    private static final String TAG="LocalMediaDataSource";
    private String fileName;
    private long   size;
    private long offsize;
    private RandomAccessFile randFile;
    public LocalMediaDataSource(String fileName) throws IOException {
        this.fileName = fileName;
        File file = new File(this.fileName);
        // The size is taken once here; a missing file makes the open on the next line throw.
        size  = file.length();
        randFile  = new RandomAccessFile(file , "r");
        offsize  = 0 ;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getMusicInfoId() {
        return 123456;
    }

    @Override
    public long readAt(long position, byte[] buffer, long size) throws IOException {

        if( randFile !=null){
            randFile.seek(position);
            // The long size is narrowed to int, and the count returned may be smaller than
            // requested, or -1 at end of file.
            int ret =  randFile.read(buffer , 0 , (int)size);
            // For example, position 100 with 50 bytes read leaves offsize at 150.
            offsize = position+ret;

            Log.i(TAG,"LocalMediaDataSource readAt size "+ret+" position:"+position);
            return ret;
        }
        Log.i(TAG,"LocalMediaDataSource readAt failt");
        return -1;
    }

    @Override
    public long seek(long offset, int whence) throws IOException {
        randFile.seek(offset);
        offsize = offset;

        Log.i(TAG,"LocalMediaDataSource seek offset "+offset);

        return offset;
    }

    @Override
    public long read(byte[] buffer, long size) throws IOException {
        if( randFile !=null){
            int ret =  randFile.read(buffer , 0 , (int)size);
            offsize = offsize+ret;
            Log.i(TAG,"LocalMediaDataSource readAt size "+ret);
            return ret;
        }
        Log.i(TAG,"LocalMediaDataSource readAt failt");
        return -1;
    }

    @Override
    public void close() throws IOException {
        if( randFile !=null){
            randFile.close();
            randFile =null;
        }
    }

    @Override
    public String getUri() {
        return fileName;
    }

    @Override
    public void setUri(String uri) {
        this.fileName = uri;
    }

    @Override
    public boolean canFastSeek() {
        return false;
    }

    @Override
    public int getError() {
        return 0;
    }

    @Override
    public void abortRead() {
    }

    @Override
    public IBaseDataSource clone() {
        // Opens a fresh handle on the same path so the copy reads independently; if opening
        // throws, null is returned.
        LocalMediaDataSource  t =null;
        try {
            t= new LocalMediaDataSource(fileName);
        }catch ( IOException  e){
            e.printStackTrace();
        }
        return  t;
    }
}
