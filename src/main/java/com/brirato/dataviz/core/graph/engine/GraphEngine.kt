/*
 * Advances a force-directed layout by one step, reading positions and velocities from the caller's
 * maps and writing the results back. Pairs of nodes repel with inverse-square strength,
 * connections act as springs, and velocity is damped and integrated over targetFrameMs. The held
 * node is pinned at the pointer afterwards. isAsleep reports a step with no drag in which no node
 * reached SLEEP_SPEED.
 */
package com.brirato.dataviz.core.graph.engine

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphViewSettings
import kotlin.math.cos
import kotlin.math.sin

/** Force-directed layout: every pair of nodes repels, each connection pulls like a spring. */
class GraphEngine : IGraphEngine {
    private var asleep = false

    override fun isAsleep() = asleep

    override fun step(
        nodes: List<GraphNode>,
        connections: Map<Any?, List<Any?>>?,
        view: GraphViewSettings,
        coords: MutableMap<Any?, Offset>,
        vels: MutableMap<Any?, Offset>,
        dragged: DragNodeData?,
        isMoving: Boolean,
        moveConnectedWhenPaused: Boolean
    ) {
        // With the default 16 ms, dt is 0.016 s.
        val dt = view.targetFrameMs / 1000f
        val ids = nodes.map { it.id }
        val index = ids.withIndex().associate { it.value to it.index }
        // Nodes without coordinates start at the origin.
        val pos = ids.map { coords[it] ?: Offset.Zero }
        val force = Array(ids.size) { Offset.Zero }
        val moves = BooleanArray(ids.size) { isMoving }
        val held = dragged?.let { index[it.id] }
        for (i in ids.indices) for (j in i + 1 until ids.size) {
            val d = pos[i] - pos[j]
            val dist = d.getDistance()
            // Nodes on one spot part along their index's angle.
            val dir = if (dist > 0.01f) d / dist else Offset(cos(i.toFloat()), sin(i.toFloat()))
            // At 100 px the push is 20000 / 10000 = 2, and the floor of 1 caps it at 20000 below 1
            // px.
            val f = dir * (REPULSION / maxOf(dist * dist, 1f))
            force[i] += f
            force[j] -= f
        }
        for ((source, targets) in connections.orEmpty()) for (target in targets) {
            val a = index[source] ?: continue
            val b = index[target ?: continue] ?: continue
            // Paused nodes still move when they share a connection with the held node.
            if (moveConnectedWhenPaused && held == a) moves[b] = true
            if (moveConnectedWhenPaused && held == b) moves[a] = true
            val d = pos[b] - pos[a]
            val dist = d.getDistance()
            // The magnitude is SPRING times the stretch: at 150 px it pulls with 1000, and at 50
            // px it pushes with 1000.
            val f = d * (SPRING * (dist - REST_LENGTH) / maxOf(dist, 0.001f))
            force[a] += f
            force[b] -= f
        }
        asleep = held == null
        for (i in ids.indices) if (moves[i]) {
            val v = ((vels[ids[i]] ?: Offset.Zero) + force[i] * dt) * DAMPING
            coords[ids[i]] = pos[i] + v * dt
            vels[ids[i]] = v
            if (v.getDistance() >= SLEEP_SPEED) asleep = false
        }
        if (held != null) {
            coords[ids[held]] = dragged!!.position
            vels[ids[held]] = Offset.Zero
        }
    }

    private companion object {
        const val REPULSION = 20000f
        const val SPRING = 20f
        const val REST_LENGTH = 100f
        const val DAMPING = 0.9f
        const val SLEEP_SPEED = 1f
    }
}
