package q0;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the found printers, one row per MAC address.
 */
public class PrinterListAdapter extends ArrayAdapter<String> {

    public PrinterListAdapter(Context context, List<String> addresses) {
        super(context, android.R.layout.simple_list_item_1, addresses);
    }
}
