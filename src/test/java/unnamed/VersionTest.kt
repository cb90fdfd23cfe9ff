/*
 * Checks that Version takes all three parts into its equality, its hash and its string.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class VersionTest {
    @Test
    fun equalsHashesAndPrintsOnAllThreeParts() {
        val version = Version(1, 2, 3)
        assertEquals(Version(1, 2, 3), version)
        assertEquals(Version(1, 2, 3).hashCode(), version.hashCode())
        // (1 * 31 + 2) * 31 + 3 = 1026, so changing any single part changes the hash.
        assertEquals((1 * 31 + 2) * 31 + 3, version.hashCode())
        for (other in listOf(Version(9, 2, 3), Version(1, 9, 3), Version(1, 2, 9))) {
            assertNotEquals(version, other)
            assertNotEquals(version.hashCode(), other.hashCode())
        }
        assertEquals("1.2.3", version.toString())
        // A third part of zero is left out of the string.
        assertEquals("1.2", Version(1, 2, 0).toString())
    }
}
