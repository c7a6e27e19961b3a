package com.lorletia.swipenow.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.SnColors
import com.lorletia.swipenow.ui.theme.snBrandFont
import com.lorletia.swipenow.user.UserManager
import kotlinx.coroutines.delay

/** How long the logo stays up before [SplashRoute] calls onNext. */
private const val SplashDurationMs = 1_200L

/**
 * The app's splash: the logo on the system splash background with a welcome line ("Welcome back"
 * once the app has been used), then onNext.
 */
@Composable
fun SplashRoute(userManager: UserManager, onNext: () -> Unit) {
    // Read once, so the line does not change while the splash is up.
    val returning = remember { userManager.isNotFirstUseApp }
    LaunchedEffect(Unit) {
        delay(SplashDurationMs)
        onNext()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.splash_bg)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.swipenow_logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(if (returning) R.string.welcome_back_to else R.string.welcome_to),
            color = SnColors.TitleDark,
            fontSize = 16.sp,
        )
        Text(
            text = stringResource(R.string.swipenow_bang),
            color = SnColors.TitleDark,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = snBrandFont,
        )
    }
}
