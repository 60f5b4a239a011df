package ru.melredor.imperialschool.views

object CollectionNotices {
    /**
     * Без известного набора id возвращает пустой список, чтобы уже
     * существующие коллекции не стали сюрпризом. Иначе возвращает только
     * пакеты, id которых ещё не встречались.
     */
    fun added(
        data: Catalogue,
        known: Set<String>?
    ): List<Collection> =
        known?.let { seen ->
            data.phoneCollections().filter { it.id !in seen }
        }.orEmpty()

    /**
     * The first call only records a baseline and returns nothing. Known ids only ever grow, so a
     * collection that returns later is not announced again.
     */
    fun observe(repo: Repository, data: Catalogue): List<Collection> {
        val firstRecorded = repo.text("phone_collections_initialized") == "1"
        val known = repo.text("known_phone_collections").split('|')
            .filter(String::isNotBlank).toSet()
        // Без отметки инициализации текущий набор считается базовой линией,
        // а не списком новых коллекций.
        val notices = added(data, if (firstRecorded) known else null)
        repo.put(
            "known_phone_collections",
            (known + data.phoneCollections().map(Collection::id)).sorted()
                .joinToString("|")
        )
        repo.put("phone_collections_initialized", "1")
        return notices
    }
}
