package com.brirato.dataviz.core.graph.engine

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphViewSettings

/** The node held by the pointer, and where. */
data class DragNodeData(val id: Any?, val position: Offset)

interface IGraphEngine {
    fun isAsleep(): Boolean

    /** Writes the new positions and velocities into [coords] and [vels]. */
    fun step(
        nodes: List<GraphNode>,
        connections: Map<Any?, List<Any?>>?,
        view: GraphViewSettings,
        coords: MutableMap<Any?, Offset>,
        vels: MutableMap<Any?, Offset>,
        dragged: DragNodeData?,
        isMoving: Boolean,
        moveConnectedWhenPaused: Boolean
    )
}
