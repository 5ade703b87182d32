/*
 * Answers queries by picking on the URI's last path segment and building a fresh in-memory cursor
 * on each call. Unknown segments get null, and no write ever changes anything.
 */
package network.hone.app.birds

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import network.hone.app.account.AccountStore
import network.hone.app.sightings.Cells
import network.hone.app.telemetry.Telemetry

/**
 * Read-only cursors over the detections ("heard", optionally after a "since" time)
 * and over the account details ("account"). Detections carry a cell, not lat/lon.
 */
class HeardProvider : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
    // With no context there is nothing to read from, so the query returns null.
    val ctx = context ?: return null
    return when (uri.lastPathSegment) {
      "heard" -> {
        // A missing or non-numeric since value becomes 0, so only rows with t above 0 pass the
        // filter.
        val after = uri.getQueryParameter("since")?.toLongOrNull() ?: 0L
        MatrixCursor(arrayOf("t", "name", "conf", "cell")).apply {
          // Filtering runs before take, so the 5,000 cap counts only matching rows, kept in
          // Birds.heard order.
          Birds.heard(ctx).asSequence().filter { it.t > after }.take(5_000).forEach {
            // A row missing either lat or lon gets a null cell, and raw coordinates never enter
            // the cursor.
            val cell = if (it.lat != null && it.lon != null) Cells.cell(it.lat, it.lon, 9) else null
            addRow(arrayOf(it.t, it.name, it.conf, cell))
          }
        }
      }
      "account" -> MatrixCursor(arrayOf("account", "handle", "referrer")).apply {
        // Always exactly one row, read fresh from Telemetry and AccountStore on each query.
        addRow(arrayOf(Telemetry.account(ctx), AccountStore.handle(ctx), AccountStore.referrer(ctx)))
      }
      else -> null
    }
  }

  /**
   * The subtype echoes the last path segment, even for URIs that query answers with null.
   */
  override fun getType(uri: Uri) = "vnd.android.cursor.dir/vnd.hone.${uri.lastPathSegment}"
  /**
   * Writes are ignored: insert returns null, and delete and update report zero rows.
   */
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
