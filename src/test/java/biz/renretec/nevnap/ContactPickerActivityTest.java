/*
 * Starts ContactPickerActivity with a NAMES extra that maps two display names to contact URIs. It
 * checks that the rows come out in alphabetical order and that tapping a row views the URI mapped
 * to that name.
 */
package biz.renretec.nevnap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.renretec.nevnap.provider.NevnapProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {

    @Test
    public void listsTheContactsSortedAndOpensTheTappedOne() {
        // HashMap gives no order, so Kiss showing before Nagy has to come from the activity's own
        // sorting.
        HashMap<String, Uri> names = new HashMap<>();
        names.put("Nagy Zoltán", Uri.parse("content://contacts/z"));
        names.put("Kiss Zoltán", Uri.parse("content://contacts/k"));
        ContactPickerActivity activity = Robolectric.buildActivity(ContactPickerActivity.class,
                new Intent().putExtra(NevnapProvider.NAMES, names)).setup().get();

        // Each row follows its divider.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Two names give four children, so the name rows sit at indexes 1 and 3.
        assertEquals(4, list.getChildCount());
        TextView first = (TextView) list.getChildAt(1);
        assertEquals("Kiss Zoltán", first.getText().toString());
        assertEquals("Nagy Zoltán", ((TextView) list.getChildAt(3)).getText().toString());

        first.performClick();
        // The click should start a view intent whose data is the URI put in for Kiss Zoltán.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("content://contacts/k"), open.getData());
    }
}
