/*
 * Wraps a Hibernate SessionFactory as the program's database gateway. It exposes entity metadata,
 * opens sessions, and runs batched delete, saveOrUpdate and update calls, either in a short-lived
 * session of its own or in a session the caller supplies. Query builders are created here with a
 * back-reference to this instance, and their fetches go through submit, which hands the work to a
 * single background thread while the caller blocks until it ends. The running and runningSessions
 * queues hold the state shared between those calls, so each new submit first closes leftover
 * sessions and cancels earlier tasks.
 */
package com.landarel.io;

import com.landarel.util.Time;
import com.landarel.util.db.DatabaseUtil;
import com.landarel.util.query.FilterableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.persistence.metamodel.EntityType;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projection;
import org.hibernate.metadata.ClassMetadata;

public class Database implements AutoCloseable {

	/**
	 * Built in the constructor with a back-reference to this database; EntryQueryBuilder stores
	 * its unfiltered results here.
	 */
	public final DataCache cache;
	public final DatabaseUtil utility;

	private final SessionFactory factory;

	/**
	 * One worker thread, so submitted fetches and find queries run one after another in submission
	 * order.
	 */
	private final ExecutorService service = Executors.newSingleThreadExecutor();
	/**
	 * Futures from submit that may still be running; the next submit cancels them all. Both the
	 * caller thread and the worker read and write these plain LinkedList queues.
	 */
	private final Queue<Future<?>> running = new LinkedList<>();
	/**
	 * Sessions that submit opened or received without keepOpen, listed while their fetch runs and
	 * removed once closed; the next submit closes any that are still open.
	 */
	private final Queue<Session> runningSessions = new LinkedList<>();

