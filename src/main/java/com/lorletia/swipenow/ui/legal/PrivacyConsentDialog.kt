/*
 * Shows a first-launch privacy consent gate: a dimmed scrim covers the screen, and a white card
 * inside it asks the user to agree or disagree. The gate holds two remembered flags. One overlays
 * PrivacyPolicyScreen when the policy link is tapped. The other raises a refusal alert whenever
 * the user disagrees or presses back, and that alert's confirm button finishes the activity.
 * Agreeing only invokes onAgreed; the gate never hides itself, so the caller must stop composing
 * it once consent is recorded.
 */
package com.lorletia.swipenow.ui.legal

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.snUiFont
import com.lorletia.swipenow.util.WebViewPrewarmer

/** 首次启动隐私政策弹窗 */
@Composable
fun PrivacyConsentGate(onAgreed: () -> Unit) {
    // One context is captured here and used both to prewarm the WebView and to find the activity
    // to finish.
    val context = LocalContext.current
    // The as? cast yields null when the composition's context is not an Activity; the exit button
    // then only closes the alert and leaves the app running.
    val activity = context as? Activity
    // Plain remember keeps these flags across recompositions but not across configuration changes,
    // so an open policy screen or alert closes after rotation.
    var showPrivacyPolicy by remember { mutableStateOf(false) }
    var showRefuseDialog by remember { mutableStateOf(false) }

    // 首次启动：任何返回都弹出“拒绝协议无法使用”
    BackHandler(enabled = true) {
        showRefuseDialog = true
    }

    // 半透明遮罩挡住底下内容
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .zIndex(2f),
        contentAlignment = Alignment.Center,
    ) {
        // onAgreed is passed through untouched; the Disagree button and the back handler open the
        // same refusal alert.
        PrivacyConsentDialog(
            onAgreed = onAgreed,
            onDisagree = { showRefuseDialog = true },
            onPrivacyPolicy = {
                WebViewPrewarmer.prewarm(context)
                showPrivacyPolicy = true
            },
        )
    }

    // The policy screen is placed after the scrim and given zIndex 3, one above the scrim's 2, so
    // it draws over the consent card until closed.
    if (showPrivacyPolicy) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(3f),
        ) {
            // Closing only clears the flag, which returns the user to the consent card, where a
            // choice is still required.
            PrivacyPolicyScreen(onClose = { showPrivacyPolicy = false })
        }
    }

    if (showRefuseDialog) {
        // Cancel clears the flag and shows the card again. Exit clears the flag before finish(),
        // so the alert is not left showing while the activity closes.
        AlertDialog(
            onDismissRequest = { /* 首次启动不可点外部关闭 */ },
            confirmButton = {
                TextButton(onClick = {
                    showRefuseDialog = false
                    activity?.finish()
                }) { Text(stringResource(R.string.privacy_refuse_exit)) }
            },
            dismissButton = {
                TextButton(onClick = { showRefuseDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.privacy_refuse_title)) },
            text = { Text(stringResource(R.string.privacy_refuse_message)) },
        )
    }
}

/**
 * Lays out the card with the app icon overlapping its top edge. The card's surface starts 36dp
 * down and its content is padded 44dp further, so the title begins at 80dp. The 72dp icon is
 * shifted up 8dp, so it spans -8dp to 64dp, covering the card's top 28dp and ending 16dp above the
 * title.
 */
