/*
 * When the stored ramadan-ended flag reads false, every onCreate calls Util.scheduleJob, which the
 * tests see leave job 0 for RamadanJobService pending.
 */
package bd.com.aamra.welinks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. Starts the RamadanJobService chain, as BootReceiver does, unless ramadan has ended.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppPreferences.getRamadanPreference(this)) {
            Util.scheduleJob(this);
        }
    }
}
