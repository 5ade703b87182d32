package network.hone.app.ui.screens

import android.content.Context

import network.hone.app.birds.Spots

/** Challenges the spot's cell; returns what [Spots.challenge] reports. */
fun spotsChallenge(ctx: Context, s: Spots.Spot) = Spots.challenge(ctx, s.cell)
