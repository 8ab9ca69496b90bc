package network.imm.citizen.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import network.imm.citizen.R
import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.ui.kit.AppCard
import network.imm.citizen.ui.kit.SecondaryButton

/**
 * A to-do card for a sync conflict or rejection: title and explanation by [TaskCardEntity.kind],
 * the server's detail when there is one, and an acknowledge button that hands the task id to
 * [onAcknowledge].
 */
@Composable
fun TaskCard(
    card: TaskCardEntity,
    onAcknowledge: (taskId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any kind other than a rejection is told as a conflict.
    val rejected = card.kind == TaskCardEntity.KIND_SYNC_REJECTED
    AppCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.SyncProblem, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(if (rejected) R.string.task_rejected_title else R.string.task_conflict_title),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(if (rejected) R.string.task_rejected_body else R.string.task_conflict_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        card.detail?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(12.dp))
        SecondaryButton(stringResource(R.string.task_acknowledge), onClick = { onAcknowledge(card.taskId) })
    }
}
