/*
 * Holds three preset block lists, picks one by ProtocolType, and turns a list into timed phases or
 * a total length. buildPhases expands each block into alternating contract and relax phases, and
 * totalSeconds sums the same durations, so the durationSec values of buildPhases output add up to
 * totalSeconds. formatDuration renders a second count as a seconds or minutes label.
 */
package ru.quabelor.app.model

object Protocols {

    val QUICK: List<Block> = listOf(
        Block("Разминка", 5, 2, 2),
        Block("Длинные удержания", 10, 6, 6),
        Block("Быстрые импульсы", 15, 1, 1),
        Block("Финальный подход", 6, 8, 4)
    )

    val FULL: List<Block> = listOf(
        Block("Разминка", 8, 3, 3),
        Block("Длинные удержания", 15, 10, 10),
        Block("Быстрые импульсы", 25, 1, 1),
        Block("Удержания с паузой", 10, 8, 6),
        Block("Финальный подход", 8, 10, 5)
    )

    val ASYMMETRIC: List<Block> = listOf(
        Block("Разминка", 6, 3, 3),
        Block("Медленно сжать — резко отпустить", 8, 5, 1),
        Block("Резко сжать — медленно отпустить", 8, 1, 5),
        Block("Медленно сжать — резко отпустить", 6, 6, 1),
        Block("Резко сжать — медленно отпустить", 6, 1, 6)
    )

    fun blocksFor(type: ProtocolType): List<Block> = when (type) {
        ProtocolType.QUICK -> QUICK
        ProtocolType.FULL -> FULL
        ProtocolType.ASYMMETRIC -> ASYMMETRIC
    }

    /**
     * Each cycle lasts contract plus relax; QUICK gives 5*4 + 10*12 + 15*2 + 6*12 = 242 seconds.
     */
    fun totalSeconds(blocks: List<Block>): Int =
        blocks.sumOf { it.count * (it.contract + it.relax) }

    fun buildPhases(blocks: List<Block>): List<Phase> {
        val out = ArrayList<Phase>()
        for (b in blocks) {
            // A block with a count of zero or less adds no phases, since the range is then empty.
            for (i in 1..b.count) {
                out.add(Phase(b.name, i, b.count, true, b.contract))
                out.add(Phase(b.name, i, b.count, false, b.relax))
            }
        }
        return out
    }

    /**
     * Under 60 seconds the raw count is shown; 242 gives 4.033 minutes, rounds to 4.0 and prints
     * as "4 мин".
     */
    fun formatDuration(totalSec: Int): String {
        val minutes = totalSec / 60.0
        return if (minutes < 1.0) {
            "$totalSec сек"
        } else {
            // Minutes rounded to one decimal; whole values are shown without ".0"
            val rounded = Math.round(minutes * 10) / 10.0
            val s = if (rounded == rounded.toLong().toDouble())
                rounded.toLong().toString()
            else
                rounded.toString()
            "$s мин"
        }
    }
}
