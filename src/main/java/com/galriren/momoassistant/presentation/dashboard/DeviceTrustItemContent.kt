/*
 * Shows the device trust report as a padded card in a lazy list item, sending refresh to the view
 * model and detail opening to the caller.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galriren.momoassistant.core.security.trust.DeviceTrustReport
import com.galriren.momoassistant.presentation.components.DeviceTrustCard

@Composable
internal fun LazyItemScope.DeviceTrustItemContent(
    report: DeviceTrustReport,
    viewModel: DashboardViewModel,
    onOpenDeviceTrustDetail: () -> Unit,
) {
    // Arguments are positional (report, then refresh action, then detail callback), so their order
    // must match DeviceTrustCard's parameters.
    DeviceTrustCard(
        report,
        { viewModel.onRefreshDeviceTrust() },
        onOpenDeviceTrustDetail,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}
