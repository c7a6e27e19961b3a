/*
 * Gates entry behind privacy consent and then photo access. Until consent is recorded in
 * userManager, only PrivacyConsentGate shows. After that, a screen requests the platform's media
 * read permissions through a multi-permission launcher. A result with access notifies the
 * repository and calls onNext. A result without access sets denied, which reveals a hint, a
 * settings shortcut and a way in without access. A resume effect also calls onNext whenever
 * consent is given and access already exists.
 */
package com.lorletia.swipenow.ui.permission

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lorletia.swipenow.R
import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.ui.legal.PrivacyConsentGate
import com.lorletia.swipenow.ui.theme.SnColors
import com.lorletia.swipenow.ui.theme.SnGradientBackground
import com.lorletia.swipenow.ui.theme.snBrandFont
import com.lorletia.swipenow.user.UserManager

/** The permissions [PhotoRepository.hasPhotoPermission] checks. */
private val PhotoPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // Android 13 (TIRAMISU) split media reads into separate image and video permissions; older
    // versions use READ_EXTERNAL_STORAGE.
    arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
} else {
    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

/**
 * Privacy consent first, then the photo-access screen. With [startIntroOnly] (first use) only the
 * intro and its Allow button show until a request is denied; otherwise the denied hint, the way to
 * system settings and entering without photo access show from the start.
 */
@Composable
fun PermissionRoute(
    userManager: UserManager,
    photoRepository: PhotoRepository,
    startIntroOnly: Boolean,
    onNext: () -> Unit,
) {
    val context = LocalContext.current
    // Seeded from the stored consent flag; onAgreed updates both the flag and this state.
    var agreed by remember { mutableStateOf(userManager.hasAgreedPrivacyPolicy) }
    // First use starts without the denied extras; any other entry shows them at once.
    var denied by remember { mutableStateOf(!startIntroOnly) }
    // The result map is ignored and hasPhotoPermission decides; the first-use flag is set
    // whichever way the request went.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        userManager.isNotFirstUseApp = true
        if (photoRepository.hasPhotoPermission()) {
            // The repository is notified before onNext leaves this screen.
            photoRepository.notifyPermissionGranted()
            onNext()
        } else {
            denied = true
        }
    }
    // Access granted in system settings is picked up when the user comes back.
    LifecycleResumeEffect(agreed) {
        if (agreed && photoRepository.hasPhotoPermission()) onNext()
        // The effect must return a pause-or-dispose handler; nothing needs undoing here.
        onPauseOrDispose { }
    }

    SnGradientBackground {
        // Nothing else shows until consent: onAgreed persists it to userManager and flips agreed,
        // which switches this branch.
        if (!agreed) {
            PrivacyConsentGate(onAgreed = {
                userManager.hasAgreedPrivacyPolicy = true
                agreed = true
            })
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.icon_authorize_ablum),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.allow_photos_access),
                    color = SnColors.TitleDark,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = snBrandFont,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.permission_photos_rationale),
                    color = Color.Black.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                // The red hint appears above the buttons only once denied is true.
                if (denied) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.photo_access_denied_hint),
                        color = SnColors.Delete,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(32.dp))
                // Allow stays available after a denial and reuses the same launcher.
                PermissionButton(R.string.permission_allow, Color.Black, Color.White) {
                    launcher.launch(PhotoPermissions)
                }
                if (denied) {
                    Spacer(Modifier.height(12.dp))
                    // Opens this app's details page in system settings through a package URI; a
                    // grant made there is caught by the resume effect on return.
                    PermissionButton(R.string.permission_open_settings, Color.White, Color.Black) {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = stringResource(R.string.enter_without_photo_access),
                        modifier = Modifier.clickable {
                            // Sets skippedPhotoPermission before onNext, continuing without
                            // access.
                            userManager.skippedPhotoPermission = true
                            onNext()
                        },
                        color = Color.Black.copy(alpha = 0.5f),
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun PermissionButton(textRes: Int, background: Color, content: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = stringResource(textRes), color = content, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
