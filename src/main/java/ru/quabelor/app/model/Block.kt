/*
 * One training block: cycle count plus contract and relax seconds per cycle.
 */
package ru.quabelor.app.model

data class Block(
    val name: String,
    val count: Int,
    val contract: Int,
    val relax: Int
)
