package com.obrafen.app

import android.net.Uri

// Bundled UI callbacks for the chat screen, passed around as a single carrier.
class ChatActions(
    val onSend: (String, String?) -> Unit = { _, _ -> },
    val onTyping: (Boolean) -> Unit = { },
    val onBack: () -> Unit = {},
    val onPickMedia: (Uri) -> Unit = {},
    val onPickFile: (Uri) -> Unit = {},
    val onCall: (Boolean) -> Unit = {},
    val onVoice: (Recorded) -> Unit = {},
    val onOpenMedia: (ChatMessage) -> Unit = {},
    val onPlayVoice: (ChatMessage) -> Unit = {},
    val onReact: (ChatMessage, String) -> Unit = { _, _ -> },
    val onCopy: (ChatMessage) -> Unit = {},
    val onEdit: (ChatMessage, String) -> Unit = { _, _ -> },
    val onDeleteForMe: (ChatMessage) -> Unit = {},
    val onDeleteForAll: (ChatMessage) -> Unit = {},
    val onSearch: (String) -> Unit = {},
    val onJump: (ChatMessage) -> Unit = {},
    val onForward: (ChatMessage) -> Unit = {},
    val onSafety: () -> Unit = {},
    val onClear: () -> Unit = {},
    val onBlock: () -> Unit = {},
    // Optional; null when key acceptance isn't offered.
    val onAcceptKey: (() -> Unit)? = null,
    val onSticker: (String, String, String?) -> Unit = { _, _, _ -> },
    val onInfo: () -> Unit = {},
    // Optional; null when the extended send isn't offered.
    val onSendExtra: ((String, String?, String?, String?) -> Unit)? = null,
    val onStar: (ChatMessage) -> Unit = {},
    // Poll vote with the chosen options.
    val onVote: (ChatMessage, List<Int>) -> Unit = { _, _ -> },
    val onTimer: (Int?) -> Unit = {},
    val onExport: () -> Unit = {},
    val onReport: () -> Unit = {},
    // Link preview lookup; the default yields none.
    val onPreview: suspend (String) -> String? = { null },
    val onGif: () -> Unit = {},
    val onMessagePerson: (String) -> Unit = {},
    val onLoadOlder: () -> Unit = {},
    val onRecording: (Boolean) -> Unit = {},
    // Signals that search should open; acknowledged through onSearchConsumed.
    val searchTrigger: () -> Boolean = { false },
    val onSearchConsumed: () -> Unit = {},
    val onCancelSend: (String) -> Unit = {},
    val onRetrySend: (String) -> Unit = {},
    val onAttachReply: (ChatMessage?, Boolean) -> Unit = { _, _ -> },
)
