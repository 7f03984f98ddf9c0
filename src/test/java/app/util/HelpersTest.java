/*
 * Pins the contracts of small helpers: clamp bounds and its error text, lazy filtering in
 * SequenceUtils, the ampersand-key config format, time truncation, immutable lists, digest lookup
 * and Event's null check.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.config.ConfigEntry;
import app.config.ConfigFileParser;
import app.sequence.LazySequence;
import app.sequence.SequenceUtils;

import event.Event;

import fota.FotaState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import math.util.MathUtils;

import org.junit.Test;

import text.format.DecimalFormatCache;

public class HelpersTest {

    @Test
    public void clampKeepsTheValueInsideTheRangeAndRefusesAnEmptyRange() {
        assertEquals(10, MathUtils.clamp(15, 0, 10));
        assertEquals(0, MathUtils.clamp(-3, 0, 10));
        assertEquals(5, MathUtils.clamp(5, 0, 10));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> MathUtils.clamp(5, 3, 1));
        // The message quotes both bounds, so callers see which range was empty.
        assertEquals("min (3) must be less than or equal to max (1)", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filterTestsEachItemOnlyWhenTheListIsBuilt() {
        List<Integer> tested = new ArrayList<>();
        // The predicate logs every item it is asked about. tested.add always returns true, so the
        // && leaves the evenness test unchanged.
        FotaState<Integer> even = item -> tested.add(item) && item % 2 == 0;
        LazySequence sequence = SequenceUtils.filter(SequenceUtils.asSequence(List.of(1, 2, 3, 4).iterator()), even);
        // Nothing has been tested yet: filter only wraps the iterator.
        assertEquals(List.of(), tested);
        assertEquals(List.of(2, 4), SequenceUtils.toList(sequence));
        // All four items are tested once, while toList walks the sequence.
        assertEquals(List.of(1, 2, 3, 4), tested);
    }

    @Test
    public void theConfigFileGivesItsAmpersandLinesAsHexKeysAndBytes() throws Exception {
        File file = File.createTempFile("config", ".txt");
        file.deleteOnExit();
        // Only the lines that start with & become entries; the # comment is skipped, and spaces
        // around = are optional, as the second line shows.
        Files.write(file.toPath(), List.of("# comment", "&0x1A = 0102", "&0x03=FF"));
        ConfigFileParser parser = new ConfigFileParser(file.getPath());
        parser.load();
        List<ConfigEntry> entries = parser.getEntries();
        assertEquals(2, entries.size());
        // The key is read as hex after 0x, so 0x1A gives 26; each pair of value digits is one
        // byte.
        assertEquals(0x1A, entries.get(0).getKeyAsInt());
        assertArrayEquals(new byte[]{1, 2}, entries.get(0).getValueBytes());
        assertEquals(3, entries.get(1).getKeyAsInt());
        assertArrayEquals(new byte[]{(byte) 0xFF}, entries.get(1).getValueBytes());
    }

    @Test
    public void theSmallHelpersRules() {
        assertFalse(DecimalFormatCache.isEnabled());
        assertEquals(-1, TimeUtils.toSeconds(-1));
        // Milliseconds are truncated to whole seconds: 1999 gives 1, not 2. The negative input -1
        // comes back unchanged.
        assertEquals(1, TimeUtils.toSeconds(1999));
        assertThrows(UnsupportedOperationException.class, () -> ListUtils.listOf(1, 2).add(3));
        assertNotNull(AppSignatures.getMessageDigest("SHA1"));
        // An unknown algorithm gives null rather than an exception.
        assertNull(AppSignatures.getMessageDigest("no such digest"));
        assertThrows(NullPointerException.class, () -> new Event<>(String.class, null));
    }
}
