package com.td.authenticator.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon slots of the home, search and reorder screens, created once so every caller reuses the same
 * lambda instance.
 */
object HomeIcons {

    // 抽屉菜单按钮图标
    internal val menuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Menu, contentDescription = "菜单")
    }

    // 搜索按钮图标
    internal val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = "搜索")
    }

    // 排序按钮图标
    internal val reorderIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.SwapVert, contentDescription = "排序")
    }

    // 显示验证码按钮图标（当前隐藏）
    internal val showCodesIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Visibility, contentDescription = "显示验证码")
    }

    // 隐藏验证码按钮图标（当前显示）
    internal val hideCodesIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.VisibilityOff, contentDescription = "隐藏验证码")
    }

    // 添加账户按钮图标
    internal val addIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "添加账户")
    }

    // 复制按钮图标
    internal val copyIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = "复制")
    }

    // 删除按钮图标
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "删除")
    }

    // 拖动把手图标
    internal val dragHandleIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.DragHandle, contentDescription = "拖动")
    }
}
