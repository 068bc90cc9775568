/*
 * Implements the SQL trace hook by writing each reported query to the framework logger at info
 * level, preceded by an optional banner. The banner text can be replaced through the setter and is
 * read again on every report.
 */
package pt.bratevex.dif.model.sql;

import org.hibernate.jdbc.util.BasicFormatterImpl;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.SystemUtils;

public class SQLTraceLogger implements ISQLTraceInterceptor {

	private String 	debugContextInfoHeader;
	
	public SQLTraceLogger(String debugContextInfoHeader) {
	
		this.debugContextInfoHeader = debugContextInfoHeader;
		
	}	
	
	public String getDebugContextInfoHeader() {
		return debugContextInfoHeader;
	}


	public void setDebugContextInfoHeader(String debugContextInfoHeader) {
		this.debugContextInfoHeader = debugContextInfoHeader;
	}


	@Override
	public void reportSQLQuery(String querySQL) {
		
		StringBuffer logInfo = new StringBuffer();
		
		// The banner is added only when the header is not blank.
		if (StringUtils.isNotBlank(getDebugContextInfoHeader())) {
			
			logInfo.append(".\n##################################################################################################\n");			
			logInfo.append(getDebugContextInfoHeader());
			logInfo.append("\n##################################################################################################\n");
			
		}
		
		logInfo.append("Executing SQLDataSet Query " + SystemUtils.getWhoIsRunningSQL() + ":" +
			"\n       " + new BasicFormatterImpl().format(querySQL).replaceAll("\n", "\n       "));
		
		DIFLogger.getLogger().info(logInfo.toString());
		
	}

}
