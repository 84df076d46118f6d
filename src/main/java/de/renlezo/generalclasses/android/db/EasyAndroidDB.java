/*
 * Creates an SQLite schema from an XML raw resource and wraps an SQLiteOpenHelper with small query
 * and update helpers. createDB reads the statement list through readDBCreatorStatements, then runs
 * them in passes and only starts a statement once its dependencies are met. The instance methods
 * all open the database through the wrapped helper. Each query or update compiles and binds one
 * SQL string, runs it, wraps any failure in an Exception that carries the SQL and the bound
 * values, and closes its Cursor or SQLiteStatement in a finally block.
 */
package de.renlezo.generalclasses.android.db;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXML;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EasyAndroidDB {
	/**
	 * Attribute on the root element whose value must be exactly "1" before any statement is read.
	 */
	private static final String VERSION_ATTRIBUTE_NAME = "version";
	/**
	 * Name of the single root element that readDBCreatorStatements looks up; its "statement"
	 * children become the creator statements.
	 */
	private static final String XML_ROOT_NODE_NAME = "initDB";
	/**
	 * Wrapped helper that every instance method uses to get a database; it is set once in the
	 * constructor and never reassigned.
	 */
	private SQLiteOpenHelper db;
	
	/**
	 * Rejects a null helper up front, so the instance methods can use this.db without checking it
	 * again.
	 */
	public EasyAndroidDB(SQLiteOpenHelper db) throws Exception{
		if (db==null){
			throw new Exception("db may not be null");
		}
		this.db = db;
	}
	
	/**
	 * Turns the raw resource into creator statements in document order: it opens the stream,
	 * parses it with EasyXML, checks the root version, and converts each "statement" node through
	 * EasyAndroidDBCreatorStatement.createFromXMLNode. A failure to open or parse is rethrown with
	 * the resource id or a fixed message, and the original is kept as the cause.
	 */
	private static List<EasyAndroidDBCreatorStatement> readDBCreatorStatements(Resources resources, int resourceId) throws Exception {
		List<EasyAndroidDBCreatorStatement> result = new ArrayList<EasyAndroidDBCreatorStatement>();
		
		InputStream inputStream = null;
		try {
			inputStream = resources.openRawResource(resourceId);
		} catch(Exception e){
			throw new Exception("Could not open ressorce with id " + resourceId, e);
		}
		Document mainDoc = null;
		try {
			mainDoc = EasyXML.getXMLDocument(inputStream);
		} catch (Exception e) {
			throw new Exception("Could not read document.", e);
		} finally {
			if (inputStream != null){
				inputStream.close();
			}	
		}
		Node root = EasyXML.getSingleNode(mainDoc, XML_ROOT_NODE_NAME);
		// A missing attribute also fails this check, because "1".equals(null) is false, so the
		// thrown message then reads "Unknown version: null".
		if (!"1".equals(EasyXML.getAttribute(root, VERSION_ATTRIBUTE_NAME))){
			throw new Exception("Unknown version: " + EasyXML.getAttribute(root, VERSION_ATTRIBUTE_NAME));
		}
		// Only these child nodes are turned into statements; the order of this list sets the order
		// in which createDB tries them on each pass.
		List<Node> nodeList = EasyXML.getAllNodes(root, "statement");
		for (Node node:nodeList){
			EasyAndroidDBCreatorStatement statement = EasyAndroidDBCreatorStatement.createFromXMLNode(node);
			result.add(statement);
		}
		return result;
	}
	
	/**
	 * Builds the schema on the SQLiteDatabase passed in, not through the wrapped helper, which is
	 * why it is static. Statements run in passes; a statement is skipped until dependenciesOk
	 * accepts the set of names already executed. This method opens no transaction, so if a
	 * statement fails partway, the ones already run stay applied.
	 */
	public static void createDB(SQLiteDatabase db, Resources resources, int resourceId) throws Exception{
		if (resources == null){
			throw new Exception("Passed argument resources is null");
		}
		
		List<EasyAndroidDBCreatorStatement> statements = readDBCreatorStatements(resources, resourceId);
		// Holds the names of statements that ran successfully; it is both the progress counter for
		// the outer loop and the input to each dependency check.
		Set<String> executedStatements = new TreeSet<String>();
		//repeatedly execute all statements whose dependencies have already been executed
		while (statements.size() > executedStatements.size()){
			int numberOfExecutedStatementsInThisLoop = 0;
			for (EasyAndroidDBCreatorStatement statement:statements){
				if (executedStatements.contains(statement.getName())){
					continue;
				}
				// The set grows during a pass, so a statement later in the list can see a name
				// added earlier in the same pass. With the list [A, B] and B depending on A, both
				// run in one pass; with [B, A], A runs in pass one and B in pass two.
				if (statement.dependenciesOk(executedStatements)){
					//execute this statement
					try {
						// The name is recorded only after every SQL string of the statement has
						// run, so a failure here throws before the statement counts as executed.
						executeStatement(statement, db);
					} catch(Exception e){
						throw new Exception("Could not execute statetment '" + statement + "'", e);
					}
					executedStatements.add(statement.getName());
					numberOfExecutedStatementsInThisLoop++;
				}
			}
			// A full pass that executes nothing means no remaining statement can ever be accepted,
			// for example two statements that each wait for the other; without this check the
			// outer loop would spin forever.
			if (numberOfExecutedStatementsInThisLoop==0){
				throw new Exception("Could not execute all statements due to dependencies. Open statements: " + EasyUtil.toString(statements, "\n - ", "", ""));
			}
		}
	}
	
	/**
	 * Runs the SQL strings of one creator statement in order and stops at the first one that
	 * fails; strings before it stay applied, and the error message carries the failing SQL text.
	 */
	private static void executeStatement(EasyAndroidDBCreatorStatement statement, SQLiteDatabase db) throws Exception {
		for (String sql:statement.getStatements()){
			try {
				db.execSQL(sql);
			} catch(Exception e){
				throw new Exception("Could not execute SQL >>" + sql + "<<", e);
			}
		}
	}
	
	/**
	 * Asks the helper for a database on every call; each query method below goes through here
	 * instead of caching a database object.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return this.db.getReadableDatabase();
	}
	
	/**
	 * Used by every executeUpdate overload to compile its statement; like the readable variant, it
	 * does not keep the result.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return this.db.getWritableDatabase();
	}
	
	/**
	 * Binds SQL NULL for a null Long and the value otherwise; the index is 1-based, as in
	 * SQLiteStatement.
	 */
	public void bindLongOrNull(SQLiteStatement preparedStatement, int i, Long object) throws Exception {
		if (object==null){
			preparedStatement.bindNull(i);
		} else {
			preparedStatement.bindLong(i, object);
		}
	}
	
	public void bindLongOrNull(SQLiteStatement preparedStatement, int i, Integer object) throws Exception {
		if (object==null){
			preparedStatement.bindNull(i);
		} else {
			// Unboxes the Integer and widens it to long; the null case is handled above, so the
			// unboxing never meets null here.
			preparedStatement.bindLong(i, (long)object);
		}
	}
	
	public void bindLong(SQLiteStatement preparedStatement, int i, long object) throws Exception {
		preparedStatement.bindLong(i, object);
	}
	
	/**
	 * Checks isNull first so that a NULL column comes back as null rather than as a number.
	 */
	public Long getLongOrNull(Cursor cursor, int columnIndex) throws Exception {
		if (cursor.isNull(columnIndex)){
			return null;
		} else {
			return cursor.getLong(columnIndex);
		}
	}
	
	/**
	 * Runs a query with one long argument bound to its single '?' and returns the first column of
	 * the first row. Both an empty result and a NULL in that cell give null, so callers can't tell
	 * these two cases apart.
	 */
	public Double getSingleDoubleQueryValue(String sql, long param1) throws Exception {
		Cursor cursor = null;
		try {
			try {
				// rawQuery takes only string arguments, so the long is turned into its decimal
				// text; for example 42 becomes "42".
				cursor = getReadableDatabase().rawQuery(sql, new String[]{"" + param1});
				// moveToFirst is false on an empty result, and the isNull check then never runs.
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getDouble(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = " + param1, e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Same pattern as getSingleDoubleQueryValue, but reads the cell with getString; an empty
	 * result or a NULL cell gives null.
	 */
	public String getSingleStringQueryValue(String sql, long param1) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{"" + param1});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getString(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = " + param1, e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * String variant: the argument is passed to rawQuery unchanged rather than turned into text.
	 */
	public String getSingleStringQueryValue(String sql, String param1) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{param1});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getString(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = " + param1, e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Two string arguments fill the first and second '?' in that order; the error message puts
	 * each value between >> and << so that empty strings can be seen.
	 */
	public String getSingleStringQueryValue(String sql, String param1, String param2) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{param1, param2});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getString(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = >>" + param1 + "<<" + ", param2 = >>" + param2 + "<<", e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Collects the first column of every row into a list. An empty result gives an empty list,
	 * never null. If the first row's cell is NULL, the list is also empty and later rows are not
	 * read.
	 */
	public List<Long> getLongListQueryValue(String sql, long param1) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{"" + param1});
				List<Long> result = new ArrayList<Long>();
				// The do-while shape reads the current row and then advances; moveToNext returning
				// false after the last row ends the loop.
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					while(true){
						result.add(cursor.getLong(0));
						if (!cursor.moveToNext()){
							break;
						}
					}
				} else {
					return result;
				}
				return result;
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = " + param1, e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Same as the one-argument list query but with no bound arguments; an empty array is passed,
	 * so the SQL must contain no '?'.
	 */
	public List<Long> getLongListQueryValue(String sql) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{});
				List<Long> result = new ArrayList<Long>();
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					while(true){
						result.add(cursor.getLong(0));
						if (!cursor.moveToNext()){
							break;
						}
					}
				} else {
					return result;
				}
				return result;
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<", e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the first column of the first row as a Long; an empty result or a NULL cell gives
	 * null.
	 */
	public Long getSingleLongQueryValue(String sql, long param1) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{"" + param1});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getLong(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = " + param1, e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * The string argument is concatenated with "" before binding, so the value that reaches
	 * rawQuery is its string form.
	 */
	public Long getSingleLongQueryValue(String sql, String param1) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{"" + param1});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getLong(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = >>" + param1 + "<<", e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * The int fills the first '?' as decimal text and the string fills the second.
	 */
	public Long getSingleLongQueryValue(String sql, int param1, String param2) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{"" + param1, param2});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getLong(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<, param1 = >>" + param1 + "<<" + ", param2 = >>" + param2 + "<<", e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Argument-free variant, suited to aggregate queries such as a count, whose single cell is
	 * read as a Long.
	 */
	public Long getSingleLongQueryValue(String sql) throws Exception {
		Cursor cursor = null;
		try {
			try {
				cursor = getReadableDatabase().rawQuery(sql, new String[]{});
				if (cursor.moveToFirst() && !cursor.isNull(0)){
					return cursor.getLong(0);
				} else {
					return null;
				}
			} catch(Exception e){
				throw new Exception("Could not execute query >>" + sql + "<<", e);
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Compiles the SQL, binds the values to positions 1, 2 and 3 in parameter order, and executes
	 * it; the other executeUpdate overloads follow the same steps and differ only in the types and
	 * number of values.
	 */
	public void executeUpdate(String sql, double param1, long param2, int param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindDouble(1, param1);
			preparedStatement.bindLong(2, param2);
			// An int is widened to long for bindLong; SQLite stores both as INTEGER.
			preparedStatement.bindLong(3, param3);
			// execute() is used rather than a query method, so any rows or counts the SQL returns
			// are dropped.
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, int param1, long param2, int param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.bindLong(3, param3);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, int param2, int param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.bindLong(3, param3);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Three longs and then a double at position 4; the position of each value in the SQL is fixed
	 * by the parameter order, not by its name.
	 */
	public void executeUpdate(String sql, long param1, long param2, long param3, double param4) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.bindLong(3, param3);
			preparedStatement.bindDouble(4, param4);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3 + ", param4 = " + param4, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, long param2, long param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.bindLong(3, param3);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, long param2, long param3, long param4) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.bindLong(3, param3);
			preparedStatement.bindLong(4, param4);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3 + ", param4 = " + param4, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, double param2, long param3, int param4) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindDouble(2, param2);
			preparedStatement.bindLong(3, param3);
			preparedStatement.bindLong(4, param4);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3 + ", param4 = " + param4, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, long param2, double param3, long param4) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.bindDouble(3, param3);
			preparedStatement.bindLong(4, param4);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3 + ", param4 = " + param4, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Compiles and runs SQL with no placeholders, so any values must already be written into the
	 * SQL text.
	 */
	public void executeUpdate(String sql) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<", e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, double param2) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindDouble(2, param2);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Binds the string at position 1; the error message puts the value in single quotes so that
	 * empty or blank strings can be seen.
	 */
	public void executeUpdate(String sql, String param1) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindString(1, param1);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = '" + param1 + "'", e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Each Double that is null is bound as SQL NULL; otherwise it is unboxed for bindDouble.
	 * param1 is a primitive and cannot be NULL.
	 */
	public void executeUpdate(String sql, long param1, Double param2, Double param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			if (param2 == null){
				preparedStatement.bindNull(2);
			} else {
				preparedStatement.bindDouble(2, param2);
			}
			if (param3 == null){
				preparedStatement.bindNull(3);
			} else {
				preparedStatement.bindDouble(3, param3);
			}
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = " + param3, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Mixes a nullable Double and a nullable String; each null goes to bindNull for its own
	 * position, and the other values keep theirs.
	 */
	public void executeUpdate(String sql, long param1, Double param2, String param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			if (param2 == null){
				preparedStatement.bindNull(2);
			} else {
				preparedStatement.bindDouble(2, param2);
			}
			if (param3 == null){
				preparedStatement.bindNull(3);
			} else {
				preparedStatement.bindString(3, param3);
			}
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2 + ", param3 = '" + param3 + "'", e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, double param1, long param2) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindDouble(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, long param1, long param2) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Null-safe string binding that the string-taking overloads below use; a null becomes SQL NULL
	 * at the given 1-based position.
	 */
	public void bindStringOrNull(SQLiteStatement preparedStatement, int i, String object) {
		if (object==null){
			preparedStatement.bindNull(i);
		} else {
			preparedStatement.bindString(i, object);
		}
	}
	
	/**
	 * Unlike executeUpdate(String, String), this passes its string through bindStringOrNull, so a
	 * null param2 is stored as SQL NULL.
	 */
	public void executeUpdate(String sql, long param1, String param2) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			preparedStatement.bindLong(1, param1);
			bindStringOrNull(preparedStatement, 2, param2);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = '" + param2 + "'", e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Both strings go through bindStringOrNull, so either one may be null and is then stored as
	 * SQL NULL.
	 */
	public void executeUpdate(String sql, String param1, String param2) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			bindStringOrNull(preparedStatement, 1, param1);
			bindStringOrNull(preparedStatement, 2, param2);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = '" + param1 + "', param2 = '" + param2 + "'", e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	public void executeUpdate(String sql, String param1, long param2) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			bindStringOrNull(preparedStatement, 1, param1);
			preparedStatement.bindLong(2, param2);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = " + param1 + ", param2 = " + param2, e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Three nullable strings are bound to positions 1 to 3 in parameter order.
	 */
	public void executeUpdate(String sql, String param1, String param2, String param3) throws Exception {
		SQLiteStatement preparedStatement = null;
		try {
			preparedStatement = getWritableDatabase().compileStatement(sql);
			bindStringOrNull(preparedStatement, 1, param1);
			bindStringOrNull(preparedStatement, 2, param2);
			bindStringOrNull(preparedStatement, 3, param3);
			preparedStatement.execute();
		} catch(Exception e){
			throw new Exception("Could not execute update >>" + sql + "<<, param1 = '" + param1 + "', param2 = '" + param2 + "', param3 = '" + param3 + "'", e);
		} finally {
			if (preparedStatement != null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Looks the column up by name, so the caller need not know its index; getColumnIndexOrThrow
	 * throws IllegalArgumentException for an unknown column instead of returning -1.
	 */
	public long getLong(Cursor cursor, String columnName) throws Exception {
		return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));			
	}
	
	/**
	 * Same name lookup as getLong; the value is read with getInt.
	 */
	public int getInt(Cursor cursor, String columnName) throws Exception {
		return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));			
	}
	
	/**
	 * Same name lookup; the value is read with getString.
	 */
	public String getString(Cursor cursor, String columnName) throws Exception {
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));			
	}
}
