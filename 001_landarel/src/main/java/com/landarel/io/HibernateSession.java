/*
 * Binds one Database to a single reusable Hibernate session. Every delete, saveOrUpdate, update
 * and select goes through current(), which opens the session on first use and then passes that
 * same session to the session-taking methods of Database. Those methods commit but never close it,
 * so the session lives until close(). After close, current() throws instead of reopening, unless
 * open() is called first.
 */
package com.landarel.io;

import com.landarel.util.db.SessionUtil;

import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.criterion.Projection;

public class HibernateSession implements AutoCloseable {

	private final Database database;
	/**
	 * Created with this wrapper as its back-reference.
	 */
	private final SessionUtil utility;

	/**
	 * Null until the first open() or current(); may later be closed.
	 */
	private Session current;

	HibernateSession(Database database) {
		if (database == null) throw new IllegalArgumentException();
		this.database = database;
		this.utility = new SessionUtil(this);
	}

	public SessionUtil utility() {
		return utility;
	}

	public Database database() {
		return database;
	}

	/**
	 * Opens a fresh session from the database and makes it current, replacing the stored
	 * reference.
	 */
	public Session open() {
		return current = database.open();
	}

	public Session current() {
		// A closed session is an error here; only a session never opened triggers open().
		if (current != null && !current.isOpen()) throw new IllegalStateException("No valid session open for querying database.");
		return current == null ? open() : current;
	}

	public <T extends Data> boolean delete(T ... items) {
		return database.delete(current(), items);
	}

	public <T extends Data> boolean delete(Collection<T> items) {
		return database.delete(current(), items);
	}

	public <T extends Data> boolean saveOrUpdate(T ... items) {
		return database.saveOrUpdate(current(), items);
	}

	public <T extends Data> boolean saveOrUpdate(Collection<T> items) {
		return database.saveOrUpdate(current(), items);
	}

	public <T extends Data> boolean update(Collection<T> items) {
		return database.update(current(), items);
	}

	public <T extends Data> boolean update(T ... items) {
		return database.update(current(), items);
	}

	public <T extends Data> EntryQueryBuilder<T> select(Class<T> model) {
		return database.select(current(), model);
	}

	public <P> PropertyQueryBuilder<? extends Data, P> select(Class<? extends Data> model, String property) {
		return database.select(current(), model, property);
	}

	public <T extends Data, P> PropertyQueryBuilder<T, P> select(Class<T> model, String property, Class<P> propertyClass) {
		return database.select(current(), model, property, propertyClass);
	}

	public <T extends Data> MultiPropertyQueryBuilder<T> select(Class<T> model, String ... properties) {
		return database.select(current(), model, properties);
	}

	public <P> ProjectionQueryBuilder<? extends Data, P> select(Class<? extends Data> model, Projection projection) {
		return database.select(current(), model, projection);
	}

	public <P> ProjectionQueryBuilder<? extends Data, P> select(Class<? extends Data> model, Projection projection, Class<P> returnClass) {
		return database.select(current(), model, projection, returnClass);
	}

	@Override
	public void close() {
		// Returns at once when no session was opened or it is already closed, so close may be
		// called twice.
		if (current == null || !current.isOpen()) return;
		current.close();
	}
}
