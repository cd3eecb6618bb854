/*
 * Suspends only to report how many elements a priority queue holds.
 */
package com.belrivio.core.shared.layout.manager

import com.soywiz.kds.TGenPriorityQueue

suspend fun didConvergeSize3(queue: TGenPriorityQueue<*>):Int{
    return queue.size
}
