/*
 * Creates and migrates the app's local SQLite database. onCreate builds every table in one pass,
 * already holding all the columns the upgrade steps would add. onUpgrade picks a list of schema
 * steps, first by the target version and then by the stored version, and runs them in a fixed
 * order. The steps are private helpers that either CREATE a table or ALTER one to add columns;
 * some first look for the column through isFieldExist, and two refill serverTable's test date
 * parts by parsing each row's TestTime. getDataBase opens the writable database once and keeps it
 * in a static field that every instance returns.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Subclass of the framework's open helper: on the first open, the framework compares the version
 * given to the constructor with the one stored in the file. It calls onCreate for an empty file
 * and onUpgrade for an older one.
 */
public class DbHelper extends SQLiteOpenHelper {

	// ------------------------DB
	// define-----------------------------------

	public static final String DB_NAME = "RSMultipleServerUpload";

	/**
	 * Highest version handled by onUpgrade, whose outer switch lists targets 7 through 25. A new
	 * schema step needs a new outer case that repeats every older list and appends the new step to
	 * each.
	 */
	public static final int DB_VERSION = 25;

	// shared by all helper instances.
	public static SQLiteDatabase db;

	/**
	 * Lazily opens the writable database and caches it. The method is synchronized, so two threads
	 * calling it on the same instance do not both open it. The first call is where onCreate or
	 * onUpgrade runs, so an exception from a schema step surfaces from this call.
	 */
	public synchronized SQLiteDatabase getDataBase() {

		// The handle is static and shared across instances. Once any helper has opened it, later
		// calls return that same handle, whatever name or version this instance was built with.
		if (db == null) {
			return db = this.getWritableDatabase();
		}
		return db;

	}

	/**
	 * Name and version go straight to the framework, which rejects a version below 1. The version
	 * chosen here decides whether onCreate or onUpgrade runs, and which outer case of onUpgrade is
	 * taken.
	 */
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {

		super(context, name, factory, version);
	}

