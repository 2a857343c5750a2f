/*
 * Delivers Message objects through an unbounded channel after a delay, tracking each pending
 * delayed send by id in a concurrent map.
 */
package com.melsatra.onedriver

import com.melsatra.onedriver.bean.Message
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay

class OneDriverImpl {
    private val messageChannel = Channel<Message>(Channel.UNLIMITED)
    private val scheduledTasks = ConcurrentHashMap<Long, Job>()

    /**
     * 协程方式发送延迟消息
     */
    private suspend fun sendDelayedMessage(
        delayMs: Long,
        message: Message,
        id: Long
    ) {
        delay(delayMs)
        // The channel is unlimited, so this never waits for space.
        messageChannel.trySendBlocking(message)
        // Drops the finished job so the id no longer counts as pending.
        scheduledTasks.remove(id)
    }
}
