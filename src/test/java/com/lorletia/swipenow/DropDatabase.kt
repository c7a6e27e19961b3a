package com.lorletia.swipenow

import com.lorletia.swipenow.data.db.SwipeNowDatabase

/** The database is a process-wide singleton: drop it so the next test's app opens its own. */
fun dropDatabase() = SwipeNowDatabase::class.java.getDeclaredField("instance").run {
    isAccessible = true
    set(null, null)
}
