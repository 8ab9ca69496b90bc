/*
 * Builds a scrollable, preview-only catalog that stacks each kit component under a SectionLabel
 * heading with fixed sample data, so its states can be compared side by side. The two previews at
 * the end wrap the same KitCatalog in VaxWinTheme with false and with true, giving a light and a
 * dark rendering. Some rows are generated rather than hand-written, such as one status pill per
 * DoseUiState entry and one timeline row per Triple. No state is shared, and the order of calls is
 * just the top-to-bottom layout order.
 */
package network.imm.citizen.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import network.imm.citizen.ui.schedule.DoseUiState
import network.imm.citizen.ui.theme.VaxWinTheme

/** Visual catalog of every kit component across its states. */
@Composable
private fun KitCatalog() {
    // Modifier order matters: padding comes after verticalScroll, so the 20dp inset belongs to the
    // scrolling content and scrolls with it rather than staying fixed around the viewport.
    Column(
        Modifier
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        SectionLabel("Titles")
        ScreenTitle(title = "Ravi's schedule", subtitle = "Rabies PEP — Essen 5-dose")

        SectionLabel("Hero card")
        HeroCard { Text("3 days") }

        SectionLabel("App card")
        AppCard(onClick = {}) { Text("Rabies PEP") }

        SectionLabel("Status pills — every model state")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Walking DoseUiState.entries makes any newly added enum value show up here without
            // editing the catalog. Printing the name beside each pill lets the toStatusKind
            // mapping be checked by eye.
            DoseUiState.entries.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(s.toStatusKind())
                    Spacer(Modifier.width(8.dp))
                    Text(s.name, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        SectionLabel("Provenance badges — T0..T4, unsynced, unknown")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list is typed Int? so that null can sit among the numbers. Null and 9 fall
            // outside 0..4 and stand for the two non-tier cases the heading names. The string
            // template renders the null row as "tier=null".
            for (t in listOf<Int?>(null, 0, 1, 2, 3, 4, 9)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The trailing lambda is a no-op, so tapping a badge in the preview does
                    // nothing.
                    ProvenanceBadge(t) {}
                    Spacer(Modifier.width(8.dp))
                    Text("tier=$t", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        SectionLabel("Buttons")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("Show record at clinic", onClick = {})
            SecondaryButton("Add a family member", onClick = {})
            DangerButton("Animal bite? Get help", onClick = {})
        }

        SectionLabel("Avatars — six hues by seed")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The seeds are distinct strings of growing length. Whether they give six different
            // hues depends on how PersonAvatar turns a seed into a colour.
            listOf("a","b2","c33","d444","e5555","f66666").forEach {
                PersonAvatar(name = it, seed = it)
            }
        }

        SectionLabel("Step dots")
        StepDots(current = 2, total = 4)

        SectionLabel("OTP field")
        OtpField(code = "482", onChange = {})

        SectionLabel("Banners")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoBanner(BannerKind.INFO, "Up to date as of 27 Jul, 9:14.")
            InfoBanner(
                BannerKind.WARN,
                "This date was moved by a required gap between doses.",
                actionLabel = "Understood", onAction = {},
            )
            InfoBanner(BannerKind.URGENT, "A dose is overdue — go to the clinic as soon as you can.")
        }

        SectionLabel("Timeline")
        // Each Triple is destructured into state, first and last. The first row drops the
        // connector above its node and the last drops the one below, so the line doesn't run past
        // either end.
        Column {
            // (state, first node, last node)
            listOf(
                Triple(TimelineNodeState.DONE, true, false),
                Triple(TimelineNodeState.DONE, false, false),
                Triple(TimelineNodeState.TODAY, false, false),
                Triple(TimelineNodeState.OVERDUE, false, false),
                Triple(TimelineNodeState.FUTURE, false, true),
            ).forEachIndexed { i, (s, first, last) ->
                Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                    // The Row's IntrinsicSize.Min height plus fillMaxHeight stretches the node to
                    // the height of the text column, including its 20dp bottom padding. That lets
                    // the connector meet the next row with no gap.
                    DoseTimelineNode(s, noTopLine = first, noBottomLine = last,
                        modifier = Modifier.fillMaxHeight())
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.padding(bottom = 20.dp)) {
                        // The dose number comes from the zero-based index plus one, so the rows
                        // read Dose 1 to Dose 5.
                        Text("Dose ${i + 1}", style = MaterialTheme.typography.titleMedium)
                        Text("Sat 1 Aug 2026", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        SectionLabel("Countdown ring")
        CountdownRing(fraction = 0.35f, modifier = Modifier.size(140.dp)) {
            Text("3 days",
                style = MaterialTheme.typography.headlineSmall)
        }

        SectionLabel("Empty state")
        EmptyState(Icons.Filled.Group, "No one here yet",
            "Add yourself or a family member to see their schedule.",
            actionLabel = "Add", onAction = {})
    }
}

@Preview(name = "Light", showSystemUi = true)
@Composable
private fun KitCatalogLightPreview() = VaxWinTheme(false) { KitCatalog() }

@Preview(name = "Dark", showSystemUi = true)
@Composable
private fun KitCatalogDarkPreview() = VaxWinTheme(true) { KitCatalog() }
