package ru.yandex;

/**
 * Level shown by the jams button; 5 blinks.
 */
public final class SemaphoreState {
    public final int level;

    public SemaphoreState(int level) {
        this.level = level;
    }
}
