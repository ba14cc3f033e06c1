/*
 * Runs a paced frame loop that advances a graph layout engine, sharing position and velocity maps
 * with other code under a mutex. Frames are skipped when there are no nodes, when nothing is
 * moving or dragged, or when the engine sleeps and the node/edge signature is unchanged. Otherwise
 * current coordinates are copied into scratch maps, stepped outside the lock, written back, and a
 * version counter is bumped so observers can redraw.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one-element arrays serve as shared mutable references: one remembers which connection map
 * was last converted, the other holds its target-only form for the engine.
 */
internal suspend fun CoroutineScope.runGraphSimulation(
    engine: IGraphEngine,
    stateMutex: Mutex,
    lastConnectionsRefHolder: Array<Map<Any?, List<Connection>>?>,
    engineConnectionsRef: Array<Map<Any?, List<Any?>>?>,
    latestSettings: State<GraphSettings>,
    latestNodes: State<List<GraphNode>>,
    latestDragged: State<DragNodeData?>,
    latestConnections: State<Map<Any?, List<Connection>>>,
    engineCoords: HashMap<Any?, Offset>,
    engineVels: HashMap<Any?, Offset>,
    mapVersion: MutableIntState
) {
    val coordsScratch = HashMap<Any?, Offset>()
    val velsScratch = HashMap<Any?, Offset>()
    var lastStructureSig = Int.MIN_VALUE
    // The interval is read once at launch and floored at 8 ms, so a setting of 0 gives 8 ms and
    // later setting changes don't affect this loop.
    val targetFrameMs = latestSettings.value.view.targetFrameMs.coerceAtLeast(8L)
    
    // Small initial delay before the first frame
    delay(targetFrameMs)

    while (isActive) {
        val frameStart = Clock.System.now().toEpochMilliseconds()
        val nodes = latestNodes.value
        if (nodes.isEmpty()) {
            delay(100L)
            continue
        }

        if (!latestSettings.value.isMoving() && latestDragged.value == null) {
            delay(100L)
            continue
        }

        // Hash structure including edge targets to detect connection changes
        val conns = latestConnections.value
        // Seeding with the node count and mixing by 31 makes added, removed, reordered or
        // retargeted edges usually change the signature, though 32-bit collisions can hide a
        // change.
        var h = nodes.size
        for (i in nodes.indices) {
            h = 31 * h + (nodes[i].id?.hashCode() ?: 0)
            // Include out-connections in the signature so that
            // changing edges wakes up the simulation.
            val out = conns[nodes[i].id]
            if (out != null) {
                h = 31 * h + out.size
                for (j in out.indices) {
                    h = 31 * h + (out[j].target?.hashCode() ?: 0)
                }
            } else {
                // Nodes without out-edges still advance the hash, keeping positions in the
                // sequence distinct.
                h = 31 * h
            }
        }

        val structureChanged = h != lastStructureSig
        
        // A drag keeps frames running even while the engine is asleep.
        if (!structureChanged && engine.isAsleep() && latestDragged.value == null) {
            delay(200L)
            continue
        }
        
        lastStructureSig = h

        coordsScratch.clear()
        velsScratch.clear()
        // Only the copy happens under the lock; the engine step runs unlocked to keep lock hold
        // short.
        stateMutex.withLock {
            // Copy every node, including dragged ones; nodes missing from the
            // engine maps start at Offset.Zero.
            for (i in nodes.indices) {
                val id = nodes[i].id
                coordsScratch[id] = engineCoords[id] ?: Offset.Zero
                velsScratch[id] = engineVels[id] ?: Offset.Zero
            }
        }

        val latestConns = latestConnections.value
        // Reference comparison: a new map instance triggers reconversion even if its contents are
        // equal.
        if (latestConns !== lastConnectionsRefHolder[0]) {
            engineConnectionsRef[0] = latestConns.mapValues { entry -> entry.value.map { it.target } }
            lastConnectionsRefHolder[0] = latestConns
        }

        val settings = latestSettings.value
        engine.step(nodes, engineConnectionsRef[0], settings.view, coordsScratch, velsScratch, latestDragged.value, settings.isMoving(), settings.moveConnectedWhenPaused)

        stateMutex.withLock {
            var updated = false
            for ((id, off) in coordsScratch) {
                val prev = engineCoords[id]
                // Force update if prev is null OR if values differ significantly
                if (prev == null || (abs(prev.x - off.x) > 0.005f || abs(prev.y - off.y) > 0.005f)) {
                    engineCoords[id] = off
                    updated = true
                }
            }
            for ((id, vel) in velsScratch) { engineVels[id] = vel }
            if (updated) mapVersion.intValue = mapVersion.intValue + 1
        }

        val elapsed = Clock.System.now().toEpochMilliseconds() - frameStart
        // A frame that overran its target gets no delay.
        val remaining = targetFrameMs - elapsed
        if (remaining > 0) delay(remaining)
    }
}
