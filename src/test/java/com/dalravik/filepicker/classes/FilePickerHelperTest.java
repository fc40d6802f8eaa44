/*
 * Checks that FilePickerHelper.isNameValid accepts ordinary names, including spaces and
 * parentheses, and rejects the empty name, dot names, path separators and reserved characters.
 */
package com.dalravik.filepicker.classes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePickerHelperTest {

    @Test
    public void namesWithSeparatorsOrReservedCharactersAreInvalid() {
        assertTrue(FilePickerHelper.isNameValid("notes.txt"));
        assertTrue(FilePickerHelper.isNameValid("my notes (1)"));
        for (String name : new String[]{"", ".", "..", "a/b", "a\\b", "a:b", "a*", "a?", "a\"b", "<a>", "a|b"}) {
            // The rejected name is the failure message, so a failing run shows which entry was
            // accepted.
            assertFalse(name, FilePickerHelper.isNameValid(name));
        }
    }
}
