/*
 * Exposes a SQLite database of plans, delay records, delay reasons, statistics, daily histories
 * and sync records as an Android content provider. Each query, insert, update or delete call
 * parses its content URI with PlanProviderUriParser, which picks the table or join, adds an id
 * restriction for single-row URIs and chooses a GROUP BY. PlanDBHelper holds the DDL built in
 * onCreate and creates or upgrades the database file when it is first opened. On a fresh database
 * it also seeds a default reason, four starter plans with expiry alarms and three zeroed
 * statistics. Writes that succeed notify observers of the affected URI through the
 * ContentResolver.
 */
package com.kh.planning;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Every public URI below shares the authority registered in the matcher, so the constants and the
 * matcher must change together.
 */
public class PlanningProvider extends ContentProvider {
	
	public static final String PLAN_TABLE = "PlanTable";
	public static final String REASON_TABLE = "ReasonTable";
	public static final String DELAY_TABLE = "DelayTable";
	public static final String STATISTIC_TABLE = "StatisticTable";
	public static final String DAILY_HISTORY_TABLE = "DailyHistoryTable";
	public static final String SYNC_RECORD_TABLE = "SyncRecordTable";
	public static final String REASON_REFER_COUNT_TABLE = "ReasonReferCountTable";
	
	/**
	 * Key that update reads from the ContentValues; when present and non-empty, its text is pasted
	 * verbatim after SET and all other values in the map are ignored.
	 */
	public static final String RAW_SQL_STATEMENT = "planning_raw_sql";

	public static final Uri PLAN_URI = Uri.parse( "content://com.sampledev.planning.planprovider/plans" );
	public static final Uri REASON_URI = Uri.parse( "content://com.sampledev.planning.planprovider/reasons" );
	public static final Uri DELAY_URI = Uri.parse( "content://com.sampledev.planning.planprovider/delays" );
	public static final Uri STATISTIC_URI = Uri.parse( "content://com.sampledev.planning.planprovider/statistic" );
	public static final Uri TOP_REASON_URI = Uri.parse( "content://com.sampledev.planning.planprovider/topreasons" );
	public static final Uri DAILY_HISTORY_URI = Uri.parse( "content://com.sampledev.planning.planprovider/dailyhistories" );
	public static final Uri SYNC_URI = Uri.parse( "content://com.sampledev.planning.planprovider/syncrecords" );

	public static final String ID = "_id";
	/**
	 * Description of the default reason that PlanDBHelper.onCreate inserts first into an empty
	 * ReasonTable, so that reason gets _id 1, the default of the delay table's reason column.
	 */
	public static final String ReasonNothing = "--";

	public static final String DESCRIPTION = "p_desc";
	public static final String CREATION = "p_cr_ti";
	public static final String UPDATED = "p_update_ti";
	public static final String DURATION_PREDICTED = "p_duration_pre";
	public static final String POSTPONE_TIMES = "p_postpone_times";
	public static final String COMPLETION = "p_co_ti";
	public static final String STATE = "p_st";
	public static final String START_DATE_TYPE = "p_start_dt";
	public static final String START_DATE = "p_start_d";
	public static final String ALERT_ON_EXPIRING = "p_ex_alert";
	public static final String ALERT_ON_START = "p_start_alert";
	public static final String ACCESSORY = "p_acce";

	public static final String DELAY_PLAN_REF_ID = "d_p_id";
	public static final String DELAY_REASON_REF_ID = "d_r_id";
	public static final String DELAY_CREATION = "d_cr_ti";
	public static final String DELAY_TYPE = "d_type";
	public static final String DELAY_BEFORE = "d_v_before";
	public static final String DELAY_AFTER = "d_v_after";

	public static final String REASON_DESC = "r_desc";
	public static final String REASON_DIGEST = "r_di";
	public static final String REASON_CREATION = "r_cr_ti";

	public static final String STATISTIC_UPDATED_TIME = "s_u_ti";
	public static final String STATISTIC_TYPE = "s_type";
	public static final String STATISTIC_VALUE = "s_value";

	public static final String DAILY_HISTORY_PLAN_REF_ID = "dh_p_id";
	public static final String DAILY_HISTORY_CREATION = "dh_cr_ti";
	
