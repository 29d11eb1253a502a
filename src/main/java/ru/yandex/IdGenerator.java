/*
 * Hands out ints counting up from 0; the synchronized method keeps concurrent callers from
 * receiving the same value.
 */
package ru.yandex;

public class IdGenerator {

    private static int counter;
    
    public static synchronized int nextId() {
        return counter++;
    }
    
}
