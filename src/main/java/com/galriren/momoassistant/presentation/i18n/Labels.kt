/*
 * Turns domain and screen-state values into display text for Compose screens. Each extension is a
 * `@Composable` function that uses a `when` expression to pick one string resource and reads it
 * with `stringResource`. The text therefore follows the current locale, and these functions can
 * only be called during composition, not from view models or other plain code. The functions share
 * no state and can be called in any order. `ContactType` and `FailureReasonCode` each get several
 * functions over the same cases, so one screen can pull a matching set of title, subtitle and
 * action text for a single value.
 */
package com.galriren.momoassistant.presentation.i18n

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galriren.momoassistant.R
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.FailureReasonCode
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.RuntimeStatus
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.WalletCategory
import com.galriren.momoassistant.domain.model.security.BiometricAvailability
import com.galriren.momoassistant.domain.model.security.PinVaultStatus
import com.galriren.momoassistant.presentation.contacts.ContactFilter
import com.galriren.momoassistant.presentation.contacts.ContactSort
import com.galriren.momoassistant.presentation.history.HistoryFilter

/** Localized label for a [TransactionType]. */
@Composable
fun TransactionType.localizedLabel(): String = when (this) {
    // The `when` has no `else`, so the compiler requires it to cover every case. Adding a
    // `TransactionType` case stops the build until it gets its own resource here, so no type can
    // show without a label. Each of the ten cases maps to a separate `type_` resource.
    TransactionType.CASH_IN            -> stringResource(R.string.type_cash_in)
    TransactionType.CASH_OUT           -> stringResource(R.string.type_cash_out)
    TransactionType.MONEY_TRANSFER     -> stringResource(R.string.type_money_transfer)
    TransactionType.AIRTIME_TRANSFER   -> stringResource(R.string.type_airtime_transfer)
    TransactionType.AGENT_PAYMENT      -> stringResource(R.string.type_agent_payment)
    TransactionType.MERCHANT_PAYMENT   -> stringResource(R.string.type_merchant_payment)
    TransactionType.BALANCE_CHECK      -> stringResource(R.string.type_balance_check)
    TransactionType.COMMISSION_CHECK   -> stringResource(R.string.type_commission_check)
    TransactionType.INCOMING_TRANSFER  -> stringResource(R.string.type_incoming_transfer)
    TransactionType.EXTERNAL_TRANSACTION -> stringResource(R.string.type_external_transaction)
}

/** Localized label for a [TransactionStatus]. */
@Composable
fun TransactionStatus.localizedLabel(): String = when (this) {
    // Each of the four statuses reads its own `status_` string, so one status label can be changed
    // without affecting the others.
    TransactionStatus.PENDING   -> stringResource(R.string.status_pending)
    TransactionStatus.SUCCESS   -> stringResource(R.string.status_success)
    TransactionStatus.FAILED    -> stringResource(R.string.status_failed)
    TransactionStatus.CANCELLED -> stringResource(R.string.status_cancelled)
}

/** Localized label for a [HistoryFilter]. */
@Composable
fun HistoryFilter.localizedLabel(): String = when (this) {
    // History filters use their own `hist_filter_` strings instead of reusing `type_cash_in` or
    // `type_cash_out`. A filter chip's text can therefore differ from the transaction type label
    // it matches.
    HistoryFilter.ALL      -> stringResource(R.string.hist_filter_all)
    HistoryFilter.CASH_IN  -> stringResource(R.string.hist_filter_cash_in)
    HistoryFilter.CASH_OUT -> stringResource(R.string.hist_filter_cash_out)
}

/** Localized label for a [Country]. */
@Composable
fun Country.localizedLabel(): String = when (this) {
    // There is one resource per country, so a translator can localize each country name
    // separately.
    Country.GHANA        -> stringResource(R.string.country_ghana)
    Country.BENIN        -> stringResource(R.string.country_benin)
    Country.TOGO         -> stringResource(R.string.country_togo)
    Country.COTE_DIVOIRE -> stringResource(R.string.country_cote_divoire)
    Country.BURKINA_FASO -> stringResource(R.string.country_burkina_faso)
}

/** Localized label for a [WalletCategory]. */
@Composable
fun WalletCategory.localizedLabel(): String = when (this) {
    // Only the two wallet categories are covered; a third category would need a branch before the
    // code compiles.
    WalletCategory.AGENT    -> stringResource(R.string.wallet_category_agent)
    WalletCategory.MERCHANT -> stringResource(R.string.wallet_category_merchant)
}

/** Localized label for a [PinVaultStatus]. */
@Composable
fun PinVaultStatus.localizedLabel(): String = when (this) {
    // The label reads only whether a PIN is configured; no PIN data passes through this function.
    PinVaultStatus.CONFIGURED     -> stringResource(R.string.pin_status_configured)
    PinVaultStatus.NOT_CONFIGURED -> stringResource(R.string.pin_status_not_configured)
}