	/**
	 * Runs only when the file has no schema yet, and inside the framework's transaction. It
	 * creates serverTable and dataTable with the columns that the ALTER steps would add, and
	 * creates the tables the upgrade adds later. No upgrade step is ever applied to a fresh
	 * database, so each layout here must match what the upgrade path produces.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// addedServerTable has no upgrade step, so changing its layout here alone leaves older
		// databases with the old columns. SQLite does not enforce VARCHAR or NVARCHAR lengths;
		// these types only give the columns text affinity.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_ADDED
				+ "(id Integer PRIMARY KEY AUTOINCREMENT,WebServiceName VARCHAR(50),"
				+ "RegionName NVARCHAR(50),WebIP VARCHAR(200),WebPort VARCHAR(20),ServerIP VARCHAR(200),"
				+ "ServerPort VARCHAR(20),Flag INTEGER,WebFlag INTEGER,Province NVARCHAR(20),TransFlag INTEGER,"
				+ "ServerType INTEGER,IsMainServer INTEGER,SerialNoRelation TEXT,IsNeedCheck INTEGER,UserName VARCHAR(50),Password VARCHAR(50))");

		// dataTable already has IsDownload here, the column that alertColumnIsDownload adds to
		// databases older than version 9.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_FILE
				+ "(FileId INTEGER PRIMARY KEY AUTOINCREMENT,PileNo VARCHAR(50),TestTime VARCHAR(25),"
				+ "GPSIsValid INTEGER,GPSLatitude DOUBLE,GPSLongitude DOUBLE,"
				+ "PileLength FLOAT,PileDiameter VARCHAR(20),ConcreteStrength VARCHAR(10),"
				+ "MachineId VARCHAR(40),ReceiveTime INTEGER,FileSign VARCHAR(150),"
				+ "Data TEXT,FileType INTEGER,FileName VARCHAR(40),SerialNo VARCHAR(40),"
				+ "IsOutPut Integer,WorkLicenseNo VARCHAR(30),IsDownload INTEGER)");

		// serverTable is created with every column the upgrade adds: MachineId, IsJoint, the Test
		// and Upload date parts, ProjectName, PileLength, GpsValid and Remark. isFieldExist
		// therefore finds them all in this statement's stored text. On an upgraded table the added
		// columns come last, so columns must be looked up by name, as
		// addValueYearMonthDayInServerTable does with getColumnIndex.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_SERVER
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileId INTEGER,"
				+ "PileNo VARCHAR(50),TestTime VARCHAR(25),FileName VARCHAR(40),"
				+ "FileType INTEGER,RegionName NVARCHAR(40),ServerType INTEGER,"
				+ "IsMainServer INTEGER,IsUploaded INTEGER,SerialNo VARCHAR(32),"
				+ "UserName VARCHAR(30),Password VARCHAR(30),ReceiveTime INTEGER,"
				+ "MachineId VARCHAR(40),IsJoint INTEGER,TestYear INTEGER,TestMonth INTEGER,TestDay Integer,"
				+ "UploadTime INTEGER,UploadYear INTEGER,UploadMonth INTEGER,ProjectName VARCHAR(60),"
				+ "PileLength FLOAT,GpsValid TINYINT,UploadDay INTEGER,Remark NVARCHAR(100))");

		// The log table has no upgrade step, so changing its layout here alone does not reach
		// databases created earlier.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_LOG
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,ServerId INTEGER,MachineId VARCHAR(40),"
				+ "RegionName NVARCHAR(50),Message NVARCHAR(100),ResultCode INTEGER,"
				+ "FileName VARCHAR(30),PileNo VARCHAR(20),UploadTime VARCHAR(30),"
				+ "TestTime VARCHAR(30))");

		// HaveShowed is declared TINYINT. Because the type name contains INT, SQLite gives the
		// column integer affinity.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_FAILEDFILE
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileName VARCHAR(40),"
				+ "MachineId NVARCHAR(30),ReceiveTime INTEGER,HaveShowed TINYINT)");

		// originFile also has no upgrade step. Its leading space inside the SQL string has no
		// effect.
		db.execSQL(" CREATE TABLE " + TABLE_NAME_ORIGIN_FILE
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,data text,mapIndex INTEGER)");

		// Same statement as addPitSyncronTable, which the upgrade runs only for databases at
		// version 6. The two texts must stay identical.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_PIT_FILE
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,directory VARCHAR(200),"
				+ "fileName VARCHAR(50),fileSize INTEGER," +
				"attribute VARCHAR(20),date INTEGER,time INTEGER," +
				"machineId VARCHAR(20),fileStatus TINYINT)");

		// Same statement as addNewTable, which upgrades from versions 6 to 13 run. The column
		// Proince must be queried by exactly that name.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_SANHE_SERVER
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,Proince VARCHAR(10),RegionName VARCHAR(50),IP VARCHAR(100),"
				+ "customId VARCHAR(20),etpId VARCHAR(100))");


		// Unlike addNbTaskInfoTable, this has no IF NOT EXISTS, which does not matter here because
		// onCreate only runs on an empty database. LONG is not a SQLite type keyword, so FileId
		// gets numeric affinity.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_TASK_INFO
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileId LONG,Rwbh VARCHAR(150),Ypbh VARCHAR(150),Gcmc VARCHAR(150))");

		// Same statement as addTableHsyzProjectTable, which upgrades from versions 6 to 19 run.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_PROJECT_INFO
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,sgbwName NVARCHAR(200),sydate VARCHAR(20),SYLX VARCHAR(50)," +
				"projectName VARCHAR(200),rwdno VARCHAR(100),createTime VARCHAR(40))");

		// Declaring id INTEGER PRIMARY KEY without AUTOINCREMENT makes id the rowid. SQLite may
		// then hand out the id of a deleted last row again. The layout matches
		// addSbQrCodeScanResultTable.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_SB_QR_CODE
				+ "(id  INTEGER PRIMARY KEY,machineId VARCHAR(32),password VARCHAR(32),status TINYINT,operateTime INTEGER)");


		//add machine record table
		addMachineRecordTable(db);

		//add machine status scpy table
		addMachineRecordScpy(db);

		// The last three tables come from the same helpers the upgrade uses for targets 23, 24 and
		// 25, so those layouts cannot differ between fresh and upgraded databases.
		addRemoteMachineTable(db);
	}

	/**
	 * Cumulative migration: the outer switch on newVersion chooses a block, and the inner switch
	 * on oldVersion runs every step added after that stored version, oldest first. For example,
	 * stored 22 with target 25 runs addMachineRecordTable, then addMachineRecordScpy, then
	 * addRemoteMachineTable. A stored version below 6 matches no inner case and runs nothing, but
	 * the framework still records the new version. An exception from any step propagates out of
	 * the framework's upgrade transaction, so the stored version stays as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// each target version applies every step missing since the old version
		switch (newVersion) {

		// Target 7 adds only the pit file table, and only when starting from version 6.
		case 7:

			// No default here; any other stored version passes through without a step.
			switch (oldVersion) {
			case 6:

				addPitSyncronTable(db);
				break;
			}

			break;

		// Target 8 appends MachineId on serverTable after the version 7 step.
		case 8:

			switch (oldVersion) {

			// From 6, the pit table is created first, then the column is added, following the
			// order in which the versions introduced them.
			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				break;

			case 7:

				alertColumnMachineId(db);
				break;

			default:

				break;
			}

			break;

		// Target 9 appends IsDownload on dataTable.
		case 9:

			switch (oldVersion) {

			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				break;

			case 7:

				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				break;

			case 8:

				alertColumnIsDownload(db);
				break;

			default:
				break;
			}

			break;

		// Target 10 appends IsJoint on serverTable.
		case 10:

			switch (oldVersion) {

			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				break;

			case 7:

				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				break;

			case 8:

				alertColumnIsDownload(db);

				alertColumnIsJoint(db);
				break;

			// A version 9 database lacks only IsJoint, so that is the whole list.
			case 9:

				alertColumnIsJoint(db);
				break;

			default:

				break;
			}

			break;

		// Target 11 appends alertColumnDate, which adds TestYear, TestMonth and TestDay to
		// serverTable and fills them from TestTime in the same call.
		case 11:

			switch (oldVersion) {

			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 7:

				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 8:

				alertColumnIsDownload(db);

				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 9:

				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			// From 10, only the date columns and their backfill are needed.
			case 10:

				alertColumnDate(db);
				break;

			default:

				break;
			}

			break;

		// Target 12 adds no column. For stored versions up to 10 the lists equal target 11's,
		// because alertColumnDate already fills the values.
		case 12:

			switch (oldVersion) {

			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 7:

				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 8:

				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 9:

				alertColumnIsJoint(db);
				alertColumnDate(db);
				break;

			case 10:

				alertColumnDate(db);
				break;

			case 11:

				// At version 11 the date columns already exist, so only the backfill runs,
				// rewriting TestYear, TestMonth and TestDay from TestTime on every row.
				addValueYearMonthDayInServerTable(db);
				break;

			default:

				break;
			}

			break;

		// Target 13 appends alertColumnUploadTime. That call adds four columns without checking
		// for them first, so it is listed only for stored versions up to 12.
		case 13:

			switch (oldVersion) {

			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				break;

			case 7:

				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				break;

			case 8:

				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				break;

			case 9:

				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				break;

			case 10:

				alertColumnDate(db);
				alertColumnUploadTime(db);
				break;

			// From 11 the backfill is repeated before the upload columns are added, as in the
			// target 12 block.
			case 11:

				addValueYearMonthDayInServerTable(db);
				alertColumnUploadTime(db);
				break;

			case 12:

				alertColumnUploadTime(db);
				break;

			default:

				break;
			}

			break;

		// Target 14 appends addNewTable, whose unguarded CREATE means it appears only for stored
		// versions up to 13.
		case 14:

			switch (oldVersion) {

			case 6:

				addPitSyncronTable(db);
				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			case 7:

				alertColumnMachineId(db);
				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			case 8:

				alertColumnIsDownload(db);
				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			case 9:

				alertColumnIsJoint(db);
				alertColumnDate(db);
				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			case 10:

				alertColumnDate(db);
				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			case 11:

				addValueYearMonthDayInServerTable(db);
				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			case 12:

				alertColumnUploadTime(db);
				addNewTable(db);
				break;

			// A version 13 database already has the upload columns, so only sanheNewServer is
			// created.
			case 13:

				addNewTable(db);
				break;

			default:

				break;
			}

			break;




		// Target 15 appends checkFiledExist, which adds whichever of UploadYear, UploadMonth and
		// UploadDay is still absent. On paths that just ran alertColumnUploadTime it finds all
		// three and adds nothing.
		case 15:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					break;

				// A version 14 database gets only the guarded check. It adds upload date columns
				// only where they are missing; UploadTime is not part of the check.
				case 14:
					checkFiledExist(db);
					break;

				default:

					break;
			}

			break;

		// Target 16 repeats target 15's lists. There is no entry for stored 15, so 15 to 16 falls
		// to default and changes nothing in the schema.
		case 16:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);

					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					break;

				case 14:
					checkFiledExist(db);
					break;

				default:

					break;
			}

			break;


		// Target 17 appends ningboTaskInfo. In this block each call is wrapped so that an
		// exception from it is printed, and the steps already run still stand. The statement
		// itself uses IF NOT EXISTS.
		case 17:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					// Caught and printed rather than rethrown, so a failure here does not abort
					// the upgrade, and the stored version still becomes 17.
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// A version 14 database needs the upload date check before the task table, as in
				// targets 15 and 16.
				case 14:
					checkFiledExist(db);
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// Stored versions 15 and 16 share one list, because neither needs more than the
				// task table to reach 17.
				case 15:
				case 16:
					try {
						addNbTaskInfoTable(db);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:

					break;
			}

			break;

		// From target 18 on, the task table call is no longer wrapped, so any exception from it
		// aborts the upgrade. IF NOT EXISTS keeps it from failing when the table is already there.
		case 18:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);

					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					break;

				// A version 17 database already has ningboTaskInfo. The call is listed anyway, and
				// IF NOT EXISTS turns it into a no-op, so 17 to 18 changes nothing in the schema.
				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					break;

				default:

					break;
			}

			break;

		// Target 19 appends ProjectName, PileLength and GpsValid on serverTable. Each is added
		// only when isFieldExist does not find it.
		case 19:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;
				// From 18, only the three guarded columns are added.
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					break;

				default:

					break;
			}

			break;

		// Target 20 appends hsyzProjectInfo with an unguarded CREATE TABLE, so the step appears
		// only for stored versions up to 19.
		case 20:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					break;
				// A version 19 database gets only the project info table.
				case 19:
					addTableHsyzProjectTable(db);
					break;

				default:

					break;
			}

			break;


		// Target 21 appends alertColumnRemark, which adds Remark to serverTable and then
		// recomputes the test date parts of every row. It comes after alertColumnDate in each
		// list, because that backfill needs the TestYear, TestMonth and TestDay columns.
		case 21:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;
				case 19:
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					break;
				// From 20, the list is the Remark column plus the date backfill. The backfill
				// relies on the test date columns that have been present since version 11.
				case 20:
					alertColumnRemark(db);
					break;

				default:
					break;
			}

			break;



		// Target 22 appends sbqrcode through an unguarded CREATE.
		case 22:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;
				case 19:
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;
				case 20:
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);
					break;
				// A version 21 database gets only the sbqrcode table.
				case 21:
					addSbQrCodeScanResultTable(db);
					break;

				default:

					break;
			}

			break;



		// Target 23 appends machine_record, created by the same helper that onCreate calls.
		case 23:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;
				case 19:
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;
				case 20:
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;
				case 21:
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);
					break;

				// From 22, only machine_record is created.
				case 22:

					//add machine record table
					addMachineRecordTable(db);
					break;

				default:

					break;
			}

			break;



		// Target 24 appends machine_record_scpy after machine_record.
		case 24:
			switch (oldVersion) {

				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;
				case 19:
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;
				case 20:
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;
				case 21:
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				case 22:

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				// A version 23 database already has machine_record, so only the scpy table is
				// created.
				case 23:

					//add machine status scpy table
					addMachineRecordScpy(db);
					break;

				default:

					break;
			}

			break;

		// Target 25, equal to DB_VERSION, appends remote_machine. Each inner case lists the full
		// tail of steps from its stored version onward.
		case 25:
			switch (oldVersion) {

				// From 6, all sixteen steps run in the order the versions introduced them. The two
				// date backfills both run: one inside alertColumnDate and one inside
				// alertColumnRemark.
				case 6:

					addPitSyncronTable(db);
					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 7:

					alertColumnMachineId(db);
					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 8:

					alertColumnIsDownload(db);
					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 9:

					alertColumnIsJoint(db);
					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 10:

					alertColumnDate(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 11:

					addValueYearMonthDayInServerTable(db);
					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 12:

					alertColumnUploadTime(db);
					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 13:

					addNewTable(db);
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 14:
					checkFiledExist(db);
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				case 15:
				case 16:
				case 17:
					addNbTaskInfoTable(db);
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;
				case 18:
					addColumnProjectNamePileLengthGpsValidInServerInfoTable(db);
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;
				case 19:
					addTableHsyzProjectTable(db);
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;
				case 20:
					alertColumnRemark(db);
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;
				case 21:
					addSbQrCodeScanResultTable(db);

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				// From 22, the three machine tables are created in the same order as in onCreate.
				case 22:

					//add machine record table
					addMachineRecordTable(db);

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				// From 23, machine_record already exists, so its unguarded CREATE is left out.
				case 23:

					//add machine status scpy table
					addMachineRecordScpy(db);

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				// From 24, only remote_machine is created.
				case 24:

					//add remote machine table
					addRemoteMachineTable(db);
					break;

				// Any stored version below 6 runs no step here.
				default:

					break;
			}

			break;

		}

	}

	/**
	 * Creates sanheNewServer with the same text as onCreate. Without IF NOT EXISTS it throws if
	 * the table is already there.
	 */
	private void addNewTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_SANHE_SERVER
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,Proince VARCHAR(10),RegionName VARCHAR(50),IP VARCHAR(100),"
				+ "customId VARCHAR(20),etpId VARCHAR(100))");
	}

	// add pit table.
	private void addPitSyncronTable(SQLiteDatabase db) {

		// Pit file list, created only on upgrades from version 6. It is unguarded like the other
		// CREATE helpers.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_PIT_FILE
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,directory VARCHAR(200),"
				+ "fileName VARCHAR(50),fileSize INTEGER," +
				"attribute VARCHAR(20),date INTEGER,time INTEGER," +
				"machineId VARCHAR(20),fileStatus TINYINT)");
	}

	// add field MachineId to table serverTable
	private void alertColumnMachineId(SQLiteDatabase db) {

		// Declares MachineId as VARCHAR(20), while onCreate uses VARCHAR(40). SQLite ignores the
		// length, so the two columns behave alike. Existing rows hold NULL in the new column.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column MachineId VARCHAR(20)");

	}

	// add field IsDownload to table dataTable
	private void alertColumnIsDownload(SQLiteDatabase db) {

		// Adds IsDownload to dataTable. Existing rows read NULL until written.
		db.execSQL("alter table " + TABLE_NAME_FILE
				+ " add column IsDownload INTEGER");

	}

	// add field IsJoint to table serverTable
	private void alertColumnIsJoint(SQLiteDatabase db) {

		// Adds IsJoint to serverTable. Like the other unguarded ALTERs, it throws if the column
		// already exists.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column IsJoint INTEGER");

	}

	// add column testyear, testmonth, testday to serverTable
	private void alertColumnDate(SQLiteDatabase db) {

		// add year.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column TestYear INTEGER");

		// add month.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column TestMonth INTEGER");

		// add day.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column TestDay INTEGER");

		// add value.
		addValueYearMonthDayInServerTable(db);
	}


	// add column Remark
	private void alertColumnRemark(SQLiteDatabase db) {

		// Adds Remark without checking for it first, so it must run at most once per database.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column Remark NVARCHAR(100)");

		// Recomputes the test date parts for every serverTable row. This needs TestYear, TestMonth
		// and TestDay to exist, which holds on every path because alertColumnDate runs earlier in
		// the same list or the stored version is already 11 or higher.
		addValueYearMonthDayInServerTable(db);
	}


	// add year month day value in server table.
	private void addValueYearMonthDayInServerTable(SQLiteDatabase db) {

		// Reads only id and TestTime, with no filter or order, so every row is visited and the
		// cost grows with the table.
		Cursor cs = db.query(TABLE_NAME_SERVER, new String[] { "id",
				"TestTime" }, null, null, null, null, null);

		// The finally closes the cursor even when an update or lookup throws.
		try {

		// One ContentValues serves all rows. Reuse works because all three keys are put again on
		// each pass, so no value from an earlier row is carried into the next update.
		ContentValues cv = new ContentValues();

		while (cs.moveToNext()) {

			// The row's id becomes the key of the update below.
			long idLong = cs.getLong(cs.getColumnIndex("id"));

			// Starts as three zeros, so a row whose TestTime cannot be parsed is written with 0
			// for year, month and day.
			int[] arr = new int[3];

			// TimeUtil turns the TestTime string into an array, and its first three entries are
			// read below. Any exception it throws is printed and leaves arr at zeros, so the row
			// is still updated.
			try {
				arr = TimeUtil
						.getYearMonthDayByTimeString(cs.getString(cs
								.getColumnIndex("TestTime")));
			} catch (Exception e) {
				// Swallowed so that one bad TestTime does not stop the backfill of the remaining
				// rows or abort the upgrade.
				e.printStackTrace();
			}

			// Index 0 goes to year, 1 to month and 2 to day. This order must match what TimeUtil
			// returns.
			cv.put("TestYear", arr[0]);
			cv.put("TestMonth", arr[1]);
			cv.put("TestDay", arr[2]);

			// Updates by id with a bound argument. The id is the primary key, so each pass changes
			// at most one row.
			db.update(TABLE_NAME_SERVER, cv, " id = ? ",
					new String[] { String.valueOf(idLong) });

		}
		} finally {
			// Closing here releases the cursor before the next upgrade step runs.
			cs.close();
		}
	}

	/**
	 * Adds four columns, each without checking for it first. If the table already has one of them,
	 * that ALTER throws and aborts the whole upgrade, which is why only the lists for stored
	 * versions up to 12 include this call.
	 */
	private void alertColumnUploadTime(SQLiteDatabase db) {

		// add year.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column UploadYear INTEGER");

		// add month.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column UploadMonth INTEGER");

		// add day.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column UploadDay INTEGER");

		// add time.
		db.execSQL("alter table " + TABLE_NAME_SERVER
				+ " add column UploadTime INTEGER");
	}


	//check field
	private void checkFiledExist(SQLiteDatabase db) {


		// Each column is tested separately, so a table that has UploadYear but lacks UploadMonth
		// gets only the missing ones added.
		if ( !isFieldExist(db,TABLE_NAME_SERVER,"UploadYear")) {
			// add year.
			db.execSQL("alter table " + TABLE_NAME_SERVER	+ " add column UploadYear INTEGER");
		}

		// Same guarded pattern for the month column.
		if ( !isFieldExist(db,TABLE_NAME_SERVER,"UploadMonth")) {
			// add month.
			db.execSQL("alter table " + TABLE_NAME_SERVER	+ " add column UploadMonth INTEGER");
		}

		// Same guarded pattern for the day column.
		if ( !isFieldExist(db,TABLE_NAME_SERVER,"UploadDay")) {
			// add day.
			db.execSQL("alter table " + TABLE_NAME_SERVER	+ " add column UploadDay INTEGER");
		}

	}


	//add columns ProjectName, PileLength, GpsValid to serverTable
	private void addColumnProjectNamePileLengthGpsValidInServerInfoTable(SQLiteDatabase db) {

		// Guarded like checkFiledExist, so the target 19 step can run on a table that already has
		// some of these columns without an ALTER failing.
		if ( !isFieldExist(db,TABLE_NAME_SERVER,"ProjectName")) {
			// add project name.
			db.execSQL("alter table " + TABLE_NAME_SERVER	+ " add column ProjectName VARCHAR(60)");
		}

		if ( !isFieldExist(db,TABLE_NAME_SERVER,"PileLength")) {
			// add pile length.
			db.execSQL("alter table " + TABLE_NAME_SERVER	+ " add column PileLength FLOAT");
		}

		if ( !isFieldExist(db,TABLE_NAME_SERVER,"GpsValid")) {
			// add gps valid.
			db.execSQL("alter table " + TABLE_NAME_SERVER	+ " add column GpsValid TINYINT");
		}

	}

	//add table hsyzProjectTable
	private void addTableHsyzProjectTable(SQLiteDatabase db) {

		//add table hsyzProjectTable
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_PROJECT_INFO
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,sgbwName NVARCHAR(200),sydate VARCHAR(20),SYLX VARCHAR(50)," +
				"projectName VARCHAR(200),rwdno VARCHAR(100),createTime VARCHAR(40))");

	}

	//add table nb task info table
	private void addNbTaskInfoTable(SQLiteDatabase db){

		// IF NOT EXISTS makes this a no-op when the table is present. The target 18 to 25 blocks
		// rely on this for stored version 17.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME_TASK_INFO
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileId LONG,Rwbh VARCHAR(150),Ypbh VARCHAR(150),Gcmc VARCHAR(150))");

	}

	/**
	 * 检查表中某字段是否存在
	 * @param tableName
	 * @param filedName
	 */
	private boolean isFieldExist(SQLiteDatabase db, String tableName, String filedName){

		// Starts true and changes to false only when the statement text lacks the name.
		boolean result=true;
		String sqlValue=null;

		// Reads the CREATE TABLE statement that SQLite keeps in sqlite_master. ALTER TABLE ADD
		// COLUMN appends the new column definition to that text, so added columns are found too.
		// tableName is formatted directly into the quotes, so it must not contain a single quote.
		String sql=String.format("select sql from sqlite_master where type = 'table' and name = '%s'",tableName);

		// The query returns at most one row, because table names are unique in sqlite_master.
		Cursor cursor=db.rawQuery(sql,null);

		try {

			// Guards the read against a null cursor; sqlValue then stays null.
			if(cursor!=null){

				// No row means no table of that name exists, and sqlValue stays null.
				if(cursor.moveToFirst()){

					// The sql column holds the full CREATE text for the table.
					sqlValue=cursor.getString(cursor.getColumnIndex("sql"));

				}

			}

		} finally {

			// The cursor is closed before the text is examined, so nothing stays open on an early
			// return.
			if (cursor != null) {
				cursor.close();
			}

		}

		// A missing table is reported as a missing column.
		if(sqlValue==null){

			return false;

		}else{

			// A case-sensitive substring test over the whole statement. For example, "GpsValid" is
			// found in "GpsValid TINYINT", and a name that appears only inside a longer column
			// name also counts as present.
			if(!sqlValue.contains(filedName)){

				result=false;
			}

		}

		// True only when the table exists and its stored text contains the name.
		return result;
	}

	//add table sbqrcode
	private void addSbQrCodeScanResultTable(SQLiteDatabase db){

		// Creates sbqrcode with an unguarded CREATE, listed only for stored versions up to 21. id
		// is the rowid, as in onCreate.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_SB_QR_CODE
				+ "(id  INTEGER PRIMARY KEY,machineId VARCHAR(32),password VARCHAR(32),status TINYINT,operateTime INTEGER)");
	}


	//add machine connect record.
	private void addMachineRecordTable(SQLiteDatabase db){

		//machine connect record table.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_MACHINE_RECORD
				+ "(id  INTEGER PRIMARY KEY,machineId VARCHAR(32),connectType TINYINT,lastConnectTime INTEGER,status TINYINT)");
	}


	//add machine status scpy.
	private void addMachineRecordScpy(SQLiteDatabase db){

		//machine status table.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_MACHINE_RECORD_SCPY
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,machineId VARCHAR(50),status TINYINT,lastModifiedTime INTEGER)");
	}

	//add remote machine table.
	private void addRemoteMachineTable(SQLiteDatabase db){

		// Creates remote_machine with an unguarded CREATE, called from onCreate and from every
		// target 25 list. id INTEGER PRIMARY KEY makes id the rowid, so an insert without an id
		// gets one assigned.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME_REMOTE_MACHINE
				+ "(id  INTEGER PRIMARY KEY,machineId VARCHAR(32),password VARCHAR(32),lastConnectTime INTEGER)");

	}


	//server serverTable fileds.
	public static final String TABLE_NAME_SERVER = "serverTable";

	// data table.
	public static final String TABLE_NAME_FILE = "dataTable";

	// log table.
	public static final String TABLE_NAME_LOG = "uploadLogTable";

	// failed file table.
	public static final String TABLE_NAME_FAILEDFILE = "failedFileTable";

	// added-serverinfo-table.
	public static final String TABLE_NAME_ADDED = "addedServerTable";

	// origin-file-table.
	public static final String TABLE_NAME_ORIGIN_FILE = "originFile";

	// file-intro-table.
	public static final String TABLE_NAME_FILE_INTRO = "fileIntro";

	// file-data-table.
	public static final String TABLE_NAME_FILE_DATA = "fileData";

	// pit-table.
	public static final String TABLE_NAME_PIT_FILE = "pitFileList";

	// sanhe-new-server-table.
	public static final String TABLE_NAME_SANHE_SERVER = "sanheNewServer";

	// ningbo-task-info-table.
	public static final String TABLE_NAME_TASK_INFO = "ningboTaskInfo";

	//hsyz ProjectInfo Table.
	public static final String TABLE_NAME_PROJECT_INFO = "hsyzProjectInfo";

	//hsyz sb qr code Table.
	public static final String TABLE_NAME_SB_QR_CODE = "sbqrcode";

	//machine status table
	public static final String TABLE_NAME_MACHINE_RECORD = "machine_record";

	//machine status scpy table
	public static final String TABLE_NAME_MACHINE_RECORD_SCPY = "machine_record_scpy";


	//remote machine table
	public static final String TABLE_NAME_REMOTE_MACHINE = "remote_machine";

}
