/*
 * Shows a camera screen that binds a CameraX preview and still-capture pair to the lifecycle, then
 * on a button press captures up to three frames while a MotionRecorder runs, and passes the middle
 * frame plus a JSON summary to onDone. A camera2 session callback keeps writing the latest lens
 * focus distance into the shared one-slot array fs, which the burst loop reads after each frame,
 * while a zoom observer keeps zoomRatio current. After the burst, parallax block-matches the first
 * and last frames on a downscaled grey grid, fits the patch shifts to an affine model with solve3,
 * and reports the fit residual and the mean shift.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.hone.app.ui.theme.honeTextFaint
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Camera screen that takes a short burst of frames while recording motion sensors, reads the
 * lens focus distance, zoom ratio and the parallax between the first and last frame, and hands
 * the middle frame plus a JSON summary to [onDone].
 */
@Composable
fun BirdCamera(onDone: (Bitmap, JSONObject) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Starts from the current grant; the launcher result overwrites it, and the LaunchedEffect
    // asks only once, on first composition, when it is not yet granted.
    var hasPerm by remember {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPerm = it }
    LaunchedEffect(Unit) { if (!hasPerm) permLauncher.launch(Manifest.permission.CAMERA) }

    var status by remember { mutableStateOf("Hold the phone on the bird. Move it slightly while capturing.") }
    var busy by remember { mutableStateOf(false) }
    // The lens' own focus distance (dioptres) read off each frame's camera2 result.
    val fs = remember { floatArrayOf(-1f) }   // [0]=this frame's dioptres (-1 unknown)

    // Remembered so the instance bound in the DisposableEffect is the same one takeFrame fires on.
    val imageCapture = remember {
        // Low-latency capture mode for the burst.
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }
    val previewView = remember { PreviewView(ctx) }
    // Zoom ratio reported by the bound camera.
    var zoomRatio by remember { mutableFloatStateOf(1f) }
    // Bind CameraX once we have permission; rebind if the lifecycle changes.
    if (hasPerm) {
        // Keyed on owner so a new lifecycle owner disposes the old binding and rebinds; unbindAll
        // before binding leaves only these two use cases attached, and future.get() in onDispose
        // sits in runCatching because it throws if the provider never loaded.
        DisposableEffect(owner) {
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener({
                val provider = future.get()
                // Read the lens' focus distance (dioptres) from each frame's camera2 result.
                val previewBuilder = Preview.Builder()
                // This callback fires for completed requests in the session, so fs[0] holds
                // whatever result finished most recently when the burst loop reads it.
                Camera2Interop.Extender(previewBuilder).setSessionCaptureCallback(
                    object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureCompleted(
                            s: CameraCaptureSession,
                            r: CaptureRequest,
                            res: TotalCaptureResult,
                        ) {
                            // Results without LENS_FOCUS_DISTANCE leave fs[0] unchanged, so it
                            // stays -1 until some frame reports a value.
                            res.get(CaptureResult.LENS_FOCUS_DISTANCE)
                                ?.let { fs[0] = it.toFloat() }
                        }
                    })
                val preview = previewBuilder.build().apply { setSurfaceProvider(previewView.surfaceProvider) }
                provider.unbindAll()
                val cam = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                // zoomRatio is only sampled when the JSON is built, so the value at that moment is
                // the one recorded.
                cam.cameraInfo.zoomState.observe(owner) { zoomRatio = it.zoomRatio }
            }, ContextCompat.getMainExecutor(ctx))
            onDispose { runCatching { future.get().unbindAll() } }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Photo in HONE", style = MaterialTheme.typography.titleLarge)
        Text(status, color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        if (hasPerm) {
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else {
            Text("Camera permission is needed.", modifier = Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
            Button(
                enabled = hasPerm && !busy,
                onClick = {
                    busy = true
                    status = "Capturing…"
                    scope.launch {
                        // The recorder is stopped exactly once on the paths handled here: in the
                        // cancellation branch, which then rethrows, or at the stop call after the
                        // burst.
                        val mrec = MotionRecorder(ctx).also { it.start() }   // telemetry under the burst
                        val frames = ArrayList<Bitmap>()
                        val diops = ArrayList<Float>()   // per-frame lens focus distance
                        try {
                            // A null frame is skipped together with its dioptre reading, so frames
                            // and diops stay index-aligned; the delay runs only between attempts,
                            // giving two 400 ms gaps.
                            repeat(3) { i ->
                                takeFrame(ctx, imageCapture)?.let { frames.add(it); diops.add(fs[0]) }
                                if (i < 2) delay(400)
                            }
                        } catch (e: CancellationException) {
                            // Leaving mid-burst still unregisters the recorder's sensor listeners.
                            mrec.stop(); throw e
                        }
                        val (gyrRms, accRms) = mrec.stop()
                        // Parallax needs two frames; busy is reset here so the buttons come back
                        // on.
                        if (frames.size < 2) { status = "Capture failed, try again."; busy = false; return@launch }
                        val first = frames.first(); val last = frames.last()
                        // First and last are compared because they are the furthest apart in time,
                        // which gives the hand the most chance to move.
                        val (depthRms, shiftRms) = parallax(first, last)
                        // real focus from the lens, dioptres -> metres (0 = infinity).
                        val avgD = diops.filter { it >= 0f }.averageOrNull()
                        // Example: 0.5 dioptres gives 2.0 m; 0.005 is at or below 0.01 and is
                        // written as 1000 m.
                        val focusM = avgD?.let { if (it > 0.01f) 1.0 / it else 1000.0 }
                        val meta = JSONObject()
                            .put("in_app", true).put("frames", frames.size)
                            .put("focus_dioptres", avgD ?: JSONObject.NULL)   // read off the lens
                            .put("focus_m", focusM ?: JSONObject.NULL)        // = 1/dioptres
                            .put("zoom", zoomRatio.toDouble())
                            .put("parallax_px", depthRms).put("motion_px", shiftRms)
                            .put("gyro_rms", gyrRms).put("accel_rms", accRms)
                            .put("t", System.currentTimeMillis())
                        // Best keeper = the middle frame.
                        val best = frames[frames.size / 2]
                        // Index size/2 is 1 both for three frames, the middle one, and for two
                        // frames, the last one.
                        onDone(best, meta)
                        busy = false
                    }
                },
            ) { Text("Photo") }
        }
    }
}

/**
 * Float.average() already yields a Double; the null return marks an empty list rather than giving
 * NaN.
 */
private fun List<Float>.averageOrNull(): Double? = if (isEmpty()) null else average()

/** Capture one frame to a bitmap (in-memory, no gallery clutter), wrapping CameraX's async callback. */
private suspend fun takeFrame(ctx: Context, capture: ImageCapture): Bitmap? {
    // The deferred turns the executor callback into a suspend result; every path completes it,
    // with null on capture error or any decode failure.
    val deferred = CompletableDeferred<Bitmap?>()
    capture.takePicture(ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            val bmp = runCatching {
                // In-memory capture delivers the encoded image in the first plane, so its bytes
                // are decoded as a whole file.
                val buf = image.planes[0].buffer
                val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
                // If decoding returns null, reading bm.width throws inside runCatching, and with
                // no rotation bm itself is null, so both cases end as null.
                var bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // Normalise to upright pixels using CameraX's own sensor rotation.
                val rot = image.imageInfo.rotationDegrees
                if (rot != 0) {
                    val m = Matrix().apply { postRotate(rot.toFloat()) }
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
                }
                bm
            }.getOrNull()
            // The proxy is closed after the bytes are copied and before completing, so CameraX can
            // reuse its buffer whatever the decode outcome.
            image.close(); deferred.complete(bmp)
        }
        override fun onError(e: ImageCaptureException) { deferred.complete(null) }
    })
    return deferred.await()
}

// ── on-device parallax read (grid-matching optical flow), never leaves the phone ──

/**
 * Match textured patches between two frames, fit the displacements to an affine model in x/y,
 * and return (RMS residual from the fit = depth cue, mean displacement magnitude = hand motion).
 * Only patches with enough gradient are matched.
 */
fun parallax(a: Bitmap, b: Bitmap): Pair<Double, Double> {
    // Integer maths keeps the aspect: a 4000×3000 frame gives H = 3000*160/4000 = 120; very wide
    // frames are held at 64 rows.
    val W = 160; val H = (a.height * W / a.width).coerceAtLeast(64)
    val ga = grey(Bitmap.createScaledBitmap(a, W, H, true))
    val gb = grey(Bitmap.createScaledBitmap(b, W, H, true))
    // P is the patch side, R the search radius, and margin keeps patch plus shift in bounds:
    // x+11+10 < W. Starting at R keeps x+u ≥ 0. For 160×120 this gives x = 10..130 and y = 10..94,
    // so 11×8 = 88 candidate patches.
    val P = 12; val R = 10; val margin = R + 12; val data = ArrayList<DoubleArray>()
    var y = R
    while (y + margin < H) { var x = R
        while (x + margin < W) {
            // Mean absolute horizontal step in grey levels; patches at or below 3.0 are too flat
            // for a reliable match and are skipped.
            var grad = 0.0; var n = 0
            for (j in 0 until P) for (i in 0 until P) {
                val c = (y + j) * W + (x + i); grad += abs(ga[c] - ga[c + 1]); n++ }
            if (grad / n > 3.0) {
                var best = Double.MAX_VALUE; var bu = 0; var bv = 0
                // Exhaustive search over 21×21 = 441 offsets, scoring the sum of absolute
                // differences on every second pixel each way (36 of 144); strict < keeps the first
                // minimum in scan order.
                for (v in -R..R) for (u in -R..R) {
                    var d = 0.0
                    var j = 0; while (j < P) { var i = 0
                        while (i < P) { d += abs(ga[(y + j) * W + (x + i)] - gb[(y + j + v) * W + (x + i + u)]); i += 2 }
                        j += 2 }
                    if (d < best) { best = d; bu = u; bv = v }
                }
                data.add(doubleArrayOf(x.toDouble(), y.toDouble(), bu.toDouble(), bv.toDouble())) }
            x += P }
        y += P }
    // Fewer than six matched patches are too few for a stable fit, so both outputs are reported as
    // zero.
    if (data.size < 6) return 0.0 to 0.0
    // Accumulates the 3×3 normal equations (FᵀF)c = Fᵀt over all patches, with F = [1, x, y] and t
    // the chosen displacement column.
    fun fit(col: Int): DoubleArray {   // least squares: d = c0 + cx*x + cy*y
        val A = Array(3) { DoubleArray(3) }; val rhs = DoubleArray(3)
        for (r in data) { val f = doubleArrayOf(1.0, r[0], r[1]); val t = r[col]
            for (i in 0 until 3) { rhs[i] += f[i] * t; for (j in 0 until 3) A[i][j] += f[i] * f[j] } }
        return solve3(A, rhs) }
    // Column 2 holds the horizontal shift u and column 3 the vertical shift v, each fitted
    // separately.
    val fu = fit(2); val fv = fit(3)
    var sumd2 = 0.0; var sumShift = 0.0
    for (r in data) {
        val du = r[2] - (fu[0] + fu[1] * r[0] + fu[2] * r[1])
        val dv = r[3] - (fv[0] + fv[1] * r[0] + fv[2] * r[1])
        // sumd2 collects squared residuals against the fitted field; sumShift collects the raw
        // displacement length, so a uniform 3-pixel pan gives roughly zero residual and a mean
        // shift of 3.
        sumd2 += du * du + dv * dv; sumShift += sqrt(r[2] * r[2] + r[3] * r[3]) }
    return sqrt(sumd2 / data.size) to (sumShift / data.size)
}

private fun grey(b: Bitmap): DoubleArray { val w = b.width; val h = b.height
    val px = IntArray(w * h); b.getPixels(px, 0, w, 0, 0, w, h)
    // Unpacks red, green and blue from each ARGB int and weights them 0.299/0.587/0.114 into one
    // row-major luma value.
    return DoubleArray(px.size) { val p = px[it]; 0.299 * ((p shr 16) and 255) + 0.587 * ((p shr 8) and 255) + 0.114 * (p and 255) } }

/**
 * Gauss-Jordan elimination with partial pivoting on the augmented 3×4 matrix; A and b are copied
 * into m and not modified.
 */
private fun solve3(A: Array<DoubleArray>, b: DoubleArray): DoubleArray {
    val m = Array(3) { i -> doubleArrayOf(A[i][0], A[i][1], A[i][2], b[i]) }
    for (i in 0 until 3) {
        // Picks the row at or below i with the largest entry in column i to limit rounding error.
        val p = (i..2).maxBy { abs(m[it][i]) }
        m[i] = m[p].also { m[p] = m[i] }
        // A near-zero pivot returns an all-zero fit. For example, when every patch shares one y,
        // the columns for 1 and y are proportional, so each displacement becomes its own residual.
        if (abs(m[i][i]) < 1e-9) return doubleArrayOf(0.0, 0.0, 0.0)
        // Clears column i from every other row, not just the rows below, so m ends diagonal and no
        // back-substitution is needed.
        for (k in 0 until 3) if (k != i) { val f = m[k][i] / m[i][i]
            for (j in i..3) m[k][j] -= f * m[i][j] } }
    return DoubleArray(3) { m[it][3] / m[it][it] } }
