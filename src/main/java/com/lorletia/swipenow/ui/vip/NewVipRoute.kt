/*
 * Renders a full-screen subscription screen over the shared gradient background. A scrolling
 * column holds the close icon, the headline with its badge, three benefit lines, three selectable
 * plan cards and text links, and a footer with a note and a button is pinned over its bottom edge.
 * The only local state is `selected`: each PlanCard reads it to choose its background and writes
 * it when tapped, and the footer note switches on it. BenefitLine, UnderlineLink and PlanCard hold
 * no state and get all their text and callbacks from NewVipRoute. Both the first text link and the
 * footer button call setVip(true) on the manager when one is given, and then call onClose.
 */
package com.lorletia.swipenow.ui.vip

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.SnColors
import com.lorletia.swipenow.ui.theme.SnGradientBackground
import com.lorletia.swipenow.ui.theme.snBrandFont
import com.lorletia.swipenow.ui.theme.snUiFont
import com.lorletia.swipenow.user.UserManager

/**
 * VIP 订阅页。
 *
 * 整体结构（从上到下）：
 *   - 关闭按钮：右上角 cancel 图标
 *   - 副标题
 *   - 大标题 + VIP 印章图
 *   - 三行权益（带勾）
 *   - 三张订阅方案卡（每周 / 一个月 / 终身）
 *   - 底部链接：开通 / 条款 / 隐私
 *   - 底部固定区域：说明文字 + 黑色「Apply」大按钮
 *
 * 字体：
 *   - 标题：[snBrandFont]
 *   - 副标题 + 权益 + 方案卡：[snUiFont]
 */
