/*
 * Shows a three-page onboarding pager over a full-screen background, where each page pairs a
 * looping Lottie animation with a title and description that slide up and fade in when that page
 * becomes current. GuideRoute owns the pager state and a counter that increases on each page
 * change, and passes the counter only to the current page. GuidePageContent keys its entrance
 * animations on that counter. A black arrow button advances one page per tap and calls onFinished
 * on the last page, while dots beside it show the current page.
 */
package com.lorletia.swipenow.ui.guide

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.RenderMode
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.snBrandFont
import com.lorletia.swipenow.user.UserManager

import kotlinx.coroutines.launch

/**
 * The order here is the page order. The pager count, the dot count and the button's last-page
 * check all come from this list's size, so adding an entry extends all three. Each animationAsset
 * names a Lottie JSON file in the app's assets.
 */
private val GuidePages = listOf(
    GuidePage(
        titleRes = R.string.start_your_photos_swiping_journey,
        descRes = R.string.just_swipe_left_or_right_organizing_your_photos_has_never_been_easier,
        animationAsset = "onboarding01.json"
    ),
    GuidePage(
        titleRes = R.string.explore_your_photos_in_multiple_ways,
        descRes = R.string.recent_random_on_this_day_by_month_cater_to_all_your_viewing_preferences,
        animationAsset = "onboarding02.json"
    ),
    GuidePage(
        titleRes = R.string.clean_up_your_album_free_up_space,
        descRes = R.string.keep_precious_memories_make_space_ready_for_new_photos_and_videos,
        animationAsset = "onboarding03.json"
    )
)

@Composable
fun GuideRoute(userManager: UserManager, onFinished: () -> Unit) {
    // Keyed on Unit, so the flag is written once when the guide first enters composition, not when
    // the user finishes; leaving before the last page still leaves it set.
    LaunchedEffect(Unit) { userManager.isNotFirstGuide = true }

    val pagerState = rememberPagerState(pageCount = { GuidePages.size })
    // Stays 0 until the effect below runs after the first composition, so the first page's text
    // starts hidden and then animates in instead of appearing already in place.
    var animKey by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs on entry and again on each page change, taking the value from 0 to 1 on the first page
    // and to 2 after moving to the second; only whether it is above zero matters downstream.
    LaunchedEffect(pagerState.currentPage) { animKey++ }

    // Children stack in order, so the bottom bar draws over the pager and the dots and button stay
    // above every page.
    Box(modifier = Modifier.fillMaxSize()) {
        // Background
        Image(
            painter = painterResource(R.drawable.icon_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Pager content
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            GuidePageContent(
                page = GuidePages[page],
                selected = page == pagerState.currentPage,
                animKey = if (page == pagerState.currentPage) animKey else 0
            )
        }

        // Bottom bar: dots + next button
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
        ) {
            // Page indicators
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = 30.dp)
                    .width(120.dp)
                    .height(24.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One dot per page: the current dot is 8dp and light green, the others are 7dp
                // translucent white, centered in a fixed 120dp row.
                GuidePages.forEachIndexed { index, _ ->
                    val selected = index == pagerState.currentPage
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(if (selected) 8.dp else 7.dp)
                            .clip(CircleShape)
                            .background(
                                if (selected) Color(0xFFBBF2BF)
                                else Color.White.copy(alpha = 0.3f)
                            )
                    )
                }
            }

            // Next button
            val interactionSource = remember { MutableInteractionSource() }
            // Passing indication = null removes the ripple on this tap target.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 40.dp, bottom = 14.dp)
                    .size(width = 60.dp, height = 56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // Reads the page at tap time. With three pages lastIndex is 2, so taps on
                        // pages 0 and 1 move forward and a tap on page 2 calls onFinished.
                        val index = pagerState.currentPage
                        if (index < GuidePages.lastIndex) {
                            scope.launch {
                                // scrollToPage suspends, hence the launch in the composition-bound
                                // scope. It jumps without a swipe animation, and the page-change
                                // effect then bumps animKey so the new page's text still animates
                                // in.
                                pagerState.scrollToPage(index + 1)
                            }
                        } else {
                            onFinished()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }
        }
    }
}

@Composable
private fun GuidePageContent(
    page: GuidePage,
    selected: Boolean,
    animKey: Int
) {
    // Loads the page's Lottie file from assets asynchronously; composition is null until loaded,
    // and image layers are looked up under images/.
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset(page.animationAsset),
        imageAssetsFolder = "images/"
    )
    // Loops indefinitely but only advances while this page is current; other pages stay paused.
    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = LottieConstants.IterateForever,
        isPlaying = selected
    )

    // All three targets need both selected and a non-zero animKey. animateFloatAsState starts at
    // its first target, so a page composed with animKey 0 starts 32dp low and transparent, then
    // slides to 0 and fades to 1 over 500ms once animKey arrives. Leaving the page reverses this.
    val contentOffset = animateFloatAsState(
        targetValue = if (selected && animKey > 0) 0f else 32f,
        animationSpec = tween(500),
        label = "guideOffset"
    )
    val titleAlpha = animateFloatAsState(
        targetValue = if (selected && animKey > 0) 1f else 0f,
        animationSpec = tween(500),
        label = "guideTitle"
    )
    // Same fade as the title, delayed 100ms so the description trails it.
    val descAlpha = animateFloatAsState(
        targetValue = if (selected && animKey > 0) 1f else 0f,
        animationSpec = tween(500, delayMillis = 100),
        label = "guideDesc"
    )

    // Never below 34dp: a 24dp navigation bar gives 34dp, and a 48dp one gives 48dp.
    val bottomPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        34.dp
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // Text content: above the next button area
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(
                    start = 40.dp,
                    end = 40.dp,
                    bottom = 110.dp + bottomPadding
                )
                .offset(y = contentOffset.value.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The enclosing column sits 110dp plus bottomPadding above the bottom, clear of the
            // button and dots drawn by GuideRoute. Its offset moves title and description
            // together.
            Text(
                text = stringResource(page.titleRes),
                modifier = Modifier.alpha(titleAlpha.value),
                color = Color(0xFF171717),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = snBrandFont,
                textAlign = TextAlign.Start,
                lineHeight = 30.sp
            )
            // The animation box's bottom padding below includes a matching 24dp term.
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(page.descRes),
                modifier = Modifier.alpha(descAlpha.value),
                color = Color.Black.copy(alpha = 0.3f),
                fontSize = 14.sp,
                textAlign = TextAlign.Start,
                lineHeight = 20.sp
            )
        }

        // Lottie animation: 5:6 aspect ratio, center above text area
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    bottom = 110.dp + bottomPadding + 56.dp + 24.dp + 34.dp - 50.dp
                )
                .fillMaxWidth()
                .aspectRatio(5f / 6f)
                .clip(RectangleShape),
            contentAlignment = Alignment.Center
        ) {
            // Its box sits 174dp plus bottomPadding above the bottom (110 + 56 + 24 + 34 - 50), so
            // 208dp when bottomPadding is 34dp. Height is width × 6/5: 360dp wide gives 432dp
            // tall. Crop fills that box, and the rectangle clip keeps the overflow inside it. As
            // the later child, it draws over the text column.
            LottieAnimation(
                composition = composition,
                progress = { progress },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                renderMode = RenderMode.AUTOMATIC
            )
        }
    }
}
