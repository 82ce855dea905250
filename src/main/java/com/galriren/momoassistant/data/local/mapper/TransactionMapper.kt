/*
 * Converts transactions between the stored entity and the domain model. In the entity, every
 * enum-typed field is a String. Reading parses each string with the enum's valueOf, and writing
 * uses name, so the stored strings are exactly the constant names and renaming a constant breaks
 * old rows. Nullable enum fields carry null through in both directions through ?.let and ?.name.
 * Every other field is copied unchanged.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.TransactionEntity
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionOrigin
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.VerificationMethod
import com.galriren.momoassistant.domain.model.sms.ExternalSubtype

/**
 * No failure is caught here, unlike the organization country fields. A non-null enum string that
 * matches no constant makes valueOf throw IllegalArgumentException, and that one bad row aborts
 * the whole mapping.
 */
fun TransactionEntity.toDomain(): Transaction {
    // Country, operator, transactionType, simSlot, status and origin are parsed directly and must
    // be present. AirtimePackageType, externalSubtype and verificationMethod may be null and stay
    // null.
    return Transaction(
        id = id,
        contactId = contactId,
        phoneNumber = phoneNumber,
        contactName = contactName,
        country = Country.valueOf(country),
        operator = Operator.valueOf(operator),
        transactionType = TransactionType.valueOf(transactionType),
        airtimePackageType = airtimePackageType?.let { AirtimePackageType.valueOf(it) },
        externalSubtype = externalSubtype?.let { ExternalSubtype.valueOf(it) },
        amount = amount,
        fee = fee,
        commission = commission,
        isCommissionPaid = isCommissionPaid,
        reference = reference,
        transactionCode = transactionCode,
        ussdCode = ussdCode,
        simSlot = SimSlot.valueOf(simSlot),
        status = TransactionStatus.valueOf(status),
        createdAt = createdAt,
        resultMessage = resultMessage,
        origin = TransactionOrigin.valueOf(origin),
        ussdSessionId = ussdSessionId,
        verificationMethod = verificationMethod?.let { VerificationMethod.valueOf(it) },
        userId = userId,
        organizationId = organizationId,
        nodeId = nodeId,
        beneficiaryId = beneficiaryId,
        expectedRecipientDisplayName = expectedRecipientDisplayName,
        observedRecipientName = observedRecipientName,
        networkProfileId = networkProfileId,
        transactionUid = transactionUid
    )
}

fun Transaction.toEntity(): TransactionEntity {
    return TransactionEntity(
        id = id,
        contactId = contactId,
        phoneNumber = phoneNumber,
        contactName = contactName,
        country = country.name,
        operator = operator.name,
        transactionType = transactionType.name,
        airtimePackageType = airtimePackageType?.name,
        externalSubtype = externalSubtype?.name,
        amount = amount,
        fee = fee,
        commission = commission,
        isCommissionPaid = isCommissionPaid,
        reference = reference,
        transactionCode = transactionCode,
        ussdCode = ussdCode,
        simSlot = simSlot.name,
        status = status.name,
        createdAt = createdAt,
        resultMessage = resultMessage,
        origin = origin.name,
        ussdSessionId = ussdSessionId,
        verificationMethod = verificationMethod?.name,
        userId = userId,
        organizationId = organizationId,
        nodeId = nodeId,
        beneficiaryId = beneficiaryId,
        expectedRecipientDisplayName = expectedRecipientDisplayName,
        observedRecipientName = observedRecipientName,
        networkProfileId = networkProfileId,
        transactionUid = transactionUid
    )
}
