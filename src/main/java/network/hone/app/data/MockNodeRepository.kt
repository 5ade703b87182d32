/*
 * Simulates a node: observe emits a snapshot every two seconds, advancing height and, when mining,
 * balance only while running; start and stop just flip volatile flags that the loop reads on each
 * pass.
 */
package network.hone.app.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A fake [NodeRepository] that advances a fake chain while running.
 */
class MockNodeRepository : NodeRepository {

    @Volatile private var running: Boolean = false
    @Volatile private var miner: Boolean = true
    @Volatile private var clock: Boolean = true

    override fun observe(): Flow<NodeSnapshot> = flow {
        // Counters live inside the flow, so each collector starts again from 2,963 with its own
        // balance.
        var height = 2_963uL
        var balance = 1_250_000_000uL
        while (true) {
            if (running) {
                height += 1uL
                // One running mining tick adds 4,200,000 units, taking 1,250,000,000 to
                // 1,254,200,000.
                if (miner) balance += 4_200_000uL
            }
            emit(
                NodeSnapshot(
                    running = running,
                    statusText = if (running) "Sealing epochs" else "Stopped",
                    epoch = height,
                    balanceUnits = balance,
                    peers = if (running) 13 else 0,
                    isMiner = miner,
                    isClock = clock,
                ),
            )
            delay(2_000)
        }
    }

    override suspend fun start(isMiner: Boolean, isClock: Boolean) {
        this.miner = isMiner
        this.clock = isClock
        this.running = true
    }

    override suspend fun stop() {
        this.running = false
    }

    override suspend fun balanceOf(account: String): ULong = 0UL
}
