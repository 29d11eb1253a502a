// Stand-in for googledirection's Info (com.akexorcist.googledirection.model): a distance (m) or duration (s) with
// its text.
package com.akexorcist.googledirection.model;

public final class Info {
    private final long value;
    private final String text;

    public Info(long value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return String.valueOf(value);
    }

    public String getText() {
        return text;
    }
}
