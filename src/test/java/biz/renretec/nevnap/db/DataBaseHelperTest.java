/*
 * Runs DataBaseHelper against the shipped nevnap.db: names of a day for each country, the leap-day
 * index, and prefix search with accents folded, filtered by country and ordered by day. The second
 * test calls getDays with no createDataBase or openDataBase, so it depends on the helper copying
 * and opening the database on first use.
 */
package biz.renretec.nevnap.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    private final DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void namesOfADayForEachCountry() throws Exception {
        db.createDataBase();
        db.openDataBase();
        // Day 1 of country 1 has a single name, so joining adds no separator.
        assertEquals("Fruzsina", db.getNamesString(1, 1));
        // Two names come back in rowid order, joined with ", ".
        assertEquals("József, Bánk", db.getNamesString(79, 1));
        assertEquals(Arrays.asList("József", "Bánk"), db.getNames(79, 1));
        // Country 1: index 55 is the leap day, 56 is Mátyás (24 February of a common year).
        assertEquals("", db.getNamesString(55, 1));
        assertEquals("Mátyás", db.getNamesString(56, 1));
        // Country 2: index 60 is 29 February, 114 is 23 April.
        assertEquals("Casian", db.getNamesString(60, 2));
        assertEquals("Gheorghe", db.getNamesString(114, 2));
        db.close();
    }

    @Test
    public void searchFoldsAccentsOrdersByDayAndMayFindNothing() {
        // No createDataBase or openDataBase first, as SearchActivity calls it.
        List<DayResult> odon = db.getDays("odon", 1);
        assertEquals(1, odon.size());
        // The folded query matches the search column, while the name returns with its accents.
        assertEquals("Ödön", odon.get(0).getName());
        assertEquals(321, odon.get(0).getDay());

        List<DayResult> maria = db.getDays("maria", 1);
        assertTrue(maria.size() > 1);
        for (int i = 1; i < maria.size(); i++) {
            assertTrue(maria.get(i - 1).getDay() <= maria.get(i).getDay());
        }
        // The same name is filtered out for country 1 and found for country 2, at index 114.
        assertTrue(db.getDays("gheorghe", 1).isEmpty());
        assertEquals(114, db.getDays("gheorghe", 2).get(0).getDay());
        // No match gives an empty list rather than null.
        assertTrue(db.getDays("xyz", 1).isEmpty());
        db.close();
    }
}
