/*
 * Handles drag-to-reorder for one account row. Drag start finds the row's current position in the
 * shared list and stores it as the dragging index. Each drag event adds to the offset and, once
 * that offset passes whole row heights, moves the item in the list and rebases the offset. Drag
 * end clears this state and sends the final id order to the view model, while cancel clears it
 * without saving.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.td.authenticator.domain.model.Account

internal class DragGestureHandler(
    private val items: MutableState<List<Account>>,
    private val acc: Account,
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val viewModel: HomeViewModel,
    private val measuredItemHeightPx: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The start index is looked up by id rather than captured once, so it stays correct after
        // earlier moves have reordered the list.
        detectDragGestures(
            onDragStart = {
                val index = items.value.indexOfFirst { it.id == acc.id }
                draggingIndex.value = index
                dragOffsetY.floatValue = 0f
            },
            onDragEnd = {
                draggingIndex.value = null
                dragOffsetY.floatValue = 0f
                viewModel.updateAccountOrders(items.value.map { it.id })
            },
            onDragCancel = {
                draggingIndex.value = null
                dragOffsetY.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffsetY.floatValue = dragOffsetY.floatValue + dragAmount.y

                val currentIdx = draggingIndex.value ?: return@detectDragGestures
                val step = measuredItemHeightPx.floatValue.coerceAtLeast(1f)
                val offsetSteps = (dragOffsetY.floatValue / step).toInt()
                val targetIdx = (currentIdx + offsetSteps).coerceIn(0, items.value.lastIndex)

                if (targetIdx != currentIdx) {
                    // Example: with step 100, index 2 and offset 250, the offset covers 2 steps,
                    // so the target is 4; the item moves from 2 to 4 and the offset drops to 50.
                    val mutable = items.value.toMutableList()
                    val item = mutable.removeAt(currentIdx)
                    mutable.add(targetIdx, item)
                    items.value = mutable

                    // Keep the dragged item under the pointer after it moved by whole slots
                    dragOffsetY.floatValue = dragOffsetY.floatValue - (targetIdx - currentIdx) * step
                    draggingIndex.value = targetIdx
                }
            }
        )
    }
}
