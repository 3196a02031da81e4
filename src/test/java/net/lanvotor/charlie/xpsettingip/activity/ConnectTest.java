package net.lanvotor.charlie.xpsettingip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.lanvotor.charlie.xpsettingipwx.R;

import org.junit.Test;

public class ConnectTest extends AppTestBase {

    private EditText select(MainActivity activity, int mode) {
        ((Spinner) activity.findViewById(R.id.connectport)).setSelection(mode);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.showET);
    }

    @Test
    public void connectionModeSetsFieldAndPickButton() throws Exception {
        MainActivity activity = startMain();
        View pick = activity.findViewById(R.id.buttonSB);

        EditText field = select(activity, 1);
        assertFalse(field.isEnabled());
        assertEquals(activity.getString(R.string.bleselect), field.getHint().toString());
        assertEquals(View.VISIBLE, pick.getVisibility());

        field = select(activity, 2);
        assertFalse(field.isEnabled());
        assertEquals(activity.getString(R.string.usbselect), field.getHint().toString());
        assertEquals(View.VISIBLE, pick.getVisibility());

        field.setText("left over");
        field = select(activity, 0);
        assertTrue(field.isEnabled());
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, pick.getVisibility());
    }
}
