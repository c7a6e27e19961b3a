/*
 * Shows the privacy policy as a full-screen page: a white top bar with a back arrow and centered
 * title over a WebView that loads a bundled HTML asset. PrivacyPolicyScreen stacks the bar above
 * the web content and pads the web host down by the status bar plus the bar height so the two
 * don't overlap. The host builds its WebView later, in a posted callback once the FrameLayout
 * exists. It keeps the WebView in a one-slot array shared with a DisposableEffect, which destroys
 * it when the host leaves composition.
 */
package com.lorletia.swipenow.ui.legal

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.snUiFont

/**
 * The android_asset path maps to the app's packaged assets folder, so the page loads from the APK
 * without network access.
 */
private const val PrivacyPolicyAssetUrl = "file:///android_asset/privacy_policy_zh.html"

/**
 * 隐私政策页：顶部返回条 + 用 [FrameLayout] 直接挂载的 [WebView]。
 */
@Composable
fun PrivacyPolicyScreen(
    onClose: () -> Unit,
) {
    // The system back closes the page, as the back arrow does.
    BackHandler { onClose() }
    // The same height sizes the Row and pads the web host's top, so the page content starts just
    // below the bar; change it in one place only.
    val TopBarHeight = 52.dp
    // Box children draw in order, so the web host is drawn first and the Column over it;
    // zIndex(1f) also keeps the bar on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Web：占满，顶部为状态栏和顶部条留白
        PrivacyPolicyWebViewHost(
            url = PrivacyPolicyAssetUrl,
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = TopBarHeight),
        )
        // 顶装饰条同状态栏一层白
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(1f)
                .background(Color.White)
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TopBarHeight)
                    .background(Color.White)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The interaction source is remembered, so it persists across recompositions; with
                // indication = null the 44dp touch target shows no ripple.
                val iconInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable(
                            interactionSource = iconInteraction,
                            indication = null,
                        ) { onClose() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.Black,
                    )
                }
                // weight(1f) gives the title the space between the two 44dp boxes, so centered
                // text sits at the row's true center.
                Text(
                    text = stringResource(R.string.privacy_policy),
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = snUiFont,
                    textAlign = TextAlign.Center,
                )
                // This empty box matches the arrow box's width to balance the row and keep the
                // title centered.
                Box(modifier = Modifier.size(44.dp))
            }
        }
    }
}

/**
 * 加载本地 HTML（与 [PrivacyPolicyAssetUrl] 一致）。
 * [WebView] 在容器布局后挂载，离开组合时销毁。
 */
@Composable
private fun PrivacyPolicyWebViewHost(
    url: String,
    modifier: Modifier = Modifier,
) {
    // A plain one-slot array serves as a mutable holder shared by the posted lambda and onDispose;
    // Compose doesn't observe it, so writes to it cause no recomposition.
    val retainedWebViews = remember { arrayOfNulls<WebView>(1) }
    // Keyed on Unit, this effect is set up once per entry into composition; onDispose destroys the
    // WebView and clears the slot.
    DisposableEffect(Unit) {
        onDispose {
            retainedWebViews[0]?.destroy()
            retainedWebViews[0] = null
        }
    }
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                setBackgroundColor(android.graphics.Color.WHITE)
                clipChildren = true
                clipToPadding = true
                // post defers WebView creation past the factory call to a later message on the
                // view's queue, which is why the guard below checks the slot and attachment again.
                post {
                    // If a WebView is already held, creation is skipped, so one host never adds a
                    // second one; nor is one made once the host has left (dispose already ran).
                    if (retainedWebViews[0] != null || !isAttachedToWindow) return@post
                    val webView = WebView(context).apply {
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // A plain WebViewClient makes links open inside this WebView rather than
                        // being handed to another app.
                        webViewClient = WebViewClient()
                        settings.apply {
                            // With script and DOM storage off, the asset must render as static
                            // HTML.
                            javaScriptEnabled = false
                            domStorageEnabled = false
                        }
                        setBackgroundColor(android.graphics.Color.WHITE)
                        loadUrl(url)
                    }
                    // The WebView is stored before it is added, so the onDispose above can find
                    // and destroy it.
                    retainedWebViews[0] = webView
                    addView(webView)
                }
            }
        },
        modifier = modifier,
    )
}
