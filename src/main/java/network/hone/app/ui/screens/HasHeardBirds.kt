/*
 * True when Birds.heard returns at least one detection.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.birds.Birds

fun hasHeardBirds(ctx: Context): Boolean = Birds.heard(ctx).isNotEmpty()
