// Library roles of unnamed.ViewHolderAdapter: every member but kind 8's onPreferenceChange and the second-audio onAudio (WorkManager Room schema, RecyclerView AdapterHelper callback, androidx.core FontsProvider client, androidx.webkit WebMessageListener feeding the Google Mobile Ads OMID session service, Google Mobile Ads value providers, JS engine and event dispatch, Material DockedToolbar insets and ExtendedFAB size, ViewPager2 callbacks, Media3 track-info list) and the constructors other than (int, Object), which no app code creates; moved out of the build unchanged.
import android.app.Application;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzt;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.nonagon.signalgeneration.zzbc;
import com.google.android.gms.internal.ads.zzcbv;
import com.google.android.material.dockedtoolbar.DockedToolbarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import j$.util.DesugarCollections;
import j$.util.Objects;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
    /**
     * Builds a new object on each call, chosen by kind. Kind 18 reads target as a ConfigResult2
     * and wraps its source in a Mutation tagged 19. Every other kind treats target as a
     * ValueProvider, takes the Application it yields and wraps it in a ViewContext. Like the other
     * methods here, it relies on target holding the type its kind implies; any other type fails
     * with ClassCastException.
     */
    @Override
    public Object get() {
        switch (kind) {
            case 18: {
                final ConfigResult2 config = (ConfigResult2) target;
                return new Mutation(19, (ConfigResult2) config.source);
            }
            default: {
                // The provider is asked again on every call, and nothing is cached here, so each
                // ViewContext wraps whatever the provider returns at that moment.
                Application application = (Application) ((ValueProvider) target).get();
                return new ViewContext(application);
            }
        }
    }

    /** Creates the WorkManager tables and indices. */
    public static void createTables(@NonNull SupportDatabase supportDatabase) {
        // Dependency is created before WorkSpec even though both of its foreign keys name
        // WorkSpec; SQLite accepts a foreign key that names a table not created yet. IF NOT EXISTS
        // on every table and index lets this run against a database that already has some of them
        // without failing.
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Dependency` (`work_spec_id` TEXT NOT NULL, `prerequisite_id` TEXT NOT NULL, PRIMARY KEY(`work_spec_id`, `prerequisite_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`prerequisite_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Dependency_work_spec_id` ON `Dependency` (`work_spec_id`)");
        supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Dependency_prerequisite_id` ON `Dependency` (`prerequisite_id`)");
        // Only input_merger_class_name, required_network_type and content_uri_triggers lack NOT
        // NULL, and validateTables expects exactly those three WorkSpec columns to be nullable, so
        // both places must change together.
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `WorkSpec` (`id` TEXT NOT NULL, `state` INTEGER NOT NULL, `worker_class_name` TEXT NOT NULL, `input_merger_class_name` TEXT, `input` BLOB NOT NULL, `output` BLOB NOT NULL, `initial_delay` INTEGER NOT NULL, `interval_duration` INTEGER NOT NULL, `flex_duration` INTEGER NOT NULL, `run_attempt_count` INTEGER NOT NULL, `backoff_policy` INTEGER NOT NULL, `backoff_delay_duration` INTEGER NOT NULL, `period_start_time` INTEGER NOT NULL, `minimum_retention_duration` INTEGER NOT NULL, `schedule_requested_at` INTEGER NOT NULL, `run_in_foreground` INTEGER NOT NULL, `out_of_quota_policy` INTEGER NOT NULL, `required_network_type` INTEGER, `requires_charging` INTEGER NOT NULL, `requires_device_idle` INTEGER NOT NULL, `requires_battery_not_low` INTEGER NOT NULL, `requires_storage_not_low` INTEGER NOT NULL, `trigger_content_update_delay` INTEGER NOT NULL, `trigger_max_content_delay` INTEGER NOT NULL, `content_uri_triggers` BLOB, PRIMARY KEY(`id`))");
        supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkSpec_schedule_requested_at` ON `WorkSpec` (`schedule_requested_at`)");
        supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `WorkSpec` (`period_start_time`)");
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `WorkTag` (`tag` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`tag`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkTag_work_spec_id` ON `WorkTag` (`work_spec_id`)");
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `SystemIdInfo` (`work_spec_id` TEXT NOT NULL, `system_id` INTEGER NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `WorkName` (`name` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`name`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkName_work_spec_id` ON `WorkName` (`work_spec_id`)");
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `WorkProgress` (`work_spec_id` TEXT NOT NULL, `progress` BLOB NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // long_value is the one nullable column here, and validateTables marks it the same way.
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
        // room_master_table keeps a single row with id 42 holding the identity hash string. INSERT
        // OR REPLACE makes a rerun overwrite that row instead of failing on the primary key. The
        // string is stored verbatim and is not computed by this method.
        supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        supportDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c103703e120ae8cc73c9248622f3cd1e')");
    }

    /** Compares the tables found in the database with the expected schema. */
    @NonNull
    public static SchemaCheckResult validateTables(@NonNull SupportDatabase supportDatabase) {
        // Each block builds the expected TableSchema for one table, reads the live one with
        // TableSchema.read and returns at the first mismatch, so a failed result names one table
        // even if several differ. The first ColumnSchema argument follows the primary key order in
        // createTables: work_spec_id is 1 and prerequisite_id is 2 for PRIMARY KEY(work_spec_id,
        // prerequisite_id), and non-key columns use 0.
        final HashMap<String, ColumnSchema> _columns = new HashMap<String, ColumnSchema>(2);
        // The last argument mirrors NOT NULL in the CREATE statement: true here, false only for
        // columns declared without it.
        _columns.put("work_spec_id", new ColumnSchema(1, 1, "work_spec_id", "TEXT", null, true));
        _columns.put("prerequisite_id", new ColumnSchema(2, 1, "prerequisite_id", "TEXT", null, true));
        final HashSet<ForeignKeySchema> _foreignKeys = new HashSet<ForeignKeySchema>(2);
        _foreignKeys.add(new ForeignKeySchema("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        _foreignKeys.add(new ForeignKeySchema("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("prerequisite_id"), Arrays.asList("id")));
        final HashSet<IndexSchema> _indices = new HashSet<IndexSchema>(2);
        _indices.add(new IndexSchema("index_Dependency_work_spec_id", false, Arrays.asList("work_spec_id")));
        _indices.add(new IndexSchema("index_Dependency_prerequisite_id", false, Arrays.asList("prerequisite_id")));
        final TableSchema _infoDependency = new TableSchema("Dependency", _columns, _foreignKeys, _indices);
        final TableSchema _existingDependency = TableSchema.read(supportDatabase, "Dependency");
        // The failure message embeds both schemas through string concatenation, so expected and
        // found can be compared directly from the message.
        if (!_infoDependency.equals(_existingDependency)) {
            return new SchemaCheckResult(false, "Dependency(androidx.work.impl.model.Dependency).\n"
                    + " Expected:\n" + _infoDependency + "\n"
                    + " Found:\n" + _existingDependency);
        }
        // The capacity of 25 matches the number of WorkSpec columns in createTables; it is only an
        // initial size, not a check on the count.
        final HashMap<String, ColumnSchema> _columns2 = new HashMap<String, ColumnSchema>(25);
        _columns2.put("id", new ColumnSchema(1, 1, "id", "TEXT", null, true));
        _columns2.put("state", new ColumnSchema(0, 1, "state", "INTEGER", null, true));
        _columns2.put("worker_class_name", new ColumnSchema(0, 1, "worker_class_name", "TEXT", null, true));
        _columns2.put("input_merger_class_name", new ColumnSchema(0, 1, "input_merger_class_name", "TEXT", null, false));
        _columns2.put("input", new ColumnSchema(0, 1, "input", "BLOB", null, true));
        _columns2.put("output", new ColumnSchema(0, 1, "output", "BLOB", null, true));
        _columns2.put("initial_delay", new ColumnSchema(0, 1, "initial_delay", "INTEGER", null, true));
        _columns2.put("interval_duration", new ColumnSchema(0, 1, "interval_duration", "INTEGER", null, true));
        _columns2.put("flex_duration", new ColumnSchema(0, 1, "flex_duration", "INTEGER", null, true));
        _columns2.put("run_attempt_count", new ColumnSchema(0, 1, "run_attempt_count", "INTEGER", null, true));
        _columns2.put("backoff_policy", new ColumnSchema(0, 1, "backoff_policy", "INTEGER", null, true));
        _columns2.put("backoff_delay_duration", new ColumnSchema(0, 1, "backoff_delay_duration", "INTEGER", null, true));
        _columns2.put("period_start_time", new ColumnSchema(0, 1, "period_start_time", "INTEGER", null, true));
        _columns2.put("minimum_retention_duration", new ColumnSchema(0, 1, "minimum_retention_duration", "INTEGER", null, true));
        _columns2.put("schedule_requested_at", new ColumnSchema(0, 1, "schedule_requested_at", "INTEGER", null, true));
        _columns2.put("run_in_foreground", new ColumnSchema(0, 1, "run_in_foreground", "INTEGER", null, true));
        _columns2.put("out_of_quota_policy", new ColumnSchema(0, 1, "out_of_quota_policy", "INTEGER", null, true));
        _columns2.put("required_network_type", new ColumnSchema(0, 1, "required_network_type", "INTEGER", null, false));
        _columns2.put("requires_charging", new ColumnSchema(0, 1, "requires_charging", "INTEGER", null, true));
        _columns2.put("requires_device_idle", new ColumnSchema(0, 1, "requires_device_idle", "INTEGER", null, true));
        _columns2.put("requires_battery_not_low", new ColumnSchema(0, 1, "requires_battery_not_low", "INTEGER", null, true));
        _columns2.put("requires_storage_not_low", new ColumnSchema(0, 1, "requires_storage_not_low", "INTEGER", null, true));
        _columns2.put("trigger_content_update_delay", new ColumnSchema(0, 1, "trigger_content_update_delay", "INTEGER", null, true));
        _columns2.put("trigger_max_content_delay", new ColumnSchema(0, 1, "trigger_max_content_delay", "INTEGER", null, true));
        _columns2.put("content_uri_triggers", new ColumnSchema(0, 1, "content_uri_triggers", "BLOB", null, false));
        // An empty set matches the WorkSpec CREATE statement, which declares no foreign keys.
        final HashSet<ForeignKeySchema> _foreignKeys2 = new HashSet<ForeignKeySchema>(0);
        final HashSet<IndexSchema> _indices2 = new HashSet<IndexSchema>(2);
        _indices2.add(new IndexSchema("index_WorkSpec_schedule_requested_at", false, Arrays.asList("schedule_requested_at")));
        _indices2.add(new IndexSchema("index_WorkSpec_period_start_time", false, Arrays.asList("period_start_time")));
        final TableSchema _infoWorkSpec = new TableSchema("WorkSpec", _columns2, _foreignKeys2, _indices2);
        final TableSchema _existingWorkSpec = TableSchema.read(supportDatabase, "WorkSpec");
        if (!_infoWorkSpec.equals(_existingWorkSpec)) {
            return new SchemaCheckResult(false, "WorkSpec(androidx.work.impl.model.WorkSpec).\n"
                    + " Expected:\n" + _infoWorkSpec + "\n"
                    + " Found:\n" + _existingWorkSpec);
        }
        final HashMap<String, ColumnSchema> _columns3 = new HashMap<String, ColumnSchema>(2);
        _columns3.put("tag", new ColumnSchema(1, 1, "tag", "TEXT", null, true));
        _columns3.put("work_spec_id", new ColumnSchema(2, 1, "work_spec_id", "TEXT", null, true));
        final HashSet<ForeignKeySchema> _foreignKeys3 = new HashSet<ForeignKeySchema>(1);
        _foreignKeys3.add(new ForeignKeySchema("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        final HashSet<IndexSchema> _indices3 = new HashSet<IndexSchema>(1);
        _indices3.add(new IndexSchema("index_WorkTag_work_spec_id", false, Arrays.asList("work_spec_id")));
        final TableSchema _infoWorkTag = new TableSchema("WorkTag", _columns3, _foreignKeys3, _indices3);
        final TableSchema _existingWorkTag = TableSchema.read(supportDatabase, "WorkTag");
        if (!_infoWorkTag.equals(_existingWorkTag)) {
            return new SchemaCheckResult(false, "WorkTag(androidx.work.impl.model.WorkTag).\n"
                    + " Expected:\n" + _infoWorkTag + "\n"
                    + " Found:\n" + _existingWorkTag);
        }
        final HashMap<String, ColumnSchema> _columns4 = new HashMap<String, ColumnSchema>(2);
        _columns4.put("work_spec_id", new ColumnSchema(1, 1, "work_spec_id", "TEXT", null, true));
        _columns4.put("system_id", new ColumnSchema(0, 1, "system_id", "INTEGER", null, true));
        final HashSet<ForeignKeySchema> _foreignKeys4 = new HashSet<ForeignKeySchema>(1);
        _foreignKeys4.add(new ForeignKeySchema("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        // SystemIdInfo has no CREATE INDEX in createTables, so its expected index set is empty;
        // WorkProgress below is the same.
        final HashSet<IndexSchema> _indices4 = new HashSet<IndexSchema>(0);
        final TableSchema _infoSystemIdInfo = new TableSchema("SystemIdInfo", _columns4, _foreignKeys4, _indices4);
        final TableSchema _existingSystemIdInfo = TableSchema.read(supportDatabase, "SystemIdInfo");
        if (!_infoSystemIdInfo.equals(_existingSystemIdInfo)) {
            return new SchemaCheckResult(false, "SystemIdInfo(androidx.work.impl.model.SystemIdInfo).\n"
                    + " Expected:\n" + _infoSystemIdInfo + "\n"
                    + " Found:\n" + _existingSystemIdInfo);
        }
        final HashMap<String, ColumnSchema> _columns5 = new HashMap<String, ColumnSchema>(2);
        _columns5.put("name", new ColumnSchema(1, 1, "name", "TEXT", null, true));
        _columns5.put("work_spec_id", new ColumnSchema(2, 1, "work_spec_id", "TEXT", null, true));
        final HashSet<ForeignKeySchema> _foreignKeys5 = new HashSet<ForeignKeySchema>(1);
        _foreignKeys5.add(new ForeignKeySchema("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        final HashSet<IndexSchema> _indices5 = new HashSet<IndexSchema>(1);
        _indices5.add(new IndexSchema("index_WorkName_work_spec_id", false, Arrays.asList("work_spec_id")));
        final TableSchema _infoWorkName = new TableSchema("WorkName", _columns5, _foreignKeys5, _indices5);
        final TableSchema _existingWorkName = TableSchema.read(supportDatabase, "WorkName");
        if (!_infoWorkName.equals(_existingWorkName)) {
            return new SchemaCheckResult(false, "WorkName(androidx.work.impl.model.WorkName).\n"
                    + " Expected:\n" + _infoWorkName + "\n"
                    + " Found:\n" + _existingWorkName);
        }
        final HashMap<String, ColumnSchema> _columns6 = new HashMap<String, ColumnSchema>(2);
        _columns6.put("work_spec_id", new ColumnSchema(1, 1, "work_spec_id", "TEXT", null, true));
        _columns6.put("progress", new ColumnSchema(0, 1, "progress", "BLOB", null, true));
        final HashSet<ForeignKeySchema> _foreignKeys6 = new HashSet<ForeignKeySchema>(1);
        _foreignKeys6.add(new ForeignKeySchema("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        final HashSet<IndexSchema> _indices6 = new HashSet<IndexSchema>(0);
        final TableSchema _infoWorkProgress = new TableSchema("WorkProgress", _columns6, _foreignKeys6, _indices6);
        final TableSchema _existingWorkProgress = TableSchema.read(supportDatabase, "WorkProgress");
        if (!_infoWorkProgress.equals(_existingWorkProgress)) {
            return new SchemaCheckResult(false, "WorkProgress(androidx.work.impl.model.WorkProgress).\n"
                    + " Expected:\n" + _infoWorkProgress + "\n"
                    + " Found:\n" + _existingWorkProgress);
        }
        final HashMap<String, ColumnSchema> _columns7 = new HashMap<String, ColumnSchema>(2);
        _columns7.put("key", new ColumnSchema(1, 1, "key", "TEXT", null, true));
        _columns7.put("long_value", new ColumnSchema(0, 1, "long_value", "INTEGER", null, false));
        final HashSet<ForeignKeySchema> _foreignKeys7 = new HashSet<ForeignKeySchema>(0);
        final HashSet<IndexSchema> _indices7 = new HashSet<IndexSchema>(0);
        final TableSchema _infoPreference = new TableSchema("Preference", _columns7, _foreignKeys7, _indices7);
        final TableSchema _existingPreference = TableSchema.read(supportDatabase, "Preference");
        if (!_infoPreference.equals(_existingPreference)) {
            return new SchemaCheckResult(false, "Preference(androidx.work.impl.model.Preference).\n"
                    + " Expected:\n" + _infoPreference + "\n"
                    + " Found:\n" + _existingPreference);
        }
        // Reached only after all seven tables match; room_master_table is not checked here.
        return new SchemaCheckResult(true, null);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String[] selectionArgs) {
        // Target is the client acquired by the (Context, Uri) constructor, which is null when no
        // provider matched the URI. In that case no query is made and null is returned, as also
        // happens on RemoteException, so callers must handle a null cursor. The selection is fixed
        // to "query = ?", with selectionArgs supplying the value, and no sort order or
        // cancellation signal is passed.
        ContentProviderClient content;
        if ((content = (ContentProviderClient) target) == null) {
            return null;
        }
        try {
            return content.query(uri, projection, "query = ?", selectionArgs, null, null);
        } catch (RemoteException e) {
            // The RemoteException is logged with its stack trace rather than thrown, and the
            // caller sees only the null result.
            Log.w("FontsProvider", "Unable to query the content provider", e);
            return null;
        }
    }

    @Override
    public void accept(final Object o) {
        // Success side of a callback whose effect depends on kind. Kind 20 forwards the value to
        // the SignalListenerHost, kind 24 sets the receiver's AtomicInteger state to 1, and every
        // other kind reports true to the Settings2 callback. onError mirrors these three branches
        // with an error message, -1 and false.
        int kind = this.kind;
        if (kind == 20) {
            final SignalListenerHost host = (SignalListenerHost) target;
            final zzbc zzbc = (zzbc) o;
            // The dispatch runs while holding the host's monitor, the same lock onError takes, so
            // success and error dispatches made through these two methods to one host do not
            // overlap.
            synchronized (host) {
                host.dispatch(new MultiHolder(29, zzbc));
            }
            return;
        } else if (kind == 24) {
            ((AtomicInteger) ((BaseNetworkReceiver) target).state).set(1);
            return;
        }
        // The argument is cast to zzcbv before success is reported, so a value of another type
        // fails with ClassCastException instead of reaching the callback.
        final zzcbv zzcbv = (zzcbv) o;
        ((Settings2) target).callback.onResult(true);
    }

    @Override
    public void close() {
        // Releases the provider client held as target; a null target makes this a no-op.
        // ContentProviderClient implements AutoCloseable from API 24, so on those devices the
        // first branch closes it and on older ones release() is called. Any throwable goes through
        // rethrow, so checked exceptions from close() propagate unwrapped although this method
        // declares none.
        try {
            final ContentProviderClient content;
            if ((content = (ContentProviderClient) target) != null) {
                if (content instanceof AutoCloseable) {
                    ((AutoCloseable) content).close();
                } else if (content instanceof ExecutorService) {
                    ExecutorCloser.shutdown((ExecutorService) content);
                } else {
                    content.release();
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Forwards the pager's k_2 field minus one to the PagerAccessibility target, and always
     * returns true so the action counts as handled.
     */
    @Override
    public boolean setPageSelected(@NonNull final View view) {
        ((PagerAccessibility) target).setPageSelected(((ViewPager2) view).k_2 - 1);
        return true;
    }

    /**
     * Returns the button's a0 field directly; getWidth adds the same value.
     */
    @Override
    public int getFabSpacing() {
        return ((ExtendedFloatingActionButton) target).a0;
    }

    @Override
    public void onError(final Throwable t) {
        // Kind 20 sends the throwable's message, which can be null, inside an ErrorMessage tagged
        // 5, under the same host lock as accept.
        int kind = this.kind;
        if (kind == 20) {
            final SignalListenerHost host = (SignalListenerHost) target;
            final String message = t.getMessage();
            synchronized (host) {
                host.dispatch(new ErrorMessage(message, 5));
            }
            return;
        } else if (kind == 24) {
            ((AtomicInteger) ((BaseNetworkReceiver) target).state).set(-1);
            return;
        }
        ((Settings2) target).callback.onResult(false);
    }

    @Override
    public int getHeight() {
        // getMeasuredHeight reports the last measure pass, so the value is zero before the button
        // has been measured.
        return ((ExtendedFloatingActionButton) target).getMeasuredHeight();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // A fresh params object on each call, with -2 for width and height, which is the
        // framework's WRAP_CONTENT value.
        return new ViewGroup.LayoutParams(-2, -2);
    }

    @Override
    public String[] getSupportedFeatures() {
        // A new array on each call naming the two feature strings this listener reports.
        return new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public int getWidth() {
        final ExtendedFloatingActionButton extendedFloatingActionButton = (ExtendedFloatingActionButton) target;
        // Strips the horizontal padding from the measured width and adds W and a0 back: a measured
        // width of 200, start and end padding of 16 each, W of 8 and a0 of 12 give 200 - 16 - 16 +
        // 8 + 12 = 188.
        return extendedFloatingActionButton.getMeasuredWidth() - extendedFloatingActionButton.getPaddingStart() - extendedFloatingActionButton.getPaddingEnd() + extendedFloatingActionButton.W + extendedFloatingActionButton.a0;
    }

    /**
     * Routes an operation by its type code to one of four calls on recyclerView.t, each given the
     * operation's start and count: 1 goes to Y, 2 to b0, 4 to c0 and 8 to a0. Any other code
     * returns with no effect. The codes are single bits but are compared by equality, so a
     * combined value such as 3 matches none of them.
     */
    public void dispatchAdapterUpdate(final AdapterOperation operation) {
        final RecyclerView recyclerView = (RecyclerView) target;
        int type;
        if ((type = operation.type) == 1) {
            recyclerView.t.Y(operation.start, operation.count);
            return;
        } else if (type == 2) {
            recyclerView.t.b0(operation.start, operation.count);
            return;
        } else if (type == 4) {
            recyclerView.t.c0(operation.start, operation.count);
            return;
        } else if (type != 8) {
            return;
        }
        recyclerView.t.a0(operation.start, operation.count);
    }

    /**
     * Scans the attached children in order through H, skipping null holders and those for which
     * h() is true, and returns the first whose c equals n while its view a is absent from
     * hiddenViews. A match whose view is in hiddenViews is only kept in h2 and the scan goes on,
     * so a later match outside hiddenViews is returned instead.
     */
    public androidx.recyclerview.widget.o findViewHolderForPosition(final int n) {
        final RecyclerView recyclerView = (RecyclerView) target;
        final int y = recyclerView.l.getChildCount();
        androidx.recyclerview.widget.o h = null;
        androidx.recyclerview.widget.o h2 = null;
        for (int i = 0; i < y; ++i) {
            h = RecyclerView.H(recyclerView.l.getChildAt(i));
            if (h != null && !h.h() && h.c == n) {
                if (!((ArrayList) recyclerView.l.hiddenViews).contains(h.a)) {
                    return h;
                }
                h2 = h;
            }
        }
        if (h2 != null && !((ArrayList) recyclerView.l.hiddenViews).contains(h2.a)) {
            return h2;
        }
        return null;
    }

    @Override
    public int getExtraPadding() {
        // Returns the button's W field; getWidth adds the same value.
        return ((ExtendedFloatingActionButton) target).W;
    }

    /**
     * Marks holders whose c lies in the half-open range [n, n + n2): for n = 3 and n2 = 2 that is
     * 3 and 4 but not 5. Attached children come first, skipping any for which o() is true, then
     * the entries of recyclerView.i.c, and q0 is set at the end.
     */
    public void markRangeChanged(final int n, final int n2, final Object o) {
        final RecyclerView recyclerView = (RecyclerView) target;
        final int y = recyclerView.l.getChildCount();
        final int n3 = n2 + n;
        for (int i = 0; i < y; ++i) {
            final View x = recyclerView.l.getChildAt(i);
            final androidx.recyclerview.widget.o h = RecyclerView.H(x);
            if (h != null && !h.o()) {
                final int c = h.c;
                if (c >= n && c < n3) {
                    // Each hit gets flag 2. A null payload adds flag 1024; a non-null payload is
                    // appended only while bit 0x400, which is 1024 in decimal, is clear in j.
                    h.a(2);
                    if (o == null) {
                        h.a(1024);
                    } else if ((h.j & 0x400) == 0x0) {
                        // The payload list k is created lazily on first use, and l is an
                        // unmodifiable view of that same list, so later additions to k show
                        // through l.
                        if (h.k == null) {
                            h.l = DesugarCollections.unmodifiableList(h.k = new ArrayList<>());
                        }
                        h.k.add(o);
                    }
                    ((RecyclerView.LayoutParams) x.getLayoutParams()).c = true;
                }
            }
        }
        final androidx.recyclerview.widget.l i2 = recyclerView.i;
        final ArrayList c2 = i2.c;
        // This list is walked from its last index down to 0, passing each matching index j to f;
        // going backwards keeps the lower indices still to be visited unchanged if f shortens the
        // list.
        for (int j = c2.size() - 1; j >= 0; --j) {
            final androidx.recyclerview.widget.o o2 = (androidx.recyclerview.widget.o) c2.get(j);
            if (o2 != null) {
                final int c3 = o2.c;
                if (c3 >= n && c3 < n3) {
                    o2.a(2);
                    i2.f(j);
                }
            }
        }
        recyclerView.q0 = true;
    }

    /**
     * Shifts every holder whose c is at least n by calling l(n2, false): for n = 5 and n2 = 3,
     * holders at 5 and 7 are shifted while 4 is left alone. Attached children skip holders for
     * which o() is true and set n0.f when any is shifted; the list in recyclerView.i.c has no o()
     * check. A layout is then requested and p0 is set.
     */
    public void offsetPositionsForAdd(final int n, final int n2) {
        final RecyclerView recyclerView = (RecyclerView) target;
        final int y = recyclerView.l.getChildCount();
        for (int i = 0; i < y; ++i) {
            final androidx.recyclerview.widget.o h = RecyclerView.H(recyclerView.l.getChildAt(i));
            if (h != null && !h.o() && h.c >= n) {
                h.l(n2, false);
                recyclerView.n0.f = true;
            }
        }
        final ArrayList c = recyclerView.i.c;
        for (int size = c.size(), j = 0; j < size; ++j) {
            final androidx.recyclerview.widget.o o = (androidx.recyclerview.widget.o) c.get(j);
            if (o != null && o.c >= n) {
                o.l(n2, false);
            }
        }
        recyclerView.requestLayout();
        recyclerView.p0 = true;
    }

    /**
     * Covers the inclusive range between n and n2. The holder at exactly n is shifted by n2 - n,
     * and the others by n4, which is -1 when n < n2 and +1 otherwise. Moving 2 to 5 passes +3 for
     * the holder at 2 and -1 for those at 3, 4 and 5; moving 5 to 2 passes -3 for 5 and +1 for 2,
     * 3 and 4.
     */
    public void offsetPositionsForMove(final int n, final int n2) {
        final RecyclerView recyclerView = (RecyclerView) target;
        final int y = recyclerView.l.getChildCount();
        int n3;
        int n4;
        int n5;
        if (n < n2) {
            n3 = n2;
            n4 = -1;
            n5 = n;
        } else {
            n5 = n2;
            n3 = n;
            n4 = 1;
        }
        // Unlike offsetPositionsForAdd, no o() check is made, so every non-null attached holder in
        // range is shifted.
        for (int i = 0; i < y; ++i) {
            final androidx.recyclerview.widget.o h = RecyclerView.H(recyclerView.l.getChildAt(i));
            if (h != null) {
                final int c = h.c;
                if (c >= n5 && c <= n3) {
                    if (c == n) {
                        h.l(n2 - n, false);
                    } else {
                        h.l(n4, false);
                    }
                    recyclerView.n0.f = true;
                }
            }
        }
        // The second pass rebuilds the same bounds for the list in recyclerView.i.c; when n < n2,
        // n4 keeps the -1 set in the first branch.
        final ArrayList c2 = recyclerView.i.c;
        int n6;
        int n7;
        if (n < n2) {
            n6 = n;
            n7 = n2;
        } else {
            n7 = n;
            n6 = n2;
            n4 = 1;
        }
        for (int j = 0, size = c2.size(); j < size; ++j) {
            final androidx.recyclerview.widget.o o = (androidx.recyclerview.widget.o) c2.get(j);
            if (o != null) {
                final int c3 = o.c;
                if (c3 >= n6 && c3 <= n7) {
                    if (c3 == n) {
                        o.l(n2 - n, false);
                    } else {
                        o.l(n4, false);
                    }
                }
            }
        }
        // As with an add, a layout is requested and p0 is set once both passes are done.
        recyclerView.requestLayout();
        recyclerView.p0 = true;
    }

    @Override
    public InsetsSnapshot onApplyWindowInsets(final View view, final InsetsSnapshot insetsSnapshot, final PaddingState paddingState) {
        final DockedToolbarLayout dockedToolbarLayout = (DockedToolbarLayout) target;
        final Boolean i = dockedToolbarLayout.i;
        final Boolean h = dockedToolbarLayout.h;
        if (h != null && i != null && !h && !i) {
            return insetsSnapshot;
        }
        // Only the top and bottom of the insets for mask 143 are used; left and right are ignored.
        final EdgeInsets f = insetsSnapshot.impl.getInsets(143);
        final int d = f.bottom;
        final int b = f.top;
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Top padding from the check against 0x30 applies only when h is unset and the layout fits
        // system windows; bottom padding uses 0x50 and i in the same way.
        final boolean fitsTop = DockedToolbarLayout.a(dockedToolbarLayout, layoutParams, 0x30) && h == null && dockedToolbarLayout.getFitsSystemWindows();
        final int n = 0;
        int b2;
        if (fitsTop) {
            b2 = b;
        } else {
            b2 = 0;
        }
        int n2;
        if (DockedToolbarLayout.a(dockedToolbarLayout, layoutParams, 0x50) && i == null && dockedToolbarLayout.getFitsSystemWindows()) {
            n2 = d;
        } else {
            n2 = 0;
        }
        // An explicit setting overrides the gravity-based padding.
        if (h != null) {
            b2 = n;
            if (h) {
                b2 = b;
            }
        }
        int n3 = n2;
        if (i != null) {
            n3 = n;
            if (i) {
                n3 = d;
            }
        }
        // The computed amounts are added to the stored padding and written back into paddingState
        // before being applied. With h null, i true, a bottom inset of 48 and paddingState.bottom
        // of 8, the bottom padding becomes 56 and paddingState.bottom now holds 56.
        final int n4 = b2 + paddingState.top;
        paddingState.top = n4;
        final int n5 = n3 + paddingState.bottom;
        paddingState.bottom = n5;
        view.setPaddingRelative(paddingState.start, n4, paddingState.end, n5);
        // The insets are passed on unchanged, without consuming any of them.
        return insetsSnapshot;
    }

    /**
     * Does nothing; the new index is ignored.
     */
    public void onIndexChanged(final int n) {
    }

    @Override
    public void onPostMessage(final WebView webView, final InvocationHandler invocationHandler, final Uri uri, final boolean b, final InvocationHandler invocationHandler2) {
        final WebMessageBoundaryInterface webMessageBoundaryInterface;
        final InvocationHandler[] ports = (webMessageBoundaryInterface = (WebMessageBoundaryInterface) BoundaryInterfaces.castTo(WebMessageBoundaryInterface.class, invocationHandler)).getPorts();
        // Each port handler is cast to the port boundary interface and stored as target of a new
        // TaggedHolder tagged 18, one per port in the same order.
        final TaggedHolder[] array = new TaggedHolder[ports.length];
        for (int i = 0; i < ports.length; ++i) {
            final InvocationHandler invocationHandler3 = ports[i];
            final TaggedHolder taggedHolder = new TaggedHolder(18, false);
            taggedHolder.target = (WebMessagePortBoundaryInterface) BoundaryInterfaces.castTo(WebMessagePortBoundaryInterface.class, invocationHandler3);
            array[i] = taggedHolder;
        }
        MessageData messageData;
        // With MESSAGE_PAYLOAD supported, the payload type picks the accessor: 0 for a string and
        // 1 for an array buffer. Any other type leaves messageData null, and the message is
        // dropped silently. Without that feature, getData is read instead.
        if (WebViewFeatures.MESSAGE_PAYLOAD.isSupported()) {
            final WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) BoundaryInterfaces.castTo(WebMessagePayloadBoundaryInterface.class, webMessageBoundaryInterface.getMessagePayload());
            final int type = webMessagePayloadBoundaryInterface.getType();
            if (type != 0) {
                if (type != 1) {
                    messageData = null;
                }
                else {
                    messageData = new MessageData(webMessagePayloadBoundaryInterface.getAsArrayBuffer());
                }
            }
            else {
                messageData = new MessageData(webMessagePayloadBoundaryInterface.getAsString());
            }
        }
        else {
            messageData = new MessageData(webMessageBoundaryInterface.getData());
        }
        if (messageData == null) {
            return;
        }
        final JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface = (JsReplyProxyBoundaryInterface) BoundaryInterfaces.castTo(JsReplyProxyBoundaryInterface.class, invocationHandler2);
        // The lambda supplies a new JsReplyProxyWrapper around the boundary proxy for
        // getOrCreatePeer to use when one is needed.
        final JsReplyProxyWrapper jsReplyProxyWrapper = (JsReplyProxyWrapper) jsReplyProxyBoundaryInterface.getOrCreatePeer(() -> new JsReplyProxyWrapper(jsReplyProxyBoundaryInterface));
        final JavaScriptSessionService sessionService = (JavaScriptSessionService) ((SessionServiceHolder) target).service;
        final int a = messageData.type;
        // Only string data is accepted here. Array buffer data arrives with a nonzero type and
        // raises IllegalStateException, which escapes this method because only JSONException is
        // caught below.
        if (a != 0) {
            final String s = StringUtils.concat(new StringBuilder("Wrong data accessor type detected. "),
                    a != 0 ? a != 1 ? "Unknown" : "ArrayBuffer" : "String", " expected, but got ", "String");
            throw new IllegalStateException(s);
        }
        final String b2 = messageData.text;
        try {
            // The text must be JSON with a string method and data.adSessionId. adSessionId is read
            // before method is compared, so a message without it fails even for methods that would
            // then be ignored. Any JSONException, from bad syntax or a missing key, is logged and
            // swallowed.
            final JSONObject jsonObject = new JSONObject(b2);
            final String string2 = jsonObject.getString("method");
            final String string3 = jsonObject.getJSONObject("data").getString("adSessionId");
            if (string2.equals("startSession")) {
                sessionService.startSession(string3);
                return;
            }
            // finishSession finishes and removes the session for that id. An unknown id, or any
            // method name other than the two handled, leaves the sessions map unchanged.
            if (string2.equals("finishSession")) {
                final HashMap d = sessionService.sessions;
                final JsSession session = (JsSession) d.get(string3);
                if (session != null) {
                    session.finish();
                    d.remove(string3);
                }
            }
            return;
        }
        catch (final JSONException ex) {
            SharedUtils.logError("Error parsing JS message in JavaScriptSessionService.", ex);
            return;
        }
    }

    /**
     * Does nothing; the progress value is ignored.
     */
    public void onProgressUpdated(final int n) {
    }

    /**
     * Does nothing; the position and offset are ignored.
     */
    public void onScrolled(final int n, final float n2) {
    }

    @Override
    public void rejectReference() {
        zze.zza("Rejecting reference for JS Engine.");
        if ((Boolean) zzba.zzc().a(AdConfig.JS_ENGINE_REJECT_FAILURE)) {
            ((JsEngineReference) target).reportFailure("SdkJavascriptFactory.createNewReference.FailureCallback", new IllegalStateException("Unable to create JS engine reference."));
            return;
        }
        ((JsEngineReference) target).reject();
    }

    @Override
    public void onCancel() {
        ((CancellationHandle) target).cancel();
    }


    /**
     * Sets kind 1 and leaves target null.
     */
    public ViewHolderAdapter() {
        this.kind = 1;
    }

    public ViewHolderAdapter(@NonNull final Context context, @NonNull final Uri uri) {
        // acquireUnstableContentProviderClient returns null when no provider matches the URI, and
        // query and close both allow for that. The client is held until close() is called.
        this.kind = 7;
        this.target = context.getContentResolver().acquireUnstableContentProviderClient(uri);
    }

    public ViewHolderAdapter(final FileSourceOwner owner, final File file) {
        // Stores only the file, which getFile returns; the owner is not kept.
        this.kind = 21;
        this.target = file;
    }

    public ViewHolderAdapter(final JsEngineFactory factory, final JsEngineReference reference) {
        this.kind = 22;
        this.target = reference;
        // The null check runs after both fields are set, and the factory itself is not kept.
        Objects.requireNonNull(factory);
    }

    @Override
    public TrackInfoList collectItems(final int n, final FormatGroup group, final int[] array) {
        final ItemListIterator emptyIterator = ItemList.EMPTY_ITERATOR;
        SharedUtils.checkNonNegative(4, "initialCapacity");
        Object[] array2 = new Object[4];
        int size = 0;
        for (int j = 0; j < group.length; ++j) {
            final SelectorParameters parameters = (SelectorParameters) this.target;
            final TrackInfo trackInfo = new TrackInfo(n, group, j, parameters, array[j]);
            final int n4 = array2.length;
            final int n5 = size + 1;
            final int d = CapacityUtil.expandedCapacity(n4, n5);
            if (d > n4) {
                array2 = Arrays.copyOf(array2, d);
            }
            array2[size] = trackInfo;
            size = n5;
        }
        return ItemList.fromArray(array2, size);
    }

    @Override
    public void dispatchTo(Object object) {
        switch (this.kind) {
            case 27: {
                ((AdErrorListener) object)
                        .onAdError((com.google.android.gms.ads.internal.client.zze) this.target);
                return;
            }
            case 28: {
                ((AdEventListener) object)
                        .onEvent((zzt) this.target);
                return;
            }
            default: {
                ((StatusListener) object)
                        .onStatus((StatusPayload) this.target);
                return;
            }
        }
    }

    @Override
    public File getFile() {
        return (File) (this.target);
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause, and the cast is unchecked after erasure, so the original throwable, checked or
        // not, leaves here unchanged. The RuntimeException return type only lets callers write
        // throw rethrow(e); the method never returns normally.
        throw (T) thrown;
    }
