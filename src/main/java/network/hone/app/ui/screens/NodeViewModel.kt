/*
 * Exposes the repository's node snapshot to the UI as a StateFlow and switches the node on or off.
 * The flow stays shared for five seconds after the last collector leaves, and a placeholder
 * snapshot is shown until the repository emits.
 */
package network.hone.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import network.hone.app.data.NodeRepositories
import network.hone.app.data.NodeRepository
import network.hone.app.data.NodeSnapshot
import network.hone.app.service.NodeService

class NodeViewModel(application: Application) : AndroidViewModel(application) {
    private val repo: NodeRepository = NodeRepositories.get(application)

    val state: StateFlow<NodeSnapshot> = repo.observe()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000),
            NodeSnapshot(false, "Idle", null, null, 0, true, true))

    /**
     * The snapshot passed in decides the branch. When starting, the node service is launched
     * before repo.start, which receives that snapshot's miner and clock flags.
     */
    fun toggleNode(current: NodeSnapshot) = viewModelScope.launch {
        if (current.running) repo.stop()
        else {
            // The helper's sensing side (scans, sightings, sound) runs in the node service.
            NodeService.start(getApplication())
            repo.start(
                current.isMiner,
                current.isClock,
            )
        }
    }
}
