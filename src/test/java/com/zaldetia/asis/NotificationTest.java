/*
 * Tests the notification page of MainActivity, reached either from btn_notif or by launching with
 * the fragment_notif extra. The first test pages the list from 10 to 12 rows, then taps the top
 * row and checks that it is marked read on the server and shown grey once reopened. The second
 * covers an expired token, JSON and HTML error replies, and a token the server rejects. The third
 * covers retry buttons after an unreadable reply and after a refresh that gets no answer. list()
 * waits until a first row is bound, and colour() reads a row's background to tell read from
 * unread.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.activity.Login;
import com.zaldetia.asis.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationTest extends AppTestBase {
    /** The list_notif of a, once its first row is on screen. */
    private RecyclerView list(Activity a) {
        // A one-element array lets the lambda store the found list, since a lambda cannot assign a
        // local variable.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(waitFor(() -> (list[0] = a.findViewById(R.id.list_notif)) != null && list[0].findViewHolderForAdapterPosition(0) != null));
        return list[0];
    }

    /**
     * The card_parent background must be a ColorDrawable, or the cast throws; the tests expect
     * white for an unread row and #EEEEEE for a read one.
     */
    private int colour(RecyclerView list, int position) {
        return ((ColorDrawable) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_parent).getBackground()).getColor();
    }

    @Test
    public void listPagesAndTapMarksReadAndReopensOnIt() throws Exception {
        MainActivity main = launch(MainActivity.class, login(TEKNISI));
        main.findViewById(R.id.btn_notif).performClick();
        RecyclerView list = list(main);
        assertEquals("Notification", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(10, list.getAdapter().getItemCount());
        // Reaching row 9, the last of the first page of 10, makes the list fetch more, and the
        // count settles at 12.
        list.scrollToPosition(9);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 12));

        // After the scroll to 9 the holder for row 0 may have been recycled, so the test scrolls
        // back and waits for it to be bound again.
        list.scrollToPosition(0);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("A trouble visit at Lab Sentosa was set for you.", ((TextView) row.findViewById(R.id.txt_message)).getText().toString());
        assertEquals(Color.WHITE, colour(list, 0));
        row.findViewById(R.id.card_parent).performClick();
        Intent reopen = started();
        // Row 0 is notification 12, and its read flag is set by a request made after the tap,
        // hence the wait.
        JSONObject notification = server.find("notification", "notification_id", "12");
        assertTrue(waitFor(() -> notification.optInt("notification_read") == 1));

        MainActivity again = launch(MainActivity.class, reopen);
        assertEquals("Notification", ((TextView) again.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.parseColor("#EEEEEE"), colour(list(again), 0));
    }

    @Test
    public void listRefreshesTokenAndHandlesServerErrors() throws Exception {
        Intent intent = login(TEKNISI).putExtra("fragment_notif", "1");
        String token = session().get_token();
        server.expireTokens();
        assertEquals(10, list(launch(MainActivity.class, intent)).getAdapter().getItemCount());
        assertNotEquals(token, session().get_token());

        // The message is nested as a list under a field name, and the toast shows its text alone.
        server.failNext("/notification/list", 500, "{\"success\":false,\"message\":{\"notification\":[\"Notifications are down\"]}}");
        launch(MainActivity.class, intent);
        assertTrue(waitFor(() -> "Notifications are down".equals(toast())));

        server.failNext("/notification/list", 500, "<html><body>500</body></html>");
        MainActivity main = launch(MainActivity.class, intent);
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(10, list(main).getAdapter().getItemCount());

        session().refresh_token("unknown");
        launch(MainActivity.class, intent);
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void listOffersARetryWhenTheReplyIsUnreadableOrTheRefreshFails() throws Exception {
        Intent intent = login(TEKNISI).putExtra("fragment_notif", "1");
        server.failNext("/notification/list", 200, "<html>Notifications</html>");
        MainActivity first = launch(MainActivity.class, intent);
        Button retry = retryOf(R.string.msg_server_error);
        assertFalse(first.findViewById(R.id.progress_list).isShown());
        retry.performClick();
        assertEquals(10, list(first).getAdapter().getItemCount());
        server.expireTokens();
        server.drop("/auth/refresh", true);
        MainActivity main = launch(MainActivity.class, intent); // 401, and the refresh gets no answer
        retry = retryOf(R.string.msg_no_internet);
        server.drop("/auth/refresh", false);
        retry.performClick();
        assertEquals(10, list(main).getAdapter().getItemCount());
    }
}
