/*
 * Pairs the album whose id matches, or null if none, with its members.
 */
package dev.privalix.phovue

suspend fun loadAlbumAndMembers(app: PhovueApp, id: String): Pair<LocalAlbum?, List<Media>> {
    val row = app.store.localAlbums().firstOrNull { it.id == id }
    return row to app.store.albumMembers(id)
}
