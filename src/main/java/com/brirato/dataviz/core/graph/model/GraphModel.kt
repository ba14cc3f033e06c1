/*
 * Immutable identifiers and settings for the graph. isMoving is the inverse of paused, and frames
 * default to 16 ms.
 */
package com.brirato.dataviz.core.graph.model

data class GraphNode(val id: Any?)

data class Connection(val target: Any?)

data class GraphViewSettings(val targetFrameMs: Long = 16)

data class GraphSettings(
    val view: GraphViewSettings = GraphViewSettings(),
    val paused: Boolean = false,
    val moveConnectedWhenPaused: Boolean = false
) {
    fun isMoving() = !paused
}
