/*
 * Renders the row for the given profile's own statuses: it reads that profile's stories from the
 * view model and builds the subtitle and ring style from them. A tap opens the composer when there
 * are no stories and the story viewer otherwise, and the add button always asks for the composer.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MyStatusItem(
    vm: AppViewModel,
    me: Profile,
    composing: MutableState<Boolean>,
) {
    val mine = vm.storiesOf(me.id)
    // Example: two stories give "2 updates  ·  " followed by whenText of the newest createdAt, and
    // one story drops the "s".
    val sub = if (mine.isEmpty()) "Tap + to add a status update"
        else "${mine.size} update${if (mine.size > 1) "s" else ""}  ·  " +
            whenText(mine.maxOf { it.createdAt })
    // Keyed on mine so the tap handler sees the current story list, not the one from the first
    // composition.
    val onClick = remember(mine, vm, me) {
        { if (mine.isEmpty()) composing.value = true else vm.openStories(me.id) }
    }
    val onAdd = remember { { composing.value = true } }
    StatusRow(
        avatarUrl = me.avatarUrl,
        title = "My status",
        subtitle = sub,
        ringStyle = if (mine.isEmpty()) 0 else 1,
        onClick = onClick,
        onAdd = onAdd,
    )
}

/** Your own row at the top of the Statuses tab; [onCompose] opens the composer. */
@Composable
internal fun LazyItemScope.MyStatusRow(vm: AppViewModel, me: Profile, onCompose: () -> Unit) {
    val composing = remember(onCompose) {
        // Reading value always yields false and setting it to true calls onCompose, so
        // MyStatusItem's composing.value = true turns into a compose request.
        object : MutableState<Boolean> {
            override var value: Boolean
                get() = false
                set(v) { if (v) onCompose() }
            override fun component1() = value
            override fun component2(): (Boolean) -> Unit = { value = it }
        }
    }
    MyStatusItem(vm, me, composing)
}
