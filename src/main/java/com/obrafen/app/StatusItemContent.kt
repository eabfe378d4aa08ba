/*
 * Draws one friend's status row from the author id at index in items. It shows "Friend" when no
 * friend matches, and a tap opens that author's stories. StoryAuthorRow wraps a single id in a
 * one-item list.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.StatusItemContent(
    items: List<Int>,
    vm: AppViewModel,
    index: Int,
) {
    val fid = items[index]
    val fr = vm.friends.firstOrNull { it.id == fid }
    // This list must hold at least one story, since maxOf throws on an empty list.
    val stories = vm.storiesOf(fid)
    val onAction = remember(vm, fid) { OpenStoriesAction(vm, fid) }
    StatusRow(
        avatarUrl = fr?.avatarUrl,
        title = fr?.displayName ?: "Friend",
        subtitle = whenText(stories.maxOf { it.createdAt }),
        ringStyle = if (stories.all { it.viewed }) 1 else 2,
        onClick = onAction,
    )
}

/** One person with statuses up, in the Statuses tab. */
@Composable
internal fun LazyItemScope.StoryAuthorRow(authorId: Int, vm: AppViewModel) = StatusItemContent(listOf(authorId), vm, 0)
