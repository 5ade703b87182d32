package network.hone.app.ui.screens

import android.content.Context

import network.hone.app.birds.Energy

/** Starts a focus session; returns what [Energy.startFocus] reports. */
fun energyStartFocus(ctx: Context) = Energy.startFocus(ctx)
