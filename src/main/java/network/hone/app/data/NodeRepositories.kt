package network.hone.app.data

import android.content.Context

/**
 * The one [NodeRepository] of the app: the node is a single native object, so every screen
 * shares the same bridge.
 */
object NodeRepositories {
    private var app: Context? = null
    private var repo: NodeRepository? = null

    @Synchronized
    fun get(application: Context): NodeRepository {
        val ctx = application.applicationContext
        if (repo == null || app !== ctx) {
            app = ctx
            repo = BridgeNodeRepository(ctx)
        }
        return repo!!
    }
}
