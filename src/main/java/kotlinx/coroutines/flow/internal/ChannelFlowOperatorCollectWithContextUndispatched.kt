package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Only forwards the collector to g; this function adds no other step.
 */
internal suspend fun <T> ChannelFlowOperator<T>.collectWithContextUndispatched(collector: FlowCollector<T>) {
    g(collector);
}
