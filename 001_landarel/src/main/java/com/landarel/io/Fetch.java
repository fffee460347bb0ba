/*
 * Callback that reads a FilterableList from a given Hibernate session.
 */
package com.landarel.io;

import com.landarel.util.query.FilterableList;

import org.hibernate.Session;

public interface Fetch<T> {
	FilterableList<T> fetch(Session session);
}
