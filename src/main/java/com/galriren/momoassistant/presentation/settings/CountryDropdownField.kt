/*
 * Renders the country picker as a read-only text field anchored to an exposed dropdown menu. The
 * field and the menu share two MutableState holders owned by the caller. The field shows the
 * localized label of country, its trailing icon reads countryExpanded, and the menu items receive
 * both holders.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.galriren.momoassistant.R
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.presentation.i18n.localizedLabel

/**
 * Read-only country field with its dropdown menu. The menu items are rendered by
 * [CountryMenuItems]. Called inside the ExposedDropdownMenuBox of [NetworkProfileFormDialog],
 * which provides the [ExposedDropdownMenuBoxScope] receiver required for menu anchoring.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.CountryDropdownField(
  country: MutableState<Country>,
  countryExpanded: MutableState<Boolean>,
) {
  // onValueChange does nothing and readOnly is set, so the displayed text only changes when
  // country.value changes. PrimaryNotEditable anchoring lets a tap on the field toggle the menu
  // instead of opening a keyboard.
  OutlinedTextField(
    value = country.value.localizedLabel(),
    onValueChange = {},
    modifier = Modifier
      .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true)
      .fillMaxWidth(),
    readOnly = true,
    label = { Text(stringResource(R.string.ussd_profiles_country_label)) },
    trailingIcon = { CountryTrailingIcon(countryExpanded) },
  )
  // Dismissing the menu only sets countryExpanded to false and leaves the chosen country as it
  // was.
  ExposedDropdownMenu(
    expanded = countryExpanded.value,
    onDismissRequest = { countryExpanded.value = false },
  ) {
    // Both holders are passed on, so how a pick changes the country and the expanded flag is
    // decided inside CountryMenuItems.
    CountryMenuItems(country, countryExpanded)
  }
}
