package com.vallezo.maximo.notify.push

import com.vallezo.push.Identification
import com.vallezo.push.message.Message
import com.vallezo.push.message.RelayResponse
import com.vallezo.push.message.TopicRegMessage
import com.vallezo.push.message.TopicRegResponse

/**
 * Sends messages and manages topic subscriptions over the single channel reported by channel.
 */
interface IPushService {
    fun sendMessage(msg: Message):RelayResponse
    val channel: Message.Channels
    fun registerIdentifications(identification: Identification)
    fun subscribeToTopic(msg: TopicRegMessage): TopicRegResponse
    fun unsubscribeFromTopic(msg: TopicRegMessage): TopicRegResponse
}
