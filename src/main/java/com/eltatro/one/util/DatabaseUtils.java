/*
 * Static, so the whole process shares one ReentrantReadWriteLock: readers may hold readLock
 * together, while writeLock waits for them and then excludes everyone.
 */
package com.eltatro.one.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The two sides of the one lock that guards the network database.
 */
public class DatabaseUtils {
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static final Lock readLock = lock.readLock();
    public static final Lock writeLock = lock.writeLock();
}