@Composable
fun NewVipRoute(
    onClose: () -> Unit,
    manager: UserManager? = null,
) {
    // Starts on WEEK each time this composable enters composition. remember keeps the choice
    // across recompositions but not across activity recreation, because this is not
    // rememberSaveable.
    var selected by remember { mutableStateOf(VipPlan.WEEK) }

    // 法律链接跳转需要 context
    val context = LocalContext.current
    // Takes the language of the first configured locale and falls back to "en" when that is null.
    // Only the language part is kept, so for example zh-CN and zh-TW both yield "zh".
    val langCode = LocalConfiguration.current.locales[0]?.language ?: "en"
    // Any language other than "zh" takes the default branch, so the larger benefit text is used
    // everywhere except Chinese.
    val isZh = langCode == "zh"

    // 权益行字号：中文环境略小
    val benefitFontSize = if (isZh) 16.sp else 17.sp
    // The Box stacks two children, the scrolling column and the footer column. The footer is
    // declared second, so it draws on top of the scrolled content.
    SnGradientBackground {
        // The system-bar insets are applied once on the outer Box, so both the scroll area and the
        // pinned footer stay clear of the status and navigation bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // The 148dp bottom padding has to cover the footer. The footer's fixed parts add up to
            // 99dp (20 top padding + 7 spacer + 56 button + 16 bottom padding), plus one line of
            // 12sp note text. If the footer grows, this value must grow with it, or the last links
            // end up under the footer.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    // 底部留出空间，避免内容被底部固定区域遮住
                    .padding(bottom = 148.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ——— 关闭按钮 ———
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp, end = 12.dp),
                ) {
                    // Clipping comes before clickable, so the press ripple stays inside the 20dp
                    // rounded shape and does not fill the full 38×40 box.
                    Image(
                        painter = painterResource(R.drawable.icon_cancel),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(width = 38.dp, height = 40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .clickable(onClick = onClose),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.height(48.dp))
                // ——— 副标题 ———
                Text(
                    text = stringResource(R.string.ui_newvip_dpg_zo_tsf_text),
                    color = Color.Black.copy(alpha = 0.85f),
                    fontSize = 17.sp,
                    fontFamily = snUiFont,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                // ——— 主标题块（标题 + VIP 印章图）———
                Box(contentAlignment = Alignment.Center) {
                    // The Row sizes itself to its content and the Box centres it, so the title and
                    // badge are centred together as one unit rather than the title alone.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.ui_newvip_czj_zz_gpl_text),
                            color = Color(0xFF000000),
                fontSize = 40.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = snBrandFont,
                            lineHeight = 48.sp,
                        )
                        Spacer(Modifier.width(0.dp))   // 印章紧贴标题
                        Image(
                            painter = painterResource(R.drawable.icon_vip_badge),
                            contentDescription = null,
                            // 负 padding 让印章向标题靠拢
                            modifier = Modifier
                                .padding(start = (-4).dp)
                                .size(width = 40.dp, height = 40.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Spacer(Modifier.height(32.dp))
                // ——— 三条权益 ———
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // All three lines take the same locale-dependent size (16sp for Chinese, 17sp
                    // otherwise), so a language change resizes them together. BenefitLine caps
                    // each line's width.
                    BenefitLine(stringResource(R.string.ui_newvip_ibn_0i_sz9_text), fontSize = benefitFontSize)
                    BenefitLine(stringResource(R.string.ui_newvip_kps_fr_bqd_text), fontSize = benefitFontSize)
                    BenefitLine(stringResource(R.string.ui_newvip_edm_0x_hdr_text), fontSize = benefitFontSize)
                }
                Spacer(Modifier.height(76.dp))
                // ——— 3 方案卡 ———
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each card's selected flag compares its plan with the shared state, so
                    // exactly one card is highlighted at a time. A tap writes the card's plan
                    // back, which recomposes all three cards and the footer note. Only this weekly
                    // card passes extra, so only it shows the star before its tag.
                    PlanCard(
                        selected = selected == VipPlan.WEEK,
                        title = stringResource(R.string.weekly),
                        price = stringResource(R.string.ui_newvip_e8k_sf_gfd_text),
                        tag = stringResource(R.string.recommended),
                        subtitle = stringResource(R.string.subscription),
                        onClick = { selected = VipPlan.WEEK },
                        extra = "🌟",
                    )
                    PlanCard(
                        selected = selected == VipPlan.MONTH,
                        title = stringResource(R.string.n_1_month),
                        price = stringResource(R.string.ui_newvip_yar_cx_yx4_text),
                        tag = stringResource(R.string.easy_choice),
                        subtitle = stringResource(R.string.one_time_payment),
                        onClick = { selected = VipPlan.MONTH },
                    )
                    // The monthly and lifetime cards pass the same subtitle resource. Their notes
                    // differ only in the footer text chosen for the selected plan.
                    PlanCard(
                        selected = selected == VipPlan.LIFETIME,
                        title = stringResource(R.string.lifetime),
                        price = stringResource(R.string.ui_newvip_6f1_di_uwo_text),
                        tag = stringResource(R.string.family_choice),
                        subtitle = stringResource(R.string.one_time_payment),
                        onClick = { selected = VipPlan.LIFETIME },
                    )
                }
                Spacer(Modifier.height(43.dp))

                // ——— 底部链接 ———
                    val normalTitle = stringResource(R.string.ui_newvip_j8l_cr_l7m_normaltitle)
                    // Does the same as the footer button. With a manager, it marks the user as VIP
                    // and then closes the screen. With a null manager, the safe call skips setVip
                    // and the screen only closes.
                    UnderlineLink(normalTitle) {
                        manager?.setVip(true)
                        onClose()
                    }
                Spacer(Modifier.height(8.dp))

                // Terms and privacy each open their page by passing an ACTION_VIEW intent to
                // startActivity on the composition's context. The app that handles web URLs then
                // shows the page.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val terms = stringResource(R.string.terms)
                    UnderlineLink(terms) {
                        context.startActivity(
                            android.content.Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("https://docs.example/terms.html")),
                        )
                    }
                    val privacyPolicy = stringResource(R.string.privacy_policy)
                    UnderlineLink(privacyPolicy) {
                        context.startActivity(
                            android.content.Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("https://docs.example/policy.html")),
                        )
                    }
                }
                // This spacer ends the scroll content. The footer declared below paints a vertical
                // gradient over it: fully transparent white at the top, 0.55 white at 35% of its
                // height and 0.88 white at the bottom. Scrolled content therefore shows through
                // the footer's upper edge and fades out toward the button.
                Spacer(Modifier.height(24.dp))
            }   // end scroll Column

            // ——— 底部固定区域（虚化渐隐 + Apply + 说明文字）———
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colorStops = arrayOf(
                                0.0f to Color.White.copy(alpha = 0.0f),
                                0.35f to Color.White.copy(alpha = 0.55f),
                                1.0f to Color.White.copy(alpha = 0.88f),
                            ),
                        ),
                    )
                    .padding(horizontal = 16.dp)
                    .padding(top = 20.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 说明文字：随所选方案变化
                Text(
                    text = when (selected) {
                        // The note follows the plan: weekly shows the auto-renew text, monthly the
                        // one-time text and lifetime the family-sharing text. Because when is used
                        // as an expression on the enum, it must cover every VipPlan value. Adding
                        // a new plan will not compile until a branch is added here.
                        VipPlan.WEEK -> stringResource(R.string.auto_renewable_cancel_anytime)
                    VipPlan.MONTH -> stringResource(R.string.one_time_payment_no_auto_renewable)
                    VipPlan.LIFETIME -> stringResource(R.string.lifetime_access_with_family_sharing_support)
                    },
                    color = Color.Black.copy(alpha = 0.45f),
                    fontSize = 12.sp,
                    fontFamily = snUiFont,
                    textAlign = TextAlign.Center,
                )
                // The footer's height comes from its padding, this note, this spacer and the 56dp
                // button. The scroll column's 148dp bottom padding depends on that total.
                Spacer(Modifier.height(7.dp))

                // 底部 Apply 按钮
                Button(
                    onClick = {
                        manager?.setVip(true)
                        onClose()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                ) {
                    // The heart emoji is joined to the localised label in code, so it appears in
                    // every language. The button's onClick runs the same two steps as the first
                    // text link.
                    Text(text = "❤️ " + stringResource(R.string.apply), color = Color.White, fontWeight = FontWeight.ExtraBold, fontFamily = snUiFont)
                }
            }
        }
    }
}

