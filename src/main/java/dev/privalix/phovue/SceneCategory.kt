package dev.privalix.phovue

object SceneCategory {
    val names = listOf("travel", "pets", "food", "receipts", "documents", "work", "other")

    fun classify(text: String): String = classifyAll(text).first()

    fun classifyAll(text: String): List<String> {
        val normalized = text.lowercase()
        // Insertion order sets priority, and classify returns the first match, so receipts outrank
        // documents. \b keeps "cat" from matching inside "category" and "pet" inside "carpet".
        val rules = linkedMapOf(
            "receipts" to "价签|票据|收据|发票|价格|price|receipt|invoice",
            "documents" to "白板|文档|架构|whiteboard|document|diagram",
            "pets" to "猫|狗|宠物|\\bcat\\b|\\bdog\\b|\\bpet\\b",
            "food" to "美食|食物|餐|咖啡|food|meal|coffee",
            "travel" to "风景|海|山|日落|公园|树|scenery|beach|sunset|mountain|park|tree",
            "work" to "门店|柜台|工作|会议|商店|shop|store|counter|office|meeting",
        )
        // Text with no match yields only "other", so classify never sees an empty list.
        return rules.filterValues { it.toRegex().containsMatchIn(normalized) }.keys
            .toList()
            .ifEmpty { listOf("other") }
    }
}
