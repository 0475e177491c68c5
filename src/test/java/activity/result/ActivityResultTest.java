/*
 * Robolectric tests of ActivityResult: that writing to a Parcel and reading back through CREATOR
 * keeps the result code and the Intent, with or without data, and that result codes print as
 * names.
 */
package activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ActivityResult through a Parcel and its readable result code. */
@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest {

    @Test
    public void parcelRoundTripKeepsCodeAndData() {
        // two results in one parcel, so a misaligned read of the first breaks the second
        Parcel parcel = Parcel.obtain();
        new ActivityResult(Activity.RESULT_OK, new Intent("pick").putExtra("file", "a.usf")).writeToParcel(parcel, 0);
        new ActivityResult(Activity.RESULT_CANCELED, null).writeToParcel(parcel, 0);
        // Rewinds to the start so the two results are read back in the order written.
        parcel.setDataPosition(0);

        ActivityResult ok = ActivityResult.CREATOR.createFromParcel(parcel);
        ActivityResult canceled = ActivityResult.CREATOR.createFromParcel(parcel);
        // Recycled only after both reads; the created results are checked afterwards.
        parcel.recycle();
        assertEquals(Activity.RESULT_OK, ok.getResultCode());
        assertEquals("pick", ok.getData().getAction());
        assertEquals("a.usf", ok.getData().getStringExtra("file"));
        assertEquals(Activity.RESULT_CANCELED, canceled.getResultCode());
        assertNull(canceled.getData());
    }

    @Test
    public void resultCodeIsReadable() {
        assertTrue(new ActivityResult(Activity.RESULT_OK, null).toString().contains("resultCode=RESULT_OK"));
        assertEquals("RESULT_CANCELED", ActivityResult.resultCodeToString(Activity.RESULT_CANCELED));
        // RESULT_FIRST_USER is 1 and is expected to print as its decimal value rather than a name.
        assertEquals("1", ActivityResult.resultCodeToString(Activity.RESULT_FIRST_USER));
    }
}
