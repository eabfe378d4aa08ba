package com.obrafen.app

/**
 * Call-log ordering: newest first. [sortedByDescending] is stable, so
 * equal-timestamp entries keep their original order.
 */
internal fun sortCallLogByTsDescending(entries: List<AppViewModel.CallLogEntry>): List<AppViewModel.CallLogEntry> =
    entries.sortedByDescending { it.m.ts }
