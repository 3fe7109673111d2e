/*
 * Holds a title text and four icons as composable lambdas for the account detail screen. Each
 * lambda fits any parameter typed @Composable () -> Unit. Colors are read from MaterialTheme when
 * the lambda is composed, so they follow the theme active at the call site rather than a fixed
 * palette.
 */
package com.td.authenticator.ui.screens.account_detail

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * An object holds each lambda in a val, so the same instance is reused on every recomposition.
 * Both copy icons use the ContentCopy vector. They differ in contentDescription and tint
 * (onSurface against onSurfaceVariant), and only the token one fixes its size at 20.dp.
 */
object AccountDetailSlots {

    // 标题
    internal val accountInfoTitle: @Composable () -> Unit = {
        Text(
            text = "账户信息",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium
        )
    }

    // 返回按钮图标
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    // 设置按钮图标
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "账户设置",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    // 复制动态口令按钮内图标
    internal val copyTokenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "复制动态口令",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    // 复制地址按钮图标
    internal val copyAddressIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "复制地址",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
