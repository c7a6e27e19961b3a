/*
 * Application entry point that builds the AppContainer, starts media observation, and supplies
 * Coil's app-wide image loader with video frame decoding.
 */
package com.lorletia.swipenow

import android.app.Application
import androidx.core.content.ContextCompat
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder

class SwipeNowApp : Application(), ImageLoaderFactory {

    /**
     * Set only in onCreate; because it is lateinit, reading it earlier throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()

        // 预加载图标资源，失败时忽略
        runCatching {
            ContextCompat.getDrawable(this, R.drawable.icon_bg)?.apply {
                // A drawable with no fixed size reports -1, so each bound is raised to at least 1
                // pixel.
                setBounds(0, 0, intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1))
            }
        }

        // The container must exist before media observation starts on its repository.
        container = AppContainer(this)
        // 开始监听媒体库变化
        container.photoRepository.startObservingMedia()
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                add(VideoFrameDecoder.Factory())
            }
            .crossfade(true)
            .build()
    }
}
