/*
 * Keeps one stats holder per data source ID in a static registry: getInstance creates it on first
 * request and returns the same object for that ID afterwards. Each holder carries its type,
 * optional properties and its own ConnectionStatsCollector. The getInstancesStatsBy methods walk
 * the registry in insertion order and gather each collector's per-day, per-hour or per-minute
 * queue under its ID.
 */
package pt.bratevex.dif.model.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

public class DataSourceConnectionsStats {

	private static Map<String, DataSourceConnectionsStats> instances = new LinkedHashMap<String, DataSourceConnectionsStats>();

	public static DataSourceConnectionsStats getInstance(String dataSourceID, DataSourceType type) {
		return getInstance(dataSourceID, type, null);
	}

	/**
	 * The first call for an ID fixes its type and props, and later calls return that holder
	 * unchanged: getInstance("a", DIF) then getInstance("a", HIBERNATE, p) returns the DIF holder
	 * with null props.
	 */
	public static DataSourceConnectionsStats getInstance(String dataSourceID, DataSourceType type, Properties props) {
		DataSourceConnectionsStats instance = instances.get(dataSourceID);

		if(instance ==  null) {
			instance = new DataSourceConnectionsStats(dataSourceID, type, props);

			instances.put(dataSourceID, instance);
		}

		return instance;
	}

	/**
	 * Returns the registry map itself, so entries added or removed through it are what getInstance
	 * sees next.
	 */
	public static Map<String, DataSourceConnectionsStats> getInstances() {
		return instances;
	}

	/**
	 * Result keys follow registry insertion order because both maps are LinkedHashMaps.
	 */
	public static Map<String, Queue<ConnectionTimeStats>> getInstancesStatsByDay(){
		LinkedHashMap<String, Queue<ConnectionTimeStats>> result = new LinkedHashMap<String, Queue<ConnectionTimeStats>>();

		for(Map.Entry<String, DataSourceConnectionsStats> entry : instances.entrySet())
			result.put(entry.getKey(), entry.getValue().getStatsCollector().getStatsByDay());

		return result;
	}

	public static Map<String, Queue<ConnectionTimeStats>> getInstancesStatsByHour(){
		LinkedHashMap<String, Queue<ConnectionTimeStats>> result = new LinkedHashMap<String, Queue<ConnectionTimeStats>>();

		for(Map.Entry<String, DataSourceConnectionsStats> entry : instances.entrySet())
			result.put(entry.getKey(), entry.getValue().getStatsCollector().getStatsByHour());

		return result;
	}

	public static Map<String, Queue<ConnectionTimeStats>> getInstancesStatsByMinute(){
		LinkedHashMap<String, Queue<ConnectionTimeStats>> result = new LinkedHashMap<String, Queue<ConnectionTimeStats>>();

		for(Map.Entry<String, DataSourceConnectionsStats> entry : instances.entrySet())
			result.put(entry.getKey(), entry.getValue().getStatsCollector().getStatsByMinute());

		return result;
	}

	private String            dataSourceID;
	private Properties        props;
	/**
	 * Created with the holder and never replaced, so every caller of getStatsCollector updates the
	 * same collector.
	 */
	private ConnectionStatsCollector statsCollector     = new ConnectionStatsCollector();
	private DataSourceType    type;

	/**
	 * Constructing directly does not enter the registry; only getInstance registers a holder.
	 */
	public DataSourceConnectionsStats(String dataSourceID, DataSourceType type) {
		this(dataSourceID, type, null);
	}

	public DataSourceConnectionsStats(String dataSourceID, DataSourceType type, Properties props) {
		this.dataSourceID = dataSourceID;
		this.type         = type;
		this.props        = props;
	}

	public String getDataSourceID() {
		return dataSourceID;
	}

	public Properties getProps() {
		return props;
	}

	public ConnectionStatsCollector getStatsCollector() {
		return statsCollector;
	}

	public DataSourceType getType() {
		return type;
	}

}
