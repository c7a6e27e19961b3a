/*
 * Draws the home screen's album cards. Ordinary albums get a wide row with cover, count and
 * progress. Recents or Random get a gradient tile. An on-this-day entry with nothing for today
 * gets a gradient row. All three share one rounded shape and make the whole card clickable.
 */
package com.lorletia.swipenow.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorletia.swipenow.R
import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.ui.theme.SnColors
import com.lorletia.swipenow.ui.theme.snRecentsGradient
import com.lorletia.swipenow.ui.theme.snTodayEmptyGradient

/**
 * Shared by all three cards; each clips to it before painting the background and adding the click,
 * so both fill and ripple stay inside the rounded corners.
 */
private val CardShape = RoundedCornerShape(16.dp)

/**
 * A full-width album row: a [width]-square cover, the title, the photo count and, while the album
 * is in progress, how much of it is marked; a completed album shows a check instead.
 */
@Composable
internal fun WideAlbumCard(album: Album, width: Dp, onClick: () -> Unit) {
    // padding comes after clickable, so the 10dp inner margin is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover is a square of width on each side, cropped to fill it, with the Bg color
        // behind it wherever no image is drawn.
        AsyncImage(
            model = album.coverUri,
            contentDescription = null,
            modifier = Modifier.size(width).clip(RoundedCornerShape(12.dp)).background(SnColors.Bg),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(album.title, color = SnColors.TitleDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.s_photos, album.count), color = Color.Gray, fontSize = 14.sp)
            // Progress is markedCount divided by count: 30 marked of 120 gives 0.25, a
            // quarter-filled bar; the lambda form reads the value when drawing.
            if (album.inProgress) {
                LinearProgressIndicator(
                    progress = { album.markedCount.toFloat() / album.count },
                    modifier = Modifier.fillMaxWidth(),
                    color = SnColors.Keep,
                    trackColor = SnColors.Bg,
                )
            }
        }
        // The check icon is added only for completed albums, after the text column.
        if (album.isCompleted) {
            Image(painterResource(R.drawable.ic_album_checkmark), null, Modifier.size(24.dp))
        }
    }
}

/** Recents or Random: icon, title and (Random has no items of its own) the Recents photo count. */
@Composable
internal fun SpecialAlbumCard(album: Album, @DrawableRes icon: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(CardShape)
            .background(snRecentsGradient())
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Image(painterResource(icon), null, Modifier.size(32.dp))
        Text(album.title, color = SnColors.TitleDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Only the Recents card gets a count line; any other type shows just its icon and title.
        if (album.type == AlbumType.RECENTS) {
            Text(stringResource(R.string.s_photos, album.count), color = Color.Gray, fontSize = 14.sp)
        }
    }
}

/** On this day with no photos for today's date. */
@Composable
internal fun TodayEmptyCard(title: String, onClick: () -> Unit) {
    // The title comes from the caller; the subtitle is always the no-photos text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(snTodayEmptyGradient())
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(R.drawable.icon_on_this_day), null, Modifier.size(40.dp))
        Column {
            Text(title, color = SnColors.TitleDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.no_photos), color = Color.Gray, fontSize = 14.sp)
        }
    }
}
