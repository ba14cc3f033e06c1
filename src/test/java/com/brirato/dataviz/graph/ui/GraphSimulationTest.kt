/*
 * Tests runGraphSimulation under virtual time. Fields hold the shared engine, settings, drag
 * state, connections and coordinates, so a test can change them while the loop runs. simulate
 * starts that loop from edge strings such as "a-b". Each test advances time, then checks
 * distances, pinning, pause behaviour, sleeping or the version counter.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.GraphEngine
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

class GraphSimulationTest {
    val settings = mutableStateOf(GraphSettings())
    val conns = mutableStateOf(mapOf<Any?, List<Connection>>())
    val dragged = mutableStateOf<DragNodeData?>(null)
    val coords = HashMap<Any?, Offset>()
    val engine = GraphEngine()
    val version = mutableIntStateOf(0)

    /**
     * backgroundScope is cancelled when the test ends, so the endless loop never keeps runTest
     * waiting.
     */
    private fun TestScope.simulate(vararg edges: String) {
        val pairs = edges.map { it.split("-") }
        conns.value = pairs.groupBy({ it[0] }, { Connection(it[1]) })
        val nodes = mutableStateOf(pairs.flatten().distinct().map { GraphNode(it) })
        backgroundScope.launch {
            runGraphSimulation(engine, Mutex(), arrayOfNulls(1), arrayOfNulls(1), settings, nodes, dragged, conns, coords, HashMap(), version)
        }
    }

    /**
     * Throws if either endpoint has no coordinate yet.
     */
    private fun dist(edge: String) = edge.split("-").let { (a, b) -> (coords[a]!! - coords[b]!!).getDistance() }

    @Test
    fun layoutSettlesAndSkipsUnknownTargets() = runTest {
        val edges = arrayOf("a-b", "b-c", "c-a", "c-d")
        simulate(*edges)
        // Neither "ghost" nor null is a node, so the engine skips both and only four coordinates
        // appear.
        conns.value += "d" to listOf(Connection("ghost"), Connection(null))
        advanceTimeBy(20_000)
        assertEquals(4, coords.size)
        // The band brackets the engine's 100 px spring rest length.
        for (edge in edges) assertTrue(dist(edge) in 60f..180f)
    }

    @Test
    fun dragHoldsNodeAtPointerAndNeighbourFollows() = runTest {
        simulate("a-b")
        dragged.value = DragNodeData("a", Offset(500f, 500f))
        advanceTimeBy(5_000)
        assertEquals(Offset(500f, 500f), coords["a"])
        assertTrue(dist("a-b") < 180f)
    }

    @Test
    fun pauseMovesOnlyDraggedNodeAndNeighboursWhenAsked() = runTest {
        settings.value = GraphSettings(paused = true)
        simulate("a-b", "c-d")
        advanceTimeBy(1_000)
        // Paused with nothing held, no coordinates are expected.
        assertTrue(coords.isEmpty())
        dragged.value = DragNodeData("a", Offset(300f, 0f))
        advanceTimeBy(1_000)
        assertEquals(Offset(300f, 0f), coords["a"])
        // Without moveConnectedWhenPaused only the held node is placed, so b stays at the origin.
        assertEquals(Offset.Zero, coords["b"])
        settings.value = GraphSettings(paused = true, moveConnectedWhenPaused = true)
        advanceTimeBy(1_000)
        // Now b counts as connected to the held node and is pulled from the origin toward x = 300.
        assertTrue(dist("a-b") < 250f)
        assertEquals(Offset.Zero, coords["c"])
    }

    @Test
    fun settledLayoutSleepsUntilNewEdge() = runTest {
        simulate("a-b", "b-c", "c-a", "c-d")
        advanceTimeBy(20_000)
        val rested = version.intValue
        advanceTimeBy(5_000)
        assertTrue(engine.isAsleep())
        // Once asleep, the counter is expected to stay fixed until the d-a edge below wakes the
        // layout.
        assertEquals(rested, version.intValue)
        conns.value += "d" to listOf(Connection("a"))
        advanceTimeBy(1_000)
        assertTrue(version.intValue > rested)
    }

    @Test
    fun emptyGraphIdles() = runTest {
        simulate()
        advanceTimeBy(5_000)
        // With no nodes the counter never rises.
        assertEquals(0, version.intValue)
    }
}
