/*
 * On devices with pages of at most 4 KB, and only when isHarmonyOs or isLdPlayer is true, this
 * code finds packaged .so files whose PT_LOAD alignment exceeds 4 KB. It copies them to
 * files/compat-libs with those alignment fields rewritten to 4096, then loads the copies with
 * System.load. A small little-endian ELF reader supports this: programHeaders parses the header
 * table, forEachLoad and putAlign find and overwrite p_align, and neededLibraries reads DT_NEEDED
 * names so loadOrder can load dependencies first. Only rewritten libraries are ordered; any other
 * dependency is left to the system loader.
 */
package com.example.mobile

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File

/**
 * 在 4K 页的 HarmonyOS / LDPlayer 上，把 LOAD 段对齐大于 4K 的 .so 复制到私有目录，
 * 将其对齐改写为 4K，并按依赖顺序预加载。
 */
internal object HarmonyNativeLoader {
  private const val TAG = "CO2IM"
  private const val PAGE_4K = 4096L

  /**
   * Any exception while scanning or copying is logged and swallowed, so the app continues on the
   * normal loading path. A failed System.load is logged separately and does not stop the remaining
   * libraries.
   */
  fun install(context: Context) {
    if (!needsRelaxedAlignment()) return
    Log.i(TAG, "relax native alignment")

    try {
      val nativeLibDir = File(context.applicationInfo.nativeLibraryDir)
      val libraries = nativeLibDir.listFiles { file ->
        file.isFile && file.name.endsWith(".so")
      } ?: return

      val compatDir = File(context.filesDir, "compat-libs")
      compatDir.mkdirs()
      val compatibleByName = mutableMapOf<String, File>()
      val deps = mutableMapOf<String, Set<String>>()

      for (source in libraries) {
        val bytes = source.readBytes()
        if (maxLoadAlign(bytes) > PAGE_4K) {
          val target = File(compatDir, source.name)
          // writeBytes replaces any copy left from an earlier start, so the copy tracks the
          // currently packaged library.
          target.writeBytes(relaxPageAlign(bytes))
          compatibleByName[source.name] = target
          deps[source.name] = neededLibraries(bytes)
        }
      }

      // Dependencies load first: if liba.so needs libb.so and both were rewritten, libb.so is
      // loaded before liba.so.
      for (name in loadOrder(compatibleByName.keys, deps)) {
        val file = compatibleByName[name] ?: continue
        runCatching {
          System.load(file.absolutePath)
          Log.i(TAG, "compat preloaded $name")
        }.onFailure { Log.e(TAG, "compat preload failed $name", it) }
      }
    } catch (t: Throwable) {
      Log.e(TAG, "compat native setup failed", t)
    }
  }

  private fun needsRelaxedAlignment(): Boolean {
    // If the page size can't be read, 4 KB is assumed, so the platform check below still decides.
    val pageSize = try {
      Os.sysconf(OsConstants._SC_PAGESIZE)
    } catch (_: Throwable) {
      PAGE_4K
    }
    if (pageSize > PAGE_4K) return false
    return isHarmonyOs() || isLdPlayer()
  }

  /**
   * Depth-first post-order over the rewritten names. Names outside the set are skipped, and a name
   * already on the current path is ignored, so a dependency cycle ends instead of recursing
   * forever.
   */
  private fun loadOrder(names: Set<String>, deps: Map<String, Set<String>>): List<String> {
    val result = mutableListOf<String>()
    val visiting = mutableSetOf<String>()
    val visited = mutableSetOf<String>()

    fun visit(name: String) {
      if (name !in names || name in visited || name in visiting) return
      visiting += name
      deps[name].orEmpty().forEach(::visit)
      visiting -= name
      visited += name
      result += name
    }

    names.forEach(::visit)
    return result
  }

  /**
   * Returns 0 for non-ELF input or input with no PT_LOAD entry, so such files are never copied.
   */
  private fun maxLoadAlign(bytes: ByteArray): Long {
    var maxAlign = 0L
    forEachLoad(bytes) { _, align -> if (align > maxAlign) maxAlign = align }
    return maxAlign
  }

  /**
   * Only the alignment fields of the copy change; segment offsets and addresses stay as they were.
   */
  private fun relaxPageAlign(bytes: ByteArray): ByteArray {
    val out = bytes.copyOf()
    forEachLoad(out) { offset, align ->
      if (align > PAGE_4K) putAlign(out, offset, PAGE_4K)
    }
    return out
  }

  // 读取 PT_DYNAMIC 中的 DT_NEEDED (1) 条目，并通过 DT_STRTAB (5) 解析库名
  private fun neededLibraries(bytes: ByteArray): Set<String> {
    if (!isElf(bytes)) return emptySet()
    val cls = bytes[4]
    val loads = loadSegments(bytes)
    // Type 2 is PT_DYNAMIC; a library without it reports no dependencies.
    val dynamic = programHeader(bytes, 2) ?: return emptySet()
    val entrySize = if (cls.toInt() == 2) 16 else 8
    val needed = mutableListOf<Long>()
    var stringTab = 0L

    var p = dynamic.offset.toInt()
    // The end is clamped so that a whole entry can still be read at p without leaving the array.
    val end = (dynamic.offset + dynamic.size).toInt().coerceAtMost(bytes.size - entrySize)
    while (p <= end) {
      val type = if (cls.toInt() == 2) u64(bytes, p) else u32(bytes, p)
      val value = if (cls.toInt() == 2) u64(bytes, p + 8) else u32(bytes, p + 4)
      // A type of 0 (DT_NULL) ends the dynamic table.
      if (type == 0L) break
      if (type == 1L) needed += value
      if (type == 5L) stringTab = value
      p += entrySize
    }

    // DT_STRTAB holds a virtual address, so it is mapped through the PT_LOAD segments to a file
    // offset; each DT_NEEDED value is an offset into that string table.
    val base = virtualToFile(loads, stringTab) ?: return emptySet()
    return needed.mapNotNull { readCString(bytes, base + it.toInt()) }.toSet()
  }