// ——— 权益行：勾选图标 + 文字 ——————————————————————
@Composable
private fun BenefitLine(text: String, fontSize: TextUnit) {
    // The row is capped at 280dp, so a long translation wraps inside that width instead of
    // spanning the screen. Shorter text keeps the row at its content width, which lets the parent
    // centre each line.
    Row(
        modifier = Modifier.widthIn(max = 280.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = SnColors.VipMuted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = SnColors.VipMuted,
            fontSize = fontSize,
            fontFamily = snUiFont,
        )
    }
}

// ——— 底部下划线链接 ———————————————————————————————
@Composable
private fun UnderlineLink(text: String, onClick: () -> Unit) {
    // The tap target is exactly the text's bounds, since no padding is added around it. clickable
    // supplies the default ripple.
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick),
        color = SnColors.VipMuted,
        fontSize = 12.sp,
        fontFamily = snUiFont,
        textDecoration = TextDecoration.Underline,
    )
}

// ——— 方案卡（选中时背景更不透明）—————————————————————————
@Composable
private fun PlanCard(
    selected: Boolean,
    title: String,
    price: String,
    tag: String,
    subtitle: String,
    onClick: () -> Unit,
    extra: String? = null,
) {
    // One shape object serves the clip below. The translucent background and the press ripple are
    // both drawn inside the clip, so they share the 16dp corners.
    val shape = RoundedCornerShape(16.dp)
    // Modifier order sets the behaviour. Clip comes first, then background, then clickable, then
    // padding, so the whole 95dp card, side padding included, is the tap area, while the padding
    // only insets the text. Selection changes nothing but the background alpha: 0.85 for the
    // selected card and 0.3 for the others.
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(95.dp)
        .clip(shape)
        .background(
            if (selected) Color.White.copy(alpha = 0.85f)
            else Color.White.copy(alpha = 0.3f),
        )
        .clickable(onClick = onClick)
        .padding(start = 24.dp, end = 12.dp),
    ) {
        // 左侧：标题 + 价格
        Column(modifier = Modifier.align(Alignment.TopStart).padding(top = 27.dp)) {
            // The left column starts 27dp from the top and stacks the faint 12sp title, a 3dp gap
            // and the 20sp price in the brand font.
            Text(
                text = title,
                color = Color.Black.copy(alpha = 0.3f),
                fontSize = 12.sp,
                fontFamily = snUiFont,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = price,
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = snBrandFont,
            )
        }

        // 右侧：可选 emoji + tag，下方为 subtitle
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 27.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // extra is drawn without snUiFont, so it uses the default family. When extra is null,
            // nothing is emitted and spacedBy adds no gap before the tag.
            if (extra != null) {
                Text(text = extra, fontSize = 12.sp)
            }
            Text(
                text = tag,
                color = Color.Black.copy(alpha = 0.3f),
                fontSize = 12.sp,
                fontFamily = snUiFont,
                textAlign = TextAlign.End,
            )
        }
        // The subtitle is placed on its own at 49dp from the top instead of being stacked under
        // the tag row, which starts at 27dp. The two stay apart only while the tag row is less
        // than 22dp tall. A larger tag font would overlap them.
        Text(
            text = subtitle,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 49.dp),
            color = Color.Black.copy(alpha = 0.6f),
            fontSize = 12.sp,
            fontFamily = snUiFont,
            textAlign = TextAlign.End,
        )
    }
}
