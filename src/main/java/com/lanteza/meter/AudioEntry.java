package com.lanteza.meter;

/**
 * One item of an audio list: a sound file from the assets, or a text for the speech engine.
 */
final class AudioEntry {
    private String fileName;
    private String text;

    AudioEntry() {
    }

    /**
     * Copies both the file name and the text, so the copy plays the same asset or speaks the same
     * text as the source.
     */
    AudioEntry(AudioEntry copy) {
        this.fileName = copy.fileName;
        this.text = copy.text;
    }

    void setName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A custom entry is spoken, so its name is the text to speak.
     */
    void setCustomName(String text) {
        this.text = text;
    }

    /**
     * The asset file to play, null for a spoken entry.
     */
    String getFilePath() {
        return fileName;
    }

    String getText() {
        return text;
    }
}