  // 对每个 PT_LOAD 段回调其 p_align 字段在文件中的位置及当前值
  private fun forEachLoad(bytes: ByteArray, action: (Int, Long) -> Unit) {
    if (!isElf(bytes)) return
    val cls = bytes[4]
    val phs = programHeaders(bytes) ?: return
    for (ph in phs) {
      if (ph.type != 1L) continue
      // p_align sits at byte 48 of a 64-bit program header and byte 28 of a 32-bit one.
      val alignOffset = if (cls.toInt() == 2) ph.offsetInFile + 48 else ph.offsetInFile + 28
      val align = if (cls.toInt() == 2) u64(bytes, alignOffset) else u32(bytes, alignOffset)
      action(alignOffset, align)
    }
  }

  private fun putAlign(bytes: ByteArray, offset: Int, align: Long) {
    // Writes little-endian at the field width of the ELF class, e.g. 4096 becomes 00 10 00 00 in a
    // 32-bit file.
    val width = if (bytes[4].toInt() == 2) 8 else 4
    for (i in 0 until width) bytes[offset + i] = ((align shr (i * 8)) and 0xff).toByte()
  }

  private data class Segment(val offset: Long, val virtual: Long, val fileSize: Long)

  private fun loadSegments(bytes: ByteArray): List<Segment> =
    programHeaders(bytes).orEmpty()
      .filter { it.type == 1L }
      .map { Segment(it.offset, it.virtual, it.size) }

  private fun programHeader(bytes: ByteArray, type: Long): ProgramHeader? =
    programHeaders(bytes)?.firstOrNull { it.type == type }

  private fun programHeaders(bytes: ByteArray): List<ProgramHeader>? {
    // Byte 5 equal to 1 means little-endian data, which every reader here assumes; other encodings
    // yield null.
    if (!isElf(bytes) || bytes[5].toInt() != 1) return null
    val cls = bytes[4].toInt()
    val phoff: Int
    val phentsize: Int
    val phnum: Int
    when (cls) {
      1 -> {
        phoff = u32(bytes, 28).toInt()
        phentsize = u16(bytes, 42)
        phnum = u16(bytes, 44)
      }
      2 -> {
        phoff = u64(bytes, 32).toInt()
        phentsize = u16(bytes, 54)
        phnum = u16(bytes, 56)
      }
      else -> return null
    }
    if (phentsize <= 0 || phnum <= 0 || phoff < 0) return null
    return List(phnum) { index ->
      val base = phoff + index * phentsize
      // This return leaves the function itself, so the whole table is null if any header runs past
      // the end of the file.
      if (base < 0 || base + phentsize > bytes.size) return null
      if (cls == 2) {
        ProgramHeader(
          type = u32(bytes, base),
          offset = u64(bytes, base + 8),
          virtual = u64(bytes, base + 16),
          size = u64(bytes, base + 32),
          offsetInFile = base,
        )
      } else {
        ProgramHeader(
          type = u32(bytes, base),
          offset = u32(bytes, base + 4),
          virtual = u32(bytes, base + 8),
          size = u32(bytes, base + 16),
          offsetInFile = base,
        )
      }
    }
  }

  private fun virtualToFile(segments: List<Segment>, virtual: Long): Int? {
    for (segment in segments) {
      val delta = virtual - segment.virtual
      // Example: a segment at file offset 0x1000, virtual 0x2000 and file size 0x500 maps virtual
      // 0x2100 to offset 0x1100.
      if (delta >= 0 && delta < segment.fileSize) return (segment.offset + delta).toInt()
    }
    return null
  }

  private fun readCString(bytes: ByteArray, offset: Int): String? {
    if (offset !in bytes.indices) return null
    var end = offset
    // Without a terminating zero byte, the string runs to the end of the array.
    while (end < bytes.size && bytes[end] != 0.toByte()) end += 1
    return bytes.decodeToString(offset, end)
  }

  private fun isElf(bytes: ByteArray): Boolean =
    bytes.size >= 64 && bytes[0] == 0x7f.toByte() && bytes[1] == 0x45.toByte()

  private fun u16(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

  private fun u32(bytes: ByteArray, offset: Int): Long {
    var value = 0L
    for (i in 0 until 4) value = value or ((bytes[offset + i].toLong() and 0xff) shl (i * 8))
    return value
  }

  private fun u64(bytes: ByteArray, offset: Int): Long {
    var value = 0L
    for (i in 0 until 8) value = value or ((bytes[offset + i].toLong() and 0xff) shl (i * 8))
    return value
  }

  private data class ProgramHeader(
    val type: Long,
    val offset: Long,
    val virtual: Long,
    val size: Long,
    val offsetInFile: Int,
  )
}
