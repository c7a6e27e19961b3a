/*
 * Shows a fixed-height info panel for one photo, with its capture date, its name and pixel
 * dimensions, and chips for its file type and size. The date, name, type and size come straight
 * from the PhotoItem fields through the private helpers. The pixel dimensions are read from the
 * MediaStore width and height columns through the content resolver, inside a LaunchedEffect keyed
 * on the media id. Until both values come back positive, the dimension slot shows a dash.
 */
package com.lorletia.swipenow.ui.swipe

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.domain.PhotoItem
import com.lorletia.swipenow.ui.theme.snUiFont
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SwipePhotoInfoPane(
    photo: PhotoItem,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keying on mediaId resets both values to 0 when the photo changes, so the previous photo's
    // dimensions never appear under a new one.
    var imageWidth by remember(photo.mediaId) { mutableStateOf(0) }
    var imageHeight by remember(photo.mediaId) { mutableStateOf(0) }

    // Reruns whenever mediaId changes, and the pending query for the old id is cancelled along
    // with its effect.
    LaunchedEffect(photo.mediaId) {
        val dimensions = queryImageSize(context.contentResolver, photo.uri)
        imageWidth = dimensions.first
        imageHeight = dimensions.second
    }

    val dateText = remember(photo.createTimeSec) {
        // createTimeSec is in seconds while Date takes milliseconds, so 1_700_000 seconds becomes
        // 1_700_000_000 ms.
        formatInfoDate(Date(photo.createTimeSec * 1_000L))
    }
    // "beach.jpg" gives "beach"; a null name or a name like ".jpg" leaves a blank string, which
    // falls back to "IMG".
    val photoName = photo.fileName
        ?.substringBeforeLast('.')
        .orEmpty()
        .ifBlank { "IMG" }
    // "beach.jpg" gives "JPG"; a name with no dot yields "" rather than the whole name, which lets
    // the MIME fallback below take over.
    val extension = photo.fileName
        ?.substringAfterLast('.', missingDelimiterValue = "")
        ?.uppercase(Locale.US)
        .orEmpty()
    // The MIME subtype is used only when the file name gave no extension, so "image/png" becomes
    // "PNG".
    val typeText = extension.ifBlank {
        photo.mimeType?.substringAfterLast('/')?.uppercase(Locale.US).orEmpty()
    }
    // A failed or empty query leaves zeros, so the dash is shown instead of "0x0".
    val dimensionText = if (imageWidth > 0 && imageHeight > 0) "${imageWidth}x$imageHeight" else "—"
    val sizeText = formatFileSize(photo.fileSize ?: 0L)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(100.dp)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = dateText,
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = snUiFont,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // With fill = false the name takes only the width it needs, but it can shrink and
            // ellipsize so that the dimension text beside it keeps its full width.
            Text(
                text = photoName,
                modifier = Modifier.weight(1f, fill = false),
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = snUiFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = " · $dimensionText",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = snUiFont,
                softWrap = false,
                maxLines = 1,
            )
        }

        Row(
            modifier = Modifier.padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Blank values produce no chip, for example when the file size is unknown or zero and
            // formatFileSize returns "".
            if (typeText.isNotBlank()) InfoChip(typeText)
            if (sizeText.isNotBlank()) InfoChip(sizeText)
        }
    }
}

@Composable
private fun InfoChip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White.copy(alpha = 0.6f))
            .padding(horizontal = 6.dp)
            .height(20.dp)
            .padding(vertical = 2.dp),
        color = Color.Black,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = snUiFont,
        textAlign = TextAlign.Center,
    )
}

/**
 * Combines the locale's full date with 24-hour time for ja, ko and zh, and 12-hour time with an
 * AM/PM marker for every other language.
 */
private fun formatInfoDate(date: Date): String {
    val locale = Locale.getDefault()
    val datePart = DateFormat.getDateInstance(DateFormat.FULL, locale).format(date)
    val timePattern = when (locale.language) {
        "ja", "ko", "zh" -> "HH:mm"
        else -> "hh:mm a"
    }
    val timePart = SimpleDateFormat(timePattern, locale).format(date)
    return "$datePart $timePart"
}

/**
 * Uses 1024-based units with Locale.US so the decimal mark is always a period. For example, 500
 * gives "500 B", 1536 gives "2 KB", and 3_145_728 gives "3.0 MB".
 */
private fun formatFileSize(bytes: Long): String {
    // Zero or negative sizes return "", which the caller treats as "no chip".
    if (bytes <= 0L) return ""
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    return when {
        mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
        kb >= 1.0 -> String.format(Locale.US, "%.0f KB", kb)
        else -> "$bytes B"
    }
}

/**
 * Returns (width, height), falling back to (0, 0) when the query throws, returns a null cursor, or
 * has no rows.
 */
private fun queryImageSize(resolver: ContentResolver, uri: Uri): Pair<Int, Int> {
    return runCatching {
        resolver.query(
            uri,
            arrayOf(
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 for an absent column, so takeIf skips getInt and that
                // side becomes 0 on its own.
                Pair(
                    cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
                        .takeIf { it >= 0 }
                        ?.let(cursor::getInt)
                        ?: 0,
                    cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                        .takeIf { it >= 0 }
                        ?.let(cursor::getInt)
                        ?: 0,
                )
            } else {
                Pair(0, 0)
            }
        }
    }.getOrNull() ?: Pair(0, 0)
}
