package com.landarel.io;

/**
 * Represents a request from the {@link DataCache}.
 *
 * @param <T> The type of data to hold.
 */
public class CacheRequest <T extends Data> {
	
	/**
	 * The options for requests.
	 */
	public static enum Type {
		
		/**
		 * A regular call.
		 */
		CALL,
		
		/**
		 * Actually updates the list before
		 * returning.
		 */
		REFRESH,
		
	}
	
	/**
	 * The table that was called.
	 */
	private final Class<T> table;
	
	/**
	 * The type of request.
	 */
	private final Type type;
	
	public CacheRequest(
			Class<T> table, 
			Type type) {
		
		if(table == null || type == null)
			throw new IllegalArgumentException();
		
		this.table = table;
		this.type = type;
	}
	
	/**
	 * The table that was requested.
	 * 
	 * @return The table.
	 */
	public Class<T> getTable() {
		return table;
	}
	
	/**
	 * The type of request made for the
	 * specific table {@link #getTable()}.
	 * 
	 * @return The type.
	 */
	public Type getType() {
		return type;
	}
	
}
