package com.lorletia.swipenow.ui.memorylane

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 白色取消图标（22dp）
internal val cancelIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color.White,
    )
}
