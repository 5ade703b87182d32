package network.hone.app.birds

/**
 * newForYou counts names whose first time ever heard falls today.
 */
data class TodayStats(
    val listenedMinToday: Int,
    val birdsToday: Int,
    val newForYou: Int,
    val cameBack: Int,
    val streak: Int,
    val week: List<Char>,         // seven days ending today, oldest first: 'y' kept, 't' today, 'f' freeze, 'n' none
    val freezeLeftThisWeek: Boolean,
    val goals: List<Goal>,
    val energy: Int
)