/** Localized label for a [BiometricAvailability] status. */
@Composable
fun BiometricAvailability.localizedLabel(): String = when (this) {
    // Each of the six availability states has its own string. This lets the UI tell, for example,
    // `NO_HARDWARE` apart from `NONE_ENROLLED` instead of showing one generic message.
    BiometricAvailability.AVAILABLE             -> stringResource(R.string.biometric_available)
    BiometricAvailability.NO_HARDWARE           -> stringResource(R.string.biometric_no_hardware)
    BiometricAvailability.HARDWARE_UNAVAILABLE  -> stringResource(R.string.biometric_hardware_unavailable)
    BiometricAvailability.NONE_ENROLLED         -> stringResource(R.string.biometric_none_enrolled)
    BiometricAvailability.DEVICE_CREDENTIAL_ONLY -> stringResource(R.string.biometric_device_credential_only)
    BiometricAvailability.UNSUPPORTED           -> stringResource(R.string.biometric_unsupported)
}

/** Localized label for a [ContactType]. */
@Composable
fun ContactType.localizedLabel(): String = when (this) {
    // Five functions in this file switch on `ContactType`: this label, the picker title, and the
    // empty-state title, subtitle and add label. A new contact type needs a branch and resources
    // in all five.
    ContactType.CLIENT   -> stringResource(R.string.contact_type_client)
    ContactType.AGENT    -> stringResource(R.string.contact_type_agent)
    ContactType.MERCHANT -> stringResource(R.string.contact_type_merchant)
}

/** Contact picker title matching the contact type. */
@Composable
fun ContactType.contactPickerTitle(): String = when (this) {
    // Picker titles are kept separate from the plain type labels, so a picker heading can be
    // worded differently from the chip or badge that names the same type.
    ContactType.CLIENT   -> stringResource(R.string.contact_picker_title_client)
    ContactType.AGENT    -> stringResource(R.string.contact_picker_title_agent)
    ContactType.MERCHANT -> stringResource(R.string.contact_picker_title_merchant)
}

/** Empty-state title for a list with no contact of this type. */
@Composable
fun ContactType.emptyStateTitle(): String = when (this) {
    // These titles are meant for a list that has no contacts of this type. The subtitle and add
    // label below use the same three cases, so an empty screen shows one matching set.
    ContactType.CLIENT   -> stringResource(R.string.contacts_empty_title_client)
    ContactType.AGENT    -> stringResource(R.string.contacts_empty_title_agent)
    ContactType.MERCHANT -> stringResource(R.string.contacts_empty_title_merchant)
}

/** Persona-aware empty-state subtitle. */
@Composable
fun ContactType.emptyStateSubtitle(): String = when (this) {
    // Each type gets its own wording here rather than one shared message with the type name
    // inserted.
    ContactType.CLIENT   -> stringResource(R.string.contacts_empty_subtitle_client)
    ContactType.AGENT    -> stringResource(R.string.contacts_empty_subtitle_agent)
    ContactType.MERCHANT -> stringResource(R.string.contacts_empty_subtitle_merchant)
}

/** Persona-aware “add” CTA label. */
@Composable
fun ContactType.emptyStateAddLabel(): String = when (this) {
    // Add labels follow the same three-way split, so the button text matches the empty-state title
    // above it.
    ContactType.CLIENT   -> stringResource(R.string.contacts_add_client)
    ContactType.AGENT    -> stringResource(R.string.contacts_add_agent)
    ContactType.MERCHANT -> stringResource(R.string.contacts_add_merchant)
}

/** Localized label for an [Operator]. */
@Composable
fun Operator.localizedLabel(): String = when (this) {
    // These operator names are separate from the operator entries in `ContactFilter`, which use
    // `contact_filter_` resources. Changing an operator name here does not change the filter chip
    // text.
    Operator.MTN     -> stringResource(R.string.operator_mtn)
    Operator.MOOV    -> stringResource(R.string.operator_moov)
    Operator.TELECEL -> stringResource(R.string.operator_telecel)
    Operator.CELTIS  -> stringResource(R.string.operator_celtis)
}

/** Localized label for a [RuntimeStatus]. */
@Composable
fun RuntimeStatus.localizedLabel(): String = when (this) {
    // There is one string for each of the six runtime states, including `PROVISIONING_REQUIRED`
    // and `BUSY`.
    RuntimeStatus.UNREGISTERED         -> stringResource(R.string.runtime_status_unregistered)
    RuntimeStatus.PROVISIONING_REQUIRED -> stringResource(R.string.runtime_status_provisioning_required)
    RuntimeStatus.REGISTERED           -> stringResource(R.string.runtime_status_registered)
    RuntimeStatus.ONLINE               -> stringResource(R.string.runtime_status_online)
    RuntimeStatus.OFFLINE              -> stringResource(R.string.runtime_status_offline)
    RuntimeStatus.BUSY                 -> stringResource(R.string.runtime_status_busy)
}

