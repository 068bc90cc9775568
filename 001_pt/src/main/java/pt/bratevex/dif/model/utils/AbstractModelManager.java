package pt.bratevex.dif.model.utils;

import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;

import pt.bratevex.dbmodelmanager.DBModelManagerImpl;
import pt.bratevex.dbmodelmanager.IDBModelManager;
import pt.bratevex.dbmodelmanager.utils.DBSQLDialect;
import pt.bratevex.dif.controller.interfaces.IModelManager;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.configurations.IApplicationModelConfigurations;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Base model manager: resolves database connection settings and creates the schema manager that
 * reports and applies version updates.
 */
public abstract class AbstractModelManager implements IModelManager {	

	private Boolean				isUpToDateCache	    = null;
	private IDBModelManager	    modelManagerImpl;

	/**
	 * Override to return if the custom database configurations set will be used to store the environment database connection 
	 * 
	 * @return true by default
	 */
	protected boolean allowUseCustomDatabaseConfigurations() {
		return true;
	}

	public abstract Configuration getConfiguration()
			throws ConfigurationException;

	public String getCurrentVersion() throws ConfigurationException {
		return getModelManager().getCurrentVersion();
	}

	/**
	 * Method to declare if the java storage will be created or not.<br>
	 * Override to redifine this values according your implementation, default
	 * value will be if you don't override this method is false
	 * 
	 * @return
	 */
	public Boolean getDeclareJavaLocation() {
		return false;
	}

	public abstract String getFactoryName();

	/**
	 * Gets the database model manager, creating it on first use
	 * 
	 * @return
	 */
	public IDBModelManager getModelManager() throws ConfigurationException {

		// Built once and cached; if the JNDI lookup fails it is thrown as a configuration error and
		// the field stays null, so a later call tries again.
		if (modelManagerImpl == null) {
			
			Configuration conf = getConfiguration();
			String dialect = conf.getProperty("hibernate.dialect");
			DBSQLDialect sqlDilect = null;
			if (dialect != null) {
				// Uses if, not else-if, so a dialect string mentioning Oracle always ends up as
				// ORACLE; it stays null when nothing matches.
				if (dialect.toLowerCase().contains(DBSQLDialect.MySQL.name().toLowerCase()))
					sqlDilect = DBSQLDialect.MySQL;
				else if (dialect.toLowerCase().contains(DBSQLDialect.PostgreSQL.name().toLowerCase()))
					sqlDilect = DBSQLDialect.PostgreSQL;
				if (dialect.toLowerCase().contains(DBSQLDialect.ORACLE.name().toLowerCase()))
					sqlDilect = DBSQLDialect.ORACLE;
			}
			
			String dataSourceConf = conf.getProperty("hibernate.connection.datasource");
			
			// A datasource name takes precedence over the URL, user and password settings.
			if (StringUtils.isNotBlank(dataSourceConf)) {
				try {
					Context initialContext = new InitialContext();
					DataSource datasource = (DataSource)initialContext.lookup(dataSourceConf);
					
					modelManagerImpl = new DBModelManagerImpl(getSchema(),
							datasource, 
							sqlDilect, 
							getDeclareJavaLocation());
					
				} catch (NamingException e) {
					throw new ConfigurationException(e);
				}
			}
			else {
				String url = conf.getProperty("hibernate.connection.url");
				String user = conf.getProperty("hibernate.connection.username");
				String password = conf.getProperty("hibernate.connection.password");
					
				modelManagerImpl = new DBModelManagerImpl(getSchema(),
						url, 
						user, 
						password, 
						sqlDilect,
						null, 
						getDeclareJavaLocation());
			}
			
		}

		return modelManagerImpl;

	}

