/*
 * Shows the accounts from HomeViewModel as cards that the user puts in a new order by dragging.
 * The order on screen lives in items, a copy of the view model's list. It is handed to
 * DragGestureHandler together with the shared drag state (dragged index, vertical offset, measured
 * row height) and the view model. The same state feeds DragElevation and MeasureItemHeight on
 * every row. The stored list replaces items only when it changes while no drag is active.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.td.authenticator.domain.model.Account
import com.td.authenticator.ui.screens.pin.arrowBackIcon
import com.td.authenticator.util.toDisplayIssuer

/**
 * Drag a row up or down to move it; the new order is saved when the drag ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReorderScreen(
    onBack: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Unwraps each UI item to its Account. A new list is built on every recomposition, but
    // LaunchedEffect compares its key with equals, so an equal list does not restart the effect.
    val accounts = uiState.accounts.map { it.account }
    // The order shown, changed live while dragging.
    val items = remember { mutableStateOf(accounts) }
    // Index in items of the row being dragged, or null when none is. The effect below and each
    // row's isDragging check read it.
    val draggingIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // Stays 0f until a row has been laid out; MeasureItemHeight is handed this state along with
    // the gap in pixels.
    val measuredItemHeightPx = remember { mutableFloatStateOf(0f) }
    val spacing = 8.dp
    // The gap between rows in pixels for the current density; for example, 8.dp at density 2.0
    // gives 16f.
    val spacingPx = with(LocalDensity.current) { spacing.toPx() }

    // Follows the stored list only while no drag is in progress, so a refresh cannot undo a move.
    LaunchedEffect(accounts) {
        // A list that arrives mid-drag is not applied later. items picks up the stored list again
        // only at the next change of accounts.
        if (draggingIndex.value == null) {
            items.value = accounts
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("排序") },
                navigationIcon = { IconButton(onClick = onBack, content = arrowBackIcon) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            Text(
                text = "拖动账户调整顺序",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(spacing)
            ) {
                // Keys are account ids, so they must be unique, because LazyColumn rejects
                // duplicate keys. A row keeps its identity when it moves to a new index.
                itemsIndexed(items.value, key = { _, acc -> acc.id }) { index, acc ->
                    val isDragging = draggingIndex.value == index
                    ReorderRow(
                        account = acc,
                        modifier = Modifier
                            .zIndex(if (isDragging) 1f else 0f)
                            .graphicsLayer(DragElevation(isDragging, dragOffsetY))
                            .onGloballyPositioned(MeasureItemHeight(spacingPx, measuredItemHeightPx))
                            .pointerInput(
                                acc.id,
                                DragGestureHandler(
                                    items,
                                    acc,
                                    draggingIndex,
                                    dragOffsetY,
                                    viewModel,
                                    measuredItemHeightPx
                                )
                            )
                    )
                }
            }
        }
    }
}

@Composable
private fun ReorderRow(account: Account, modifier: Modifier) {
    // The caller's drag and layout modifiers sit on the card itself, so the whole card, not only
    // the handle icon, receives the gestures.
    Card(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HomeIcons.dragHandleIcon()
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the issuer's display form when displayName is empty or only
                // whitespace.
                Text(
                    text = account.displayName.ifBlank { account.issuer.toDisplayIssuer() },
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = account.accountName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