	public static final String SYNC_TASK_ID = "s_t_id";
	public static final String SYNC_PLAN_REF_ID = "s_p_id";
	public static final String SYNC_FLAG = "s_flag";
	public static final String SYNC_UPDATE_TIMESTAMP = "s_up_ti";
	
	public static final String REASON_REFER_COUNT = "refer_count";
	
	/**
	 * Codes returned by the matcher; getType, getPureTable and PlanProviderUriParser each switch
	 * on them.
	 */
	private static final int ALL_PLANS = 1;
	private static final int SINGLE_PLAN = 2;
	private static final int ALL_REASONS = 3;
	private static final int SINGLE_REASON = 4;
	private static final int ALL_DELAYS = 5;
	private static final int SINGLE_DELAY = 6;
	private static final int ALL_STATISTICS = 7;
	private static final int SINGLE_STATISTIC = 8;
	private static final int TOP_REASONS = 9;
	private static final int ALL_DAILY_HISTORIES = 10;
	private static final int SINGLE_DAILY_HISTORY = 11;
	private static final int SYNC_RECORDS = 12;
	private static final int SYNC_RECORD = 13;

	private static final UriMatcher matcher;
	static {
		// NO_MATCH makes unknown URIs fall into the default branches, which throw
		// IllegalArgumentException.
		matcher = new UriMatcher( UriMatcher.NO_MATCH );
		matcher.addURI( "com.sampledev.planning.planprovider", "plans", ALL_PLANS );
		matcher.addURI( "com.sampledev.planning.planprovider", "plans/#", SINGLE_PLAN );
		matcher.addURI( "com.sampledev.planning.planprovider", "reasons", ALL_REASONS );
		matcher.addURI( "com.sampledev.planning.planprovider", "reasons/#", SINGLE_REASON );
		matcher.addURI( "com.sampledev.planning.planprovider", "delays", ALL_DELAYS );
		matcher.addURI( "com.sampledev.planning.planprovider", "delays/#", SINGLE_DELAY );
		matcher.addURI( "com.sampledev.planning.planprovider", "statistic", ALL_STATISTICS );
		matcher.addURI( "com.sampledev.planning.planprovider", "statistic/#", SINGLE_STATISTIC );
		matcher.addURI( "com.sampledev.planning.planprovider", "topreasons", TOP_REASONS );
		matcher.addURI( "com.sampledev.planning.planprovider", "dailyhistories", ALL_DAILY_HISTORIES );
		matcher.addURI( "com.sampledev.planning.planprovider", "dailyhistories/#", SINGLE_DAILY_HISTORY );
		matcher.addURI( "com.sampledev.planning.planprovider", "syncrecords", SYNC_RECORDS );
		matcher.addURI( "com.sampledev.planning.planprovider", "syncrecords/#", SYNC_RECORD );
	}

	private PlanDBHelper DbHelper;

	/**
	 * Builds a WHERE clause for the joined DelayTable, ReasonTable query that the parser produces
	 * for the delays URI with a condition. For plan_id 5 it yields "DelayTable.d_p_id==5 AND
	 * DelayTable.d_r_id==ReasonTable._id", pairing each delay of plan 5 with its reason row.
	 */
	public static String getSpecificPlanDelayWhereClause( int plan_id ) {
		return PlanningProvider.DELAY_TABLE + "." + PlanningProvider.DELAY_PLAN_REF_ID
		 + "==" + plan_id + " AND " + PlanningProvider.DELAY_TABLE + "." + PlanningProvider.DELAY_REASON_REF_ID
		 + "==" + PlanningProvider.REASON_TABLE + "." + PlanningProvider.ID;
	}

