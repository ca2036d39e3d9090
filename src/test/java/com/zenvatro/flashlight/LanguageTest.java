/*
 * Drives the language choice under Robolectric: each pick opens the setup list from the main
 * screen, checks which row is marked, taps a row and follows the next screen; picking back again
 * proves the first choice was kept.
 */
package com.zenvatro.flashlight;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvatro.flashlight.activity.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Picks a language on the setup screen that the setup button opens, and returns the main screen that follows. */
    private static Activity pick(Activity main, int languageID, int marked) throws Exception {
        main.findViewById(R.id.button_setup).performClick();
        Activity setup = Phone.next(main).get();
        assertEquals(SetupActivity.class, setup.getClass());
        // The ListView is taken as the first child of the content view, so the setup screen must
        // set the list as its whole layout.
        ListView list = (ListView) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(marked, list.getCheckedItemPosition());
        // Position and id are both languageID, so the row index and the stored language code must
        // match, as the next line checks.
        list.performItemClick(null, languageID, languageID);
        assertEquals(languageID, MyContextWrapper.getLanguageCode(Phone.app()));
        return Phone.next(setup).get();
    }

    @Test
    public void pickedLanguageIsStoredAndShown() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = pick(main, 2, 0);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("確定", main.getString(R.string.string_item_ok));
        main = pick(main, 0, 2);
        assertEquals("OK", main.getString(R.string.string_item_ok));
    }
}