	public Database(Configuration configuration) {
		// Builds the service registry from the configuration's own properties, builds the factory
		// from it, then defers to the factory constructor.
		this(configuration.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build()));
	}

	public Database(SessionFactory factory) {
		// Every method uses the factory, so a null one is refused at construction.
		if (factory == null) throw new IllegalArgumentException();
		this.factory = factory;
		// cache and utility are created after factory is set and receive this as their
		// back-reference.
		this.cache = new DataCache(this);
		this.utility = new DatabaseUtil(this);
	}

	public ClassMetadata getClassMeta(Class<?> _class) {
		return factory.getClassMetadata(_class);
	}

	public ClassMetadata getClassMeta(String key) {
		return factory.getClassMetadata(key);
	}

	/**
	 * Keys the metadata of each mapped entity by its JPA entity name, walking the metamodel's
	 * entity types.
	 */
	public Map<String, ClassMetadata> getClassMeta() {
		Map<String, ClassMetadata> meta = new HashMap<>();
		for (EntityType<?> entity : factory.getMetamodel().getEntities()) {
			meta.put(entity.getName(), factory.getClassMetadata(entity.getJavaType()));
		}
		return meta;
	}

	/**
	 * synchronized, so callers and the submit worker thread open sessions one at a time.
	 */
	public synchronized Session open() {
		return factory.openSession();
	}

	public HibernateSession session() {
		return new HibernateSession(this);
	}

	/** Flushes and commits what passed, and closes the session even when that fails. */
	private boolean finish(Session session, Transaction transaction, boolean passed) {
		try {
			if (passed) {
				session.flush();
				transaction.commit();
			}
		} finally {
			session.close();
		}
		return passed;
	}

	/**
	 * A null array returns false and an empty one returns true, both without opening a session.
	 * Otherwise all items are deleted in one transaction. On the first exception the loop stops
	 * and the transaction is rolled back, and finish then closes the session without committing
	 * and returns false.
	 */
	public <T extends Data> boolean delete(T ... items) {
		if (items == null) return false;
		if (items.length == 0) return true;
		boolean passed = true;
		Session session = open();
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.delete(item);
			}
		} catch (Exception e) {
			passed = false;
			// Rolled back here because finish, seeing passed false, only closes the session.
			transaction.rollback();
			e.printStackTrace();
		}
		return finish(session, transaction, passed);
	}

	/**
	 * Same flow as the array form, over a collection.
	 */
	public <T extends Data> boolean delete(Collection<T> items) {
		if (items == null) return false;
		if (items.isEmpty()) return true;
		boolean passed = true;
		Session session = open();
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.delete(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		return finish(session, transaction, passed);
	}

	/**
	 * Same flow as delete, but each item is saved or updated.
	 */
	public <T extends Data> boolean saveOrUpdate(T ... items) {
		if (items == null) return false;
		if (items.length == 0) return true;
		boolean passed = true;
		Session session = open();
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.saveOrUpdate(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			passed = false;
			transaction.rollback();
		}
		return finish(session, transaction, passed);
	}

	public <T extends Data> boolean saveOrUpdate(Collection<T> items) {
		if (items == null) return false;
		if (items.isEmpty()) return true;
		boolean passed = true;
		Session session = open();
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.saveOrUpdate(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		return finish(session, transaction, passed);
	}

	/**
	 * Same flow as delete, but each item goes through session.update.
	 */
	public <T extends Data> boolean update(Collection<T> items) {
		if (items == null) return false;
		if (items.isEmpty()) return true;
		boolean passed = true;
		Session session = open();
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.update(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		return finish(session, transaction, passed);
	}

	public <T extends Data> boolean update(T ... items) {
		if (items == null) return false;
		if (items.length == 0) return true;
		boolean passed = true;
		Session session = open();
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.update(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		return finish(session, transaction, passed);
	}

	/**
	 * Works in the caller's session: it begins and commits its own transaction but leaves the
	 * session open, so the caller keeps ownership and must close it. A null session or null items
	 * give false; an empty array gives true without starting a transaction.
	 */
	public <T extends Data> boolean delete(Session session, T ... items) {
		if (session == null || items == null) return false;
		if (items.length == 0) return true;
		boolean passed = true;
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.delete(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		// Commits only when every item went through; after a rollback the session is left open as
		// it is.
		if (passed) {
			session.flush();
			transaction.commit();
		}
		return passed;
	}

	/**
	 * Same flow as the array form above, over a collection; the caller's session is not closed.
	 */
	public <T extends Data> boolean delete(Session session, Collection<T> items) {
		if (session == null || items == null) return false;
		if (items.isEmpty()) return true;
		boolean passed = true;
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.delete(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		if (passed) {
			session.flush();
			transaction.commit();
		}
		return passed;
	}

	/**
	 * Session-owned counterparts of saveOrUpdate and update follow, with the same
	 * commit-without-close rule.
	 */
	public <T extends Data> boolean saveOrUpdate(Session session, T ... items) {
		if (session == null || items == null) return false;
		if (items.length == 0) return true;
		boolean passed = true;
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.saveOrUpdate(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			passed = false;
			transaction.rollback();
		}
		if (passed) {
			session.flush();
			transaction.commit();
		}
		return passed;
	}

	public <T extends Data> boolean saveOrUpdate(Session session, Collection<T> items) {
		if (session == null || items == null) return false;
		if (items.isEmpty()) return true;
		boolean passed = true;
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.saveOrUpdate(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		if (passed) {
			session.flush();
			transaction.commit();
		}
		return passed;
	}

	public <T extends Data> boolean update(Session session, Collection<T> items) {
		if (session == null || items == null) return false;
		if (items.isEmpty()) return true;
		boolean passed = true;
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.update(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		if (passed) {
			session.flush();
			transaction.commit();
		}
		return passed;
	}

	public <T extends Data> boolean update(Session session, T ... items) {
		if (session == null || items == null) return false;
		if (items.length == 0) return true;
		boolean passed = true;
		Transaction transaction = session.beginTransaction();
		try {
			for (T item : items) {
				session.update(item);
			}
		} catch (Exception e) {
			passed = false;
			transaction.rollback();
			e.printStackTrace();
		}
		if (passed) {
			session.flush();
			transaction.commit();
		}
		return passed;
	}

	public <T extends Data> EntryQueryBuilder<T> select(Class<T> model) {
		return new EntryQueryBuilder<>(this, model);
	}

	/**
	 * A null property is refused with a message pointing to the entity form. The propertyClass
	 * overload below takes the same path, and its Class argument only fixes P for the caller.
	 */
	public <P> PropertyQueryBuilder<? extends Data, P> select(Class<? extends Data> model, String property) {
		if (property == null) throw new IllegalArgumentException("The property must be listed to use a PropertyQueryBuilder. " +
				"Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
		return new PropertyQueryBuilder<>(this, model, property);
	}

	public <P> PropertyQueryBuilder<? extends Data, P> select(Class<? extends Data> model, String property, Class<P> propertyClass) {
		if (property == null) throw new IllegalArgumentException("The property must be listed to use a PropertyQueryBuilder. " +
				"Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
		return new PropertyQueryBuilder<>(this, model, property);
	}

	/**
	 * A null varargs array is refused; an empty one is passed on to the builder unchanged.
	 */
	public <T extends Data> MultiPropertyQueryBuilder<T> select(Class<T> model, String ... properties) {
		if (properties == null) throw new IllegalArgumentException("The properties must be listed to use a MultiPropertyQueryBuilder. " +
				"Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
		return new MultiPropertyQueryBuilder<>(this, model, properties);
	}

	/**
	 * Null projections are refused; the returnClass overload builds the same builder and only
	 * fixes P.
	 */
	public <P> ProjectionQueryBuilder<? extends Data, P> select(Class<? extends Data> model, Projection projection) {
		if (projection == null) throw new IllegalArgumentException();
		return new ProjectionQueryBuilder<>(this, model, projection);
	}

	public <P> ProjectionQueryBuilder<? extends Data, P> select(Class<? extends Data> model, Projection projection, Class<P> returnClass) {
		if (projection == null) throw new IllegalArgumentException();
		return new ProjectionQueryBuilder<>(this, model, projection);
	}

	/**
	 * These overloads pass the caller's session to the builder along with this database.
	 */
	public <T extends Data> EntryQueryBuilder<T> select(Session session, Class<T> model) {
		return new EntryQueryBuilder<>(this, session, model);
	}

	public <P> PropertyQueryBuilder<? extends Data, P> select(Session session, Class<? extends Data> model, String property) {
		if (property == null) throw new IllegalArgumentException("The property must be listed to use a PropertyQueryBuilder. " +
				"Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
		return new PropertyQueryBuilder<>(this, session, model, property);
	}

	public <T extends Data, P> PropertyQueryBuilder<T, P> select(Session session, Class<T> model, String property, Class<P> propertyClass) {
		if (property == null) throw new IllegalArgumentException("The property must be listed to use a PropertyQueryBuilder. " +
				"Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
		return new PropertyQueryBuilder<>(this, session, model, property);
	}

	public <T extends Data> MultiPropertyQueryBuilder<T> select(Session session, Class<T> model, String ... properties) {
		if (properties == null) throw new IllegalArgumentException("The properties must be listed to use a MultiPropertyQueryBuilder. " +
				"Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
		return new MultiPropertyQueryBuilder<>(this, session, model, properties);
	}

	public <P> ProjectionQueryBuilder<? extends Data, P> select(Session session, Class<? extends Data> model, Projection projection) {
		if (projection == null) throw new IllegalArgumentException();
		return new ProjectionQueryBuilder<>(this, session, model, projection);
	}

	public <P> ProjectionQueryBuilder<? extends Data, P> select(Session session, Class<? extends Data> model, Projection projection, Class<P> returnClass) {
		if (projection == null) throw new IllegalArgumentException();
		return new ProjectionQueryBuilder<>(this, session, model, projection);
	}

	/**
	 * The query runs on the worker thread while the caller polls every 50 ms until it finishes. A
	 * null sql gives an empty list without opening a session. Any failure or interruption is
	 * printed and also yields an empty list. The session is closed in finally, so the returned
	 * entities are detached.
	 */
	public <T extends Data> List<T> find(Class<T> model, String sql) {
		Future<List<T>> f = service.submit(() -> {
			if (sql == null) return new ArrayList<T>();
			Session session = open();
			try {
				return session.createSQLQuery(sql).addEntity(model).list();
			} finally {
				session.close();
			}
		});
		while (!f.isDone()) {
			Time.sleep(50L);
		}
		try {
			return f.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Unlike find, this runs on the calling thread. A null sql returns null. uniqueResult returns
	 * null for no rows and throws when more than one row matches, and that exception is not caught
	 * here.
	 */
	public <T extends Data> T first(Class<T> model, String sql) {
		if (sql == null) return null;
		Session session = open();
		try {
			return (T) session.createSQLQuery(sql).addEntity(model).uniqueResult();
		} finally {
			session.close();
		}
	}

	<T> FilterableList<T> submit(Fetch<T> fetch) {
		// Defaults keepOpen to false, so the session used by the fetch is closed when the fetch
		// returns.
		return submit(fetch, false);
	}

	<T> FilterableList<T> submit(Fetch<T> fetch, boolean keepOpen) {
		// Before new work, closes every session still tracked and cancels every earlier future
		// with interruption, so only this fetch stays in flight.
		while (!runningSessions.isEmpty()) {
			Session session = runningSessions.poll();
			if (session.isOpen()) {
				session.close();
			}
		}
		while (!running.isEmpty()) {
			Future<?> f = running.poll();
			f.cancel(true);
		}
		Future<FilterableList<T>> f = service.submit(() -> {
			Session session = open();
			// With keepOpen the session is neither tracked nor closed, so it stays open after the
			// result is returned.
			if (!keepOpen) runningSessions.add(session);
			FilterableList<T> t = fetch.fetch(session);
			if (!keepOpen) {
				session.close();
				runningSessions.remove(session);
			}
			return t;
		});
		running.add(f);
		// The caller blocks, checking every 50 ms. Any exception from the fetch, or a
		// cancellation, is printed and becomes an empty FilterableList.
		while (!f.isDone()) {
			Time.sleep(50L);
		}
		try {
			return f.get();
		} catch (Exception e) {
			e.printStackTrace();
			return new FilterableList<>();
		}
	}

	<T> FilterableList<T> submit(Fetch<T> fetch, Session session, boolean keepOpen) {
		while (!runningSessions.isEmpty()) {
			Session s = runningSessions.poll();
			if (s.isOpen()) {
				s.close();
			}
		}
		while (!running.isEmpty()) {
			Future<?> f = running.poll();
			f.cancel(true);
		}
		Future<FilterableList<T>> f = service.submit(() -> {
			if (!keepOpen) runningSessions.add(session);
			FilterableList<T> t = fetch.fetch(session);
			if (!keepOpen) {
				session.close();
				runningSessions.remove(session);
			}
			return t;
		});
		running.add(f);
		while (!f.isDone()) {
			Time.sleep(5L);
		}
		try {
			return f.get();
		} catch (Exception e) {
			return new FilterableList<>();
		}
	}

	/**
	 * Returns the mapped class of each entity from getClassMeta, sorted by simple name, so HashMap
	 * order has no effect: classes named B and A come back as [A, B].
	 */
	public Class<? extends Data>[] getTableIdentifiers() {
		Map<String, ClassMetadata> meta = getClassMeta();
		Class<? extends Data>[] classes = new Class[meta.size()];
		int i = 0;
		for (Map.Entry<String, ClassMetadata> entry : meta.entrySet()) {
			classes[i++] = entry.getValue().getMappedClass();
		}
		Arrays.sort(classes, Comparator.comparing(Class::getSimpleName));
		return classes;
	}

	@Override
	public void close() {
		factory.close();
		service.shutdownNow();
	}
}
