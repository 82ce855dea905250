package com.galriren.momoassistant.presentation.settings

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.presentation.i18n.localizedLabel

/** Un élément par pays ; un choix fixe le pays et referme le menu. */
@Composable
internal fun CountryMenuItems(country: MutableState<Country>, countryExpanded: MutableState<Boolean>) {
    Country.entries.forEach { option ->
        DropdownMenuItem(
            text = { Text("${option.flagEmoji} ${option.localizedLabel()}") },
            onClick = {
                country.value = option
                countryExpanded.value = false
            }
        )
    }
}

/** Flèche du menu déroulant des pays, suivant l'état ouvert/fermé. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CountryTrailingIcon(countryExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryExpanded.value)
}
