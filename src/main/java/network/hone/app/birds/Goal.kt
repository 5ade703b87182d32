/*
 * Pairs a goal's progress with its target and energy value.
 */
package network.hone.app.birds

data class Goal(
    val titleRes: Int,
    val progress: Int,
    val target: Int,
    val energy: Int,
) {
    /**
     * Progress past the target still counts as done.
     */
    val done get() = progress >= target
}
