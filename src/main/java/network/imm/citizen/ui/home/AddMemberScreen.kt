package network.imm.citizen.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import network.imm.citizen.R
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.data.api.CreateBeneficiaryRequest
import network.imm.citizen.data.repo.AddMemberOutcome
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.PrimaryButton
import network.imm.citizen.ui.kit.ScreenScaffold
import network.imm.citizen.ui.kit.SectionLabel

/** Sex wire codes with their labels, in display order. */
private val SEX_CHOICES = listOf(
    "FEMALE" to R.string.sex_female,
    "MALE" to R.string.sex_male,
    "OTHER" to R.string.sex_other,
)

/** Relationship wire codes in display order; labels come from [relationLabelRes]. */
private val REL_CODES = listOf("PARENT", "SPOUSE", "WARD", "CHILD", "OTHER")

/**
 * Add-member form. The name is required; the date of birth is optional, but when any of its
 * fields is filled it must be a real date no later than today. Both checks are shown without
 * sending anything. Added or queued returns home through [onDone]; a rejection stays on the form
 * with its message.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddMemberScreen(vm: HomeViewModel, onDone: () -> Unit) {
    val outcome by vm.addOutcome.collectAsState()
    val adding by vm.adding.collectAsState()
    var name by rememberSaveable { mutableStateOf("") }
    var day by rememberSaveable { mutableStateOf("") }
    var month by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var estimated by rememberSaveable { mutableStateOf(false) }
    var sex by rememberSaveable { mutableStateOf<String?>(null) }
    var relationship by rememberSaveable { mutableStateOf("OTHER") }
    var nameMissing by rememberSaveable { mutableStateOf(false) }
    var dobInvalid by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(outcome) {
        if (outcome is AddMemberOutcome.Added || outcome == AddMemberOutcome.Queued) onDone()
    }
    // The view model outlives the form, so its last outcome is dropped when the form leaves.
    DisposableEffect(vm) { onDispose { vm.clearAddOutcome() } }

    ScreenScaffold(title = stringResource(R.string.add_member_title), onBack = onDone) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; nameMissing = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.add_member_name)) },
            isError = nameMissing,
            supportingText = if (nameMissing) {
                { Text(stringResource(R.string.add_member_name_required)) }
            } else null,
            singleLine = true,
        )

        SectionLabel(stringResource(R.string.add_member_dob))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val number = KeyboardOptions(keyboardType = KeyboardType.Number)
            OutlinedTextField(
                value = day,
                onValueChange = { day = it; dobInvalid = false },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.add_member_dob_day)) },
                isError = dobInvalid,
                keyboardOptions = number,
                singleLine = true,
            )
            OutlinedTextField(
                value = month,
                onValueChange = { month = it; dobInvalid = false },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.add_member_dob_month)) },
                isError = dobInvalid,
                keyboardOptions = number,
                singleLine = true,
            )
            OutlinedTextField(
                value = year,
                onValueChange = { year = it; dobInvalid = false },
                modifier = Modifier.weight(1.4f),
                label = { Text(stringResource(R.string.add_member_dob_year)) },
                isError = dobInvalid,
                keyboardOptions = number,
                singleLine = true,
            )
        }
        if (dobInvalid) {
            Text(
                stringResource(R.string.add_member_dob_invalid),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = estimated, onCheckedChange = { estimated = it })
            Text(stringResource(R.string.add_member_dob_estimated), style = MaterialTheme.typography.bodyMedium)
        }

        SectionLabel(stringResource(R.string.add_member_sex))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((code, label) in SEX_CHOICES) {
                // Sex is optional: tapping the chosen chip again clears it.
                FilterChip(
                    selected = sex == code,
                    onClick = { sex = if (sex == code) null else code },
                    label = { Text(stringResource(label)) },
                )
            }
        }

        SectionLabel(stringResource(R.string.add_member_relationship))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (code in REL_CODES) {
                FilterChip(
                    selected = relationship == code,
                    onClick = { relationship = code },
                    label = { Text(stringResource(relationLabelRes(code)!!)) },
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.add_member_self_declared_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        (outcome as? AddMemberOutcome.Rejected)?.let {
            Spacer(Modifier.height(8.dp))
            InfoBanner(BannerKind.URGENT, stringResource(R.string.add_member_rejected, it.code))
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            text = stringResource(R.string.add_member_save),
            enabled = !adding,
            onClick = {
                val blankDob = day.isBlank() && month.isBlank() && year.isBlank()
                val dob = if (blankDob) null else runCatching {
                    LocalDate.of(year.trim().toInt(), month.trim().toInt(), day.trim().toInt())
                }.getOrNull()
                val today = CivilDate.todayInIST().toLocalDateOrNull() ?: LocalDate.now()
                nameMissing = name.isBlank()
                dobInvalid = !blankDob && (dob == null || dob.isAfter(today))
                if (!nameMissing && !dobInvalid) {
                    vm.addMember(
                        CreateBeneficiaryRequest(
                            fullName = name.trim(),
                            dateOfBirth = dob?.let(CivilDate::of),
                            dobEstimated = dob != null && estimated,
                            sex = sex,
                            relationship = relationship,
                        ),
                    )
                }
            },
        )
        Spacer(Modifier.height(24.dp))
    }
}
