package com.netease.androidcrashhandler.other;

/**
 * Stand-in for the crash kit (outside code): a file to post with a report, held in memory.
 */
public class NTAssociatedFile {
    public final String name;
    public final String content;
    public final String filePath;

    public NTAssociatedFile(String name, String content, String filePath) {
        this.name = name;
        this.content = content;
        this.filePath = filePath;
    }
}
