package network.hone.app.ui.screens

import android.content.Context

import network.hone.app.birds.Energy

/** What is around, from [Energy.nearby]; null when it could not be fetched. */
fun energyNearby(ctx: Context) = Energy.nearby(ctx)
