package dev.privalix.phovue

suspend fun loadAlbumAndMembers(app: PhovueApp, id: String): Pair<LocalAlbum?, List<Media>> {
    // Null when no local album has this id; members are still queried.
    val row = localAlbums(app.store).firstOrNull { it.id == id }
    return row to albumMembers(app.store, id)
}
