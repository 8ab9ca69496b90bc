package network.imm.citizen.ui.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.imm.citizen.R
import network.imm.citizen.ui.kit.AppCard
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.EmptyState
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.ProvenanceBadge
import network.imm.citizen.ui.kit.ScreenTitle
import network.imm.citizen.ui.kit.SecondaryButton
import network.imm.citizen.ui.kit.SectionLabel

/** The tiers the legend explains, in order; null is a dose not yet synced. */
private val LEGEND_TIERS = listOf(null, 0, 1, 2, 3, 4)

/**
 * The record of one beneficiary in two tabs: the administered doses with their provenance and
 * legend, and the log of who accessed the record. [onRetry] reloads after an access-log error;
 * [onLoadMoreAccess] asks for the next, earlier page of the log.
 */
@Composable
fun RecordScreen(
    state: RecordUiState,
    onRetry: () -> Unit,
    onLoadMoreAccess: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.record_tab_record)) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.record_tab_access)) })
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (tab == 0) RecordTab(state, onRetry) else AccessTab(state, onRetry, onLoadMoreAccess)
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun ColumnScope.RecordTab(state: RecordUiState, onRetry: () -> Unit) {
    ScreenTitle(
        title = state.ownerName,
        subtitle = state.pseudonym.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.record_id_line, it) },
    )
    state.error?.let {
        InfoBanner(BannerKind.WARN, it, actionLabel = stringResource(R.string.action_retry), onAction = onRetry)
    }
    when {
        state.loading && state.doses.isEmpty() ->
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        state.doses.isEmpty() ->
            EmptyState(
                icon = Icons.Filled.Vaccines,
                title = stringResource(R.string.record_empty_title),
                body = stringResource(R.string.record_empty_body),
            )
        else -> state.doses.forEach { DoseRecordCard(it) }
    }
    RecordLegend()
}

@Composable
private fun DoseRecordCard(dose: DoseRecordUi) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(dose.displayName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(8.dp))
            ProvenanceBadge(dose.provenanceTier, label = dose.provenanceLabel)
        }
        Spacer(Modifier.height(4.dp))
        // Date and route on one line, the route left out when the record has none.
        Text(
            listOf(dose.administeredOn, dose.route).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
        )
        dose.facilityName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** What each provenance badge means; a tick marks the tiers that count toward official coverage. */
@Composable
private fun RecordLegend() {
    Spacer(Modifier.height(8.dp))
    SectionLabel(stringResource(R.string.record_legend_title))
    Text(stringResource(R.string.record_coverage_legend), style = MaterialTheme.typography.bodySmall)
    LEGEND_TIERS.forEach { tier ->
        val presentation = provenancePresentation(tier)
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProvenanceBadge(tier)
            if (presentation.countsTowardOfficialCoverage) {
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(8.dp))
            Text(stringResource(presentation.explanationRes), style = MaterialTheme.typography.bodySmall)
        }
    }
    Text(stringResource(R.string.record_attested_note), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ColumnScope.AccessTab(state: RecordUiState, onRetry: () -> Unit, onLoadMoreAccess: () -> Unit) {
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.record_access_intro), style = MaterialTheme.typography.bodyMedium)
    state.accessError?.let {
        InfoBanner(BannerKind.WARN, it, actionLabel = stringResource(R.string.action_retry), onAction = onRetry)
    }
    if (state.accessEntries.isEmpty() && !state.accessLoading && state.accessError == null) {
        Text(stringResource(R.string.record_access_empty), style = MaterialTheme.typography.bodyMedium)
    }
    state.accessEntries.forEach { AccessEntryCard(it) }
    when {
        state.accessLoading ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        state.accessHasMore ->
            SecondaryButton(stringResource(R.string.record_show_earlier), onClick = onLoadMoreAccess)
    }
}

@Composable
private fun AccessEntryCard(entry: AccessEntryUi) {
    AppCard {
        Text(entry.actorLabel, style = MaterialTheme.typography.titleSmall)
        entry.facilityName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text(entry.whenLine(), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.record_access_reason, entry.purposeDisplay, entry.legalBasisDisplay),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (entry.denied) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.record_access_denied),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
