/*
 * Shows, in a single text view, the "time" extra that RamadanJobService attaches to its 10 and 22
 * o'clock notifications.
 */
package bd.com.aamra.welinks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class NotificationActivity extends AppCompatActivity {
    TextView sahriIftarTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        sahriIftarTime = findViewById(R.id.tvTime);

        Bundle extras = getIntent().getExtras();
        // The extras are null when the activity starts without any; a bundle without "time" passes
        // null to setText.
        if (extras != null) {
            String value = extras.getString("time");
            sahriIftarTime.setText(value);
        }
    }
}
