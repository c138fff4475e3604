/*
 * Stand-in for the JcPlayer library's JcAudio (no registry here serves that library): a title and
 * the path of the file it names.
 */
package com.example.jean.jcplayer;

public class JcAudio {
    private final String title;
    private final String path;

    private JcAudio(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public static JcAudio createFromFilePath(String title, String filePath) {
        return new JcAudio(title, filePath);
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