	/**
	 * Only builds the DDL and the helper; no table exists until the first getReadableDatabase or
	 * getWritableDatabase call opens the file and SQLiteOpenHelper runs onCreate or onUpgrade.
	 */
	@Override
	public boolean onCreate() {

		String SqlPlanTableCreation =
			"create table " + PLAN_TABLE + " (" + ID + " integer primary key autoincrement, "
			+ DESCRIPTION + " text not null, "
			+ CREATION + " long not null, "
			+ UPDATED + " long not null, "
			+ DURATION_PREDICTED + " integer not null, "
			+ COMPLETION + " long, "
			+ STATE + " integer not null, "
			+ START_DATE_TYPE + " integer not null, "
			+ START_DATE + " long not null, "
			+ ALERT_ON_EXPIRING + " integer not null, "
			+ POSTPONE_TIMES + " integer, "
			+ ALERT_ON_START + " integer not null, "
			+ ACCESSORY + " text"
			+ ");";

		String SqlReasonTableCreation = "create table " + REASON_TABLE + " ("
		 + ID + " integer primary key autoincrement, "
		 + REASON_DESC + " text not null, "
		 + REASON_CREATION + " long not null, "
		 + REASON_DIGEST + " text not null unique);";

		String SqlDelayTableCreation = "create table " + DELAY_TABLE + " ("
		 + ID + " integer primary key autoincrement, "
		 + DELAY_TYPE + " integer not null, "
		 + DELAY_BEFORE + " long not null, "
		 + DELAY_AFTER + " long not null, "
		 + DELAY_CREATION + " long not null, "
		 + DELAY_REASON_REF_ID + " int default 1, "
		 + DELAY_PLAN_REF_ID + " integer not null,"
		 + "foreign key("+DELAY_PLAN_REF_ID+") references "+PLAN_TABLE+"("+ID+")"
		 + ");";

		// The unique type column allows one row per statistic key, so inserting a key that
		// initStatistics already seeded fails.
		String SqlStatisticTableCreation = "create table " + STATISTIC_TABLE + " ("
		 + ID + " integer primary key autoincrement, "
		 + STATISTIC_TYPE + " integer unique, "
		 + STATISTIC_VALUE + " long, "
		 + STATISTIC_UPDATED_TIME + " long);";

		String SqlDailyHistoryTableCreation = "create table " + DAILY_HISTORY_TABLE + " ("
		 + ID + " integer primary key autoincrement, "
		 + DAILY_HISTORY_CREATION + " text not null, "
		 + DAILY_HISTORY_PLAN_REF_ID + " integer not null,"
		 + "foreign key("+DAILY_HISTORY_PLAN_REF_ID+") references "+PLAN_TABLE+"("+ID+")"
		 + ");";
		
		String SqlSyncRecordsTableCreation = "create table " + SYNC_RECORD_TABLE + " ("
			+ ID + " integer primary key autoincrement, "
			+ SYNC_PLAN_REF_ID + " integer not null, "
			+ SYNC_TASK_ID + " text not null, "
			+ SYNC_FLAG + " integer, "
			+ SYNC_UPDATE_TIMESTAMP + " long not null"
			 + ");";

		// PlanDBHelper.onCreate executes these statements in array order. When the file's stored
		// version is below Constants.DBVersion, onUpgrade runs instead.
		DbHelper = new PlanDBHelper( getContext(), "planning.db", Constants.DBVersion, new String[]{
				SqlPlanTableCreation,
				SqlReasonTableCreation,
				SqlDelayTableCreation,
				SqlStatisticTableCreation,
				SqlDailyHistoryTableCreation,
				SqlSyncRecordsTableCreation
		} );
		return true;
	}

	/**
	 * The caller's selection is merged into the parser's condition and added with appendWhere, so
	 * null is passed as the selection below. selectionArgs still bind any ? placeholders inside
	 * that merged text.
	 */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

		SQLiteQueryBuilder sql_builder = new SQLiteQueryBuilder();

		PlanProviderUriParser parser = new PlanProviderUriParser( uri, selection );

		sql_builder.setTables( parser.getTableName() );

		String condition = parser.getCondition();
		if ( condition != null && !condition.isEmpty() )
			sql_builder.appendWhere( condition );

		SQLiteDatabase db = DbHelper.getReadableDatabase();