	/**
	 * Initializes the datasource configuration for the current model
	 * 
	 * @return true if environment configurations got configured, false otherwise
	 * @throws ConfigurationException
	 */
	protected boolean initializeWithDefaultApplicationConfiguration() throws ConfigurationException {	
		
		// Returns true when connection settings already exist or were just written to the "dif2"
		// repository under Model/<factory name>.
		Properties difRepositoryConfs = readConfigurations();

		//set to true if the hibernate datasource is already configured
		boolean hibernateConnectionConfigured = 
				//connection url
				difRepositoryConfs.containsKey("hibernate.connection.url") || 
				difRepositoryConfs.containsKey("url") ||
				//datasource
				difRepositoryConfs.containsKey("hibernate.connection.datasource") ||
				difRepositoryConfs.containsKey("datasource");						
		
		//check if custom database configurations are allowed
		if (!hibernateConnectionConfigured && allowUseCustomDatabaseConfigurations()) {

			//get a configurations instance
			List<IApplicationModelConfigurations> defaultConfigurations = 
					DIFIoCRegistry.getRegistry().getImplementations(IApplicationModelConfigurations.class);
			IApplicationModelConfigurations defaultConfiguration;

			// Only the first registered configuration implementation is consulted.
			if ((defaultConfigurations != null) && (defaultConfigurations.size() > 0)) {

				//get first configuration instance only
				defaultConfiguration = defaultConfigurations.get(0);

				//check if the configuration has any custom database connection information
				if (
						(defaultConfiguration.getCustomDatabaseConfigurations() != null) && 
						(
								defaultConfiguration.getCustomDatabaseConfigurations().containsKey("hibernate.connection.url") ||
								defaultConfiguration.getCustomDatabaseConfigurations().containsKey("url") ||
								defaultConfiguration.getCustomDatabaseConfigurations().containsKey("hibernate.connection.datasource")  ||
								defaultConfiguration.getCustomDatabaseConfigurations().containsKey("datasource")
								)
						) {

					//write the model configurations from the configuration interface to the registry so next time the access to the database will be direct 
					//without having an application startup configuration (such as spring and so on)
					//NOTE: the model (this class) uses dif2 repository so let's just register there.

					//use startup properties if available because they are the latest generated (ex. on installer)
					Properties applicationConfs = defaultConfiguration.getAllDatabaseConfigurations();
					
					// The datasource is taken from startup properties and the remaining keys from
					// the application configuration; the custom settings are applied last so they
					// override both.
					Properties confsToSave = new Properties();
					
					if (DIFStartupConfiguration.getDbProps().get("datasource") != null) {
						confsToSave.put("datasource", DIFStartupConfiguration.getDbProps().get("datasource"));
					}
					if (applicationConfs.get("hibernate.connection.driver_class") != null) {
						confsToSave.put("hibernate.connection.driver_class", applicationConfs.get("hibernate.connection.driver_class"));
					}
					if (applicationConfs.get("hibernate.connection.username") != null) {
						confsToSave.put("hibernate.connection.username", applicationConfs.get("hibernate.connection.username"));
					}
					if (applicationConfs.get("hibernate.connection.password") != null) {
						confsToSave.put("hibernate.connection.password", applicationConfs.get("hibernate.connection.password"));
					}
					if (applicationConfs.get("hibernate.dialect") != null) {
						confsToSave.put("hibernate.dialect", applicationConfs.get("hibernate.dialect"));
					}
					
					//then override any other eventual customized connection information so environment may have separated database connections with different driver/username/etc
					confsToSave.putAll(defaultConfiguration.getCustomDatabaseConfigurations());
					
					writeConfigurations(confsToSave);

					//set to true because connections now have been created
					hibernateConnectionConfigured = true;
				}
				else if (DIFStartupConfiguration.getDbProps() != null && DIFStartupConfiguration.getDbProps().size() > 0) {
					
					// Fallback when the application carries no custom connection settings but
					// startup properties exist; custom settings still override whatever is copied.
					Properties confsToSave = new Properties();
					//first put the startup data because he was some changes (ex. on installer)
					if (DIFStartupConfiguration.getDbProps().get("datasource") != null) {
						confsToSave.put("datasource", DIFStartupConfiguration.getDbProps().get("datasource"));
					}
					if (DIFStartupConfiguration.getDbProps().get("hibernate.connection.driver_class") != null) {
						confsToSave.put("hibernate.connection.driver_class", DIFStartupConfiguration.getDbProps().get("hibernate.connection.driver_class"));
					}
					if (DIFStartupConfiguration.getDbProps().get("hibernate.connection.username") != null) {
						confsToSave.put("hibernate.connection.username", DIFStartupConfiguration.getDbProps().get("hibernate.connection.username"));
					}
					if (DIFStartupConfiguration.getDbProps().get("hibernate.connection.password") != null) {
						confsToSave.put("hibernate.connection.password", DIFStartupConfiguration.getDbProps().get("hibernate.connection.password"));
					}
					if (DIFStartupConfiguration.getDbProps().get("hibernate.dialect") != null) {
						confsToSave.put("hibernate.dialect", DIFStartupConfiguration.getDbProps().get("hibernate.dialect"));
					}


					//then override any other eventual customized connection information so environment may have separated database connections with different driver/username/etc
					if (defaultConfiguration.getCustomDatabaseConfigurations() != null)
						confsToSave.putAll(defaultConfiguration.getCustomDatabaseConfigurations());
					
					writeConfigurations(confsToSave);

					//set to true because connections now have been created
					hibernateConnectionConfigured = true;	
				}
			}
		}

		return hibernateConnectionConfigured;
	}



	/**
	 * This method will initialize data before call isEnabledInternal.
	 */
	public final boolean isEnabled() throws InternalFrameworkException,
			ConfigurationException {

		// The initialization result is ignored; a configuration failure is rethrown as a framework
		// exception before the subclass check runs.
		try {
			initializeWithDefaultApplicationConfiguration();
		} catch (ConfigurationException e) {
			throw new InternalFrameworkException(e, null);
		}

		return isEnabledInternal();
	}

	/**
	 * Override to determine if the model is enabled. Called by isEnabled after initialization.
	 */
	protected boolean isEnabledInternal() throws InternalFrameworkException,
			ConfigurationException {
		return true;
	}

	public boolean isUpToDate() throws ConfigurationException {

		// The schema check is cached so the database is queried only once per instance until
		// updateVersion is called.
		if (isUpToDateCache == null) {
			isUpToDateCache = getModelManager().isUpdated();
		}

		return isUpToDateCache;

	}

	@Override
	public void postInitialization() {
	}

	protected Properties readConfigurations() throws ConfigurationException {
		IConfigurations configs = (IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
				
		Properties difRepositoryConfs = configs.readConfiguration("dif2", "Model/" + this.getFactoryName());
		
		return difRepositoryConfs;

	}

	public void updateVersion() throws ConfigurationException {

		getModelManager().updateSchema();

		// The cache is cleared first, so this checks the database again.
		isUpToDateCache = null;
		isUpToDateCache = isUpToDate();

	}

	protected void writeConfigurations(Properties configsToSave)
			throws ConfigurationException {
		
		IConfigurations configs = (IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
		configs.writeConfiguration("dif2", 
				"Model/" + this.getFactoryName(),
				configsToSave);
	}

}