/** Localized label for a [ContactFilter]. */
@Composable
fun ContactFilter.localizedLabel(): String = when (this) {
    // This single filter mixes three kinds of choice: all or favorites, contact type, and
    // operator. Each of the nine cases has its own resource, and none reuses `ContactType` or
    // `Operator` labels.
    ContactFilter.ALL        -> stringResource(R.string.contact_filter_all)
    ContactFilter.FAVORITES  -> stringResource(R.string.contact_filter_favorites)
    ContactFilter.CLIENT     -> stringResource(R.string.contact_filter_client)
    ContactFilter.AGENT      -> stringResource(R.string.contact_filter_agent)
    ContactFilter.MERCHANT   -> stringResource(R.string.contact_filter_merchant)
    ContactFilter.MTN        -> stringResource(R.string.contact_filter_mtn)
    ContactFilter.MOOV       -> stringResource(R.string.contact_filter_moov)
    ContactFilter.TELECEL    -> stringResource(R.string.contact_filter_telecel)
    ContactFilter.CELTIS     -> stringResource(R.string.contact_filter_celtis)
}

/** Localized label for a [ContactSort]. */
@Composable
fun ContactSort.localizedLabel(): String = when (this) {
    // These are the three sort orders; a new order must get a label here before it will compile.
    ContactSort.MOST_USED   -> stringResource(R.string.contact_sort_most_used)
    ContactSort.RECENT      -> stringResource(R.string.contact_sort_recent)
    ContactSort.ALPHABETICAL -> stringResource(R.string.contact_sort_alphabetical)
}

/** Localized label for an [AirtimePackageType]. */
@Composable
fun AirtimePackageType.localizedLabel(): String = when (this) {
    // Each of the four package kinds maps to its own `package_` string.
    AirtimePackageType.VOICE_ONLY     -> stringResource(R.string.package_voice_only)
    AirtimePackageType.VOICE_AND_DATA -> stringResource(R.string.package_voice_and_data)
    AirtimePackageType.CREDIT_ONLY    -> stringResource(R.string.package_credit_only)
    AirtimePackageType.DATA_ONLY      -> stringResource(R.string.package_data_only)
}

/** Localized headline for a failure screen. */
@Composable
fun FailureReasonCode.title(): String = when (this) {
    // `title`, `description` and `userAction` together build one failure screen for a code.
    // `title` and `description` give each of the five codes its own text.
    FailureReasonCode.INSUFFICIENT_BALANCE -> stringResource(R.string.failure_insufficient_balance_title)
    FailureReasonCode.INVALID_PIN          -> stringResource(R.string.failure_invalid_pin_title)
    FailureReasonCode.INVALID_NUMBER       -> stringResource(R.string.failure_invalid_number_title)
    FailureReasonCode.NOT_ALLOWED          -> stringResource(R.string.failure_not_allowed_title)
    FailureReasonCode.UNKNOWN              -> stringResource(R.string.failure_unknown_title)
}

/** Localized friendly description for a failure screen. */
@Composable
fun FailureReasonCode.description(): String = when (this) {
    // The descriptions line up one-to-one with the titles above, so each code's headline and body
    // text come from matching resources.
    FailureReasonCode.INSUFFICIENT_BALANCE -> stringResource(R.string.failure_insufficient_balance_description)
    FailureReasonCode.INVALID_PIN          -> stringResource(R.string.failure_invalid_pin_description)
    FailureReasonCode.INVALID_NUMBER       -> stringResource(R.string.failure_invalid_number_description)
    FailureReasonCode.NOT_ALLOWED          -> stringResource(R.string.failure_not_allowed_description)
    FailureReasonCode.UNKNOWN              -> stringResource(R.string.failure_unknown_description)
}

/** Localized recommended-action label for a failure screen. */
@Composable
fun FailureReasonCode.userAction(): String = when (this) {
    // Only three codes get a specific action label here. In `userAction`, unlike the other two
    // failure functions, codes can share text.
    FailureReasonCode.INSUFFICIENT_BALANCE -> stringResource(R.string.failure_insufficient_balance_action)
    FailureReasonCode.INVALID_PIN          -> stringResource(R.string.failure_invalid_pin_action)
    FailureReasonCode.INVALID_NUMBER       -> stringResource(R.string.failure_invalid_number_action)
    // `NOT_ALLOWED` and `UNKNOWN` fall through to the same `failure_view_original_message` string.
    // For example, `UNKNOWN` shows `failure_unknown_title` as its headline but the shared action
    // label.
    FailureReasonCode.NOT_ALLOWED,
    FailureReasonCode.UNKNOWN              -> stringResource(R.string.failure_view_original_message)
}
