/*
 * Copies an incoming transfer event into its Room row field by field. Because id is passed
 * through, an id of 0 lets Room generate one on insert.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.IncomingTransferEventEntity
import com.galriren.momoassistant.domain.model.IncomingTransferEvent

fun IncomingTransferEvent.toEntity(): IncomingTransferEventEntity = IncomingTransferEventEntity(
    id = id,
    amount = amount,
    currencyLabel = currencyLabel,
    senderName = senderName,
    senderPhone = senderPhone,
    balanceAfter = balanceAfter,
    smsReference = smsReference,
    smsTimestampMillis = smsTimestampMillis
)
