/*
 * Holds the wallpaper selection for the home and lock screens, plus a flag meaning one home
 * selection drives both. Every operation returns a new copy rather than changing this one. apply
 * and pause decide whether the link survives, and migrate builds a profile from a single older
 * selection.
 */
package ru.melredor.imperialschool.views

data class Profiles(
    val home: Selection? = null,
    val lock: Selection? = null,
    val linked: Boolean = false
) {
    /**
     * An unknown target falls back to home, then lock, then a default Selection, and the result is
     * always relabelled with the requested target.
     */
    fun select(target: String) = (when (target) {
        "home" -> home
        "lock" -> lock
        else -> home ?: lock
    } ?: Selection()).copy(target = target)

    /**
     * When the profile is linked and both screens are set, only home is listed, so one selection
     * is refreshed for both screens.
     */
    fun activeTargets(): List<String> =
        if (linked && home != null && lock != null) listOf("home")
        else listOfNotNull("home".takeIf { home != null }, "lock".takeIf { lock != null })

    fun targets(s: Selection) =
        if (s.target == "home" && linked) listOf("home", "lock") else listOf(s.target)

    /**
     * Removing any screen always clears the link.
     */
    fun without(target: String) = copy(
        home = home?.takeUnless { target in listOf("home", "both") },
        lock = lock?.takeUnless { target in listOf("lock", "both") },
        linked = false
    )

    /**
     * "both" stores the same value twice and links the screens, while a single screen unlinks
     * them.
     */
    fun apply(s: Selection, revision: String): Profiles {
        val value = s.copy(revision = revision)
        return when (s.target) {
            "both" -> Profiles(value.copy(target = "home"), value.copy(target = "lock"), true)
            "home" -> copy(home = value.copy(target = "home"), linked = false)
            "lock" -> copy(lock = value.copy(target = "lock"), linked = false)
            else -> error("Неверный экран")
        }
    }

    fun pause(target: String, paused: Boolean, revision: String): Profiles {
        val stayLinked = linked && target == "both"
        return copy(
            home = home?.let { if (target in listOf("home", "both")) it.copy(paused = paused, revision = revision) else it },
            lock = lock?.let { if (target in listOf("lock", "both")) it.copy(paused = paused, revision = revision) else it },
            linked = stayLinked
        )
    }

    companion object {
        fun migrate(old: Selection) = Profiles().apply(old, old.revision)
    }
}
