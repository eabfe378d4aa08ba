/*
 * Holds a fixed, in-memory catalog of sticker packs and resolves text references to Sticker
 * objects. Sticker builds its asset path from its pack and id, and StickerImage reads that path.
 * of splits a reference at its first slash, then searches the packs and that pack's stickers in
 * list order.
 */
package com.obrafen.app

/**
 * Sticker packs. Each sticker is a webp asset under `stickers/<pack>/<id>.webp`;
 * refs are `pack/id` pairs.
 */
object Stickers {
    /**
     * The path is built on each access; for example, Sticker("moments", "hug-couple") gives
     * "stickers/moments/hug-couple.webp".
     */
    class Sticker(val pack: String, val id: String) {
        val asset: String get() = "stickers/$pack/$id.webp"
    }

    class Pack(val id: String, val name: String, val stickers: List<Sticker>)

    /**
     * Ids repeat across packs, such as "laugh" in heart-pals and emoji-pop, so a sticker is only
     * unique as a pack/id pair.
     */
    val packs: List<Pack> = listOf(
        Pack(
            "heart-pals", "Heart Pals",
            listOf(
                "happy", "love", "laugh", "cry", "wink", "blush", "kiss",
                "sleepy", "party", "angry", "surprised", "sad", "wave",
            ).map { Sticker("heart-pals", it) },
        ),
        Pack(
            "moments", "Moments",
            listOf("hug-couple").map { Sticker("moments", it) },
        ),
        Pack(
            "neon-words", "Neon Words",
            listOf("lol", "omg", "wow", "yes", "no", "ok", "hi", "bye", "gg", "brb", "loveu", "thanks", "nice", "cool")
                .map { Sticker("neon-words", it) },
        ),
        Pack(
            "emoji-pop", "Emoji Pop",
            listOf("laugh", "love", "cool", "mindblown", "cry", "party", "sleepy", "think", "angry", "shock", "wink", "sick", "kiss")
                .map { Sticker("emoji-pop", it) },
        ),
        Pack(
            "cute-animals", "Cute Animals",
            listOf("cat", "dog", "bunny", "panda", "fox", "bear", "pig", "frog", "mouse", "lion")
                .map { Sticker("cute-animals", it) },
        ),
        Pack(
            "pixel-arcade", "Pixel Arcade",
            listOf("heart", "star", "ghost", "skull", "coin", "mushroom", "invader", "trophy", "cherry", "gem")
                .map { Sticker("pixel-arcade", it) },
        ),
        Pack(
            "doodle-hype", "Doodle Hype",
            listOf("thumbs-up", "fire", "sparkles", "popper", "coffee", "gift", "rocket", "crown", "bolt", "rainbow", "clap", "hundred")
                .map { Sticker("doodle-hype", it) },
        ),
    )

    fun of(ref: String): Sticker? {
        // A ref with no slash yields the whole string here and an empty id below. The pack may
        // then be found, but no sticker has an empty id, so the result is null.
        val pack = ref.substringBefore('/')
        // Only the first slash splits the ref, so "emoji-pop/cool" resolves while "a/b/c" looks
        // for id "b/c" in pack "a".
        val id = ref.substringAfter('/', "")
        return packs.find { it.id == pack }?.stickers?.find { it.id == id }
    }
}
