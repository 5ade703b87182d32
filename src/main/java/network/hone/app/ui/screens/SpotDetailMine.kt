package network.hone.app.ui.screens

import android.content.Context

import network.hone.app.birds.Spots

/** The user's record at the spot. */
fun spotDetailMine(ctx: Context, s: Spots.Spot): Spots.Mine = Spots.mine(ctx, s.cell)
