package com.landarel.io;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Projections;

/**
 * Cache for the local database. Allows access to synchronized
 * method calls to the data.
 */
public class DataCache {
	
	/*
	 * The cache that is synchronized with the database.
	 */
	private final Map<Class<? extends Data>, List<? extends Data>> cache = new HashMap<>();
	
	/*
	 * Receivers that fire when the table is updated.
	 */
	private final Map<Class<? extends Data>, Set<CacheListener<? extends Data>>> listeners = new HashMap<>();
	
	/*
	 * Accessor to the actual database to compare values.
	 */
	private final Database database;
	
	public DataCache(Database database) {
		if(database == null)
			throw new IllegalArgumentException();

		this.database = database;
	}
	
	/**
	 * Sets a listener to be notified of changes from the {@link #call(Class)}
	 * method for the specific table.
	 * 
	 * @param table The type of table.
	 * @param listener The callback to be notified.
	 */
	public <T extends Data> void addListener(Class<T> table, CacheListener<T> listener) {
		if(table == null || listener == null)
			return;
		
		Set<CacheListener<? extends Data>> l = listeners.get(table);
		if(l == null) {
			l = new HashSet<>();
			listeners.put(table, l);
		}
		
		l.add(listener);
	}
	
	/**
	 * Removes a listener asigned to the update table of the cache.
	 * 
	 * @param table The table.
	 * @param listener The callback.
	 */
	public <T extends Data> void removeListener(Class<T> table, CacheListener<T> listener) {
		if(table == null || listener == null)
			return;
		
		Set<CacheListener<? extends Data>> l = listeners.get(table);
		if(l == null) return;
		
		l.remove(listener);	
	}
	
	/**
	 * Retrieves a list of the {@link Data} represented by the class
	 * specified by parameter, {@code table}.
	 * 
	 * @param table The table to represent.
	 * @return The list of data.
	 */
	public <T extends Data> List<T> call(Class<T> table) {
		return request(new CacheRequest<T>(table, CacheRequest.Type.CALL));
	}
	
	/**
	 * Retrieves a list of the {@link Data} represented by the class
	 * specified by parameter, {@code table}.</br></br>
	 * 
	 * This method will get an actual reference to the database rather
	 * than calling from the cache.
	 * 
	 * @param table The table to represent.
	 * @return The list of data.
	 */
	public <T extends Data> List<T> refresh(Class<T> table) {
		return request(new CacheRequest<T>(table, CacheRequest.Type.REFRESH));
	}
	
	/**
	 * Updates every table that has listeners if it is out of date.
	 */
	public void update() {
		for(Class<? extends Data> c : listeners.keySet())	
			if(listeners.containsKey(c) && listeners.get(c).size() > 0)
				update(c);
	}
	
	/**
	 * Updates the specific {@code table} if it is out of date.
	 * 
	 * @param table The table to represent.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Data> void update(Class<T> table) {
		synchronized (this) {
			if(table == null)
				throw new IllegalArgumentException();
			
			// Get the cached rows of the table
			List<T> list = (List<T>) cache.get(table);
			
			// Skip if the row count is the same
			if(list != null && list.size() == database.select(table, Projections.rowCount(), Long.class).first())
				return;
			
			// If the number of rows in the tables changed,
			// update the entire table
			
			// Load the table from the database
			list = database.select(table).find();
			
			// Fill the data in the table in the cache
			cache.put(table, list);
			
			// Notify listeners to the change
			fire(new CacheRequest<T>(table, CacheRequest.Type.CALL), list);
		}
	}
	
	/**
	 * Stores the table in the cache. After this,
	 * hitting the cache will return the {@code data}.
	 * 
	 * @param table The table.
	 * @param data The data.
	 */	
	public <T extends Data> void store(Class<T> table, List<T> data) {
		if(table == null || data == null)
			throw new IllegalArgumentException();
		
		cache.put(table, data);
		
		// Notify listeners to refresh
		fire(new CacheRequest<T>(table, CacheRequest.Type.REFRESH), data);
	}
	
	/**
	 * Retrieves the data from the cache.
	 * 
	 * @param request The request from the cache.
	 * @return The data in the cache.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Data> List<T> request(CacheRequest<T> request) {
		if(request == null)
			throw new IllegalArgumentException();
		
		// Get the table
		Class<T> table = request.getTable();
		
		// Check if the table has not been loaded, it has changed,
		// or the requester wants the refreshed data.
		List<T> list = (List<T>) cache.get(table);
		if(list == null || request.getType() == CacheRequest.Type.REFRESH || 
				list.size() != database.select(table, Projections.rowCount(), Long.class).first()) {
			// Load the table from the database
			list = database.select(table).find();
			
			// Fill the data in the table in the cache
			cache.put(table, list);
		}
		
		// Notify listeners to the change
		fire(request, list);
		
		return list;
	}
	
	/*
	 * Fires an update from the table specified. 
	 */
	@SuppressWarnings("unchecked")
	private <T extends Data> void fire(CacheRequest<T> request, List<T> data) {
		if(request == null)
			return;
		
		Set<CacheListener<? extends Data>> l = listeners.get(request.getTable());
		if(l == null) return;
		
		for(CacheListener<? extends Data> listener : l)
			((CacheListener<T>) listener).onRequest(request, data);
	}

}
