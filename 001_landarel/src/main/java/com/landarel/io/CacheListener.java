package com.landarel.io;

import java.util.List;

/**
 * A listener that listens for calls and refreshes to the {@link DataCache}.
 *
 * @param <T> The type of data.
 */
public interface CacheListener <T extends Data> {

	/**
	 * Called when a specific table has been called or
	 * refreshed from the {@link DataCache}.</br></br>
	 * 
	 * The listener is guaranteed to be up to date when
	 * called. So the request of the {@code table} will be
	 * the {@code list} most recent data.
	 * 
	 * @param request The request.
	 * @param table The items requested and cached.
	 */
	void onRequest(CacheRequest<T> request, List<T> table);	
	
}
