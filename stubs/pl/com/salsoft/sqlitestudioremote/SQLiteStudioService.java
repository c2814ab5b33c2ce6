// Stand-in for SQLiteStudio's remote database browser service (debug builds only); no registry
// serves it. It records whether it runs and serves nothing.
package pl.com.salsoft.sqlitestudioremote;

import android.content.Context;

public class SQLiteStudioService {
    private static final SQLiteStudioService INSTANCE = new SQLiteStudioService();

    private boolean running = false;

    // the instance
    public static SQLiteStudioService b() {
        return INSTANCE;
    }

    // start
    public void a(Context context) {
        running = true;
    }

    // stop
    public void a() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
