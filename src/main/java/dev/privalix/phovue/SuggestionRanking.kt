package dev.privalix.phovue

object SuggestionRanking {
    // Keeps prompts clearly above the median similarity, at most one per media item
    fun select(values:List<SupportedPrompt>):List<SupportedPrompt>{
        val finite=values.filter{it.similarity.isFinite()}
        if(finite.isEmpty())return emptyList()
        // Even sizes use the upper middle value.
        val median=finite.map{it.similarity}.sorted()[finite.size/2]
        // Also requires at least 0.25, and keeps only the best four.
        return finite.filter{it.similarity>=.25&&it.similarity>=median+.035}.sortedByDescending{it.similarity}.distinctBy{it.mediaId}.take(4)
    }
}
