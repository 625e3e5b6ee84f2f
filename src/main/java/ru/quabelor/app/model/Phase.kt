/*
 * One timed step of a block: cycle number out of total, contract or relax, and its seconds.
 */
package ru.quabelor.app.model

data class Phase(
    val blockName: String,
    val cycle: Int,
    val total: Int,
    val isContract: Boolean,
    val durationSec: Int
)
