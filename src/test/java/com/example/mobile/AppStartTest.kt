/*
 * Checks how the app's startup treats packaged native libraries: each test writes small ELF files
 * into a temporary folder, points nativeLibraryDir at it and creates the manifest's application
 * class. On a device with the traits a test sets, over-aligned ELF libraries are expected to be
 * copied into files/compat-libs with their PT_LOAD alignment lowered to 0x1000, then preloaded
 * dependencies first. Preload results are read from the CO2IM log tag. Device traits are reset
 * after each test so they don't carry over.
 */
package com.example.mobile

import android.app.Application
import android.app.Instrumentation
import android.os.Build
import android.system.OsConstants
import com.huawei.system.BuildEx
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowOs

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var libDir: File

    @Before
    fun packageLibraries() = packageLibraries(appNeedsCore = true)

    /** libapp.so needs libcore.so, or the other way round; both are over-aligned. */
    private fun packageLibraries(appNeedsCore: Boolean) {
        libDir = folder.newFolder()
        // libapp.so also names libc.so, which is not in the folder. With appNeedsCore false,
        // libcore.so needs libapp.so instead, reversing the dependency.
        val appNeeds = if (appNeedsCore) arrayOf("libcore.so", "libc.so") else arrayOf()
        File(libDir, "libapp.so").writeBytes(elf(true, 0x4000, *appNeeds))
        File(libDir, "libcore.so").writeBytes(elf(true, 0x10000, if (appNeedsCore) "libc.so" else "libapp.so"))
        // libold.so covers the 32-bit layout, and libplain.so is already at 0x1000. libdata.so is
        // longer than a header, so only its content marks it as not ELF.
        File(libDir, "libold.so").writeBytes(elf(false, 0x4000))
        File(libDir, "libplain.so").writeBytes(elf(true, 0x1000))
        File(libDir, "libdata.so").writeText("not an ELF file, long enough to be read as a header if it were one")
    }

    @After
    fun plainDevice() {
        // osBrand is a field on an object, so a brand set by one test would otherwise remain for
        // the next.
        BuildEx.osBrand = null
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, -1)
    }

    /** Creates the manifest's application as Android does, in a package whose libraries are in libDir. */
    private fun startApp(): File {
        val packaged = RuntimeEnvironment.getApplication()
        packaged.applicationInfo.nativeLibraryDir = libDir.path
        // newApplication instantiates the class the manifest names and attaches it to the
        // package's base context, as a process start does. The assertion checks that the manifest
        // names the expected class.
        val app = Instrumentation().newApplication(javaClass.classLoader, packaged.applicationInfo.className, packaged.baseContext)
        assertTrue(app is Co2imApplication)
        return File(app.filesDir, "compat-libs")
    }

    private fun preloadFailures() = ShadowLog.getLogsForTag("CO2IM").map { it.msg }.filter { it.startsWith("compat preload failed") }

    private fun loadedFirst(first: String, then: String) =
        preloadFailures().indexOf("compat preload failed $first") < preloadFailures().indexOf("compat preload failed $then")

    @Test
    fun ldPlayerStartRelaxesOverAlignedLibrariesAndLoadsDependenciesFirst() {
        ShadowBuild.setManufacturer("LDPlayer")
        val compat = startApp()

        // libplain.so is left out because it is already at 0x1000, and libdata.so because it is
        // not ELF.
        assertEquals(setOf("libapp.so", "libcore.so", "libold.so"), compat.list()!!.toSet())
        // The expected bytes come from elf() at 0x1000, so every byte other than the PT_LOAD
        // alignment, the dynamic section included, must be copied unchanged.
        assertArrayEquals(elf(true, 0x1000, "libcore.so", "libc.so"), File(compat, "libapp.so").readBytes())
        assertArrayEquals(elf(true, 0x1000, "libc.so"), File(compat, "libcore.so").readBytes())
        assertArrayEquals(elf(false, 0x1000), File(compat, "libold.so").readBytes())
        // The made libraries can't be loaded on this host: each failure is logged and the rest still load.
        assertEquals(3, preloadFailures().size)
        // Failures are logged in load order, so an earlier index means libcore.so, which libapp.so
        // needs, was loaded first.
        assertTrue(loadedFirst("libcore.so", "libapp.so"))

        // The other way round too, so the order can't come from the directory's listing.
        ShadowLog.clear()
        packageLibraries(appNeedsCore = false)
        startApp()
        assertTrue(loadedFirst("libapp.so", "libcore.so"))
    }

    @Test
    fun plainDeviceCopiesNothing() {
        assertFalse(startApp().exists())
        assertTrue(preloadFailures().isEmpty())
    }

    @Test
    fun harmonyOsBrandRelaxesButLargePagesDoNot() {
        // The brand alone is not enough: at 16384-byte pages nothing is copied, while at 4096 the
        // same three libraries are.
        BuildEx.osBrand = "Harmony"
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 16384)
        assertFalse(startApp().exists())

        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
        assertEquals(3, startApp().list()!!.size)
    }

    /**
     * A little-endian ELF library: one PT_LOAD with [align] over the whole file, and a PT_DYNAMIC
     * whose DT_NEEDED entries name [needed] through its DT_STRTAB.
     */
    private fun elf(is64: Boolean, align: Long, vararg needed: String): ByteArray {
        val word = if (is64) 8 else 4
        val headerSize = if (is64) 64 else 52
        val phSize = if (is64) 56 else 32
        // The dynamic section follows the two program headers: 64 + 2*56 = 176 for 64-bit, or 52 +
        // 2*32 = 116 for 32-bit.
        val dynamic = headerSize + 2 * phSize
        // A leading NUL keeps names off offset 0. For libcore.so and libc.so the table is 20
        // bytes, with the names at offsets 1 and 12.
        val strings = needed.joinToString("") { "$it\u0000" }.let { "\u0000$it".toByteArray() }
        // The dynamic section holds one two-word entry per name, one DT_STRTAB and one zeroed
        // DT_NULL that ends it. For 64-bit with two names: 176 + 4*16 = 240.
        val strtab = dynamic + (needed.size + 2) * 2 * word
        val size = maxOf(64, strtab + strings.size)
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        fun put(at: Int, value: Long) = if (is64) b.putLong(at, value) else b.putInt(at, value.toInt())
        b.put(0, 0x7f).put(1, 'E'.code.toByte()).put(2, 'L'.code.toByte()).put(3, 'F'.code.toByte())
        // Class 2 marks 64-bit and 1 marks 32-bit, followed by little-endian data and version 1;
        // e_type 3 is ET_DYN, a shared object.
        b.put(4, if (is64) 2 else 1).put(5, 1).put(6, 1).putShort(16, 3)
        put(if (is64) 32 else 28, headerSize.toLong())
        // e_ehsize, e_phentsize and e_phnum sit 12, 10 and 8 bytes before the header's end in both
        // classes.
        b.putShort(headerSize - 12, headerSize.toShort()).putShort(headerSize - 10, phSize.toShort()).putShort(headerSize - 8, 2)
        // Program header fields: type, then offset, vaddr, filesz and align at the class's places.
        fun ph(at: Int, type: Int, offset: Int, fileSize: Int, phAlign: Long) {
            b.putInt(at, type)
            if (is64) {
                b.putLong(at + 8, offset.toLong()).putLong(at + 16, offset.toLong()).putLong(at + 32, fileSize.toLong()).putLong(at + 48, phAlign)
            } else {
                b.putInt(at + 4, offset).putInt(at + 8, offset).putInt(at + 16, fileSize).putInt(at + 28, phAlign.toInt())
            }
        }
        // PT_LOAD spans the whole file from offset 0 with the alignment under test. PT_DYNAMIC
        // keeps a fixed alignment of 8, and the expected copies keep it too.
        ph(headerSize, 1, 0, size, align)
        ph(headerSize + phSize, 2, dynamic, strtab - dynamic, 8)
        var entry = dynamic
        var name = 1
        for (lib in needed) {
            // Each DT_NEEDED value is the name's offset in the string table; name then moves past
            // the name and its NUL.
            put(entry, 1); put(entry + word, name.toLong())
            name += lib.length + 1
            entry += 2 * word
        }
        // DT_STRTAB holds a file offset, which works as an address because PT_LOAD maps offset 0
        // at address 0.
        put(entry, 5); put(entry + word, strtab.toLong())
        strings.copyInto(b.array(), strtab)
        return b.array()
    }
}
