package com.obrafen.app

/** Forwards a message to the model's showLocal. */
internal class SendStickerShowLocal2(
    private val model: AppViewModel,
) : (ChatMessage) -> Unit {
    /**
     * Lets the model's showLocal be passed wherever a (ChatMessage) -> Unit callback is expected.
     */
    override fun invoke(msg: ChatMessage) {
        model.showLocal(msg)
    }
}