		// The parser's GROUP BY collapses join duplicates to one row per id; for top reasons it is
		// null, so the subquery's rows pass through ungrouped.
		return sql_builder.query( db, projection, null, selectionArgs, parser.getGroupBy(), null, sortOrder );
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {

		// Only the table name is used here, so an empty selection is enough; the id segment of a
		// single-row URI is ignored.
		PlanProviderUriParser parser = new PlanProviderUriParser( uri, "" );

		SQLiteDatabase db = DbHelper.getWritableDatabase();
		long id = db.insert( parser.getTableName(), null, values );

		Uri inserted;

		// SQLiteDatabase.insert returns -1 on failure. Null is then returned and no observer is
		// notified. Otherwise the new row id is appended, e.g. plans plus id 7 gives .../plans/7.
		if ( id < 0 )
			inserted = null;
		else {
			inserted = ContentUris.withAppendedId( uri, id );
			getContext().getContentResolver().notifyChange( inserted, null, false );
		}
		return inserted;
	}

	/**
	 * Either runs a raw UPDATE built from RAW_SQL_STATEMENT or a normal ContentValues update, then
	 * notifies observers of the given URI in both cases. For plans/3 with raw text
	 * "p_postpone_times=p_postpone_times+1", the SQL becomes "UPDATE PlanTable SET
	 * p_postpone_times=p_postpone_times+1 WHERE _id=3", an expression that bound ContentValues
	 * cannot express.
	 */
	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {

		SQLiteDatabase db = DbHelper.getWritableDatabase();

		PlanProviderUriParser parser = new PlanProviderUriParser( uri, selection );

		int updated_count;

		String condition = parser.getCondition();
		String rawSql = values.getAsString( RAW_SQL_STATEMENT );

		if ( rawSql != null && !rawSql.isEmpty() ) {

			String updateSql = "UPDATE " + parser.getTableName() + " SET " + rawSql;

			if ( condition != null && !condition.isEmpty() )
				updateSql += " WHERE " + condition;

			// The two-argument execSQL rejects a null bind array, hence the empty array when no
			// selectionArgs are given.
			db.execSQL( updateSql, selectionArgs == null ? new Object[0] : selectionArgs );
			// execSQL reports no row count, so this path returns 1 however many rows the WHERE
			// matched.
			updated_count = 1;
		} else
			updated_count = db.update( parser.getTableName(), values, condition, selectionArgs );

		// Notification fires even when no row changed.
		getContext().getContentResolver().notifyChange( uri, null, false );

		return updated_count;
	}

	/**
	 * The table comes from getPureTable rather than the parser, so a delay list URI with a
	 * selection deletes from DelayTable alone instead of the delay-reason join. The parser still
	 * supplies the condition, e.g. delays/9 deletes "_id=9" from DelayTable.
	 */
	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {

		SQLiteDatabase db = DbHelper.getWritableDatabase();

		PlanProviderUriParser parser = new PlanProviderUriParser( uri, selection );

		int deleted_count = db.delete( getPureTable( uri ), parser.getCondition(), selectionArgs );

		getContext().getContentResolver().notifyChange( uri, null, false );

		return deleted_count;
	}

	/**
	 * List URIs get a cursor.dir type and id URIs a cursor.item type. Top reasons has only a dir
	 * type.
	 */
	@Override
	public String getType( Uri uri ) {

		String mimeType;

		switch ( matcher.match( uri ) ) {

		case ALL_PLANS:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.plan";
			break;
		case SINGLE_PLAN:
			mimeType = "vnd.android.cursor.item/vnd.sampledev.planning.plan";
			break;
		case ALL_REASONS:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.reason";
			break;
		case SINGLE_REASON:
			mimeType = "vnd.android.cursor.item/vnd.sampledev.planning.reason";
			break;
		case ALL_DELAYS:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.delay";
			break;
		case SINGLE_DELAY:
			mimeType = "vnd.android.cursor.item/vnd.sampledev.planning.delay";
			break;
		case ALL_STATISTICS:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.statistic";
			break;
		case SINGLE_STATISTIC:
			mimeType = "vnd.android.cursor.item/vnd.sampledev.planning.statistic";
			break;
		case TOP_REASONS:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.topreasons";
			break;
		case ALL_DAILY_HISTORIES:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.dailyhistories";
			break;
		case SINGLE_DAILY_HISTORY:
			mimeType = "vnd.android.cursor.item/vnd.sampledev.planning.dailyhistories";
			break;
		case SYNC_RECORDS:
			mimeType = "vnd.android.cursor.dir/vnd.sampledev.planning.syncrecords";
			break;
		case SYNC_RECORD:
			mimeType = "vnd.android.cursor.item/vnd.sampledev.planning.syncrecords";
			break;
		default:
			throw new IllegalArgumentException( "Unknwon URI:" + uri );
		}
		return mimeType;
	}

