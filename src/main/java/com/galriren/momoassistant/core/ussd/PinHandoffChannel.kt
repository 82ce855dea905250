package com.galriren.momoassistant.core.ussd

import kotlinx.coroutines.channels.Channel

/**
 * Transmet le PIN déverrouillé du use case au step SendPin.
 *
 * Canal de rendez-vous (sans tampon) : un envoi annulé ne laisse aucun PIN
 * en attente pour la session suivante.
 */
class PinHandoffChannel {
    private val channel = Channel<CharArray>(Channel.RENDEZVOUS)

    suspend fun send(pin: CharArray) = channel.send(pin)

    suspend fun receive(): CharArray = channel.receive()
}
