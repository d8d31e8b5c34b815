package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/**
 * A list item click listener picked by kind. Kind 1 (a client list of the camera server, whose
 * items are maps with "address" and "useragent") copies the clicked client's address and user
 * agent to the clipboard and shows them.
 */
public final class ClientItemClickListener implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int kind;
    public final Object items;

    public ClientItemClickListener(Object owner, int kind, Object items) {
        this.owner = owner;
        this.kind = kind;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 1: {
                Map entry = (Map) ((List) items).get(position);
                String text = entry.get("address") + " " + entry.get("useragent");
                Context context = parent.getContext();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("client", text));
                }
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                return;
            }
            default:
                return;
        }
    }
}
