/*
 * Clears the database singleton between tests once no other thread is running the app's code.
 */
package com.lorletia.swipenow

import com.lorletia.swipenow.data.db.SwipeNowDatabase

/**
 * The database is a process-wide singleton: drop it so the next test's app opens its own.
 * Called once the test's activities are closed: their cancelled work may still be inside a call on a
 * background thread, and it would run into the test environment being torn down, so wait until no
 * other thread is in the app's code.
 */
fun dropDatabase() {
    // Waits ten seconds at most, polling every 10 ms; past that the field is cleared anyway.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end && Thread.getAllStackTraces().any { (thread, stack) ->
            thread != Thread.currentThread() && stack.any { it.className.startsWith("com.lorletia.swipenow.") }
        }
    ) Thread.sleep(10)
    // The field is static, so set takes null as its receiver.
    SwipeNowDatabase::class.java.getDeclaredField("instance").run {
        isAccessible = true
        set(null, null)
    }
}
