/*
 * Runs the layout from the command line. Each argument becomes an edge, nodes are its distinct
 * endpoints, and connections are grouped by source. runGraphSimulation runs in a child coroutine
 * for three seconds and is then cancelled. Each node's coordinate and the final version count are
 * then printed.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.GraphEngine
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/** Lays out the edges given, e.g. `a-b b-c`, for 3 s and prints the positions. */
fun main(args: Array<String>) = runBlocking {
    // limit 2 splits only at the first hyphen, so "a-b-c" links a to "b-c".
    val edges = args.map { it.split("-", limit = 2) }
    val coords = HashMap<Any?, Offset>()
    val mapVersion = mutableIntStateOf(0)
    val simulation = launch {
        runGraphSimulation(
            GraphEngine(), Mutex(), arrayOfNulls(1), arrayOfNulls(1), mutableStateOf(GraphSettings()),
            mutableStateOf(edges.flatten().distinct().map { GraphNode(it) }), mutableStateOf(null),
            mutableStateOf(edges.groupBy({ it[0] }, { Connection(it[1]) })), coords, HashMap(), mapVersion
        )
    }
    delay(3000)
    simulation.cancel()
    coords.forEach { (id, p) -> println("$id: $p") }
    println("mapVersion: ${mapVersion.intValue}")
}