	/**
	 * Maps each list or single URI to its one base table for delete. Top reasons has no case here,
	 * so deleting through it throws.
	 */
	private String getPureTable( Uri uri ) {

		String tableName;

		switch ( matcher.match( uri ) ) {

		case ALL_PLANS:
		case SINGLE_PLAN:
			tableName = PLAN_TABLE;
			break;
		case ALL_REASONS:
		case SINGLE_REASON:
			tableName = REASON_TABLE;
			break;
		case ALL_DELAYS:
		case SINGLE_DELAY:
			tableName = DELAY_TABLE;
			break;
		case ALL_STATISTICS:
		case SINGLE_STATISTIC:
			tableName = STATISTIC_TABLE;
			break;
		case ALL_DAILY_HISTORIES:
		case SINGLE_DAILY_HISTORY:
			tableName = DAILY_HISTORY_TABLE;
			break;
		case SYNC_RECORDS:
		case SYNC_RECORD:
			tableName = SYNC_RECORD_TABLE;
			break;
		default:
			throw new IllegalArgumentException( "Illegal uri:" + uri );
		}

		return tableName;
	}

	/**
	 * Turns a URI plus caller selection into three query parts: a FROM clause, a WHERE condition
	 * and a GROUP BY column. Every URI the matcher knows is accepted; any other throws from the
	 * constructor.
	 */
	private static class PlanProviderUriParser {

		/**
		 * An empty id_ means a list URI; single_ marks URIs that ended in a numeric id.
		 */
		private String id_ = "";
		private String condition_ = "";
		private String table_name_ = "";
		/**
		 * The default groups by the bare _id; cases that may involve more than one table override
		 * it.
		 */
		private String groupBy = PlanningProvider.ID;
		private boolean single_ = false;

		public PlanProviderUriParser( Uri uri, String selection ) {

			List< String > uri_path = uri.getPathSegments();

			switch ( matcher.match( uri ) ) {
			case ALL_PLANS:
				table_name_ = PlanningProvider.PLAN_TABLE;
				break;
			case SINGLE_PLAN:
				table_name_ = PlanningProvider.PLAN_TABLE;
				// The "#" pattern only matches digits, so segment 1 is a numeric id, e.g. plans/12
				// gives segments [plans, 12] and id "12".
				id_ = uri_path.get( 1 );
				single_ = true;
				break;
			case ALL_REASONS:
				table_name_ = PlanningProvider.REASON_TABLE;
				groupBy = PlanningProvider.REASON_TABLE + '.' + PlanningProvider.ID;
				break;
			case SINGLE_REASON:
				table_name_ = PlanningProvider.REASON_TABLE;
				id_ = uri_path.get( 1 );
				single_ = true;
				break;
			case ALL_DELAYS:
				table_name_ = PlanningProvider.DELAY_TABLE;
				break;
			case SINGLE_DELAY:
				table_name_ = PlanningProvider.DELAY_TABLE;
				id_ = uri_path.get( 1 );
				single_ = true;
				break;
			case ALL_STATISTICS:
				table_name_ = PlanningProvider.STATISTIC_TABLE;
				break;
			case SINGLE_STATISTIC:
				table_name_ = PlanningProvider.STATISTIC_TABLE;
				id_ = uri_path.get( 1 );
				single_ = true;
				break;
			case TOP_REASONS:
				// FROM clause pairing ReasonTable with a subquery that counts delays per reason,
				// sorted by count descending and aliased ReasonReferCountTable. The comma makes a
				// cross join, so the caller's selection must link ReasonReferCountTable.d_r_id to
				// ReasonTable._id. Delays referring to reasons 1, 1 and 2 give subquery rows (1,
				// 2) and (2, 1). No GROUP BY is used.
				table_name_ = PlanningProvider.REASON_TABLE + ", "
					+ "(Select " + PlanningProvider.DELAY_REASON_REF_ID + ", COUNT(" + PlanningProvider.DELAY_REASON_REF_ID + ") as " + PlanningProvider.REASON_REFER_COUNT
					 + " from " + PlanningProvider.DELAY_TABLE + " group  by " + PlanningProvider.DELAY_REASON_REF_ID + " order by " + REASON_REFER_COUNT + " desc)" + " as " + PlanningProvider.REASON_REFER_COUNT_TABLE ;
				groupBy = null;
				break;
			case ALL_DAILY_HISTORIES:
				table_name_ = PlanningProvider.DAILY_HISTORY_TABLE;
				break;
			case SINGLE_DAILY_HISTORY:
				table_name_ = PlanningProvider.DAILY_HISTORY_TABLE;
				id_ = uri_path.get( 1 );
				single_ = true;
				break;
			case SYNC_RECORDS:
				table_name_ = PlanningProvider.SYNC_RECORD_TABLE;
				break;
			case SYNC_RECORD:
				table_name_ = PlanningProvider.SYNC_RECORD_TABLE;
				id_ = uri_path.get( 1 );
				single_ = true;
				break;
			default:
				throw new IllegalArgumentException( "Illegal uri:" + uri );
			}

			// The caller's selection is wrapped in parentheses so an OR inside it cannot escape
			// the id restriction. plans/4 with "p_st=2" gives "_id=4 AND (p_st=2)". With no id,
			// the selection is used unchanged, including null.
			if ( !id_.isEmpty() )
				condition_ = PlanningProvider.ID + "=" + id_ + ( TextUtils.isEmpty( selection ) ? "" : " AND (" + selection + ")" );
			else
				condition_ = selection;

			// Only a delay list query with a condition becomes a join, so the condition can name
			// ReasonTable columns as getSpecificPlanDelayWhereClause does. GROUP BY is then
			// qualified because a bare _id would be ambiguous between the two tables.
			if ( table_name_ == PlanningProvider.DELAY_TABLE && !single_ && !TextUtils.isEmpty( condition_ ) ) {
				// join the reason table
				groupBy = PlanningProvider.DELAY_TABLE + '.' + PlanningProvider.ID;
				table_name_ = PlanningProvider.DELAY_TABLE + ", " + PlanningProvider.REASON_TABLE;
			}
		}

