/*
 * Builds the app's shared objects once from the application context: one Room database, a media
 * scanner, and repositories that read through that database's DAOs. Both repositories are handed
 * the same photo DAO.
 */
package com.lorletia.swipenow

import android.content.Context
import com.lorletia.swipenow.data.db.SwipeNowDatabase
import com.lorletia.swipenow.data.media.MediaStoreScanner
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.user.UserManager

/**
 * 依赖注入：让页面（Compose）拿到 Repository。
 */
class AppContainer(context: Context) {
    /**
     * Using the application context keeps an Activity from being held by these long-lived objects.
     */
    private val appContext = context.applicationContext

    /**
     * The database must be set before the repositories below, which call its DAO getters while
     * they are built. Properties start in the order they are declared, so userManager must also
     * stay above collectionRepository.
     */
    private val db: SwipeNowDatabase = SwipeNowDatabase.get(appContext)

    private val scanner = MediaStoreScanner(appContext)

    val photoRepository: PhotoRepository = PhotoRepository(
        context = appContext,
        dao = db.photoDao(),
        scanner = scanner
    )

    //  暴露 UserManager
    val userManager: UserManager = UserManager(appContext)

    //  CollectionRepository 需要 UserManager
    val collectionRepository: CollectionRepository = CollectionRepository(
        context = appContext,
        dao = db.collectionDao(),
        relationDao = db.photoRelationDao(),
        photoDao = db.photoDao(),
        userManager = userManager
    )
}
