package network.hone.app.station

import java.io.IOException
import java.security.MessageDigest

/**
 * Connects to a camera with the given credentials: input is a discovered
 * camera plus credentials; output is a [ProbeResult] describing the stream
 * that worked, its codec, the claimed sample rate, and what was measured.
 */
object StationSetup {
    /**
     * The stream candidates for a camera, in order: the ONVIF stream first,
     * then every fallback path on the known RTSP ports (the camera's own,
     * the ONVIF one, 554 and 8554).
     */
    fun candidates(cam: FoundCamera, onvifStream: Onvif.Stream?): List<Pair<Int, String>> {
        // A linked set keeps the try order and drops repeats, so the ONVIF stream is not tried
        // twice when it matches a fallback path on the same port.
        val out = LinkedHashSet<Pair<Int, String>>()
        onvifStream?.let { out.add(it.port to it.path) }
        // Null ports drop out, and distinct gives a port named twice, such as a camera already on
        // 554, only one round of paths.
        val ports = listOfNotNull(cam.rtspPort, onvifStream?.port, 554, 8554).distinct()
        for (p in ports) for (path in RtspAudioClient.FALLBACK_PATHS) out.add(p to path)
        return out.toList()
    }

    /**
     * Full connect: try candidates in order until one opens and decodes
     * (a 401 from any stream ends the search, since the others share the
     * credentials), capture [seconds] of audio, and measure. A 415 (no
     * usable audio) is remembered and the search goes on.
     */
    fun connect(
        cam: FoundCamera, user: String, pass: String, seconds: Int = 6,
        aac: ((SdpMedia) -> AudioDecoder)? = null,
        arpMac: (String) -> String? = { null }
    ): ProbeResult {
        // ONVIF first: when the camera answers, it names the stream, the
        // hardware id and the model.
        var product = cam.name
        var onvifStream: Onvif.Stream? = null
        var hw: Pair<String, String>? = null
        cam.onvif?.let { xaddr ->
            val onvif = Onvif(xaddr, user, pass)
            // Any ONVIF failure other than a 401 leaves the stream null, and the search runs on
            // the fallback paths alone.
            onvifStream = try { onvif.streamUri() } catch (e: RtspException) {
                if (e.code == 401) throw e   // bad credentials know no streams
                null
            } catch (_: Exception) { null }
            hw = runCatching { onvif.hardwareId() }.getOrNull()
            runCatching { onvif.model() }.getOrNull()?.let { product = it }
        }
        var lastReject: RtspException? = null
        // Set once any stream opened, so a final miss reports 404
        var opened = false
        for ((port, path) in candidates(cam, onvifStream)) {
            val audio = RtspAudioClient(cam.host, port, path, user.ifEmpty { null }, pass, 5000)
            try {
                val media = audio.open()
                opened = true
                val decoder = AudioDecoders.forMedia(media, aac)
                if (decoder == null) {
                    lastReject = RtspException(415, "audio codec not supported here: ${media.encoding}")
                    continue
                }
                val pcm = ArrayList<FloatArray>()
                val startMs = System.currentTimeMillis()
                decoder.use { d ->
                    audio.stream({ System.currentTimeMillis() - startMs > seconds * 1000L }) { payload, _, _ ->
                        // MPEG4-GENERIC arrives as access units inside RTP: split,
                        // decode each. Other codecs decode the payload itself.
                        val samples = if (media.encoding == "MPEG4-GENERIC") {
                            // The defaults of 13 and 3 bits apply when the SDP omits these fields
                            // or they do not parse.
                            val sizeLen = media.fmtp["sizelength"]?.toIntOrNull() ?: 13
                            val indexLen = media.fmtp["indexlength"]?.toIntOrNull() ?: 3
                            Rtp.aacUnits(payload, sizeLen, indexLen).map { d.decode(it) }.flatMap { it.asList() }.toFloatArray()
                        } else d.decode(payload)
                        if (samples.isNotEmpty()) pcm += samples
                    }
                }
                // Floored at one second so a short capture cannot inflate the rate: 48,000 bytes
                // in 0.4 s count as 1 s, giving 8 × 48000 / 1 / 1000 = 384 kbps.
                val elapsedS = ((System.currentTimeMillis() - startMs) / 1000.0).coerceAtLeast(1.0)
                val all = FloatArray(pcm.sumOf { it.size }).also { out ->
                    var i = 0; for (p in pcm) { p.copyInto(out, i); i += p.size }
                }
                val rate = AudioDecoders.rateOf(media)
                // A stream that opened but gave no samples counts as a 415, and the finally block
                // still closes it.
                if (all.isEmpty()) {
                    lastReject = RtspException(415, "no sound arrived from the camera")
                    continue
                }
                // Identity: ONVIF hardware id, else the ARP MAC, else the host
                val ident = hw ?: (arpMac(cam.host)?.let { "mac" to it }) ?: ("host" to cam.host)
                return ProbeResult(
                    host = cam.host, port = port, path = path,
                    codec = media.encoding, rate = rate,
                    tier = StationQuality.tier(rate),
                    kbps = (8 * audio.bytesIn / elapsedS / 1000).toInt(),
                    noiseDb = StationQuality.noiseFloorDb(all, decoder.rate),
                    seconds = elapsedS.toInt(),
                    idSource = ident.first, idValue = ident.second, model = product,
                    videoTracksSkipped = audio.videoTracksSkipped
                )
            } catch (e: RtspException) {
                if (e.code == 401) throw e          // wrong credentials end the search
                if (e.code == 415) lastReject = e   // opened, no usable audio: keep looking
            } catch (_: IOException) {
                // nothing usable on this port/path: next candidate
            } finally {
                audio.close()
            }
        }
        // A remembered 415 wins. Otherwise 404 means some stream opened, and 0 means none did.
        throw lastReject ?: RtspException(if (opened) 404 else 0, "camera stream not found")
    }

    /**
     * [connect] for the add-camera flow, with AAC through MediaCodec and the ARP table for the
     * MAC. A failure comes back as a result flagged the way the flow reads it: a refused login
     * (401) as [ProbeResult.unauthorized], a stream without usable sound (415) as
     * [ProbeResult.audioStarved], and any failure as [ProbeResult.relayed] false.
     */
    fun probe(cam: FoundCamera, user: String, pass: String): ProbeResult = try {
        connect(cam, user, pass, aac = { AacDecoder(it) }, arpMac = StationStore::arpMac)
    } catch (e: Exception) {
        val code = (e as? RtspException)?.code
        ProbeResult(
            host = cam.host, port = cam.rtspPort ?: 554, path = "", codec = "", rate = 0,
            tier = StationQuality.tier(0), kbps = 0, noiseDb = null, seconds = 0,
            idSource = "host", idValue = cam.host, model = cam.name, videoTracksSkipped = 0,
            unauthorized = code == 401, audioStarved = code == 415, relayed = false,
        )
    }

    /**
     * The station id: the first 16 hex digits of a SHA-256 over the camera's
     * identity (source and lowercased value) and the seat's public key.
     */
    fun stationId(idSource: String, idValue: String, seatPubHex: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Lowercasing keeps one id for a MAC whatever its letter case. Any change to this string
        // changes every station id.
        val coord = "hone-station|$idSource|${idValue.lowercase()}|$seatPubHex"
        // Sixteen hex digits are the first eight bytes of the digest.
        return md.digest(coord.toByteArray()).let { d -> d.joinToString("") { "%02x".format(it) } }.take(16)
    }
}