		public String getCondition() {
			return condition_;
		}

		public String getTableName() {
			return table_name_;
		}

		public String getGroupBy() {
			return groupBy;
		}

	}

	/**
	 * Non-static so that its methods can reach the provider's getContext for resources and the
	 * application's alarm manager.
	 */
	public class PlanDBHelper extends SQLiteOpenHelper {

		private String SqlCreations[];

		public PlanDBHelper( Context context, String db_name, int db_version, String[] sqlCreations ) {
			super( context, db_name, null, db_version );
			SqlCreations = sqlCreations;
		}

		@Override
		public void onCreate( SQLiteDatabase db ) {
			// Runs only when the database file is first created. It creates the tables in array
			// order and then inserts the default reason, whose digest fills the unique not-null
			// column. It then seeds the starter plans and statistics; the reason must come first
			// to receive _id 1.
			for ( String sql : SqlCreations )
				db.execSQL( sql );

			// insert default reason
			db.execSQL( "INSERT INTO " + REASON_TABLE + "(" +
			 REASON_DESC + "," +
			 REASON_DIGEST + "," +
			 REASON_CREATION + ") VALUES (\"" +
			 ReasonNothing + "\",\"" + Helper.getDigest( ReasonNothing ) + "\"," + Helper.getCurrentMs() + ")" );

			createHelperPlans( db );

			initStatistics( db );
		}

