/*
 * Tests ThreadsPool by driving it through latches: a blocker job holds workers busy until a
 * release latch opens, so tests can fill queues, check thread counts and then let the work drain.
 * The pool helper builds a pool from key/value pairs, and awaitUntil polls for states that the
 * pool reaches on its own threads. The tests cover configuration parsing, job order, queue limits
 * in both modes, shutdown, idle retirement with close handlers, stats output and raising the
 * thread limit.
 */
package ru.galrania.util.threads;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ThreadsPoolTest
{
	/**
	 * Prefixes every key with "pool." and uses the single-argument constructor, so the tests built
	 * on it rely on that prefix being read; an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static ThreadsPool pool(String... keysAndValues)
	{
		Properties config = new Properties();
		for(int i=0; i<keysAndValues.length; i+=2)
			config.setProperty("pool."+keysAndValues[i], keysAndValues[i+1]);
		return new ThreadsPool(config);
	}

	/** A job that waits for the latch. */
	static Runnable blocker(CountDownLatch release)
	{
		return () -> {
			// The 10-second bound keeps a latch that is never released from hanging a worker; an
			// interrupt simply ends the wait.
			try { release.await(10, TimeUnit.SECONDS); } catch(InterruptedException e) {}
		};
	}

	/** Polls for up to 10 seconds; the caller asserts the condition afterwards. */
	static void awaitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// The loop exits early once the condition holds; on timeout it returns quietly, which is
		// why each call is followed by its own assertion.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	@Test
	public void configIsReadUnderPrefix()
	{
		Properties config = new Properties();
		config.setProperty("x.max.threads", "3");
		config.setProperty("x.min.threads", "2");
		config.setProperty("x.max.idle", "100");
		config.setProperty("x.max.wait", "50");
		config.setProperty("x.group.name", "grp");
		config.setProperty("x.max.jobs", "7");
		config.setProperty("x.block.mode", "no");
		ThreadsPool pool = new ThreadsPool(config, "x");
		assertEquals(3, pool.getMaxThreads());
		assertEquals(2, pool.getMinThreads());
		assertEquals(100, pool.getMaxIdleTime());
		assertEquals(50, pool.maxWaitTime);
		assertEquals("grp", pool.group.getName());
		assertEquals(7, pool.getMaxPendingJobs());
		assertFalse(pool.isBlockOnMaxPendingJobs());

		// The test expects unparsable or empty values to fall back to defaults: "abc" gives 10
		// threads, "" gives a 30000 wait, "1.5" is not an integer and gives 8192 jobs, and an
		// absent group name gives "thrpool".
		pool = pool("max.threads", "abc", "max.wait", "", "max.jobs", "1.5");
		assertEquals(10, pool.getMaxThreads());
		assertEquals(30000, pool.maxWaitTime);
		assertEquals(8192, pool.getMaxPendingJobs());
		assertEquals("thrpool", pool.group.getName());

		// Mixed-case values such as "Yes" and "sUrE" are expected to turn blocking mode on.
		for(String on : new String[] {"TRUE", "Yes", "1", "sUrE"})
			assertTrue(on, pool("block.mode", on).isBlockOnMaxPendingJobs());
	}

	@Test
	public void queuedJobsRunInSubmissionOrderPastAFailingOne() throws Exception
	{
		ThreadsPool pool = new ThreadsPool(1, 1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(5);
		List<Integer> order = new ArrayList<>();
		pool.execute(blocker(release));
		// A job that throws must not end its worker or skip later jobs, since five more are queued
		// behind it.
		pool.execute(() -> { throw new IllegalStateException("job fails"); });
		for(int i=0; i<5; i++) {
			int n = i;
			pool.execute(() -> { synchronized(order) { order.add(n); } done.countDown(); });
		}
		// Queued jobs must not start extra threads once the limit is reached.
		assertEquals(1, pool.getThreadsCount());
		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
	}

	@Test
	public void fullQueueRefusesInNonBlockingMode()
	{
		ThreadsPool pool = new ThreadsPool(1, 1);
		pool.setMaxPendingJobs(1);
		CountDownLatch release = new CountDownLatch(1);
		// The blocker occupies the only thread, the next job takes the single queue slot, and the
		// third exceeds the limit.
		pool.execute(blocker(release));
		pool.execute(() -> {});
		try {
			pool.execute(() -> {});
			fail("a job past max pending jobs was accepted");
		} catch(RuntimeException expected) {
			assertTrue(expected.getMessage().contains("Max pending jobs counter (1) reached"));
		} finally {
			release.countDown();
		}
	}

	@Test
	public void fullQueueWaitsInBlockingModeAndRunsEveryJob() throws Exception
	{
		ThreadsPool pool = pool("max.threads", "1", "max.jobs", "1", "block.mode", "true");
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(3);
		pool.execute(blocker(release));
		// Submission runs on its own thread because execute blocks once the one queue slot is
		// taken.
		Thread submitter = new Thread(() -> {
			for(int i=0; i<3; i++)
				pool.execute(done::countDown);
		});
		submitter.start();
		// TIMED_WAITING shows the blocked execute waits with a timeout rather than failing; no job
		// can have run yet.
		awaitUntil(() -> submitter.getState() == Thread.State.TIMED_WAITING);
		assertEquals(Thread.State.TIMED_WAITING, submitter.getState());
		assertEquals(3, done.getCount());
		release.countDown();
		submitter.join(10000);
		assertFalse(submitter.isAlive());
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void shutdownRunsQueuedJobsThenEndsThreadsAndRefusesJobs() throws Exception
	{
		ThreadsPool pool = pool("max.threads", "2", "min.threads", "2", "max.wait", "20");
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(3);
		pool.execute(blocker(release));
		pool.execute(blocker(release));
		for(int i=0; i<3; i++)
			pool.execute(done::countDown);
		// Shutdown is requested while both workers are blocked and three jobs wait, and those
		// queued jobs must still finish.
		pool.shutdown();
		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		awaitUntil(() -> pool.getThreadsCount() == 0);
		assertEquals(0, pool.getThreadsCount());
		try {
			pool.execute(() -> {});
			fail("a job was accepted after shutdown");
		} catch(IllegalStateException expected) {
		}
	}

	@Test
	public void idleThreadsAreRetiredDownToMinThreadsWithCloseHandlers() throws Exception
	{
		// Three threads go idle after release and must be retired down to min.threads, 3 to 1,
		// each firing its close handler.
		ThreadsPool pool = pool("max.threads", "3", "min.threads", "1", "max.idle", "30", "max.wait", "20");
		CountDownLatch started = new CountDownLatch(3);
		CountDownLatch release = new CountDownLatch(1);
		List<Thread> jobThreads = new ArrayList<>();
		List<Thread> closed = new ArrayList<>();
		for(int i=0; i<3; i++)
			pool.execute(() -> {
				synchronized(closed) { jobThreads.add(Thread.currentThread()); }
				// Registration happens inside the job because only threads belonging to the pool
				// are accepted.
				pool.addThreadCloseHandler(Thread.currentThread(),
					thread -> { synchronized(closed) { closed.add(thread); } });
				started.countDown();
				blocker(release).run();
			});
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertEquals(3, pool.getThreadsCount());
		release.countDown();
		awaitUntil(() -> pool.getThreadsCount() == 1);
		// Waiting well past max.idle confirms the count stays at min.threads and does not drop to
		// zero.
		Thread.sleep(200);
		assertEquals(1, pool.getThreadsCount());
		synchronized(closed) {
			assertEquals(2, closed.size());
			assertTrue(jobThreads.containsAll(closed));
			assertNotSame(closed.get(0), closed.get(1));
		}
		try {
			// A thread the pool did not create must be rejected.
			pool.addThreadCloseHandler(new Thread(), thread -> {});
			fail("a thread outside the pool was accepted");
		} catch(RuntimeException expected) {
		}
	}

	@Test
	public void jobHandedToAThreadThatJustTimedOutStillRuns() throws Exception
	{
		ThreadsPool pool = pool("max.threads", "2", "min.threads", "1", "max.idle", "30", "max.wait", "20");
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		pool.execute(blocker(release));
		// The second job runs on a second worker, which then becomes the idle threads[1] used
		// below.
		pool.execute(() -> {});
		awaitUntil(() -> pool.getIdleThreadsCount() == 1);
		synchronized(pool) {
			// The idle thread times out and waits for the pool lock in removeIdleThread.
			awaitUntil(() -> pool.threads[1].getState() == Thread.State.BLOCKED);
			assertEquals(Thread.State.BLOCKED, pool.threads[1].getState());
			// The job is submitted while the timed-out thread is still blocked on the monitor, so
			// the handoff must survive that thread's own removal path.
			pool.execute(done::countDown);
		}
		assertTrue(done.await(2, TimeUnit.SECONDS));
		release.countDown();
	}

	@Test
	public void dumpStatsShowsCountsAndBusyThread() throws Exception
	{
		ThreadsPool pool = new ThreadsPool(2, 1);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		pool.execute(() -> { started.countDown(); blocker(release).run(); });
		assertTrue(started.await(10, TimeUnit.SECONDS));
		StringWriter out = new StringWriter();
		// Stats are taken while the job is still blocked, giving one current thread and zero idle.
		pool.dumpStats(new PrintWriter(out));
		release.countDown();
		String stats = out.toString();
		assertTrue(stats, stats.contains("Max/min/cur threads: 2/1/1"));
		assertTrue(stats, stats.contains("Current idle threads: 0"));
		assertTrue(stats, stats.matches("(?s).*Thread #0 used \\d+ms \\(\\d+ seconds\\).*"));
	}

	@Test
	public void raisedMaxThreadsRunThatManyJobsAtOnce() throws Exception
	{
		ThreadsPool pool = new ThreadsPool(2, 1);
		// If the raised limit were ignored, only two jobs could start and the four-count latch
		// would time out.
		pool.setMaxThreads(4);
		CountDownLatch started = new CountDownLatch(4);
		CountDownLatch release = new CountDownLatch(1);
		for(int i=0; i<4; i++)
			pool.execute(() -> { started.countDown(); blocker(release).run(); });
		assertTrue(started.await(10, TimeUnit.SECONDS));
		release.countDown();
	}
}
