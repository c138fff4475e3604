package com.selrivik.audio.converter.AudioViewer;

/**
 * One row of the file list. A file read from disk counts as complete until a progress broadcast
 * for its path says otherwise. The type ("AUDIO") is the only kind listed, so it is not kept.
 */
public class FileInfoModel {
    private final String fileName;
    private final String filePath;
    private String fileSize;
    private String duration;
    private final String fileCreatedDate;
    private boolean complete = true;
    private int max;
    private int progress;

    public FileInfoModel(String fileType, String fileName, String filePath, String fileSize, String duration, String fileCreatedDate) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.duration = duration;
        this.fileCreatedDate = fileCreatedDate;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFileCreatedDate() {
        return fileCreatedDate;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
