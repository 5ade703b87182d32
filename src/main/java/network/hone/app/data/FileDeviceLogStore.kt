package network.hone.app.data

import org.json.JSONObject
import java.io.File

/** Состояние журнала устройства в JSON-файле на ключ. Файл пишется
 *  атомарно — через временный файл и переименование; в сохранённый JSON
 *  добавляется исходный ключ, чтобы `all()` мог его восстановить. */
class FileDeviceLogStore(private val dir: File) : DeviceLogStore {
    /**
     * Distinct keys can map to the same file name, such as "a/b" and "a_b", or keys that match in
     * their first 150 characters, so the stored "key" field is the real identity.
     */
    private fun file(key: String) =
        File(dir, key.replace(Regex("[^A-Za-z0-9._@-]"), "_").take(150) + ".json")

    /**
     * A missing or unparsable file yields a fresh default State.
     */
    override fun load(key: String): DeviceLog.State = runCatching {
        DeviceLog.fromJson(file(key).readText())
    }.getOrDefault(DeviceLog.State())

    override fun save(key: String, st: DeviceLog.State) {
        dir.mkdirs()
        val f = file(key)
        val tmp = File(dir, f.name + ".tmp")
        val wrapped = JSONObject(DeviceLog.toJson(st)).put("key", key)
        tmp.writeText(wrapped.toString())
        // If the rename fails, the text is copied over and the temp file removed.
        if (!tmp.renameTo(f)) {
            f.writeText(tmp.readText())
            tmp.delete()
        }
    }

    override fun all(): Map<String, DeviceLog.State> =
        (dir.listFiles { x -> x.name.endsWith(".json") } ?: emptyArray()).mapNotNull { f ->
            runCatching {
                val text = f.readText()
                val o = JSONObject(text)
                // Files without a "key" field are skipped.
                o.getString("key") to DeviceLog.fromJson(text)
            }.getOrNull()
        }.toMap()
}