		/**
		 * Ignores both version numbers and always applies the same steps. It adds the UPDATED and
		 * ACCESSORY columns to PlanTable, stamps every existing plan's UPDATED with the current
		 * time, and creates the sync table. This requires a database that has none of these yet;
		 * otherwise the ALTER or CREATE throws. Added columns carry no NOT NULL, unlike the
		 * fresh-install DDL.
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int old_version, int new_version ) {
			db.execSQL( "alter table " + PLAN_TABLE + " add column " + PlanningProvider.UPDATED + " long;" );
			db.execSQL( "alter table " + PLAN_TABLE + " add column " + PlanningProvider.ACCESSORY + " text;" );
			//fill in the UPDATED column with current time
			db.execSQL( "update " + PlanningProvider.PLAN_TABLE + " set " + PlanningProvider.UPDATED + "=" + Helper.getCurrentMs());
			
			String SqlSyncRecordsTableCreation = "create table " + SYNC_RECORD_TABLE + " ("
					 + ID + " integer primary key autoincrement, "
					 + SYNC_PLAN_REF_ID + " integer not null, "
					 + SYNC_TASK_ID + " text not null, "
					 + SYNC_FLAG + " integer, "
					 + SYNC_UPDATE_TIMESTAMP + " long not null"
					 + ");";
			db.execSQL( SqlSyncRecordsTableCreation );
		}

		/**
		 * The id argument is not written to the table; it is only passed to the alarm. It matches
		 * the row's _id because createHelperPlans inserts into a freshly created, empty PlanTable
		 * in the order 1 to 4. The fixed values set state 2, expiry alert 1, start alert 0, a
		 * predicted duration of 30 and start date type 0. Both the start date and UPDATED take
		 * startTime. The alarm fires at startTime plus 1,800,000 ms, i.e. 30 minutes.
		 */
		private void insertPlan( int id,
			SQLiteDatabase db,
			String description,
			long createTime,
			long startTime ) {

			db.execSQL( "INSERT INTO " + PLAN_TABLE + "(" +
			 DESCRIPTION + "," +
			 CREATION + "," +
			 STATE + "," +
			 ALERT_ON_EXPIRING + "," +
			 ALERT_ON_START + "," +
			 DURATION_PREDICTED + "," +
			 START_DATE_TYPE + "," +
			 START_DATE + "," +
			 UPDATED + ") VALUES (\"" +
			 description + "\"," +
			 createTime + "," +
			 "2,"
			 + "1,0,30,0," +
			 startTime + "," +
			 startTime + ")" );

			( ( PlanningApp ) getContext().getApplicationContext() ).getPlanAlarmManager().addPlanExpireAlarm( id, 30 * 60 * 1000 + startTime );
		}

		/**
		 * Values are concatenated into the SQL as numbers; a duplicate key violates the unique
		 * type column and makes execSQL throw.
		 */
		private void insertStatistics( SQLiteDatabase db, int key, int value, long updatedTime ) {
			db.execSQL( "INSERT INTO " + STATISTIC_TABLE + "(" +
			 STATISTIC_TYPE + "," +
			 STATISTIC_VALUE + "," +
			 STATISTIC_UPDATED_TIME + ")" +
			 " VALUES(" + key + "," + value + "," + updatedTime + ");" );
		}

		/**
		 * All three seeded statistics start at 0 and share one timestamp.
		 */
		private void initStatistics( SQLiteDatabase db ) {

			long currentTime = Helper.getCurrentMs();
			insertStatistics( db, Constants.StatisticAbandonCount, 0, currentTime );
			insertStatistics( db, Constants.StatisticCompletedCount, 0, currentTime );
			insertStatistics( db, Constants.StatisticNewDayFlag, 0, currentTime );
		}

		/**
		 * Creation time is the exact current time, while the start time is rounded down to the
		 * half hour. 14:47:12.345 becomes 14:30:00.000, and 14:12:05 becomes 14:00:00.000. All
		 * four starter plans share both values.
		 */
		private void createHelperPlans( SQLiteDatabase db ) {

			Calendar current = Calendar.getInstance();
			long currentTime = current.getTimeInMillis();

			if ( current.get( Calendar.MINUTE ) >= 30 )
				current.set( Calendar.MINUTE, 30 );
			else
				current.set( Calendar.MINUTE, 0 );

			current.set( Calendar.SECOND, 0 );
			current.set( Calendar.MILLISECOND, 0 );
			long start = current.getTimeInMillis();

			insertPlan( 1, db, getContext().getResources().getString( R.string.handed_helper ), currentTime, start );
			insertPlan( 2, db, getContext().getResources().getString( R.string.filter_helper ), currentTime, start );
			insertPlan( 3, db, getContext().getResources().getString( R.string.sidebar_helper ), currentTime, start );
			insertPlan( 4, db, getContext().getResources().getString( R.string.plan_helper ), currentTime, start );

		}
	}

}