@Composable
private fun PrivacyConsentDialog(
    onAgreed: () -> Unit,
    onDisagree: () -> Unit,
    onPrivacyPolicy: () -> Unit,
) {
    // These strings are read here because stringResource is composable and cannot be called inside
    // the non-composable buildAnnotatedString lambda below.
    val policyName = stringResource(R.string.privacy_consent_user_privacy_policy)
    val beforeUse = stringResource(R.string.privacy_consent_before_use)

    Box(
        modifier = Modifier
            .padding(horizontal = 28.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Modifier order matters: the 36dp padding comes before clip and background, so it stays
        // transparent and leaves room for the icon, while the padding after background is white
        // space inside the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 36.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(horizontal = 24.dp)
                .padding(top = 44.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.privacy_policy),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = snUiFont,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.privacy_consent_welcome),
                modifier = Modifier.fillMaxWidth(),
                color = ConsentBody,
                fontSize = 14.sp,
                fontFamily = snUiFont,
                textAlign = TextAlign.Start,
                lineHeight = 22.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // 仅点击带 privacy 注解的《用户隐私政策》部分时打开隐私政策
            // A link annotation (not ClickableText's tap offset) also makes the link its own clickable
            // node, which screen readers and tests can reach.
            val annotated = buildAnnotatedString {
                append(beforeUse)
                // Only the appended policyName carries the link, so taps on the leading beforeUse
                // text do nothing. Each tap calls onPrivacyPolicy, which prewarms the WebView and
                // opens the policy screen.
                withLink(LinkAnnotation.Clickable("privacy", TextLinkStyles(SpanStyle(color = ConsentPrimary))) { onPrivacyPolicy() }) {
                    append(policyName)
                }
            }
            // With no textAlign given, the sentence uses the default start alignment, which
            // matches the other paragraphs that set TextAlign.Start explicitly.
            Text(
                text = annotated,
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = ConsentBody,
                    fontSize = 14.sp,
                    fontFamily = snUiFont,
                    lineHeight = 22.sp,
                ),
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.privacy_consent_usage),
                modifier = Modifier.fillMaxWidth(),
                color = ConsentBody,
                fontSize = 14.sp,
                fontFamily = snUiFont,
                textAlign = TextAlign.Start,
                lineHeight = 22.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.privacy_consent_agree_hint),
                modifier = Modifier.fillMaxWidth(),
                color = ConsentBody,
                fontSize = 14.sp,
                fontFamily = snUiFont,
                textAlign = TextAlign.Start,
                lineHeight = 22.sp,
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Both buttons use weight 1f, so they split the row width equally after the 12dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button gets its own remembered interaction source and sets indication to
                // null, so taps produce no ripple; feedback is only the callback's effect.
                val disagreeInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(ConsentDisagreeBg)
                        .clickable(
                            interactionSource = disagreeInteractionSource,
                            indication = null,
                            onClick = onDisagree,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.privacy_consent_disagree),
                        color = Color(0xFF666666),
                        fontSize = 16.sp,
                        fontFamily = snUiFont,
                    )
                }
                val agreeInteractionSource = remember { MutableInteractionSource() }
                // The Agree button calls onAgreed directly, with no confirmation step, unlike
                // Disagree, which goes through the refusal alert.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(ConsentPrimary)
                        .clickable(
                            interactionSource = agreeInteractionSource,
                            indication = null,
                            onClick = onAgreed,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.privacy_consent_agree),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = snUiFont,
                    )
                }
            }
        }
        // 图标按 72dp 显示并略微上移；前景图含安全区，用 scale 放大补偿
        Box(
            modifier = Modifier
                .offset(y = (-8).dp)
                .size(72.dp)
                .clip(RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative.
            // Crop fills the 72dp box, and the scale then enlarges the image beyond it; the 18dp
            // rounded clip trims the overflow.
            Image(
                painter = painterResource(R.mipmap.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .scale(ForegroundSafeZoneZoom),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * These colors are shared by the link text, the Agree button, the Disagree background and every
 * body paragraph.
 */
private val ConsentPrimary = Color(0xFF007AFF)
private val ConsentDisagreeBg = Color(0xFFF2F2F7)
private val ConsentBody = Color(0xFF333333)
/**
 * This is the factor passed to Modifier.scale on the icon; values above 1 enlarge the foreground
 * beyond its 72dp box before the rounded clip trims it.
 */
private const val ForegroundSafeZoneZoom = 1.53f
