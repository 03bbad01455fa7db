/*
 * Builds SQL text and a matching bind array by reflecting over bean properties, then runs it
 * through a JdbcTemplate that setDataSource or setJdbcTemplate must supply first. Reads go through
 * executeQuery, and fill turns each row map into a DATA bean and its KEY bean. Writes become an
 * OrmSqlStatement from insertStatement, updateStatement or deleteStatement, then run through
 * executeUpdate, or through executeBatch for lists. Every JDBC failure surfaces as a
 * greenFrameDBErrorSignal with code DBError, and each statement is logged at debug level before it
 * runs.
 */
package kr.co.dormerex.greenframe.orm;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import kr.co.dormerex.greenframe.exception.greenFrameDBErrorSignal;
import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;
import kr.co.dormerex.greenframe.fos.greenflow.BpelLogger;
import kr.co.dormerex.greenframe.orm.info.DataInfo;
import kr.co.dormerex.greenframe.orm.info.KeyInfo;
import kr.co.dormerex.greenframe.orm.service.CommonService;
import kr.co.dormerex.greenframe.orm.support.OrmSqlStatement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.core.GenericTypeResolver;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;
import org.springframework.util.ReflectionUtils;

/**
 * CommonService over JDBC. The table of a DATA class is its simple name; its key columns are the
 * bean properties of its KEY and its other columns the DATA's own properties (all but key).
 * Values are always bound as parameters. A condition is what follows WHERE; one that already
 * starts with WHERE is taken as it is.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class OrmStandardEngine<KEY extends KeyInfo, DATA extends DataInfo> implements CommonService<KEY, DATA> {

	private static final String DB_ERROR = "DBError";
	// A single mapper shared by every engine and every call, since the field is static.
	private static final GenericRowMapper rowMapper = new GenericRowMapper();

	private Log log = LogFactory.getLog(getClass());
	private JdbcTemplate jdbcTemplate;
	/** The DATA class the subclass fixes; key lookups have only the KEY to go by. */
	private Class<?> dataType;

	public OrmStandardEngine() {
		// Resolves KEY and DATA from the concrete subclass, and index 1 is DATA. If the engine is
		// used raw or the arguments cannot be resolved, dataType stays null, so selectByKey,
		// selectByKeyForUpdate and delete by key need a subclass that fixes both type arguments.
		Class[] types = GenericTypeResolver.resolveTypeArguments(getClass(), OrmStandardEngine.class);
		dataType = (types == null) ? null : types[1];
	}

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public List<DATA> select(String condition, Object[] bindSet, Class<?> dataClass) throws greenFrameDBErrorSignal {
		// The key class is the resolved return type of dataClass.getKey(), so a DATA with a
		// concrete key type yields that class to instantiate.
		Class<?> keyClass = GenericTypeResolver.resolveReturnType(ClassUtils.getMethodIfAvailable(dataClass, "getKey"), dataClass);
		List<DATA> list = new ArrayList<DATA>();
		// Each row fills two beans: the DATA from its own properties and the KEY from the key
		// columns of the same row.
		for (Map<String, Object> row : executeQuery("SELECT * FROM " + dataClass.getSimpleName() + where(condition), bindSet)) {
			DATA data = (DATA) fill(dataClass, row);
			data.setKey((KeyInfo) fill(keyClass, row));
			list.add(data);
		}
		return list;
	}

	public DATA selectByKey(KEY key) throws greenFrameDBErrorSignal {
		return selectByKey(key, "");
	}

	public DATA selectByKeyForUpdate(KEY key) throws greenFrameDBErrorSignal {
		return selectByKey(key, " FOR UPDATE");
	}

	public int update(DATA info) throws greenFrameDBErrorSignal {
		return executeUpdate(updateStatement(info));
	}

	public int[] update(List<DATA> infoList) throws greenFrameDBErrorSignal {
		List<OrmSqlStatement> statements = new ArrayList<OrmSqlStatement>();
		for (DATA info : infoList)
			statements.add(updateStatement(info));
		return executeBatch(statements);
	}

	public int update(DATA info, String condition, Object[] bindSet) throws greenFrameDBErrorSignal {
		return executeUpdate(updateStatement(info, condition, bindSet));
	}

	public int insert(DATA info) throws greenFrameDBErrorSignal {
		return executeUpdate(insertStatement(info));
	}

	public int[] insert(List<DATA> infoList) throws greenFrameDBErrorSignal {
		List<OrmSqlStatement> statements = new ArrayList<OrmSqlStatement>();
		for (DATA info : infoList)
			statements.add(insertStatement(info));
		return executeBatch(statements);
	}

	public int delete(KEY key) throws greenFrameDBErrorSignal {
		return executeUpdate(deleteStatement(key));
	}

	public int[] delete(List<KEY> keyList) throws greenFrameDBErrorSignal {
		List<OrmSqlStatement> statements = new ArrayList<OrmSqlStatement>();
		for (KEY key : keyList)
			statements.add(deleteStatement(key));
		return executeBatch(statements);
	}

	public int delete(String condition, Object[] bindSet, Class<?> dataClass) throws greenFrameDBErrorSignal {
		return executeUpdate(new OrmSqlStatement("DELETE FROM " + dataClass.getSimpleName() + where(condition), bindSet));
	}

	private DATA selectByKey(KEY key, String lock) {
		OrmSqlStatement keyCondition = keyCondition(key);
		// The lock text joins the key condition before where() adds WHERE. For example, key
		// property lotId and class Lot give "SELECT * FROM Lot WHERE lotId = ? FOR UPDATE". When
		// several rows match, only the first is returned.
		List<DATA> list = select(keyCondition.getQuery() + lock, keyCondition.getBindSet(), dataType);
		return list.isEmpty() ? null : list.get(0);
	}

	private OrmSqlStatement insertStatement(DATA info) {
		List<Object> args = new ArrayList<Object>();
		// Key columns come first, then data columns, and args receives the values in the same
		// order, so the placeholder count equals args.size(). For example, key lotId and data qty
		// give "(lotId, qty) VALUES (?, ?)".
		String columns = columns(info.getKey(), "", ", ", args) + ", " + columns(info, "", ", ", args);
		return new OrmSqlStatement("INSERT INTO " + info.getClass().getSimpleName() + " (" + columns + ") VALUES ("
				+ StringUtils.repeat("?", ", ", args.size()) + ")", args.toArray());
	}

	private OrmSqlStatement updateStatement(DATA info) {
		OrmSqlStatement keyCondition = keyCondition(info.getKey());
		return updateStatement(info, keyCondition.getQuery(), keyCondition.getBindSet());
	}

	private OrmSqlStatement updateStatement(DATA info, String condition, Object[] bindSet) {
		List<Object> args = new ArrayList<Object>();
		// Every non-key property is SET, so a property left null in info is written as NULL.
		String sql = "UPDATE " + info.getClass().getSimpleName() + " SET " + columns(info, " = ?", ", ", args) + where(condition);
		// SET values go in before the condition's values because their placeholders come first in
		// the SQL text. A null bindSet adds none.
		if (bindSet != null)
			args.addAll(Arrays.asList(bindSet));
		return new OrmSqlStatement(sql, args.toArray());
	}

	private OrmSqlStatement deleteStatement(KeyInfo key) {
		OrmSqlStatement keyCondition = keyCondition(key);
		// The table comes from dataType, since a KEY does not name its DATA class.
		return new OrmSqlStatement("DELETE FROM " + dataType.getSimpleName() + where(keyCondition.getQuery()), keyCondition.getBindSet());
	}

	/** "k1 = ? AND k2 = ?" over the key's properties, with their values. */
	private static OrmSqlStatement keyCondition(KeyInfo key) {
		List<Object> args = new ArrayList<Object>();
		// For example, a key with properties lotId and site gives "lotId = ? AND site = ?" with
		// their values, in the order properties() lists them.
		return new OrmSqlStatement(columns(key, " = ?", " AND ", args), args.toArray());
	}

	private static String where(String condition) {
		if (condition == null || condition.trim().length() == 0)
			return "";
		// (?is) ignores case and lets the rest span lines. So "where a = ?" is kept behind one
		// space, "a = ?" becomes " WHERE a = ?", and a null or blank condition adds nothing.
		return (condition.matches("(?is)\\s*where\\s.*") ? " " : " WHERE ") + condition.trim();
	}

	/** Joins the bean's column names, each followed by suffix, and adds their values to args. */
	private static String columns(Object bean, String suffix, String separator, List<Object> args) {
		StringBuilder sb = new StringBuilder();
		for (PropertyDescriptor pd : properties(bean.getClass())) {
			// Names and values come from the same loop, so the n-th column always lines up with
			// the n-th value added to args.
			sb.append(sb.length() > 0 ? separator : "").append(pd.getName()).append(suffix);
			args.add(ReflectionUtils.invokeMethod(pd.getReadMethod(), bean));
		}
		return sb.toString();
	}

	/** A new bean whose properties take the row's values; columns match names regardless of case. */
	private static Object fill(Class<?> type, Map<String, Object> row) {
		Object bean = BeanUtils.instantiateClass(type);
		for (PropertyDescriptor pd : properties(type)) {
			Object value = row.get(pd.getName());
			// Null or absent columns are skipped, so the bean keeps its default, for example 0 for
			// an int property.
			if (value == null)
				continue;
			Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(pd.getPropertyType());
			// Numeric values are converted to the property's wrapper type, so a BigDecimal 5
			// becomes an Integer 5 for an int property. Other values are passed as they are.
			if (value instanceof Number && Number.class.isAssignableFrom(target))
				value = NumberUtils.convertNumberToTargetClass((Number) value, (Class<Number>) target);
			ReflectionUtils.invokeMethod(pd.getWriteMethod(), bean, value);
		}
		return bean;
	}

	/** Readable and writable properties, key left out. */
	private static List<PropertyDescriptor> properties(Class<?> type) {
		List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		try {
			// Stopping at Object leaves out getClass. Read-only and write-only properties are
			// dropped as well.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors())
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null && !"key".equals(pd.getName()))
					list.add(pd);
		} catch (IntrospectionException e) {
			// The detail of the signal is the class name that failed to introspect.
			throw new greenFrameErrorSignal("InvalidParameter", type.getName(), e);
		}
		return list;
	}

	private List<Map<String, Object>> executeQuery(String sql, Object[] bindSet) {
		logStatement(sql, bindSet, false);
		try {
			List<Map<String, Object>> rows = jdbcTemplate.query(sql, bindSet, rowMapper);
			SQLLogUtil.logAfterExecutingQuery(rows, log);
			return rows;
		} catch (DataAccessException e) {
			throw new greenFrameDBErrorSignal(DB_ERROR, e.getMessage(), e);
		}
	}

	private int executeUpdate(OrmSqlStatement statement) {
		logStatement(statement.getQuery(), statement.getBindSet(), false);
		try {
			int count = jdbcTemplate.update(statement.getQuery(), statement.getBindSet());
			SQLLogUtil.logAfterExecutingUpdate(count, log);
			return count;
		} catch (DataAccessException e) {
			throw new greenFrameDBErrorSignal(DB_ERROR, e.getMessage(), e);
		}
	}

	/** One JDBC batch of statements that share the first one's SQL. */
	private int[] executeBatch(List<OrmSqlStatement> statements) {
		// An empty list runs nothing and returns an empty array.
		if (statements.isEmpty())
			return new int[0];
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		for (OrmSqlStatement statement : statements) {
			logStatement(statement.getQuery(), statement.getBindSet(), true);
			batchArgs.add(statement.getBindSet());
		}
		try {
			// Only the first statement's SQL is sent, and the others supply only their bind
			// arrays. This works for list inserts and updates because the SQL text depends only on
			// the classes of each item and its key, not on their values.
			int[] counts = new SimpleJdbcTemplate(jdbcTemplate).batchUpdate(statements.get(0).getQuery(), batchArgs);
			SQLLogUtil.logAfterExecutingBatch(counts, log);
			return counts;
		} catch (DataAccessException e) {
			throw new greenFrameDBErrorSignal(DB_ERROR, e.getMessage(), e);
		}
	}

	/** The statement with its values, marked so that LogParser counts it within a BPEL run. */
	private void logStatement(String sql, Object[] bindSet, boolean batch) {
		// Nothing is formatted when debug logging is off.
		if (!log.isDebugEnabled())
			return;
		String text = BpelLogger.sqlExecutor + SQLLogUtil.getLogFormatSqlStatement(sql, bindSet, log);
		if (batch)
			SQLLogUtil.logBeforeExecutingBatch(text, log);
		else
			SQLLogUtil.logBeforeExecutingQuery(text, log);
	}
}
